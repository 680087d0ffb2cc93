/*
 * Gives Room-backed access to the `form` table. Each Form field is bound to a column by its
 * position when writing and read back by column name. Writes go through three entity adapters
 * (insert-or-replace, delete by id and update by id) and four shared statements with fixed SQL.
 * Each write runs in its own transaction that is marked successful only when the statement returns
 * without throwing. Reads build a RoomSQLiteQuery, run it through DBUtil, turn each row into a new
 * Form through its setters, and close the cursor and release the query in finally. Booleans are
 * stored as 0/1 integers and FormTheme as a string through FormTheme.Converter, and every method
 * first asserts that it is not inside a suspending transaction.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.schedule.trade.form.model.Form;
import com.motorola.ptt.schedule.trade.form.model.FormTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All adapters and shared statements are built once in the constructor and reused for every call
 * made on this instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FormDao_Impl implements FormDao {
  // The database that every adapter and statement is bound to. Each method uses it to open
  // transactions or run queries.
  private final RoomDatabase __db;

  // Inserts with OR REPLACE: a new row that clashes with an existing row on a key replaces that
  // row instead of making the insert fail.
  private final EntityInsertionAdapter<Form> __insertionAdapterOfForm;

  // Deletes match on id alone. All other fields of the passed Form are ignored.
  private final EntityDeletionOrUpdateAdapter<Form> __deletionAdapterOfForm;

  // Updates match on id and use OR ABORT. A constraint clash throws out of the statement, and the
  // transaction opened by update() is then rolled back in its finally block.
  private final EntityDeletionOrUpdateAdapter<Form> __updateAdapterOfForm;

  // A shared statement is taken with acquire and handed back with release around each use, so it
  // can be reused across calls.
  private final SharedSQLiteStatement __preparedStmtOfMarkAsSent;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Same prefix delete as __preparedStmtOfDelete, narrowed to one pos_id.
  private final SharedSQLiteStatement __preparedStmtOfDelete_1;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public FormDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfForm = new EntityInsertionAdapter<Form>(__db) {
      @Override
      public String createQuery() {
        // The twelve placeholders follow the column list in order, and bind fills positions 1 to
        // 12 in that same order.
        return "INSERT OR REPLACE INTO `form` (`id`,`remote_id`,`date`,`title`,`description`,`is_mandatory`,`theme`,`is_sent`,`pos_id`,`has_goal`,`allows_multiple_answers`,`version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Form value) {
        // A null id is bound as NULL, as is every other nullable field below.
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
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        // A nullable Boolean becomes 1, 0 or NULL; for example, isMandatory() returning false
        // binds 0 and returning null binds NULL.
        final Integer _tmp = value.isMandatory() == null ? null : (value.isMandatory() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        // The theme is stored as the converter's string. A null result from the converter is
        // stored as NULL.
        final String _tmp_1 = FormTheme.Converter.toString(value.getTheme());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final Integer _tmp_2 = value.isSent() == null ? null : (value.isSent() ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        if (value.getPosId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getPosId());
        }
        // hasGoal and allowsMultipleAnswers are plain booleans and are always bound as 0 or 1.
        // version is always bound as an integer, so none of these three is ever NULL.
        final int _tmp_3 = value.getHasGoal() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4 = value.getAllowsMultipleAnswers() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        stmt.bindLong(12, value.getVersion());
      }
    };
    this.__deletionAdapterOfForm = new EntityDeletionOrUpdateAdapter<Form>(__db) {
      @Override
      public String createQuery() {
        // Only one placeholder, filled from getId below.
        return "DELETE FROM `form` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Form value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfForm = new EntityDeletionOrUpdateAdapter<Form>(__db) {
      @Override
      public String createQuery() {
        // SET includes id, which is written back with the same value it is matched on. The WHERE
        // placeholder is position 13.
        return "UPDATE OR ABORT `form` SET `id` = ?,`remote_id` = ?,`date` = ?,`title` = ?,`description` = ?,`is_mandatory` = ?,`theme` = ?,`is_sent` = ?,`pos_id` = ?,`has_goal` = ?,`allows_multiple_answers` = ?,`version` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Form value) {
        // Positions 1 to 12 are bound exactly as in the insert adapter.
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
        if (value.getDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDate());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        final Integer _tmp = value.isMandatory() == null ? null : (value.isMandatory() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp);
        }
        final String _tmp_1 = FormTheme.Converter.toString(value.getTheme());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        final Integer _tmp_2 = value.isSent() == null ? null : (value.isSent() ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        if (value.getPosId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getPosId());
        }
        final int _tmp_3 = value.getHasGoal() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        final int _tmp_4 = value.getAllowsMultipleAnswers() ? 1 : 0;
        stmt.bindLong(11, _tmp_4);
        stmt.bindLong(12, value.getVersion());
        // Position 13 is the WHERE id. With a null id the condition `id = NULL` is never true in
        // SQL, so no row is updated.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    this.__preparedStmtOfMarkAsSent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes 1, the same value the adapters bind for a true isSent.
        final String _query = "UPDATE form SET is_sent = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // `? || '%'` turns the argument into a prefix pattern; for example, "20" matches every
        // date that starts with "20". Any % or _ inside the argument still acts as a LIKE
        // wildcard. A NULL argument makes the pattern NULL, and then no row matches.
        final String _query = "DELETE FROM form WHERE date LIKE ? || '%'";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows must match both the date prefix and the given pos_id.
        final String _query = "DELETE FROM form WHERE date LIKE ? || '%' AND pos_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row is removed.
        final String _query = "DELETE FROM form";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Form obj) {
    // Each write method checks first that it is not inside a suspending transaction, and only then
    // opens its own transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that insertAndReturnId reports for the inserted or replacing row.
      long _result = __insertionAdapterOfForm.insertAndReturnId(obj);
      // This line is reached only when the insert did not throw. endTransaction in finally then
      // commits, and otherwise it rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Form> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows are inserted in one transaction, so an exception on any row keeps none of them.
      // The ids come back in the order of objs.
      List<Long> _result = __insertionAdapterOfForm.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Form obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deleting a Form that is not in the table removes nothing and does not throw.
      __deletionAdapterOfForm.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Form> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every delete runs in one transaction, so they are all kept or, on an exception, all rolled
      // back.
      __deletionAdapterOfForm.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Form obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updating a Form that has no matching id changes nothing and does not throw.
      __updateAdapterOfForm.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Form> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All the updates commit together or, if one throws, roll back together.
      __updateAdapterOfForm.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Form> selectByRemoteId(final List<Long> formRemoteIdList) {
    // Builds the IN list with one placeholder per element; for example, three ids give
    // "IN(?,?,?)". An empty list adds no placeholders.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM form WHERE remote_id IN(");
    final int _inputSize = formRemoteIdList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size, and binding starts at index 1 and moves up by one
    // for each element.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : formRemoteIdList) {
      // A null element is bound as NULL. NULL never equals any value in IN, so it matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfPosId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_id");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // The list capacity is set from the row count, and rows are added in the order the cursor
      // returns them.
      final List<Form> _result = new ArrayList<Form>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // A NULL is_mandatory stays null, 0 becomes false and any other integer becomes true; for
        // example, 2 gives true.
        final Integer _tmp = _cursor.isNull(_cursorIndexOfMandatory) ? null : _cursor.getInt(_cursorIndexOfMandatory);
        final Boolean _tmpMandatory = _tmp == null ? null : _tmp != 0;
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        // A NULL theme column is also passed to the converter, which decides what a null string
        // becomes.
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp_1);
        final Integer _tmp_2 = _cursor.isNull(_cursorIndexOfSent) ? null : _cursor.getInt(_cursorIndexOfSent);
        final Boolean _tmpSent = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpPosId;
        if (_cursor.isNull(_cursorIndexOfPosId)) {
          _tmpPosId = null;
        } else {
          _tmpPosId = _cursor.getLong(_cursorIndexOfPosId);
        }
        // These three columns are read without a null check. Every write in this class binds them
        // as non-null values.
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        // A fresh Form is made for each row and filled only through setters.
        final Form _item = new Form();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setTheme(_tmpTheme);
        _item.setSent(_tmpSent);
        _item.setPosId(_tmpPosId);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when a column lookup or the conversion
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Form selectById(final long formId) {
    // Matches by id, with exactly one bound argument.
    final String _sql = "SELECT * FROM form WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfPosId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_id");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final Form _result;
      // Only the first row is read. When no form has this id, the method returns null.
      if(_cursor.moveToFirst()) {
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Integer _tmp = _cursor.isNull(_cursorIndexOfMandatory) ? null : _cursor.getInt(_cursorIndexOfMandatory);
        final Boolean _tmpMandatory = _tmp == null ? null : _tmp != 0;
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp_1);
        final Integer _tmp_2 = _cursor.isNull(_cursorIndexOfSent) ? null : _cursor.getInt(_cursorIndexOfSent);
        final Boolean _tmpSent = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpPosId;
        if (_cursor.isNull(_cursorIndexOfPosId)) {
          _tmpPosId = null;
        } else {
          _tmpPosId = _cursor.getLong(_cursorIndexOfPosId);
        }
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final Form _item = new Form();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setTheme(_tmpTheme);
        _item.setSent(_tmpSent);
        _item.setPosId(_tmpPosId);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result = _item;
      } else {
        // The null result is what callers get when no form has this id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Binds the id into the shared statement and runs it in its own transaction. It returns the
  // number of rows changed, which is 0 when no form has that id.
  @Override
  public int markAsSent(final long formId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsSent.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, formId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after endTransaction, so the next caller can acquire it again.
      __preparedStmtOfMarkAsSent.release(_stmt);
    }
  }

  @Override
  public List<Form> selectByIds(final List<Long> formIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Works like selectByRemoteId but matches id. With no ORDER BY, the rows are not guaranteed to
    // come back in the order of formIds.
    _stringBuilder.append("SELECT * FROM form WHERE id in (");
    final int _inputSize = formIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : formIds) {
      // Null ids are bound as NULL and match nothing.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfPosId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_id");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // The result holds one Form per matched row. Ids that match no row are simply absent from
      // it.
      final List<Form> _result = new ArrayList<Form>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Integer _tmp = _cursor.isNull(_cursorIndexOfMandatory) ? null : _cursor.getInt(_cursorIndexOfMandatory);
        final Boolean _tmpMandatory = _tmp == null ? null : _tmp != 0;
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp_1);
        final Integer _tmp_2 = _cursor.isNull(_cursorIndexOfSent) ? null : _cursor.getInt(_cursorIndexOfSent);
        final Boolean _tmpSent = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpPosId;
        if (_cursor.isNull(_cursorIndexOfPosId)) {
          _tmpPosId = null;
        } else {
          _tmpPosId = _cursor.getLong(_cursorIndexOfPosId);
        }
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final Form _item = new Form();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setTheme(_tmpTheme);
        _item.setSent(_tmpSent);
        _item.setPosId(_tmpPosId);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Form> select(final String date) {
    // Uses the same prefix pattern as the shared delete statement, so a select and a delete given
    // the same date argument cover the same rows.
    final String _sql = "SELECT * FROM form WHERE date LIKE ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null date binds NULL, and this select then returns an empty list.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfPosId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_id");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // Empty when no date starts with the given prefix.
      final List<Form> _result = new ArrayList<Form>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Integer _tmp = _cursor.isNull(_cursorIndexOfMandatory) ? null : _cursor.getInt(_cursorIndexOfMandatory);
        final Boolean _tmpMandatory = _tmp == null ? null : _tmp != 0;
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp_1);
        final Integer _tmp_2 = _cursor.isNull(_cursorIndexOfSent) ? null : _cursor.getInt(_cursorIndexOfSent);
        final Boolean _tmpSent = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpPosId;
        if (_cursor.isNull(_cursorIndexOfPosId)) {
          _tmpPosId = null;
        } else {
          _tmpPosId = _cursor.getLong(_cursorIndexOfPosId);
        }
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final Form _item = new Form();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setTheme(_tmpTheme);
        _item.setSent(_tmpSent);
        _item.setPosId(_tmpPosId);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Form> select(final String date, final long posId) {
    // Adds a pos_id match to the date prefix. Rows whose pos_id is NULL never match.
    final String _sql = "SELECT * FROM form WHERE date LIKE ? || '%' AND pos_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    // The second placeholder takes posId, which as a primitive long is never NULL.
    _argIndex = 2;
    _statement.bindLong(_argIndex, posId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfMandatory = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory");
      final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "is_sent");
      final int _cursorIndexOfPosId = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_id");
      final int _cursorIndexOfHasGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "has_goal");
      final int _cursorIndexOfAllowsMultipleAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "allows_multiple_answers");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      // Rows come back in cursor order. No ORDER BY is given.
      final List<Form> _result = new ArrayList<Form>(_cursor.getCount());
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
        final String _tmpDate;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmpDate = null;
        } else {
          _tmpDate = _cursor.getString(_cursorIndexOfDate);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Integer _tmp = _cursor.isNull(_cursorIndexOfMandatory) ? null : _cursor.getInt(_cursorIndexOfMandatory);
        final Boolean _tmpMandatory = _tmp == null ? null : _tmp != 0;
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfTheme) ? null : _cursor.getString(_cursorIndexOfTheme);
        final FormTheme _tmpTheme = FormTheme.Converter.toFormTheme(_tmp_1);
        final Integer _tmp_2 = _cursor.isNull(_cursorIndexOfSent) ? null : _cursor.getInt(_cursorIndexOfSent);
        final Boolean _tmpSent = _tmp_2 == null ? null : _tmp_2 != 0;
        final Long _tmpPosId;
        if (_cursor.isNull(_cursorIndexOfPosId)) {
          _tmpPosId = null;
        } else {
          _tmpPosId = _cursor.getLong(_cursorIndexOfPosId);
        }
        final boolean _tmpHasGoal = _cursor.getInt(_cursorIndexOfHasGoal) != 0;
        final boolean _tmpAllowsMultipleAnswers = _cursor.getInt(_cursorIndexOfAllowsMultipleAnswers) != 0;
        final int _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        final Form _item = new Form();
        _item.setId(_tmpId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setDate(_tmpDate);
        _item.setTitle(_tmpTitle);
        _item.setDescription(_tmpDescription);
        _item.setMandatory(_tmpMandatory);
        _item.setTheme(_tmpTheme);
        _item.setSent(_tmpSent);
        _item.setPosId(_tmpPosId);
        _item.setHasGoal(_tmpHasGoal);
        _item.setAllowsMultipleAnswers(_tmpAllowsMultipleAnswers);
        _item.setVersion(_tmpVersion);
        _result.add(_item);
      }
      // Each row returned starts with the date prefix and has the given pos_id.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns how many rows the prefix delete removed. A null date removes none.
  @Override
  public int delete(final String date) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, whether it committed or rolled back.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Same as delete(date) but limited to one pos_id. It returns the number of rows removed.
  @Override
  public int delete(final String date, final long posId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete_1.acquire();
    int _argIndex = 1;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    _argIndex = 2;
    // Position 2 holds posId, matching the second placeholder in __preparedStmtOfDelete_1.
    _stmt.bindLong(_argIndex, posId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete_1.release(_stmt);
    }
  }

  // Removes every form row and returns how many were removed, which is 0 for an empty table.
  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete gives the count of rows the DELETE affected.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // No converter instances are needed, because the theme column is converted through the static
  // FormTheme.Converter calls above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
