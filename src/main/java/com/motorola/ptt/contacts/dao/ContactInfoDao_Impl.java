/*
 * Room-backed access to the contact_info table, one row per contact with id, name, email,
 * phone_number and ufmi. Each write opens a transaction on the shared database, runs one of the
 * adapters or the statement built in the constructor, and commits only if no exception escaped.
 * The reads run one pooled query each and map rows into ContactInfo objects. The adapters and the
 * clear statement are created once per instance and reused by every call, so all methods share
 * that one database handle.
 */
package com.motorola.ptt.contacts.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.contacts.model.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactInfoDao_Impl implements ContactInfoDao {
  // The database every adapter, statement and query of this object runs on; its transaction
  // methods wrap each write below.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ContactInfo> __insertionAdapterOfContactInfo;

  private final EntityDeletionOrUpdateAdapter<ContactInfo> __deletionAdapterOfContactInfo;

  private final EntityDeletionOrUpdateAdapter<ContactInfo> __updateAdapterOfContactInfo;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public ContactInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the five columns in the order of the query's column list, with SQL NULL for any null
    // property. Because of OR REPLACE, inserting a contact whose id already exists replaces the
    // old row instead of failing.
    this.__insertionAdapterOfContactInfo = new EntityInsertionAdapter<ContactInfo>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `contact_info` (`id`,`name`,`email`,`phone_number`,`ufmi`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactInfo value) {
        // A null id is bound as SQL NULL, not as 0.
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
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneNumber());
        }
        if (value.getUfmi() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUfmi());
        }
      }
    };
    // Deletes by id alone; the other properties of the object play no part. Because id = NULL is
    // never true in SQL, a contact with a null id deletes nothing.
    this.__deletionAdapterOfContactInfo = new EntityDeletionOrUpdateAdapter<ContactInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `contact_info` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactInfo value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfContactInfo = new EntityDeletionOrUpdateAdapter<ContactInfo>(__db) {
      @Override
      public String createQuery() {
        // Six placeholders: 1 to 5 set every column and the sixth is the WHERE key. OR ABORT makes
        // a constraint violation throw, which the update methods below turn into a rollback of
        // their whole transaction.
        return "UPDATE OR ABORT `contact_info` SET `id` = ?,`name` = ?,`email` = ?,`phone_number` = ?,`ufmi` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactInfo value) {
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
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhoneNumber());
        }
        if (value.getUfmi() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUfmi());
        }
        // The id is bound a second time for the WHERE clause, so the row is found by the same id
        // it is written with; a null id matches no row and nothing is updated.
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getId());
        }
      }
    };
    // Compiled once and handed out through acquire and release; only clearTable uses it.
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM contact_info";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ContactInfo obj) {
    // Room's check against running this blocking call inside a suspending transaction; it comes
    // before the transaction is opened.
    __db.assertNotSuspendingTransaction();
    // Every write here follows this pattern: setTransactionSuccessful is reached only when the
    // adapter call returned, and endTransaction in finally then commits, or rolls back if an
    // exception skipped that line.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfContactInfo.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      // The finally block runs endTransaction before the value reaches the caller, so the caller
      // gets the row id only after the row is committed.
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends ContactInfo> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list and the ids come back in list order. Example:
      // inserting three contacts where the third throws leaves the table as it was before the
      // call.
      List<Long> _result = __insertionAdapterOfContactInfo.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ContactInfo obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports how many rows were deleted, but this method drops that count, so deleting a
      // contact that is not in the table raises no error.
      __deletionAdapterOfContactInfo.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends ContactInfo> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All deletions of the list share one transaction, so a failure on one undoes the others.
      __deletionAdapterOfContactInfo.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ContactInfo obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfContactInfo.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ContactInfo> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Example: updating [A, B] where B's new values break a constraint throws from OR ABORT, and
      // A's change is rolled back too because setTransactionSuccessful is never reached.
      __updateAdapterOfContactInfo.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ContactInfo> selectAll() {
    final String _sql = "SELECT * FROM contact_info";
    // The query object comes from Room's pool with zero arguments and goes back to it in the
    // finally below, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name; a missing column throws instead of reading the wrong one.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
      // Presized to the row count; an empty table gives an empty list, never null.
      final List<ContactInfo> _result = new ArrayList<ContactInfo>(_cursor.getCount());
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
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final String _tmpPhoneNumber;
        if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
          _tmpPhoneNumber = null;
        } else {
          _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        }
        final String _tmpUfmi;
        if (_cursor.isNull(_cursorIndexOfUfmi)) {
          _tmpUfmi = null;
        } else {
          _tmpUfmi = _cursor.getString(_cursorIndexOfUfmi);
        }
        // SQL NULLs become null properties, and each row makes a new object.
        final ContactInfo _item = new ContactInfo(_tmpId,_tmpName,_tmpEmail,_tmpPhoneNumber,_tmpUfmi);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void clearTable() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction opens and returned after it ends, in
    // finally, so it is released whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; the count it returns is not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public long countImportedContacts() {
    final String _sql = "SELECT count(*) FROM contact_info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // count(*) yields one row even for an empty table, so the 0 branch only guards a cursor with
      // no rows.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every column maps straight to Long or String, so no type converters are listed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
