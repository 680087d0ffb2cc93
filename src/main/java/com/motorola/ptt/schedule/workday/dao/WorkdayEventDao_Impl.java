/*
 * Stores and reads WorkdayEvent rows in the workday_event table through Room. Writes go through an
 * insertion, a deletion and an update adapter built in the constructor, each binding the nine
 * columns, or only the id, in a fixed positional order, with the location turned into text by
 * LocationConverter and the pending flag into 1 or 0. Reads run SELECT * queries, resolve each
 * column index by name once, then rebuild one WorkdayEvent per row by reversing those same
 * conversions. The write methods wrap their work in a transaction that rolls back on an exception.
 * One query returns LiveData that reruns whenever the table changes; the others return a list at
 * once.
 */
package com.motorola.ptt.schedule.workday.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.database.converters.LocationConverter;
import com.motorola.ptt.schedule.workday.model.Location;
import com.motorola.ptt.schedule.workday.model.WorkdayEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkdayEventDao_Impl implements WorkdayEventDao {
  // Database shared by every adapter, statement and query below; write methods open and end their
  // own transactions on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WorkdayEvent> __insertionAdapterOfWorkdayEvent;

  private final EntityDeletionOrUpdateAdapter<WorkdayEvent> __deletionAdapterOfWorkdayEvent;

  private final EntityDeletionOrUpdateAdapter<WorkdayEvent> __updateAdapterOfWorkdayEvent;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public WorkdayEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Because the insert uses OR REPLACE, inserting an event whose id already exists replaces the
    // whole stored row instead of failing on the key.
    this.__insertionAdapterOfWorkdayEvent = new EntityInsertionAdapter<WorkdayEvent>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `workday_event` (`id`,`category`,`timestamp`,`location`,`workday_id`,`notes`,`offset`,`evidence_path`,`is_pending`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkdayEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCategory() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCategory());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTimestamp());
        }
        // The location is stored as the text LocationConverter.toString produces; when that result
        // is null the column gets SQL NULL.
        final String _tmp = LocationConverter.toString(value.getLocation());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getWorkdayId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getWorkdayId());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNotes());
        }
        if (value.getOffset() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getOffset());
        }
        if (value.getEvidencePath() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEvidencePath());
        }
        // is_pending is bound with no null check: true is stored as 1 and false as 0, the same
        // encoding selectPendingWorkdayEvents queries with.
        final int _tmp_1 = value.isPending() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
      }
    };
    this.__deletionAdapterOfWorkdayEvent = new EntityDeletionOrUpdateAdapter<WorkdayEvent>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `workday_event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkdayEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfWorkdayEvent = new EntityDeletionOrUpdateAdapter<WorkdayEvent>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw from this statement, which skips
        // setTransactionSuccessful in the calling method and rolls the transaction back.
        return "UPDATE OR ABORT `workday_event` SET `id` = ?,`category` = ?,`timestamp` = ?,`location` = ?,`workday_id` = ?,`notes` = ?,`offset` = ?,`evidence_path` = ?,`is_pending` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WorkdayEvent value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCategory() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCategory());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getTimestamp());
        }
        // Must use the same conversion as the insert adapter so that toLocation can read the value
        // back.
        final String _tmp = LocationConverter.toString(value.getLocation());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getWorkdayId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getWorkdayId());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getNotes());
        }
        if (value.getOffset() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getOffset());
        }
        if (value.getEvidencePath() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEvidencePath());
        }
        final int _tmp_1 = value.isPending() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getId());
        }
      }
    };
    // Reusable statement with no parameters; clearTable borrows it with acquire and must return it
    // with release.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM workday_event";
        return _query;
      }
    };
  }

  @Override
  public long insert(final WorkdayEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replacing row.
      long _result = __insertionAdapterOfWorkdayEvent.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends WorkdayEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All events go in one transaction, so a failure partway leaves none of them stored; the
      // returned ids follow the order of objs.
      List<Long> _result = __insertionAdapterOfWorkdayEvent.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final WorkdayEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows affected, which this method does not pass on.
      __deletionAdapterOfWorkdayEvent.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends WorkdayEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each event is deleted by its own id, all within the same transaction.
      __deletionAdapterOfWorkdayEvent.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final WorkdayEvent obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Writes every column of the stored row from obj, so a field left null on obj clears that
      // column.
      __updateAdapterOfWorkdayEvent.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends WorkdayEvent> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each event is updated by its own id; a failure on any of them rolls back every update in
      // the list.
      __updateAdapterOfWorkdayEvent.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WorkdayEvent> selectAll() {
    final String _sql = "SELECT * FROM workday_event ORDER BY workday_id DESC";
    // A pooled query with no parameters; it is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once before the loop, so the mapping does not depend
      // on the column order of SELECT *; a missing column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfWorkdayId = CursorUtil.getColumnIndexOrThrow(_cursor, "workday_id");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "offset");
      final int _cursorIndexOfEvidencePath = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_path");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      // Presized to the row count so the list does not grow while rows are added.
      final List<WorkdayEvent> _result = new ArrayList<WorkdayEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        // Each nullable number is checked with isNull first, because getLong and getInt return a
        // primitive and cannot report NULL; a NULL column leaves the field null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCategory;
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _tmpCategory = null;
        } else {
          _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        }
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        // The stored text is turned back into a Location by LocationConverter.toLocation, the
        // reverse of the toString call in the adapters.
        final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp);
        final Long _tmpWorkdayId;
        if (_cursor.isNull(_cursorIndexOfWorkdayId)) {
          _tmpWorkdayId = null;
        } else {
          _tmpWorkdayId = _cursor.getLong(_cursorIndexOfWorkdayId);
        }
        final String _tmpNotes;
        if (_cursor.isNull(_cursorIndexOfNotes)) {
          _tmpNotes = null;
        } else {
          _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        }
        final Integer _tmpOffset;
        if (_cursor.isNull(_cursorIndexOfOffset)) {
          _tmpOffset = null;
        } else {
          _tmpOffset = _cursor.getInt(_cursorIndexOfOffset);
        }
        final String _tmpEvidencePath;
        if (_cursor.isNull(_cursorIndexOfEvidencePath)) {
          _tmpEvidencePath = null;
        } else {
          _tmpEvidencePath = _cursor.getString(_cursorIndexOfEvidencePath);
        }
        // Any nonzero value reads as true, for example a stored 1 gives true and 0 gives false.
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        // Each row becomes a new entity filled through its setters, one per column read above.
        final WorkdayEvent _item = new WorkdayEvent();
        _item.setId(_tmpId);
        _item.setCategory(_tmpCategory);
        _item.setTimestamp(_tmpTimestamp);
        _item.setLocation(_tmpLocation);
        _item.setWorkdayId(_tmpWorkdayId);
        _item.setNotes(_tmpNotes);
        _item.setOffset(_tmpOffset);
        _item.setEvidencePath(_tmpEvidencePath);
        _item.setPending(_tmpPending);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to its pool even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the statement is
    // handed back even when the delete throws.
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
  public LiveData<List<WorkdayEvent>> select(final Long workdayId) {
    final String _sql = "SELECT * FROM workday_event WHERE workday_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (workdayId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, workdayId);
    }
    // The LiveData tracks the workday_event table, so any write to it makes Room rerun the
    // callable; false runs that callable outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"workday_event"}, false, new Callable<List<WorkdayEvent>>() {
      @Override
      public List<WorkdayEvent> call() throws Exception {
        // Runs on each recomputation rather than when select is called, so a failure here surfaces
        // then and not at the call site.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfWorkdayId = CursorUtil.getColumnIndexOrThrow(_cursor, "workday_id");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "offset");
          final int _cursorIndexOfEvidencePath = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_path");
          final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
          final List<WorkdayEvent> _result = new ArrayList<WorkdayEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final Integer _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
            }
            final Long _tmpTimestamp;
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _tmpTimestamp = null;
            } else {
              _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
            final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
            final Location _tmpLocation = LocationConverter.toLocation(_tmp);
            final Long _tmpWorkdayId;
            if (_cursor.isNull(_cursorIndexOfWorkdayId)) {
              _tmpWorkdayId = null;
            } else {
              _tmpWorkdayId = _cursor.getLong(_cursorIndexOfWorkdayId);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final Integer _tmpOffset;
            if (_cursor.isNull(_cursorIndexOfOffset)) {
              _tmpOffset = null;
            } else {
              _tmpOffset = _cursor.getInt(_cursorIndexOfOffset);
            }
            final String _tmpEvidencePath;
            if (_cursor.isNull(_cursorIndexOfEvidencePath)) {
              _tmpEvidencePath = null;
            } else {
              _tmpEvidencePath = _cursor.getString(_cursorIndexOfEvidencePath);
            }
            final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
            final WorkdayEvent _item = new WorkdayEvent();
            _item.setId(_tmpId);
            _item.setCategory(_tmpCategory);
            _item.setTimestamp(_tmpTimestamp);
            _item.setLocation(_tmpLocation);
            _item.setWorkdayId(_tmpWorkdayId);
            _item.setNotes(_tmpNotes);
            _item.setOffset(_tmpOffset);
            _item.setEvidencePath(_tmpEvidencePath);
            _item.setPending(_tmpPending);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the query must stay usable for later recomputations.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<WorkdayEvent> selectByWorkday(final Long workdayId) {
    final String _sql = "SELECT * FROM workday_event WHERE workday_id = ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (workdayId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, workdayId);
    }
    // The check comes after binding but before the query runs, so a call from a suspending
    // transaction throws before any cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfWorkdayId = CursorUtil.getColumnIndexOrThrow(_cursor, "workday_id");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "offset");
      final int _cursorIndexOfEvidencePath = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_path");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      // Presized to the row count so the list does not grow while rows are added.
      final List<WorkdayEvent> _result = new ArrayList<WorkdayEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCategory;
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _tmpCategory = null;
        } else {
          _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        }
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp);
        final Long _tmpWorkdayId;
        if (_cursor.isNull(_cursorIndexOfWorkdayId)) {
          _tmpWorkdayId = null;
        } else {
          _tmpWorkdayId = _cursor.getLong(_cursorIndexOfWorkdayId);
        }
        final String _tmpNotes;
        if (_cursor.isNull(_cursorIndexOfNotes)) {
          _tmpNotes = null;
        } else {
          _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        }
        final Integer _tmpOffset;
        if (_cursor.isNull(_cursorIndexOfOffset)) {
          _tmpOffset = null;
        } else {
          _tmpOffset = _cursor.getInt(_cursorIndexOfOffset);
        }
        final String _tmpEvidencePath;
        if (_cursor.isNull(_cursorIndexOfEvidencePath)) {
          _tmpEvidencePath = null;
        } else {
          _tmpEvidencePath = _cursor.getString(_cursorIndexOfEvidencePath);
        }
        // Any nonzero value reads as true, for example a stored 1 gives true.
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        final WorkdayEvent _item = new WorkdayEvent();
        _item.setId(_tmpId);
        _item.setCategory(_tmpCategory);
        _item.setTimestamp(_tmpTimestamp);
        _item.setLocation(_tmpLocation);
        _item.setWorkdayId(_tmpWorkdayId);
        _item.setNotes(_tmpNotes);
        _item.setOffset(_tmpOffset);
        _item.setEvidencePath(_tmpEvidencePath);
        _item.setPending(_tmpPending);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the query returned to its pool even if mapping a row throws.
      _statement.release();
    }
  }

  @Override
  public List<WorkdayEvent> selectPendingWorkdayEvents(final boolean pending) {
    final String _sql = "SELECT * FROM workday_event WHERE is_pending = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The flag becomes 1 or 0, the same encoding the adapters write, so true matches rows stored
    // as 1 and false matches rows stored as 0.
    final int _tmp = pending ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfWorkdayId = CursorUtil.getColumnIndexOrThrow(_cursor, "workday_id");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfOffset = CursorUtil.getColumnIndexOrThrow(_cursor, "offset");
      final int _cursorIndexOfEvidencePath = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_path");
      final int _cursorIndexOfPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pending");
      // Presized to the row count so the list does not grow while rows are added.
      final List<WorkdayEvent> _result = new ArrayList<WorkdayEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Integer _tmpCategory;
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _tmpCategory = null;
        } else {
          _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
        }
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        final Location _tmpLocation = LocationConverter.toLocation(_tmp_1);
        final Long _tmpWorkdayId;
        if (_cursor.isNull(_cursorIndexOfWorkdayId)) {
          _tmpWorkdayId = null;
        } else {
          _tmpWorkdayId = _cursor.getLong(_cursorIndexOfWorkdayId);
        }
        final String _tmpNotes;
        if (_cursor.isNull(_cursorIndexOfNotes)) {
          _tmpNotes = null;
        } else {
          _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        }
        final Integer _tmpOffset;
        if (_cursor.isNull(_cursorIndexOfOffset)) {
          _tmpOffset = null;
        } else {
          _tmpOffset = _cursor.getInt(_cursorIndexOfOffset);
        }
        final String _tmpEvidencePath;
        if (_cursor.isNull(_cursorIndexOfEvidencePath)) {
          _tmpEvidencePath = null;
        } else {
          _tmpEvidencePath = _cursor.getString(_cursorIndexOfEvidencePath);
        }
        // Any nonzero value reads as true, so every row this query returns for true maps back to a
        // pending event.
        final boolean _tmpPending = _cursor.getInt(_cursorIndexOfPending) != 0;
        final WorkdayEvent _item = new WorkdayEvent();
        _item.setId(_tmpId);
        _item.setCategory(_tmpCategory);
        _item.setTimestamp(_tmpTimestamp);
        _item.setLocation(_tmpLocation);
        _item.setWorkdayId(_tmpWorkdayId);
        _item.setNotes(_tmpNotes);
        _item.setOffset(_tmpOffset);
        _item.setEvidencePath(_tmpEvidencePath);
        _item.setPending(_tmpPending);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The cursor is closed and the query returned to its pool even if mapping a row throws.
      _statement.release();
    }
  }

  // Returns an empty list; LocationConverter is used here only through static calls.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
