/*
 * Stores ThemeItem objects in the theme_item table through Room. The constructor builds three
 * entity adapters (insert, delete, update) and two shared delete statements, and the DAO methods
 * reuse them. Every write runs in its own transaction that is marked successful only after the
 * statement finishes and is ended in finally, so a failure partway through a batch rolls the whole
 * call back. The read by form id walks a cursor and builds a new ThemeItem per row, keeping SQL
 * NULLs as null fields. Pooled statements and queries are handed back after each use.
 */
package com.motorola.ptt.schedule.trade.form.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.ThemeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ThemeItemDao_Impl implements ThemeItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ThemeItem> __insertionAdapterOfThemeItem;

  private final EntityDeletionOrUpdateAdapter<ThemeItem> __deletionAdapterOfThemeItem;

  private final EntityDeletionOrUpdateAdapter<ThemeItem> __updateAdapterOfThemeItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByFormId;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public ThemeItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes an item whose key already exists overwrite the stored row instead of
    // failing. bind fills the four placeholders in the column order of the SQL and binds NULL for
    // each absent field.
    this.__insertionAdapterOfThemeItem = new EntityInsertionAdapter<ThemeItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `theme_item` (`id`,`name`,`form_id`,`remote_id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItem value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFormId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteId());
        }
      }
    };
    // Deletes by id alone. An item with a null id binds NULL, and id = NULL matches no row, so
    // nothing is removed.
    this.__deletionAdapterOfThemeItem = new EntityDeletionOrUpdateAdapter<ThemeItem>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `theme_item` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItem value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // The id is bound twice. Placeholders 1 to 4 carry the new column values and placeholder 5
    // picks the row by the same id, so this statement never moves a row to another id. OR ABORT
    // backs out the statement's change and raises an error when it breaks a constraint.
    this.__updateAdapterOfThemeItem = new EntityDeletionOrUpdateAdapter<ThemeItem>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `theme_item` SET `id` = ?,`name` = ?,`form_id` = ?,`remote_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItem value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getFormId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getRemoteId());
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
      }
    };
    // Shared statements are compiled once and reused across calls. Each acquire below must be
    // paired with a release, which the finally blocks do.
    this.__preparedStmtOfDeleteByFormId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM theme_item WHERE form_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM theme_item";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ThemeItem obj) {
    // Room's check that a blocking call is not made while a suspending transaction is open; it
    // runs before any transaction is begun.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite gives the written row, which is also the row id of a replacement
      // row.
      long _result = __insertionAdapterOfThemeItem.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends ThemeItem> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the same order as objs. Because all inserts share one transaction, an
      // exception on any item also undoes the items written before it.
      List<Long> _result = __insertionAdapterOfThemeItem.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ThemeItem obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports how many rows it removed, and this method discards that count.
      __deletionAdapterOfThemeItem.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends ThemeItem> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfThemeItem.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ThemeItem obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An item whose id matches no row updates nothing and raises no error.
      __updateAdapterOfThemeItem.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ThemeItem> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfThemeItem.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ThemeItem> selectByFormId(final long formId) {
    final String _sql = "SELECT * FROM theme_item WHERE form_id = ?";
    // The query object is taken from Room's pool with room for one argument. The finally block
    // releases it so the pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    // The cursor is opened outside a transaction. The finally block closes it even when mapping a
    // row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once before the loop. A missing column throws here instead
      // of reading a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      // The list is sized by the row count. An unknown form id gives an empty list, never null.
      final List<ThemeItem> _result = new ArrayList<ThemeItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpFormId;
        if (_cursor.isNull(_cursorIndexOfFormId)) {
          _tmpFormId = null;
        } else {
          _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        }
        final Long _tmpRemoteId;
        if (_cursor.isNull(_cursorIndexOfRemoteId)) {
          _tmpRemoteId = null;
        } else {
          _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
        }
        final ThemeItem _item = new ThemeItem(_tmpId,_tmpName,_tmpFormId,_tmpRemoteId);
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
    // The shared statement is acquired before the transaction begins and released only after it
    // ends, so the next call can reuse the same compiled statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFormId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, formId);
    __db.beginTransaction();
    try {
      // Number of rows removed, which is 0 when no item has that form id.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFormId.release(_stmt);
    }
  }

  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Number of rows removed, which is the table's row count before the call.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Empty because every column maps directly to a Long or a String without a converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
