/*
 * Persists TaskLocationEvent rows in the task_location_event table through Room. The constructor
 * prepares insert, delete and update adapters plus one shared statement that deletes every row.
 * Each write runs its statement inside a transaction on the shared RoomDatabase, so a failure
 * rolls back the whole call. The two queries map cursor rows into new TaskLocationEvent objects.
 * The pending flag is stored as 0 or 1, and the category as the string
 * TaskLocationEventCategory.Converter produces.
 */
package com.motorola.ptt.schedule.task.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.task.model.TaskLocationEvent;
import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskLocationEventDao_Impl implements TaskLocationEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TaskLocationEvent> __insertionAdapterOfTaskLocationEvent;

  private final EntityDeletionOrUpdateAdapter<TaskLocationEvent> __deletionAdapterOfTaskLocationEvent;

  private final EntityDeletionOrUpdateAdapter<TaskLocationEvent> __updateAdapterOfTaskLocationEvent;

  // Compiled once and reused by clearTable; each acquire must be paired with a release so the
  // statement is free for the next call.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public TaskLocationEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskLocationEvent = new EntityInsertionAdapter<TaskLocationEvent>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an event whose id already exists replaces the stored row instead of
        // raising a conflict. Bind positions 1 to 6 follow this column list.
        return "INSERT OR REPLACE INTO `task_location_event` (`id`,`task_id`,`task_remote_id`,`timestamp`,`is_pending`,`category`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskLocationEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTaskId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getTaskId());
        }
        if (value.getTaskRemoteId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTaskRemoteId());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTimestamp());
        }
        // isPending returns a primitive, so is_pending is never NULL; it is always 1 or 0.
        final int _tmp = value.isPending() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // The category is stored as the Converter's string, and a null string is bound as SQL
        // NULL. A category reads back the same only if fromString maps that string back to it.
        final String _tmp_1 = TaskLocationEventCategory.Converter.toString(value.getCategory());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfTaskLocationEvent = new EntityDeletionOrUpdateAdapter<TaskLocationEvent>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id alone; a null id binds NULL and so matches no row.
        return "DELETE FROM `task_location_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskLocationEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTaskLocationEvent = new EntityDeletionOrUpdateAdapter<TaskLocationEvent>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT throws on a constraint violation and rolls back the caller's transaction.
        // Position 7 repeats the id for the WHERE clause, so a null id updates nothing.
        return "UPDATE OR ABORT `task_location_event` SET `id` = ?,`task_id` = ?,`task_remote_id` = ?,`timestamp` = ?,`is_pending` = ?,`category` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskLocationEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getTaskId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getTaskId());
        }
        if (value.getTaskRemoteId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTaskRemoteId());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTimestamp());
        }
        final int _tmp = value.isPending() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final String _tmp_1 = TaskLocationEventCategory.Converter.toString(value.getCategory());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getId());
        }
      }
    };
    // Has no placeholders, so every call deletes all rows of the table.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task_location_event";
        return _query;
      }
    };
  }

  // Returns the rowid of the inserted or replacing row. If the adapter throws,
  // setTransactionSuccessful is skipped and endTransaction rolls back.
  @Override
  public long insert(final TaskLocationEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTaskLocationEvent.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Uses one transaction for the whole list and returns rowids in list order; one failing row
  // undoes them all.
  @Override
  public List<Long> insert(final List<? extends TaskLocationEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTaskLocationEvent.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TaskLocationEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskLocationEvent.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes every listed event atomically. Events with a null id match no row in the SQL; no check
  // in Java skips them.
  @Override
  public void delete(final List<? extends TaskLocationEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskLocationEvent.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites all six columns of the row with the same id; nothing is inserted if that row is
  // absent.
  @Override
  public void update(final TaskLocationEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskLocationEvent.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TaskLocationEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskLocationEvent.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // taskId is a primitive long, so the query always binds a number and never NULL. Returns a new
  // list, empty when no row has that task_id.
  @Override
  public List<TaskLocationEvent> selectByTaskId(final long taskId) {
    final String _sql = "SELECT * FROM task_location_event WHERE task_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    __db.assertNotSuspendingTransaction();
    // Runs without a transaction and without copying the cursor. Column indexes are then found by
    // name, and a missing column throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfTaskRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_remote_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final List<TaskLocationEvent> _result = new ArrayList<TaskLocationEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
        }
        final Long _tmpTaskRemoteId;
        if (_cursor.isNull(_cursorIndexOfTaskRemoteId)) {
          _tmpTaskRemoteId = null;
        } else {
          _tmpTaskRemoteId = _cursor.getLong(_cursorIndexOfTaskRemoteId);
        }
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // Read without a null check; any non-zero value becomes true and 0 becomes false.
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        // A NULL category reaches fromString as null, so the Converter decides what a missing
        // category becomes.
        final String _tmp = _cursor.isNull(_cursorIndexOfCategory) ? null : _cursor.getString(_cursorIndexOfCategory);
        final TaskLocationEventCategory _tmpCategory = TaskLocationEventCategory.Converter.fromString(_tmp);
        final TaskLocationEvent _item = new TaskLocationEvent();
        _item.setId(_tmpId);
        _item.setTaskId(_tmpTaskId);
        _item.setTaskRemoteId(_tmpTaskRemoteId);
        _item.setTimestamp(_tmpTimestamp);
        _item.setPending(_tmpPending);
        _item.setCategory(_tmpCategory);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns events whose is_pending equals 1 for true or 0 for false. Writes here always store 0
  // or 1, so the two calls split the rows this DAO writes between them.
  @Override
  public List<TaskLocationEvent> selectPending(final boolean isPending) {
    final String _sql = "SELECT * FROM task_location_event WHERE is_pending = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = isPending ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfTaskRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_remote_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final List<TaskLocationEvent> _result = new ArrayList<TaskLocationEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
        }
        final Long _tmpTaskRemoteId;
        if (_cursor.isNull(_cursorIndexOfTaskRemoteId)) {
          _tmpTaskRemoteId = null;
        } else {
          _tmpTaskRemoteId = _cursor.getLong(_cursorIndexOfTaskRemoteId);
        }
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // This mapping repeats selectByTaskId, so a new column must be read in both places.
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfCategory) ? null : _cursor.getString(_cursorIndexOfCategory);
        final TaskLocationEventCategory _tmpCategory = TaskLocationEventCategory.Converter.fromString(_tmp_1);
        final TaskLocationEvent _item = new TaskLocationEvent();
        _item.setId(_tmpId);
        _item.setTaskId(_tmpTaskId);
        _item.setTaskRemoteId(_tmpTaskRemoteId);
        _item.setTimestamp(_tmpTimestamp);
        _item.setPending(_tmpPending);
        _item.setCategory(_tmpCategory);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes every row in one transaction. The statement is acquired before the transaction begins
  // and released in finally after endTransaction, so it is returned for reuse even if the delete
  // throws.
  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows returned here is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Empty because the category Converter is called statically, so no converter instances have to
  // be supplied for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
