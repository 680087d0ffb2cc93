/*
 * Stores and loads FormQuestion rows in the form_question table through a RoomDatabase. The
 * constructor builds five statement holders: an insert-or-replace adapter, a delete-by-id adapter,
 * an update-by-id adapter, and two shared DELETE statements, one filtered by form_id and one with
 * no filter. Each write method checks that it is not inside a suspending transaction, opens a
 * transaction, runs one holder, and marks success before ending, so a failure rolls the whole call
 * back. The two reads bind one id into a pooled query and map each cursor row, column by column,
 * into a new FormQuestion. Both reads close the cursor and release the query in a finally block.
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

import com.motorola.ptt.schedule.trade.form.model.FormQuestion;
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements FormQuestionDao. The statement holders are created once per instance and are bound to
 * the database passed to the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FormQuestionDao_Impl implements FormQuestionDao {
  // Database that opens the transactions and compiles every statement this class runs.
  private final RoomDatabase __db;

  // Writes all twelve columns with INSERT OR REPLACE. A row that conflicts on a unique key, such
  // as an existing id, is replaced instead of making the insert fail.
  private final EntityInsertionAdapter<FormQuestion> __insertionAdapterOfFormQuestion;

  // Deletes the one row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<FormQuestion> __deletionAdapterOfFormQuestion;

  // Rewrites all twelve columns of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<FormQuestion> __updateAdapterOfFormQuestion;

  // Compiled DELETE for one form_id. It is reused between calls through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByFormId;

  // Compiled DELETE with no WHERE clause, so it removes every question row.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  // Only builds the statement holders. No SQL is compiled or run here, because each holder's
  // createQuery is called only when its statement is first acquired.
  public FormQuestionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFormQuestion = new EntityInsertionAdapter<FormQuestion>(__db) {
      @Override
      public String createQuery() {
        // bind fills the placeholders in column order, from id at position 1 to is_active at
        // position 12. Adding a column means changing this list, bind, the update statement and
        // both readers together.
        return "INSERT OR REPLACE INTO `form_question` (`id`,`description`,`is_required`,`question_order`,`title`,`type`,`form_id`,`remote_id`,`min_answer_value`,`max_answer_value`,`remote_parent_option_id`,`is_active`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestion value) {
        // Nullable boxed fields are bound as SQL NULL rather than unboxed, because unboxing a null
        // Long would throw a NullPointerException.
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
        // Booleans are stored as integers, true as 1 and false as 0, which matches the != 0 test
        // used when reading.
        final int _tmp = value.isRequired() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTitle());
        }
        // The type is turned into text by FormQuestionType.Converter.toString, and a null result
        // is stored as NULL. The readers pass the stored text back through
        // FormQuestionType.Converter.toFormTheme.
        final String _tmp_1 = FormQuestionType.Converter.toString(value.getType());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getFormId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getFormId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemoteId());
        }
        // Answer bounds are stored as doubles. For example, a minimum of 1.0 and a maximum of 5.0
        // go into slots 9 and 10, while an unset bound stays NULL.
        if (value.getMinAnswerValue() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getMinAnswerValue());
        }
        if (value.getMaxAnswerValue() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getMaxAnswerValue());
        }
        if (value.getRemoteParentOptionId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getRemoteParentOptionId());
        }
        final int _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(12, _tmp_2);
      }
    };
    this.__deletionAdapterOfFormQuestion = new EntityDeletionOrUpdateAdapter<FormQuestion>(__db) {
      @Override
      public String createQuery() {
        // With a null id, the WHERE clause compares against NULL, which SQL never treats as equal,
        // so no row is removed.
        return "DELETE FROM `form_question` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestion value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfFormQuestion = new EntityDeletionOrUpdateAdapter<FormQuestion>(__db) {
      @Override
      public String createQuery() {
        // Uses thirteen placeholders: the first twelve set every column, id included, and the
        // thirteenth selects the row. OR ABORT makes a constraint violation fail the statement,
        // and the exception then skips setTransactionSuccessful, so the transaction is rolled
        // back.
        return "UPDATE OR ABORT `form_question` SET `id` = ?,`description` = ?,`is_required` = ?,`question_order` = ?,`title` = ?,`type` = ?,`form_id` = ?,`remote_id` = ?,`min_answer_value` = ?,`max_answer_value` = ?,`remote_parent_option_id` = ?,`is_active` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FormQuestion value) {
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
        final int _tmp = value.isRequired() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTitle());
        }
        final String _tmp_1 = FormQuestionType.Converter.toString(value.getType());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getFormId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getFormId());
        }
        if (value.getRemoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemoteId());
        }
        if (value.getMinAnswerValue() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.getMinAnswerValue());
        }
        if (value.getMaxAnswerValue() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getMaxAnswerValue());
        }
        if (value.getRemoteParentOptionId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getRemoteParentOptionId());
        }
        final int _tmp_2 = value.isActive() ? 1 : 0;
        stmt.bindLong(12, _tmp_2);
        // Binding the same id again for the WHERE clause keeps the id unchanged. For a question
        // with id 7, this sets id = 7 where id = 7.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    // Deletes every question belonging to one form. The form_id is bound on each call in
    // deleteByFormId.
    this.__preparedStmtOfDeleteByFormId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM form_question WHERE form_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM form_question";
        return _query;
      }
    };
  }

  // Returns the SQLite row id of the inserted or replacing row, as reported by the insertion
  // adapter.
  @Override
  public long insert(final FormQuestion obj) {
    // Refuses to run inside a suspending transaction, because this method opens its own blocking
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFormQuestion.insertAndReturnId(obj);
      // Marking success before endTransaction commits the insert. If the adapter throws, this line
      // is skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction and returns one row id per element, in list order.
  // If any insert throws, none of the list is kept; a failure on the second of three questions
  // leaves all three unsaved.
  @Override
  public List<Long> insert(final List<? extends FormQuestion> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfFormQuestion.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // The adapter's count of deleted rows is discarded, so callers cannot tell whether a row with
  // that id existed.
  @Override
  public void delete(final FormQuestion obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestion.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each list element by its id within one shared transaction, so the batch succeeds or
  // fails as a whole.
  @Override
  public void delete(final List<? extends FormQuestion> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFormQuestion.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the row that matches the question's id. An id that matches no row changes nothing and
  // raises no error.
  @Override
  public void update(final FormQuestion obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestion.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates every element in one transaction. A single aborted update also rolls back the updates
  // already made for earlier elements.
  @Override
  public void update(final List<? extends FormQuestion> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFormQuestion.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns every question with the given form_id, in whatever order SQLite yields, since the
  // query has no ORDER BY. An unknown form gives an empty list, not null.
  @Override
  public List<FormQuestion> selectByFormId(final long formId) {
    final String _sql = "SELECT * FROM form_question WHERE form_id = ?";
    // Takes a pooled query with one argument slot. The query is returned to the pool in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly, without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_required");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "question_order");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "min_answer_value");
      final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "max_answer_value");
      final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_parent_option_id");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
      // Presizing the list to the row count avoids regrowing it as rows are added.
      final List<FormQuestion> _result = new ArrayList<FormQuestion>(_cursor.getCount());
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
        // Any nonzero integer reads as true, so a 1 written by bind becomes true again.
        final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        // The type column may be NULL. The raw text, or null, goes to
        // FormQuestionType.Converter.toFormTheme, which produces the type value.
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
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
        final Double _tmpMinAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
          _tmpMinAnswerValue = null;
        } else {
          _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
        }
        final Double _tmpMaxAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
          _tmpMaxAnswerValue = null;
        } else {
          _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
        }
        final Long _tmpRemoteParentOptionId;
        if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
          _tmpRemoteParentOptionId = null;
        } else {
          _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
        }
        final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
        // The entity is built with its no-argument constructor and then filled through setters,
        // one per column.
        final FormQuestion _item = new FormQuestion();
        _item.setId(_tmpId);
        _item.setDescription(_tmpDescription);
        _item.setRequired(_tmpRequired);
        _item.setOrder(_tmpOrder);
        _item.setTitle(_tmpTitle);
        _item.setType(_tmpType);
        _item.setFormId(_tmpFormId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setMinAnswerValue(_tmpMinAnswerValue);
        _item.setMaxAnswerValue(_tmpMaxAnswerValue);
        _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
        _item.setActive(_tmpActive);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query here frees both even when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes all questions of one form and returns how many rows were removed, which is 0 when the
  // form has none.
  @Override
  public int deleteByFormId(final long formId) {
    __db.assertNotSuspendingTransaction();
    // The shared compiled statement is taken and its argument bound before the transaction begins.
    // Releasing it in the finally block lets later calls reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByFormId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, formId);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByFormId.release(_stmt);
    }
  }

  // Removes every row of form_question inside a transaction and returns the number deleted; for
  // example, 12 if twelve questions were stored.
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

  // Returns the question with the given id, or null when no row matches.
  @Override
  public FormQuestion selectById(final long id) {
    final String _sql = "SELECT * FROM form_question WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRequired = CursorUtil.getColumnIndexOrThrow(_cursor, "is_required");
      final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "question_order");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
      final int _cursorIndexOfMinAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "min_answer_value");
      final int _cursorIndexOfMaxAnswerValue = CursorUtil.getColumnIndexOrThrow(_cursor, "max_answer_value");
      final int _cursorIndexOfRemoteParentOptionId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_parent_option_id");
      final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
      final FormQuestion _result;
      // Only the first row, if there is one, is mapped; any further rows are ignored.
      if(_cursor.moveToFirst()) {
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
        final boolean _tmpRequired = _cursor.getInt(_cursorIndexOfRequired) != 0;
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
        final FormQuestionType _tmpType = FormQuestionType.Converter.toFormTheme(_tmp);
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
        final Double _tmpMinAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMinAnswerValue)) {
          _tmpMinAnswerValue = null;
        } else {
          _tmpMinAnswerValue = _cursor.getDouble(_cursorIndexOfMinAnswerValue);
        }
        final Double _tmpMaxAnswerValue;
        if (_cursor.isNull(_cursorIndexOfMaxAnswerValue)) {
          _tmpMaxAnswerValue = null;
        } else {
          _tmpMaxAnswerValue = _cursor.getDouble(_cursorIndexOfMaxAnswerValue);
        }
        final Long _tmpRemoteParentOptionId;
        if (_cursor.isNull(_cursorIndexOfRemoteParentOptionId)) {
          _tmpRemoteParentOptionId = null;
        } else {
          _tmpRemoteParentOptionId = _cursor.getLong(_cursorIndexOfRemoteParentOptionId);
        }
        final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
        final FormQuestion _item = new FormQuestion();
        _item.setId(_tmpId);
        _item.setDescription(_tmpDescription);
        _item.setRequired(_tmpRequired);
        _item.setOrder(_tmpOrder);
        _item.setTitle(_tmpTitle);
        _item.setType(_tmpType);
        _item.setFormId(_tmpFormId);
        _item.setRemoteId(_tmpRemoteId);
        _item.setMinAnswerValue(_tmpMinAnswerValue);
        _item.setMaxAnswerValue(_tmpMaxAnswerValue);
        _item.setRemoteParentOptionId(_tmpRemoteParentOptionId);
        _item.setActive(_tmpActive);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns no converter classes. The type conversion in this class is done by direct calls to
  // FormQuestionType.Converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
