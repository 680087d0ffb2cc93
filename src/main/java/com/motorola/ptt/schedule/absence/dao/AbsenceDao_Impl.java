/*
 * Stores and reads Absence records in the absence table of a Room database, mapping each of its
 * eight columns to one Absence field. The constructor builds an insert adapter, a delete adapter
 * and an update adapter, plus two reusable delete statements, all bound to the same database. Each
 * write method runs its adapter or statement inside a transaction that is committed only if the
 * statement returns without throwing. The two queries bind their date strings and read the cursor
 * row by row into new Absence objects, and they close the cursor and release the pooled query in a
 * finally block.
 */
package com.motorola.ptt.schedule.absence.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.absence.model.Absence;
import com.motorola.ptt.schedule.absence.model.AbsenceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AbsenceDao_Impl implements AbsenceDao {
  // Database that every adapter and statement below is bound to; each transaction in this class
  // begins and ends on it.
  private final RoomDatabase __db;

  // Its statement uses INSERT OR REPLACE, so an absence whose id or other unique value is already
  // stored overwrites that row instead of raising a conflict error.
  private final EntityInsertionAdapter<Absence> __insertionAdapterOfAbsence;

  // Matches rows by id alone; no other column takes part in the delete.
  private final EntityDeletionOrUpdateAdapter<Absence> __deletionAdapterOfAbsence;

  // Rewrites a whole row matched by id; OR ABORT makes a constraint violation throw and undo only
  // that statement's changes.
  private final EntityDeletionOrUpdateAdapter<Absence> __updateAdapterOfAbsence;

  // Compiled once and reused across calls through acquire and release, since the SQL never changes
  // and has no arguments.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  // One argument, remote_id; it is bound again on every call because the statement object is
  // shared between calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByRemoteId;

  public AbsenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAbsence = new EntityInsertionAdapter<Absence>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `absence` (`id`,`remote_id`,`description`,`type`,`date`,`start_timestamp`,`end_timestamp`,`timezone`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Absence value) {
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
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        final String _tmp = AbsenceType.Converter.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDate());
        }
        if (value.getStartTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getStartTimestamp());
        }
        if (value.getEndTimestamp() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getEndTimestamp());
        }
        if (value.getTimezone() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTimezone());
        }
      }
    };
    this.__deletionAdapterOfAbsence = new EntityDeletionOrUpdateAdapter<Absence>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `absence` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Absence value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfAbsence = new EntityDeletionOrUpdateAdapter<Absence>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `absence` SET `id` = ?,`remote_id` = ?,`description` = ?,`type` = ?,`date` = ?,`start_timestamp` = ?,`end_timestamp` = ?,`timezone` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Absence value) {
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
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        final String _tmp = AbsenceType.Converter.toString(value.getType());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDate());
        }
        if (value.getStartTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getStartTimestamp());
        }
        if (value.getEndTimestamp() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getEndTimestamp());
        }
        if (value.getTimezone() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTimezone());
        }
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM absence";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByRemoteId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM absence WHERE remote_id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Absence obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAbsence.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Absence> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfAbsence.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Absence obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAbsence.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Absence> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAbsence.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Absence obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAbsence.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Absence> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAbsence.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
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

  @Override
  public List<Absence> deleteBefore(final String date) {
    final String _sql = "SELECT * FROM absence WHERE date < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before any row is read. Each lookup throws if the
      // result has no column of that name.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timestamp");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      // Pre-sized from the cursor's row count so the list does not have to grow while it fills.
      final List<Absence> _result = new ArrayList<Absence>(_cursor.getCount());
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
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // The type is read as text, or as null for a NULL column, and decoded by
        // AbsenceType.Converter, which decides what null or unrecognised text becomes.
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final AbsenceType _tmpType = AbsenceType.Converter.toAbsenceType(_tmp);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        // Every row yields a fresh Absence, built through the eight-argument constructor with the
        // values in column order.
        final Absence _item = new Absence(_tmpId,_tmpRemoteId,_tmpDescription,_tmpType,_tmpDate,_tmpStartTimestamp,_tmpEndTimestamp,_tmpTimezone);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when reading throws, so the cursor is closed and the pooled query object is
      // returned either way.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByRemoteId(final long remoteId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByRemoteId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, remoteId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByRemoteId.release(_stmt);
    }
  }

  @Override
  public List<Absence> selectByRange(final String startDate, final String endDate) {
    final String _sql = "SELECT * FROM absence WHERE date >= ? AND date <= ? ORDER BY date";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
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
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "start_timestamp");
      final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "end_timestamp");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final List<Absence> _result = new ArrayList<Absence>(_cursor.getCount());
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
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final AbsenceType _tmpType = AbsenceType.Converter.toAbsenceType(_tmp);
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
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
        final Absence _item = new Absence(_tmpId,_tmpRemoteId,_tmpDescription,_tmpType,_tmpDate,_tmpStartTimestamp,_tmpEndTimestamp,_tmpTimezone);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists no converter classes; every conversion in this class is done through static calls on
  // AbsenceType.Converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
