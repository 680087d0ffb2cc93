/*
 * Stores a profile's phone rows through Room, with the same set of parts as the email DAO. There
 * is an insert adapter, a delete-by-id adapter, an update adapter and shared statements for
 * deleting by profile and for clearing the table. Each public write checks that it isn't inside a
 * suspending transaction, then runs in its own transaction. That transaction commits only when
 * setTransactionSuccessful is reached, so an exception rolls the write back. Every nullable field
 * is bound as SQL NULL when absent.
 */
package com.motorola.ptt.database.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.model.profile.Phone;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PhoneDao_Impl implements PhoneDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Phone> __insertionAdapterOfPhone;

  private final EntityDeletionOrUpdateAdapter<Phone> __deletionAdapterOfPhone;

  private final EntityDeletionOrUpdateAdapter<Phone> __updateAdapterOfPhone;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByProfileUfmi;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public PhoneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhone = new EntityInsertionAdapter<Phone>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a phone whose key already exists overwrites the stored row instead of
        // raising a conflict.
        return "INSERT OR REPLACE INTO `phone` (`id`,`profile_ufmi`,`number`,`type`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Phone value) {
        // Placeholder order: 1 id, 2 profile_ufmi, 3 number, 4 type. A null id is bound as NULL,
        // not left out.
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
        if (value.getNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNumber());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getType());
        }
      }
    };
    this.__deletionAdapterOfPhone = new EntityDeletionOrUpdateAdapter<Phone>(__db) {
      @Override
      public String createQuery() {
        // Only the id of the passed Phone decides which row goes.
        return "DELETE FROM `phone` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Phone value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfPhone = new EntityDeletionOrUpdateAdapter<Phone>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation fails the statement with an error. update then
        // never reaches setTransactionSuccessful, so nothing is committed.
        return "UPDATE OR ABORT `phone` SET `id` = ?,`profile_ufmi` = ?,`number` = ?,`type` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Phone value) {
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
        if (value.getNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNumber());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getType());
        }
        // Placeholder 5 feeds the WHERE clause with the same id as placeholder 1. The row is
        // located by its id and keeps it; the id cannot be changed here.
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getId());
        }
      }
    };
    // Built once and reused: acquire lends the compiled statement, and release in a finally block
    // returns it.
    this.__preparedStmtOfDeleteByProfileUfmi = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM phone WHERE profile_ufmi = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM phone";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Phone obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The result is the row id SQLite assigned to the inserted row.
      long _result = __insertionAdapterOfPhone.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Phone> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so a failure partway writes none of it. The ids
      // follow the input order.
      List<Long> _result = __insertionAdapterOfPhone.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Phone obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Any count of affected rows is discarded, so a Phone with no stored row is ignored
      // silently.
      __deletionAdapterOfPhone.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Phone> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhone.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Phone obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A Phone whose id matches no row changes nothing and raises no error.
      __updateAdapterOfPhone.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Phone> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPhone.handleMultiple(objs);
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
    // A null argument binds NULL, which no `=` comparison matches, so nothing is deleted.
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
      // Returned to the pool only after endTransaction, on success and on failure alike.
      __preparedStmtOfDeleteByProfileUfmi.release(_stmt);
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Empties the phone table for all profiles at once.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // All phone columns are plain SQLite types, so no converters are required.
    return Collections.emptyList();
  }
}
