/*
 * Maps QuestionNew objects to rows of the question_new table and back for QuestionNewDao, on top
 * of a RoomDatabase. The constructor prepares one insert, one delete and one update adapter, plus
 * four shared delete statements; each DAO method borrows one of them, binds its arguments and runs
 * it. Writes, and the reads that open a transaction, end it in a finally block, so an exception
 * before setTransactionSuccessful rolls the work back. Reads look up column indices by name once,
 * then copy every cursor row into a fresh QuestionNew through its setters.
 */
package com.motorola.ptt.schedule.trade.survey.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.FormQuestionType;
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class QuestionNewDao_Impl implements QuestionNewDao {
  // Every adapter and statement in this class is created against this database. Its
  // beginTransaction and endTransaction calls bracket each write, so partial work is rolled back
  // on error.
  private final RoomDatabase __db;

  // Writes whole QuestionNew rows with INSERT OR REPLACE, so inserting an object whose id already
  // exists replaces the stored row instead of failing.
  private final EntityInsertionAdapter<QuestionNew> __insertionAdapterOfQuestionNew;

  // Deletes by id only; every other field of the passed object is ignored, so a stale copy still
  // removes the current row.
  private final EntityDeletionOrUpdateAdapter<QuestionNew> __deletionAdapterOfQuestionNew;

  // Overwrites every column of the row whose id matches, including id itself, which is bound to
  // the same value it is matched on.
  private final EntityDeletionOrUpdateAdapter<QuestionNew> __updateAdapterOfQuestionNew;

  // Shared statements are compiled once and handed out through acquire and release. A caller that
  // acquires one must release it, which each delete method does in its finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAnswer;

  // Deletes every question of one survey; used only by deleteBySurveyId.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySurveyId;

  // Deletes the questions linked to an option by that option's remote id; used only by
  // deleteByRemoteParentOptionId.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRemoteParentOptionId;

  // Empties question_new; used only by clearTable.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  // Only creates the adapter and statement objects. The SQL returned from each createQuery is
  // compiled when that statement is first acquired, not here.
  public QuestionNewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuestionNew = new EntityInsertionAdapter<QuestionNew>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the placeholder positions that bind must follow: id is 1, type 7,
        // is_required 10, the two answer bounds 12 and 13, and parent_option_description 18.
        return "INSERT OR REPLACE INTO `question_new` (`id`,`remote_id`,`survey_id`,`question_order`,`title`,`description`,`type`,`theme_name`,`remote_theme_id`,`is_required`,`answer`,`min_answer_value`,`max_answer_value`,`remote_parent_option_id`,`is_active`,`is_visible`,`num_of_children`,`parent_option_description`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionNew value) {
        // Each boxed field is checked before binding, because passing a null Long or Double to
        // bindLong or bindDouble would throw on unboxing; a null field is stored as SQL NULL
        // instead.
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
        // The enum goes through FormQuestionType.Converter.toString, and queries that filter on
        // type must use the string it returns; a null result is stored as NULL.
        final String _tmp = FormQuestionType.Converter.toString(value.getType());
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
        // isRequired is a primitive boolean, so it is always bound, as 1 for true and 0 for false,
        // and never as NULL.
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
          // The answer bounds are stored through bindDouble. A missing bound stays NULL, so
          // readers can tell it apart from 0.0.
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
        // is_active and is_visible are stored as 1 or 0, which are the values the
        // visible-and-active queries compare against.
        final int _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        final int _tmp_3 = value.isVisible() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        // numOfChildren is a primitive long, so it is bound without a null check.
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
        // The single placeholder is filled from the object's id by bind below.
        return "DELETE FROM `question_new` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionNew value) {
        // A null id binds NULL, and id = NULL is never true in SQL, so deleting an object without
        // an id removes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfQuestionNew = new EntityDeletionOrUpdateAdapter<QuestionNew>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint conflict throw and undo this statement instead of
        // replacing or skipping the row. The 18 SET placeholders are followed by the WHERE id
        // placeholder at position 19.
        return "UPDATE OR ABORT `question_new` SET `id` = ?,`remote_id` = ?,`survey_id` = ?,`question_order` = ?,`title` = ?,`description` = ?,`type` = ?,`theme_name` = ?,`remote_theme_id` = ?,`is_required` = ?,`answer` = ?,`min_answer_value` = ?,`max_answer_value` = ?,`remote_parent_option_id` = ?,`is_active` = ?,`is_visible` = ?,`num_of_children` = ?,`parent_option_description` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionNew value) {
        // Positions 1 to 18 repeat the insert binding exactly, so a new column must be added to
        // both bind methods and both column lists in the same order.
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
        final String _tmp = FormQuestionType.Converter.toString(value.getType());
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
        // Position 19 matches the row by the object's current id; a null id matches no row, so the
        // update changes nothing.
        if (value.getId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByAnswer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM question_new WHERE answer = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBySurveyId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM question_new WHERE survey_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRemoteParentOptionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery collects the ids of questions that own an option row with the given remote
        // id. Deleting with id IN that subquery removes each such question once, even when several
        // of its options match.
        final String _query = "DELETE FROM question_new WHERE id IN (SELECT question_new.id FROM question_new INNER JOIN question_option_new ON question_new.id = question_option_new.question_id WHERE question_option_new.remote_id = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row of question_new is deleted whatever survey it
        // belongs to.
        final String _query = "DELETE FROM question_new";
        return _query;
      }
    };
  }

  @Override
  public long insert(final QuestionNew obj) {
    // Room's guard against calling this blocking method while a suspending transaction is open on
    // this database; the same check starts every method below.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite reports for the inserted or replacing row.
      long _result = __insertionAdapterOfQuestionNew.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // All objects are written in one transaction, so an exception part way through rolls back the
  // rows already written; the returned ids follow the order of objs.
  @Override
  public List<Long> insert(final List<? extends QuestionNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfQuestionNew.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final QuestionNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle deletes by id, and its affected-row count is discarded here, so deleting an object
      // with no stored row is not an error.
      __deletionAdapterOfQuestionNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends QuestionNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple deletes each object in turn inside the single transaction opened above, so
      // either all of them are removed or none.
      __deletionAdapterOfQuestionNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final QuestionNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR ABORT, a conflicting update throws before setTransactionSuccessful, so
      // endTransaction rolls it back.
      __updateAdapterOfQuestionNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends QuestionNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A conflict on any object undoes the whole list, since all the updates share one
      // transaction.
      __updateAdapterOfQuestionNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every question of one survey in the order SQLite yields them. There is no ORDER BY, so
  // callers that need question_order must sort. An unknown surveyId gives an empty list, never
  // null.
  @Override
  public List<QuestionNew> selectBySurveyId(final long surveyId) {
    final String _sql = "SELECT * FROM question_new WHERE survey_id = ?";
    // acquire borrows a pooled query object with one argument slot; release in the inner finally
    // returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    __db.assertNotSuspendingTransaction();
    // This read runs inside a transaction, which the outer finally ends even if mapping throws.
    __db.beginTransaction();
    try {
      // The false argument tells DBUtil.query not to copy the cursor, and null means no
      // cancellation signal.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Indices are looked up by column name, so they do not depend on the table's column order;
        // a missing column makes getColumnIndexOrThrow throw before any row is read.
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
        // The list is sized from the row count, so it does not grow while rows are added.
        final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          // question_order is read into a boxed Integer, so a NULL order stays null rather than
          // becoming 0.
          final Integer _tmpOrder;
          if (_cursor.isNull(_cursorIndexOfOrder)) {
            _tmpOrder = null;
          } else {
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
          }
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          // The raw type string, or null for NULL, is handed to
          // FormQuestionType.Converter.toFormTheme, which decides the enum value.
          final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
          final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
          final String _tmpThemeName;
          if (_cursor.isNull(_cursorIndexOfThemeName)) {
            _tmpThemeName = null;
          } else {
            _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
          }
          final Long _tmpRemoteThemeId;
          if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
            _tmpRemoteThemeId = null;
          } else {
            _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
          }
          // Any non-zero stored value reads as true: 1 gives true and 0 gives false, mirroring
          // what insert and update write.
          final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
          final String _tmpAnswer;
          if (_cursor.isNull(_cursorIndexOfAnswer)) {
            _tmpAnswer = null;
          } else {
            _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          }
          final Double _tmpMinAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
            _tmpMinAnswerValue = null;
          } else {
            _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
          }
          final Double _tmpMaxAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
            _tmpMaxAnswerValue = null;
          } else {
            _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
          }
          final Long _tmpRemoteParentOptionId;
          if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
            _tmpRemoteParentOptionId = null;
          } else {
            _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
          }
          final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
          final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
          // num_of_children is read as a primitive long, matching the primitive value insert
          // binds.
          final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
          final String _tmpParentOptionDescription;
          if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
            _tmpParentOptionDescription = null;
          } else {
            _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
          }
          // Each row builds a new QuestionNew with the no-argument constructor and copies every
          // column through its setter.
          final QuestionNew _item = new QuestionNew();
          _item.setId(_tmpId);
          _item.setRemoteId(_tmpRemoteId);
          _item.setSurveyId(_tmpSurveyId);
          _item.setOrder(_tmpOrder);
          _item.setTitle(_tmpTitle);
          _item.setDescription(_tmpDescription);
          _item.setType(_tmpType);
          _item.setThemeName(_tmpThemeName);
          _item.setRemoteThemeId(_tmpRemoteThemeId);
          _item.setRequired(_tmpRequired);
          _item.setAnswer(_tmpAnswer);
          _item.setMinAnswerValue(_tmpMinAnswerValue);
          _item.setMaxAnswerValue(_tmpMaxAnswerValue);
          _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
          _item.setActive(_tmpActive);
          _item.setVisible(_tmpVisible);
          _item.setNumOfChildren(_tmpNumOfChildren);
          _item.setParentOptionDescription(_tmpParentOptionDescription);
          _result.add(_item);
        }
        // The transaction is marked successful only after the whole cursor is mapped. The cursor
        // is closed and the query released in the inner finally, before the outer finally ends the
        // transaction.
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

  // Matches questions of one survey whose theme_name fits the LIKE pattern exactly as passed, so
  // any % or _ wildcards must already be in searchQuery; for example, Fruit% matches Fruits and
  // Fruit juice. SQLite's default LIKE ignores case for ASCII letters. Unlike selectBySurveyId, no
  // transaction is opened here.
  @Override
  public List<QuestionNew> selectByThemeAndSurveyId(final String searchQuery, final long surveyId) {
    final String _sql = "SELECT * FROM question_new WHERE survey_id = ? AND theme_name LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    _argIndex = 2;
    // A null searchQuery binds NULL, and LIKE NULL is never true, so the result is an empty list.
    if (searchQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchQuery);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is created outside any transaction; the try and finally still close it and
    // release the query.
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
      final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpRemoteId;
        if (_cursor.isNull(_cursorIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
        }
        final Long _tmpSurveyId;
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _tmpSurveyId = null;
        } else {
          _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
        }
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
        final String _tmpThemeName;
        if (_cursor.isNull(_cursorIndexOfThemeName)) {
          _tmpThemeName = null;
        } else {
          _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
        }
        final Long _tmpRemoteThemeId;
        if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
          _tmpRemoteThemeId = null;
        } else {
          _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
        }
        final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
        final String _tmpAnswer;
        if (_cursor.isNull(_cursorIndexOfAnswer)) {
          _tmpAnswer = null;
        } else {
          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
        }
        final Double _tmpMinAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
          _tmpMinAnswerValue = null;
        } else {
          _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
        }
        final Double _tmpMaxAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
          _tmpMaxAnswerValue = null;
        } else {
          _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
        }
        final Long _tmpRemoteParentOptionId;
        if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
          _tmpRemoteParentOptionId = null;
        } else {
          _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
        }
        final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
        final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
        final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
        final String _tmpParentOptionDescription;
        if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
          _tmpParentOptionDescription = null;
        } else {
          _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
        }
        final QuestionNew _item = new QuestionNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setSurveyId(_tmpSurveyId);
        _item.setOrder(_tmpOrder);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setType(_tmpType);
        _item.setThemeName(_tmpThemeName);
        _item.setRemoteThemeId(_tmpRemoteThemeId);
        _item.setRequired(_tmpRequired);
        _item.setAnswer(_tmpAnswer);
        _item.setMinAnswerValue(_tmpMinAnswerValue);
        _item.setMaxAnswerValue(_tmpMaxAnswerValue);
        _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
        _item.setActive(_tmpActive);
        _item.setVisible(_tmpVisible);
        _item.setNumOfChildren(_tmpNumOfChildren);
        _item.setParentOptionDescription(_tmpParentOptionDescription);
        _result.add(_item);
      }
      // Returns an empty list, not null, when nothing matches.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Keeps the questions of one survey whose stored is_active and is_visible are both 1, which is
  // how true is written. For example, a visible but inactive question stored as 1 and 0 is left
  // out.
  @Override
  public List<QuestionNew> getVisibleActiveQuestionsBySurveyId(final long surveyId) {
    final String _sql = "SELECT * FROM question_new WHERE survey_id = ? AND is_active = 1 AND is_visible = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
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
        final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          final Integer _tmpOrder;
          if (_cursor.isNull(_cursorIndexOfOrder)) {
            _tmpOrder = null;
          } else {
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
          }
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
          final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
          final String _tmpThemeName;
          if (_cursor.isNull(_cursorIndexOfThemeName)) {
            _tmpThemeName = null;
          } else {
            _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
          }
          final Long _tmpRemoteThemeId;
          if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
            _tmpRemoteThemeId = null;
          } else {
            _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
          }
          final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
          final String _tmpAnswer;
          if (_cursor.isNull(_cursorIndexOfAnswer)) {
            _tmpAnswer = null;
          } else {
            _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          }
          final Double _tmpMinAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
            _tmpMinAnswerValue = null;
          } else {
            _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
          }
          final Double _tmpMaxAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
            _tmpMaxAnswerValue = null;
          } else {
            _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
          }
          final Long _tmpRemoteParentOptionId;
          if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
            _tmpRemoteParentOptionId = null;
          } else {
            _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
          }
          final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
          final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
          final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
          final String _tmpParentOptionDescription;
          if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
            _tmpParentOptionDescription = null;
          } else {
            _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
          }
          final QuestionNew _item = new QuestionNew();
          _item.setId(_tmpId);
          _item.setRemoteId(_tmpRemoteId);
          _item.setSurveyId(_tmpSurveyId);
          _item.setOrder(_tmpOrder);
          _item.setTitle(_tmpTitle);
          _item.setDescription(_tmpDescription);
          _item.setType(_tmpType);
          _item.setThemeName(_tmpThemeName);
          _item.setRemoteThemeId(_tmpRemoteThemeId);
          _item.setRequired(_tmpRequired);
          _item.setAnswer(_tmpAnswer);
          _item.setMinAnswerValue(_tmpMinAnswerValue);
          _item.setMaxAnswerValue(_tmpMaxAnswerValue);
          _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
          _item.setActive(_tmpActive);
          _item.setVisible(_tmpVisible);
          _item.setNumOfChildren(_tmpNumOfChildren);
          _item.setParentOptionDescription(_tmpParentOptionDescription);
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

  @Override
  public List<QuestionNew> getVisibleActiveQuestionsByFormId(final long formId) {
    // The subquery finds the surveys of this form in survey_new, so only questions whose survey
    // row still exists there with this form_id can be returned.
    final String _sql = "SELECT * FROM question_new WHERE survey_id IN (SELECT id FROM survey_new WHERE form_id = ?) AND is_active = 1 AND is_visible = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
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
        // Rows from every survey of the form come back mixed together with no ordering; a form
        // with no surveys gives an empty list.
        final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          final Integer _tmpOrder;
          if (_cursor.isNull(_cursorIndexOfOrder)) {
            _tmpOrder = null;
          } else {
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
          }
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
          final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
          final String _tmpThemeName;
          if (_cursor.isNull(_cursorIndexOfThemeName)) {
            _tmpThemeName = null;
          } else {
            _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
          }
          final Long _tmpRemoteThemeId;
          if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
            _tmpRemoteThemeId = null;
          } else {
            _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
          }
          final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
          final String _tmpAnswer;
          if (_cursor.isNull(_cursorIndexOfAnswer)) {
            _tmpAnswer = null;
          } else {
            _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          }
          final Double _tmpMinAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
            _tmpMinAnswerValue = null;
          } else {
            _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
          }
          final Double _tmpMaxAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
            _tmpMaxAnswerValue = null;
          } else {
            _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
          }
          final Long _tmpRemoteParentOptionId;
          if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
            _tmpRemoteParentOptionId = null;
          } else {
            _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
          }
          final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
          final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
          final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
          final String _tmpParentOptionDescription;
          if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
            _tmpParentOptionDescription = null;
          } else {
            _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
          }
          final QuestionNew _item = new QuestionNew();
          _item.setId(_tmpId);
          _item.setRemoteId(_tmpRemoteId);
          _item.setSurveyId(_tmpSurveyId);
          _item.setOrder(_tmpOrder);
          _item.setTitle(_tmpTitle);
          _item.setDescription(_tmpDescription);
          _item.setType(_tmpType);
          _item.setThemeName(_tmpThemeName);
          _item.setRemoteThemeId(_tmpRemoteThemeId);
          _item.setRequired(_tmpRequired);
          _item.setAnswer(_tmpAnswer);
          _item.setMinAnswerValue(_tmpMinAnswerValue);
          _item.setMaxAnswerValue(_tmpMaxAnswerValue);
          _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
          _item.setActive(_tmpActive);
          _item.setVisible(_tmpVisible);
          _item.setNumOfChildren(_tmpNumOfChildren);
          _item.setParentOptionDescription(_tmpParentOptionDescription);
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

  // The SQL is built at call time because the number of placeholders depends on the list. For
  // example, two excluded types give type NOT IN (?,?) with three arguments: surveyId at 1 and the
  // types at 2 and 3. The strings must match what FormQuestionType.Converter.toString writes.
  @Override
  public List<QuestionNew> selectBySurveyIdExcludingType(final long surveyId, final List<String> notIncludedType) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM question_new WHERE survey_id = ? AND type NOT IN (");
    // An empty list produces NOT IN (), which SQLite treats as true for every row, so all
    // questions of the survey are returned.
    final int _inputSize = notIncludedType.size();
    // appendPlaceholders writes one ? per list element, separated by commas.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    // The query object gets one slot more than the list size, so surveyId and every element each
    // have a binding.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    _argIndex = 2;
    // With a non-empty list, a null element makes NOT IN never true, so no rows come back. Rows
    // whose own type is NULL are also left out, since NULL NOT IN a non-empty list is not true.
    for (String _item : notIncludedType) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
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
        final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          final Integer _tmpOrder;
          if (_cursor.isNull(_cursorIndexOfOrder)) {
            _tmpOrder = null;
          } else {
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
          }
          final String _tmpTitle;
          if (_cursor.isNull(_cursorIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
          }
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
          final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
          final String _tmpThemeName;
          if (_cursor.isNull(_cursorIndexOfThemeName)) {
            _tmpThemeName = null;
          } else {
            _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
          }
          final Long _tmpRemoteThemeId;
          if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
            _tmpRemoteThemeId = null;
          } else {
            _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
          }
          final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
          final String _tmpAnswer;
          if (_cursor.isNull(_cursorIndexOfAnswer)) {
            _tmpAnswer = null;
          } else {
            _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          }
          final Double _tmpMinAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
            _tmpMinAnswerValue = null;
          } else {
            _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
          }
          final Double _tmpMaxAnswerValue;
          if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
            _tmpMaxAnswerValue = null;
          } else {
            _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
          }
          final Long _tmpRemoteParentOptionId;
          if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
            _tmpRemoteParentOptionId = null;
          } else {
            _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
          }
          final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
          final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
          final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
          final String _tmpParentOptionDescription;
          if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
            _tmpParentOptionDescription = null;
          } else {
            _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
          }
          final QuestionNew _item = new QuestionNew();
          _item.setId(_tmpId);
          _item.setRemoteId(_tmpRemoteId);
          _item.setSurveyId(_tmpSurveyId);
          _item.setOrder(_tmpOrder);
          _item.setTitle(_tmpTitle);
          _item.setDescription(_tmpDescription);
          _item.setType(_tmpType);
          _item.setThemeName(_tmpThemeName);
          _item.setRemoteThemeId(_tmpRemoteThemeId);
          _item.setRequired(_tmpRequired);
          _item.setAnswer(_tmpAnswer);
          _item.setMinAnswerValue(_tmpMinAnswerValue);
          _item.setMaxAnswerValue(_tmpMaxAnswerValue);
          _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
          _item.setActive(_tmpActive);
          _item.setVisible(_tmpVisible);
          _item.setNumOfChildren(_tmpNumOfChildren);
          _item.setParentOptionDescription(_tmpParentOptionDescription);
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

  // Returns the questions of one survey whose theme_name equals one of themeNames exactly, with no
  // wildcards. For example, themes A and B give theme_name IN (?,?), with surveyId at 1, A at 2
  // and B at 3. An empty list gives IN (), which matches nothing. A null element matches nothing
  // either. No transaction is opened.
  @Override
  public List<QuestionNew> selectBySurveyIdAndThemes(final List<String> themeNames, final long surveyId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM question_new WHERE survey_id = ? AND theme_name IN (");
    final int _inputSize = themeNames.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    _argIndex = 2;
    for (String _item : themeNames) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // The query runs without a transaction, as in selectByThemeAndSurveyId.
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
      final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpRemoteId;
        if (_cursor.isNull(_cursorIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
        }
        final Long _tmpSurveyId;
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _tmpSurveyId = null;
        } else {
          _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
        }
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
        final String _tmpThemeName;
        if (_cursor.isNull(_cursorIndexOfThemeName)) {
          _tmpThemeName = null;
        } else {
          _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
        }
        final Long _tmpRemoteThemeId;
        if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
          _tmpRemoteThemeId = null;
        } else {
          _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
        }
        final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
        final String _tmpAnswer;
        if (_cursor.isNull(_cursorIndexOfAnswer)) {
          _tmpAnswer = null;
        } else {
          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
        }
        final Double _tmpMinAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
          _tmpMinAnswerValue = null;
        } else {
          _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
        }
        final Double _tmpMaxAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
          _tmpMaxAnswerValue = null;
        } else {
          _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
        }
        final Long _tmpRemoteParentOptionId;
        if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
          _tmpRemoteParentOptionId = null;
        } else {
          _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
        }
        final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
        final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
        final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
        final String _tmpParentOptionDescription;
        if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
          _tmpParentOptionDescription = null;
        } else {
          _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
        }
        final QuestionNew _item = new QuestionNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setSurveyId(_tmpSurveyId);
        _item.setOrder(_tmpOrder);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setType(_tmpType);
        _item.setThemeName(_tmpThemeName);
        _item.setRemoteThemeId(_tmpRemoteThemeId);
        _item.setRequired(_tmpRequired);
        _item.setAnswer(_tmpAnswer);
        _item.setMinAnswerValue(_tmpMinAnswerValue);
        _item.setMaxAnswerValue(_tmpMaxAnswerValue);
        _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
        _item.setActive(_tmpActive);
        _item.setVisible(_tmpVisible);
        _item.setNumOfChildren(_tmpNumOfChildren);
        _item.setParentOptionDescription(_tmpParentOptionDescription);
        _result.add(_item);
      }
      // Returns an empty list, not null, when no theme matches.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the question with this id, or null when there is none. Only the first cursor row is
  // read, and id is the key that the delete and update adapters match on.
  @Override
  public QuestionNew selectById(final long id) {
    final String _sql = "SELECT * FROM question_new WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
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
      final QuestionNew _result;
      // moveToFirst is false on an empty cursor, which is how the null result arises.
      if(_cursor.moveToFirst()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpRemoteId;
        if (_cursor.isNull(_cursorIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
        }
        final Long _tmpSurveyId;
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _tmpSurveyId = null;
        } else {
          _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
        }
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
        final String _tmpThemeName;
        if (_cursor.isNull(_cursorIndexOfThemeName)) {
          _tmpThemeName = null;
        } else {
          _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
        }
        final Long _tmpRemoteThemeId;
        if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
          _tmpRemoteThemeId = null;
        } else {
          _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
        }
        final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
        final String _tmpAnswer;
        if (_cursor.isNull(_cursorIndexOfAnswer)) {
          _tmpAnswer = null;
        } else {
          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
        }
        final Double _tmpMinAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
          _tmpMinAnswerValue = null;
        } else {
          _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
        }
        final Double _tmpMaxAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
          _tmpMaxAnswerValue = null;
        } else {
          _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
        }
        final Long _tmpRemoteParentOptionId;
        if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
          _tmpRemoteParentOptionId = null;
        } else {
          _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
        }
        final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
        final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
        final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
        final String _tmpParentOptionDescription;
        if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
          _tmpParentOptionDescription = null;
        } else {
          _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
        }
        final QuestionNew _item = new QuestionNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setSurveyId(_tmpSurveyId);
        _item.setOrder(_tmpOrder);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setType(_tmpType);
        _item.setThemeName(_tmpThemeName);
        _item.setRemoteThemeId(_tmpRemoteThemeId);
        _item.setRequired(_tmpRequired);
        _item.setAnswer(_tmpAnswer);
        _item.setMinAnswerValue(_tmpMinAnswerValue);
        _item.setMaxAnswerValue(_tmpMaxAnswerValue);
        _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
        _item.setActive(_tmpActive);
        _item.setVisible(_tmpVisible);
        _item.setNumOfChildren(_tmpNumOfChildren);
        _item.setParentOptionDescription(_tmpParentOptionDescription);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes questions whose answer equals the given string exactly and returns how many rows were
  // removed. A null answer binds NULL, and answer = NULL is never true, so it deletes nothing and
  // returns 0; rows with a NULL answer are never removed this way.
  @Override
  public int deleteByAnswer(final String answer) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction starts and released after it ends, in
    // the finally block, so the next caller gets it back even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAnswer.acquire();
    int _argIndex = 1;
    if (answer == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, answer);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE removed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAnswer.release(_stmt);
    }
  }

  // Removes every question of the survey and returns the count; an unknown surveyId removes
  // nothing and returns 0.
  @Override
  public int deleteBySurveyId(final long surveyId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySurveyId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, surveyId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySurveyId.release(_stmt);
    }
  }

  // Returns each question that owns an option row whose remote_id equals parentOptionId, joined
  // through question_option_new.question_id. A question appears once per matching option, so two
  // matching options return it twice. Selecting question_new.* keeps the option table's own id and
  // remote_id columns out of the cursor, so the name lookups below find the question's columns.
  @Override
  public List<QuestionNew> selectByRemoteParentOptionId(final long parentOptionId) {
    final String _sql = "SELECT question_new.* FROM question_new INNER JOIN question_option_new ON question_new.id = question_option_new.question_id WHERE question_option_new.remote_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, parentOptionId);
    __db.assertNotSuspendingTransaction();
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
      final List<QuestionNew> _result = new ArrayList<QuestionNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpRemoteId;
        if (_cursor.isNull(_cursorIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
        }
        final Long _tmpSurveyId;
        if (_cursor.isNull(_cursorIndexOfSurveyId)) {
          _tmpSurveyId = null;
        } else {
          _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
        }
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
        final String _tmpThemeName;
        if (_cursor.isNull(_cursorIndexOfThemeName)) {
          _tmpThemeName = null;
        } else {
          _tmpThemeName = _cursor.getString(_cursorIndexOfThemeName);
        }
        final Long _tmpRemoteThemeId;
        if (_cursor.isNull(_cursorIndexOfRemoteThemeId)) {
          _tmpRemoteThemeId = null;
        } else {
          _tmpRemoteThemeId = _cursor.getLong(_cursorIndexOfRemoteThemeId);
        }
        final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
        final String _tmpAnswer;
        if (_cursor.isNull(_cursorIndexOfAnswer)) {
          _tmpAnswer = null;
        } else {
          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
        }
        final Double _tmpMinAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
          _tmpMinAnswerValue = null;
        } else {
          _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
        }
        final Double _tmpMaxAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
          _tmpMaxAnswerValue = null;
        } else {
          _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
        }
        final Long _tmpRemoteParentOptionId;
        if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
          _tmpRemoteParentOptionId = null;
        } else {
          _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
        }
        final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
        final boolean _tmpVisible = _cursor.getInt(_cursorIndexOfVisible) != 0;
        final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
        final String _tmpParentOptionDescription;
        if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
          _tmpParentOptionDescription = null;
        } else {
          _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
        }
        final QuestionNew _item = new QuestionNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setSurveyId(_tmpSurveyId);
        _item.setOrder(_tmpOrder);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setType(_tmpType);
        _item.setThemeName(_tmpThemeName);
        _item.setRemoteThemeId(_tmpRemoteThemeId);
        _item.setRequired(_tmpRequired);
        _item.setAnswer(_tmpAnswer);
        _item.setMinAnswerValue(_tmpMinAnswerValue);
        _item.setMaxAnswerValue(_tmpMaxAnswerValue);
        _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
        _item.setActive(_tmpActive);
        _item.setVisible(_tmpVisible);
        _item.setNumOfChildren(_tmpNumOfChildren);
        _item.setParentOptionDescription(_tmpParentOptionDescription);
        _result.add(_item);
      }
      // The list keeps the join's row order, since there is no ORDER BY.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes the same questions that selectByRemoteParentOptionId would return, each only once, and
  // returns the number removed.
  @Override
  public int deleteByRemoteParentOptionId(final long parentOptionId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRemoteParentOptionId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, parentOptionId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction runs before release, so the statement goes back to the shared slot only
      // after the transaction is closed.
      __db.endTransaction();
      __preparedStmtOfDeleteByRemoteParentOptionId.release(_stmt);
    }
  }

  // Returns the number of rows removed; an empty table gives 0.
  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    // The statement has no placeholders, so it runs without any binding.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // The list is empty because the type column is converted by direct calls to
  // FormQuestionType.Converter inside this class, not through a converter object supplied from
  // outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
