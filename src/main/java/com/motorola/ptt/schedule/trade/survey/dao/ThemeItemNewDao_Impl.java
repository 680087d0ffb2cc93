/*
 * Persists ThemeItemNew rows in the theme_item_new table through Room's RoomDatabase. The
 * constructor builds one adapter per kind of write, each pairing a SQL string with a bind method
 * that maps the entity's four nullable getters onto positional parameters, plus one shared
 * statement that empties the table. Every public method first checks that it is not inside a
 * suspending transaction, then opens a transaction, runs its adapter or statement, marks success
 * and ends the transaction in finally, so an exception rolls the work back.
 */
package com.motorola.ptt.schedule.trade.survey.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ThemeItemNewDao_Impl implements ThemeItemNewDao {
  // Database shared by every adapter and statement below; each public method opens and ends its
  // own transaction on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ThemeItemNew> __insertionAdapterOfThemeItemNew;

  private final EntityDeletionOrUpdateAdapter<ThemeItemNew> __deletionAdapterOfThemeItemNew;

  private final EntityDeletionOrUpdateAdapter<ThemeItemNew> __updateAdapterOfThemeItemNew;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public ThemeItemNewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Because the insert uses OR REPLACE, inserting an item whose id already exists replaces that
    // row instead of failing on the key.
    this.__insertionAdapterOfThemeItemNew = new EntityInsertionAdapter<ThemeItemNew>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `theme_item_new` (`id`,`name`,`form_id`,`remote_id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItemNew value) {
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
    this.__deletionAdapterOfThemeItemNew = new EntityDeletionOrUpdateAdapter<ThemeItemNew>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `theme_item_new` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItemNew value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfThemeItemNew = new EntityDeletionOrUpdateAdapter<ThemeItemNew>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw from this statement, which skips
        // setTransactionSuccessful in the calling method and rolls the transaction back.
        return "UPDATE OR ABORT `theme_item_new` SET `id` = ?,`name` = ?,`form_id` = ?,`remote_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ThemeItemNew value) {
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
    // Reusable statement with no parameters; clearTable borrows it with acquire and must return it
    // with release.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM theme_item_new";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ThemeItemNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replacing row.
      long _result = __insertionAdapterOfThemeItemNew.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends ThemeItemNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All items go in one transaction, so a failure partway leaves none of them stored; the
      // returned ids follow the order of objs.
      List<Long> _result = __insertionAdapterOfThemeItemNew.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ThemeItemNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows affected, which this method does not pass on.
      __deletionAdapterOfThemeItemNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends ThemeItemNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each item is deleted by its own id, all within the same transaction.
      __deletionAdapterOfThemeItemNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ThemeItemNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfThemeItemNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ThemeItemNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each item is updated by its own id; a failure on any of them rolls back every update in
      // the list.
      __updateAdapterOfThemeItemNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the statement is
    // handed back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // No type converters are needed for this entity, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
