package com.motorola.ptt.notification.internal.dao;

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

import com.motorola.ptt.notification.internal.model.InternalNotification;
import com.motorola.ptt.notification.internal.model.NotificationStatus;
import com.motorola.ptt.notification.internal.model.NotificationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InternalNotificationDao_Impl implements InternalNotificationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<InternalNotification> __insertionAdapterOfInternalNotification;

  private final EntityDeletionOrUpdateAdapter<InternalNotification> __deletionAdapterOfInternalNotification;

  private final EntityDeletionOrUpdateAdapter<InternalNotification> __updateAdapterOfInternalNotification;

  private final SharedSQLiteStatement __preparedStmtOfChangeNotificationStatus;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public InternalNotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInternalNotification = new EntityInsertionAdapter<InternalNotification>(__db) {
      @Override
      public String createQuery() {
        // On a conflict with a unique key, such as the same id, the old row is deleted and this
        // one is inserted, not updated in place.
        return "INSERT OR REPLACE INTO `internal_notification` (`id`,`remote_id`,`type`,`timestamp`,`description`,`ufmi`,`name`,`status`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InternalNotification value) {
        // Bind indexes follow the column list of the query: id is 1 and status is 8.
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
        // Type and status are stored as the converter's string; a null from the converter binds
        // NULL.
        final String _tmp = NotificationType.Converter.toString(value.getType());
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
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        if (value.getUfmi() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUfmi());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        final String _tmp_1 = NotificationStatus.Converter.toString(value.getStatus());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfInternalNotification = new EntityDeletionOrUpdateAdapter<InternalNotification>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound. A null id matches no row, since "= NULL" is never true in SQL.
        return "DELETE FROM `internal_notification` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InternalNotification value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfInternalNotification = new EntityDeletionOrUpdateAdapter<InternalNotification>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops the statement on a constraint failure and undoes its changes. The row is
        // found by id (index 9, the same value as 1), so the id never changes.
        return "UPDATE OR ABORT `internal_notification` SET `id` = ?,`remote_id` = ?,`type` = ?,`timestamp` = ?,`description` = ?,`ufmi` = ?,`name` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, InternalNotification value) {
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
        final String _tmp = NotificationType.Converter.toString(value.getType());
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
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        if (value.getUfmi() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUfmi());
        }
        if (value.getName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getName());
        }
        final String _tmp_1 = NotificationStatus.Converter.toString(value.getStatus());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        if (value.getId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getId());
        }
      }
    };
    this.__preparedStmtOfChangeNotificationStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by remote_id, not id: every row with that remote id changes, and an unknown
        // remote id changes nothing.
        final String _query = "UPDATE internal_notification SET status = ? WHERE remote_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM internal_notification";
        return _query;
      }
    };
  }

  @Override
  public long insert(final InternalNotification obj) {
    // Room refuses this blocking call inside a transaction opened by a suspending DAO method.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new rowid, or -1 when the insert fails without throwing.
      long _result = __insertionAdapterOfInternalNotification.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends InternalNotification> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole list: an exception part way through rolls back every row of
      // the list.
      List<Long> _result = __insertionAdapterOfInternalNotification.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final InternalNotification obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deleting a row that is not stored is not an error; the count of rows handled is ignored.
      __deletionAdapterOfInternalNotification.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends InternalNotification> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All or nothing for the list, as with the insert.
      __deletionAdapterOfInternalNotification.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final InternalNotification obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An object whose id is not stored updates nothing and raises no error.
      __updateAdapterOfInternalNotification.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends InternalNotification> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfInternalNotification.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<InternalNotification> selectAll() {
    // Newest first; rows with a NULL timestamp sort last, since SQLite orders NULL lowest.
    final String _sql = "SELECT * FROM internal_notification ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, so the order of SELECT * does not matter; a missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final List<InternalNotification> _result = new ArrayList<InternalNotification>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        // Every column is read as nullable: NULL becomes a null field, never 0 or "".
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
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        // The type is read back through the same Converter that wrote it; toFormTheme gets null
        // for a NULL column.
        final NotificationType _tmpType = NotificationType.Converter.toFormTheme(_tmp);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpUfmi;
        if (_cursor.isNull(_cursorIndexOfUfmi)) {
          _tmpUfmi = null;
        } else {
          _tmpUfmi = _cursor.getString(_cursorIndexOfUfmi);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getString(_cursorIndexOfStatus);
        final NotificationStatus _tmpStatus = NotificationStatus.Converter.toFormTheme(_tmp_1);
        final InternalNotification _item = new InternalNotification(_tmpId,_tmpRemoteId,_tmpType,_tmpTimestamp,_tmpDescription,_tmpUfmi,_tmpName,_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query handed back to Room even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<InternalNotification> selectByStatus(final NotificationStatus status) {
    // A null status binds NULL and matches nothing.
    final String _sql = "SELECT * FROM internal_notification WHERE status == ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Converted as on write, so the compare sees the same string that is stored.
    final String _tmp = NotificationStatus.Converter.toString(status);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final List<InternalNotification> _result = new ArrayList<InternalNotification>(_cursor.getCount());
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
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final NotificationType _tmpType = NotificationType.Converter.toFormTheme(_tmp_1);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpUfmi;
        if (_cursor.isNull(_cursorIndexOfUfmi)) {
          _tmpUfmi = null;
        } else {
          _tmpUfmi = _cursor.getString(_cursorIndexOfUfmi);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmp_2 = _cursor.isNull(_cursorIndexOfStatus) ? null : _cursor.getString(_cursorIndexOfStatus);
        final NotificationStatus _tmpStatus = NotificationStatus.Converter.toFormTheme(_tmp_2);
        final InternalNotification _item = new InternalNotification(_tmpId,_tmpRemoteId,_tmpType,_tmpTimestamp,_tmpDescription,_tmpUfmi,_tmpName,_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCountNotificationsByStatus(final String status) {
    // status here is a raw string, unlike in selectByStatus; it must equal what
    // NotificationStatus.Converter.toString stores. COUNT(remote_id) skips rows with a NULL
    // remote_id even when their status matches.
    final String _sql = "SELECT COUNT(remote_id) FROM internal_notification WHERE status == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT always returns one row; the else branch only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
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
  public void changeNotificationStatus(final long remoteId, final String status) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally, so later calls can reuse it even after a
    // failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfChangeNotificationStatus.acquire();
    int _argIndex = 1;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, remoteId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfChangeNotificationStatus.release(_stmt);
    }
  }

  @Override
  public void removeNotificationsByRemoteId(final List<Long> remoteIds) {
    __db.assertNotSuspendingTransaction();
    // One placeholder per id: three ids give "IN(?,?,?)". An empty list gives "IN()", which SQLite
    // accepts and which matches nothing. A list past SQLite's host-parameter limit fails to
    // compile.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM internal_notification WHERE remote_id IN(");
    final int _inputSize = remoteIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call, because the statement text depends on the list size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : remoteIds) {
      // A null id binds NULL, which IN never matches.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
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
      // Removes every row; the table itself stays.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Empty, because the enum columns go through the static Converter methods called directly above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
