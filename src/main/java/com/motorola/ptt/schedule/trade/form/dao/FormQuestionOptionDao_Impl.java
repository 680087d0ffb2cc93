/*
 * Stores and loads FormQuestionOption rows in the form_question_option table through a
 * RoomDatabase. It uses an insert-or-replace adapter, a delete-by-id adapter and an update-by-id
 * adapter, plus shared DELETE statements for one question_id and for the whole table. Every write
 * runs inside its own transaction, which commits only if the statement finishes without throwing.
 * The single read returns all options of one question and builds each one with
 * FormQuestionOption's six-argument constructor, in column order.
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

import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FormQuestionOptionDao_Impl implements FormQuestionOptionDao {
  // Database that opens the transactions and compiles every statement this class runs.
  private final RoomDatabase __db;

  // Writes six columns with INSERT OR REPLACE. A row that conflicts on a unique key, such as an
  // existing id, is replaced.
  private final EntityInsertionAdapter<FormQuestionOption> __insertionAdapterOfFormQuestionOption;

  private final EntityDeletionOrUpdateAdapter<FormQuestionOption> __deletionAdapterOfFormQuestionOption;

  // Rewrites all six columns of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<FormQuestionOption> __updateAdapterOfFormQuestionOption;

  // Compiled DELETE for one question_id. It is reused between calls through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFormQuestionId;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  // Only builds the statement holders. Each holder's SQL is compiled only when its statement is
  // first acquired.
  public FormQuestionOptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFormQuestionOption = new EntityInsertionAdapter<FormQuestionOption>(__db) {
      @Override
      public String createQuery() {
        // The slot order is id, description, remote_id, question_order, question_id, is_active.
        // The update bind and the reader use the same order.
        return "INSERT OR REPLACE INTO `form_question_option` (`id`,`description`,`remote_id`,`question_order`,`question_id`,`is_active`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestionOption value) {
        // Nullable id, description and order are bound as SQL NULL when missing, rather than
        // unboxed.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDescription());
        }
        // remote_id and question_id are bound with bindLong directly, with no NULL branch.
        stmt.bindLong(3, value.getRemoteId());
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        stmt.bindLong(5, value.getFormQuestionId());
        // true is stored as 1 and false as 0, which matches the != 0 test in the reader.
        final int _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__deletionAdapterOfFormQuestionOption = new EntityDeletionOrUpdateAdapter<FormQuestionOption>(__db) {
      @Override
      public String createQuery() {
        // A null id never equals anything in SQL, so this deletes nothing for an option without an
        // id.
        return "DELETE FROM `form_question_option` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestionOption value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfFormQuestionOption = new EntityDeletionOrUpdateAdapter<FormQuestionOption>(__db) {
      @Override
      public String createQuery() {
        // Uses seven placeholders: six set the columns, and the seventh, the same id again,
        // selects the row. For an option with id 3, this sets id = 3 where id = 3.
        return "UPDATE OR ABORT `form_question_option` SET `id` = ?,`description` = ?,`remote_id` = ?,`question_order` = ?,`question_id` = ?,`is_active` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestionOption value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDescription());
        }
        stmt.bindLong(3, value.getRemoteId());
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        stmt.bindLong(5, value.getFormQuestionId());
        final int _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        if (value.getId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getId());
        }
      }
    };
    // Deletes every option belonging to one question. The question id is bound on each call in
    // deleteByFormQuestionId.
    this.__preparedStmtOfDeleteByFormQuestionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM form_question_option WHERE question_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM form_question_option";
        return _query;
      }
    };
  }

  // Returns the SQLite row id of the new or replacing row. The transaction commits only if the
  // insert does not throw.
  @Override
  public long insert(final FormQuestionOption obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFormQuestionOption.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts all options in the list in one transaction and returns their ids in list order. A
  // failure on any element keeps none of them.
  @Override
  public List<Long> insert(final List<? extends FormQuestionOption> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfFormQuestionOption.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The number of deleted rows is discarded.
  @Override
  public void delete(final FormQuestionOption obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestionOption.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends FormQuestionOption> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestionOption.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // An id that matches no row updates nothing and raises no error. An OR ABORT failure throws and
  // rolls the transaction back.
  @Override
  public void update(final FormQuestionOption obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestionOption.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates every element in one transaction, so one failed update undoes the earlier ones in the
  // same call.
  @Override
  public void update(final List<? extends FormQuestionOption> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestionOption.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the options of one question, or an empty list when none match. There is no ORDER BY,
  // so question_order is not applied here.
  @Override
  public List<FormQuestionOption> selectByFormQuestionId(final long formQuestionId) {
    final String _sql = "SELECT * FROM form_question_option WHERE question_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formQuestionId);
    __db.assertNotSuspendingTransaction();
    // Runs the pooled query without copying the cursor and without a cancellation signal. Column
    // positions are then looked up once by name, and a missing column throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "question_order");
      final int _cursorIndexOfFormQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
      final List<FormQuestionOption> _result = new ArrayList<FormQuestionOption>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        // remote_id is read as a primitive long, without an isNull check, just as it is written
        // without a NULL branch.
        final long _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        final long _tmpFormQuestionId = _cursor.getLong(_cursorIndexOfFormQuestionId);
        // Any nonzero integer reads as true.
        final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
        // The values are passed to the constructor in column order instead of being set one by one
        // through setters.
        final FormQuestionOption _item = new FormQuestionOption(_tmpId,_tmpDescription,_tmpRemoteId,_tmpOrder,_tmpFormQuestionId,_tmpActive);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the number of options removed for the question, which is 0 if it had none. The shared
  // statement is released after the transaction ends.
  @Override
  public int deleteByFormQuestionId(final long formQuestionId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFormQuestionId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, formQuestionId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFormQuestionId.release(_stmt);
    }
  }

  // Deletes every option row and returns how many were removed; for example, 4 if four options
  // were stored.
  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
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

  // Returns no converter classes. The only conversion here, boolean to integer, is written inline.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
