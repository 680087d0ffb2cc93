/*
 * Implements SurveyNewDao on survey_new, and loads each survey with its questions, and each
 * question with its options, as nested views. Writes go through three entity adapters, two shared
 * statements and one statement compiled per call, each inside a transaction marked successful only
 * once the statement returns. Flat reads map each row into a SurveyNew through setters. The status
 * column holds the text that SurveyStatus.Converter produces, and is converted back the same way
 * on reads. The view reads use one transaction: a first cursor pass collects survey ids, a private
 * fetch loads the matching question_new rows, that fetch loads question_option_new rows by
 * question id, and a second pass attaches the filled lists to the views.
 */
package com.motorola.ptt.schedule.trade.survey.dao;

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

import com.motorola.ptt.schedule.trade.form.model.FormQuestionType;
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew;
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew;
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView;
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew;
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus;
import com.motorola.ptt.schedule.trade.survey.model.SurveyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SurveyNewDao_Impl implements SurveyNewDao {
  // Database that every adapter, shared statement and query here uses; the write methods and both
  // view reads open and end their transactions on it.
  private final RoomDatabase __db;

  // The insertion, deletion and update adapters are built once in the constructor and reused on
  // every call. Each one fixes its SQL text and the order in which it binds parameters.
  private final EntityInsertionAdapter<SurveyNew> __insertionAdapterOfSurveyNew;

  private final EntityDeletionOrUpdateAdapter<SurveyNew> __deletionAdapterOfSurveyNew;

  private final EntityDeletionOrUpdateAdapter<SurveyNew> __updateAdapterOfSurveyNew;

  // SharedSQLiteStatement keeps one compiled statement for reuse, so every acquire of these two is
  // matched by a release in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFormId;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public SurveyNewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurveyNew = new EntityInsertionAdapter<SurveyNew>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes a row that clashes on a key before writing, so re-inserting a survey
        // with an existing id replaces it. The column order fixes bind indices 1 to 5.
        return "INSERT OR REPLACE INTO `survey_new` (`id`,`form_id`,`status`,`timestamp`,`form_version`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyNew value) {
        // Nullable Long ids are bound as SQL NULL instead of being unboxed, which would throw on
        // null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getFormId());
        }
        // Status is stored as the string SurveyStatus.Converter returns. A null string is bound as
        // NULL, so a survey whose status converts to null is saved with a NULL status.
        final String _tmp = SurveyStatus.Converter.toString(value.getStatus());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTimestamp());
        }
        // form_version is a primitive int, so it is bound on every write and never as NULL.
        stmt.bindLong(5, value.getFormVersion());
      }
    };
    this.__deletionAdapterOfSurveyNew = new EntityDeletionOrUpdateAdapter<SurveyNew>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id only. A null id binds NULL, which matches no row, so nothing is removed.
        return "DELETE FROM `survey_new` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyNew value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfSurveyNew = new EntityDeletionOrUpdateAdapter<SurveyNew>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure throw, and the calling method then rolls back by
        // ending its transaction without marking it successful. The id is bound at index 1 to
        // rewrite the column and at index 6 to choose the row.
        return "UPDATE OR ABORT `survey_new` SET `id` = ?,`form_id` = ?,`status` = ?,`timestamp` = ?,`form_version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyNew value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getFormId());
        }
        final String _tmp = SurveyStatus.Converter.toString(value.getStatus());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTimestamp());
        }
        stmt.bindLong(5, value.getFormVersion());
        // Index 6 repeats the id from index 1, so an update never moves a row to another id. A
        // null id updates nothing.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getId());
        }
      }
    };
    // One-parameter delete by form; deleteByFormId binds the id on each acquire.
    this.__preparedStmtOfDeleteByFormId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM survey_new WHERE form_id = ?";
        return _query;
      }
    };
    // Parameterless delete of all survey_new rows, reused by clearTable.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM survey_new";
        return _query;
      }
    };
  }

  @Override
  public long insert(final SurveyNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, the finally ends the transaction without marking it successful, so
      // nothing is kept. Otherwise the new row id from insertAndReturnId is returned.
      long _result = __insertionAdapterOfSurveyNew.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends SurveyNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction, so a failure on any element keeps none.
      // The returned ids follow the list order.
      List<Long> _result = __insertionAdapterOfSurveyNew.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SurveyNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count that handle returns is discarded.
      __deletionAdapterOfSurveyNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends SurveyNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One delete is run per element, all in this transaction, so the list is removed as a whole
      // or not at all.
      __deletionAdapterOfSurveyNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SurveyNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSurveyNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends SurveyNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The updates commit together, or an abort on any element rolls back all of them.
      __updateAdapterOfSurveyNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SurveyNew> selectByStatus(final SurveyStatus surveyStatus) {
    final String _sql = "SELECT * FROM survey_new WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The enum is turned into the same string the adapters store, so equality on the text column
    // finds rows saved with that status. If the converter returns null, status = NULL matches
    // nothing and the result is an empty list.
    final String _tmp = SurveyStatus.Converter.toString(surveyStatus);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up once by name before the loop; a missing column makes
      // getColumnIndexOrThrow throw.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      final List<SurveyNew> _result = new ArrayList<SurveyNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        // A NULL status cell is passed to fromString as null, and the result is whatever the
        // converter maps null to.
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getString(_cursorIndexOfStatus);
        final SurveyStatus _tmpStatus = SurveyStatus.Converter.fromString(_tmp_1);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // form_version is read with getInt and has no null check, matching its primitive type.
        final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
        final SurveyNew _item = new SurveyNew();
        _item.setId(_tmpId);
        _item.setFormId(_tmpFormId);
        _item.setStatus(_tmpStatus);
        _item.setTimestamp(_tmpTimestamp);
        _item.setFormVersion(_tmpFormVersion);
        _result.add(_item);
      }
      // A status with no rows gives an empty list, never null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SurveyNew> selectByFormId(final long formId) {
    // Same mapping as selectByStatus, filtered on the numeric form_id.
    final String _sql = "SELECT * FROM survey_new WHERE form_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      final List<SurveyNew> _result = new ArrayList<SurveyNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        final SurveyStatus _tmpStatus = SurveyStatus.Converter.fromString(_tmp);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
        final SurveyNew _item = new SurveyNew();
        _item.setId(_tmpId);
        _item.setFormId(_tmpFormId);
        _item.setStatus(_tmpStatus);
        _item.setTimestamp(_tmpTimestamp);
        _item.setFormVersion(_tmpFormVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SurveyNew> selectNewByFormIdList(final List<Long> formIds, final List<String> status) {
    // Two IN lists are appended one after the other, and the argument count is their sum. For
    // formIds [4, 9] and two status strings the SQL is form_id IN (?,?) AND status IN (?,?), with
    // the ids at indices 1 and 2 and the strings at 3 and 4.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM survey_new WHERE form_id IN (");
    final int _inputSize = formIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND status IN (");
    final int _inputSize_1 = status.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : formIds) {
      // A null id is bound as NULL, which IN never matches, so it adds no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The first status index is set to one past the last id slot. That is the same value the id
    // loop ends on, stated outright so the status loop starts at the right slot.
    _argIndex = 1 + _inputSize;
    // The status strings are bound as given, without SurveyStatus.Converter, so they must already
    // be in the stored text form to match.
    for (String _item_1 : status) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      final List<SurveyNew> _result = new ArrayList<SurveyNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        final SurveyStatus _tmpStatus = SurveyStatus.Converter.fromString(_tmp);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
        final SurveyNew _item = new SurveyNew();
        _item.setId(_tmpId);
        _item.setFormId(_tmpFormId);
        _item.setStatus(_tmpStatus);
        _item.setTimestamp(_tmpTimestamp);
        _item.setFormVersion(_tmpFormVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SurveyNew> selectByFormIdList(final List<Long> formIds) {
    // The IN list has one placeholder per id; for three ids it ends form_id IN (?,?,?), bound at
    // indices 1 to 3.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM survey_new WHERE form_id IN (");
    final int _inputSize = formIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : formIds) {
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
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      final List<SurveyNew> _result = new ArrayList<SurveyNew>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        final SurveyStatus _tmpStatus = SurveyStatus.Converter.fromString(_tmp);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
        final SurveyNew _item = new SurveyNew();
        _item.setId(_tmpId);
        _item.setFormId(_tmpFormId);
        _item.setStatus(_tmpStatus);
        _item.setTimestamp(_tmpTimestamp);
        _item.setFormVersion(_tmpFormVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SurveyView selectViewById(final long surveyId) {
    // Looks up a single survey by its row id; the rest of the method attaches that survey's
    // questions and their options.
    final String _sql = "SELECT * FROM survey_new WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    __db.assertNotSuspendingTransaction();
    // The transaction spans the survey query and the question and option queries it triggers, so
    // all of them read the same committed state.
    __db.beginTransaction();
    try {
      // Passes true for DBUtil's copy flag, unlike the flat reads. This cursor is rewound and
      // walked a second time after the relation queries run.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
        final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
        // Keyed by survey id. Each value starts as an empty list that the question fetch fills in
        // place, and those same list objects are later handed to SurveyView.
        final LongSparseArray<ArrayList<QuestionPagedView>> _collectionQuestions = new LongSparseArray<ArrayList<QuestionPagedView>>();
        // The first pass only registers ids. A row with a NULL id gets no entry, and its view ends
        // up with an empty question list.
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
        // Rewinds to before the first row so the cursor can be read again once the relation lists
        // are filled.
        _cursor.moveToPosition(-1);
        // The questions, and through them the options, must be loaded before any SurveyView is
        // built, because each view takes its list when it is constructed.
        __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(_collectionQuestions);
        final SurveyView _result;
        // Only the first row is mapped, and an empty cursor gives null rather than a view.
        if(_cursor.moveToFirst()) {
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
          final SurveyStatus _tmpStatus = SurveyStatus.Converter.fromString(_tmp);
          final Long _tmpTimestamp;
          if (_cursor.isNull(_cursorIndexOfTimestamp)) {
            _tmpTimestamp = null;
          } else {
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
          }
          final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
          final SurveyNew _tmpSurveyNew = new SurveyNew();
          _tmpSurveyNew.setId(_tmpId);
          _tmpSurveyNew.setFormId(_tmpFormId);
          _tmpSurveyNew.setStatus(_tmpStatus);
          _tmpSurveyNew.setTimestamp(_tmpTimestamp);
          _tmpSurveyNew.setFormVersion(_tmpFormVersion);
          ArrayList<QuestionPagedView> _tmpQuestionsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpQuestionsCollection_1 = _collectionQuestions.get(_tmpKey_1);
          }
          // A survey with no questions, or with a NULL id, still gets an empty list, never null.
          if (_tmpQuestionsCollection_1 == null) {
            _tmpQuestionsCollection_1 = new ArrayList<QuestionPagedView>();
          }
          final SurveyView _item = new SurveyView(_tmpSurveyNew,_tmpQuestionsCollection_1);
          _result = _item;
        } else {
          _result = null;
        }
        // Marked successful only after mapping finishes; the finally still ends the transaction on
        // every path.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor and pooled query are released inside the transaction, before the outer
        // finally ends it.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SurveyView> selectViewByStatus(final SurveyStatus surveyStatus) {
    // Same two-pass flow as selectViewById, but every matching row becomes a SurveyView and the
    // views are returned in cursor order.
    final String _sql = "SELECT * FROM survey_new WHERE status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp = SurveyStatus.Converter.toString(surveyStatus);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The copy flag is true here as well, since this cursor is also walked twice around the
      // relation fetch.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
        final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
        final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
        final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
        // One entry per distinct survey id. Duplicate ids would share one list, and the question
        // fetch runs once for all surveys in the result, not once per row.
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
        // Rewinds so the second loop below starts again from the first row.
        _cursor.moveToPosition(-1);
        __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(_collectionQuestions);
        // Capacity comes from the row count; if no survey has the status, the list stays empty.
        final List<SurveyView> _result = new ArrayList<SurveyView>(_cursor.getCount());
        while(_cursor.moveToNext()) {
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
          final String _tmp_1 = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getString(_cursorIndexOfStatus);
          final SurveyStatus _tmpStatus = SurveyStatus.Converter.fromString(_tmp_1);
          final Long _tmpTimestamp;
          if (_cursor.isNull(_cursorIndexOfTimestamp)) {
            _tmpTimestamp = null;
          } else {
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
          }
          final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
          final SurveyNew _tmpSurveyNew = new SurveyNew();
          _tmpSurveyNew.setId(_tmpId);
          _tmpSurveyNew.setFormId(_tmpFormId);
          _tmpSurveyNew.setStatus(_tmpStatus);
          _tmpSurveyNew.setTimestamp(_tmpTimestamp);
          _tmpSurveyNew.setFormVersion(_tmpFormVersion);
          ArrayList<QuestionPagedView> _tmpQuestionsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpQuestionsCollection_1 = _collectionQuestions.get(_tmpKey_1);
          }
          // Every view gets a non-null question list, even when its survey has no questions.
          if (_tmpQuestionsCollection_1 == null) {
            _tmpQuestionsCollection_1 = new ArrayList<QuestionPagedView>();
          }
          final SurveyView _item = new SurveyView(_tmpSurveyNew,_tmpQuestionsCollection_1);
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
  public int deleteByFormId(final long formId) {
    __db.assertNotSuspendingTransaction();
    // The form id is bound before the transaction opens. The release follows endTransaction, so
    // the shared statement is held until the delete ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFormId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, formId);
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, which is 0 when the form has no surveys.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFormId.release(_stmt);
    }
  }

  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Unlike the survey table's version, this one returns how many rows were removed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public long latestId() {
    final String _sql = "SELECT MAX(id) FROM survey_new";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // MAX is an aggregate and returns one row even on an empty table. The 0 in the else branch
      // is used only when the cursor has no row at all.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteDraftsByFormId(final List<Long> formIds, final SurveyStatus status) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Status takes index 1 and the ids start at 2. For ids [7, 8, 9] the statement has four
    // placeholders: the status string at 1, and 7, 8, 9 at 2 to 4.
    _stringBuilder.append("DELETE FROM survey_new WHERE status = ? AND form_id in (");
    final int _inputSize = formIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The placeholder count changes with the list size, so the statement is compiled on each call
    // instead of being kept shared.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // The status goes through the same converter as the adapters, so only rows saved with that
    // status are matched. A null conversion binds NULL and deletes nothing.
    final String _tmp = SurveyStatus.Converter.toString(status);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    for (Long _item : formIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The status and question-type conversions are called as static methods, so no converter classes
  // need to be supplied and the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Fills each list in _map with the question views of the survey whose id is its key, and returns
  // nothing. All keys are bound into one IN query, or the work is split into chunks when there are
  // more keys than Room's bind limit. Each chunk map holds the same list objects as _map, so
  // filling a chunk fills the caller's lists.
  private void __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(final LongSparseArray<ArrayList<QuestionPagedView>> _map) {
    // With no surveys there is nothing to query. This check also ends the recursion for a chunk
    // with no keys.
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // With MAX_BIND_PARAMETER_CNT at 999, 2,100 keys are sent as chunks of 999, 999 and 102. The
      // counter resets after each full chunk, and the remainder goes out after the loop. No chunk
      // exceeds the limit, so each recursive call takes the single-query path below.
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
      // Sends the last, partial chunk; when the key count is an exact multiple of the limit,
      // nothing is left over and this is skipped.
      if(_tmpIndex > 0) {
        __fetchRelationshipquestionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionPagedView(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The columns are listed by name rather than with *, which fixes the names that the index
    // lookups below expect.
    _stringBuilder.append("SELECT `id`,`remote_id`,`survey_id`,`question_order`,`title`,`description`,`type`,`theme_name`,`remote_theme_id`,`is_required`,`answer`,`min_answer_value`,`max_answer_value`,`remote_parent_option_id`,`is_active`,`is_visible`,`num_of_children`,`parent_option_description` FROM `question_new` WHERE `survey_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in LongSparseArray key order, ascending, one per placeholder.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      // getColumnIndex returns -1 instead of throwing. When survey_id is absent the method
      // returns, and the lists stay empty.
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
      // Keyed by question id and filled in place by the option fetch, the same way this method
      // fills the question lists of _map.
      final LongSparseArray<ArrayList<QuestionOptionNew>> _collectionFormQuestionOptions = new LongSparseArray<ArrayList<QuestionOptionNew>>();
      // The first pass collects question ids only; a question row with a NULL id gets no option
      // list entry.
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
      // Rewinds so the second pass can build the question views from the start.
      _cursor.moveToPosition(-1);
      // Options load before any question view is built, so each QuestionPagedView receives its
      // completed list.
      __fetchRelationshipquestionoptionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(_collectionFormQuestionOptions);
      while(_cursor.moveToNext()) {
        // Each question row is added to its survey's list. Rows whose survey_id is NULL or not a
        // key of _map are skipped.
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
            // question_order is nullable and read as an Integer, so a NULL order stays null rather
            // than becoming 0.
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
            // The type column is text. A NULL cell is passed to
            // FormQuestionType.Converter.toFormTheme as null, and the result is whatever that
            // converter maps null to.
            final String _tmp_1 = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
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
            // Booleans read true for any nonzero value: a stored 1 gives true and 0 gives false.
            final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
            final String _tmpAnswer;
            if (_cursor.isNull(_cursorIndexOfAnswer)) {
              _tmpAnswer = null;
            } else {
              _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
            }
            // The answer bounds are read as Double, and a NULL bound stays null instead of
            // becoming 0.0.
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
            // num_of_children is read with getLong and has no null check.
            final long _tmpNumOfChildren = _cursor.getLong(_cursorIndexOfNumOfChildren);
            final String _tmpParentOptionDescription;
            if (_cursor.isNull(_cursorIndexOfParentOptionDescription)) {
              _tmpParentOptionDescription = null;
            } else {
              _tmpParentOptionDescription = _cursor.getString(_cursorIndexOfParentOptionDescription);
            }
            // Built with the no-argument constructor and setters, one per selected column.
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
            ArrayList<QuestionOptionNew> _tmpFormQuestionOptionsCollection_1 = null;
            if (!_cursor.isNull(_cursorIndexOfId)) {
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
              _tmpFormQuestionOptionsCollection_1 = _collectionFormQuestionOptions.get(_tmpKey_1);
            }
            // A question without options still gets an empty list, never null.
            if (_tmpFormQuestionOptionsCollection_1 == null) {
              _tmpFormQuestionOptionsCollection_1 = new ArrayList<QuestionOptionNew>();
            }
            final QuestionPagedView _item_1 = new QuestionPagedView(_tmpQuestionNew,_tmpFormQuestionOptionsCollection_1);
            // Views are appended in cursor order. The query has no ORDER BY, so list order is the
            // order in which SQLite returns the rows.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Fills each list in _map with the options whose question_id is its key. It uses the same empty
  // check, chunking by the bind limit, and in-place filling of shared lists as the question fetch,
  // but does no nested fetch.
  private void __fetchRelationshipquestionoptionnewAscomMotorolaPttScheduleTradeSurveyModelQuestionOptionNew(final LongSparseArray<ArrayList<QuestionOptionNew>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunks of at most the bind limit are sent recursively, and each chunk holds the caller's
      // list objects, so the results land in _map.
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
    // Selects the seven columns that the QuestionOptionNew constructor takes.
    _stringBuilder.append("SELECT `id`,`remote_id`,`description`,`option_order`,`question_id`,`is_active`,`has_child` FROM `question_option_new` WHERE `question_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Question ids are bound in ascending key order, one per placeholder.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // This cursor is read in a single pass with no nested fetch, and the copy flag is false.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "question_id");
      // If question_id is missing from the result, the method returns and the option lists stay
      // empty.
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
        // Rows whose question_id is NULL or not a key of _map are skipped.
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
            // Any nonzero is_active or has_child reads as true.
            final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
            final boolean _tmpHasChild = _cursor.getInt(_cursorIndexOfHasChild) != 0;
            // Options are built with the seven-argument constructor, in the order the columns were
            // read above.
            final QuestionOptionNew _item_1 = new QuestionOptionNew(_tmpId,_tmpRemoteId,_tmpDescription,_tmpOrder,_tmpQuestionId,_tmpActive,_tmpHasChild);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
