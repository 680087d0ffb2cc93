/*
 * Reads and writes the profile table and builds ProfileView objects, each a profile with its
 * phone, email and ufmi rows matched on profile_ufmi. The three ProfileView queries share one
 * two-pass scheme. A first pass over the profile rows seeds an empty list per ufmi in three maps,
 * the three private fetchers fill those lists with batched IN queries, and a second pass wraps
 * each profile row and its lists in a ProfileView. The LiveData variants rerun this scheme
 * whenever any of the four tables changes. last_updated is stored as a Long through
 * DateTypeConverter.
 */
package com.motorola.ptt.database.dao;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.database.converters.DateTypeConverter;
import com.motorola.ptt.model.profile.Email;
import com.motorola.ptt.model.profile.Phone;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.model.profile.ProfileView;
import com.motorola.ptt.model.profile.Ufmi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProfileDao_Impl implements ProfileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Profile> __insertionAdapterOfProfile;

  private final EntityDeletionOrUpdateAdapter<Profile> __deletionAdapterOfProfile;

  private final EntityDeletionOrUpdateAdapter<Profile> __updateAdapterOfProfile;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public ProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfile = new EntityInsertionAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE keyed on the clashing key: inserting a profile whose ufmi already exists
        // overwrites its stored name, date and hash.
        return "INSERT OR REPLACE INTO `profile` (`ufmi`,`name`,`last_updated`,`image_hash`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        if (value.getUfmi() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUfmi());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // The Date goes through DateTypeConverter. A null result stores last_updated as NULL.
        final Long _tmp = DateTypeConverter.toLong(value.getLastUpdated());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getImageHash() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImageHash());
        }
      }
    };
    this.__deletionAdapterOfProfile = new EntityDeletionOrUpdateAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // Matches on ufmi alone; the other fields of the passed Profile play no part.
        return "DELETE FROM `profile` WHERE `ufmi` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        if (value.getUfmi() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUfmi());
        }
      }
    };
    this.__updateAdapterOfProfile = new EntityDeletionOrUpdateAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `profile` SET `ufmi` = ?,`name` = ?,`last_updated` = ?,`image_hash` = ? WHERE `ufmi` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        if (value.getUfmi() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUfmi());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // The same Date to Long conversion as on insert, so reads through toDate give back the
        // stored value.
        final Long _tmp = DateTypeConverter.toLong(value.getLastUpdated());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getImageHash() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImageHash());
        }
        // The WHERE placeholder repeats the ufmi bound first, so an update finds the row by its
        // ufmi and cannot change it.
        if (value.getUfmi() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUfmi());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM profile";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Profile obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the new row, not its ufmi.
      long _result = __insertionAdapterOfProfile.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Profile> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for the whole list. The ids come back in input order, and an exception
      // leaves none written.
      List<Long> _result = __insertionAdapterOfProfile.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Profile obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A Profile whose ufmi has no row deletes nothing and raises no error.
      __deletionAdapterOfProfile.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Profile> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfProfile.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Profile obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The row is found by ufmi, and the name, date and hash of the passed profile replace the
      // stored ones.
      __updateAdapterOfProfile.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Profile> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfProfile.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<ProfileView>> select() {
    // The LEFT JOINs with GROUP BY p.ufmi still yield one row per profile, including profiles
    // without phones, emails or ufmis; the related rows are loaded separately below. upper(p.name)
    // sorts names regardless of ASCII case, so "bob" comes before "Carl". A NULL name sorts first.
    final String _sql = "SELECT p.* FROM profile p LEFT JOIN phone ph ON p.ufmi = ph.profile_ufmi LEFT JOIN email e ON p.ufmi = e.profile_ufmi LEFT JOIN ufmi u ON p.ufmi = u.profile_ufmi GROUP BY p.ufmi ORDER BY upper(p.name)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list makes the LiveData query again after a change to any of the four tables, and
    // true runs each query in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"profile","phone","email","ufmi"}, true, new Callable<List<ProfileView>>() {
      @Override
      public List<ProfileView> call() throws Exception {
        // The main query and the three relation queries share this transaction, so they read one
        // consistent state of the tables.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Fails with an exception if a column is missing from p.*, instead of reading a wrong
            // index.
            final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
            final int _cursorIndexOfImageHash = CursorUtil.getColumnIndexOrThrow(_cursor, "image_hash");
            // Keyed by profile ufmi. Each value is the list that becomes that profile's phones,
            // emails or ufmis.
            final ArrayMap<String, ArrayList<Phone>> _collectionPhones = new ArrayMap<String, ArrayList<Phone>>();
            final ArrayMap<String, ArrayList<Email>> _collectionEmails = new ArrayMap<String, ArrayList<Email>>();
            final ArrayMap<String, ArrayList<Ufmi>> _collectionUfmis = new ArrayMap<String, ArrayList<Ufmi>>();
            while (_cursor.moveToNext()) {
              // First pass: seeds an empty list for each non-null ufmi. Nothing is read into a
              // Profile yet.
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
                ArrayList<Phone> _tmpPhonesCollection = _collectionPhones.get(_tmpKey);
                if (_tmpPhonesCollection == null) {
                  _tmpPhonesCollection = new ArrayList<Phone>();
                  _collectionPhones.put(_tmpKey, _tmpPhonesCollection);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
                ArrayList<Email> _tmpEmailsCollection = _collectionEmails.get(_tmpKey);
                if (_tmpEmailsCollection == null) {
                  _tmpEmailsCollection = new ArrayList<Email>();
                  _collectionEmails.put(_tmpKey, _tmpEmailsCollection);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
                ArrayList<Ufmi> _tmpUfmisCollection = _collectionUfmis.get(_tmpKey);
                if (_tmpUfmisCollection == null) {
                  _tmpUfmisCollection = new ArrayList<Ufmi>();
                  _collectionUfmis.put(_tmpKey, _tmpUfmisCollection);
                }
              }
            }
            // Rewinds to before the first row, so the second pass's moveToNext starts again at row
            // one.
            _cursor.moveToPosition(-1);
            // Fills the seeded lists in place. A key with no related rows keeps its empty list.
            __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(_collectionPhones);
            __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(_collectionEmails);
            __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(_collectionUfmis);
            // Sized to the row count, since each profile row becomes one ProfileView.
            final List<ProfileView> _result = new ArrayList<ProfileView>(_cursor.getCount());
            while(_cursor.moveToNext()) {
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
              // A NULL last_updated becomes a null Long before DateTypeConverter turns it into a
              // Date.
              final Long _tmp = _cursor.isNull(_cursorIndexOfLastUpdated) ? null : _cursor.getLong(_cursorIndexOfLastUpdated);
              final Date _tmpLastUpdated = DateTypeConverter.toDate(_tmp);
              final String _tmpImageHash;
              if (_cursor.isNull(_cursorIndexOfImageHash)) {
                _tmpImageHash = null;
              } else {
                _tmpImageHash = _cursor.getString(_cursorIndexOfImageHash);
              }
              final Profile _tmpProfile = new Profile();
              _tmpProfile.setUfmi(_tmpUfmi);
              _tmpProfile.setName(_tmpName);
              _tmpProfile.setLastUpdated(_tmpLastUpdated);
              _tmpProfile.setImageHash(_tmpImageHash);
              // Looks up the list seeded for this ufmi. A row with a null ufmi gets a fresh empty
              // list, so phones, emails and ufmis are never null.
              ArrayList<Phone> _tmpPhonesCollection_1 = null;
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
                _tmpPhonesCollection_1 = _collectionPhones.get(_tmpKey_1);
              }
              if (_tmpPhonesCollection_1 == null) {
                _tmpPhonesCollection_1 = new ArrayList<Phone>();
              }
              ArrayList<Email> _tmpEmailsCollection_1 = null;
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
                _tmpEmailsCollection_1 = _collectionEmails.get(_tmpKey_1);
              }
              if (_tmpEmailsCollection_1 == null) {
                _tmpEmailsCollection_1 = new ArrayList<Email>();
              }
              ArrayList<Ufmi> _tmpUfmisCollection_1 = null;
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
                _tmpUfmisCollection_1 = _collectionUfmis.get(_tmpKey_1);
              }
              if (_tmpUfmisCollection_1 == null) {
                _tmpUfmisCollection_1 = new ArrayList<Ufmi>();
              }
              // The ProfileView holds the same list objects the fetchers filled; they are not
              // copied.
              final ProfileView _item = new ProfileView();
              _item.setProfile(_tmpProfile);
              _item.setPhones(_tmpPhonesCollection_1);
              _item.setEmails(_tmpEmailsCollection_1);
              _item.setUfmis(_tmpUfmisCollection_1);
              _result.add(_item);
            }
            // Marked successful only after every row is built. An exception leaves endTransaction
            // to roll back.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        // The query cannot be released after one run because the LiveData may run it again. It is
        // released when this callable is finalized by the garbage collector.
        _statement.release();
      }
    });
  }

  @Override
  public List<Profile> selectProfiles(final List<String> ufmis) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // One placeholder per requested ufmi: three ufmis give "IN (?,?,?)".
    _stringBuilder.append("SELECT * FROM profile WHERE ufmi IN (");
    final int _inputSize = ufmis.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Placeholders are numbered from 1 in list order. A null entry binds NULL and matches no row.
    for (String _item : ufmis) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Returns plain profiles only: it loads no phones, emails or ufmis and opens no explicit
    // transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final int _cursorIndexOfImageHash = CursorUtil.getColumnIndexOrThrow(_cursor, "image_hash");
      // Row order is whatever SQLite returns, not the input order. A ufmi listed twice still gives
      // one row, and a ufmi with no profile is simply absent.
      final List<Profile> _result = new ArrayList<Profile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        final Long _tmp = _cursor.isNull(_cursorIndexOfLastUpdated) ? null : _cursor.getLong(_cursorIndexOfLastUpdated);
        final Date _tmpLastUpdated = DateTypeConverter.toDate(_tmp);
        final String _tmpImageHash;
        if (_cursor.isNull(_cursorIndexOfImageHash)) {
          _tmpImageHash = null;
        } else {
          _tmpImageHash = _cursor.getString(_cursorIndexOfImageHash);
        }
        final Profile _item = new Profile();
        _item.setUfmi(_tmpUfmi);
        _item.setName(_tmpName);
        _item.setLastUpdated(_tmpLastUpdated);
        _item.setImageHash(_tmpImageHash);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here because this query runs only once.
      _statement.release();
    }
  }

  @Override
  public LiveData<ProfileView> select(final String ufmi) {
    // The same join and grouping as the list query, narrowed to one ufmi, with LIMIT 1 capping the
    // result at one row.
    final String _sql = "SELECT p.* FROM profile p LEFT JOIN phone ph ON p.ufmi = ph.profile_ufmi LEFT JOIN email e ON p.ufmi = e.profile_ufmi LEFT JOIN ufmi u ON p.ufmi = u.profile_ufmi WHERE p.ufmi = ? GROUP BY p.ufmi LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null ufmi binds NULL, which equals no stored ufmi, so the LiveData then delivers null.
    if (ufmi == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ufmi);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"profile","phone","email","ufmi"}, true, new Callable<ProfileView>() {
      @Override
      public ProfileView call() throws Exception {
        __db.beginTransaction();
        try {
          // Inside the transaction, as in the list query, so the profile and its related rows come
          // from one state.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
            final int _cursorIndexOfImageHash = CursorUtil.getColumnIndexOrThrow(_cursor, "image_hash");
            final ArrayMap<String, ArrayList<Phone>> _collectionPhones = new ArrayMap<String, ArrayList<Phone>>();
            final ArrayMap<String, ArrayList<Email>> _collectionEmails = new ArrayMap<String, ArrayList<Email>>();
            final ArrayMap<String, ArrayList<Ufmi>> _collectionUfmis = new ArrayMap<String, ArrayList<Ufmi>>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
                ArrayList<Phone> _tmpPhonesCollection = _collectionPhones.get(_tmpKey);
                if (_tmpPhonesCollection == null) {
                  _tmpPhonesCollection = new ArrayList<Phone>();
                  _collectionPhones.put(_tmpKey, _tmpPhonesCollection);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
                ArrayList<Email> _tmpEmailsCollection = _collectionEmails.get(_tmpKey);
                if (_tmpEmailsCollection == null) {
                  _tmpEmailsCollection = new ArrayList<Email>();
                  _collectionEmails.put(_tmpKey, _tmpEmailsCollection);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
                ArrayList<Ufmi> _tmpUfmisCollection = _collectionUfmis.get(_tmpKey);
                if (_tmpUfmisCollection == null) {
                  _tmpUfmisCollection = new ArrayList<Ufmi>();
                  _collectionUfmis.put(_tmpKey, _tmpUfmisCollection);
                }
              }
            }
            // The same rewind and fill steps as the list query, here for at most one profile.
            _cursor.moveToPosition(-1);
            __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(_collectionPhones);
            __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(_collectionEmails);
            __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(_collectionUfmis);
            final ProfileView _result;
            // With no matching profile, moveToFirst returns false and the LiveData delivers null.
            if(_cursor.moveToFirst()) {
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
              // A NULL date column reaches DateTypeConverter as a null Long.
              final Long _tmp = _cursor.isNull(_cursorIndexOfLastUpdated) ? null : _cursor.getLong(_cursorIndexOfLastUpdated);
              final Date _tmpLastUpdated = DateTypeConverter.toDate(_tmp);
              final String _tmpImageHash;
              if (_cursor.isNull(_cursorIndexOfImageHash)) {
                _tmpImageHash = null;
              } else {
                _tmpImageHash = _cursor.getString(_cursorIndexOfImageHash);
              }
              final Profile _tmpProfile = new Profile();
              _tmpProfile.setUfmi(_tmpUfmi);
              _tmpProfile.setName(_tmpName);
              _tmpProfile.setLastUpdated(_tmpLastUpdated);
              _tmpProfile.setImageHash(_tmpImageHash);
              ArrayList<Phone> _tmpPhonesCollection_1 = null;
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
                _tmpPhonesCollection_1 = _collectionPhones.get(_tmpKey_1);
              }
              if (_tmpPhonesCollection_1 == null) {
                _tmpPhonesCollection_1 = new ArrayList<Phone>();
              }
              ArrayList<Email> _tmpEmailsCollection_1 = null;
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
                _tmpEmailsCollection_1 = _collectionEmails.get(_tmpKey_1);
              }
              if (_tmpEmailsCollection_1 == null) {
                _tmpEmailsCollection_1 = new ArrayList<Email>();
              }
              ArrayList<Ufmi> _tmpUfmisCollection_1 = null;
              if (!_cursor.isNull(_cursorIndexOfUfmi)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
                _tmpUfmisCollection_1 = _collectionUfmis.get(_tmpKey_1);
              }
              if (_tmpUfmisCollection_1 == null) {
                _tmpUfmisCollection_1 = new ArrayList<Ufmi>();
              }
              // The lists are attached as the fetchers filled them; a profile with no related rows
              // gets empty lists.
              final ProfileView _item = new ProfileView();
              _item.setProfile(_tmpProfile);
              _item.setPhones(_tmpPhonesCollection_1);
              _item.setEmails(_tmpEmailsCollection_1);
              _item.setUfmis(_tmpUfmisCollection_1);
              _result = _item;
            } else {
              _result = null;
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        // Released only when this callable is garbage collected, because every change to the four
        // tables reruns the query.
        _statement.release();
      }
    });
  }

  @Override
  public ProfileView selectProfile(final String ufmi) {
    // The blocking twin of select(ufmi): it runs at once on the caller's thread and returns the
    // ProfileView or null, with no observation afterwards.
    final String _sql = "SELECT p.* FROM profile p LEFT JOIN phone ph ON p.ufmi = ph.profile_ufmi LEFT JOIN email e ON p.ufmi = e.profile_ufmi LEFT JOIN ufmi u ON p.ufmi = u.profile_ufmi WHERE p.ufmi = ? GROUP BY p.ufmi LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ufmi == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ufmi);
    }
    // The check that no suspending transaction is open comes before this method opens its own
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs inside the transaction opened above, so the relation queries see the same data as
      // this one.
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
        final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
        final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
        final int _cursorIndexOfImageHash = CursorUtil.getColumnIndexOrThrow(_cursor, "image_hash");
        final ArrayMap<String, ArrayList<Phone>> _collectionPhones = new ArrayMap<String, ArrayList<Phone>>();
        final ArrayMap<String, ArrayList<Email>> _collectionEmails = new ArrayMap<String, ArrayList<Email>>();
        final ArrayMap<String, ArrayList<Ufmi>> _collectionUfmis = new ArrayMap<String, ArrayList<Ufmi>>();
        // Seeds at most one key because of LIMIT 1. A NULL ufmi seeds nothing, and that profile
        // then gets empty lists.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfUfmi)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
            ArrayList<Phone> _tmpPhonesCollection = _collectionPhones.get(_tmpKey);
            if (_tmpPhonesCollection == null) {
              _tmpPhonesCollection = new ArrayList<Phone>();
              _collectionPhones.put(_tmpKey, _tmpPhonesCollection);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfUfmi)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
            ArrayList<Email> _tmpEmailsCollection = _collectionEmails.get(_tmpKey);
            if (_tmpEmailsCollection == null) {
              _tmpEmailsCollection = new ArrayList<Email>();
              _collectionEmails.put(_tmpKey, _tmpEmailsCollection);
            }
          }
          if (!_cursor.isNull(_cursorIndexOfUfmi)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfUfmi);
            ArrayList<Ufmi> _tmpUfmisCollection = _collectionUfmis.get(_tmpKey);
            if (_tmpUfmisCollection == null) {
              _tmpUfmisCollection = new ArrayList<Ufmi>();
              _collectionUfmis.put(_tmpKey, _tmpUfmisCollection);
            }
          }
        }
        // Rewinds before the fetchers run, so moveToFirst below reads the same single row again.
        _cursor.moveToPosition(-1);
        __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(_collectionPhones);
        __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(_collectionEmails);
        __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(_collectionUfmis);
        final ProfileView _result;
        // Yields null when the ufmi has no profile row.
        if(_cursor.moveToFirst()) {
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
          // NULL in last_updated becomes a null Long before conversion.
          final Long _tmp = _cursor.isNull(_cursorIndexOfLastUpdated) ? null : _cursor.getLong(_cursorIndexOfLastUpdated);
          final Date _tmpLastUpdated = DateTypeConverter.toDate(_tmp);
          final String _tmpImageHash;
          if (_cursor.isNull(_cursorIndexOfImageHash)) {
            _tmpImageHash = null;
          } else {
            _tmpImageHash = _cursor.getString(_cursorIndexOfImageHash);
          }
          final Profile _tmpProfile = new Profile();
          _tmpProfile.setUfmi(_tmpUfmi);
          _tmpProfile.setName(_tmpName);
          _tmpProfile.setLastUpdated(_tmpLastUpdated);
          _tmpProfile.setImageHash(_tmpImageHash);
          ArrayList<Phone> _tmpPhonesCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfUfmi)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
            _tmpPhonesCollection_1 = _collectionPhones.get(_tmpKey_1);
          }
          if (_tmpPhonesCollection_1 == null) {
            _tmpPhonesCollection_1 = new ArrayList<Phone>();
          }
          ArrayList<Email> _tmpEmailsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfUfmi)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
            _tmpEmailsCollection_1 = _collectionEmails.get(_tmpKey_1);
          }
          if (_tmpEmailsCollection_1 == null) {
            _tmpEmailsCollection_1 = new ArrayList<Email>();
          }
          ArrayList<Ufmi> _tmpUfmisCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfUfmi)) {
            final String _tmpKey_1 = _cursor.getString(_cursorIndexOfUfmi);
            _tmpUfmisCollection_1 = _collectionUfmis.get(_tmpKey_1);
          }
          if (_tmpUfmisCollection_1 == null) {
            _tmpUfmisCollection_1 = new ArrayList<Ufmi>();
          }
          final ProfileView _item = new ProfileView();
          _item.setProfile(_tmpProfile);
          _item.setPhones(_tmpPhonesCollection_1);
          _item.setEmails(_tmpEmailsCollection_1);
          _item.setUfmis(_tmpUfmisCollection_1);
          _result = _item;
        } else {
          _result = null;
        }
        // Committed only after the result is built. An exception skips this line and
        // endTransaction rolls back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // The statement is released after each call, since nothing reruns it.
        _statement.release();
      }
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
      // The statement names only the profile table.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list; DateTypeConverter is called statically in this class instead.
    return Collections.emptyList();
  }

  // Adds the phone rows whose profile_ufmi equals each key to that key's list. The lists are
  // changed in place, and nothing is returned.
  private void __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(final ArrayMap<String, ArrayList<Phone>> _map) {
    // With no keys, no query is run.
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Splits the keys into chunks of at most MAX_BIND_PARAMETER_CNT and recurses on each. If the
      // limit is 999, 2100 keys run as chunks of 999, 999 and 102. The chunk maps hold the same
      // list objects as _map, so rows added for a chunk land in the caller's lists.
      ArrayMap<String, ArrayList<Phone>> _tmpInnerMap = new ArrayMap<String, ArrayList<Phone>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<Phone>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk. When the key count is an exact multiple of the limit, that
      // chunk is empty and skipped.
      if(_tmpIndex > 0) {
        __fetchRelationshipphoneAscomMotorolaPttModelProfilePhone(_tmpInnerMap);
      }
      return;
    }
    // Below the limit, one query binds every key: two keys give "IN (?,?)".
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`profile_ufmi`,`number`,`type` FROM `phone` WHERE `profile_ufmi` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the map's iteration order, which matters only for placeholder numbering.
    for (String _item : _map.keySet()) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing. Without profile_ufmi no row could be
      // matched to a list, so the method returns and leaves the lists as they are.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "profile_ufmi");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProfileUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_ufmi");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      while(_cursor.moveToNext()) {
        // A row with a NULL profile_ufmi, or with a key that is not in this map, is skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          ArrayList<Phone> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpProfileUfmi;
            if (_cursor.isNull(_cursorIndexOfProfileUfmi)) {
              _tmpProfileUfmi = null;
            } else {
              _tmpProfileUfmi = _cursor.getString(_cursorIndexOfProfileUfmi);
            }
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            final Integer _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getInt(_cursorIndexOfType);
            }
            // Phones are appended in cursor order; the query has no ORDER BY.
            final Phone _item_1 = new Phone(_tmpId,_tmpProfileUfmi,_tmpNumber,_tmpType);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closed on every path, including the early return above.
      _cursor.close();
    }
  }

  // The same chunking and key matching as the phone fetcher, over the email table's id,
  // profile_ufmi, email and type columns.
  private void __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(final ArrayMap<String, ArrayList<Email>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<Email>> _tmpInnerMap = new ArrayMap<String, ArrayList<Email>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<Email>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipemailAscomMotorolaPttModelProfileEmail(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Asks only for the keys in this map (or this chunk), so each email row found belongs to one
    // of its lists.
    _stringBuilder.append("SELECT `id`,`profile_ufmi`,`email`,`type` FROM `email` WHERE `profile_ufmi` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _map.keySet()) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "profile_ufmi");
      // Without a profile_ufmi column the rows cannot be placed, so the lists stay as they were.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProfileUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_ufmi");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          ArrayList<Email> _tmpRelation = _map.get(_tmpKey);
          // A null relation means the key was not requested in this chunk, and the row is dropped.
          if (_tmpRelation != null) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpProfileUfmi;
            if (_cursor.isNull(_cursorIndexOfProfileUfmi)) {
              _tmpProfileUfmi = null;
            } else {
              _tmpProfileUfmi = _cursor.getString(_cursorIndexOfProfileUfmi);
            }
            final String _tmpEmail;
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _tmpEmail = null;
            } else {
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            }
            final Integer _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getInt(_cursorIndexOfType);
            }
            // Emails are appended in the order the cursor returns them.
            final Email _item_1 = new Email(_tmpId,_tmpProfileUfmi,_tmpEmail,_tmpType);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed on every exit, the early return included.
      _cursor.close();
    }
  }

  // Fills each ufmi list with the rows of the ufmi table whose profile_ufmi is its key, chunked
  // and matched in the same way as phones. Only three columns are read: id, profile_ufmi and ufmi.
  private void __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(final ArrayMap<String, ArrayList<Ufmi>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Fetch in chunks that stay within SQLite's bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<Ufmi>> _tmpInnerMap = new ArrayMap<String, ArrayList<Ufmi>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<Ufmi>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipufmiAscomMotorolaPttModelProfileUfmi(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Both the owning key (profile_ufmi) and the row's own ufmi value are read, so each Ufmi keeps
    // both.
    _stringBuilder.append("SELECT `id`,`profile_ufmi`,`ufmi` FROM `ufmi` WHERE `profile_ufmi` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : _map.keySet()) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Returns early with untouched lists when the key column is absent.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "profile_ufmi");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfProfileUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_ufmi");
      final int _cursorIndexOfUfmi = CursorUtil.getColumnIndexOrThrow(_cursor, "ufmi");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          ArrayList<Ufmi> _tmpRelation = _map.get(_tmpKey);
          // Rows for keys outside this map are ignored.
          if (_tmpRelation != null) {
            final Long _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getLong(_cursorIndexOfId);
            }
            final String _tmpProfileUfmi;
            if (_cursor.isNull(_cursorIndexOfProfileUfmi)) {
              _tmpProfileUfmi = null;
            } else {
              _tmpProfileUfmi = _cursor.getString(_cursorIndexOfProfileUfmi);
            }
            final String _tmpUfmi;
            if (_cursor.isNull(_cursorIndexOfUfmi)) {
              _tmpUfmi = null;
            } else {
              _tmpUfmi = _cursor.getString(_cursorIndexOfUfmi);
            }
            // Appended in cursor order; nothing sorts the list.
            final Ufmi _item_1 = new Ufmi(_tmpId,_tmpProfileUfmi,_tmpUfmi);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closed even when an exception escapes the loop.
      _cursor.close();
    }
  }
}
