/*
 * Keeps Task records in the task table through Room, mapping fourteen columns. The location is
 * stored as text produced by LocationConverter, and three flags are stored as 1 or 0. Adapters
 * built in the constructor insert, delete and update whole records, and four shared statements
 * perform bulk deletes; each write runs in its own transaction that commits only if the statement
 * returns. Reads either take the first matching row or collect every row. The date-window queries
 * and deletes pass their date bounds through SQLite's date(), and the window queries sort by
 * start_timestamp.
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

import com.motorola.ptt.database.converters.LocationConverter;
import com.motorola.ptt.schedule.task.model.Task;
import com.motorola.ptt.schedule.workday.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskDao_Impl implements TaskDao {
  // Database that all adapters, shared statements and queries in this class run against.
  private final RoomDatabase __db;

  // Its statement uses INSERT OR REPLACE, so a task whose id is already stored replaces the
  // existing row with all fourteen new values.
  private final EntityInsertionAdapter<Task> __insertionAdapterOfTask;

  private final EntityDeletionOrUpdateAdapter<Task> __deletionAdapterOfTask;

  // Rewrites every column of the row matched by id; OR ABORT makes a constraint violation throw
  // and undo that one statement.
  private final EntityDeletionOrUpdateAdapter<Task> __updateAdapterOfTask;

  // Shared delete statement keyed on remote_id; it is rebound with the new value on each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTaskByRemoteId;

  // Shared delete statement that compares the stored date text with date() applied to its one
  // argument.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTaskByDate;

  // Shared delete statement for an open date range; both bounds are excluded.
  private final SharedSQLiteStatement __preparedStmtOfDeleteTaskByDateRange;

  // Shared delete statement with no arguments that empties the table.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public TaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTask = new EntityInsertionAdapter<Task>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `task` (`id`,`remote_id`,`title`,`date`,`description`,`location`,`location_tolerance`,`start_timestamp`,`end_timestamp`,`timezone`,`remote_pos_id`,`is_start_location_mandatory`,`is_location_event_enabled`,`is_evidence_mandatory`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Task value) {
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
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDate());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        final String _tmp = LocationConverter.toString(value.getLocation());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getLocationTolerance() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLocationTolerance());
        }
        if (value.getStartTimestamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getStartTimestamp());
        }
        if (value.getEndTimestamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getEndTimestamp());
        }
        if (value.getTimezone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTimezone());
        }
        if (value.getRemotePosId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getRemotePosId());
        }
        final int _tmp_1 = value.isStartLocationMandatory() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2 = value.isLocationEventEnabled() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3 = value.isEvidenceMandatory() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
      }
    };
    this.__deletionAdapterOfTask = new EntityDeletionOrUpdateAdapter<Task>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `task` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Task value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfTask = new EntityDeletionOrUpdateAdapter<Task>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `task` SET `id` = ?,`remote_id` = ?,`title` = ?,`date` = ?,`description` = ?,`location` = ?,`location_tolerance` = ?,`start_timestamp` = ?,`end_timestamp` = ?,`timezone` = ?,`remote_pos_id` = ?,`is_start_location_mandatory` = ?,`is_location_event_enabled` = ?,`is_evidence_mandatory` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Task value) {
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
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDate());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        final String _tmp = LocationConverter.toString(value.getLocation());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
        if (value.getLocationTolerance() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getLocationTolerance());
        }
        if (value.getStartTimestamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getStartTimestamp());
        }
        if (value.getEndTimestamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getEndTimestamp());
        }
        if (value.getTimezone() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTimezone());
        }
        if (value.getRemotePosId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getRemotePosId());
        }
        final int _tmp_1 = value.isStartLocationMandatory() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        final int _tmp_2 = value.isLocationEventEnabled() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        final int _tmp_3 = value.isEvidenceMandatory() ? 1 : 0;
        stmt.bindLong(14, _tmp_3);
        if (value.getId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteTaskByRemoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task WHERE remote_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTaskByDate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // date(?) reduces the argument to SQLite's YYYY-MM-DD text and drops any time part. The
        // stored date column is compared as it is, without date(), so a row matches only when its
        // stored text already has exactly that form.
        final String _query = "DELETE FROM task WHERE date = date(?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteTaskByDateRange = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Strict > and < exclude both bounds. If either argument is NULL or text that date()
        // cannot parse, date() returns NULL and no row is deleted.
        final String _query = "DELETE FROM task WHERE date > date(?) AND date < date(?)";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Task obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfTask.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Task> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfTask.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Task obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTask.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Task> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTask.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Task obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTask.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Task> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTask.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Task select(final long id) {
    final String _sql = "SELECT * FROM task WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column position is looked up by name once, and the lookup throws if the result lacks
      // that column, so the reading code below can use fixed indexes.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timestamp");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfStartLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_start_location_mandatory");
      final int _cursorIndexOfLocationEventEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_event_enabled");
      final int _cursorIndexOfEvidenceMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_evidence_mandatory");
      final Task _result;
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
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // A NULL location column reaches LocationConverter.toLocation as null; what that yields is
        // up to the converter.
        final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp);
        // location_tolerance is read as an int and kept null when the column is NULL, even though
        // the write side binds it with bindLong.
        final Integer _tmpLocationTolerance;
        if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
          _tmpLocationTolerance = null;
        } else {
          _tmpLocationTolerance = _cursor.getInt(_cursorIndexOfLocationTolerance);
        }
        final Long _tmpStartTimestamp;
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
        }
        final Long _tmpEndTimestamp;
        if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
          _tmpEndTimestamp = null;
        } else {
          _tmpEndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
        }
        final String _tmpTimezone;
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _tmpTimezone = null;
        } else {
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        // A flag reads as true for any nonzero stored value, so both 1 and 2 give true and only 0
        // gives false.
        final boolean _tmpStartLocationMandatory = _cursor.getInt(_cursorIndexOfStartLocationMandatory) != 0;
        final boolean _tmpLocationEventEnabled = _cursor.getInt(_cursorIndexOfLocationEventEnabled) != 0;
        final boolean _tmpEvidenceMandatory = _cursor.getInt(_cursorIndexOfEvidenceMandatory) != 0;
        // Filled in through setters with the same fourteen values, in the same order as the
        // columns were read.
        final Task _item = new Task();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTitle(_tmpTitle);
        _item.setDate(_tmpDate);
        _item.setDescription(_tmpDescription);
        _item.setLocation(_tmpLocation);
        _item.setLocationTolerance(_tmpLocationTolerance);
        _item.setStartTimestamp(_tmpStartTimestamp);
        _item.setEndTimestamp(_tmpEndTimestamp);
        _item.setTimezone(_tmpTimezone);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setStartLocationMandatory(_tmpStartLocationMandatory);
        _item.setLocationEventEnabled(_tmpLocationEventEnabled);
        _item.setEvidenceMandatory(_tmpEvidenceMandatory);
        _result = _item;
      } else {
        // No row matched, so the caller receives null rather than an empty Task.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether or not reading succeeded.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Task> selectAll() {
    final String _sql = "SELECT * FROM task";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timestamp");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfStartLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_start_location_mandatory");
      final int _cursorIndexOfLocationEventEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_event_enabled");
      final int _cursorIndexOfEvidenceMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_evidence_mandatory");
      // Pre-sized from the cursor's row count so the list does not grow while it is filled.
      final List<Task> _result = new ArrayList<Task>(_cursor.getCount());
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
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp);
        final Integer _tmpLocationTolerance;
        if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
          _tmpLocationTolerance = null;
        } else {
          _tmpLocationTolerance = _cursor.getInt(_cursorIndexOfLocationTolerance);
        }
        final Long _tmpStartTimestamp;
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
        }
        final Long _tmpEndTimestamp;
        if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
          _tmpEndTimestamp = null;
        } else {
          _tmpEndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
        }
        final String _tmpTimezone;
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _tmpTimezone = null;
        } else {
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final boolean _tmpStartLocationMandatory = _cursor.getInt(_cursorIndexOfStartLocationMandatory) != 0;
        final boolean _tmpLocationEventEnabled = _cursor.getInt(_cursorIndexOfLocationEventEnabled) != 0;
        final boolean _tmpEvidenceMandatory = _cursor.getInt(_cursorIndexOfEvidenceMandatory) != 0;
        final Task _item = new Task();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTitle(_tmpTitle);
        _item.setDate(_tmpDate);
        _item.setDescription(_tmpDescription);
        _item.setLocation(_tmpLocation);
        _item.setLocationTolerance(_tmpLocationTolerance);
        _item.setStartTimestamp(_tmpStartTimestamp);
        _item.setEndTimestamp(_tmpEndTimestamp);
        _item.setTimezone(_tmpTimezone);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setStartLocationMandatory(_tmpStartLocationMandatory);
        _item.setLocationEventEnabled(_tmpLocationEventEnabled);
        _item.setEvidenceMandatory(_tmpEvidenceMandatory);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns tasks whose stored date text is at least date(startDate) and at most date(endDate);
  // both ends are included. A null or unparseable bound turns date() into NULL and gives an empty
  // list. Results come earliest start_timestamp first, and because SQLite sorts NULL before any
  // number, tasks with no start time lead the list.
  @Override
  public List<Task> selectBetween(final String startDate, final String endDate) {
    final String _sql = "SELECT * FROM task WHERE date >= date(?) AND date <= date(?) ORDER BY start_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Slot 1 takes the start bound and slot 2 the end bound, in the order the placeholders appear
    // in the SQL.
    int _argIndex = 1;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 2;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDate);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timestamp");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfStartLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_start_location_mandatory");
      final int _cursorIndexOfLocationEventEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_event_enabled");
      final int _cursorIndexOfEvidenceMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_evidence_mandatory");
      // Pre-sized from the row count that the window query produced.
      final List<Task> _result = new ArrayList<Task>(_cursor.getCount());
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
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // The location text is decoded only after the NULL check, so a NULL location column
        // reaches the converter as null.
        final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp);
        final Integer _tmpLocationTolerance;
        if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
          _tmpLocationTolerance = null;
        } else {
          _tmpLocationTolerance = _cursor.getInt(_cursorIndexOfLocationTolerance);
        }
        final Long _tmpStartTimestamp;
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
        }
        final Long _tmpEndTimestamp;
        if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
          _tmpEndTimestamp = null;
        } else {
          _tmpEndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
        }
        final String _tmpTimezone;
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _tmpTimezone = null;
        } else {
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final boolean _tmpStartLocationMandatory = _cursor.getInt(_cursorIndexOfStartLocationMandatory) != 0;
        final boolean _tmpLocationEventEnabled = _cursor.getInt(_cursorIndexOfLocationEventEnabled) != 0;
        final boolean _tmpEvidenceMandatory = _cursor.getInt(_cursorIndexOfEvidenceMandatory) != 0;
        final Task _item = new Task();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTitle(_tmpTitle);
        _item.setDate(_tmpDate);
        _item.setDescription(_tmpDescription);
        _item.setLocation(_tmpLocation);
        _item.setLocationTolerance(_tmpLocationTolerance);
        _item.setStartTimestamp(_tmpStartTimestamp);
        _item.setEndTimestamp(_tmpEndTimestamp);
        _item.setTimezone(_tmpTimezone);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setStartLocationMandatory(_tmpStartLocationMandatory);
        _item.setLocationEventEnabled(_tmpLocationEventEnabled);
        _item.setEvidenceMandatory(_tmpEvidenceMandatory);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released even when decoding a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Uses the same inclusive date window and start_timestamp order as selectBetween, narrowed to
  // tasks whose remote_pos_id equals posId. posId is a primitive long, so tasks whose
  // remote_pos_id is NULL never match.
  @Override
  public List<Task> selectBetweenDateByPosId(final String startDate, final String endDate, final long posId) {
    final String _sql = "SELECT * FROM task WHERE date >= date(?) AND date <= date(?) AND (remote_pos_id = ?) ORDER BY start_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 2;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDate);
    }
    // posId fills the third placeholder, after the two date bounds.
    _argIndex = 3;
    _statement.bindLong(_argIndex, posId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timestamp");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfStartLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_start_location_mandatory");
      final int _cursorIndexOfLocationEventEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_event_enabled");
      final int _cursorIndexOfEvidenceMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_evidence_mandatory");
      // Holds every matching task in start_timestamp order; no match gives an empty list, never
      // null.
      final List<Task> _result = new ArrayList<Task>(_cursor.getCount());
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
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp);
        final Integer _tmpLocationTolerance;
        if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
          _tmpLocationTolerance = null;
        } else {
          _tmpLocationTolerance = _cursor.getInt(_cursorIndexOfLocationTolerance);
        }
        final Long _tmpStartTimestamp;
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
        }
        final Long _tmpEndTimestamp;
        if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
          _tmpEndTimestamp = null;
        } else {
          _tmpEndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
        }
        final String _tmpTimezone;
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _tmpTimezone = null;
        } else {
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        // A flag is true for any nonzero stored value and false only for 0.
        final boolean _tmpStartLocationMandatory = _cursor.getInt(_cursorIndexOfStartLocationMandatory) != 0;
        final boolean _tmpLocationEventEnabled = _cursor.getInt(_cursorIndexOfLocationEventEnabled) != 0;
        final boolean _tmpEvidenceMandatory = _cursor.getInt(_cursorIndexOfEvidenceMandatory) != 0;
        final Task _item = new Task();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTitle(_tmpTitle);
        _item.setDate(_tmpDate);
        _item.setDescription(_tmpDescription);
        _item.setLocation(_tmpLocation);
        _item.setLocationTolerance(_tmpLocationTolerance);
        _item.setStartTimestamp(_tmpStartTimestamp);
        _item.setEndTimestamp(_tmpEndTimestamp);
        _item.setTimezone(_tmpTimezone);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setStartLocationMandatory(_tmpStartLocationMandatory);
        _item.setLocationEventEnabled(_tmpLocationEventEnabled);
        _item.setEvidenceMandatory(_tmpEvidenceMandatory);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns only the earliest-starting task inside the inclusive window whose remote_id matches,
  // or null if there is none. If several tasks share that remote_id within the window, all but the
  // first by start_timestamp are ignored, and a task with a NULL start_timestamp would come first.
  @Override
  public Task selectBetweenDateByRemoteId(final String startDate, final String endDate, final long remoteId) {
    final String _sql = "SELECT * FROM task WHERE date >= date(?) AND date <= date(?) AND remote_id = ? ORDER BY start_timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, startDate);
    }
    _argIndex = 2;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, endDate);
    }
    // remoteId fills the third placeholder; the two date bounds come before it, in the same order
    // as in the SQL.
    _argIndex = 3;
    _statement.bindLong(_argIndex, remoteId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timestamp");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
      final int _cursorIndexOfStartLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_start_location_mandatory");
      final int _cursorIndexOfLocationEventEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_event_enabled");
      final int _cursorIndexOfEvidenceMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_evidence_mandatory");
      final Task _result;
      // Only the first row in start_timestamp order is read.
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
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp);
        final Integer _tmpLocationTolerance;
        if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
          _tmpLocationTolerance = null;
        } else {
          _tmpLocationTolerance = _cursor.getInt(_cursorIndexOfLocationTolerance);
        }
        final Long _tmpStartTimestamp;
        if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
          _tmpStartTimestamp = null;
        } else {
          _tmpStartTimestamp = _cursor.getLong(_cursorIndexOfStartTimestamp);
        }
        final Long _tmpEndTimestamp;
        if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
          _tmpEndTimestamp = null;
        } else {
          _tmpEndTimestamp = _cursor.getLong(_cursorIndexOfEndTimestamp);
        }
        final String _tmpTimezone;
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _tmpTimezone = null;
        } else {
          _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        final Long _tmpRemotePosId;
        if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
          _tmpRemotePosId = null;
        } else {
          _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
        }
        final boolean _tmpStartLocationMandatory = _cursor.getInt(_cursorIndexOfStartLocationMandatory) != 0;
        final boolean _tmpLocationEventEnabled = _cursor.getInt(_cursorIndexOfLocationEventEnabled) != 0;
        final boolean _tmpEvidenceMandatory = _cursor.getInt(_cursorIndexOfEvidenceMandatory) != 0;
        final Task _item = new Task();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setTitle(_tmpTitle);
        _item.setDate(_tmpDate);
        _item.setDescription(_tmpDescription);
        _item.setLocation(_tmpLocation);
        _item.setLocationTolerance(_tmpLocationTolerance);
        _item.setStartTimestamp(_tmpStartTimestamp);
        _item.setEndTimestamp(_tmpEndTimestamp);
        _item.setTimezone(_tmpTimezone);
        _item.setRemotePosId(_tmpRemotePosId);
        _item.setStartLocationMandatory(_tmpStartLocationMandatory);
        _item.setLocationEventEnabled(_tmpLocationEventEnabled);
        _item.setEvidenceMandatory(_tmpEvidenceMandatory);
        _result = _item;
      } else {
        // No task in the window had this remote_id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteTaskByRemoteId(final long remoteId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTaskByRemoteId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, remoteId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTaskByRemoteId.release(_stmt);
    }
  }

  @Override
  public int deleteTaskByDate(final String date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTaskByDate.acquire();
    int _argIndex = 1;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTaskByDate.release(_stmt);
    }
  }

  @Override
  public int deleteTaskByDateRange(final String startDate, final String endDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTaskByDateRange.acquire();
    int _argIndex = 1;
    if (startDate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, startDate);
    }
    _argIndex = 2;
    if (endDate == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, endDate);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTaskByDateRange.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Lists no converter classes; LocationConverter is reached only through static calls.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
