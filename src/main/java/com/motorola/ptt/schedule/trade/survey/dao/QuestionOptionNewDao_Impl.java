/*
 * Keeps QuestionOptionNew objects and rows of question_option_new in step through Room. Insert,
 * delete and update adapters and two shared delete statements are built once in the constructor
 * and reused by each call. Every method runs in its own transaction that is marked successful only
 * after the statement or cursor loop finishes and is ended in finally, so a failure rolls back the
 * whole call. Reads map each cursor row to an object, keeping SQL NULLs as null and turning the
 * is_active and has_child integers into booleans. The survey read goes through question_new and
 * returns only three id columns as QuestionOptionUnique.
 */
package com.motorola.ptt.schedule.trade.survey.dao;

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

import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew;
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionUnique;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class QuestionOptionNewDao_Impl implements QuestionOptionNewDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<QuestionOptionNew> __insertionAdapterOfQuestionOptionNew;

  private final EntityDeletionOrUpdateAdapter<QuestionOptionNew> __deletionAdapterOfQuestionOptionNew;

  private final EntityDeletionOrUpdateAdapter<QuestionOptionNew> __updateAdapterOfQuestionOptionNew;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByQuestionId;

  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public QuestionOptionNewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE overwrites a row whose key already exists. The seven placeholders follow
    // the column list, and the order property is written to option_order.
    this.__insertionAdapterOfQuestionOptionNew = new EntityInsertionAdapter<QuestionOptionNew>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `question_option_new` (`id`,`remote_id`,`description`,`option_order`,`question_id`,`is_active`,`has_child`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionOptionNew value) {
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
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getQuestionId());
        }
        // The two flags are stored as integers, with true binding 1 and false binding 0. They are
        // bound without a null check.
        final int _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1 = value.getHasChild() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
      }
    };
    // Deletes by id alone. A null id binds NULL, and id = NULL matches no row, so nothing is
    // removed.
    this.__deletionAdapterOfQuestionOptionNew = new EntityDeletionOrUpdateAdapter<QuestionOptionNew>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `question_option_new` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionOptionNew value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // Placeholders 1 to 7 carry the new values and placeholder 8 repeats the id to select the row,
    // so this statement never changes which id a row has. OR ABORT backs out the statement's
    // change and raises an error when it breaks a constraint.
    this.__updateAdapterOfQuestionOptionNew = new EntityDeletionOrUpdateAdapter<QuestionOptionNew>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `question_option_new` SET `id` = ?,`remote_id` = ?,`description` = ?,`option_order` = ?,`question_id` = ?,`is_active` = ?,`has_child` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionOptionNew value) {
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
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getOrder() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getOrder());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getQuestionId());
        }
        // Same 1/0 encoding of the two flags as the insert adapter, so updated rows read back the
        // same way.
        final int _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1 = value.getHasChild() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        if (value.getId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getId());
        }
      }
    };
    // Compiled once and reused. Each acquire below is paired with a release after the transaction
    // ends.
    this.__preparedStmtOfDeleteByQuestionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM question_option_new WHERE question_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM question_option_new";
        return _query;
      }
    };
  }

  @Override
  public long insert(final QuestionOptionNew obj) {
    // Room's check that a blocking call is not made while a suspending transaction is open; it
    // runs before the transaction is begun.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfQuestionOptionNew.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends QuestionOptionNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids come back in the order of objs. Because one transaction covers the batch, an exception
      // on any item undoes every earlier item of the same call.
      List<Long> _result = __insertionAdapterOfQuestionOptionNew.insertAndReturnIdsList(objs);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final QuestionOptionNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfQuestionOptionNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends QuestionOptionNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each item is deleted by its id within this one transaction. Items whose id matches no row
      // are passed over without error.
      __deletionAdapterOfQuestionOptionNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final QuestionOptionNew obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfQuestionOptionNew.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends QuestionOptionNew> objs) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Items whose id matches no row update nothing. A constraint failure on any item rolls back
      // the whole batch.
      __updateAdapterOfQuestionOptionNew.handleMultiple(objs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<QuestionOptionNew> selectByQuestionId(final long questionId) {
    final String _sql = "SELECT * FROM question_option_new WHERE question_id = ?";
    // Pooled query object with room for one argument. The inner finally releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, questionId);
    __db.assertNotSuspendingTransaction();
    // The cursor is read inside a transaction, so every row it returns reflects the same state of
    // the database.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        // The order property lives in the option_order column, not in a column named order.
        final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "option_order");
        final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
        final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
        final int _cursorIndexOfHasChild = CursorUtil.getColumnIndexOrThrow(_cursor, "has_child");
        final List<QuestionOptionNew> _result = new ArrayList<QuestionOptionNew>(_cursor.getCount());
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
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          // A NULL option_order stays null instead of becoming 0.
          final Integer _tmpOrder;
          if (_cursor.isNull(_cursorIndexOfOrder)) {
            _tmpOrder = null;
          } else {
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
          }
          final Long _tmpQuestionId;
          if (_cursor.isNull(_cursorIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
          }
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
          final boolean _tmpHasChild = _cursor.getInt(_cursorIndexOfHasChild) != 0;
          final QuestionOptionNew _item = new QuestionOptionNew(_tmpId,_tmpRemoteId,_tmpDescription,_tmpOrder,_tmpQuestionId,_tmpActive,_tmpHasChild);
          _result.add(_item);
        }
        // The read is marked successful only after every row has been mapped. If mapping throws,
        // this is skipped and the outer finally ends the transaction without it.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor and the pooled query are released before the outer finally ends the
        // transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<QuestionOptionUnique> selectBySurveyId(final long surveyId) {
    // The subquery collects the ids of the questions that belong to the survey, and an option is
    // kept when its question_id is among them. A survey with no questions gives an empty list.
    final String _sql = "SELECT remote_id, question_id, id FROM question_option_new WHERE question_id IN (SELECT id FROM question_new WHERE survey_id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        // Only the three selected columns are mapped, passed to QuestionOptionUnique as remote id,
        // question id and id in that order.
        final List<QuestionOptionUnique> _result = new ArrayList<QuestionOptionUnique>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Long _tmpRemoteId;
          if (_cursor.isNull(_cursorIndexOfRemoteId)) {
            _tmpRemoteId = null;
          } else {
            _tmpRemoteId = _cursor.getLong(_cursorIndexOfRemoteId);
          }
          final Long _tmpQuestionId;
          if (_cursor.isNull(_cursorIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
          }
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final QuestionOptionUnique _item = new QuestionOptionUnique(_tmpRemoteId,_tmpQuestionId,_tmpId);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<QuestionOptionNew> selectByQuestionIds(final List<Long> questionIds) {
    // Builds the IN list with one placeholder per id. For ids [4, 9, 12] the SQL ends in IN
    // (?,?,?), _argCount is 3, and the loop binds 4, 9 and 12 at indexes 1, 2 and 3.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM question_option_new WHERE question_id IN (");
    final int _inputSize = questionIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : questionIds) {
      // A null element still takes a placeholder and binds NULL. question_id IN (NULL) is never
      // true, so it matches no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    // The whole multi-question read runs in one transaction, so options of all listed questions
    // come from the same state of the table.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
        final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
        final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "option_order");
        final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
        final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
        final int _cursorIndexOfHasChild = CursorUtil.getColumnIndexOrThrow(_cursor, "has_child");
        // Sized by the row count. Rows come back in whatever order SQLite returns them, because
        // the query has no ORDER BY.
        final List<QuestionOptionNew> _result = new ArrayList<QuestionOptionNew>(_cursor.getCount());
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
          final String _tmpDescription;
          if (_cursor.isNull(_cursorIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
          }
          final Integer _tmpOrder;
          if (_cursor.isNull(_cursorIndexOfOrder)) {
            _tmpOrder = null;
          } else {
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
          }
          final Long _tmpQuestionId;
          if (_cursor.isNull(_cursorIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
          }
          final boolean _tmpActive = _cursor.getInt(_cursorIndexOfActive) != 0;
          final boolean _tmpHasChild = _cursor.getInt(_cursorIndexOfHasChild) != 0;
          final QuestionOptionNew _item = new QuestionOptionNew(_tmpId,_tmpRemoteId,_tmpDescription,_tmpOrder,_tmpQuestionId,_tmpActive,_tmpHasChild);
          _result.add(_item);
        }
        // Marked successful only once every row is mapped, as in the other reads.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByQuestionId(final long questionId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and released after it ends,
    // ready for the next call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByQuestionId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, questionId);
    __db.beginTransaction();
    try {
      // Number of options removed, which is 0 when the question has none.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByQuestionId.release(_stmt);
    }
  }

  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Number of rows removed, which is every row in the table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  // Empty because the flags are handled as 0/1 integers and every other column maps directly to a
  // Long, Integer or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
