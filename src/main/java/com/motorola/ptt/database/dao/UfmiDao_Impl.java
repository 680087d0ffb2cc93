/*
 * Stores and removes rows of the Room table `ufmi`, whose columns are id, profile_ufmi and ufmi,
 * by implementing UfmiDao on the given RoomDatabase. The constructor builds three entity adapters
 * (insert, delete, update) and two shared statements (delete by profile, delete all). Every public
 * write method follows the same order: assert it is not inside a suspending transaction, begin a
 * transaction, do the work, mark it successful, and end it in finally. An exception skips the
 * success mark, so endTransaction rolls the work back. A null field of a Ufmi is always bound as
 * SQL NULL.
 */
package com.motorola.ptt.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.model.profile.Ufmi;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UfmiDao_Impl implements UfmiDao {
  // Every adapter and shared statement is created on this database, and each method's transaction
  // runs on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Ufmi> __insertionAdapterOfUfmi;

  private final EntityDeletionOrUpdateAdapter<Ufmi> __deletionAdapterOfUfmi;

  private final EntityDeletionOrUpdateAdapter<Ufmi> __updateAdapterOfUfmi;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByProfileUfmi;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public UfmiDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // OR REPLACE means an insert that hits a unique or key constraint replaces the existing row
    // instead of failing.
    this.__insertionAdapterOfUfmi = new EntityInsertionAdapter<Ufmi>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ufmi` (`id`,`profile_ufmi`,`ufmi`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ufmi value) {
        // Parameter order must follow the column list in the query: 1 id, 2 profile_ufmi, 3 ufmi.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getProfileUfmi() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileUfmi());
        }
        if (value.getUfmi() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUfmi());
        }
      }
    };
    // Rows are matched by id only, so the other fields of the object are ignored. A null id binds
    // NULL, and `id = NULL` matches no row in SQL.
    this.__deletionAdapterOfUfmi = new EntityDeletionOrUpdateAdapter<Ufmi>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ufmi` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ufmi value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // OR ABORT undoes this statement and throws on a constraint violation; update() then ends its
    // transaction without success.
    this.__updateAdapterOfUfmi = new EntityDeletionOrUpdateAdapter<Ufmi>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `ufmi` SET `id` = ?,`profile_ufmi` = ?,`ufmi` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ufmi value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getProfileUfmi() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProfileUfmi());
        }
        if (value.getUfmi() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUfmi());
        }
        // Parameter 4 is the WHERE id and gets the same value as parameter 1, so the row is found
        // by its id and the id itself stays unchanged.
        if (value.getId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteByProfileUfmi = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ufmi WHERE profile_ufmi = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ufmi";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Ufmi obj) {
    // Room throws here if the calling thread is inside a transaction started through its
    // suspending API.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The id comes back only when setTransactionSuccessful is reached; on an exception,
      // endTransaction rolls the insert back.
      long _result = __insertionAdapterOfUfmi.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Ufmi> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction, so one failing row undoes the whole list. The ids
      // are returned in the order of objs.
      List<Long> _result = __insertionAdapterOfUfmi.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Ufmi obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here.
      __deletionAdapterOfUfmi.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Ufmi> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every object is deleted inside the one transaction, so the deletes commit together or not
      // at all.
      __deletionAdapterOfUfmi.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Ufmi obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUfmi.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Ufmi> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each object is updated by its own id, and a failure in any of them rolls back all of them.
      __updateAdapterOfUfmi.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByProfileUfmi(final String profileUfmi) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction begins. It must be handed back through
    // release in the finally block so it can be reused.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByProfileUfmi.acquire();
    int _argIndex = 1;
    // A null profileUfmi binds NULL, and `profile_ufmi = NULL` matches nothing, so a null argument
    // deletes no rows.
    if (profileUfmi == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, profileUfmi);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // release runs after endTransaction, even when the delete throws, so the statement is always
      // returned.
      __preparedStmtOfDeleteByProfileUfmi.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    // One statement with no WHERE clause, so every row of ufmi is removed in one step.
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

  // An empty list: this DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
