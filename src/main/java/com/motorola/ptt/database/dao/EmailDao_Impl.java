/*
 * Stores a profile's email rows through Room. One insert adapter, one delete-by-id adapter, one
 * update adapter and two shared delete statements are built once in the constructor over the same
 * database. Every public write first checks that it isn't inside a suspending (coroutine)
 * transaction, then runs between beginTransaction and endTransaction. A thrown exception skips
 * setTransactionSuccessful, so endTransaction rolls the change back. Null fields are bound as SQL
 * NULL rather than skipped, so the placeholder count never changes.
 */
package com.motorola.ptt.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.model.profile.Email;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EmailDao_Impl implements EmailDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Email> __insertionAdapterOfEmail;

  private final EntityDeletionOrUpdateAdapter<Email> __deletionAdapterOfEmail;

  private final EntityDeletionOrUpdateAdapter<Email> __updateAdapterOfEmail;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByProfileUfmi;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public EmailDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmail = new EntityInsertionAdapter<Email>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, an insert whose key clashes with an existing row replaces that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `email` (`id`,`profile_ufmi`,`email`,`type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Email value) {
        // Placeholder positions follow the column list: 1 id, 2 profile_ufmi, 3 email, 4 type.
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
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getType());
        }
      }
    };
    this.__deletionAdapterOfEmail = new EntityDeletionOrUpdateAdapter<Email>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone; the other fields of the passed Email play no part.
        return "DELETE FROM `email` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Email value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfEmail = new EntityDeletionOrUpdateAdapter<Email>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint failure raises an error. That error skips
        // setTransactionSuccessful in update, so nothing is committed.
        return "UPDATE OR ABORT `email` SET `id` = ?,`profile_ufmi` = ?,`email` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Email value) {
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
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getType());
        }
        // The fifth placeholder is the WHERE id and takes the same id as the first. An update
        // therefore rewrites the row with that id but can never change the id itself.
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
      }
    };
    // Shared statements are compiled once and lent out by acquire. Each method hands its statement
    // back with release in a finally block.
    this.__preparedStmtOfDeleteByProfileUfmi = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM email WHERE profile_ufmi = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM email";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Email obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the inserted row.
      long _result = __insertionAdapterOfEmail.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Email> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows are written in one transaction: either every row is written or, after an
      // exception, none. The ids come back in input order.
      List<Long> _result = __insertionAdapterOfEmail.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Email obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped here, so deleting an Email with no matching row does
      // nothing and raises no error.
      __deletionAdapterOfEmail.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Email> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfEmail.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Email obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An Email whose id matches no row updates nothing and raises no error.
      __updateAdapterOfEmail.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Email> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfEmail.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByProfileUfmi(final String profileUfmi) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByProfileUfmi.acquire();
    int _argIndex = 1;
    // A null profile ufmi binds NULL, and `profile_ufmi = NULL` is never true in SQL, so that call
    // deletes nothing.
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
      // Released after the transaction ends, so the statement returns to the pool on every path,
      // failures included.
      __preparedStmtOfDeleteByProfileUfmi.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Removes every email row, whatever profile it belongs to.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // The email columns map straight to SQLite types, so no type converters are listed.
    return Collections.emptyList();
  }
}
