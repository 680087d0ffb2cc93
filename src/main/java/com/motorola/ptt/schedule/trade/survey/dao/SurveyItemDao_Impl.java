/*
 * Stores SurveyAnswer rows in the survey_answer table of a Room database and reads them back,
 * implementing SurveyItemDao. The constructor builds the reusable adapters and shared statements
 * once. Each public method then checks Room's transaction rule, binds its arguments and runs its
 * SQL inside its own transaction, which commits only if setTransactionSuccessful runs before
 * endTransaction. Whole-entity writes go through the insertion, deletion and update adapters,
 * fixed-shape deletes go through shared statements, and the two queries map each cursor row column
 * by column into a new SurveyAnswer. Nullable Long and String fields are written and read as SQL
 * NULL, never as zero or an empty string.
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

import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SurveyItemDao_Impl implements SurveyItemDao {
  // Every adapter and shared statement below is bound to this database, and every transaction in
  // this class begins and ends on it.
  private final RoomDatabase __db;

  // Writes all eleven columns with INSERT OR REPLACE. A row that conflicts on a unique key such as
  // id is removed and replaced, so the insert does not fail.
  private final EntityInsertionAdapter<SurveyAnswer> __insertionAdapterOfSurveyAnswer;

  // Matches rows by id alone; the other fields of the passed SurveyAnswer play no part in the
  // delete.
  private final EntityDeletionOrUpdateAdapter<SurveyAnswer> __deletionAdapterOfSurveyAnswer;

  // Rewrites every column of the row whose id matches. Because of OR ABORT, a constraint conflict
  // fails the statement instead of replacing another row.
  private final EntityDeletionOrUpdateAdapter<SurveyAnswer> __updateAdapterOfSurveyAnswer;

  // Shared statements are compiled once and reused. Each use must acquire one and later release it
  // so the next caller can take it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBySurveyId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByAnswer;

  // The statement behind clearTable has no WHERE clause, so it removes every row in the table.
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public SurveyItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSurveyAnswer = new EntityInsertionAdapter<SurveyAnswer>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `survey_answer` (`id`,`form_id`,`remote_form_id`,`question_id`,`remote_question_id`,`theme_id`,`remote_product_id`,`remote_brand_id`,`survey_id`,`remote_pos_id`,`answer`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyAnswer value) {
        // Parameter positions follow the column list in the INSERT text: id is 1, form_id is 2 and
        // so on, up to answer at 11. A null Long is bound as SQL NULL because passing it to
        // bindLong would unbox it and throw.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getFormId());
        }
        if (value.getRemoteFormId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getRemoteFormId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getQuestionId());
        }
        if (value.getRemoteQuestionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getRemoteQuestionId());
        }
        if (value.getThemeId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getThemeId());
        }
        if (value.getRemoteProductId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRemoteProductId());
        }
        if (value.getRemoteBrandId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemoteBrandId());
        }
        if (value.getSurveyId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getSurveyId());
        }
        if (value.getRemotePosId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getRemotePosId());
        }
        if (value.getAnswer() == null) {
          stmt.bindNull(11);
        } else {
          // answer is the only text column, so it alone is bound with bindString.
          stmt.bindString(11, value.getAnswer());
        }
      }
    };
    this.__deletionAdapterOfSurveyAnswer = new EntityDeletionOrUpdateAdapter<SurveyAnswer>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `survey_answer` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyAnswer value) {
        // A null id binds NULL, and id = NULL is never true in SQL, so deleting such an entity
        // removes nothing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfSurveyAnswer = new EntityDeletionOrUpdateAdapter<SurveyAnswer>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `survey_answer` SET `id` = ?,`form_id` = ?,`remote_form_id` = ?,`question_id` = ?,`remote_question_id` = ?,`theme_id` = ?,`remote_product_id` = ?,`remote_brand_id` = ?,`survey_id` = ?,`remote_pos_id` = ?,`answer` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SurveyAnswer value) {
        // Positions 1 to 11 follow the SET list in the same order the insertion adapter uses.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getFormId());
        }
        if (value.getRemoteFormId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getRemoteFormId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getQuestionId());
        }
        if (value.getRemoteQuestionId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getRemoteQuestionId());
        }
        if (value.getThemeId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getThemeId());
        }
        if (value.getRemoteProductId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRemoteProductId());
        }
        if (value.getRemoteBrandId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getRemoteBrandId());
        }
        if (value.getSurveyId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getSurveyId());
        }
        if (value.getRemotePosId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getRemotePosId());
        }
        if (value.getAnswer() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAnswer());
        }
        // Parameter 12 feeds the WHERE clause with the same id bound at position 1. An update
        // therefore keeps the id it matched on and cannot move a row to a new id. A null id
        // matches no row and updates nothing.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteBySurveyId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM survey_answer WHERE survey_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByAnswer = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by exact text equality on the answer column.
        final String _query = "DELETE FROM survey_answer WHERE answer = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM survey_answer";
        return _query;
      }
    };
  }

  @Override
  public long insert(final SurveyAnswer surveyAnswer) {
    // Fails fast when called where Room forbids blocking database work inside a suspending
    // transaction, before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the SQLite row id of the row just written; under REPLACE this is the id of the new
      // row, not of the one it displaced.
      long _result = __insertionAdapterOfSurveyAnswer.insertAndReturnId(surveyAnswer);
      // If insertAndReturnId throws, this line is skipped and endTransaction in the finally block
      // rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends SurveyAnswer> surveyAnswer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure on any element rolls back every
      // element. The ids come back in the list's order, one per element.
      List<Long> _result = __insertionAdapterOfSurveyAnswer.insertAndReturnIdsList(surveyAnswer);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SurveyAnswer surveyAnswer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, which this method discards.
      __deletionAdapterOfSurveyAnswer.handle(surveyAnswer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends SurveyAnswer> surveyAnswer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each element is deleted by its own id, and all of them commit or roll back together.
      __deletionAdapterOfSurveyAnswer.handleMultiple(surveyAnswer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SurveyAnswer surveyAnswer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the id matches no row, nothing changes and no error is raised; the affected-row count
      // is discarded.
      __updateAdapterOfSurveyAnswer.handle(surveyAnswer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends SurveyAnswer> surveyAnswer) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The list is applied in one transaction, so an abort on any element undoes the earlier
      // ones.
      __updateAdapterOfSurveyAnswer.handleMultiple(surveyAnswer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBySurveyId(final long surveyId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the cached compiled statement when it is free. The release in the finally
    // block returns it for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySurveyId.acquire();
    int _argIndex = 1;
    // The argument is bound before the transaction opens; only execution runs inside it.
    _stmt.bindLong(_argIndex, surveyId);
    __db.beginTransaction();
    try {
      // The number of deleted rows is ignored; a survey id with no answers simply deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBySurveyId.release(_stmt);
    }
  }

  @Override
  public void deleteByAnswer(final String answer) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAnswer.acquire();
    int _argIndex = 1;
    // A null answer binds NULL, and answer = NULL is never true, so this call deletes no rows, not
    // even rows whose answer is NULL.
    if (answer == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, answer);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAnswer.release(_stmt);
    }
  }

  @Override
  public int clearTable() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      // Gives the number of rows deleted: 7 if the table held 7 answers, 0 if it was already
      // empty.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public List<SurveyAnswer> findByFormId(final long formId) {
    // The query object is taken from Room's pool with room for one argument, and it goes back to
    // the pool via release in the inner finally block.
    final String _sql = "SELECT * FROM survey_answer WHERE form_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, formId);
    __db.assertNotSuspendingTransaction();
    // The read runs inside a transaction so the rows are copied out of one consistent view of the
    // table.
    __db.beginTransaction();
    try {
      // false asks DBUtil not to copy the cursor, and null means no cancellation signal.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Column positions are looked up by name once per query, so the table's physical column
        // order does not matter. A column absent from the result makes this throw.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
        final int _cursorIndexOfRemoteFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_form_id");
        final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
        final int _cursorIndexOfRemoteQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_question_id");
        final int _cursorIndexOfThemeId = CursorUtil.getColumnIndexOrThrow(_cursor, "theme_id");
        final int _cursorIndexOfRemoteProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_product_id");
        final int _cursorIndexOfRemoteBrandId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_brand_id");
        final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
        final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
        final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
        // The list is sized from the row count. No matching rows gives an empty list, never null.
        final List<SurveyAnswer> _result = new ArrayList<SurveyAnswer>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final SurveyAnswer _item;
          final Long _tmpId;
          // isNull is checked first because getLong returns 0 for a NULL column, which would turn
          // an absent id into 0.
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpFormId;
          if (_cursor.isNull(_cursorIndexOfFormId)) {
            _tmpFormId = null;
          } else {
            _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
          }
          final Long _tmpRemoteFormId;
          if (_cursor.isNull(_cursorIndexOfRemoteFormId)) {
            _tmpRemoteFormId = null;
          } else {
            _tmpRemoteFormId = _cursor.getLong(_cursorIndexOfRemoteFormId);
          }
          final Long _tmpQuestionId;
          if (_cursor.isNull(_cursorIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
          }
          final Long _tmpRemoteQuestionId;
          if (_cursor.isNull(_cursorIndexOfRemoteQuestionId)) {
            _tmpRemoteQuestionId = null;
          } else {
            _tmpRemoteQuestionId = _cursor.getLong(_cursorIndexOfRemoteQuestionId);
          }
          final Long _tmpThemeId;
          if (_cursor.isNull(_cursorIndexOfThemeId)) {
            _tmpThemeId = null;
          } else {
            _tmpThemeId = _cursor.getLong(_cursorIndexOfThemeId);
          }
          final Long _tmpRemoteProductId;
          if (_cursor.isNull(_cursorIndexOfRemoteProductId)) {
            _tmpRemoteProductId = null;
          } else {
            _tmpRemoteProductId = _cursor.getLong(_cursorIndexOfRemoteProductId);
          }
          final Long _tmpRemoteBrandId;
          if (_cursor.isNull(_cursorIndexOfRemoteBrandId)) {
            _tmpRemoteBrandId = null;
          } else {
            _tmpRemoteBrandId = _cursor.getLong(_cursorIndexOfRemoteBrandId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          final String _tmpAnswer;
          if (_cursor.isNull(_cursorIndexOfAnswer)) {
            _tmpAnswer = null;
          } else {
            _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          }
          // Arguments follow the same column order used when binding for insert, so any change to
          // SurveyAnswer's constructor order must be matched here.
          _item = new SurveyAnswer(_tmpId,_tmpFormId,_tmpRemoteFormId,_tmpQuestionId,_tmpRemoteQuestionId,_tmpThemeId,_tmpRemoteProductId,_tmpRemoteBrandId,_tmpSurveyId,_tmpRemotePosId,_tmpAnswer);
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the query returned to the pool on every path, before the outer
        // finally ends the transaction.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SurveyAnswer> selectBySurveyId(final long surveyId) {
    // Reads exactly like findByFormId, with the filter on survey_id instead of form_id.
    final String _sql = "SELECT * FROM survey_answer WHERE survey_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, surveyId);
    __db.assertNotSuspendingTransaction();
    // Like findByFormId, the rows are read inside one transaction, which is marked successful only
    // once the whole list is built.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
        final int _cursorIndexOfRemoteFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_form_id");
        final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
        final int _cursorIndexOfRemoteQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_question_id");
        final int _cursorIndexOfThemeId = CursorUtil.getColumnIndexOrThrow(_cursor, "theme_id");
        final int _cursorIndexOfRemoteProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_product_id");
        final int _cursorIndexOfRemoteBrandId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_brand_id");
        final int _cursorIndexOfSurveyId = CursorUtil.getColumnIndexOrThrow(_cursor, "survey_id");
        final int _cursorIndexOfRemotePosId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_pos_id");
        final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
        final List<SurveyAnswer> _result = new ArrayList<SurveyAnswer>(_cursor.getCount());
        // Each row becomes its own SurveyAnswer, with NULL columns kept as null fields.
        while(_cursor.moveToNext()) {
          final SurveyAnswer _item;
          final Long _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Long _tmpFormId;
          if (_cursor.isNull(_cursorIndexOfFormId)) {
            _tmpFormId = null;
          } else {
            _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
          }
          final Long _tmpRemoteFormId;
          if (_cursor.isNull(_cursorIndexOfRemoteFormId)) {
            _tmpRemoteFormId = null;
          } else {
            _tmpRemoteFormId = _cursor.getLong(_cursorIndexOfRemoteFormId);
          }
          final Long _tmpQuestionId;
          if (_cursor.isNull(_cursorIndexOfQuestionId)) {
            _tmpQuestionId = null;
          } else {
            _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
          }
          final Long _tmpRemoteQuestionId;
          if (_cursor.isNull(_cursorIndexOfRemoteQuestionId)) {
            _tmpRemoteQuestionId = null;
          } else {
            _tmpRemoteQuestionId = _cursor.getLong(_cursorIndexOfRemoteQuestionId);
          }
          final Long _tmpThemeId;
          if (_cursor.isNull(_cursorIndexOfThemeId)) {
            _tmpThemeId = null;
          } else {
            _tmpThemeId = _cursor.getLong(_cursorIndexOfThemeId);
          }
          final Long _tmpRemoteProductId;
          if (_cursor.isNull(_cursorIndexOfRemoteProductId)) {
            _tmpRemoteProductId = null;
          } else {
            _tmpRemoteProductId = _cursor.getLong(_cursorIndexOfRemoteProductId);
          }
          final Long _tmpRemoteBrandId;
          if (_cursor.isNull(_cursorIndexOfRemoteBrandId)) {
            _tmpRemoteBrandId = null;
          } else {
            _tmpRemoteBrandId = _cursor.getLong(_cursorIndexOfRemoteBrandId);
          }
          final Long _tmpSurveyId;
          if (_cursor.isNull(_cursorIndexOfSurveyId)) {
            _tmpSurveyId = null;
          } else {
            _tmpSurveyId = _cursor.getLong(_cursorIndexOfSurveyId);
          }
          final Long _tmpRemotePosId;
          if (_cursor.isNull(_cursorIndexOfRemotePosId)) {
            _tmpRemotePosId = null;
          } else {
            _tmpRemotePosId = _cursor.getLong(_cursorIndexOfRemotePosId);
          }
          final String _tmpAnswer;
          if (_cursor.isNull(_cursorIndexOfAnswer)) {
            _tmpAnswer = null;
          } else {
            _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
          }
          _item = new SurveyAnswer(_tmpId,_tmpFormId,_tmpRemoteFormId,_tmpQuestionId,_tmpRemoteQuestionId,_tmpThemeId,_tmpRemoteProductId,_tmpRemoteBrandId,_tmpSurveyId,_tmpRemotePosId,_tmpAnswer);
          _result.add(_item);
        }
        // Nothing is written, so committing only closes the read transaction cleanly.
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
  public void deleteByQuestionId(final List<Long> questionRemoteId, final List<Long> surveyList) {
    __db.assertNotSuspendingTransaction();
    // Builds SQL whose placeholder counts match both list sizes. Example: 2 question ids and 3
    // survey ids give remote_question_id IN (?,?) AND survey_id IN (?,?,?).
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM survey_answer WHERE remote_question_id IN (");
    // An empty list produces IN (), which SQLite accepts as matching nothing, so the call then
    // deletes no row.
    final int _inputSize = questionRemoteId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND survey_id IN (");
    final int _inputSize_1 = surveyList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled fresh on each call because its text depends on both list sizes, so
    // it cannot be one of the shared statements.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Question ids fill positions 1 through the size of the first list, in iteration order.
    for (Long _item : questionRemoteId) {
      // A null element binds NULL, which never equals any value inside IN, so it adds no matches.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The survey ids start right after the question ids. In the example above, with 2 question
    // ids, the survey ids bind at positions 3, 4 and 5.
    _argIndex = 1 + _inputSize;
    for (Long _item_1 : surveyList) {
      if (_item_1 == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // Only a row that matches both IN lists is deleted, and the delete commits as one unit.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // No type converters are needed because every column maps directly to a Long or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
