/*
 * Writes and reads ReportTemplate rows in the report_template table of a Room database. The
 * constructor prepares four statements on that database: an insert-or-replace, a delete by id, an
 * update by id, and one that empties the table. Each write method runs one of them inside its own
 * transaction. The two query methods turn every result row into a ReportTemplate, mapping NULL
 * columns to null and three integer columns back to enums through static converters; they differ
 * only in filtering on creation_date or ordering by it.
 */
package com.motorola.ptt.report.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.report.model.AggregationType;
import com.motorola.ptt.report.model.AxisType;
import com.motorola.ptt.report.model.ReportTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReportTemplateDao_Impl implements ReportTemplateDao {
  /**
   * Database that every adapter, shared statement and query below runs on; all transactions are
   * opened on it.
   */
  private final RoomDatabase __db;

  /**
   * Writes one row per template and replaces any existing row it conflicts with, such as one with
   * the same id.
   */
  private final EntityInsertionAdapter<ReportTemplate> __insertionAdapterOfReportTemplate;

  /**
   * Matches rows by id alone; the template's other fields play no part in the delete.
   */
  private final EntityDeletionOrUpdateAdapter<ReportTemplate> __deletionAdapterOfReportTemplate;

  /**
   * Rewrites all twelve columns of the row whose id equals the template's id.
   */
  private final EntityDeletionOrUpdateAdapter<ReportTemplate> __updateAdapterOfReportTemplate;

  /**
   * A single reusable statement that empties the table; clearTable acquires it and releases it
   * again on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  public ReportTemplateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReportTemplate = new EntityInsertionAdapter<ReportTemplate>(__db) {
      public String createQuery() {
        // Placeholders 1 to 12 follow this column order, and bind must use exactly the same
        // numbering.
        return "INSERT OR REPLACE INTO `report_template` (`id`,`creation_timestamp`,`creation_date`,`name`,`start_date`,`end_date`,`form_id`,`form_remote_id`,`question_id`,`aggregation_type`,`main_axis`,`interval_option`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      public void bind(SupportSQLiteStatement stmt, ReportTemplate value) {
        // Each nullable field binds SQL NULL when absent, because passing a null Long to bindLong
        // would throw on unboxing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCreationTimestamp() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCreationTimestamp());
        }
        if (value.getCreationDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreationDate());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getStartDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getStartDate());
        }
        if (value.getEndDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndDate());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getFormId());
        }
        if (value.getFormRemoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFormRemoteId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getQuestionId());
        }
        final AggregationType.Converter _converter = AggregationType.Converter.INSTANCE;
        // The three enum fields are stored as integers produced by their converters' static
        // methods; they have no NULL branch, so the converter's result is always bound.
        stmt.bindLong(10, AggregationType.Converter.aggregationTypeToOrdinal(value.getAggregationType()));
        final AxisType.Converter _converter_1 = AxisType.Converter.INSTANCE;
        stmt.bindLong(11, AxisType.Converter.axisTypeToOrdinal(value.getMainAxis()));
        final AnalyticsWrapper.IntervalOption.Converter _converter_2 = AnalyticsWrapper.IntervalOption.Converter.INSTANCE;
        stmt.bindLong(12, AnalyticsWrapper.IntervalOption.Converter.intervalOptionToOrdinal(value.getIntervalOption()));
      }
    };
    this.__deletionAdapterOfReportTemplate = new EntityDeletionOrUpdateAdapter<ReportTemplate>(__db) {
      public String createQuery() {
        // Only the id is bound; a template with a null id matches no row, since id = NULL is never
        // true in SQL.
        return "DELETE FROM `report_template` WHERE `id` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, ReportTemplate value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfReportTemplate = new EntityDeletionOrUpdateAdapter<ReportTemplate>(__db) {
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and throw, which then rolls
        // back the surrounding transaction.
        return "UPDATE OR ABORT `report_template` SET `id` = ?,`creation_timestamp` = ?,`creation_date` = ?,`name` = ?,`start_date` = ?,`end_date` = ?,`form_id` = ?,`form_remote_id` = ?,`question_id` = ?,`aggregation_type` = ?,`main_axis` = ?,`interval_option` = ? WHERE `id` = ?";
      }

      public void bind(SupportSQLiteStatement stmt, ReportTemplate value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getCreationTimestamp() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCreationTimestamp());
        }
        if (value.getCreationDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreationDate());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getStartDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getStartDate());
        }
        if (value.getEndDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getEndDate());
        }
        if (value.getFormId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getFormId());
        }
        if (value.getFormRemoteId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getFormRemoteId());
        }
        if (value.getQuestionId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getQuestionId());
        }
        final AggregationType.Converter _converter = AggregationType.Converter.INSTANCE;
        stmt.bindLong(10, AggregationType.Converter.aggregationTypeToOrdinal(value.getAggregationType()));
        final AxisType.Converter _converter_1 = AxisType.Converter.INSTANCE;
        stmt.bindLong(11, AxisType.Converter.axisTypeToOrdinal(value.getMainAxis()));
        final AnalyticsWrapper.IntervalOption.Converter _converter_2 = AnalyticsWrapper.IntervalOption.Converter.INSTANCE;
        stmt.bindLong(12, AnalyticsWrapper.IntervalOption.Converter.intervalOptionToOrdinal(value.getIntervalOption()));
        // Placeholder 13 repeats the id for the WHERE clause, so the row is found by the id it
        // already has and the SET id = ? writes back that same key.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.getId());
        }
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // No condition, so every row is removed.
        final String _query = "DELETE FROM report_template";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ReportTemplate template) {
    // Room's guard against running this blocking call inside a suspending transaction.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Returns the row id that SQLite assigned to the inserted or replacing row.
      long _result = __insertionAdapterOfReportTemplate.insertAndReturnId(template);
      // Marking success before endTransaction makes it commit; if the insert throws, this line is
      // skipped and endTransaction in finally rolls the work back.
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends ReportTemplate> templates) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // All templates go in under one transaction, so a failure part-way leaves none of them
      // written; the returned ids follow the order of the list.
      List<Long> _result = __insertionAdapterOfReportTemplate.insertAndReturnIdsList(templates);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void delete(final ReportTemplate template) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Deletes the row with the template's id; if no row has that id, nothing changes and no
      // error is raised.
      __deletionAdapterOfReportTemplate.handle(template);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends ReportTemplate> templates) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Every delete in the list shares one transaction and commits together or not at all.
      __deletionAdapterOfReportTemplate.handleMultiple(templates);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void update(final ReportTemplate template) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // The row is found by the template's current id; if none matches, nothing is written.
      __updateAdapterOfReportTemplate.handle(template);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ReportTemplate> templates) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Templates are updated one after another inside the same transaction, so an abort on any of
      // them rolls back the whole list.
      __updateAdapterOfReportTemplate.handleMultiple(templates);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public int clearTable() {
    this.__db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the shared
    // statement can be reused by the next call even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    this.__db.beginTransaction();
    try {
      // Returns how many rows were deleted, for example 0 on an already empty table.
      int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public List<ReportTemplate> getTemplates(final String date) {
    // Exact match on creation_date; when no row holds that value, the result is an empty list.
    final String _sql = "SELECT * FROM report_template WHERE creation_date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null date binds NULL, and creation_date = NULL is never true, so a null argument returns
    // an empty list rather than the rows that have no date.
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    this.__db.assertNotSuspendingTransaction();
    // false asks Room not to copy the cursor into memory; null means the query has no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so the column order of SELECT * does not matter; a
      // missing column makes this throw before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_timestamp");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_date");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfFormRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_remote_id");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
      final int _cursorIndexOfAggregationType = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregation_type");
      final int _cursorIndexOfMainAxis = CursorUtil.getColumnIndexOrThrow(_cursor, "main_axis");
      final int _cursorIndexOfIntervalOption = CursorUtil.getColumnIndexOrThrow(_cursor, "interval_option");
      // Sized from the row count so the list does not need to grow while rows are added.
      final List<ReportTemplate> _result = new ArrayList<ReportTemplate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReportTemplate _item;
        _item = new ReportTemplate();
        final Long _tmpId;
        // Nullable columns are checked with isNull first, because getLong returns a primitive and
        // cannot express NULL.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpCreationTimestamp;
        if (_cursor.isNull(_cursorIndexOfCreationTimestamp)) {
          _tmpCreationTimestamp = null;
        } else {
          _tmpCreationTimestamp = _cursor.getLong(_cursorIndexOfCreationTimestamp);
        }
        _item.setCreationTimestamp(_tmpCreationTimestamp);
        final String _tmpCreationDate;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmpCreationDate = null;
        } else {
          _tmpCreationDate = _cursor.getString(_cursorIndexOfCreationDate);
        }
        _item.setCreationDate(_tmpCreationDate);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final Long _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _item.setStartDate(_tmpStartDate);
        final Long _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _item.setEndDate(_tmpEndDate);
        final Long _tmpFormId;
        if (_cursor.isNull(_cursorIndexOfFormId)) {
          _tmpFormId = null;
        } else {
          _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        }
        _item.setFormId(_tmpFormId);
        final Long _tmpFormRemoteId;
        if (_cursor.isNull(_cursorIndexOfFormRemoteId)) {
          _tmpFormRemoteId = null;
        } else {
          _tmpFormRemoteId = _cursor.getLong(_cursorIndexOfFormRemoteId);
        }
        _item.setFormRemoteId(_tmpFormRemoteId);
        final Long _tmpQuestionId;
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _tmpQuestionId = null;
        } else {
          _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
        }
        _item.setQuestionId(_tmpQuestionId);
        final int _tmp;
        // The enum columns are read with getInt and turned back into enums by the same converters
        // the bind methods use, so values map the same way in both directions.
        _tmp = _cursor.getInt(_cursorIndexOfAggregationType);
        final AggregationType.Converter _converter = AggregationType.Converter.INSTANCE;
        _item.setAggregationType(AggregationType.Converter.ordinalToAggregationType(_tmp));
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMainAxis);
        final AxisType.Converter _converter_1 = AxisType.Converter.INSTANCE;
        _item.setMainAxis(AxisType.Converter.ordinalToAxisType(_tmp_1));
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIntervalOption);
        final AnalyticsWrapper.IntervalOption.Converter _converter_2 = AnalyticsWrapper.IntervalOption.Converter.INSTANCE;
        _item.setIntervalOption(AnalyticsWrapper.IntervalOption.Converter.ordinalToIntervalOption(_tmp_2));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query statement released on every path, including when
      // converting a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReportTemplate> getSortedTemplates() {
    // Rows are ordered by the stored creation_date values from highest to lowest, and SQLite
    // places NULL dates last in descending order.
    final String _sql = "SELECT * FROM report_template ORDER BY creation_date DESC";
    // Zero bind arguments, since this query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_timestamp");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_date");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "start_date");
      final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(_cursor, "end_date");
      final int _cursorIndexOfFormId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_id");
      final int _cursorIndexOfFormRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "form_remote_id");
      final int _cursorIndexOfQuestionId = CursorUtil.getColumnIndexOrThrow(_cursor, "question_id");
      final int _cursorIndexOfAggregationType = CursorUtil.getColumnIndexOrThrow(_cursor, "aggregation_type");
      final int _cursorIndexOfMainAxis = CursorUtil.getColumnIndexOrThrow(_cursor, "main_axis");
      final int _cursorIndexOfIntervalOption = CursorUtil.getColumnIndexOrThrow(_cursor, "interval_option");
      final List<ReportTemplate> _result = new ArrayList<ReportTemplate>(_cursor.getCount());
      // Each row is converted exactly as in getTemplates, so adding or renaming a column means
      // changing both loops as well as both bind methods above.
      while(_cursor.moveToNext()) {
        final ReportTemplate _item;
        _item = new ReportTemplate();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final Long _tmpCreationTimestamp;
        if (_cursor.isNull(_cursorIndexOfCreationTimestamp)) {
          _tmpCreationTimestamp = null;
        } else {
          _tmpCreationTimestamp = _cursor.getLong(_cursorIndexOfCreationTimestamp);
        }
        _item.setCreationTimestamp(_tmpCreationTimestamp);
        final String _tmpCreationDate;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmpCreationDate = null;
        } else {
          _tmpCreationDate = _cursor.getString(_cursorIndexOfCreationDate);
        }
        _item.setCreationDate(_tmpCreationDate);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final Long _tmpStartDate;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmpStartDate = null;
        } else {
          _tmpStartDate = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _item.setStartDate(_tmpStartDate);
        final Long _tmpEndDate;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmpEndDate = null;
        } else {
          _tmpEndDate = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _item.setEndDate(_tmpEndDate);
        final Long _tmpFormId;
        if (_cursor.isNull(_cursorIndexOfFormId)) {
          _tmpFormId = null;
        } else {
          _tmpFormId = _cursor.getLong(_cursorIndexOfFormId);
        }
        _item.setFormId(_tmpFormId);
        final Long _tmpFormRemoteId;
        if (_cursor.isNull(_cursorIndexOfFormRemoteId)) {
          _tmpFormRemoteId = null;
        } else {
          _tmpFormRemoteId = _cursor.getLong(_cursorIndexOfFormRemoteId);
        }
        _item.setFormRemoteId(_tmpFormRemoteId);
        final Long _tmpQuestionId;
        if (_cursor.isNull(_cursorIndexOfQuestionId)) {
          _tmpQuestionId = null;
        } else {
          _tmpQuestionId = _cursor.getLong(_cursorIndexOfQuestionId);
        }
        _item.setQuestionId(_tmpQuestionId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAggregationType);
        final AggregationType.Converter _converter = AggregationType.Converter.INSTANCE;
        _item.setAggregationType(AggregationType.Converter.ordinalToAggregationType(_tmp));
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMainAxis);
        final AxisType.Converter _converter_1 = AxisType.Converter.INSTANCE;
        _item.setMainAxis(AxisType.Converter.ordinalToAxisType(_tmp_1));
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIntervalOption);
        final AnalyticsWrapper.IntervalOption.Converter _converter_2 = AnalyticsWrapper.IntervalOption.Converter.INSTANCE;
        _item.setIntervalOption(AnalyticsWrapper.IntervalOption.Converter.ordinalToIntervalOption(_tmp_2));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns no converter classes, because the enum converters above are reached only through their
   * static methods.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
