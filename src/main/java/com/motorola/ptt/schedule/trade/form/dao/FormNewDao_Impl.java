/*
 * Implements FormNewDao on a Room database for the form_new table. The constructor builds, once,
 * the adapters and cached statements that bind FormNew fields to SQL. Inserts, updates, deletes
 * and the fixed update/delete statements all use them, and each write is wrapped in begin, success
 * and end calls, so a thrown error is never committed. Plain reads map each row straight into a
 * FormNew without a transaction. The FormView reads run inside one transaction and load a tree
 * under each form: surveys from survey_new, each survey's questions from question_new, each
 * question's options from question_option_new, and the form's theme_item_new rows. Each level
 * batches its parent ids into IN queries.
 */
package com.motorola.ptt.schedule.trade.form.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.FormNew;
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType;
import com.motorola.ptt.schedule.trade.form.model.FormTheme;
import com.motorola.ptt.schedule.trade.form.model.FormView;
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew;
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew;
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView;
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew;
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus;
import com.motorola.ptt.schedule.trade.survey.model.SurveyView;
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Beyond the per-call locals, the only state is the set of final adapters and statements below.
 * All of them are tied to the one database passed to the constructor and are reused by every call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FormNewDao_Impl implements FormNewDao {
  // Every query, compiled statement and transaction in this class goes through this database
  // instance.
  private final RoomDatabase __db;

  // Writes a whole FormNew with INSERT OR REPLACE. A row that clashes on a key or unique
  // constraint is removed and replaced instead of making the insert fail.
  private final EntityInsertionAdapter<FormNew> __insertionAdapterOfFormNew;

  // Deletes by the id column alone, so every other field of the FormNew passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<FormNew> __deletionAdapterOfFormNew;

  // Overwrites every column of the row whose id matches the object's id. OR ABORT makes a
  // constraint clash throw instead of silently skipping the row.
  private final EntityDeletionOrUpdateAdapter<FormNew> __updateAdapterOfFormNew;

  // A compiled UPDATE that sets is_sent for one id. Each use acquires it and releases it
  // afterwards, so the compiled SQL is reused.
  private final SharedSQLiteStatement __preparedStmtOfMarkAsSent;

  // A compiled date-prefix delete, used by delete(String).
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // A compiled date-prefix delete narrowed to one remote_pos_id, used by delete(String, long).
  private final SharedSQLiteStatement __preparedStmtOfDelete_1;

  // A compiled unconditional delete over form_new, used by clearTable.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  // Creates the adapters and statements up front. None of them touches the database until a DAO
  // method uses it.
  public FormNewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFormNew = new EntityInsertionAdapter<FormNew>(__db) {
      @Override
      public String createQuery() {
        // The twelve placeholders follow this column order. bind below must fill positions 1 to 12
        // in exactly the same order, so adding or moving a column means changing both the SQL and
        // every bind call.
        return "INSERT OR REPLACE INTO `form_new` (`id`,`remote_id`,`date`,`title`,`description`,`is_mandatory`,`is_sent`,`remote_pos_id`,`theme`,`has_goal`,`allows_multiple_answers`,`version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormNew value) {
        // Each boxed or String field is tested for null first. bindLong takes a primitive long, so
        // unboxing a null Long would throw; the null case binds SQL NULL instead.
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
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        // Booleans are stored as 1 or 0. The readers further down treat any nonzero stored value
        // as true.
        final int _tmp = value.isMandatory() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        if (value.getRemotePosId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemotePosId());
        }
        // The theme is stored as the text FormTheme.Converter.toString returns. If the converter
        // returns null, the column gets NULL rather than a string.
        final String _tmp_2 = FormTheme.Converter.toString(value.getTheme());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        final int _tmp_3 = value.getHasGoal() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4 = value.getAllowsMultipleAnswers() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        stmt.bindLong(12, value.getVersion());
      }
    };
    this.__deletionAdapterOfFormNew = new EntityDeletionOrUpdateAdapter<FormNew>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone. For a FormNew whose id is null, NULL is bound, and id = NULL is
        // never true in SQL, so no row is deleted.
        return "DELETE FROM `form_new` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormNew value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfFormNew = new EntityDeletionOrUpdateAdapter<FormNew>(__db) {
      @Override
      public String createQuery() {
        // Thirteen placeholders. Positions 1 to 12 carry the new column values and 13 is the WHERE
        // id, so the id is both written back and used to find the row.
        return "UPDATE OR ABORT `form_new` SET `id` = ?,`remote_id` = ?,`date` = ?,`title` = ?,`description` = ?,`is_mandatory` = ?,`is_sent` = ?,`remote_pos_id` = ?,`theme` = ?,`has_goal` = ?,`allows_multiple_answers` = ?,`version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormNew value) {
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
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        final int _tmp = value.isMandatory() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1 = value.isSent() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        if (value.getRemotePosId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemotePosId());
        }
        final String _tmp_2 = FormTheme.Converter.toString(value.getTheme());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
        final int _tmp_3 = value.getHasGoal() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4 = value.getAllowsMultipleAnswers() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        stmt.bindLong(12, value.getVersion());
        // Position 13 repeats the id for the WHERE clause. With a null id nothing is matched and
        // no row changes, without any error.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    this.__preparedStmtOfMarkAsSent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only is_sent; all other columns keep their stored values.
        final String _query = "UPDATE form_new SET is_sent = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The bound text is a prefix, because ? || '%' appends a wildcard: the argument "ab"
        // deletes every date that begins with "ab". LIKE also treats any % or _ inside the
        // argument as a wildcard. A NULL argument makes the whole pattern NULL, so nothing
        // matches.
        final String _query = "DELETE FROM form_new WHERE date LIKE ? || '%'";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses the same date-prefix rule as the delete above, combined with an exact
        // remote_pos_id. Rows whose remote_pos_id is NULL never match.
        final String _query = "DELETE FROM form_new WHERE date LIKE ? || '%' AND remote_pos_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row of form_new is removed by this one statement.
        final String _query = "DELETE FROM form_new";
        return _query;
      }
    };
  }

  // Returns the SQLite row id of the inserted or replacing row. The insert runs in its own
  // transaction, or joins one the caller already has open on this thread.
  @Override
  public long insert(final FormNew obj) {
    // Throws when called from a coroutine context inherited from a suspending Room transaction,
    // where this blocking access is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFormNew.insertAndReturnId(obj);
      // Marking success before returning is what lets endTransaction commit. If the insert throws,
      // this line is skipped and the finally block rolls the work back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction, so either every row is written or, if one throws,
  // none are. The returned ids follow the order of the list.
  @Override
  public List<Long> insert(final List<? extends FormNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfFormNew.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row with obj's id. If no row has that id, nothing changes and no error is raised.
  @Override
  public void delete(final FormNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All deletions share one transaction. A failure part-way undoes the deletions already made in
  // this call.
  @Override
  public void delete(final List<? extends FormNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes all of obj's columns over the row with the same id. An id with no row changes nothing,
  // and the call still returns normally.
  @Override
  public void update(final FormNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFormNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Each object is updated in turn inside one transaction. An OR ABORT failure on any of them
  // rolls back the whole batch.
  @Override
  public void update(final List<? extends FormNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFormNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Loads every form together with its survey tree and theme items, in three steps inside one
  // transaction so every query reads the same data. First it collects the form ids, then it runs
  // the relation queries keyed by those ids, and finally it walks the cursor again to build the
  // FormView objects.
  @Override
  public List<FormView> selectViewDaily() {
    // There is no WHERE clause, so every form_new row is returned.
    final String _sql = "SELECT * FROM form_new";
    // Takes no bind arguments. The pooled query object is handed back by release in the inner
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Passing true lets DBUtil copy the result into memory when needed. This cursor is read
      // twice, with other queries run in between.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Column positions are looked up once by name. A column missing from the result throws
        // here, before any row is read.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
        final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
        final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
        final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
        final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
        final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        // Per-form child lists keyed by form id. The relation fetchers fill these same list
        // objects in place, and they are then handed to FormView, so the lists must exist before
        // the fetch runs.
        final LongSparseArray<ArrayList<SurveyView>> _collectionSurveyViews = new LongSparseArray<ArrayList<SurveyView>>();
        final LongSparseArray<ArrayList<ThemeItemNew>> _collectionThemeItems = new LongSparseArray<ArrayList<ThemeItemNew>>();
        // The first pass registers one empty list per distinct non-null id. Calling get before put
        // means a repeated id reuses its existing list instead of replacing it.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<SurveyView> _tmpSurveyViewsCollection = _collectionSurveyViews.get(_tmpKey);
            if (_tmpSurveyViewsCollection == null) {
              _tmpSurveyViewsCollection = new ArrayList<SurveyView>();
              _collectionSurveyViews.put(_tmpKey, _tmpSurveyViewsCollection);
            }
          }
          // Registers the same id again, this time in the theme-item map. Each map feeds a
          // different child query, so both need every id.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<ThemeItemNew> _tmpThemeItemsCollection = _collectionThemeItems.get(_tmpKey);
            if (_tmpThemeItemsCollection == null) {
              _tmpThemeItemsCollection = new ArrayList<ThemeItemNew>();
              _collectionThemeItems.put(_tmpKey, _tmpThemeItemsCollection);
            }
          }
        }
        // Rewinds to before the first row, so that moveToNext in the build loop starts at row one.
        _cursor.moveToPosition(-1);
        // Fills the survey lists in place, with their questions and options, for all ids gathered
        // above.
        __fetchRelationshipsurveynewAscomMotorolaPttScheduleTradeSurveyModelSurveyView(_collectionSurveyViews);
        // Fills the theme-item lists in place. This runs after the survey fetch, but neither fetch
        // uses the other's result.
        __fetchRelationshipthemeitemnewAscomMotorolaPttScheduleTradeSurveyModelThemeItemNew(_collectionThemeItems);
        // Sized from the row count, so the list never grows while it is filled.
        final List<FormView> _result = new ArrayList<FormView>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Long _tmpId;
          // Each nullable column is tested with isNull first. getLong and getString return plain
          // values, so a NULL has to be turned into null explicitly.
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
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
          // A flag reads back as true for any nonzero stored value, not only for 1.
          final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
          final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          // The theme text is passed to the converter even when it is NULL. What comes back for
          // NULL or for unknown text is decided by FormTheme.Converter.
          final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
          final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
          final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
          final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
          final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          // The FormNew is created empty and filled with one setter per column.
          final FormNew _tmpFormNew = new FormNew();
          _tmpFormNew.setId(_tmpId);
          _tmpFormNew.setRemoteId(_tmpRemoteId);
          _tmpFormNew.setDate(_tmpDate);
          _tmpFormNew.setTitle(_tmpTitle);
          _tmpFormNew.setDescription(_tmpDescription);
          _tmpFormNew.setMandatory(_tmpMandatory);
          _tmpFormNew.setSent(_tmpSent);
          _tmpFormNew.setRemotePosId(_tmpRemotePosId);
          _tmpFormNew.setTheme(_tmpTheme);
          _tmpFormNew.setHasGoal(_tmpHasGoal);
          _tmpFormNew.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
          _tmpFormNew.setVersion(_tmpVersion);
          // Looks the lists up again by id. A row with a NULL id got no map entries in the first
          // pass, so it receives a fresh empty list here rather than null.
          ArrayList<SurveyView> _tmpSurveyViewsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpSurveyViewsCollection_1 = _collectionSurveyViews.get(_tmpKey_1);
          }
          if (_tmpSurveyViewsCollection_1 == null) {
            _tmpSurveyViewsCollection_1 = new ArrayList<SurveyView>();
          }
          ArrayList<ThemeItemNew> _tmpThemeItemsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpThemeItemsCollection_1 = _collectionThemeItems.get(_tmpKey_1);
          }
          if (_tmpThemeItemsCollection_1 == null) {
            _tmpThemeItemsCollection_1 = new ArrayList<ThemeItemNew>();
          }
          // Pairs the form with its two child lists. If two rows ever shared an id, they would
          // share the same list objects.
          final FormView _item = new FormView(_tmpFormNew,_tmpSurveyViewsCollection_1,_tmpThemeItemsCollection_1);
          _result.add(_item);
        }
        // Even a read must be marked successful. Otherwise endTransaction rolls back, and an
        // enclosing transaction would be marked as failed too.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor and the pooled statement are freed before the transaction ends, on both
        // normal and exceptional exits.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  // Builds FormView trees exactly as selectViewDaily does, but only for forms whose stored theme
  // text is not TASK.
  @Override
  public List<FormView> selectViewTasks() {
    // Three-valued logic applies: for a row whose theme is NULL, theme = 'TASK' is NULL and NOT
    // NULL is still NULL, so that row is left out too. The comparison is against the converter's
    // stored text and is case-sensitive under the default collation.
    final String _sql = "SELECT * FROM form_new WHERE NOT theme = 'TASK'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A copy of the rows may be made because this cursor, like the one in selectViewDaily, is
      // read both before and after the child queries.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
        final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
        final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
        final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
        final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
        final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final LongSparseArray<ArrayList<SurveyView>> _collectionSurveyViews = new LongSparseArray<ArrayList<SurveyView>>();
        final LongSparseArray<ArrayList<ThemeItemNew>> _collectionThemeItems = new LongSparseArray<ArrayList<ThemeItemNew>>();
        // Collects each non-null form id into both relation maps before any child query runs.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<SurveyView> _tmpSurveyViewsCollection = _collectionSurveyViews.get(_tmpKey);
            if (_tmpSurveyViewsCollection == null) {
              _tmpSurveyViewsCollection = new ArrayList<SurveyView>();
              _collectionSurveyViews.put(_tmpKey, _tmpSurveyViewsCollection);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<ThemeItemNew> _tmpThemeItemsCollection = _collectionThemeItems.get(_tmpKey);
            if (_tmpThemeItemsCollection == null) {
              _tmpThemeItemsCollection = new ArrayList<ThemeItemNew>();
              _collectionThemeItems.put(_tmpKey, _tmpThemeItemsCollection);
            }
          }
        }
        // Rewinds before the build loop, because the id-collecting loop left the cursor past the
        // last row.
        _cursor.moveToPosition(-1);
        // Surveys, questions and options are loaded only for the forms that passed the theme
        // filter.
        __fetchRelationshipsurveynewAscomMotorolaPttScheduleTradeSurveyModelSurveyView(_collectionSurveyViews);
        __fetchRelationshipthemeitemnewAscomMotorolaPttScheduleTradeSurveyModelThemeItemNew(_collectionThemeItems);
        // The build loop below maps columns the same way as in selectViewDaily.
        final List<FormView> _result = new ArrayList<FormView>(_cursor.getCount());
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
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
          final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
          final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
          final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
          final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
          final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
          final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final FormNew _tmpFormNew = new FormNew();
          _tmpFormNew.setId(_tmpId);
          _tmpFormNew.setRemoteId(_tmpRemoteId);
          _tmpFormNew.setDate(_tmpDate);
          _tmpFormNew.setTitle(_tmpTitle);
          _tmpFormNew.setDescription(_tmpDescription);
          _tmpFormNew.setMandatory(_tmpMandatory);
          _tmpFormNew.setSent(_tmpSent);
          _tmpFormNew.setRemotePosId(_tmpRemotePosId);
          _tmpFormNew.setTheme(_tmpTheme);
          _tmpFormNew.setHasGoal(_tmpHasGoal);
          _tmpFormNew.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
          _tmpFormNew.setVersion(_tmpVersion);
          // Forms without surveys keep an empty list, never null, so callers can iterate without a
          // null check.
          ArrayList<SurveyView> _tmpSurveyViewsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpSurveyViewsCollection_1 = _collectionSurveyViews.get(_tmpKey_1);
          }
          if (_tmpSurveyViewsCollection_1 == null) {
            _tmpSurveyViewsCollection_1 = new ArrayList<SurveyView>();
          }
          ArrayList<ThemeItemNew> _tmpThemeItemsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpThemeItemsCollection_1 = _collectionThemeItems.get(_tmpKey_1);
          }
          if (_tmpThemeItemsCollection_1 == null) {
            _tmpThemeItemsCollection_1 = new ArrayList<ThemeItemNew>();
          }
          final FormView _item = new FormView(_tmpFormNew,_tmpSurveyViewsCollection_1,_tmpThemeItemsCollection_1);
          _result.add(_item);
        }
        // Marked successful so the transaction ends without a rollback.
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

  // Loads FormView trees for one remote_pos_id whose date starts with the given text.
  @Override
  public List<FormView> selectViewTask(final long posId, final String date) {
    // Has two conditions: an exact remote_pos_id match, and a date prefix as in the delete
    // statements. Here the position slot comes first, so it is bound at index 1.
    final String _sql = "SELECT * FROM form_new WHERE remote_pos_id = ? AND date LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // posId is a primitive long, so slot 1 is never NULL. Only the date slot needs a null branch.
    _statement.bindLong(_argIndex, posId);
    _argIndex = 2;
    // A null date binds NULL. NULL || '%' is still NULL, so LIKE matches no row and the method
    // returns an empty list.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same cursor handling as the other tree loaders: it may be copied because it is read twice.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
        final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
        final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
        final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
        final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
        final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        final LongSparseArray<ArrayList<SurveyView>> _collectionSurveyViews = new LongSparseArray<ArrayList<SurveyView>>();
        final LongSparseArray<ArrayList<ThemeItemNew>> _collectionThemeItems = new LongSparseArray<ArrayList<ThemeItemNew>>();
        // The first pass over the filtered rows collects the form ids for the two child queries.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<SurveyView> _tmpSurveyViewsCollection = _collectionSurveyViews.get(_tmpKey);
            if (_tmpSurveyViewsCollection == null) {
              _tmpSurveyViewsCollection = new ArrayList<SurveyView>();
              _collectionSurveyViews.put(_tmpKey, _tmpSurveyViewsCollection);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<ThemeItemNew> _tmpThemeItemsCollection = _collectionThemeItems.get(_tmpKey);
            if (_tmpThemeItemsCollection == null) {
              _tmpThemeItemsCollection = new ArrayList<ThemeItemNew>();
              _collectionThemeItems.put(_tmpKey, _tmpThemeItemsCollection);
            }
          }
        }
        // Rewinds so the build loop sees every filtered row again.
        _cursor.moveToPosition(-1);
        __fetchRelationshipsurveynewAscomMotorolaPttScheduleTradeSurveyModelSurveyView(_collectionSurveyViews);
        __fetchRelationshipthemeitemnewAscomMotorolaPttScheduleTradeSurveyModelThemeItemNew(_collectionThemeItems);
        // One FormView is added per matched form row, in cursor order; there is no ORDER BY.
        final List<FormView> _result = new ArrayList<FormView>(_cursor.getCount());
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
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
          final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
          final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
          final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
          final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
          final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
          final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final FormNew _tmpFormNew = new FormNew();
          _tmpFormNew.setId(_tmpId);
          _tmpFormNew.setRemoteId(_tmpRemoteId);
          _tmpFormNew.setDate(_tmpDate);
          _tmpFormNew.setTitle(_tmpTitle);
          _tmpFormNew.setDescription(_tmpDescription);
          _tmpFormNew.setMandatory(_tmpMandatory);
          _tmpFormNew.setSent(_tmpSent);
          _tmpFormNew.setRemotePosId(_tmpRemotePosId);
          _tmpFormNew.setTheme(_tmpTheme);
          _tmpFormNew.setHasGoal(_tmpHasGoal);
          _tmpFormNew.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
          _tmpFormNew.setVersion(_tmpVersion);
          ArrayList<SurveyView> _tmpSurveyViewsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpSurveyViewsCollection_1 = _collectionSurveyViews.get(_tmpKey_1);
          }
          if (_tmpSurveyViewsCollection_1 == null) {
            _tmpSurveyViewsCollection_1 = new ArrayList<SurveyView>();
          }
          ArrayList<ThemeItemNew> _tmpThemeItemsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpThemeItemsCollection_1 = _collectionThemeItems.get(_tmpKey_1);
          }
          if (_tmpThemeItemsCollection_1 == null) {
            _tmpThemeItemsCollection_1 = new ArrayList<ThemeItemNew>();
          }
          final FormView _item = new FormView(_tmpFormNew,_tmpSurveyViewsCollection_1,_tmpThemeItemsCollection_1);
          _result.add(_item);
        }
        // A successful mark is needed before endTransaction even though nothing was written.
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

  // Returns the FormView for one id, or null when no row has that id.
  @Override
  public FormView selectViewById(final long id) {
    // Only the first row of this result is turned into a FormView further down.
    final String _sql = "SELECT * FROM form_new WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
        final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
        final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
        final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
        final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
        final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
        final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
        // The maps are still filled by a loop over the whole cursor, so a single-row result goes
        // through the same relation fetch as the list methods.
        final LongSparseArray<ArrayList<SurveyView>> _collectionSurveyViews = new LongSparseArray<ArrayList<SurveyView>>();
        final LongSparseArray<ArrayList<ThemeItemNew>> _collectionThemeItems = new LongSparseArray<ArrayList<ThemeItemNew>>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<SurveyView> _tmpSurveyViewsCollection = _collectionSurveyViews.get(_tmpKey);
            if (_tmpSurveyViewsCollection == null) {
              _tmpSurveyViewsCollection = new ArrayList<SurveyView>();
              _collectionSurveyViews.put(_tmpKey, _tmpSurveyViewsCollection);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<ThemeItemNew> _tmpThemeItemsCollection = _collectionThemeItems.get(_tmpKey);
            if (_tmpThemeItemsCollection == null) {
              _tmpThemeItemsCollection = new ArrayList<ThemeItemNew>();
              _collectionThemeItems.put(_tmpKey, _tmpThemeItemsCollection);
            }
          }
        }
        // This rewind has no effect on the result, since moveToFirst below repositions the cursor
        // anyway.
        _cursor.moveToPosition(-1);
        __fetchRelationshipsurveynewAscomMotorolaPttScheduleTradeSurveyModelSurveyView(_collectionSurveyViews);
        __fetchRelationshipthemeitemnewAscomMotorolaPttScheduleTradeSurveyModelThemeItemNew(_collectionThemeItems);
        final FormView _result;
        // Only the first row becomes a FormView; any further rows are ignored.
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
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
          final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
          final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
          final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
          final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
          final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
          final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
          final FormNew _tmpFormNew = new FormNew();
          _tmpFormNew.setId(_tmpId);
          _tmpFormNew.setRemoteId(_tmpRemoteId);
          _tmpFormNew.setDate(_tmpDate);
          _tmpFormNew.setTitle(_tmpTitle);
          _tmpFormNew.setDescription(_tmpDescription);
          _tmpFormNew.setMandatory(_tmpMandatory);
          _tmpFormNew.setSent(_tmpSent);
          _tmpFormNew.setRemotePosId(_tmpRemotePosId);
          _tmpFormNew.setTheme(_tmpTheme);
          _tmpFormNew.setHasGoal(_tmpHasGoal);
          _tmpFormNew.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
          _tmpFormNew.setVersion(_tmpVersion);
          // The lists gathered in the first pass are attached here, or fresh empty lists when the
          // id is NULL.
          ArrayList<SurveyView> _tmpSurveyViewsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpSurveyViewsCollection_1 = _collectionSurveyViews.get(_tmpKey_1);
          }
          if (_tmpSurveyViewsCollection_1 == null) {
            _tmpSurveyViewsCollection_1 = new ArrayList<SurveyView>();
          }
          ArrayList<ThemeItemNew> _tmpThemeItemsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpThemeItemsCollection_1 = _collectionThemeItems.get(_tmpKey_1);
          }
          if (_tmpThemeItemsCollection_1 == null) {
            _tmpThemeItemsCollection_1 = new ArrayList<ThemeItemNew>();
          }
          final FormView _item = new FormView(_tmpFormNew,_tmpSurveyViewsCollection_1,_tmpThemeItemsCollection_1);
          _result = _item;
        } else {
          // With no matching row the method returns null, not an empty FormView.
          _result = null;
        }
        // Success is marked on both paths, found and not found, before the transaction ends.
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

  // Reads one bare FormNew by id, without child rows. No transaction is opened, because only one
  // query runs.
  @Override
  public FormNew select(final long id) {
    final String _sql = "SELECT * FROM form_new WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // false: this cursor is read once, so no copy is requested.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final FormNew _result;
      // Returns null when the id is absent; otherwise only the first row is mapped.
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
        final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        // The entity is filled field by field through its setters, in column order.
        final FormNew _item = new FormNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setSent(_tmpSent);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setTheme(_tmpTheme);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result = _item;
      } else {
        _result = null;
      }
      // The cursor and the statement are released in the finally block below, whether or not a row
      // was found.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns bare FormNew rows whose date starts with the given text. The order is whatever SQLite
  // yields, since there is no ORDER BY.
  @Override
  public List<FormNew> select(final String date) {
    // A null argument, or % and _ inside it, behave as in the prefix delete statements.
    final String _sql = "SELECT * FROM form_new WHERE date LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Without this branch a null date would reach bindString. Binding NULL instead simply yields
    // an empty list.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // Presized from the cursor count, and filled one FormNew per row.
      final List<FormNew> _result = new ArrayList<FormNew>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
        final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final FormNew _item = new FormNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setSent(_tmpSent);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setTheme(_tmpTheme);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Like select(String), but the row must also have remote_pos_id equal to posId.
  @Override
  public List<FormNew> select(final String date, final long posId) {
    // A prefix match on date and an exact match on remote_pos_id. Rows with a NULL remote_pos_id
    // never qualify.
    final String _sql = "SELECT * FROM form_new WHERE date LIKE ? || '%' AND remote_pos_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    // Here date takes slot 1 and posId slot 2, matching the placeholder order in this SQL.
    // selectViewTask binds them the other way round because its SQL lists remote_pos_id first.
    _argIndex = 2;
    _statement.bindLong(_argIndex, posId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // An empty list, not null, when nothing matches.
      final List<FormNew> _result = new ArrayList<FormNew>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
        final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final FormNew _item = new FormNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setSent(_tmpSent);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setTheme(_tmpTheme);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the same query and mapping as select(long). Returns null for an unknown formId.
  @Override
  public FormNew selectById(final long formId) {
    final String _sql = "SELECT * FROM form_new WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    // A single read, with no transaction and no cursor copy.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final FormNew _result;
      // Only the first row is mapped; null when none exists.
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
        final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final FormNew _item = new FormNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setSent(_tmpSent);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setTheme(_tmpTheme);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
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

  // Sets is_sent to 1 for formId and returns how many rows changed, which is 0 when no row has
  // that id.
  @Override
  public int markAsSent(final long formId) {
    __db.assertNotSuspendingTransaction();
    // Acquires the shared compiled statement. It is handed back in the finally block after the
    // transaction ends, so it is returned even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsSent.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, formId);
    // Binding happens before the transaction starts; only the execution runs inside it.
    __db.beginTransaction();
    try {
      // executeUpdateDelete reports the number of rows the UPDATE touched.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAsSent.release(_stmt);
    }
  }

  // Returns bare rows whose remote_id is one of the given values. The IN list gets one placeholder
  // per list element.
  @Override
  public List<FormNew> selectByRemoteId(final List<Long> formRemoteIdList) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM form_new WHERE remote_id IN(");
    // formRemoteIdList must be non-null, since size() is called on it directly.
    final int _inputSize = formRemoteIdList.size();
    // For a list of three ids this produces IN(?,?,?). The placeholder count and the binding loop
    // below both follow the list size.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per list element, with no fixed arguments besides them.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Elements are bound to slots 1 to n in the list's iteration order.
    for (Long _item : formRemoteIdList) {
      // A null element binds NULL. remote_id IN (NULL) is never true, so that element selects
      // nothing.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // Duplicate ids in the input do not duplicate rows, because IN tests membership once per
      // row.
      final List<FormNew> _result = new ArrayList<FormNew>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
        final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final FormNew _item = new FormNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setSent(_tmpSent);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setTheme(_tmpTheme);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns bare rows for posId whose remote_id is not among the given values.
  @Override
  public List<FormNew> selectByPos(final List<Long> formRemoteIdList, final Long posId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // NOT applies to the whole IN test. If the list holds a NULL, every row whose remote_id is not
    // otherwise listed tests as NULL and is dropped, so the result is empty. Rows whose own
    // remote_id is NULL are also dropped when the list is non-empty.
    _stringBuilder.append("SELECT * FROM form_new WHERE NOT remote_id IN(");
    final int _inputSize = formRemoteIdList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The fixed remote_pos_id condition comes after the variable-length list, so its placeholder
    // is always the last one.
    _stringBuilder.append(") AND remote_pos_id = ?");
    final String _sql = _stringBuilder.toString();
    // The argument count is n list placeholders plus the trailing remote_pos_id placeholder: three
    // ids give 4 arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : formRemoteIdList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // posId takes the slot after the last list element; with three ids it binds position 4.
    _argIndex = 1 + _inputSize;
    // A null posId binds NULL. remote_pos_id = NULL is never true, so the result is empty.
    if (posId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, posId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // Each matching row becomes one FormNew, mapped exactly as in the other bare selects.
      final List<FormNew> _result = new ArrayList<FormNew>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        final boolean _tmpMandatory = _cursor.getInt(_cursorIndexOfMandatory) != 0;
        final boolean _tmpSent = _cursor.getInt(_cursorIndexOfSent) != 0;
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp);
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final FormNew _item = new FormNew();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setSent(_tmpSent);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setTheme(_tmpTheme);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes rows whose date starts with the argument and returns the number removed. A null
  // argument removes nothing and returns 0.
  @Override
  public int delete(final String date) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled delete. release in the finally block returns it for the next
    // caller.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      // The count comes straight from executeUpdateDelete.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Deletes the rows for posId whose date starts with the argument, and returns the count.
  @Override
  public int delete(final String date, final long posId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete_1.acquire();
    int _argIndex = 1;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    // posId binds slot 2, after the date, as in the SQL.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, posId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // The transaction is ended before the shared statement is released.
      __db.endTransaction();
      __preparedStmtOfDelete_1.release(_stmt);
    }
  }

  // Deletes every row of form_new and returns the count that executeUpdateDelete reports.
  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Runs inside a transaction like the other writes, so an error leaves the table as it was.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Deletes rows whose remote_id is in the list and returns the count. The SQL text changes with
  // the list length, so it is compiled on each call rather than kept as a shared statement.
  @Override
  public int deleteByRemoteId(final List<Long> remoteId) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // As in selectByRemoteId, a three-element list becomes IN (?,?,?).
    _stringBuilder.append("DELETE FROM form_new WHERE remote_id IN (");
    final int _inputSize = remoteId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh for this call, because the number of placeholders depends on the list.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : remoteId) {
      // A null element binds NULL and deletes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The statement is already bound, so only its execution falls inside the transaction.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns an empty list: the theme, status and question-type conversions here are static calls,
  // not converter classes the database has to supply.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in _map, keyed by form id, with SurveyView objects built from survey_new. Each
  // survey's questions are loaded first. The lists are changed in place and nothing is returned.
  private void __fetchRelationshipsurveynewAscomMotorolaPttScheduleTradeSurveyModelSurveyView(final LongSparseArray<ArrayList<SurveyView>> _map) {
    // With no keys there is nothing to query, so it returns at once.
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Over the limit, the keys are copied into chunks of at most MAX_BIND_PARAMETER_CNT and each
      // chunk is handled by a recursive call. A chunk holds the same list objects as _map, so
      // results land in the caller's lists. With 2500 keys and a limit of 999, the chunks are 999,
      // 999 and 502.
      LongSparseArray<ArrayList<SurveyView>> _tmpInnerMap = new LongSparseArray<ArrayList<SurveyView>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A chunk is full, so fetch it and start a new one.
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipsurveynewAscomMotorolaPttScheduleTradeSurveyModelSurveyView(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<SurveyView>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches the keys left over after the last full chunk.
      if(_tmpIndex > 0) {
        __fetchRelationshipsurveynewAscomMotorolaPttScheduleTradeSurveyModelSurveyView(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The columns are listed explicitly. Their order does not matter, because positions are looked
    // up by name below.
    _stringBuilder.append("SELECT `id`,`form_id`,`status`,`timestamp`,`form_version` FROM `survey_new` WHERE `form_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the LongSparseArray's ascending key order.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // true: this cursor is read twice, once for survey ids and once to build surveys, with the
    // question query run in between.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      // getColumnIndex returns -1 instead of throwing. Without form_id no survey could be matched
      // to a form, so the lists are left empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "form_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      // Maps survey id to its question list, built the same way as the form-level maps.
      final LongSparseArray<ArrayList<QuestionPagedView>> _collectionQuestions = new LongSparseArray<ArrayList<QuestionPagedView>>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<QuestionPagedView> _tmpQuestionsCollection = _collectionQuestions.get(_tmpKey);
          if (_tmpQuestionsCollection == null) {
            _tmpQuestionsCollection = new ArrayList<QuestionPagedView>();
            _collectionQuestions.put(_tmpKey, _tmpQuestionsCollection);
          }
        }
      }
      // Rewinds so that the survey rows can be walked again after the question fetch.
      _cursor.moveToPosition(-1);
      // Loads the questions and their options for all surveys of this chunk in one go.
      __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(_collectionQuestions);
      while(_cursor.moveToNext()) {
        // Rows with a NULL form_id, or a form_id absent from this map, are skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<SurveyView> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final Long _tmpFormId;
            if (_cursor.isNull(_cursorIndexOfFormId)) {
              _tmpFormId = null;
            } else {
              _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
            }
            final String _tmp = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getString(_cursorIndexOfStatus);
            // The status text is turned into SurveyStatus through its converter.
            final SurveyStatus _tmpStatus = SurveyStatus.Converter.fromString(_tmp);
            final Long _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            // form_version has no null branch and is read as an int.
            final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
            final SurveyNew _tmpSurveyNew = new SurveyNew();
            _tmpSurveyNew.setId(_tmpId);
            _tmpSurveyNew.setFormId(_tmpFormId);
            _tmpSurveyNew.setStatus(_tmpStatus);
            _tmpSurveyNew.setTimestamp(_tmpTimestamp);
            _tmpSurveyNew.setFormVersion(_tmpFormVersion);
            // A survey with a NULL id gets an empty question list.
            ArrayList<QuestionPagedView> _tmpQuestionsCollection_1 = null;
            if (!_cursor.isNull(_cursorIndexOfId)) {
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
              _tmpQuestionsCollection_1 = _collectionQuestions.get(_tmpKey_1);
            }
            if (_tmpQuestionsCollection_1 == null) {
              _tmpQuestionsCollection_1 = new ArrayList<QuestionPagedView>();
            }
            // Adds the survey to its form's list; surveys keep cursor order within each form.
            final SurveyView _item_1 = new SurveyView(_tmpSurveyNew,_tmpQuestionsCollection_1);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed even when a nested fetch throws.
      _cursor.close();
    }
  }

  // Fills each list in _map, keyed by survey id, with QuestionPagedView objects built from
  // question_new, after loading each question's options. It is called from the survey fetch with
  // the ids of one chunk of surveys.
  private void __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(final LongSparseArray<ArrayList<QuestionPagedView>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<QuestionPagedView>> _tmpInnerMap = new LongSparseArray<ArrayList<QuestionPagedView>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<QuestionPagedView>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects eighteen columns, each matched to a setter of QuestionNew below.
    _stringBuilder.append("SELECT `id`,`remote_id`,`survey_id`,`question_order`,`title`,`description`,`type`,`theme_name`,`remote_theme_id`,`is_required`,`answer`,`min_answer_value`,`max_answer_value`,`remote_parent_option_id`,`is_active`,`is_visible`,`num_of_children`,`parent_option_description` FROM `question_new` WHERE `survey_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Copying is allowed because this cursor is walked twice around the option fetch.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      // If survey_id were absent, no question could be attached, so the method returns with the
      // lists untouched.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "survey_id");
      if (_itemKeyIndex == -1) {
        return;
      }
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
      // Maps question id to its option list.
      final LongSparseArray<ArrayList<QuestionOptionNew>> _collectionFormQuestionOptions = new LongSparseArray<ArrayList<QuestionOptionNew>>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<QuestionOptionNew> _tmpFormQuestionOptionsCollection = _collectionFormQuestionOptions.get(_tmpKey);
          if (_tmpFormQuestionOptionsCollection == null) {
            _tmpFormQuestionOptionsCollection = new ArrayList<QuestionOptionNew>();
            _collectionFormQuestionOptions.put(_tmpKey, _tmpFormQuestionOptionsCollection);
          }
        }
      }
      _cursor.moveToPosition(-1);
      // Options are fetched before the questions are built, so each QuestionPagedView receives a
      // list that is already filled.
      __fetchRelationshipquestionoptionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_collectionFormQuestionOptions);
      while(_cursor.moveToNext()) {
        // Questions whose survey_id is NULL or not in this map are skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<QuestionPagedView> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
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
            // question_order stays a nullable Integer, so a NULL order reaches the entity as null.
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
            final String _tmp_1 = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
            // The type text is converted by FormQuestionType.Converter.toFormTheme.
            final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp_1);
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
            // Min and max answer values are nullable doubles and stay null when the column is
            // NULL.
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
            // num_of_children has no null branch and is read as a primitive long.
            final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
            final String _tmpParentOptionDescription;
            if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
              _tmpParentOptionDescription = null;
            } else {
              _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
            }
            final QuestionNew _tmpQuestionNew = new QuestionNew();
            _tmpQuestionNew.setId(_tmpId);
            _tmpQuestionNew.setRemoteId(_tmpRemoteId);
            _tmpQuestionNew.setSurveyId(_tmpSurveyId);
            _tmpQuestionNew.setOrder(_tmpOrder);
            _tmpQuestionNew.setTitle(_tmpTitle);
            _tmpQuestionNew.setDescription(_tmpDescription);
            _tmpQuestionNew.setType(_tmpType);
            _tmpQuestionNew.setThemeName(_tmpThemeName);
            _tmpQuestionNew.setRemoteThemeId(_tmpRemoteThemeId);
            _tmpQuestionNew.setRequired(_tmpRequired);
            _tmpQuestionNew.setAnswer(_tmpAnswer);
            _tmpQuestionNew.setMinAnswerValue(_tmpMinAnswerValue);
            _tmpQuestionNew.setMaxAnswerValue(_tmpMaxAnswerValue);
            _tmpQuestionNew.setRemoteParentOptionId(_tmpRemoteParentOptionId);
            _tmpQuestionNew.setActive(_tmpActive);
            _tmpQuestionNew.setVisible(_tmpVisible);
            _tmpQuestionNew.setNumOfChildren(_tmpNumOfChildren);
            _tmpQuestionNew.setParentOptionDescription(_tmpParentOptionDescription);
            // A question with a NULL id gets an empty option list rather than null.
            ArrayList<QuestionOptionNew> _tmpFormQuestionOptionsCollection_1 = null;
            if (!_cursor.isNull(_cursorIndexOfId)) {
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
              _tmpFormQuestionOptionsCollection_1 = _collectionFormQuestionOptions.get(_tmpKey_1);
            }
            if (_tmpFormQuestionOptionsCollection_1 == null) {
              _tmpFormQuestionOptionsCollection_1 = new ArrayList<QuestionOptionNew>();
            }
            // Adds the question to its survey's list, in cursor order; there is no ORDER BY on
            // question_order.
            final QuestionPagedView _item_1 = new QuestionPagedView(_tmpQuestionNew,_tmpFormQuestionOptionsCollection_1);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // The leaf level: fills each list, keyed by question id, with QuestionOptionNew rows. Nothing
  // hangs below it, so the cursor is read once.
  private void __fetchRelationshipquestionoptionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(final LongSparseArray<ArrayList<QuestionOptionNew>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<QuestionOptionNew>> _tmpInnerMap = new LongSparseArray<ArrayList<QuestionOptionNew>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipquestionoptionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<QuestionOptionNew>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipquestionoptionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`remote_id`,`description`,`option_order`,`question_id`,`is_active`,`has_child` FROM `question_option_new` WHERE `question_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // false: a single pass, so no copy is needed.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If question_id were missing, no option could be matched, so the method returns early.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "question_id");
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
      while(_cursor.moveToNext()) {
        // Options whose question_id is NULL or outside this chunk are ignored.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<QuestionOptionNew> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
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
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final Integer _tmpOrder;
            if (_cursor.isNull(_cursorIndexOfOrder)) {
              _tmpOrder = null;
            } else {
              _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            }
            final Long _tmpQuestionId;
            if (_cursor.isNull(_cursorIndexOfQuestionId)) {
              _tmpQuestionId = null;
            } else {
              _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
            }
            final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
            final boolean _tmpHasChild = _cursor.getInt(_cursorIndexOfHasChild) != 0;
            // The values are passed to the constructor by position: id, remote id, description,
            // order, question id, active, has child. Swapping two arguments of the same type would
            // still compile, so keep this order in step with the constructor.
            final QuestionOptionNew _item_1 = new QuestionOptionNew(_tmpId,_tmpRemoteId,_tmpDescription,_tmpOrder,_tmpQuestionId,_tmpActive,_tmpHasChild);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each list, keyed by form id, with ThemeItemNew rows from theme_item_new. This is a
  // single pass with no nested relation.
  private void __fetchRelationshipthemeitemnewAscomMotorolaPttScheduleTradeSurveyModelThemeItemNew(final LongSparseArray<ArrayList<ThemeItemNew>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<ThemeItemNew>> _tmpInnerMap = new LongSparseArray<ArrayList<ThemeItemNew>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipthemeitemnewAscomMotorolaPttScheduleTradeSurveyModelThemeItemNew(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<ThemeItemNew>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipthemeitemnewAscomMotorolaPttScheduleTradeSurveyModelThemeItemNew(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`name`,`form_id`,`remote_id` FROM `theme_item_new` WHERE `form_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Read once, so no copy is requested.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Without form_id no theme item could be attached, so the method returns.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "form_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      while(_cursor.moveToNext()) {
        // Items with a NULL form_id or an unknown form_id are skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<ThemeItemNew> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final Long _tmpFormId;
            if (_cursor.isNull(_cursorIndexOfFormId)) {
              _tmpFormId = null;
            } else {
              _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
            }
            final Long _tmpRemoteId;
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
            }
            // Positional constructor arguments: id, name, form id, remote id. Two Long arguments
            // sit in the third and fourth places, so swapping them would compile unnoticed.
            final ThemeItemNew _item_1 = new ThemeItemNew(_tmpId,_tmpName,_tmpFormId,_tmpRemoteId);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closes the cursor whether the loop finishes or throws.
      _cursor.close();
    }
  }
}
