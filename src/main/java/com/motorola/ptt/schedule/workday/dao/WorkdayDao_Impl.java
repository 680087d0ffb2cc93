/*
 * Stores and loads Workday objects in the SQLite table `workday` through Room, mapping each object
 * field to one column and back. The constructor builds the write helpers once: an
 * insert-or-replace adapter, a delete adapter keyed by id, an update adapter keyed by id, and two
 * shared DELETE statements that later methods reuse. Every public DAO method first checks that it
 * is not inside a suspending transaction and then does its work inside a database transaction that
 * is marked successful only after the statement or query completes. If anything throws before that
 * mark, the transaction is rolled back. Read methods bind their arguments to a pooled query, look
 * up column positions by name, and build one Workday per cursor row. Along the way they turn SQL
 * NULL into Java null and stored integers back into booleans.
 */
package com.motorola.ptt.schedule.workday.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.workday.model.Workday;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements WorkdayDao against the single RoomDatabase passed to the constructor. The class keeps
 * only final references to that database and to statement helpers built from it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WorkdayDao_Impl implements WorkdayDao {
  // The database used to begin, mark and end every transaction and to run every query. Every
  // adapter and shared statement below is built against this same instance.
  private final RoomDatabase database;

  // Writes all 16 columns with INSERT OR REPLACE. Inserting a Workday whose key collides with an
  // existing row replaces that row instead of failing with a constraint error.
  private final EntityInsertionAdapter<Workday> insertionAdapter;

  // Deletes one row matched by id. It binds only the id, so all other fields of the passed object
  // are ignored.
  private final EntityDeletionOrUpdateAdapter<Workday> deletionAdapter;

  // Rewrites every column of the row whose id matches. It binds 16 new values plus the id a second
  // time as the WHERE key, 17 parameters in all.
  private final EntityDeletionOrUpdateAdapter<Workday> updateAdapter;

  // Reusable statement that empties the whole table. It is acquired and released around each
  // clearTable call.
  private final SharedSQLiteStatement clearTableStatement;

  // Reusable statement that deletes rows by exact date text. It is acquired, bound and released on
  // each deleteWorkdayByDate call.
  private final SharedSQLiteStatement deleteByDateStatement;

  // Builds each statement helper from the given database. No SQL runs here; the statements only
  // run when the DAO methods call them.
  public WorkdayDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Workday>(database) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes used in bind below: id is 1, date is 2, and
        // so on up to timezone at 16. Adding or reordering a column means changing both places
        // together.
        return "INSERT OR REPLACE INTO `workday` (`id`,`date`,`start_time`,`start_time_tolerance`,`end_time`,`end_time_tolerance`,`start_interval`,`end_interval`,`interval`,`location`,`location_tolerance`,`evidence_support`,`is_location_mandatory`,`is_recurrent`,`remote_id`,`timezone`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Workday value) {
        // Each nullable field gets an explicit NULL branch. Passing a null boxed Long straight to
        // bindLong would throw while unboxing, so an absent value is stored as SQL NULL instead.
        if ((value.getId() == null)) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // Date is bound as text. The later date lookups and range queries compare against this
        // exact string.
        if ((value.getDate() == null)) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDate());
        }
        // Start and end times and both interval bounds are written with bindLong. The tolerances
        // and interval are also written with bindLong, even though the read path loads them back
        // as Integer.
        if ((value.getStartTime() == null)) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getStartTime());
        }
        if ((value.getStartTimeTolerance() == null)) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getStartTimeTolerance());
        }
        if ((value.getEndTime() == null)) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getEndTime());
        }
        if ((value.getEndTimeTolerance() == null)) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndTimeTolerance());
        }
        if ((value.getStartInterval() == null)) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartInterval());
        }
        if ((value.getEndInterval() == null)) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEndInterval());
        }
        if ((value.getInterval() == null)) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getInterval());
        }
        if ((value.getLocation() == null)) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLocation());
        }
        if ((value.getLocationTolerance() == null)) {
          stmt.bindNull(11);
        } else {
          // Location tolerance is the only floating-point column and is bound as a double.
          stmt.bindDouble(11, value.getLocationTolerance());
        }
        final int _tmp;
        // Evidence support and location-mandatory have no NULL branch and are always written as a
        // number: true binds 1 and false binds 0.
        _tmp = value.getEvidenceSupport() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isLocationMandatory() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        final Integer _tmp_2;
        // Recurrence has three states: null is stored as NULL, true as 1 and false as 0. The read
        // path reverses exactly this mapping.
        if (value.isRecurrent() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.isRecurrent() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_2);
        }
        // Remote id and timezone are optional and follow the same rule of writing NULL when
        // absent.
        if ((value.getRemoteId() == null)) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getRemoteId());
        }
        if ((value.getTimezone() == null)) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTimezone());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Workday>(database) {
      @Override
      public String createQuery() {
        // Deletes only the row with this id. A Workday whose row is already gone deletes nothing
        // and raises no error.
        return "DELETE FROM `workday` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Workday value) {
        // A null id binds NULL, and `id = NULL` is never true in SQL. Deleting a Workday that has
        // no id therefore removes no row.
        if ((value.getId() == null)) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Workday>(database) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint conflict aborts this statement and throws. The caller's
        // transaction is then never marked successful, so the whole batch rolls back. Setting `id`
        // to the same value it is matched on leaves the key unchanged.
        return "UPDATE OR ABORT `workday` SET `id` = ?,`date` = ?,`start_time` = ?,`start_time_tolerance` = ?,`end_time` = ?,`end_time_tolerance` = ?,`start_interval` = ?,`end_interval` = ?,`interval` = ?,`location` = ?,`location_tolerance` = ?,`evidence_support` = ?,`is_location_mandatory` = ?,`is_recurrent` = ?,`remote_id` = ?,`timezone` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Workday value) {
        if ((value.getId() == null)) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if ((value.getDate() == null)) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDate());
        }
        if ((value.getStartTime() == null)) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getStartTime());
        }
        if ((value.getStartTimeTolerance() == null)) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getStartTimeTolerance());
        }
        if ((value.getEndTime() == null)) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getEndTime());
        }
        if ((value.getEndTimeTolerance() == null)) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndTimeTolerance());
        }
        if ((value.getStartInterval() == null)) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getStartInterval());
        }
        if ((value.getEndInterval() == null)) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getEndInterval());
        }
        if ((value.getInterval() == null)) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getInterval());
        }
        if ((value.getLocation() == null)) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getLocation());
        }
        if ((value.getLocationTolerance() == null)) {
          stmt.bindNull(11);
        } else {
          stmt.bindDouble(11, value.getLocationTolerance());
        }
        final int _tmp;
        _tmp = value.getEvidenceSupport() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isLocationMandatory() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        final Integer _tmp_2;
        if (value.isRecurrent() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.isRecurrent() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_2);
        }
        if ((value.getRemoteId() == null)) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getRemoteId());
        }
        if ((value.getTimezone() == null)) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTimezone());
        }
        // Parameter 17 is the WHERE key and comes from the same getId as parameter 1. An update
        // can therefore never move a row to a new id, and a Workday with a null id matches no row.
        if ((value.getId() == null)) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getId());
        }
      }
    };
    this.clearTableStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        final String _query = "DELETE FROM workday";
        return _query;
      }
    };
    this.deleteByDateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Matches on exact text equality, so two date strings that mean the same day but are
        // written differently do not match each other.
        final String _query = "DELETE FROM workday WHERE date = ?";
        return _query;
      }
    };
  }

  // Returns the row id SQLite reports for the inserted or replacing row. The whole write runs in
  // its own transaction.
  @Override
  public long insert(final Workday t) {
    // Room uses this check to reject a blocking DAO call made from inside a suspending
    // transaction. The check comes before beginTransaction so that no transaction is left open
    // when it fails.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      long _result = this.insertionAdapter.insertAndReturnId(t);
      // The transaction is marked successful only after the insert returns. If insertAndReturnId
      // throws, endTransaction in the finally block rolls the write back.
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  // Inserts the whole list in one transaction, so either every row is committed or none is. The
  // returned ids follow the order of the input list.
  @Override
  public List<Long> insert(final List<? extends Workday> t) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      List<Long> _result = this.insertionAdapter.insertAndReturnIdsList(t);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  // Runs the id-keyed DELETE for one object. The row count reported by the adapter is not passed
  // back to the caller.
  @Override
  public void delete(final Workday t) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.deletionAdapter.handle(t);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Deletes every listed object inside one transaction. A failure partway through rolls back the
  // rows already deleted in this call.
  @Override
  public void delete(final List<? extends Workday> t) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.deletionAdapter.handleMultiple(t);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Rewrites the stored row whose id equals the object's id. If no row matches, nothing changes
  // and no error is raised.
  @Override
  public void update(final Workday t) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.updateAdapter.handle(t);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Applies each update in list order within one transaction. An OR ABORT conflict on any element
  // undoes the earlier updates in the same call.
  @Override
  public void update(final List<? extends Workday> t) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.updateAdapter.handleMultiple(t);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  // Removes all rows in one transaction. The shared statement is acquired before the transaction
  // begins and released after it ends.
  @Override
  public void clearTable() {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.clearTableStatement.acquire();
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      // Releasing in the finally block returns the statement to its shared holder even when the
      // delete throws, so later calls can reuse it.
      this.clearTableStatement.release(_stmt);
    }
  }

  // Returns the number of rows deleted, for example 2 when two rows hold the given date and 0 when
  // none do. A null date binds NULL, which equals nothing, so it also returns 0.
  @Override
  public int deleteWorkdayByDate(final String date) {
    this.database.assertNotSuspendingTransaction();
    // The date is bound onto the acquired shared statement before the transaction begins. Each
    // call rebinds index 1, so no value carries over from the previous call.
    final SupportSQLiteStatement _stmt = this.deleteByDateStatement.acquire();
    int _argIndex = 1;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    this.database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
      // The statement is released after endTransaction, on both the success and the failure path.
      this.deleteByDateStatement.release(_stmt);
    }
  }

  // Looks up one Workday by id inside a transaction. It returns null when no row has that id.
  @Override
  public Workday select(final long id) {
    final String _sql = "SELECT * FROM workday WHERE id = ?";
    // Takes a pooled query with one argument slot. It must be released exactly once, which the
    // inner finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Runs the bound query against this database and returns a cursor. The cursor must be closed
      // before the transaction ends.
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
        // Column positions are resolved once by name before any row is read. If a column is
        // missing from the result, the lookup throws here instead of returning a wrong value
        // later.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
        final int _cursorIndexOfStartTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time_tolerance");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
        final int _cursorIndexOfEndTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time_tolerance");
        final int _cursorIndexOfStartInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "start_interval");
        final int _cursorIndexOfEndInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "end_interval");
        final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
        final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
        final int _cursorIndexOfEvidenceSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_support");
        final int _cursorIndexOfIsLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_mandatory");
        final int _cursorIndexOfRecurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recurrent");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final Workday _result;
        // moveToFirst returns false on an empty result, which leads to the null return below. Only
        // the first row is turned into a Workday.
        if(_cursor.moveToFirst()) {
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
          }
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          // Start time tolerance, end time tolerance and interval are read as Integer, while the
          // times and interval bounds are read as Long. These types must match the parameter types
          // of the Workday constructor.
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          // A NULL location tolerance stays null rather than becoming 0.0, so an absent tolerance
          // and a zero tolerance remain distinct values.
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false. This
          // mirrors the 1/0 the write adapters bind for these two flags.
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          final Boolean _tmpRecurrent;
          final Integer _tmp_2;
          // Recurrence is decoded in two steps: NULL becomes null, and otherwise a nonzero number
          // becomes true. For example, a stored 0 reads back as false, not null.
          if (_cursor.isNull(_cursorIndexOfRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecurrent);
          }
          if (_tmp_2 == null) {
            _tmpRecurrent = null;
          } else {
            _tmpRecurrent = _tmp_2 != 0;
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          if (_cursor.isNull(_cursorIndexOfTimezone)) {
            _tmpTimezone = null;
          } else {
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          }
          // The arguments follow the column order used on write. Swapping two values of the same
          // type, such as the two tolerances, would still compile but would store the data in the
          // wrong fields.
          _result = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpRecurrent,_tmpRemoteId,_tmpTimezone);
        } else {
          _result = null;
        }
        // A read-only query still marks its transaction successful so that endTransaction finishes
        // normally instead of rolling back.
        this.database.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the pooled query released before the outer finally block ends
        // the transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.database.endTransaction();
    }
  }

  // Looks up a Workday by exact date text. A null date binds NULL and matches nothing, so the
  // method returns null.
  @Override
  public Workday select(final String date) {
    final String _sql = "SELECT * FROM workday WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
        // Uses the same name-based column lookup and row decoding as the id lookup above.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
        final int _cursorIndexOfStartTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time_tolerance");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
        final int _cursorIndexOfEndTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time_tolerance");
        final int _cursorIndexOfStartInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "start_interval");
        final int _cursorIndexOfEndInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "end_interval");
        final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
        final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
        final int _cursorIndexOfEvidenceSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_support");
        final int _cursorIndexOfIsLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_mandatory");
        final int _cursorIndexOfRecurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recurrent");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final Workday _result;
        // If several rows share the date, only the first row the cursor yields is returned.
        // Without an ORDER BY clause, which row comes first is not fixed.
        if(_cursor.moveToFirst()) {
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
          }
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          final Boolean _tmpRecurrent;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecurrent);
          }
          if (_tmp_2 == null) {
            _tmpRecurrent = null;
          } else {
            _tmpRecurrent = _tmp_2 != 0;
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          if (_cursor.isNull(_cursorIndexOfTimezone)) {
            _tmpTimezone = null;
          } else {
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          }
          // Each field is rebuilt from its own column with the same null handling as the id
          // lookup.
          _result = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpRecurrent,_tmpRemoteId,_tmpTimezone);
        } else {
          _result = null;
        }
        // Marking success here lets the read transaction end normally after the row has been
        // built.
        this.database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.database.endTransaction();
    }
  }

  // Returns every row in the table, in no defined order. An empty table gives an empty list, never
  // null.
  @Override
  public List<Workday> selectAll() {
    final String _sql = "SELECT * FROM workday";
    // Zero argument slots, because this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
        // The column lookup happens once per call, before the loop, so each row afterwards is read
        // by index only.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
        final int _cursorIndexOfStartTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time_tolerance");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
        final int _cursorIndexOfEndTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time_tolerance");
        final int _cursorIndexOfStartInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "start_interval");
        final int _cursorIndexOfEndInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "end_interval");
        final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
        final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
        final int _cursorIndexOfEvidenceSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_support");
        final int _cursorIndexOfIsLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_mandatory");
        final int _cursorIndexOfRecurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recurrent");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        // The list is presized with the cursor's row count, so it does not need to grow while the
        // loop fills it.
        final List<Workday> _result = new ArrayList<Workday>(_cursor.getCount());
        // The cursor starts before the first row, so moveToNext visits every row exactly once and
        // the loop ends when it returns false.
        while(_cursor.moveToNext()) {
          final Workday _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
          }
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          final Boolean _tmpRecurrent;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecurrent);
          }
          if (_tmp_2 == null) {
            _tmpRecurrent = null;
          } else {
            _tmpRecurrent = _tmp_2 != 0;
          }
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          if (_cursor.isNull(_cursorIndexOfTimezone)) {
            _tmpTimezone = null;
          } else {
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          }
          // One new Workday is built per row and appended in the order the cursor returns the
          // rows.
          _item = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpRecurrent,_tmpRemoteId,_tmpTimezone);
          _result.add(_item);
        }
        // The read completes before the transaction is marked successful and ended.
        this.database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.database.endTransaction();
    }
  }

  // Returns rows whose date lies between from and to, both ends included. The comparison is on
  // text, so "5" to "10" matches nothing because "10" sorts before "5". Bounds given in reverse
  // order also match nothing, and a null bound matches no rows.
  @Override
  public List<Workday> selectBetweenDate(final String from, final String to) {
    final String _sql = "SELECT * FROM workday WHERE date BETWEEN ? AND ?";
    // Two argument slots, filled with from at index 1 and to at index 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (from == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, from);
    }
    _argIndex = 2;
    if (to == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, to);
    }
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // The query runs inside the transaction that is begun just above it.
      final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
        final int _cursorIndexOfStartTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time_tolerance");
        final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
        final int _cursorIndexOfEndTimeTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time_tolerance");
        final int _cursorIndexOfStartInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "start_interval");
        final int _cursorIndexOfEndInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "end_interval");
        final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
        final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
        final int _cursorIndexOfLocationTolerance = CursorUtil.getColumnIndexOrThrow(_cursor, "location_tolerance");
        final int _cursorIndexOfEvidenceSupport = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence_support");
        final int _cursorIndexOfIsLocationMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_location_mandatory");
        final int _cursorIndexOfRecurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recurrent");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final List<Workday> _result = new ArrayList<Workday>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Workday _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final String _tmpDate;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmpDate = null;
          } else {
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
          }
          final Long _tmpStartTime;
          if (_cursor.isNull(_cursorIndexOfStartTime)) {
            _tmpStartTime = null;
          } else {
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
          }
          final Integer _tmpStartTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfStartTimeTolerance)) {
            _tmpStartTimeTolerance = null;
          } else {
            _tmpStartTimeTolerance = _cursor.getInt(_cursorIndexOfStartTimeTolerance);
          }
          final Long _tmpEndTime;
          if (_cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpEndTime = null;
          } else {
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
          }
          final Integer _tmpEndTimeTolerance;
          if (_cursor.isNull(_cursorIndexOfEndTimeTolerance)) {
            _tmpEndTimeTolerance = null;
          } else {
            _tmpEndTimeTolerance = _cursor.getInt(_cursorIndexOfEndTimeTolerance);
          }
          final Long _tmpStartInterval;
          if (_cursor.isNull(_cursorIndexOfStartInterval)) {
            _tmpStartInterval = null;
          } else {
            _tmpStartInterval = _cursor.getLong(_cursorIndexOfStartInterval);
          }
          final Long _tmpEndInterval;
          if (_cursor.isNull(_cursorIndexOfEndInterval)) {
            _tmpEndInterval = null;
          } else {
            _tmpEndInterval = _cursor.getLong(_cursorIndexOfEndInterval);
          }
          final Integer _tmpInterval;
          if (_cursor.isNull(_cursorIndexOfInterval)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = _cursor.getInt(_cursorIndexOfInterval);
          }
          final String _tmpLocation;
          if (_cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = null;
          } else {
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
          }
          final Double _tmpLocationTolerance;
          if (_cursor.isNull(_cursorIndexOfLocationTolerance)) {
            _tmpLocationTolerance = null;
          } else {
            _tmpLocationTolerance = _cursor.getDouble(_cursorIndexOfLocationTolerance);
          }
          final boolean _tmpEvidenceSupport;
          final int _tmp;
          _tmp = _cursor.getInt(_cursorIndexOfEvidenceSupport);
          _tmpEvidenceSupport = _tmp != 0;
          final boolean _tmpIsLocationMandatory;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsLocationMandatory);
          _tmpIsLocationMandatory = _tmp_1 != 0;
          final Boolean _tmpRecurrent;
          final Integer _tmp_2;
          if (_cursor.isNull(_cursorIndexOfRecurrent)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getInt(_cursorIndexOfRecurrent);
          }
          // Same three-way recurrence decoding as the other readers, written as a single
          // conditional expression.
          _tmpRecurrent = _tmp_2 == null ? null : _tmp_2 != 0;
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final String _tmpTimezone;
          if (_cursor.isNull(_cursorIndexOfTimezone)) {
            _tmpTimezone = null;
          } else {
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
          }
          // Rows are decoded into Workday objects exactly as in selectAll and collected in cursor
          // order.
          _item = new Workday(_tmpId,_tmpDate,_tmpStartTime,_tmpStartTimeTolerance,_tmpEndTime,_tmpEndTimeTolerance,_tmpStartInterval,_tmpEndInterval,_tmpInterval,_tmpLocation,_tmpLocationTolerance,_tmpEvidenceSupport,_tmpIsLocationMandatory,_tmpRecurrent,_tmpRemoteId,_tmpTimezone);
          _result.add(_item);
        }
        // The transaction is ended by the outer finally block whether or not decoding throws.
        this.database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      this.database.endTransaction();
    }
  }

  // Reports that this DAO needs no type converter classes. Every column is mapped through the
  // built-in long, double and string bindings shown above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
