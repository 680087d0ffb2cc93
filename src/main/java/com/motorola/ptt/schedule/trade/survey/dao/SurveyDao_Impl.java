/*
 * Implements SurveyDao on the survey table using Room's adapter and statement helpers. Inserts,
 * updates and deletes go through three entity adapters built once in the constructor, plus two
 * shared statements and one statement compiled per call. Reads bind their arguments into a pooled
 * RoomSQLiteQuery and map each cursor row back into a Survey through its setters. Every write runs
 * inside a transaction that is marked successful only after the statement returns, so an exception
 * keeps nothing; reads open no transaction of their own. The RoomDatabase is the only shared
 * state, and each DAO method checks Room's suspending-transaction rule before it queries or
 * writes.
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

import com.motorola.ptt.schedule.trade.survey.model.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SurveyDao_Impl implements SurveyDao {
  // Database that every adapter, shared statement and query in this class runs against; the write
  // methods also open and end their transactions on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Survey> __insertionAdapterOfSurvey;

  private final EntityDeletionOrUpdateAdapter<Survey> __deletionAdapterOfSurvey;

  private final EntityDeletionOrUpdateAdapter<Survey> __updateAdapterOfSurvey;

  // SharedSQLiteStatement keeps one compiled statement for reuse and hands it out through acquire,
  // so each acquire in the methods below is paired with a release in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFormId;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public SurveyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurvey = new EntityInsertionAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE removes a row that clashes on a key and writes the new values, so insert also
        // serves as an upsert. The column order here fixes bind indices 1 to 7 in bind below.
        return "INSERT OR REPLACE INTO `survey` (`id`,`form_id`,`form_remote_id`,`is_pending`,`is_working`,`timestamp`,`form_version`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        // Nullable Long fields are bound as SQL NULL rather than unboxed, because unboxing a null
        // would throw before the statement ran.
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
        if (value.getFormRemoteId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFormRemoteId());
        }
        // Booleans are stored as 1 or 0, and the readers below turn any nonzero value back into
        // true.
        final int _tmp = value.isPending() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1 = value.isWorking() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.getTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getTimestamp());
        }
        // form_version is a primitive int, so it is bound on every insert and never as NULL.
        stmt.bindLong(7, value.getFormVersion());
      }
    };
    this.__deletionAdapterOfSurvey = new EntityDeletionOrUpdateAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id only. A Survey with a null id binds NULL, and id = NULL matches no row, so
        // nothing is removed.
        return "DELETE FROM `survey` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfSurvey = new EntityDeletionOrUpdateAdapter<Survey>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure throw from this statement. The calling method then
        // ends its transaction without marking it successful, so the change is rolled back. The id
        // is bound twice: index 1 rewrites the column and index 8 selects the row.
        return "UPDATE OR ABORT `survey` SET `id` = ?,`form_id` = ?,`form_remote_id` = ?,`is_pending` = ?,`is_working` = ?,`timestamp` = ?,`form_version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Survey value) {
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
        if (value.getFormRemoteId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFormRemoteId());
        }
        final int _tmp = value.isPending() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1 = value.isWorking() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.getTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getTimestamp());
        }
        stmt.bindLong(7, value.getFormVersion());
        // Index 8 repeats the value at index 1, so an update never moves a row to another id. A
        // null id binds NULL here and updates nothing.
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getId());
        }
      }
    };
    // One-parameter delete; deleteByFormId binds the form id each time it acquires this statement.
    this.__preparedStmtOfDeleteByFormId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM survey WHERE form_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM survey";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Survey obj) {
    // The id returned comes from insertAndReturnId. If the insert throws, the finally ends the
    // transaction without setTransactionSuccessful, and nothing is kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSurvey.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Survey> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every element is inserted within one transaction, so a failure part-way through keeps none
      // of them. The returned ids follow the order of objs.
      List<Long> _result = __insertionAdapterOfSurvey.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Survey obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows affected, and this method discards it.
      __deletionAdapterOfSurvey.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Survey> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element inside this single transaction, so the
      // whole list is removed or none of it is.
      __deletionAdapterOfSurvey.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Survey obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfSurvey.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Survey> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Like the batch delete, the updates either all commit together or all roll back.
      __updateAdapterOfSurvey.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Survey> selectPending(final boolean pending) {
    // The flag is converted to 1 or 0 the same way the adapters write it, so true finds rows saved
    // with isPending true.
    final String _sql = "SELECT * FROM survey WHERE is_pending = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = pending ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    // The false flag tells DBUtil not to copy the cursor. This read runs without a transaction of
    // its own.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the result lacks any of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfFormRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_remote_id");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      final int _cursorIndexOfWorking = CursorUtil.getColumnIndexOrThrow(_cursor, "is_working");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      // The list is sized from the row count, so it never has to grow while it is filled.
      final List<Survey> _result = new ArrayList<Survey>(_cursor.getCount());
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
        final Long _tmpFormRemoteId;
        if (_cursor.isNull(_cursorIndexOfFormRemoteId)) {
          _tmpFormRemoteId = null;
        } else {
          _tmpFormRemoteId = _cursor.getLong(_cursorIndexOfFormRemoteId);
        }
        // Any nonzero integer reads as true: a stored 2 gives true and a stored 0 gives false.
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        final boolean _tmpWorking = _cursor.getInt(_cursorIndexOfWorking) != 0;
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // form_version is read with getInt and has no null check, matching the primitive int on
        // Survey.
        final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
        // Each row becomes a new Survey built with the no-argument constructor and filled field by
        // field through setters.
        final Survey _item = new Survey();
        _item.setId(_tmpId);
        _item.setFormId(_tmpFormId);
        _item.setFormRemoteId(_tmpFormRemoteId);
        _item.setPending(_tmpPending);
        _item.setWorking(_tmpWorking);
        _item.setTimestamp(_tmpTimestamp);
        _item.setFormVersion(_tmpFormVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on every path, including when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Survey> selectByFormId(final long formId) {
    // Uses the same row mapping as selectPending. A form with no surveys gives an empty list, not
    // null.
    final String _sql = "SELECT * FROM survey WHERE form_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfFormRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_remote_id");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      final int _cursorIndexOfWorking = CursorUtil.getColumnIndexOrThrow(_cursor, "is_working");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      final List<Survey> _result = new ArrayList<Survey>(_cursor.getCount());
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
        final Long _tmpFormRemoteId;
        if (_cursor.isNull(_cursorIndexOfFormRemoteId)) {
          _tmpFormRemoteId = null;
        } else {
          _tmpFormRemoteId = _cursor.getLong(_cursorIndexOfFormRemoteId);
        }
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        final boolean _tmpWorking = _cursor.getInt(_cursorIndexOfWorking) != 0;
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
        final Survey _item = new Survey();
        _item.setId(_tmpId);
        _item.setFormId(_tmpFormId);
        _item.setFormRemoteId(_tmpFormRemoteId);
        _item.setPending(_tmpPending);
        _item.setWorking(_tmpWorking);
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
  public List<Survey> selectByFormIdList(final List<Long> formIds) {
    // The IN list gets one placeholder per element, so the SQL text depends on the list size. For
    // formIds [4, 9] it ends form_id IN (?,?), with 4 bound at index 1 and 9 at index 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM survey WHERE form_id IN (");
    final int _inputSize = formIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : formIds) {
      // A null element is bound as NULL. Since form_id IN (NULL) never matches, it adds no rows.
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
      final int _cursorIndexOfFormRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_remote_id");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      final int _cursorIndexOfWorking = CursorUtil.getColumnIndexOrThrow(_cursor, "is_working");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfFormVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "form_version");
      final List<Survey> _result = new ArrayList<Survey>(_cursor.getCount());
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
        final Long _tmpFormRemoteId;
        if (_cursor.isNull(_cursorIndexOfFormRemoteId)) {
          _tmpFormRemoteId = null;
        } else {
          _tmpFormRemoteId = _cursor.getLong(_cursorIndexOfFormRemoteId);
        }
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        final boolean _tmpWorking = _cursor.getInt(_cursorIndexOfWorking) != 0;
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final int _tmpFormVersion = _cursor.getInt(_cursorIndexOfFormVersion);
        final Survey _item = new Survey();
        _item.setId(_tmpId);
        _item.setFormId(_tmpFormId);
        _item.setFormRemoteId(_tmpFormRemoteId);
        _item.setPending(_tmpPending);
        _item.setWorking(_tmpWorking);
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
  public int deleteByFormId(final long formId) {
    __db.assertNotSuspendingTransaction();
    // The form id is bound before the transaction opens. The release comes after endTransaction in
    // the finally, so the shared statement is held until the delete is finished.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFormId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, formId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns how many rows were deleted, which is 0 when the form has no
      // surveys.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFormId.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Removes every survey row. The deleted-row count is not returned by this method.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public long latestId() {
    final String _sql = "SELECT MAX(id) FROM survey";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // MAX is an aggregate, so it yields one row even on an empty table. The 0 in the else branch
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
  public int deleteDraftsByFormId(final List<Long> formIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Deletes only rows flagged is_working = 1 whose form is listed. For formIds [3, 5] the SQL
    // ends form_id in (?,?), and the ids take indices 1 and 2.
    _stringBuilder.append("DELETE FROM survey WHERE is_working = 1 AND form_id in (");
    final int _inputSize = formIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The placeholder count changes with the list size, so this statement is compiled on each call
    // instead of being kept as a shared statement.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : formIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The transaction opens only after all ids are bound, so binding work stays outside it.
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The mapping needs no type-converter classes, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
