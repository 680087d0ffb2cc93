/*
 * Stores and loads TaskEvent rows in the task_event SQLite table through Room. The constructor
 * builds three adapters on the shared RoomDatabase. Each adapter pairs one SQL statement with a
 * bind method that copies TaskEvent getters into numbered placeholders, and insert, delete and
 * update run those adapters inside a transaction. The two select methods run a pooled query, map
 * each cursor row into a new TaskEvent through its setters, and return the list. Status passes
 * through TaskStatusConverter in both directions, and pending is stored as a nullable 0 or 1.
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

import com.motorola.ptt.schedule.task.model.TaskEvent;
import com.motorola.ptt.schedule.task.model.TaskStatus;
import com.motorola.ptt.schedule.task.model.TaskStatusConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskEventDao_Impl implements TaskEventDao {
  // Database shared by every adapter and query here; each write opens and closes its own
  // transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TaskEvent> __insertionAdapterOfTaskEvent;

  private final EntityDeletionOrUpdateAdapter<TaskEvent> __deletionAdapterOfTaskEvent;

  private final EntityDeletionOrUpdateAdapter<TaskEvent> __updateAdapterOfTaskEvent;

  public TaskEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once per DAO so the INSERT text is prepared once and reused. The placeholder numbers
    // in bind must follow the column order of the statement exactly; moving a column in one and
    // not the other writes values into the wrong columns.
    this.__insertionAdapterOfTaskEvent = new EntityInsertionAdapter<TaskEvent>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that collides on a primary or unique key is deleted and the new
        // row takes its place. Inserting an event whose id already exists therefore overwrites it
        // instead of failing.
        return "INSERT OR REPLACE INTO `task_event` (`id`,`remote_id`,`timestamp`,`status`,`text_evidence`,`photo_evidence`,`pending`,`task_id`,`remote_task_id`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskEvent value) {
        // Each nullable Long is bound as SQL NULL rather than unboxed, since unboxing a null would
        // throw a NullPointerException.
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
        if (value.getTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTimestamp());
        }
        // Status has no null branch: the column always receives the int that
        // TaskStatusConverter.toInt returns.
        final int _tmp = TaskStatusConverter.toInt(value.getStatus());
        stmt.bindLong(4, _tmp);
        if (value.getTextEvidence() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTextEvidence());
        }
        if (value.getPhotoEvidence() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPhotoEvidence());
        }
        // Pending keeps three states: null becomes NULL, true becomes 1 and false becomes 0.
        // Testing for null first avoids unboxing a null Boolean.
        final Integer _tmp_1 = value.getPending() == null ? null : (value.getPending() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        if (value.getTaskId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getTaskId());
        }
        if (value.getRemoteTaskId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getRemoteTaskId());
        }
      }
    };
    // Deletes match on id only; every other field of the passed TaskEvent is ignored.
    this.__deletionAdapterOfTaskEvent = new EntityDeletionOrUpdateAdapter<TaskEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `task_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskEvent value) {
        // A null id binds NULL, and id = NULL is never true in SQL, so deleting an event without
        // an id removes nothing and raises no error.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTaskEvent = new EntityDeletionOrUpdateAdapter<TaskEvent>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, which rolls back the caller's whole
        // transaction. The id is written back to itself, so the row keeps its key.
        return "UPDATE OR ABORT `task_event` SET `id` = ?,`remote_id` = ?,`timestamp` = ?,`status` = ?,`text_evidence` = ?,`photo_evidence` = ?,`pending` = ?,`task_id` = ?,`remote_task_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskEvent value) {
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
        if (value.getTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTimestamp());
        }
        final int _tmp = TaskStatusConverter.toInt(value.getStatus());
        stmt.bindLong(4, _tmp);
        if (value.getTextEvidence() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTextEvidence());
        }
        if (value.getPhotoEvidence() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPhotoEvidence());
        }
        final Integer _tmp_1 = value.getPending() == null ? null : (value.getPending() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp_1);
        }
        if (value.getTaskId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getTaskId());
        }
        if (value.getRemoteTaskId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getRemoteTaskId());
        }
        // The tenth placeholder is the WHERE id and repeats the value bound at position 1. With a
        // null id the WHERE matches no row and the update changes nothing.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getId());
        }
      }
    };
  }

  // Inserts one event and returns the rowid SQLite gives the new row. If the adapter throws,
  // setTransactionSuccessful is skipped and endTransaction in finally rolls the insert back.
  @Override
  public long insert(final TaskEvent obj) {
    // Fails fast when this blocking path is called while a suspending Room transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTaskEvent.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction and returns one rowid per element, in list order. If
  // any row fails, none of them are kept.
  @Override
  public List<Long> insert(final List<? extends TaskEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTaskEvent.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns nothing, so the caller cannot tell whether a row with that id existed.
  @Override
  public void delete(final TaskEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskEvent.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All deletions commit together or not at all. An empty list runs no statement and commits an
  // empty transaction.
  @Override
  public void delete(final List<? extends TaskEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTaskEvent.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites every column of the row whose id equals the event's id; a row that does not exist is
  // not created.
  @Override
  public void update(final TaskEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskEvent.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the list in one transaction, so an OR ABORT failure on one element also undoes the
  // elements updated before it.
  @Override
  public void update(final List<? extends TaskEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskEvent.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns all events whose task_id equals taskId, as a new list that is empty when nothing
  // matches. A null taskId binds NULL, and task_id = NULL is never true, so it yields an empty
  // list rather than events with no task.
  @Override
  public List<TaskEvent> selectByTask(final Long taskId) {
    final String _sql = "SELECT * FROM task_event WHERE task_id = ?";
    // Borrowed from a shared pool sized for one argument; it must be handed back through release
    // in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (taskId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, taskId);
    }
    __db.assertNotSuspendingTransaction();
    // Reads run outside any explicit transaction; the false argument tells DBUtil not to copy the
    // cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name once before the loop, so the column order of SELECT * does not
      // matter. A missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTextEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "text_evidence");
      final int _cursorIndexOfPhotoEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_evidence");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "pending");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfRemoteTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_task_id");
      // Presized to the row count, since each row becomes exactly one TaskEvent.
      final List<TaskEvent> _result = new ArrayList<TaskEvent>(_cursor.getCount());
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
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // Status is read without a null check and always passes through
        // TaskStatusConverter.fromInt.
        final int _tmp = _cursor.getInt(_cursorIndexOfStatus);
        final TaskStatus _tmpStatus = TaskStatusConverter.fromInt(_tmp);
        final String _tmpTextEvidence;
        if (_cursor.isNull(_cursorIndexOfTextEvidence)) {
          _tmpTextEvidence = null;
        } else {
          _tmpTextEvidence = _cursor.getString(_cursorIndexOfTextEvidence);
        }
        final String _tmpPhotoEvidence;
        if (_cursor.isNull(_cursorIndexOfPhotoEvidence)) {
          _tmpPhotoEvidence = null;
        } else {
          _tmpPhotoEvidence = _cursor.getString(_cursorIndexOfPhotoEvidence);
        }
        // Any non-zero stored value reads as true. For example, 1 or 2 gives true, 0 gives false
        // and NULL gives null, matching the three states the adapters write.
        final Integer _tmp_1 = _cursor.isNull(_cursorIndexOfPending) ? null : _cursor.getInt(_cursorIndexOfPending);
        final Boolean _tmpPending = _tmp_1 == null ? null : _tmp_1 != 0;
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
        // Built with the no-argument constructor and filled through setters, so TaskEvent needs
        // both.
        final TaskEvent _item = new TaskEvent();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTimestamp(_tmpTimestamp);
        _item.setStatus(_tmpStatus);
        _item.setTextEvidence(_tmpTextEvidence);
        _item.setPhotoEvidence(_tmpPhotoEvidence);
        _item.setPending(_tmpPending);
        _item.setTaskId(_tmpTaskId);
        _item.setRemoteTaskId(_tmpRemoteTaskId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns events whose pending column equals 1 for true or 0 for false. Rows whose pending is
  // NULL match neither value and are never returned here.
  @Override
  public List<TaskEvent> selectPendingTaskEvents(final boolean pending) {
    final String _sql = "SELECT * FROM task_event WHERE pending = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = pending ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTextEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "text_evidence");
      final int _cursorIndexOfPhotoEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_evidence");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "pending");
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfRemoteTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_task_id");
      final List<TaskEvent> _result = new ArrayList<TaskEvent>(_cursor.getCount());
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
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // This mapping repeats selectByTask field for field, so a new column must be read in both
        // methods.
        final int _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        final TaskStatus _tmpStatus = TaskStatusConverter.fromInt(_tmp_1);
        final String _tmpTextEvidence;
        if (_cursor.isNull(_cursorIndexOfTextEvidence)) {
          _tmpTextEvidence = null;
        } else {
          _tmpTextEvidence = _cursor.getString(_cursorIndexOfTextEvidence);
        }
        final String _tmpPhotoEvidence;
        if (_cursor.isNull(_cursorIndexOfPhotoEvidence)) {
          _tmpPhotoEvidence = null;
        } else {
          _tmpPhotoEvidence = _cursor.getString(_cursorIndexOfPhotoEvidence);
        }
        final Integer _tmp_2 = _cursor.isNull(_cursorIndexOfPending) ? null : _cursor.getInt(_cursorIndexOfPending);
        final Boolean _tmpPending = _tmp_2 == null ? null : _tmp_2 != 0;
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
        final TaskEvent _item = new TaskEvent();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTimestamp(_tmpTimestamp);
        _item.setStatus(_tmpStatus);
        _item.setTextEvidence(_tmpTextEvidence);
        _item.setPhotoEvidence(_tmpPhotoEvidence);
        _item.setPending(_tmpPending);
        _item.setTaskId(_tmpTaskId);
        _item.setRemoteTaskId(_tmpRemoteTaskId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because TaskStatusConverter is called statically, so no converter
  // instances have to be supplied for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
