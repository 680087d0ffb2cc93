/*
 * Stores TaskActivityEvent objects in the task_activity_event table of a Room database and reads
 * them back as lists. The constructor builds three statement adapters: insert-or-replace, delete
 * by id and update by id. Each adapter maps an event's fields onto SQL parameters, and the insert,
 * delete and update methods pass entities to them. The three select methods bind their arguments,
 * run a query ordered by finish_timestamp ascending and rebuild each event column by column. They
 * use the same status and evidence converters as the writers, so stored values round-trip. Every
 * DAO method except getRequiredConverters checks it is not inside a suspending transaction, then
 * begins, marks successful and ends its own transaction on the shared RoomDatabase, so an
 * exception before the success mark rolls the work back.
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

import com.motorola.ptt.schedule.task.model.TaskActivityEvent;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidence;
import com.motorola.ptt.schedule.task.model.TaskActivityEvidenceConverter;
import com.motorola.ptt.schedule.task.model.TaskActivityStatus;
import com.motorola.ptt.schedule.task.model.TaskActivityStatusConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TaskActivityEventDao_Impl implements TaskActivityEventDao {
  /**
   * Shared by all three adapters and every query method; it supplies the statements, the
   * transactions and the cursors.
   */
  private final RoomDatabase __db;

  /**
   * Reused for every insert; createQuery supplies the SQL and bind fills its eight placeholders
   * for one entity at a time.
   */
  private final EntityInsertionAdapter<TaskActivityEvent> __insertionAdapterOfTaskActivityEvent;

  private final EntityDeletionOrUpdateAdapter<TaskActivityEvent> __deletionAdapterOfTaskActivityEvent;

  private final EntityDeletionOrUpdateAdapter<TaskActivityEvent> __updateAdapterOfTaskActivityEvent;

  public TaskActivityEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskActivityEvent = new EntityInsertionAdapter<TaskActivityEvent>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivityEvent value) {
        // Bind positions 1 to 8 must follow the column order in createQuery; for example an event
        // with id 42 binds 42 at position 1 into `id`, and a null id binds SQL NULL there.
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
        if (value.getFinishTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFinishTimestamp());
        }
        if (value.getRemoteActivityId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteActivityId());
        }
        // The status enum is stored as an integer through the converter; a null result is written
        // as NULL, and the select methods turn it back with TaskActivityStatusConverter.fromInt.
        final Integer _tmp = TaskActivityStatusConverter.toInt(value.getNextActivityStatus());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        // Evidence is stored as text produced by the converter and parsed back with
        // TaskActivityEvidenceConverter.fromString when read.
        final String _tmp_1 = TaskActivityEvidenceConverter.toString(value.getEvidence());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getActivityId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getActivityId());
        }
        // The boolean is stored as 1 or 0, so is_pending is always written with a value, never
        // NULL; the pending queries bind their flag the same way.
        final int _tmp_2 = value.isPending() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
      }

      @Override
      public String createQuery() {
        // With OR REPLACE, a new row that collides with an existing row on a unique or primary-key
        // constraint makes SQLite delete the old row first instead of failing.
        return "INSERT OR REPLACE INTO `task_activity_event` (`id`,`remote_id`,`finish_timestamp`,`remote_activity_id`,`next_activity_status`,`evidence`,`activity_id`,`is_pending`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    // Deletion matches on `id` alone, so an entity's other fields are ignored; an entity whose id
    // is null binds NULL, and `id` = NULL matches no row in SQL, so nothing is deleted.
    this.__deletionAdapterOfTaskActivityEvent = new EntityDeletionOrUpdateAdapter<TaskActivityEvent>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivityEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }

      @Override
      public String createQuery() {
        return "DELETE FROM `task_activity_event` WHERE `id` = ?";
      }
    };
    // The update writes all eight columns and finds the row by its id, binding the id twice: at
    // position 1 for SET and at position 9 for WHERE.
    this.__updateAdapterOfTaskActivityEvent = new EntityDeletionOrUpdateAdapter<TaskActivityEvent>(__db) {
      @Override
      public void bind(SupportSQLiteStatement stmt, TaskActivityEvent value) {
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
        if (value.getFinishTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFinishTimestamp());
        }
        if (value.getRemoteActivityId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteActivityId());
        }
        final Integer _tmp = TaskActivityStatusConverter.toInt(value.getNextActivityStatus());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final String _tmp_1 = TaskActivityEvidenceConverter.toString(value.getEvidence());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getActivityId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getActivityId());
        }
        final int _tmp_2 = value.isPending() ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        // Position 9 is the WHERE placeholder; because the same id is also written at position 1,
        // the row keeps its key. Example: id 42 updates the row whose id is 42 and leaves its id
        // at 42.
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
      }

      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation abort this statement and throw; the calling method
        // then ends its transaction without the success mark, so the change rolls back.
        return "UPDATE OR ABORT `task_activity_event` SET `id` = ?,`remote_id` = ?,`finish_timestamp` = ?,`remote_activity_id` = ?,`next_activity_status` = ?,`evidence` = ?,`activity_id` = ?,`is_pending` = ? WHERE `id` = ?";
      }
    };
  }

  @Override
  public long insert(final TaskActivityEvent taskActivityEvent) {
    // Room's check that this blocking call is not made inside a suspending transaction; it must
    // come before beginTransaction.
    __db.assertNotSuspendingTransaction();
    // endTransaction commits only if setTransactionSuccessful ran first; an exception from the
    // insert skips that call, and the finally block then rolls the transaction back.
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the inserted row; the underlying statement
      // reports -1 when no row was inserted.
      final long _result = __insertionAdapterOfTaskActivityEvent.insertAndReturnId(taskActivityEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends TaskActivityEvent> taskActivityEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id for each input entity, in input order. All inserts share this
      // transaction, so a failure on any entity rolls back the whole batch.
      List<Long> _result = __insertionAdapterOfTaskActivityEvent.insertAndReturnIdsList(taskActivityEvent);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TaskActivityEvent taskActivityEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The number of affected rows is discarded; deleting an event that has no matching row
      // simply changes nothing.
      __deletionAdapterOfTaskActivityEvent.handle(taskActivityEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends TaskActivityEvent> taskActivityEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete statement once for each entity inside a single transaction, so the list is
      // removed either completely or not at all.
      __deletionAdapterOfTaskActivityEvent.handleMultiple(taskActivityEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TaskActivityEvent taskActivityEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A missing row is not an error here: the update then affects zero rows and still commits.
      __updateAdapterOfTaskActivityEvent.handle(taskActivityEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TaskActivityEvent> taskActivityEvents) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities are updated in one transaction; if one violates a constraint, the updates
      // already made for earlier entities in the list roll back too.
      __updateAdapterOfTaskActivityEvent.handleMultiple(taskActivityEvents);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TaskActivityEvent> selectByActivityId(final long activityId) {
    // SQLite sorts NULL before any number in ascending order. For example, finish timestamps null,
    // 100 and 50 come back in the order null, 50, 100.
    final String _sql = "SELECT * FROM task_activity_event WHERE activity_id = ? ORDER BY finish_timestamp ASC";
    // The statement comes from Room's pool and is sized for one argument; it must be released
    // after use, which the inner finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, activityId);
    __db.assertNotSuspendingTransaction();
    // Ordering of cleanup matters: the inner finally closes the cursor and releases the statement
    // before the outer finally ends the transaction.
    __db.beginTransaction();
    try {
      // The false argument means the cursor is not copied into memory, and null means the query
      // cannot be cancelled.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Column positions are looked up once by name rather than on every row; a missing column
        // throws, for example if the table's schema no longer matches this code.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfFinishTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_timestamp");
        final int _cursorIndexOfRemoteActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_activity_id");
        final int _cursorIndexOfNextActivityStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "next_activity_status");
        final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
        final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
        final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
        // The list is presized to the row count; a query with no matching rows returns an empty
        // list, not null.
        final List<TaskActivityEvent> _result = new ArrayList<TaskActivityEvent>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final Long _tmpId;
          // Each nullable column is tested with isNull first, because getLong cannot represent
          // NULL; a NULL column therefore becomes a null Long rather than 0.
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
          final Long _tmpFinishTimestamp;
          if (_cursor.isNull(_cursorIndexOfFinishTimestamp)) {
            _tmpFinishTimestamp = null;
          } else {
            _tmpFinishTimestamp = _cursor.getLong(_cursorIndexOfFinishTimestamp);
          }
          final Long _tmpRemoteActivityId;
          if (_cursor.isNull(_cursorIndexOfRemoteActivityId)) {
            _tmpRemoteActivityId = null;
          } else {
            _tmpRemoteActivityId = _cursor.getLong(_cursorIndexOfRemoteActivityId);
          }
          final Integer _tmpNextActivityStatus;
          if (_cursor.isNull(_cursorIndexOfNextActivityStatus)) {
            _tmpNextActivityStatus = null;
          } else {
            _tmpNextActivityStatus = _cursor.getInt(_cursorIndexOfNextActivityStatus);
          }
          // The converter also receives null when the column is NULL; the resulting status depends
          // on fromInt.
          final TaskActivityStatus _tmpTaskActivityStatus = TaskActivityStatusConverter.fromInt(_tmpNextActivityStatus);
          final String _tmpStr;
          if (_cursor.isNull(_cursorIndexOfEvidence)) {
            _tmpStr = null;
          } else {
            _tmpStr = _cursor.getString(_cursorIndexOfEvidence);
          }
          final TaskActivityEvidence _tmpTaskActivityEvidence = TaskActivityEvidenceConverter.fromString(_tmpStr);
          final Long _tmpActivityId;
          if (_cursor.isNull(_cursorIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _cursor.getLong(_cursorIndexOfActivityId);
          }
          final boolean _tmpIsPending;
          final int _tmp;
          // is_pending is read without a null test, and any nonzero value counts as pending.
          _tmp = _cursor.getInt(_cursorIndexOfIsPending);
          _tmpIsPending = _tmp != 0;
          // Arguments follow the entity's constructor order, which differs from the cursor lookups
          // only in that status and evidence are passed already converted.
          final TaskActivityEvent _item = new TaskActivityEvent(_tmpId,_tmpRemoteId,_tmpFinishTimestamp,_tmpRemoteActivityId,_tmpTaskActivityStatus,_tmpTaskActivityEvidence,_tmpActivityId,_tmpIsPending);
          _result.add(_item);
        }
        // The transaction is marked successful before the list is returned; an exception while
        // reading rows skips this line.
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
  public List<TaskActivityEvent> selectPendingTaskActivityEvents(final long activityId,
      final boolean isPending) {
    // Placeholder order is is_pending first, then activity_id. For example, isPending true and
    // activityId 7 bind 1 at position 1 and 7 at position 2.
    final String _sql = "SELECT * FROM task_activity_event WHERE is_pending = ? AND activity_id = ? ORDER BY finish_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Encodes the flag as 1 or 0, the same way the insert and update adapters write is_pending, so
    // the equality test matches rows written by this class.
    final int _tmp = isPending ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, activityId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfFinishTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_timestamp");
        final int _cursorIndexOfRemoteActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_activity_id");
        final int _cursorIndexOfNextActivityStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "next_activity_status");
        final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
        final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
        final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
        final List<TaskActivityEvent> _result = new ArrayList<TaskActivityEvent>(_cursor.getCount());
        // Each row is converted exactly as in selectByActivityId, so a change to the column
        // mapping must be made in all three query methods.
        while (_cursor.moveToNext()) {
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
          final Long _tmpFinishTimestamp;
          if (_cursor.isNull(_cursorIndexOfFinishTimestamp)) {
            _tmpFinishTimestamp = null;
          } else {
            _tmpFinishTimestamp = _cursor.getLong(_cursorIndexOfFinishTimestamp);
          }
          final Long _tmpRemoteActivityId;
          if (_cursor.isNull(_cursorIndexOfRemoteActivityId)) {
            _tmpRemoteActivityId = null;
          } else {
            _tmpRemoteActivityId = _cursor.getLong(_cursorIndexOfRemoteActivityId);
          }
          final Integer _tmpNextActivityStatus;
          if (_cursor.isNull(_cursorIndexOfNextActivityStatus)) {
            _tmpNextActivityStatus = null;
          } else {
            _tmpNextActivityStatus = _cursor.getInt(_cursorIndexOfNextActivityStatus);
          }
          final TaskActivityStatus _tmpTaskActivityStatus = TaskActivityStatusConverter.fromInt(_tmpNextActivityStatus);
          final String _tmpStr;
          if (_cursor.isNull(_cursorIndexOfEvidence)) {
            _tmpStr = null;
          } else {
            _tmpStr = _cursor.getString(_cursorIndexOfEvidence);
          }
          final TaskActivityEvidence _tmpTaskActivityEvidence = TaskActivityEvidenceConverter.fromString(_tmpStr);
          final Long _tmpActivityId;
          if (_cursor.isNull(_cursorIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _cursor.getLong(_cursorIndexOfActivityId);
          }
          final boolean _tmpIsPending;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsPending);
          _tmpIsPending = _tmp_1 != 0;
          final TaskActivityEvent _item = new TaskActivityEvent(_tmpId,_tmpRemoteId,_tmpFinishTimestamp,_tmpRemoteActivityId,_tmpTaskActivityStatus,_tmpTaskActivityEvidence,_tmpActivityId,_tmpIsPending);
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
  public List<TaskActivityEvent> selectPendingTaskActivityEvents(final boolean isPending) {
    // Unlike the two-argument overload, this query does not filter by activity, so it returns
    // matching events from every activity, oldest finish timestamp first and NULL timestamps
    // before all others.
    final String _sql = "SELECT * FROM task_activity_event WHERE is_pending = ? ORDER BY finish_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Passing false returns only events written with is_pending 0.
    final int _tmp = isPending ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfFinishTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_timestamp");
        final int _cursorIndexOfRemoteActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_activity_id");
        final int _cursorIndexOfNextActivityStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "next_activity_status");
        final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
        final int _cursorIndexOfActivityId = CursorUtil.getColumnIndexOrThrow(_cursor, "activity_id");
        final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
        // Presized from the cursor's row count, like the other queries.
        final List<TaskActivityEvent> _result = new ArrayList<TaskActivityEvent>(_cursor.getCount());
        while (_cursor.moveToNext()) {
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
          final Long _tmpFinishTimestamp;
          if (_cursor.isNull(_cursorIndexOfFinishTimestamp)) {
            _tmpFinishTimestamp = null;
          } else {
            _tmpFinishTimestamp = _cursor.getLong(_cursorIndexOfFinishTimestamp);
          }
          final Long _tmpRemoteActivityId;
          if (_cursor.isNull(_cursorIndexOfRemoteActivityId)) {
            _tmpRemoteActivityId = null;
          } else {
            _tmpRemoteActivityId = _cursor.getLong(_cursorIndexOfRemoteActivityId);
          }
          final Integer _tmpNextActivityStatus;
          if (_cursor.isNull(_cursorIndexOfNextActivityStatus)) {
            _tmpNextActivityStatus = null;
          } else {
            _tmpNextActivityStatus = _cursor.getInt(_cursorIndexOfNextActivityStatus);
          }
          final TaskActivityStatus _tmpTaskActivityStatus = TaskActivityStatusConverter.fromInt(_tmpNextActivityStatus);
          final String _tmpStr;
          if (_cursor.isNull(_cursorIndexOfEvidence)) {
            _tmpStr = null;
          } else {
            _tmpStr = _cursor.getString(_cursorIndexOfEvidence);
          }
          final TaskActivityEvidence _tmpTaskActivityEvidence = TaskActivityEvidenceConverter.fromString(_tmpStr);
          final Long _tmpActivityId;
          if (_cursor.isNull(_cursorIndexOfActivityId)) {
            _tmpActivityId = null;
          } else {
            _tmpActivityId = _cursor.getLong(_cursorIndexOfActivityId);
          }
          final boolean _tmpIsPending;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsPending);
          _tmpIsPending = _tmp_1 != 0;
          final TaskActivityEvent _item = new TaskActivityEvent(_tmpId,_tmpRemoteId,_tmpFinishTimestamp,_tmpRemoteActivityId,_tmpTaskActivityStatus,_tmpTaskActivityEvidence,_tmpActivityId,_tmpIsPending);
          _result.add(_item);
        }
        // Reached only after every row has been converted; any exception thrown by a converter
        // leaves the transaction unmarked.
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
   * No type-converter instances need to be supplied to this DAO, since the status and evidence
   * converters are called through static methods.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
