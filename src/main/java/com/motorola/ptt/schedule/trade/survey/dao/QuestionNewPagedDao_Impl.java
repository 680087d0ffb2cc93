/*
 * Stores, updates and reads survey question rows in the question_new table of a Room database on
 * Android SQLite. The constructor builds one adapter per write shape, each pairing an SQL text
 * with a bind routine. Each public write runs that adapter inside its own transaction, which
 * commits only when no exception escapes. The plain list queries map each cursor row straight to a
 * QuestionNew. The three paged queries hand a bound query to a limit/offset data source whose rows
 * become QuestionPagedView items, each pairing a question with its options from
 * question_option_new, which a private helper loads by question id.
 */
package com.motorola.ptt.schedule.trade.survey.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.paging.DataSource;
import androidx.paging.PagingSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.FormQuestionType;
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew;
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew;
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView;
import com.motorola.ptt.schedule.trade.survey.model.UpdateQuestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All fields are final and set once in the constructor, so one instance can be shared by callers;
 * the only reuse between calls is the compiled statements the library caches inside the adapters.
 */
public final class QuestionNewPagedDao_Impl implements QuestionNewPagedDao {
  /**
   * Database that every query, transaction and adapter in this class runs against; the same object
   * is passed to each adapter and paged data source so that they compile statements and open
   * transactions on it.
   */
  private final RoomDatabase __db;

  /**
   * Binds all eighteen question columns for INSERT OR REPLACE; both insert overloads go through
   * it.
   */
  private final EntityInsertionAdapter<QuestionNew> __insertionAdapterOfQuestionNew;

  /**
   * Deletes by id alone, so no other field of the object passed in is read when deleting.
   */
  private final EntityDeletionOrUpdateAdapter<QuestionNew> __deletionAdapterOfQuestionNew;

  /**
   * Writes the eight columns carried by an UpdateQuestion onto the question_new row with the same
   * id, leaving the other ten columns unchanged.
   */
  private final EntityDeletionOrUpdateAdapter<UpdateQuestion> __updateAdapterOfUpdateQuestionAsQuestionNew;

  /**
   * Whole-row update that rewrites all eighteen columns of the row matched by the object's id.
   */
  private final EntityDeletionOrUpdateAdapter<QuestionNew> __updateAdapterOfQuestionNew;

  /**
   * Reusable statement that empties question_new; clearTable acquires it before use and releases
   * it after, so it can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  /**
   * Only builds the adapters and the shared statement; no SQL runs here, because each adapter
   * compiles its statement when first acquired and then caches it.
   */
  public QuestionNewPagedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuestionNew = new EntityInsertionAdapter<QuestionNew>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row that collides with an existing one on a primary or unique
        // key replace it instead of failing. The column order in this list fixes the 1-based
        // indexes used in bind below, so adding or moving a column means renumbering every bind
        // call to match.
        return "INSERT OR REPLACE INTO `question_new` (`id`,`remote_id`,`survey_id`,`question_order`,`title`,`description`,`type`,`theme_name`,`remote_theme_id`,`is_required`,`answer`,`min_answer_value`,`max_answer_value`,`remote_parent_option_id`,`is_active`,`is_visible`,`num_of_children`,`parent_option_description`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionNew value) {
        // Each boxed field is checked first because bindLong would unbox a null and bindString
        // rejects null; a null getter result is stored as SQL NULL instead.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getRemoteId());
        }
        if (value.getSurveyId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSurveyId());
        }
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        // The question type is stored as text produced by FormQuestionType.Converter; a null
        // result goes in as SQL NULL, and every read passes the text back through the same
        // converter's toFormTheme.
        final String _tmp = FormQuestionType.Converter.INSTANCE.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        if (value.getThemeName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getThemeName());
        }
        if (value.getRemoteThemeId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getRemoteThemeId());
        }
        // Booleans are stored as the integers 1 and 0; every read path in this class turns them
        // back with a non-zero check, and the visible/active query compares them with 1.
        final int _tmp_1 = value.isRequired() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        if (value.getAnswer() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAnswer());
        }
        if (value.getMinAnswerValue() == null) {
          stmt.bindNull(12);
        } else {
          // The answer bounds are stored as REAL through bindDouble and read back with getDouble,
          // keeping null for a bound that is not set.
          stmt.bindDouble(12, value.getMinAnswerValue());
        }
        if (value.getMaxAnswerValue() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindDouble(13, value.getMaxAnswerValue());
        }
        if (value.getRemoteParentOptionId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getRemoteParentOptionId());
        }
        final int _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3 = value.isVisible() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        // num_of_children is bound with no null check, unlike the boxed columns around it, and
        // every read takes it with getLong.
        stmt.bindLong(17, value.getNumOfChildren());
        if (value.getParentOptionDescription() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getParentOptionDescription());
        }
      }
    };
    this.__deletionAdapterOfQuestionNew = new EntityDeletionOrUpdateAdapter<QuestionNew>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound; SQL equality with NULL is never true, so an object with a null id
        // matches no row and nothing is deleted.
        return "DELETE FROM `question_new` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionNew value) {
        // The same null rule as the insert adapter applies; the bound value is the only thing that
        // selects the row.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfUpdateQuestionAsQuestionNew = new EntityDeletionOrUpdateAdapter<UpdateQuestion>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops this statement on a constraint conflict and throws, so the calling
        // method never marks its transaction successful and the whole batch rolls back. Parameter
        // 1 rewrites id and parameter 9 selects the row, and both are filled from the same getter,
        // so the id value itself never changes.
        return "UPDATE OR ABORT `question_new` SET `id` = ?,`title` = ?,`description` = ?,`min_answer_value` = ?,`max_answer_value` = ?,`is_required` = ?,`num_of_children` = ?,`question_order` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UpdateQuestion value) {
        // Indexes 1 to 8 follow the SET list, not the table's column order: is_required is 6,
        // num_of_children is 7 and question_order is 8.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getMinAnswerValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.getMinAnswerValue());
        }
        if (value.getMaxAnswerValue() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.getMaxAnswerValue());
        }
        final int _tmp = value.isRequired() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        // Bound with no null check, the same as this column in the insert adapter.
        stmt.bindLong(7, value.getNumOfChildren());
        if (value.getOrder() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getOrder());
        }
        // The id is bound a second time for the WHERE clause; with a null id no row matches and
        // the update silently changes nothing.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
      }
    };
    this.__updateAdapterOfQuestionNew = new EntityDeletionOrUpdateAdapter<QuestionNew>(__db) {
      @Override
      public String createQuery() {
        // Same conflict rule as the partial update, but over all eighteen columns; the nineteenth
        // parameter is the id that picks the row to rewrite.
        return "UPDATE OR ABORT `question_new` SET `id` = ?,`remote_id` = ?,`survey_id` = ?,`question_order` = ?,`title` = ?,`description` = ?,`type` = ?,`theme_name` = ?,`remote_theme_id` = ?,`is_required` = ?,`answer` = ?,`min_answer_value` = ?,`max_answer_value` = ?,`remote_parent_option_id` = ?,`is_active` = ?,`is_visible` = ?,`num_of_children` = ?,`parent_option_description` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionNew value) {
        // Indexes 1 to 18 match the insert adapter value for value, so the two bind routines must
        // be kept in step when a column changes.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getRemoteId());
        }
        if (value.getSurveyId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getSurveyId());
        }
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        final String _tmp = FormQuestionType.Converter.INSTANCE.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        if (value.getThemeName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getThemeName());
        }
        if (value.getRemoteThemeId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getRemoteThemeId());
        }
        final int _tmp_1 = value.isRequired() ? 1 : 0;
        stmt.bindLong(10, _tmp_1);
        if (value.getAnswer() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAnswer());
        }
        if (value.getMinAnswerValue() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindDouble(12, value.getMinAnswerValue());
        }
        if (value.getMaxAnswerValue() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindDouble(13, value.getMaxAnswerValue());
        }
        if (value.getRemoteParentOptionId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, value.getRemoteParentOptionId());
        }
        final int _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3 = value.isVisible() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        stmt.bindLong(17, value.getNumOfChildren());
        if (value.getParentOptionDescription() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getParentOptionDescription());
        }
        // The key for the WHERE clause; a null id binds NULL, which matches no row, so such an
        // object is not updated and no error is raised.
        if (value.getId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row in question_new is removed whatever survey it
        // belongs to.
        final String _query = "DELETE FROM question_new";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one question inside its own transaction and returns the row id that the
   * insert statement reports.
   */
  @Override
  public long insert(final QuestionNew question) {
    // Fails fast when this blocking call is made inside a suspending transaction, which Room does
    // not allow for blocking DAO methods.
    __db.assertNotSuspendingTransaction();
    // Each write method opens its own transaction, so a single call either lands completely or not
    // at all.
    __db.beginTransaction();
    try {
      // insertAndReturnId runs the cached statement once and returns the row id from
      // executeInsert.
      long _result = __insertionAdapterOfQuestionNew.insertAndReturnId(question);
      // Reached only if the insert did not throw; an exception skips this mark, and endTransaction
      // then rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always runs, committing when the success mark was set and rolling back otherwise, so no
      // transaction is left open.
      __db.endTransaction();
    }
  }

  /**
   * Inserts every question in list order within one transaction, so either all rows land or none
   * do, and the returned ids line up index for index with the input.
   */
  @Override
  public List<Long> insert(final List<? extends QuestionNew> questions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // For a list of three questions this runs the same prepared statement three times and yields
      // a list of three row ids; an empty list yields an empty id list and commits an empty
      // transaction.
      List<Long> _result = __insertionAdapterOfQuestionNew.insertAndReturnIdsList(questions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose id matches the object's id; the affected-row count from handle is
   * dropped, so deleting a row that is not there is not reported.
   */
  @Override
  public void delete(final QuestionNew question) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id and executes once; the row count it returns is not used here.
      __deletionAdapterOfQuestionNew.handle(question);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each listed question by id within one transaction; if one delete throws, the earlier
   * ones in the list are rolled back with it.
   */
  @Override
  public void delete(final List<? extends QuestionNew> questions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple reuses one compiled statement for every item, rebinding the id each time.
      __deletionAdapterOfQuestionNew.handleMultiple(questions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Applies partial updates to title, description, answer bounds, required flag, child count and
   * order for every listed item in one transaction. If any item hits a constraint conflict the
   * exception escapes and all earlier updates in the batch are rolled back.
   */
  @Override
  public void updateQuestions(final List<UpdateQuestion> updateQuestion) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Items are applied in list order, so if two entries carry the same id, the later one's
      // values are the ones left in the row.
      __updateAdapterOfUpdateQuestionAsQuestionNew.handleMultiple(updateQuestion);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites every column of the row matched by the question's id; if no such row exists nothing
   * is inserted and no error is raised.
   */
  @Override
  public void update(final QuestionNew question) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The full-row adapter writes type, answer, theme and the flags as well, so stale fields on
      // the object overwrite the stored values.
      __updateAdapterOfQuestionNew.handle(question);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Full-row updates for each listed question, all or nothing within one transaction.
   */
  @Override
  public void update(final List<? extends QuestionNew> questions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A conflict on any item aborts that statement and throws, so the success mark below is
      // never reached and the earlier items roll back too.
      __updateAdapterOfQuestionNew.handleMultiple(questions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties question_new and returns the number of rows removed, as reported by
   * executeUpdateDelete.
   */
  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in the finally block
    // after it ends, so the shared compiled statement is handed back even when execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the count of deleted rows, so an already empty table gives 0.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Releasing lets the next clearTable reuse the same compiled statement instead of compiling
      // a new one.
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  /**
   * Pages through one survey's questions in question_order order and attaches each question's
   * options; the paging library asks the source for ranges of rows and each range is mapped by
   * convertRows below.
   */
  @Override
  public PagingSource<Integer, QuestionPagedView> selectBySurveyIdView(final long surveyId) {
    final String _sql = "SELECT * FROM question_new WHERE survey_id = ? ORDER BY question_order ASC";
    // The query is acquired and bound once here and captured by the factory, so every data source
    // made from it runs the same bound SQL, with LIMIT and OFFSET applied per range by the data
    // source.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    // A legacy DataSource.Factory is built and adapted with asPagingSourceFactory; invoke()
    // creates the one PagingSource handed back to the caller.
    return new DataSource.Factory<Integer, QuestionPagedView>() {
      @Override
      public LimitOffsetDataSource<QuestionPagedView> create() {
        // The flags ask for each range to be loaded inside a transaction and for the table
        // observer to be registered on first use rather than at once. Listing both
        // question_option_new and question_new means a change to either table invalidates the
        // source, so edits to options also trigger a reload.
        return new LimitOffsetDataSource<QuestionPagedView>(__db, _statement, true, false, "question_option_new","question_new") {
              @Override
              protected List<QuestionPagedView> convertRows(Cursor cursor) {
                // Column indexes are looked up by name once per range, so the mapping does not
                // depend on the column order that SELECT * returns; a missing column throws right
                // away.
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_id");
                final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(cursor, "survey_id");
                final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "question_order");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                final int _cursorIndexOfThemeName = CursorUtil.getColumnIndexOrThrow(cursor, "theme_name");
                final int _cursorIndexOfRemoteThemeId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_theme_id");
                final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(cursor, "is_required");
                final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(cursor, "answer");
                final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(cursor, "min_answer_value");
                final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(cursor, "max_answer_value");
                final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_parent_option_id");
                final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(cursor, "is_active");
                final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(cursor, "is_visible");
                final int _cursorIndexOfNumOfChildren = CursorUtil.getColumnIndexOrThrow(cursor, "num_of_children");
                final int _cursorIndexOfParentOptionDescription = CursorUtil.getColumnIndexOrThrow(cursor, "parent_option_description");
                // Maps each distinct question id in this range to an empty option list that the
                // option-fetching helper fills in place.
                final LongSparseArray<ArrayList<QuestionOptionNew>> _collectionOption = new LongSparseArray<ArrayList<QuestionOptionNew>>();
                // The first pass only gathers keys; rows with a null id get no entry, and a
                // repeated id reuses the list already created for it.
                while (cursor.moveToNext()) {
                  if (!cursor.isNull(_cursorIndexOfId)) {
                    final long _tmpKey = cursor.getLong(_cursorIndexOfId);
                    ArrayList<QuestionOptionNew> _tmpOptionCollection = _collectionOption.get(_tmpKey);
                    if (_tmpOptionCollection == null) {
                      _tmpOptionCollection = new ArrayList<QuestionOptionNew>();
                      _collectionOption.put(_tmpKey, _tmpOptionCollection);
                    }
                  }
                }
                // Rewinds to before the first row so that the second pass can start again with
                // moveToNext at row 0.
                cursor.moveToPosition(-1);
                // Loads options for all ids of the range with one IN query, or several when there
                // are more ids than the bind limit, rather than one query per question.
                __fetchRelationshipquestionOptionNewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_collectionOption);
                // Presized to the range's row count, because the second pass adds exactly one view
                // per row.
                final List<QuestionPagedView> _result = new ArrayList<QuestionPagedView>(cursor.getCount());
                while(cursor.moveToNext()) {
                  final QuestionPagedView _item;
                  final QuestionNew _tmpQuestionNew;
                  // The embedded question is null only when every one of its columns is null
                  if (cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfRemoteId)
                      && cursor.isNull(_cursorIndexOfSurveyId) && cursor.isNull(_cursorIndexOfOrder)
                      && cursor.isNull(_cursorIndexOfTitle) && cursor.isNull(_cursorIndexOfDescription)
                      && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfThemeName)
                      && cursor.isNull(_cursorIndexOfRemoteThemeId) && cursor.isNull(_cursorIndexOfRequired)
                      && cursor.isNull(_cursorIndexOfAnswer) && cursor.isNull(_cursorIndexOfMinAnswerValue)
                      && cursor.isNull(_cursorIndexOfMaxAnswerValue) && cursor.isNull(_cursorIndexOfRemoteParentOptionId)
                      && cursor.isNull(_cursorIndexOfActive) && cursor.isNull(_cursorIndexOfVisible)
                      && cursor.isNull(_cursorIndexOfNumOfChildren) && cursor.isNull(_cursorIndexOfParentOptionDescription)) {
                    _tmpQuestionNew = null;
                  } else {
                    // Boxed columns are copied as null or their value, while the three boolean
                    // columns and num_of_children are read with no null check.
                    _tmpQuestionNew = new QuestionNew();
                    _tmpQuestionNew.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
                    _tmpQuestionNew.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
                    _tmpQuestionNew.setSurveyId(cursor.isNull(_cursorIndexOfSurveyId) ? null : cursor.getLong(_cursorIndexOfSurveyId));
                    _tmpQuestionNew.setOrder(cursor.isNull(_cursorIndexOfOrder) ? null : cursor.getInt(_cursorIndexOfOrder));
                    _tmpQuestionNew.setTitle(cursor.isNull(_cursorIndexOfTitle) ? null : cursor.getString(_cursorIndexOfTitle));
                    _tmpQuestionNew.setDescription(cursor.isNull(_cursorIndexOfDescription) ? null : cursor.getString(_cursorIndexOfDescription));
                    final String _tmp = cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType);
                    // The stored text is turned back into a FormQuestionType by the same converter
                    // that wrote it; a NULL column passes null to the converter.
                    _tmpQuestionNew.setType(FormQuestionType.Converter.INSTANCE.toFormTheme(_tmp));
                    _tmpQuestionNew.setThemeName(cursor.isNull(_cursorIndexOfThemeName) ? null : cursor.getString(_cursorIndexOfThemeName));
                    _tmpQuestionNew.setRemoteThemeId(cursor.isNull(_cursorIndexOfRemoteThemeId) ? null : cursor.getLong(_cursorIndexOfRemoteThemeId));
                    _tmpQuestionNew.setRequired(cursor.getInt(_cursorIndexOfRequired) != 0);
                    _tmpQuestionNew.setAnswer(cursor.isNull(_cursorIndexOfAnswer) ? null : cursor.getString(_cursorIndexOfAnswer));
                    _tmpQuestionNew.setMinAnswerValue(cursor.isNull(_cursorIndexOfMinAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMinAnswerValue));
                    _tmpQuestionNew.setMaxAnswerValue(cursor.isNull(_cursorIndexOfMaxAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMaxAnswerValue));
                    _tmpQuestionNew.setRemoteParentOptionId(cursor.isNull(_cursorIndexOfRemoteParentOptionId) ? null : cursor.getLong(_cursorIndexOfRemoteParentOptionId));
                    _tmpQuestionNew.setActive(cursor.getInt(_cursorIndexOfActive) != 0);
                    _tmpQuestionNew.setVisible(cursor.getInt(_cursorIndexOfVisible) != 0);
                    _tmpQuestionNew.setNumOfChildren(cursor.getLong(_cursorIndexOfNumOfChildren));
                    _tmpQuestionNew.setParentOptionDescription(cursor.isNull(_cursorIndexOfParentOptionDescription) ? null : cursor.getString(_cursorIndexOfParentOptionDescription));
                  }
                  // Fetches the list filled for this row's id; a row with a null id, or an id
                  // absent from the map, falls back to a new empty list, so every view gets a
                  // non-null option list.
                  ArrayList<QuestionOptionNew> _tmpOptionCollection_1 = null;
                  if (!cursor.isNull(_cursorIndexOfId)) {
                    final long _tmpKey_1 = cursor.getLong(_cursorIndexOfId);
                    _tmpOptionCollection_1 = _collectionOption.get(_tmpKey_1);
                  }
                  if (_tmpOptionCollection_1 == null) {
                    _tmpOptionCollection_1 = new ArrayList<QuestionOptionNew>();
                  }
                  // Two rows with the same id would get the same list instance here, since both
                  // lookups return the single map entry for that key.
                  _item = new QuestionPagedView(_tmpQuestionNew,_tmpOptionCollection_1);
                  _result.add(_item);
                }
                // One view per cursor row, in the cursor's question_order order.
                return _result;
              }
            };
      }
    }.asPagingSourceFactory().invoke();
  }

  /**
   * Same paging and option loading as selectBySurveyIdView, with a further filter on theme_name
   * LIKE the given pattern. The pattern is bound as given, so any wildcards must already be in it:
   * "%safe%" matches a theme named "Safety Check" because SQLite's LIKE ignores ASCII case by
   * default, while "safe" alone matches only a theme equal to it apart from case.
   */
  @Override
  public PagingSource<Integer, QuestionPagedView> selectByQueryView(final long surveyId,
      final String query) {
    final String _sql = "SELECT * FROM question_new WHERE survey_id = ? AND theme_name LIKE ? ORDER BY question_order ASC";
    // Two arguments: the survey id at index 1 and the pattern at index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    _argIndex = 2;
    // A null pattern binds NULL, and LIKE against NULL is never true, so the source then yields no
    // rows.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    // The factory again captures the bound statement, so each data source made later reuses the
    // same survey id and pattern.
    return new DataSource.Factory<Integer, QuestionPagedView>() {
      @Override
      public LimitOffsetDataSource<QuestionPagedView> create() {
        // Both tables are observed here too, so a change to an option invalidates a filtered
        // source as well.
        return new LimitOffsetDataSource<QuestionPagedView>(__db, _statement, true, false, "question_option_new","question_new") {
              @Override
              protected List<QuestionPagedView> convertRows(Cursor cursor) {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_id");
                final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(cursor, "survey_id");
                final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "question_order");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                final int _cursorIndexOfThemeName = CursorUtil.getColumnIndexOrThrow(cursor, "theme_name");
                final int _cursorIndexOfRemoteThemeId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_theme_id");
                final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(cursor, "is_required");
                final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(cursor, "answer");
                final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(cursor, "min_answer_value");
                final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(cursor, "max_answer_value");
                final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_parent_option_id");
                final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(cursor, "is_active");
                final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(cursor, "is_visible");
                final int _cursorIndexOfNumOfChildren = CursorUtil.getColumnIndexOrThrow(cursor, "num_of_children");
                final int _cursorIndexOfParentOptionDescription = CursorUtil.getColumnIndexOrThrow(cursor, "parent_option_description");
                final LongSparseArray<ArrayList<QuestionOptionNew>> _collectionOption = new LongSparseArray<ArrayList<QuestionOptionNew>>();
                // Key-gathering pass as in the unfiltered source: one empty list per distinct
                // non-null id of this range.
                while (cursor.moveToNext()) {
                  if (!cursor.isNull(_cursorIndexOfId)) {
                    final long _tmpKey = cursor.getLong(_cursorIndexOfId);
                    ArrayList<QuestionOptionNew> _tmpOptionCollection = _collectionOption.get(_tmpKey);
                    if (_tmpOptionCollection == null) {
                      _tmpOptionCollection = new ArrayList<QuestionOptionNew>();
                      _collectionOption.put(_tmpKey, _tmpOptionCollection);
                    }
                  }
                }
                // Rewind is required before the mapping pass, since the key pass left the cursor
                // after its last row.
                cursor.moveToPosition(-1);
                // The helper fills the lists in place, so the mapping pass below finds them
                // already populated.
                __fetchRelationshipquestionOptionNewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_collectionOption);
                final List<QuestionPagedView> _result = new ArrayList<QuestionPagedView>(cursor.getCount());
                while(cursor.moveToNext()) {
                  final QuestionPagedView _item;
                  final QuestionNew _tmpQuestionNew;
                  // The embedded question is null only when every one of its columns is null
                  if (cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfRemoteId)
                      && cursor.isNull(_cursorIndexOfSurveyId) && cursor.isNull(_cursorIndexOfOrder)
                      && cursor.isNull(_cursorIndexOfTitle) && cursor.isNull(_cursorIndexOfDescription)
                      && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfThemeName)
                      && cursor.isNull(_cursorIndexOfRemoteThemeId) && cursor.isNull(_cursorIndexOfRequired)
                      && cursor.isNull(_cursorIndexOfAnswer) && cursor.isNull(_cursorIndexOfMinAnswerValue)
                      && cursor.isNull(_cursorIndexOfMaxAnswerValue) && cursor.isNull(_cursorIndexOfRemoteParentOptionId)
                      && cursor.isNull(_cursorIndexOfActive) && cursor.isNull(_cursorIndexOfVisible)
                      && cursor.isNull(_cursorIndexOfNumOfChildren) && cursor.isNull(_cursorIndexOfParentOptionDescription)) {
                    _tmpQuestionNew = null;
                  } else {
                    _tmpQuestionNew = new QuestionNew();
                    _tmpQuestionNew.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
                    _tmpQuestionNew.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
                    _tmpQuestionNew.setSurveyId(cursor.isNull(_cursorIndexOfSurveyId) ? null : cursor.getLong(_cursorIndexOfSurveyId));
                    _tmpQuestionNew.setOrder(cursor.isNull(_cursorIndexOfOrder) ? null : cursor.getInt(_cursorIndexOfOrder));
                    _tmpQuestionNew.setTitle(cursor.isNull(_cursorIndexOfTitle) ? null : cursor.getString(_cursorIndexOfTitle));
                    _tmpQuestionNew.setDescription(cursor.isNull(_cursorIndexOfDescription) ? null : cursor.getString(_cursorIndexOfDescription));
                    final String _tmp = cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType);
                    _tmpQuestionNew.setType(FormQuestionType.Converter.INSTANCE.toFormTheme(_tmp));
                    _tmpQuestionNew.setThemeName(cursor.isNull(_cursorIndexOfThemeName) ? null : cursor.getString(_cursorIndexOfThemeName));
                    _tmpQuestionNew.setRemoteThemeId(cursor.isNull(_cursorIndexOfRemoteThemeId) ? null : cursor.getLong(_cursorIndexOfRemoteThemeId));
                    _tmpQuestionNew.setRequired(cursor.getInt(_cursorIndexOfRequired) != 0);
                    _tmpQuestionNew.setAnswer(cursor.isNull(_cursorIndexOfAnswer) ? null : cursor.getString(_cursorIndexOfAnswer));
                    _tmpQuestionNew.setMinAnswerValue(cursor.isNull(_cursorIndexOfMinAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMinAnswerValue));
                    _tmpQuestionNew.setMaxAnswerValue(cursor.isNull(_cursorIndexOfMaxAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMaxAnswerValue));
                    _tmpQuestionNew.setRemoteParentOptionId(cursor.isNull(_cursorIndexOfRemoteParentOptionId) ? null : cursor.getLong(_cursorIndexOfRemoteParentOptionId));
                    _tmpQuestionNew.setActive(cursor.getInt(_cursorIndexOfActive) != 0);
                    _tmpQuestionNew.setVisible(cursor.getInt(_cursorIndexOfVisible) != 0);
                    _tmpQuestionNew.setNumOfChildren(cursor.getLong(_cursorIndexOfNumOfChildren));
                    _tmpQuestionNew.setParentOptionDescription(cursor.isNull(_cursorIndexOfParentOptionDescription) ? null : cursor.getString(_cursorIndexOfParentOptionDescription));
                  }
                  // A row with a null id, or an id the map lacks, receives an empty option list
                  // rather than null.
                  ArrayList<QuestionOptionNew> _tmpOptionCollection_1 = null;
                  if (!cursor.isNull(_cursorIndexOfId)) {
                    final long _tmpKey_1 = cursor.getLong(_cursorIndexOfId);
                    _tmpOptionCollection_1 = _collectionOption.get(_tmpKey_1);
                  }
                  if (_tmpOptionCollection_1 == null) {
                    _tmpOptionCollection_1 = new ArrayList<QuestionOptionNew>();
                  }
                  // The question part may be null only in the all-null case covered by the check
                  // above.
                  _item = new QuestionPagedView(_tmpQuestionNew,_tmpOptionCollection_1);
                  _result.add(_item);
                }
                return _result;
              }
            };
      }
    }.asPagingSourceFactory().invoke();
  }

  /**
   * Pages one survey's questions whose theme_name is one of the given themes, with their options,
   * using an IN list whose length follows the list passed in.
   */
  @Override
  public PagingSource<Integer, QuestionPagedView> selectByThemesView(final long surveyId,
      final List<String> themes) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM question_new WHERE survey_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND theme_name IN (");
    // A null themes list throws here, before any SQL is built.
    final int _inputSize = themes.size();
    // Example: themes "A" and "B" give IN (?,?) and an argument count of 3, with the survey id at
    // index 1 and the themes at indexes 2 and 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY question_order ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    _argIndex = 2;
    for (String _item : themes) {
      // A null theme binds NULL, which never equals any theme_name, so it adds no matches.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      // Indexes advance once per element, so a duplicated theme takes its own slot and only
      // repeats the same match.
      _argIndex++;
    }
    return new DataSource.Factory<Integer, QuestionPagedView>() {
      @Override
      public LimitOffsetDataSource<QuestionPagedView> create() {
        // The SQL text depends on the list length, but once built it is fixed for every data
        // source this factory creates.
        return new LimitOffsetDataSource<QuestionPagedView>(__db, _statement, true, false, "question_option_new","question_new") {
              @Override
              protected List<QuestionPagedView> convertRows(Cursor cursor) {
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_id");
                final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(cursor, "survey_id");
                final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "question_order");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
                final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                final int _cursorIndexOfThemeName = CursorUtil.getColumnIndexOrThrow(cursor, "theme_name");
                final int _cursorIndexOfRemoteThemeId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_theme_id");
                final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(cursor, "is_required");
                final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(cursor, "answer");
                final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(cursor, "min_answer_value");
                final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(cursor, "max_answer_value");
                final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(cursor, "remote_parent_option_id");
                final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(cursor, "is_active");
                final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(cursor, "is_visible");
                final int _cursorIndexOfNumOfChildren = CursorUtil.getColumnIndexOrThrow(cursor, "num_of_children");
                final int _cursorIndexOfParentOptionDescription = CursorUtil.getColumnIndexOrThrow(cursor, "parent_option_description");
                final LongSparseArray<ArrayList<QuestionOptionNew>> _collectionOption = new LongSparseArray<ArrayList<QuestionOptionNew>>();
                // Same key-gathering pass as the other paged sources: one empty list per distinct
                // non-null id in the range.
                while (cursor.moveToNext()) {
                  if (!cursor.isNull(_cursorIndexOfId)) {
                    final long _tmpKey = cursor.getLong(_cursorIndexOfId);
                    ArrayList<QuestionOptionNew> _tmpOptionCollection = _collectionOption.get(_tmpKey);
                    if (_tmpOptionCollection == null) {
                      _tmpOptionCollection = new ArrayList<QuestionOptionNew>();
                      _collectionOption.put(_tmpKey, _tmpOptionCollection);
                    }
                  }
                }
                // Rewind is required because the key pass left the cursor after its last row.
                cursor.moveToPosition(-1);
                // Options for every question of the range come from the helper in one go, or in
                // chunks for very large ranges.
                __fetchRelationshipquestionOptionNewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_collectionOption);
                final List<QuestionPagedView> _result = new ArrayList<QuestionPagedView>(cursor.getCount());
                while(cursor.moveToNext()) {
                  final QuestionPagedView _item;
                  final QuestionNew _tmpQuestionNew;
                  // The embedded question is null only when every one of its columns is null
                  if (cursor.isNull(_cursorIndexOfId) && cursor.isNull(_cursorIndexOfRemoteId)
                      && cursor.isNull(_cursorIndexOfSurveyId) && cursor.isNull(_cursorIndexOfOrder)
                      && cursor.isNull(_cursorIndexOfTitle) && cursor.isNull(_cursorIndexOfDescription)
                      && cursor.isNull(_cursorIndexOfType) && cursor.isNull(_cursorIndexOfThemeName)
                      && cursor.isNull(_cursorIndexOfRemoteThemeId) && cursor.isNull(_cursorIndexOfRequired)
                      && cursor.isNull(_cursorIndexOfAnswer) && cursor.isNull(_cursorIndexOfMinAnswerValue)
                      && cursor.isNull(_cursorIndexOfMaxAnswerValue) && cursor.isNull(_cursorIndexOfRemoteParentOptionId)
                      && cursor.isNull(_cursorIndexOfActive) && cursor.isNull(_cursorIndexOfVisible)
                      && cursor.isNull(_cursorIndexOfNumOfChildren) && cursor.isNull(_cursorIndexOfParentOptionDescription)) {
                    _tmpQuestionNew = null;
                  } else {
                    _tmpQuestionNew = new QuestionNew();
                    _tmpQuestionNew.setId(cursor.isNull(_cursorIndexOfId) ? null : cursor.getLong(_cursorIndexOfId));
                    _tmpQuestionNew.setRemoteId(cursor.isNull(_cursorIndexOfRemoteId) ? null : cursor.getLong(_cursorIndexOfRemoteId));
                    _tmpQuestionNew.setSurveyId(cursor.isNull(_cursorIndexOfSurveyId) ? null : cursor.getLong(_cursorIndexOfSurveyId));
                    _tmpQuestionNew.setOrder(cursor.isNull(_cursorIndexOfOrder) ? null : cursor.getInt(_cursorIndexOfOrder));
                    _tmpQuestionNew.setTitle(cursor.isNull(_cursorIndexOfTitle) ? null : cursor.getString(_cursorIndexOfTitle));
                    _tmpQuestionNew.setDescription(cursor.isNull(_cursorIndexOfDescription) ? null : cursor.getString(_cursorIndexOfDescription));
                    final String _tmp = cursor.isNull(_cursorIndexOfType) ? null : cursor.getString(_cursorIndexOfType);
                    _tmpQuestionNew.setType(FormQuestionType.Converter.INSTANCE.toFormTheme(_tmp));
                    _tmpQuestionNew.setThemeName(cursor.isNull(_cursorIndexOfThemeName) ? null : cursor.getString(_cursorIndexOfThemeName));
                    _tmpQuestionNew.setRemoteThemeId(cursor.isNull(_cursorIndexOfRemoteThemeId) ? null : cursor.getLong(_cursorIndexOfRemoteThemeId));
                    _tmpQuestionNew.setRequired(cursor.getInt(_cursorIndexOfRequired) != 0);
                    _tmpQuestionNew.setAnswer(cursor.isNull(_cursorIndexOfAnswer) ? null : cursor.getString(_cursorIndexOfAnswer));
                    _tmpQuestionNew.setMinAnswerValue(cursor.isNull(_cursorIndexOfMinAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMinAnswerValue));
                    _tmpQuestionNew.setMaxAnswerValue(cursor.isNull(_cursorIndexOfMaxAnswerValue) ? null : cursor.getDouble(_cursorIndexOfMaxAnswerValue));
                    _tmpQuestionNew.setRemoteParentOptionId(cursor.isNull(_cursorIndexOfRemoteParentOptionId) ? null : cursor.getLong(_cursorIndexOfRemoteParentOptionId));
                    _tmpQuestionNew.setActive(cursor.getInt(_cursorIndexOfActive) != 0);
                    _tmpQuestionNew.setVisible(cursor.getInt(_cursorIndexOfVisible) != 0);
                    _tmpQuestionNew.setNumOfChildren(cursor.getLong(_cursorIndexOfNumOfChildren));
                    _tmpQuestionNew.setParentOptionDescription(cursor.isNull(_cursorIndexOfParentOptionDescription) ? null : cursor.getString(_cursorIndexOfParentOptionDescription));
                  }
                  // As in the other paged sources, a missing list becomes an empty one so every
                  // view has options to read.
                  ArrayList<QuestionOptionNew> _tmpOptionCollection_1 = null;
                  if (!cursor.isNull(_cursorIndexOfId)) {
                    final long _tmpKey_1 = cursor.getLong(_cursorIndexOfId);
                    _tmpOptionCollection_1 = _collectionOption.get(_tmpKey_1);
                  }
                  if (_tmpOptionCollection_1 == null) {
                    _tmpOptionCollection_1 = new ArrayList<QuestionOptionNew>();
                  }
                  _item = new QuestionPagedView(_tmpQuestionNew,_tmpOptionCollection_1);
                  _result.add(_item);
                }
                // The view list follows the cursor's question_order ordering.
                return _result;
              }
            };
      }
    }.asPagingSourceFactory().invoke();
  }

  /**
   * Returns one survey's questions ordered by question_order, skipping those whose stored type
   * text is in the given list; entries must match the text that the converter writes, not enum
   * names chosen elsewhere.
   */
  @Override
  public List<QuestionNew> selectBySurveyIdExcludingType(final long surveyId,
      final List<String> notIncludedType) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM question_new WHERE survey_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND type NOT IN (");
    // Rows whose type column is NULL are also left out whenever the list has entries, because NULL
    // NOT IN (...) is not true.
    final int _inputSize = notIncludedType.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY question_order ASC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    _argIndex = 2;
    // If the list holds a null, NOT IN gives NULL for every row not matching a listed type, so the
    // result comes back empty.
    for (String _item : notIncludedType) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The query and the row mapping run inside one transaction, which is marked successful only
    // after all rows are mapped; endTransaction runs last, after the cursor is closed and the
    // query released.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // maybeCopy false returns the live cursor rather than a copied window, and no cancellation
      // signal is passed.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
        final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "question_order");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfThemeName = CursorUtil.getColumnIndexOrThrow(_cursor, "theme_name");
        final int _cursorIndexOfRemoteThemeId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_theme_id");
        final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_required");
        final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
        final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "min_answer_value");
        final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "max_answer_value");
        final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_parent_option_id");
        final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
        final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "is_visible");
        final int _cursorIndexOfNumOfChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "num_of_children");
        final int _cursorIndexOfParentOptionDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_option_description");
        // One QuestionNew per row with no relation loading; options are attached only in the paged
        // views.
        final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final QuestionNew _item_1 = new QuestionNew();
          _item_1.setId(_cursor.isNull(_cursorIndexOfId) ? null : _cursor.getLong(_cursorIndexOfId));
          _item_1.setRemoteId(_cursor.isNull(_cursorIndexOfRemoteId) ? null : _cursor.getLong(_cursorIndexOfRemoteId));
          _item_1.setSurveyId(_cursor.isNull(_cursorIndexOfSurveyId) ? null : _cursor.getLong(_cursorIndexOfSurveyId));
          _item_1.setOrder(_cursor.isNull(_cursorIndexOfOrder) ? null : _cursor.getInt(_cursorIndexOfOrder));
          _item_1.setTitle(_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle));
          _item_1.setDescription(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription));
          final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
          _item_1.setType(FormQuestionType.Converter.INSTANCE.toFormTheme(_tmp));
          _item_1.setThemeName(_cursor.isNull(_cursorIndexOfThemeName) ? null : _cursor.getString(_cursorIndexOfThemeName));
          _item_1.setRemoteThemeId(_cursor.isNull(_cursorIndexOfRemoteThemeId) ? null : _cursor.getLong(_cursorIndexOfRemoteThemeId));
          _item_1.setRequired(_cursor.getInt(_cursorIndexOfRequired) != 0);
          _item_1.setAnswer(_cursor.isNull(_cursorIndexOfAnswer) ? null : _cursor.getString(_cursorIndexOfAnswer));
          _item_1.setMinAnswerValue(_cursor.isNull(_cursorIndexOfMinAnswerValue) ? null : _cursor.getDouble(_cursorIndexOfMinAnswerValue));
          _item_1.setMaxAnswerValue(_cursor.isNull(_cursorIndexOfMaxAnswerValue) ? null : _cursor.getDouble(_cursorIndexOfMaxAnswerValue));
          _item_1.setRemoteParentOptionId(_cursor.isNull(_cursorIndexOfRemoteParentOptionId) ? null : _cursor.getLong(_cursorIndexOfRemoteParentOptionId));
          _item_1.setActive(_cursor.getInt(_cursorIndexOfActive) != 0);
          _item_1.setVisible(_cursor.getInt(_cursorIndexOfVisible) != 0);
          _item_1.setNumOfChildren(_cursor.getLong(_cursorIndexOfNumOfChildren));
          _item_1.setParentOptionDescription(_cursor.isNull(_cursorIndexOfParentOptionDescription) ? null : _cursor.getString(_cursorIndexOfParentOptionDescription));
          // Rows arrive already sorted by question_order, so the list keeps that order.
          _result.add(_item_1);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // release returns the query object to Room's shared pool, so _statement must not be
        // touched after this point.
        _statement.release();
      }
    } finally {
      // Runs after the inner finally, so the cursor is already closed when the transaction ends.
      __db.endTransaction();
    }
  }

  /**
   * Returns a survey's questions whose is_active and is_visible are both 1, the values the
   * adapters write for true. There is no ORDER BY, so the row order is whatever SQLite produces
   * rather than question_order.
   */
  @Override
  public List<QuestionNew> getVisibleActiveQuestionsBySurveyId(final long surveyId) {
    final String _sql = "SELECT * FROM question_new WHERE survey_id = ? AND is_active = 1 AND is_visible = 1";
    // One argument, the survey id at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same cursor handling as the other list queries: the cursor is closed and the query
      // released in the inner finally before the transaction ends.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
        final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "question_order");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfThemeName = CursorUtil.getColumnIndexOrThrow(_cursor, "theme_name");
        final int _cursorIndexOfRemoteThemeId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_theme_id");
        final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_required");
        final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
        final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "min_answer_value");
        final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "max_answer_value");
        final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_parent_option_id");
        final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
        final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "is_visible");
        final int _cursorIndexOfNumOfChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "num_of_children");
        final int _cursorIndexOfParentOptionDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_option_description");
        // Sized from the cursor count, so an empty match gives an empty list rather than null.
        final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final QuestionNew _item = new QuestionNew();
          _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : _cursor.getLong(_cursorIndexOfId));
          _item.setRemoteId(_cursor.isNull(_cursorIndexOfRemoteId) ? null : _cursor.getLong(_cursorIndexOfRemoteId));
          _item.setSurveyId(_cursor.isNull(_cursorIndexOfSurveyId) ? null : _cursor.getLong(_cursorIndexOfSurveyId));
          _item.setOrder(_cursor.isNull(_cursorIndexOfOrder) ? null : _cursor.getInt(_cursorIndexOfOrder));
          _item.setTitle(_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle));
          _item.setDescription(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription));
          final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
          _item.setType(FormQuestionType.Converter.INSTANCE.toFormTheme(_tmp));
          _item.setThemeName(_cursor.isNull(_cursorIndexOfThemeName) ? null : _cursor.getString(_cursorIndexOfThemeName));
          _item.setRemoteThemeId(_cursor.isNull(_cursorIndexOfRemoteThemeId) ? null : _cursor.getLong(_cursorIndexOfRemoteThemeId));
          _item.setRequired(_cursor.getInt(_cursorIndexOfRequired) != 0);
          _item.setAnswer(_cursor.isNull(_cursorIndexOfAnswer) ? null : _cursor.getString(_cursorIndexOfAnswer));
          _item.setMinAnswerValue(_cursor.isNull(_cursorIndexOfMinAnswerValue) ? null : _cursor.getDouble(_cursorIndexOfMinAnswerValue));
          _item.setMaxAnswerValue(_cursor.isNull(_cursorIndexOfMaxAnswerValue) ? null : _cursor.getDouble(_cursorIndexOfMaxAnswerValue));
          _item.setRemoteParentOptionId(_cursor.isNull(_cursorIndexOfRemoteParentOptionId) ? null : _cursor.getLong(_cursorIndexOfRemoteParentOptionId));
          _item.setActive(_cursor.getInt(_cursorIndexOfActive) != 0);
          _item.setVisible(_cursor.getInt(_cursorIndexOfVisible) != 0);
          _item.setNumOfChildren(_cursor.getLong(_cursorIndexOfNumOfChildren));
          _item.setParentOptionDescription(_cursor.isNull(_cursorIndexOfParentOptionDescription) ? null : _cursor.getString(_cursorIndexOfParentOptionDescription));
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns active questions across every survey that belongs to a form. The subquery picks survey
   * ids from survey_new for that form, and the outer query keeps is_active = 1 rows from those
   * surveys; for example, if form 7 owns surveys 3 and 4, questions from both come back, in no set
   * order.
   */
  @Override
  public List<QuestionNew> getActiveQuestionsByFormId(final long formId) {
    final String _sql = "SELECT * FROM question_new WHERE survey_id IN (SELECT id FROM survey_new WHERE form_id = ?) AND is_active = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The form id is bound once, into the subquery's placeholder.
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
        final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "question_order");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfThemeName = CursorUtil.getColumnIndexOrThrow(_cursor, "theme_name");
        final int _cursorIndexOfRemoteThemeId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_theme_id");
        final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_required");
        final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
        final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "min_answer_value");
        final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "max_answer_value");
        final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_parent_option_id");
        final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
        final int _cursorIndexOfVisible = CursorUtil.getColumnIndexOrThrow(_cursor, "is_visible");
        final int _cursorIndexOfNumOfChildren = CursorUtil.getColumnIndexOrThrow(_cursor, "num_of_children");
        final int _cursorIndexOfParentOptionDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_option_description");
        // Visibility is not filtered here, so hidden but active questions are included.
        final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final QuestionNew _item = new QuestionNew();
          _item.setId(_cursor.isNull(_cursorIndexOfId) ? null : _cursor.getLong(_cursorIndexOfId));
          _item.setRemoteId(_cursor.isNull(_cursorIndexOfRemoteId) ? null : _cursor.getLong(_cursorIndexOfRemoteId));
          _item.setSurveyId(_cursor.isNull(_cursorIndexOfSurveyId) ? null : _cursor.getLong(_cursorIndexOfSurveyId));
          _item.setOrder(_cursor.isNull(_cursorIndexOfOrder) ? null : _cursor.getInt(_cursorIndexOfOrder));
          _item.setTitle(_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle));
          _item.setDescription(_cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription));
          final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
          _item.setType(FormQuestionType.Converter.INSTANCE.toFormTheme(_tmp));
          _item.setThemeName(_cursor.isNull(_cursorIndexOfThemeName) ? null : _cursor.getString(_cursorIndexOfThemeName));
          _item.setRemoteThemeId(_cursor.isNull(_cursorIndexOfRemoteThemeId) ? null : _cursor.getLong(_cursorIndexOfRemoteThemeId));
          _item.setRequired(_cursor.getInt(_cursorIndexOfRequired) != 0);
          _item.setAnswer(_cursor.isNull(_cursorIndexOfAnswer) ? null : _cursor.getString(_cursorIndexOfAnswer));
          _item.setMinAnswerValue(_cursor.isNull(_cursorIndexOfMinAnswerValue) ? null : _cursor.getDouble(_cursorIndexOfMinAnswerValue));
          _item.setMaxAnswerValue(_cursor.isNull(_cursorIndexOfMaxAnswerValue) ? null : _cursor.getDouble(_cursorIndexOfMaxAnswerValue));
          _item.setRemoteParentOptionId(_cursor.isNull(_cursorIndexOfRemoteParentOptionId) ? null : _cursor.getLong(_cursorIndexOfRemoteParentOptionId));
          _item.setActive(_cursor.getInt(_cursorIndexOfActive) != 0);
          _item.setVisible(_cursor.getInt(_cursorIndexOfVisible) != 0);
          _item.setNumOfChildren(_cursor.getLong(_cursorIndexOfNumOfChildren));
          _item.setParentOptionDescription(_cursor.isNull(_cursorIndexOfParentOptionDescription) ? null : _cursor.getString(_cursorIndexOfParentOptionDescription));
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * This class calls FormQuestionType.Converter directly through its INSTANCE and declares no
   * converter classes that it needs, so the list is empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Fills each list in _map, in place, with the question_option_new rows whose question_id equals
   * that list's key, and returns nothing, so callers read the lists afterwards. The map must
   * already hold one list for every wanted question id; rows for ids that are not keys are never
   * added.
   */
  private void __fetchRelationshipquestionOptionNewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(
      final LongSparseArray<ArrayList<QuestionOptionNew>> _map) {
    // No keys means no query is run, which also keeps an empty IN () clause from being built.
    if (_map.isEmpty()) {
      return;
    }
    // RoomDatabase.MAX_BIND_PARAMETER_CNT is 999, so larger maps are split into sub-maps of at
    // most that many keys. Example: 2,100 ids give sub-maps of 999, 999 and 102 keys, each passed
    // to a recursive call that takes the direct path below.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Fetch in chunks that stay within SQLite's bind parameter limit
      LongSparseArray<ArrayList<QuestionOptionNew>> _tmpInnerMap = new LongSparseArray<ArrayList<QuestionOptionNew>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      final int _limit = _map.size();
      int _mapIndex = 0;
      int _tmpIndex = 0;
      while (_mapIndex < _limit) {
        // The sub-map holds the very list objects from _map, so rows added by the recursive call
        // land in the caller's lists with no copying back.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipquestionOptionNewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_tmpInnerMap);
          // A new sub-map after each full chunk, so the next call does not query keys already
          // handled.
          _tmpInnerMap = new LongSparseArray<ArrayList<QuestionOptionNew>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk; when the size is an exact multiple of the limit the counter
      // is 0 here and no extra call is made.
      if (_tmpIndex > 0) {
        __fetchRelationshipquestionOptionNewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_tmpInnerMap);
      }
      // Returns so that the oversized map is never queried in one statement.
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only the seven option columns are selected and there is no ORDER BY, so each option list
    // follows SQLite's row order rather than option_order.
    _stringBuilder.append("SELECT `id`,`remote_id`,`description`,`option_order`,`question_id`,`is_active`,`has_child` FROM `question_option_new` WHERE `question_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One bind argument per key and nothing else. LongSparseArray keeps its keys sorted, so for
    // keys 12, 5 and 8 the SQL ends with IN (?,?,?) and binds 5, 8 and 12 at indexes 1 to 3.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      final long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // No transaction is opened here; when called from a paged source that loads ranges in a
    // transaction, the options are read in that same transaction as the questions.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "question_id");
      // If the key column can't be found the method returns with the lists left empty, and the
      // finally block still closes the cursor.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "option_order");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
      final int _cursorIndexOfHasChild = CursorUtil.getColumnIndexOrThrow(_cursor, "has_child");
      while (_cursor.moveToNext()) {
        // Option rows with a null question_id, or whose key is not in the map, are skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          final ArrayList<QuestionOptionNew> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final Long _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : _cursor.getLong(_cursorIndexOfId);
            final Long _tmpRemoteId = _cursor.isNull(_cursorIndexOfRemoteId) ? null : _cursor.getLong(_cursorIndexOfRemoteId);
            final String _tmpDescription = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
            final Integer _tmpOrder = _cursor.isNull(_cursorIndexOfOrder) ? null : _cursor.getInt(_cursorIndexOfOrder);
            final Long _tmpQuestionId = _cursor.isNull(_cursorIndexOfQuestionId) ? null : _cursor.getLong(_cursorIndexOfQuestionId);
            // is_active and has_child are read as non-zero integers, with no null check.
            final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
            final boolean _tmpHasChild = _cursor.getInt(_cursorIndexOfHasChild) != 0;
            // Built through the seven-argument constructor in the order id, remote id,
            // description, order, question id, active and has-child, so the argument order must
            // match that constructor.
            final QuestionOptionNew _item_1 = new QuestionOptionNew(_tmpId,_tmpRemoteId,_tmpDescription,_tmpOrder,_tmpQuestionId,_tmpActive,_tmpHasChild);
            // Appends to the list shared with the caller, so the options appear in the view built
            // for that question.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closes the cursor on every path, including the early return above.
      _cursor.close();
    }
  }
}
