/*
 * Persists TaskActivity records in the task_activity table through Room. Adapters built in the
 * constructor insert, delete and update whole records, and two queries read records back by id or
 * by task_id. Each write runs in its own transaction on the shared database and commits only when
 * the statement returns normally. Evidence type and status are stored as integers from
 * TaskActivityEvidenceTypeConverter and TaskActivityStatusConverter, and the same converters turn
 * them back into enums on read. Each object read back is built with the no-argument constructor
 * and then filled in through setters.
 */
package com.motorola.ptt.schedule.task.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.task.model.TaskActivity;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceType;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceTypeConverter;
import com.motorola.ptt.schedule.task.model.TaskActivityStatus;
import com.motorola.ptt.schedule.task.model.TaskActivityStatusConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskActivityDao_Impl implements TaskActivityDao {
  // Database shared by the three adapters and both queries; each write's transaction is opened and
  // closed on it.
  private final RoomDatabase __db;

  // Its statement uses INSERT OR REPLACE, so inserting an activity whose id is already stored
  // replaces that row instead of failing.
  private final EntityInsertionAdapter<TaskActivity> __insertionAdapterOfTaskActivity;

  private final EntityDeletionOrUpdateAdapter<TaskActivity> __deletionAdapterOfTaskActivity;

  // Matches rows by id and rewrites all seven columns; OR ABORT makes a constraint violation throw
  // and undo only that statement.
  private final EntityDeletionOrUpdateAdapter<TaskActivity> __updateAdapterOfTaskActivity;

  public TaskActivityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskActivity = new EntityInsertionAdapter<TaskActivity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `task_activity` (`id`,`remote_id`,`task_id`,`remote_task_id`,`description`,`evidence_type`,`activity_status`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivity value) {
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
        if (value.getTaskId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTaskId());
        }
        if (value.getRemoteTaskId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteTaskId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        final int _tmp = TaskActivityEvidenceTypeConverter.toInt(value.getEvidenceType());
        stmt.bindLong(6, _tmp);
        final Integer _tmp_1 = TaskActivityStatusConverter.toInt(value.getStatus());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfTaskActivity = new EntityDeletionOrUpdateAdapter<TaskActivity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `task_activity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTaskActivity = new EntityDeletionOrUpdateAdapter<TaskActivity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `task_activity` SET `id` = ?,`remote_id` = ?,`task_id` = ?,`remote_task_id` = ?,`description` = ?,`evidence_type` = ?,`activity_status` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivity value) {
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
        if (value.getTaskId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTaskId());
        }
        if (value.getRemoteTaskId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteTaskId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        final int _tmp = TaskActivityEvidenceTypeConverter.toInt(value.getEvidenceType());
        stmt.bindLong(6, _tmp);
        final Integer _tmp_1 = TaskActivityStatusConverter.toInt(value.getStatus());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getId());
        }
      }
    };
  }

  @Override
  public long insert(final TaskActivity obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTaskActivity.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends TaskActivity> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTaskActivity.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TaskActivity obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskActivity.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends TaskActivity> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskActivity.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TaskActivity obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskActivity.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TaskActivity> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskActivity.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TaskActivity selectById(final Long id) {
    final String _sql = "SELECT * FROM task_activity WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfRemoteTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_task_id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfEvidenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_type");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_status");
      final TaskActivity _result;
      // moveToFirst is false when the query produced no row; only the first row is read.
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
        final Long _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
        }
        final Long _tmpRemoteTaskId;
        if (_cursor.isNull(_cursorIndexOfRemoteTaskId)) {
          _tmpRemoteTaskId = null;
        } else {
          _tmpRemoteTaskId = _cursor.getLong(_cursorIndexOfRemoteTaskId);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // evidence_type is read with getInt and no null check, which matches the write side, where
        // NULL is never stored for it. status keeps a NULL column as a null Integer before it goes
        // to the converter.
        final int _tmp = _cursor.getInt(_cursorIndexOfEvidenceType);
        final TaskActivityEvidenceType _tmpEvidenceType = TaskActivityEvidenceTypeConverter.fromInt(_tmp);
        final Integer _tmp_1 = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getInt(_cursorIndexOfStatus);
        final TaskActivityStatus _tmpStatus = TaskActivityStatusConverter.fromInt(_tmp_1);
        // Filled in through setters instead of a constructor; every column is copied, including
        // the id.
        final TaskActivity _item = new TaskActivity();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTaskId(_tmpTaskId);
        _item.setRemoteTaskId(_tmpRemoteTaskId);
        _item.setDescription(_tmpDescription);
        _item.setEvidenceType(_tmpEvidenceType);
        _item.setStatus(_tmpStatus);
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

  @Override
  public List<TaskActivity> selectByTaskId(final long taskId) {
    final String _sql = "SELECT * FROM task_activity WHERE task_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, taskId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfRemoteTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_task_id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfEvidenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_type");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_status");
      // Pre-sized from the row count so that filling the list never triggers a resize.
      final List<TaskActivity> _result = new ArrayList<TaskActivity>(_cursor.getCount());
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
        final Long _tmpTaskId;
        if (_cursor.isNull(_cursorIndexOfTaskId)) {
          _tmpTaskId = null;
        } else {
          _tmpTaskId = _cursor.getLong(_cursorIndexOfTaskId);
        }
        final Long _tmpRemoteTaskId;
        if (_cursor.isNull(_cursorIndexOfRemoteTaskId)) {
          _tmpRemoteTaskId = null;
        } else {
          _tmpRemoteTaskId = _cursor.getLong(_cursorIndexOfRemoteTaskId);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final int _tmp = _cursor.getInt(_cursorIndexOfEvidenceType);
        final TaskActivityEvidenceType _tmpEvidenceType = TaskActivityEvidenceTypeConverter.fromInt(_tmp);
        // A NULL activity_status column passes a null Integer to
        // TaskActivityStatusConverter.fromInt; the converter decides which status that becomes.
        final Integer _tmp_1 = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getInt(_cursorIndexOfStatus);
        final TaskActivityStatus _tmpStatus = TaskActivityStatusConverter.fromInt(_tmp_1);
        final TaskActivity _item = new TaskActivity();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTaskId(_tmpTaskId);
        _item.setRemoteTaskId(_tmpRemoteTaskId);
        _item.setDescription(_tmpDescription);
        _item.setEvidenceType(_tmpEvidenceType);
        _item.setStatus(_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on failure alike, closing the cursor and handing the pooled query
      // back.
      _cursor.close();
      _statement.release();
    }
  }

  // Lists no converter classes; both converters used in this class are reached through static
  // calls.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
