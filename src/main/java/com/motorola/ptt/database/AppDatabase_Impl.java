/*
 * Sets up the app's SQLite database through Room. It creates all 27 tables with their indexes and
 * foreign keys, checks an existing file's schema against what the entities expect, and hands out
 * one lazily built implementation per DAO type. RoomDatabase calls createOpenHelper to get the
 * helper whose RoomOpenHelper callback creates, validates and opens the file, and calls
 * createInvalidationTracker to learn which tables to watch for change notifications. Every DAO
 * implementation is built with this instance, so all of them share its open helper, its
 * transactions and its tracker. clearAllTables empties every table in one transaction and then
 * compacts the file.
 */
package com.motorola.ptt.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.motorola.ptt.contacts.dao.ContactInfoDao;
import com.motorola.ptt.contacts.dao.ContactInfoDao_Impl;
import com.motorola.ptt.contacts.repository.UserDao;
import com.motorola.ptt.contacts.repository.UserDao_Impl;
import com.motorola.ptt.database.dao.EmailDao;
import com.motorola.ptt.database.dao.EmailDao_Impl;
import com.motorola.ptt.database.dao.PhoneDao;
import com.motorola.ptt.database.dao.PhoneDao_Impl;
import com.motorola.ptt.database.dao.ProfileDao;
import com.motorola.ptt.database.dao.ProfileDao_Impl;
import com.motorola.ptt.database.dao.UfmiDao;
import com.motorola.ptt.database.dao.UfmiDao_Impl;
import com.motorola.ptt.notification.internal.dao.InternalNotificationDao;
import com.motorola.ptt.notification.internal.dao.InternalNotificationDao_Impl;
import com.motorola.ptt.report.dao.ReportTemplateDao;
import com.motorola.ptt.report.dao.ReportTemplateDao_Impl;
import com.motorola.ptt.schedule.absence.dao.AbsenceDao;
import com.motorola.ptt.schedule.absence.dao.AbsenceDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskActivityDao;
import com.motorola.ptt.schedule.task.dao.TaskActivityDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskActivityEventDao;
import com.motorola.ptt.schedule.task.dao.TaskActivityEventDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskDao;
import com.motorola.ptt.schedule.task.dao.TaskDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskEventDao;
import com.motorola.ptt.schedule.task.dao.TaskEventDao_Impl;
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao;
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.FormDao;
import com.motorola.ptt.schedule.trade.form.dao.FormDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.FormNewDao;
import com.motorola.ptt.schedule.trade.form.dao.FormNewDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionOptionDao;
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionOptionDao_Impl;
import com.motorola.ptt.schedule.trade.form.dao.ThemeItemDao;
import com.motorola.ptt.schedule.trade.form.dao.ThemeItemDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewDao;
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewPagedDao;
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewPagedDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.QuestionOptionNewDao;
import com.motorola.ptt.schedule.trade.survey.dao.QuestionOptionNewDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyNewDao;
import com.motorola.ptt.schedule.trade.survey.dao.SurveyNewDao_Impl;
import com.motorola.ptt.schedule.trade.survey.dao.ThemeItemNewDao;
import com.motorola.ptt.schedule.trade.survey.dao.ThemeItemNewDao_Impl;
import com.motorola.ptt.schedule.workday.dao.WorkdayDao;
import com.motorola.ptt.schedule.workday.dao.WorkdayDao_Impl;
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao;
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declared final, so the schema and DAO wiring below cannot be changed by subclassing. Each field
 * below caches one DAO implementation and stays null until its getter is first called.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each volatile DAO field is written at most once, inside synchronized(this) in its getter, and
   * is read without the lock on the fast path. Because the field is volatile, a thread that reads
   * a non-null value also sees the implementation fully constructed.
   */
  private volatile ProfileDao _profileDao;

  private volatile PhoneDao _phoneDao;

  private volatile EmailDao _emailDao;

  private volatile UfmiDao _ufmiDao;

  private volatile WorkdayDao _workdayDao;

  private volatile WorkdayEventDao _workdayEventDao;

  private volatile TaskDao _taskDao;

  private volatile TaskEventDao _taskEventDao;

  private volatile TaskLocationEventDao _taskLocationEventDao;

  private volatile TaskActivityDao _taskActivityDao;

  private volatile TaskActivityEventDao _taskActivityEventDao;

  private volatile FormDao _formDao;

  private volatile FormQuestionDao _formQuestionDao;

  private volatile FormQuestionOptionDao _formQuestionOptionDao;

  private volatile ThemeItemDao _themeItemDao;

  private volatile SurveyDao _surveyDao;

  private volatile SurveyItemDao _surveyItemDao;

  private volatile InternalNotificationDao _internalNotificationDao;

  private volatile AbsenceDao _absenceDao;

  private volatile ReportTemplateDao _reportTemplateDao;

  private volatile FormNewDao _formNewDao;

  private volatile SurveyNewDao _surveyNewDao;

  private volatile QuestionNewDao _questionNewDao;

  private volatile QuestionOptionNewDao _questionOptionNewDao;

  private volatile UserDao _userDao;

  private volatile QuestionNewPagedDao _questionNewPagedDao;

  private volatile ThemeItemNewDao _themeItemNewDao;

  private volatile ContactInfoDao _contactInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 14 given to Delegate is the schema version. An older file is upgraded through the
    // configured migrations, or dropped and rebuilt when destructive fallback is allowed; with
    // neither, the open fails. The two strings after the delegate are the identity hash, which
    // must equal the value createAllTables stores in room_master_table, and a second hash that
    // RoomOpenHelper also accepts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(14) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ufmi is the text primary key that the phone, email and ufmi tables point at through
        // profile_ufmi. Because it is both the key and NOT NULL, each row holds one distinct ufmi
        // value, and a second insert with the same value violates the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `profile` (`ufmi` TEXT NOT NULL, `name` TEXT, `last_updated` INTEGER, `image_hash` TEXT, PRIMARY KEY(`ufmi`))");
        // Index names matter beyond lookups: onValidateSchema expects each index under this exact
        // name, so renaming one here without the matching change there makes validation fail on
        // the next migration.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_ufmi` ON `profile` (`ufmi`)");
        // With foreign keys switched on in onOpen, inserting a phone whose profile_ufmi has no
        // profile row fails, and deleting a profile also deletes its phones. ON UPDATE NO ACTION
        // means that changing a profile's ufmi while phones still point at it is rejected rather
        // than carried over to them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `phone` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_ufmi` TEXT NOT NULL, `number` TEXT NOT NULL, `type` INTEGER, FOREIGN KEY(`profile_ufmi`) REFERENCES `profile`(`ufmi`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_phone_profile_ufmi` ON `phone` (`profile_ufmi`)");
        // The unique pair stops the same number from being stored twice for one profile. For
        // example, a second ('A', 'n1') row for profile 'A' conflicts, but 'n1' under profile 'B'
        // is allowed. Whether a conflict aborts, is ignored or replaces the row depends on the DAO
        // insert that hits it.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_phone_profile_ufmi_number` ON `phone` (`profile_ufmi`, `number`)");
        // Has the same shape and the same cascade as phone, with the address text in the email
        // column. Deleting a profile removes its emails along with its phones.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `email` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_ufmi` TEXT NOT NULL, `email` TEXT NOT NULL, `type` INTEGER, FOREIGN KEY(`profile_ufmi`) REFERENCES `profile`(`ufmi`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_email_profile_ufmi` ON `email` (`profile_ufmi`)");
        // One (profile_ufmi, email) pair per row. Both columns are NOT NULL, so every row takes
        // part in the uniqueness check; none can slip past it with a NULL.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_email_profile_ufmi_email` ON `email` (`profile_ufmi`, `email`)");
        // Holds further ufmi values owned by a profile. The owner is linked through profile_ufmi,
        // which is a different column from this table's own ufmi column; both are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ufmi` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `profile_ufmi` TEXT NOT NULL, `ufmi` TEXT NOT NULL, FOREIGN KEY(`profile_ufmi`) REFERENCES `profile`(`ufmi`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_ufmi_profile_ufmi` ON `ufmi` (`profile_ufmi`)");
        // Keeps a profile from listing the same ufmi twice, while two profiles may each list it
        // once.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ufmi_profile_ufmi_ufmi` ON `ufmi` (`profile_ufmi`, `ufmi`)");
        // evidence_support, is_location_mandatory and timezone are NOT NULL, so inserts must
        // always supply them. Every other column, including is_recurrent and remote_id, may be
        // NULL. No foreign key points out of this table; workday_event points into it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workday` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `date` TEXT, `start_time` INTEGER, `start_time_tolerance` INTEGER, `end_time` INTEGER, `end_time_tolerance` INTEGER, `start_interval` INTEGER, `end_interval` INTEGER, `interval` INTEGER, `location` TEXT, `location_tolerance` REAL, `evidence_support` INTEGER NOT NULL, `is_location_mandatory` INTEGER NOT NULL, `is_recurrent` INTEGER, `remote_id` INTEGER, `timezone` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_workday_id_remote_id` ON `workday` (`id`, `remote_id`)");
        // date is stored as TEXT and the table enforces no format, so ordering and range filters
        // through this index follow plain string order.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_workday_date` ON `workday` (`date`)");
        // workday_id is nullable, and SQLite skips the foreign-key check when the child column is
        // NULL, so an event may exist with no workday. When workday_id is set, that workday must
        // exist, and deleting the workday deletes its events.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `workday_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `category` INTEGER, `timestamp` INTEGER, `location` TEXT, `workday_id` INTEGER, `notes` TEXT NOT NULL, `offset` INTEGER, `evidence_path` TEXT, `is_pending` INTEGER NOT NULL, FOREIGN KEY(`workday_id`) REFERENCES `workday`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_workday_event_workday_id` ON `workday_event` (`workday_id`)");
        // Lets queries that filter on is_pending avoid scanning the whole table. The column is NOT
        // NULL, so every row falls into one indexed value or another.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_workday_event_is_pending` ON `workday_event` (`is_pending`)");
        // Only title and the three is_* columns are NOT NULL. location_tolerance is declared
        // INTEGER here but REAL in workday, and onValidateSchema checks each table against its own
        // declared type.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `title` TEXT NOT NULL, `date` TEXT, `description` TEXT, `location` TEXT, `location_tolerance` INTEGER, `start_timestamp` INTEGER, `end_timestamp` INTEGER, `timezone` TEXT, `remote_pos_id` INTEGER, `is_start_location_mandatory` INTEGER NOT NULL, `is_location_event_enabled` INTEGER NOT NULL, `is_evidence_mandatory` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_task_id_remote_id` ON `task` (`id`, `remote_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_date` ON `task` (`date`)");
        // Holds both the local task_id, which the foreign key checks and cascades on, and
        // remote_task_id, which no constraint ties to anything. Deleting a task removes its events
        // through task_id alone.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `timestamp` INTEGER, `status` INTEGER NOT NULL, `text_evidence` TEXT, `photo_evidence` TEXT, `pending` INTEGER, `task_id` INTEGER, `remote_task_id` INTEGER, FOREIGN KEY(`task_id`) REFERENCES `task`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_task_event_id_remote_id` ON `task_event` (`id`, `remote_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_event_task_id` ON `task_event` (`task_id`)");
        // pending is nullable here, unlike the NOT NULL is_pending columns elsewhere. Rows with
        // NULL pending are still indexed, under the NULL value.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_event_pending` ON `task_event` (`pending`)");
        // category is TEXT NOT NULL here, while workday_event stores its category as a nullable
        // INTEGER. task_remote_id has no constraint; only task_id links to task and cascades on
        // delete.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_location_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `task_id` INTEGER, `task_remote_id` INTEGER, `timestamp` INTEGER, `is_pending` INTEGER NOT NULL, `category` TEXT NOT NULL, FOREIGN KEY(`task_id`) REFERENCES `task`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_location_event_task_id` ON `task_location_event` (`task_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_location_event_is_pending` ON `task_location_event` (`is_pending`)");
        // This is the first step of a two-step cascade. Deleting task 5 deletes the task_activity
        // rows whose task_id is 5, and each of those deletes its task_activity_event rows in turn.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_activity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `task_id` INTEGER, `remote_task_id` INTEGER, `description` TEXT, `evidence_type` INTEGER NOT NULL, `activity_status` INTEGER NOT NULL, FOREIGN KEY(`task_id`) REFERENCES `task`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_task_activity_id_remote_id` ON `task_activity` (`id`, `remote_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_activity_task_id` ON `task_activity` (`task_id`)");
        // The link to the parent is activity_id, pointing at task_activity.id. remote_activity_id
        // is a plain column, so it neither blocks inserts nor cascades.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_activity_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `finish_timestamp` INTEGER, `remote_activity_id` INTEGER, `next_activity_status` INTEGER, `evidence` TEXT, `activity_id` INTEGER, `is_pending` INTEGER NOT NULL, FOREIGN KEY(`activity_id`) REFERENCES `task_activity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_task_activity_event_id_remote_id` ON `task_activity_event` (`id`, `remote_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_activity_event_is_pending` ON `task_activity_event` (`is_pending`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_task_activity_event_activity_id` ON `task_activity_event` (`activity_id`)");
        // Has no foreign key of its own, but form_question, theme_item, survey and report_template
        // all point at it. Deleting a form therefore reaches several tables at once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `form` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `date` TEXT, `title` TEXT, `description` TEXT, `is_mandatory` INTEGER, `theme` TEXT NOT NULL, `is_sent` INTEGER, `pos_id` INTEGER, `has_goal` INTEGER NOT NULL, `allows_multiple_answers` INTEGER NOT NULL, `version` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_form_id_remote_id` ON `form` (`id`, `remote_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_form_pos_id` ON `form` (`pos_id`)");
        // Cascades from form, and form_question_option cascades from here. Deleting one form
        // therefore removes its questions and all of their options.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `form_question` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `description` TEXT, `is_required` INTEGER NOT NULL, `question_order` INTEGER, `title` TEXT, `type` TEXT NOT NULL, `form_id` INTEGER, `remote_id` INTEGER, `min_answer_value` REAL, `max_answer_value` REAL, `remote_parent_option_id` INTEGER, `is_active` INTEGER NOT NULL, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // A remote question id may appear once per form and may repeat across forms. Rows with
        // NULL remote_id or NULL form_id never conflict, because SQLite treats NULLs in a unique
        // index as distinct from each other.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_form_question_remote_id_form_id` ON `form_question` (`remote_id`, `form_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_form_question_form_id` ON `form_question` (`form_id`)");
        // Unlike question_option_new, remote_id and question_id are NOT NULL here, so every option
        // must name a real form_question row. The unique pair below therefore always applies.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `form_question_option` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `description` TEXT, `remote_id` INTEGER NOT NULL, `question_order` INTEGER, `question_id` INTEGER NOT NULL, `is_active` INTEGER NOT NULL, FOREIGN KEY(`question_id`) REFERENCES `form_question`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_form_question_option_remote_id_question_id` ON `form_question_option` (`remote_id`, `question_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_form_question_option_question_id` ON `form_question_option` (`question_id`)");
        // Cascades from form. Its unique pair (remote_id, form_id) allows the same remote theme
        // under different forms, but only once within one form.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `theme_item` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `form_id` INTEGER, `remote_id` INTEGER, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_theme_item_remote_id_form_id` ON `theme_item` (`remote_id`, `form_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_theme_item_form_id` ON `theme_item` (`form_id`)");
        // References survey, which is created a few statements later; SQLite only looks up the
        // parent table when rows are written, so the order of these CREATE statements does not
        // matter. Only survey_id is a foreign key; form_id, question_id and theme_id are plain
        // integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `survey_answer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `form_id` INTEGER, `remote_form_id` INTEGER, `question_id` INTEGER, `remote_question_id` INTEGER, `theme_id` INTEGER, `remote_product_id` INTEGER, `remote_brand_id` INTEGER, `survey_id` INTEGER, `remote_pos_id` INTEGER, `answer` TEXT, FOREIGN KEY(`survey_id`) REFERENCES `survey`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_survey_answer_form_id` ON `survey_answer` (`form_id`)");
        // One answer per question and theme within a survey. If theme_id or question_id is NULL
        // the row never conflicts, so two answers to the same question with no theme can both be
        // stored.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_survey_answer_survey_id_question_id_theme_id` ON `survey_answer` (`survey_id`, `question_id`, `theme_id`)");
        // Cascades from form, and survey_answer cascades from here. Deleting form 3 therefore
        // deletes its surveys and, through them, their answers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `survey` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `form_id` INTEGER, `form_remote_id` INTEGER, `is_pending` INTEGER NOT NULL, `is_working` INTEGER NOT NULL, `timestamp` INTEGER, `form_version` INTEGER NOT NULL, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_survey_form_id` ON `survey` (`form_id`)");
        // description and ufmi are NOT NULL; every other column may be empty. No foreign key
        // connects this table to profile, even though both have a ufmi column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `internal_notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `type` TEXT, `timestamp` INTEGER, `description` TEXT NOT NULL, `ufmi` TEXT NOT NULL, `name` TEXT, `status` TEXT)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_internal_notification_id` ON `internal_notification` (`id`)");
        // Allows at most one row per remote_id, while any number of rows may have a NULL
        // remote_id.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_internal_notification_remote_id` ON `internal_notification` (`remote_id`)");
        // Stands alone, with no foreign keys in or out. type is the only NOT NULL column besides
        // the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `absence` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `description` TEXT, `type` TEXT NOT NULL, `date` TEXT, `start_timestamp` INTEGER, `end_timestamp` INTEGER, `timezone` TEXT)");
        // The same remote_id may appear on different dates but only once per date. A NULL in
        // either column exempts the row from the check.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_absence_date_remote_id` ON `absence` (`date`, `remote_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_absence_date` ON `absence` (`date`)");
        // Both foreign keys use NO ACTION, so with enforcement on, deleting form 3 fails while a
        // template still points at it. Deleting a form also cascades to its form_question rows, so
        // a template's question_id can block a form deletion as well.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `report_template` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `creation_timestamp` INTEGER, `creation_date` TEXT, `name` TEXT, `start_date` INTEGER, `end_date` INTEGER, `form_id` INTEGER, `form_remote_id` INTEGER, `question_id` INTEGER, `aggregation_type` INTEGER NOT NULL, `main_axis` INTEGER NOT NULL, `interval_option` INTEGER NOT NULL, FOREIGN KEY(`form_id`) REFERENCES `form`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`question_id`) REFERENCES `form_question`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_report_template_id` ON `report_template` (`id`)");
        // creation_date is TEXT, so lookups and ordering through this index compare strings.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_report_template_creation_date` ON `report_template` (`creation_date`)");
        // Mirrors form, except that is_mandatory and is_sent are NOT NULL here and the column for
        // the point id is called remote_pos_id. theme_item_new and survey_new point at it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `form_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `date` TEXT, `title` TEXT, `description` TEXT, `is_mandatory` INTEGER NOT NULL, `is_sent` INTEGER NOT NULL, `remote_pos_id` INTEGER, `theme` TEXT NOT NULL, `has_goal` INTEGER NOT NULL, `allows_multiple_answers` INTEGER NOT NULL, `version` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_form_new_id_remote_id` ON `form_new` (`id`, `remote_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_form_new_remote_pos_id` ON `form_new` (`remote_pos_id`)");
        // status is a required TEXT column, where survey instead uses the is_pending and
        // is_working flags. This table cascades from form_new, not from form.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `survey_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `form_id` INTEGER, `status` TEXT NOT NULL, `timestamp` INTEGER, `form_version` INTEGER NOT NULL, FOREIGN KEY(`form_id`) REFERENCES `form_new`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_survey_new_form_id` ON `survey_new` (`form_id`)");
        // The third link in a chain: deleting a form_new row deletes its survey_new rows, then
        // their question_new rows, then those questions' question_option_new rows. survey_id may
        // be NULL, which leaves a question outside the chain.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `question_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `survey_id` INTEGER, `question_order` INTEGER, `title` TEXT, `description` TEXT, `type` TEXT NOT NULL, `theme_name` TEXT, `remote_theme_id` INTEGER, `is_required` INTEGER NOT NULL, `answer` TEXT, `min_answer_value` REAL, `max_answer_value` REAL, `remote_parent_option_id` INTEGER, `is_active` INTEGER NOT NULL, `is_visible` INTEGER NOT NULL, `num_of_children` INTEGER NOT NULL, `parent_option_description` TEXT, FOREIGN KEY(`survey_id`) REFERENCES `survey_new`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // A remote question may repeat across themes and surveys but only once for a given theme
        // in a given survey. A NULL in any of the three columns exempts the row.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_question_new_remote_id_remote_theme_id_survey_id` ON `question_new` (`remote_id`, `remote_theme_id`, `survey_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_question_new_remote_theme_id` ON `question_new` (`remote_theme_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_question_new_survey_id` ON `question_new` (`survey_id`)");
        // remote_id and question_id are both nullable here. An option with NULL question_id
        // belongs to no question and is not removed by any cascade.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `question_option_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `remote_id` INTEGER, `description` TEXT, `option_order` INTEGER, `question_id` INTEGER, `is_active` INTEGER NOT NULL, `has_child` INTEGER NOT NULL, FOREIGN KEY(`question_id`) REFERENCES `question_new`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_question_option_new_remote_id_question_id` ON `question_option_new` (`remote_id`, `question_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_question_option_new_question_id` ON `question_option_new` (`question_id`)");
        // Has two columns, with the address nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `address` TEXT)");
        // Allows one row per address, and any number of rows with a NULL address.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_user_address` ON `user` (`address`)");
        // No foreign key ties this table to profile, so rows here survive a profile deletion. ufmi
        // is nullable yet unique.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `email` TEXT, `phone_number` TEXT, `ufmi` TEXT)");
        // Allows one contact per ufmi value, and any number of contacts with no ufmi.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_info_ufmi` ON `contact_info` (`ufmi`)");
        // Same columns as theme_item, but the parent is form_new, so it follows the form_new
        // cascade instead of the form one.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `theme_item_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `form_id` INTEGER, `remote_id` INTEGER, FOREIGN KEY(`form_id`) REFERENCES `form_new`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_theme_item_new_remote_id_form_id` ON `theme_item_new` (`remote_id`, `form_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_theme_item_new_form_id` ON `theme_item_new` (`form_id`)");
        // This is Room's bookkeeping table. Its single row, under a fixed id, holds the identity
        // hash, and INSERT OR REPLACE overwrites that row rather than adding a second one. On each
        // open, RoomOpenHelper compares the stored hash with the one passed in the constructor
        // call above.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash literal here must match the first hash argument to RoomOpenHelper. If the two
        // differ while the version stays the same, the open fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '451bdaedecc07a8cda8f9d195840168f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS keeps a drop from failing when an older file never had that table.
        _db.execSQL("DROP TABLE IF EXISTS `profile`");
        _db.execSQL("DROP TABLE IF EXISTS `phone`");
        _db.execSQL("DROP TABLE IF EXISTS `email`");
        _db.execSQL("DROP TABLE IF EXISTS `ufmi`");
        _db.execSQL("DROP TABLE IF EXISTS `workday`");
        _db.execSQL("DROP TABLE IF EXISTS `workday_event`");
        _db.execSQL("DROP TABLE IF EXISTS `task`");
        _db.execSQL("DROP TABLE IF EXISTS `task_event`");
        _db.execSQL("DROP TABLE IF EXISTS `task_location_event`");
        _db.execSQL("DROP TABLE IF EXISTS `task_activity`");
        _db.execSQL("DROP TABLE IF EXISTS `task_activity_event`");
        _db.execSQL("DROP TABLE IF EXISTS `form`");
        _db.execSQL("DROP TABLE IF EXISTS `form_question`");
        _db.execSQL("DROP TABLE IF EXISTS `form_question_option`");
        _db.execSQL("DROP TABLE IF EXISTS `theme_item`");
        _db.execSQL("DROP TABLE IF EXISTS `survey_answer`");
        _db.execSQL("DROP TABLE IF EXISTS `survey`");
        _db.execSQL("DROP TABLE IF EXISTS `internal_notification`");
        _db.execSQL("DROP TABLE IF EXISTS `absence`");
        _db.execSQL("DROP TABLE IF EXISTS `report_template`");
        _db.execSQL("DROP TABLE IF EXISTS `form_new`");
        _db.execSQL("DROP TABLE IF EXISTS `survey_new`");
        _db.execSQL("DROP TABLE IF EXISTS `question_new`");
        _db.execSQL("DROP TABLE IF EXISTS `question_option_new`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `contact_info`");
        _db.execSQL("DROP TABLE IF EXISTS `theme_item_new`");
        // mCallbacks holds the callbacks added on the builder and may be null, hence the check.
        // The indexed loop notifies them in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the connection in RoomDatabase's field first, so the later steps and the
        // callbacks find the database marked open.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsProfile = new HashMap<String, TableInfo.Column>(4);
        // The Column arguments are name, declared type, not-null, primary-key position and default
        // value. ufmi is NOT NULL and the first primary-key column, so its position is 1; the
        // other three columns allow NULL and are outside the key, so their position is 0.
        _columnsProfile.put("ufmi", new TableInfo.Column("ufmi", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfile.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfile.put("last_updated", new TableInfo.Column("last_updated", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfile.put("image_hash", new TableInfo.Column("image_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // profile is pointed at by other tables but declares no foreign key of its own, so the
        // expected set is empty. A live profile table with any foreign key would fail the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProfile = new HashSet<TableInfo.Index>(1);
        // false marks index_profile_ufmi as non-unique, matching CREATE INDEX rather than CREATE
        // UNIQUE INDEX.
        _indicesProfile.add(new TableInfo.Index("index_profile_ufmi", false, Arrays.asList("ufmi")));
        final TableInfo _infoProfile = new TableInfo("profile", _columnsProfile, _foreignKeysProfile, _indicesProfile);
        // Reads the table as it exists in the file. A table that is missing has no columns, so it
        // cannot equal the expected description.
        final TableInfo _existingProfile = TableInfo.read(_db, "profile");
        // Columns are compared by name through the map, so the column order in the file does not
        // matter. Types, nullability, key positions and constraints do.
        if (! _infoProfile.equals(_existingProfile)) {
          // The message puts the entity class next to the table name, so the entity whose fields
          // define these expectations is easy to find.
          return new RoomOpenHelper.ValidationResult(false, "profile(com.motorola.ptt.model.profile.Profile).\n"
                  + " Expected:\n" + _infoProfile + "\n"
                  + " Found:\n" + _existingProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsPhone = new HashMap<String, TableInfo.Column>(4);
        // id shows not-null false even though it is the primary key. The CREATE statement declares
        // it INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, and the expected description
        // follows the declaration.
        _columnsPhone.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhone.put("profile_ufmi", new TableInfo.Column("profile_ufmi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhone.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhone.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhone = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the parent table, the ON DELETE action, the ON UPDATE
        // action, the child columns and the parent columns. Here profile_ufmi maps to
        // profile.ufmi, with CASCADE on delete and NO ACTION on update, as in the CREATE
        // statement.
        _foreignKeysPhone.add(new TableInfo.ForeignKey("profile", "CASCADE", "NO ACTION", Arrays.asList("profile_ufmi"), Arrays.asList("ufmi")));
        final HashSet<TableInfo.Index> _indicesPhone = new HashSet<TableInfo.Index>(2);
        _indicesPhone.add(new TableInfo.Index("index_phone_profile_ufmi", false, Arrays.asList("profile_ufmi")));
        // true marks the pair as unique. The column order, profile_ufmi then number, must match
        // the declared index exactly.
        _indicesPhone.add(new TableInfo.Index("index_phone_profile_ufmi_number", true, Arrays.asList("profile_ufmi", "number")));
        final TableInfo _infoPhone = new TableInfo("phone", _columnsPhone, _foreignKeysPhone, _indicesPhone);
        final TableInfo _existingPhone = TableInfo.read(_db, "phone");
        if (! _infoPhone.equals(_existingPhone)) {
          return new RoomOpenHelper.ValidationResult(false, "phone(com.motorola.ptt.model.profile.Phone).\n"
                  + " Expected:\n" + _infoPhone + "\n"
                  + " Found:\n" + _existingPhone);
        }
        // Expects the same layout as phone with email in place of number. Both text columns must
        // be NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsEmail = new HashMap<String, TableInfo.Column>(4);
        _columnsEmail.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmail.put("profile_ufmi", new TableInfo.Column("profile_ufmi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmail.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEmail.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmail = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysEmail.add(new TableInfo.ForeignKey("profile", "CASCADE", "NO ACTION", Arrays.asList("profile_ufmi"), Arrays.asList("ufmi")));
        final HashSet<TableInfo.Index> _indicesEmail = new HashSet<TableInfo.Index>(2);
        _indicesEmail.add(new TableInfo.Index("index_email_profile_ufmi", false, Arrays.asList("profile_ufmi")));
        _indicesEmail.add(new TableInfo.Index("index_email_profile_ufmi_email", true, Arrays.asList("profile_ufmi", "email")));
        final TableInfo _infoEmail = new TableInfo("email", _columnsEmail, _foreignKeysEmail, _indicesEmail);
        final TableInfo _existingEmail = TableInfo.read(_db, "email");
        if (! _infoEmail.equals(_existingEmail)) {
          return new RoomOpenHelper.ValidationResult(false, "email(com.motorola.ptt.model.profile.Email).\n"
                  + " Expected:\n" + _infoEmail + "\n"
                  + " Found:\n" + _existingEmail);
        }
        // Expects three columns. The table named ufmi also has a column named ufmi, and the
        // foreign key uses profile_ufmi, not that column.
        final HashMap<String, TableInfo.Column> _columnsUfmi = new HashMap<String, TableInfo.Column>(3);
        _columnsUfmi.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUfmi.put("profile_ufmi", new TableInfo.Column("profile_ufmi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUfmi.put("ufmi", new TableInfo.Column("ufmi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUfmi = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysUfmi.add(new TableInfo.ForeignKey("profile", "CASCADE", "NO ACTION", Arrays.asList("profile_ufmi"), Arrays.asList("ufmi")));
        final HashSet<TableInfo.Index> _indicesUfmi = new HashSet<TableInfo.Index>(2);
        _indicesUfmi.add(new TableInfo.Index("index_ufmi_profile_ufmi", false, Arrays.asList("profile_ufmi")));
        _indicesUfmi.add(new TableInfo.Index("index_ufmi_profile_ufmi_ufmi", true, Arrays.asList("profile_ufmi", "ufmi")));
        final TableInfo _infoUfmi = new TableInfo("ufmi", _columnsUfmi, _foreignKeysUfmi, _indicesUfmi);
        final TableInfo _existingUfmi = TableInfo.read(_db, "ufmi");
        if (! _infoUfmi.equals(_existingUfmi)) {
          return new RoomOpenHelper.ValidationResult(false, "ufmi(com.motorola.ptt.model.profile.Ufmi).\n"
                  + " Expected:\n" + _infoUfmi + "\n"
                  + " Found:\n" + _existingUfmi);
        }
        // All 16 workday columns must be present. If a migration adds a column to the file that is
        // not listed here, or leaves out one that is, validation fails at this table.
        final HashMap<String, TableInfo.Column> _columnsWorkday = new HashMap<String, TableInfo.Column>(16);
        _columnsWorkday.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("start_time", new TableInfo.Column("start_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("start_time_tolerance", new TableInfo.Column("start_time_tolerance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("end_time", new TableInfo.Column("end_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("end_time_tolerance", new TableInfo.Column("end_time_tolerance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("start_interval", new TableInfo.Column("start_interval", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("end_interval", new TableInfo.Column("end_interval", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("interval", new TableInfo.Column("interval", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // location_tolerance is expected as REAL here. The column of the same name in task is
        // expected as INTEGER, and each is checked only against its own table.
        _columnsWorkday.put("location_tolerance", new TableInfo.Column("location_tolerance", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("evidence_support", new TableInfo.Column("evidence_support", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("is_location_mandatory", new TableInfo.Column("is_location_mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("is_recurrent", new TableInfo.Column("is_recurrent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkday.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // timezone must be NOT NULL, so a migration that adds it to an older file has to declare
        // it NOT NULL or this check fails.
        _columnsWorkday.put("timezone", new TableInfo.Column("timezone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkday = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWorkday = new HashSet<TableInfo.Index>(2);
        _indicesWorkday.add(new TableInfo.Index("index_workday_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesWorkday.add(new TableInfo.Index("index_workday_date", false, Arrays.asList("date")));
        final TableInfo _infoWorkday = new TableInfo("workday", _columnsWorkday, _foreignKeysWorkday, _indicesWorkday);
        final TableInfo _existingWorkday = TableInfo.read(_db, "workday");
        if (! _infoWorkday.equals(_existingWorkday)) {
          return new RoomOpenHelper.ValidationResult(false, "workday(com.motorola.ptt.schedule.workday.model.Workday).\n"
                  + " Expected:\n" + _infoWorkday + "\n"
                  + " Found:\n" + _existingWorkday);
        }
        // Nine columns are expected. Only notes and is_pending must be NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsWorkdayEvent = new HashMap<String, TableInfo.Column>(9);
        _columnsWorkdayEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("category", new TableInfo.Column("category", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("workday_id", new TableInfo.Column("workday_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("offset", new TableInfo.Column("offset", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("evidence_path", new TableInfo.Column("evidence_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWorkdayEvent.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWorkdayEvent = new HashSet<TableInfo.ForeignKey>(1);
        // The foreign key expects workday_id to point at workday.id, with CASCADE on delete.
        _foreignKeysWorkdayEvent.add(new TableInfo.ForeignKey("workday", "CASCADE", "NO ACTION", Arrays.asList("workday_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesWorkdayEvent = new HashSet<TableInfo.Index>(2);
        _indicesWorkdayEvent.add(new TableInfo.Index("index_workday_event_workday_id", false, Arrays.asList("workday_id")));
        _indicesWorkdayEvent.add(new TableInfo.Index("index_workday_event_is_pending", false, Arrays.asList("is_pending")));
        final TableInfo _infoWorkdayEvent = new TableInfo("workday_event", _columnsWorkdayEvent, _foreignKeysWorkdayEvent, _indicesWorkdayEvent);
        final TableInfo _existingWorkdayEvent = TableInfo.read(_db, "workday_event");
        if (! _infoWorkdayEvent.equals(_existingWorkdayEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "workday_event(com.motorola.ptt.schedule.workday.model.WorkdayEvent).\n"
                  + " Expected:\n" + _infoWorkdayEvent + "\n"
                  + " Found:\n" + _existingWorkdayEvent);
        }
        // Expects 14 columns. remote_pos_id is listed as a plain column, and no foreign key is
        // expected.
        final HashMap<String, TableInfo.Column> _columnsTask = new HashMap<String, TableInfo.Column>(14);
        _columnsTask.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // title is the only required text column in task. An insert without a title fails before
        // this check ever matters.
        _columnsTask.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("location_tolerance", new TableInfo.Column("location_tolerance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("start_timestamp", new TableInfo.Column("start_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("end_timestamp", new TableInfo.Column("end_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("remote_pos_id", new TableInfo.Column("remote_pos_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("is_start_location_mandatory", new TableInfo.Column("is_start_location_mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("is_location_event_enabled", new TableInfo.Column("is_location_event_enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTask.put("is_evidence_mandatory", new TableInfo.Column("is_evidence_mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTask = new HashSet<TableInfo.Index>(2);
        _indicesTask.add(new TableInfo.Index("index_task_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTask.add(new TableInfo.Index("index_task_date", false, Arrays.asList("date")));
        final TableInfo _infoTask = new TableInfo("task", _columnsTask, _foreignKeysTask, _indicesTask);
        final TableInfo _existingTask = TableInfo.read(_db, "task");
        if (! _infoTask.equals(_existingTask)) {
          return new RoomOpenHelper.ValidationResult(false, "task(com.motorola.ptt.schedule.task.model.Task).\n"
                  + " Expected:\n" + _infoTask + "\n"
                  + " Found:\n" + _existingTask);
        }
        // Nine columns are expected. status is the one NOT NULL column apart from the key.
        final HashMap<String, TableInfo.Column> _columnsTaskEvent = new HashMap<String, TableInfo.Column>(9);
        _columnsTaskEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskEvent.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskEvent.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskEvent.put("text_evidence", new TableInfo.Column("text_evidence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskEvent.put("photo_evidence", new TableInfo.Column("photo_evidence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // pending is expected as nullable, unlike the NOT NULL is_pending columns of the event
        // tables.
        _columnsTaskEvent.put("pending", new TableInfo.Column("pending", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskEvent.put("task_id", new TableInfo.Column("task_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskEvent.put("remote_task_id", new TableInfo.Column("remote_task_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskEvent = new HashSet<TableInfo.ForeignKey>(1);
        // Only task_id is described as a foreign key. remote_task_id is an ordinary column in the
        // expected description.
        _foreignKeysTaskEvent.add(new TableInfo.ForeignKey("task", "CASCADE", "NO ACTION", Arrays.asList("task_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskEvent = new HashSet<TableInfo.Index>(3);
        _indicesTaskEvent.add(new TableInfo.Index("index_task_event_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTaskEvent.add(new TableInfo.Index("index_task_event_task_id", false, Arrays.asList("task_id")));
        _indicesTaskEvent.add(new TableInfo.Index("index_task_event_pending", false, Arrays.asList("pending")));
        final TableInfo _infoTaskEvent = new TableInfo("task_event", _columnsTaskEvent, _foreignKeysTaskEvent, _indicesTaskEvent);
        final TableInfo _existingTaskEvent = TableInfo.read(_db, "task_event");
        if (! _infoTaskEvent.equals(_existingTaskEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "task_event(com.motorola.ptt.schedule.task.model.TaskEvent).\n"
                  + " Expected:\n" + _infoTaskEvent + "\n"
                  + " Found:\n" + _existingTaskEvent);
        }
        // Expects six columns; the required ones are is_pending and the text category.
        final HashMap<String, TableInfo.Column> _columnsTaskLocationEvent = new HashMap<String, TableInfo.Column>(6);
        _columnsTaskLocationEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskLocationEvent.put("task_id", new TableInfo.Column("task_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskLocationEvent.put("task_remote_id", new TableInfo.Column("task_remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskLocationEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskLocationEvent.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskLocationEvent.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskLocationEvent = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTaskLocationEvent.add(new TableInfo.ForeignKey("task", "CASCADE", "NO ACTION", Arrays.asList("task_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskLocationEvent = new HashSet<TableInfo.Index>(2);
        _indicesTaskLocationEvent.add(new TableInfo.Index("index_task_location_event_task_id", false, Arrays.asList("task_id")));
        _indicesTaskLocationEvent.add(new TableInfo.Index("index_task_location_event_is_pending", false, Arrays.asList("is_pending")));
        final TableInfo _infoTaskLocationEvent = new TableInfo("task_location_event", _columnsTaskLocationEvent, _foreignKeysTaskLocationEvent, _indicesTaskLocationEvent);
        final TableInfo _existingTaskLocationEvent = TableInfo.read(_db, "task_location_event");
        if (! _infoTaskLocationEvent.equals(_existingTaskLocationEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "task_location_event(com.motorola.ptt.schedule.task.model.TaskLocationEvent).\n"
                  + " Expected:\n" + _infoTaskLocationEvent + "\n"
                  + " Found:\n" + _existingTaskLocationEvent);
        }
        // evidence_type and activity_status are required integers. task_id links to task and
        // cascades on delete.
        final HashMap<String, TableInfo.Column> _columnsTaskActivity = new HashMap<String, TableInfo.Column>(7);
        _columnsTaskActivity.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivity.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivity.put("task_id", new TableInfo.Column("task_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivity.put("remote_task_id", new TableInfo.Column("remote_task_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivity.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivity.put("evidence_type", new TableInfo.Column("evidence_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivity.put("activity_status", new TableInfo.Column("activity_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskActivity = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTaskActivity.add(new TableInfo.ForeignKey("task", "CASCADE", "NO ACTION", Arrays.asList("task_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskActivity = new HashSet<TableInfo.Index>(2);
        _indicesTaskActivity.add(new TableInfo.Index("index_task_activity_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTaskActivity.add(new TableInfo.Index("index_task_activity_task_id", false, Arrays.asList("task_id")));
        final TableInfo _infoTaskActivity = new TableInfo("task_activity", _columnsTaskActivity, _foreignKeysTaskActivity, _indicesTaskActivity);
        final TableInfo _existingTaskActivity = TableInfo.read(_db, "task_activity");
        if (! _infoTaskActivity.equals(_existingTaskActivity)) {
          return new RoomOpenHelper.ValidationResult(false, "task_activity(com.motorola.ptt.schedule.task.model.TaskActivity).\n"
                  + " Expected:\n" + _infoTaskActivity + "\n"
                  + " Found:\n" + _existingTaskActivity);
        }
        // Expects eight columns. Only is_pending is NOT NULL besides the key.
        final HashMap<String, TableInfo.Column> _columnsTaskActivityEvent = new HashMap<String, TableInfo.Column>(8);
        _columnsTaskActivityEvent.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivityEvent.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivityEvent.put("finish_timestamp", new TableInfo.Column("finish_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivityEvent.put("remote_activity_id", new TableInfo.Column("remote_activity_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivityEvent.put("next_activity_status", new TableInfo.Column("next_activity_status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivityEvent.put("evidence", new TableInfo.Column("evidence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivityEvent.put("activity_id", new TableInfo.Column("activity_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskActivityEvent.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskActivityEvent = new HashSet<TableInfo.ForeignKey>(1);
        // The parent is task_activity, joined through activity_id. This is the second step of the
        // cascade that starts at task.
        _foreignKeysTaskActivityEvent.add(new TableInfo.ForeignKey("task_activity", "CASCADE", "NO ACTION", Arrays.asList("activity_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTaskActivityEvent = new HashSet<TableInfo.Index>(3);
        _indicesTaskActivityEvent.add(new TableInfo.Index("index_task_activity_event_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesTaskActivityEvent.add(new TableInfo.Index("index_task_activity_event_is_pending", false, Arrays.asList("is_pending")));
        _indicesTaskActivityEvent.add(new TableInfo.Index("index_task_activity_event_activity_id", false, Arrays.asList("activity_id")));
        final TableInfo _infoTaskActivityEvent = new TableInfo("task_activity_event", _columnsTaskActivityEvent, _foreignKeysTaskActivityEvent, _indicesTaskActivityEvent);
        final TableInfo _existingTaskActivityEvent = TableInfo.read(_db, "task_activity_event");
        if (! _infoTaskActivityEvent.equals(_existingTaskActivityEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "task_activity_event(com.motorola.ptt.schedule.task.model.TaskActivityEvent).\n"
                  + " Expected:\n" + _infoTaskActivityEvent + "\n"
                  + " Found:\n" + _existingTaskActivityEvent);
        }
        // is_mandatory and is_sent are expected to be nullable here but NOT NULL in form_new.
        // Copying one entity's rules to the other's migration would fail validation.
        final HashMap<String, TableInfo.Column> _columnsForm = new HashMap<String, TableInfo.Column>(12);
        _columnsForm.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("is_mandatory", new TableInfo.Column("is_mandatory", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("theme", new TableInfo.Column("theme", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("is_sent", new TableInfo.Column("is_sent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("pos_id", new TableInfo.Column("pos_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("has_goal", new TableInfo.Column("has_goal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("allows_multiple_answers", new TableInfo.Column("allows_multiple_answers", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsForm.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysForm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesForm = new HashSet<TableInfo.Index>(2);
        _indicesForm.add(new TableInfo.Index("index_form_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesForm.add(new TableInfo.Index("index_form_pos_id", false, Arrays.asList("pos_id")));
        final TableInfo _infoForm = new TableInfo("form", _columnsForm, _foreignKeysForm, _indicesForm);
        final TableInfo _existingForm = TableInfo.read(_db, "form");
        if (! _infoForm.equals(_existingForm)) {
          return new RoomOpenHelper.ValidationResult(false, "form(com.motorola.ptt.schedule.trade.form.model.Form).\n"
                  + " Expected:\n" + _infoForm + "\n"
                  + " Found:\n" + _existingForm);
        }
        // Twelve columns are expected, including the REAL bounds min_answer_value and
        // max_answer_value.
        final HashMap<String, TableInfo.Column> _columnsFormQuestion = new HashMap<String, TableInfo.Column>(12);
        _columnsFormQuestion.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("is_required", new TableInfo.Column("is_required", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("question_order", new TableInfo.Column("question_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("min_answer_value", new TableInfo.Column("min_answer_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("max_answer_value", new TableInfo.Column("max_answer_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("remote_parent_option_id", new TableInfo.Column("remote_parent_option_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestion.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFormQuestion = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFormQuestion.add(new TableInfo.ForeignKey("form", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFormQuestion = new HashSet<TableInfo.Index>(2);
        // Expects the unique index with remote_id before form_id. Swapping the two in a migration
        // would not match.
        _indicesFormQuestion.add(new TableInfo.Index("index_form_question_remote_id_form_id", true, Arrays.asList("remote_id", "form_id")));
        _indicesFormQuestion.add(new TableInfo.Index("index_form_question_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoFormQuestion = new TableInfo("form_question", _columnsFormQuestion, _foreignKeysFormQuestion, _indicesFormQuestion);
        final TableInfo _existingFormQuestion = TableInfo.read(_db, "form_question");
        if (! _infoFormQuestion.equals(_existingFormQuestion)) {
          return new RoomOpenHelper.ValidationResult(false, "form_question(com.motorola.ptt.schedule.trade.form.model.FormQuestion).\n"
                  + " Expected:\n" + _infoFormQuestion + "\n"
                  + " Found:\n" + _existingFormQuestion);
        }
        // remote_id and question_id are expected to be NOT NULL. The same columns are nullable in
        // question_option_new.
        final HashMap<String, TableInfo.Column> _columnsFormQuestionOption = new HashMap<String, TableInfo.Column>(6);
        _columnsFormQuestionOption.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestionOption.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestionOption.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestionOption.put("question_order", new TableInfo.Column("question_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestionOption.put("question_id", new TableInfo.Column("question_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormQuestionOption.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFormQuestionOption = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFormQuestionOption.add(new TableInfo.ForeignKey("form_question", "CASCADE", "NO ACTION", Arrays.asList("question_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFormQuestionOption = new HashSet<TableInfo.Index>(2);
        _indicesFormQuestionOption.add(new TableInfo.Index("index_form_question_option_remote_id_question_id", true, Arrays.asList("remote_id", "question_id")));
        _indicesFormQuestionOption.add(new TableInfo.Index("index_form_question_option_question_id", false, Arrays.asList("question_id")));
        final TableInfo _infoFormQuestionOption = new TableInfo("form_question_option", _columnsFormQuestionOption, _foreignKeysFormQuestionOption, _indicesFormQuestionOption);
        final TableInfo _existingFormQuestionOption = TableInfo.read(_db, "form_question_option");
        if (! _infoFormQuestionOption.equals(_existingFormQuestionOption)) {
          return new RoomOpenHelper.ValidationResult(false, "form_question_option(com.motorola.ptt.schedule.trade.form.model.FormQuestionOption).\n"
                  + " Expected:\n" + _infoFormQuestionOption + "\n"
                  + " Found:\n" + _existingFormQuestionOption);
        }
        // Has four columns and a cascade from form. The unique pair is (remote_id, form_id).
        final HashMap<String, TableInfo.Column> _columnsThemeItem = new HashMap<String, TableInfo.Column>(4);
        _columnsThemeItem.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThemeItem.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThemeItem.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThemeItem.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThemeItem = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysThemeItem.add(new TableInfo.ForeignKey("form", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesThemeItem = new HashSet<TableInfo.Index>(2);
        _indicesThemeItem.add(new TableInfo.Index("index_theme_item_remote_id_form_id", true, Arrays.asList("remote_id", "form_id")));
        _indicesThemeItem.add(new TableInfo.Index("index_theme_item_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoThemeItem = new TableInfo("theme_item", _columnsThemeItem, _foreignKeysThemeItem, _indicesThemeItem);
        final TableInfo _existingThemeItem = TableInfo.read(_db, "theme_item");
        if (! _infoThemeItem.equals(_existingThemeItem)) {
          return new RoomOpenHelper.ValidationResult(false, "theme_item(com.motorola.ptt.schedule.trade.form.model.ThemeItem).\n"
                  + " Expected:\n" + _infoThemeItem + "\n"
                  + " Found:\n" + _existingThemeItem);
        }
        // Eleven columns are expected, and only survey_id is a foreign key. The other id columns
        // are free-standing integers.
        final HashMap<String, TableInfo.Column> _columnsSurveyAnswer = new HashMap<String, TableInfo.Column>(11);
        _columnsSurveyAnswer.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("remote_form_id", new TableInfo.Column("remote_form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("question_id", new TableInfo.Column("question_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("remote_question_id", new TableInfo.Column("remote_question_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("theme_id", new TableInfo.Column("theme_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("remote_product_id", new TableInfo.Column("remote_product_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("remote_brand_id", new TableInfo.Column("remote_brand_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("survey_id", new TableInfo.Column("survey_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("remote_pos_id", new TableInfo.Column("remote_pos_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyAnswer.put("answer", new TableInfo.Column("answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurveyAnswer = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSurveyAnswer.add(new TableInfo.ForeignKey("survey", "CASCADE", "NO ACTION", Arrays.asList("survey_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSurveyAnswer = new HashSet<TableInfo.Index>(2);
        _indicesSurveyAnswer.add(new TableInfo.Index("index_survey_answer_form_id", false, Arrays.asList("form_id")));
        // The three-column unique index must list survey_id, question_id and theme_id in that
        // order.
        _indicesSurveyAnswer.add(new TableInfo.Index("index_survey_answer_survey_id_question_id_theme_id", true, Arrays.asList("survey_id", "question_id", "theme_id")));
        final TableInfo _infoSurveyAnswer = new TableInfo("survey_answer", _columnsSurveyAnswer, _foreignKeysSurveyAnswer, _indicesSurveyAnswer);
        final TableInfo _existingSurveyAnswer = TableInfo.read(_db, "survey_answer");
        if (! _infoSurveyAnswer.equals(_existingSurveyAnswer)) {
          return new RoomOpenHelper.ValidationResult(false, "survey_answer(com.motorola.ptt.schedule.trade.form.model.SurveyAnswer).\n"
                  + " Expected:\n" + _infoSurveyAnswer + "\n"
                  + " Found:\n" + _existingSurveyAnswer);
        }
        // Expects the flags is_pending and is_working, and form_version, to be NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsSurvey = new HashMap<String, TableInfo.Column>(7);
        _columnsSurvey.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("form_remote_id", new TableInfo.Column("form_remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("is_pending", new TableInfo.Column("is_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("is_working", new TableInfo.Column("is_working", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurvey.put("form_version", new TableInfo.Column("form_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurvey = new HashSet<TableInfo.ForeignKey>(1);
        // Expects a cascade from form through form_id. This is what makes deleting a form remove
        // its surveys.
        _foreignKeysSurvey.add(new TableInfo.ForeignKey("form", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSurvey = new HashSet<TableInfo.Index>(1);
        _indicesSurvey.add(new TableInfo.Index("index_survey_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoSurvey = new TableInfo("survey", _columnsSurvey, _foreignKeysSurvey, _indicesSurvey);
        final TableInfo _existingSurvey = TableInfo.read(_db, "survey");
        if (! _infoSurvey.equals(_existingSurvey)) {
          return new RoomOpenHelper.ValidationResult(false, "survey(com.motorola.ptt.schedule.trade.survey.model.Survey).\n"
                  + " Expected:\n" + _infoSurvey + "\n"
                  + " Found:\n" + _existingSurvey);
        }
        // Expects eight columns; description and ufmi are required.
        final HashMap<String, TableInfo.Column> _columnsInternalNotification = new HashMap<String, TableInfo.Column>(8);
        _columnsInternalNotification.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalNotification.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalNotification.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalNotification.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalNotification.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalNotification.put("ufmi", new TableInfo.Column("ufmi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalNotification.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInternalNotification.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInternalNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInternalNotification = new HashSet<TableInfo.Index>(2);
        // index_internal_notification_id is non-unique and index_internal_notification_remote_id
        // is unique. Both must exist under these names.
        _indicesInternalNotification.add(new TableInfo.Index("index_internal_notification_id", false, Arrays.asList("id")));
        _indicesInternalNotification.add(new TableInfo.Index("index_internal_notification_remote_id", true, Arrays.asList("remote_id")));
        final TableInfo _infoInternalNotification = new TableInfo("internal_notification", _columnsInternalNotification, _foreignKeysInternalNotification, _indicesInternalNotification);
        final TableInfo _existingInternalNotification = TableInfo.read(_db, "internal_notification");
        if (! _infoInternalNotification.equals(_existingInternalNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "internal_notification(com.motorola.ptt.notification.internal.model.InternalNotification).\n"
                  + " Expected:\n" + _infoInternalNotification + "\n"
                  + " Found:\n" + _existingInternalNotification);
        }
        // Expects eight columns, with type the only required one.
        final HashMap<String, TableInfo.Column> _columnsAbsence = new HashMap<String, TableInfo.Column>(8);
        _columnsAbsence.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAbsence.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAbsence.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAbsence.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAbsence.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAbsence.put("start_timestamp", new TableInfo.Column("start_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAbsence.put("end_timestamp", new TableInfo.Column("end_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAbsence.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAbsence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAbsence = new HashSet<TableInfo.Index>(2);
        // The unique index lists date before remote_id, matching the CREATE statement.
        _indicesAbsence.add(new TableInfo.Index("index_absence_date_remote_id", true, Arrays.asList("date", "remote_id")));
        _indicesAbsence.add(new TableInfo.Index("index_absence_date", false, Arrays.asList("date")));
        final TableInfo _infoAbsence = new TableInfo("absence", _columnsAbsence, _foreignKeysAbsence, _indicesAbsence);
        final TableInfo _existingAbsence = TableInfo.read(_db, "absence");
        if (! _infoAbsence.equals(_existingAbsence)) {
          return new RoomOpenHelper.ValidationResult(false, "absence(com.motorola.ptt.schedule.absence.model.Absence).\n"
                  + " Expected:\n" + _infoAbsence + "\n"
                  + " Found:\n" + _existingAbsence);
        }
        // Expects twelve columns. aggregation_type, main_axis and interval_option are required
        // integers.
        final HashMap<String, TableInfo.Column> _columnsReportTemplate = new HashMap<String, TableInfo.Column>(12);
        _columnsReportTemplate.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("creation_timestamp", new TableInfo.Column("creation_timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("creation_date", new TableInfo.Column("creation_date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("start_date", new TableInfo.Column("start_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("form_remote_id", new TableInfo.Column("form_remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("question_id", new TableInfo.Column("question_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("aggregation_type", new TableInfo.Column("aggregation_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("main_axis", new TableInfo.Column("main_axis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReportTemplate.put("interval_option", new TableInfo.Column("interval_option", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReportTemplate = new HashSet<TableInfo.ForeignKey>(2);
        // Both foreign keys expect NO ACTION for delete and update. A migration that declared
        // either of them as CASCADE would not pass.
        _foreignKeysReportTemplate.add(new TableInfo.ForeignKey("form", "NO ACTION", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        _foreignKeysReportTemplate.add(new TableInfo.ForeignKey("form_question", "NO ACTION", "NO ACTION", Arrays.asList("question_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesReportTemplate = new HashSet<TableInfo.Index>(2);
        // Expects a unique index on id under this exact name.
        _indicesReportTemplate.add(new TableInfo.Index("index_report_template_id", true, Arrays.asList("id")));
        _indicesReportTemplate.add(new TableInfo.Index("index_report_template_creation_date", false, Arrays.asList("creation_date")));
        final TableInfo _infoReportTemplate = new TableInfo("report_template", _columnsReportTemplate, _foreignKeysReportTemplate, _indicesReportTemplate);
        final TableInfo _existingReportTemplate = TableInfo.read(_db, "report_template");
        if (! _infoReportTemplate.equals(_existingReportTemplate)) {
          return new RoomOpenHelper.ValidationResult(false, "report_template(com.motorola.ptt.report.model.ReportTemplate).\n"
                  + " Expected:\n" + _infoReportTemplate + "\n"
                  + " Found:\n" + _existingReportTemplate);
        }
        // Expects twelve columns. is_mandatory and is_sent must be NOT NULL here.
        final HashMap<String, TableInfo.Column> _columnsFormNew = new HashMap<String, TableInfo.Column>(12);
        _columnsFormNew.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("date", new TableInfo.Column("date", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("is_mandatory", new TableInfo.Column("is_mandatory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("is_sent", new TableInfo.Column("is_sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("remote_pos_id", new TableInfo.Column("remote_pos_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("theme", new TableInfo.Column("theme", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("has_goal", new TableInfo.Column("has_goal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("allows_multiple_answers", new TableInfo.Column("allows_multiple_answers", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFormNew.put("version", new TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFormNew = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFormNew = new HashSet<TableInfo.Index>(2);
        _indicesFormNew.add(new TableInfo.Index("index_form_new_id_remote_id", true, Arrays.asList("id", "remote_id")));
        _indicesFormNew.add(new TableInfo.Index("index_form_new_remote_pos_id", false, Arrays.asList("remote_pos_id")));
        final TableInfo _infoFormNew = new TableInfo("form_new", _columnsFormNew, _foreignKeysFormNew, _indicesFormNew);
        final TableInfo _existingFormNew = TableInfo.read(_db, "form_new");
        if (! _infoFormNew.equals(_existingFormNew)) {
          return new RoomOpenHelper.ValidationResult(false, "form_new(com.motorola.ptt.schedule.trade.form.model.FormNew).\n"
                  + " Expected:\n" + _infoFormNew + "\n"
                  + " Found:\n" + _existingFormNew);
        }
        // Expects five columns; status and form_version are required.
        final HashMap<String, TableInfo.Column> _columnsSurveyNew = new HashMap<String, TableInfo.Column>(5);
        _columnsSurveyNew.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyNew.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyNew.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyNew.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSurveyNew.put("form_version", new TableInfo.Column("form_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSurveyNew = new HashSet<TableInfo.ForeignKey>(1);
        // Expects a cascade from form_new, not from form.
        _foreignKeysSurveyNew.add(new TableInfo.ForeignKey("form_new", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSurveyNew = new HashSet<TableInfo.Index>(1);
        _indicesSurveyNew.add(new TableInfo.Index("index_survey_new_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoSurveyNew = new TableInfo("survey_new", _columnsSurveyNew, _foreignKeysSurveyNew, _indicesSurveyNew);
        final TableInfo _existingSurveyNew = TableInfo.read(_db, "survey_new");
        if (! _infoSurveyNew.equals(_existingSurveyNew)) {
          return new RoomOpenHelper.ValidationResult(false, "survey_new(com.motorola.ptt.schedule.trade.survey.model.SurveyNew).\n"
                  + " Expected:\n" + _infoSurveyNew + "\n"
                  + " Found:\n" + _existingSurveyNew);
        }
        // Expects eighteen columns. The NOT NULL ones are type, is_required, is_active, is_visible
        // and num_of_children.
        final HashMap<String, TableInfo.Column> _columnsQuestionNew = new HashMap<String, TableInfo.Column>(18);
        _columnsQuestionNew.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("survey_id", new TableInfo.Column("survey_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("question_order", new TableInfo.Column("question_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("theme_name", new TableInfo.Column("theme_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("remote_theme_id", new TableInfo.Column("remote_theme_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("is_required", new TableInfo.Column("is_required", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("answer", new TableInfo.Column("answer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("min_answer_value", new TableInfo.Column("min_answer_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("max_answer_value", new TableInfo.Column("max_answer_value", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("remote_parent_option_id", new TableInfo.Column("remote_parent_option_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("is_visible", new TableInfo.Column("is_visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("num_of_children", new TableInfo.Column("num_of_children", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionNew.put("parent_option_description", new TableInfo.Column("parent_option_description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuestionNew = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysQuestionNew.add(new TableInfo.ForeignKey("survey_new", "CASCADE", "NO ACTION", Arrays.asList("survey_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesQuestionNew = new HashSet<TableInfo.Index>(3);
        // The three-column unique index must match remote_id, remote_theme_id and survey_id in
        // that order.
        _indicesQuestionNew.add(new TableInfo.Index("index_question_new_remote_id_remote_theme_id_survey_id", true, Arrays.asList("remote_id", "remote_theme_id", "survey_id")));
        _indicesQuestionNew.add(new TableInfo.Index("index_question_new_remote_theme_id", false, Arrays.asList("remote_theme_id")));
        _indicesQuestionNew.add(new TableInfo.Index("index_question_new_survey_id", false, Arrays.asList("survey_id")));
        final TableInfo _infoQuestionNew = new TableInfo("question_new", _columnsQuestionNew, _foreignKeysQuestionNew, _indicesQuestionNew);
        final TableInfo _existingQuestionNew = TableInfo.read(_db, "question_new");
        if (! _infoQuestionNew.equals(_existingQuestionNew)) {
          return new RoomOpenHelper.ValidationResult(false, "question_new(com.motorola.ptt.schedule.trade.survey.model.QuestionNew).\n"
                  + " Expected:\n" + _infoQuestionNew + "\n"
                  + " Found:\n" + _existingQuestionNew);
        }
        // Expects seven columns. Only is_active and has_child are required besides the key.
        final HashMap<String, TableInfo.Column> _columnsQuestionOptionNew = new HashMap<String, TableInfo.Column>(7);
        _columnsQuestionOptionNew.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionOptionNew.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionOptionNew.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionOptionNew.put("option_order", new TableInfo.Column("option_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionOptionNew.put("question_id", new TableInfo.Column("question_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionOptionNew.put("is_active", new TableInfo.Column("is_active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQuestionOptionNew.put("has_child", new TableInfo.Column("has_child", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuestionOptionNew = new HashSet<TableInfo.ForeignKey>(1);
        // Expects a cascade from question_new through question_id. This closes the form_new chain.
        _foreignKeysQuestionOptionNew.add(new TableInfo.ForeignKey("question_new", "CASCADE", "NO ACTION", Arrays.asList("question_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesQuestionOptionNew = new HashSet<TableInfo.Index>(2);
        _indicesQuestionOptionNew.add(new TableInfo.Index("index_question_option_new_remote_id_question_id", true, Arrays.asList("remote_id", "question_id")));
        _indicesQuestionOptionNew.add(new TableInfo.Index("index_question_option_new_question_id", false, Arrays.asList("question_id")));
        final TableInfo _infoQuestionOptionNew = new TableInfo("question_option_new", _columnsQuestionOptionNew, _foreignKeysQuestionOptionNew, _indicesQuestionOptionNew);
        final TableInfo _existingQuestionOptionNew = TableInfo.read(_db, "question_option_new");
        if (! _infoQuestionOptionNew.equals(_existingQuestionOptionNew)) {
          return new RoomOpenHelper.ValidationResult(false, "question_option_new(com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew).\n"
                  + " Expected:\n" + _infoQuestionOptionNew + "\n"
                  + " Found:\n" + _existingQuestionOptionNew);
        }
        // Expects just id and a nullable address.
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(2);
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(1);
        // Expects the address index to be unique.
        _indicesUser.add(new TableInfo.Index("index_user_address", true, Arrays.asList("address")));
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          return new RoomOpenHelper.ValidationResult(false, "user(com.motorola.ptt.contacts.model.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        // Expects five columns, all of them nullable except the key.
        final HashMap<String, TableInfo.Column> _columnsContactInfo = new HashMap<String, TableInfo.Column>(5);
        _columnsContactInfo.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInfo.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInfo.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInfo.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContactInfo.put("ufmi", new TableInfo.Column("ufmi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactInfo = new HashSet<TableInfo.Index>(1);
        // Expects a unique index on ufmi. No foreign key to profile is expected.
        _indicesContactInfo.add(new TableInfo.Index("index_contact_info_ufmi", true, Arrays.asList("ufmi")));
        final TableInfo _infoContactInfo = new TableInfo("contact_info", _columnsContactInfo, _foreignKeysContactInfo, _indicesContactInfo);
        final TableInfo _existingContactInfo = TableInfo.read(_db, "contact_info");
        if (! _infoContactInfo.equals(_existingContactInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "contact_info(com.motorola.ptt.contacts.model.ContactInfo).\n"
                  + " Expected:\n" + _infoContactInfo + "\n"
                  + " Found:\n" + _existingContactInfo);
        }
        // Expects the same columns as theme_item.
        final HashMap<String, TableInfo.Column> _columnsThemeItemNew = new HashMap<String, TableInfo.Column>(4);
        _columnsThemeItemNew.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThemeItemNew.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThemeItemNew.put("form_id", new TableInfo.Column("form_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsThemeItemNew.put("remote_id", new TableInfo.Column("remote_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysThemeItemNew = new HashSet<TableInfo.ForeignKey>(1);
        // The parent table is form_new, which is what separates this table's rules from
        // theme_item's.
        _foreignKeysThemeItemNew.add(new TableInfo.ForeignKey("form_new", "CASCADE", "NO ACTION", Arrays.asList("form_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesThemeItemNew = new HashSet<TableInfo.Index>(2);
        _indicesThemeItemNew.add(new TableInfo.Index("index_theme_item_new_remote_id_form_id", true, Arrays.asList("remote_id", "form_id")));
        _indicesThemeItemNew.add(new TableInfo.Index("index_theme_item_new_form_id", false, Arrays.asList("form_id")));
        final TableInfo _infoThemeItemNew = new TableInfo("theme_item_new", _columnsThemeItemNew, _foreignKeysThemeItemNew, _indicesThemeItemNew);
        final TableInfo _existingThemeItemNew = TableInfo.read(_db, "theme_item_new");
        if (! _infoThemeItemNew.equals(_existingThemeItemNew)) {
          return new RoomOpenHelper.ValidationResult(false, "theme_item_new(com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew).\n"
                  + " Expected:\n" + _infoThemeItemNew + "\n"
                  + " Found:\n" + _existingThemeItemNew);
        }
        // Reached only when every table matched, so there is no failure message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "451bdaedecc07a8cda8f9d195840168f", "d591612454a021176314d57100d1e107");
    // Passes the configured file name and the RoomOpenHelper callback. A null name in the
    // configuration gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory comes from the builder configuration, which decides the concrete open helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match the CREATE TABLE names exactly, since the tracker watches tables by
    // these names.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "profile","phone","email","ufmi","workday","workday_event","task","task_event","task_location_event","task_activity","task_activity_event","form","form_question","form_question_option","theme_item","survey_answer","survey","internal_notification","absence","report_template","form_new","survey_new","question_new","question_option_new","user","contact_info","theme_item_new");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Takes the writable connection once and reuses it for every statement below.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From API 21 (LOLLIPOP), enforcement stays on and violations are deferred to commit; below
    // that, enforcement is turned off for the whole clear.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      // All the deletes commit or roll back together, so a failure never leaves some tables empty
      // and others full.
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys postpones violations until commit and resets itself when the
        // transaction ends, so no matching reset is needed. By commit every table is empty, so no
        // violation remains.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Cascades still fire with deferral. Deleting profile rows here also removes phone, email
      // and ufmi rows, so those later DELETEs find nothing left.
      _db.execSQL("DELETE FROM `profile`");
      _db.execSQL("DELETE FROM `phone`");
      _db.execSQL("DELETE FROM `email`");
      _db.execSQL("DELETE FROM `ufmi`");
      _db.execSQL("DELETE FROM `workday`");
      _db.execSQL("DELETE FROM `workday_event`");
      _db.execSQL("DELETE FROM `task`");
      _db.execSQL("DELETE FROM `task_event`");
      _db.execSQL("DELETE FROM `task_location_event`");
      _db.execSQL("DELETE FROM `task_activity`");
      _db.execSQL("DELETE FROM `task_activity_event`");
      // The deferral matters here. Deleting form rows while report_template still points at them
      // would fail at once under NO ACTION; with the check deferred it waits until commit, by
      // which time report_template is empty too.
      _db.execSQL("DELETE FROM `form`");
      _db.execSQL("DELETE FROM `form_question`");
      _db.execSQL("DELETE FROM `form_question_option`");
      _db.execSQL("DELETE FROM `theme_item`");
      _db.execSQL("DELETE FROM `survey_answer`");
      _db.execSQL("DELETE FROM `survey`");
      _db.execSQL("DELETE FROM `internal_notification`");
      _db.execSQL("DELETE FROM `absence`");
      _db.execSQL("DELETE FROM `report_template`");
      _db.execSQL("DELETE FROM `form_new`");
      _db.execSQL("DELETE FROM `survey_new`");
      _db.execSQL("DELETE FROM `question_new`");
      _db.execSQL("DELETE FROM `question_option_new`");
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `contact_info`");
      _db.execSQL("DELETE FROM `theme_item_new`");
      // Reached only if every DELETE succeeded. An exception skips it, so endTransaction rolls
      // back and the tables keep their rows.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back. It runs in finally so the transaction never stays open after an
      // exception.
      super.endTransaction();
      // On older APIs, enforcement is turned back on whether the clear succeeded or not.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint copies the pages held in the write-ahead log into the main file. The
      // returned cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller had its own transaction open, the
      // endTransaction above closed only the nested one, so compaction is skipped.
      if (!_db.inTransaction()) {
        // Rebuilds the file so the space freed by the deleted rows is returned.
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ProfileDao.class, ProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PhoneDao.class, PhoneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EmailDao.class, EmailDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UfmiDao.class, UfmiDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkdayDao.class, WorkdayDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WorkdayEventDao.class, WorkdayEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskDao.class, TaskDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskEventDao.class, TaskEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskLocationEventDao.class, TaskLocationEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskActivityDao.class, TaskActivityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskActivityEventDao.class, TaskActivityEventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FormDao.class, FormDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FormQuestionDao.class, FormQuestionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FormQuestionOptionDao.class, FormQuestionOptionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ThemeItemDao.class, ThemeItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SurveyItemDao.class, SurveyItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SurveyDao.class, SurveyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InternalNotificationDao.class, InternalNotificationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AbsenceDao.class, AbsenceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReportTemplateDao.class, ReportTemplateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FormNewDao.class, FormNewDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SurveyNewDao.class, SurveyNewDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QuestionNewDao.class, QuestionNewDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QuestionOptionNewDao.class, QuestionOptionNewDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(QuestionNewPagedDao.class, QuestionNewPagedDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ThemeItemNewDao.class, ThemeItemNewDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ContactInfoDao.class, ContactInfoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public ProfileDao profileDao() {
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        // The second null check inside the lock keeps two threads that both saw null from creating
        // two instances; the later thread returns the earlier one's.
        if(_profileDao == null) {
          // The implementation receives this database, through which it reaches the shared open
          // helper and transactions.
          _profileDao = new ProfileDao_Impl(this);
        }
        // Returns the field as set under the lock, so the caller never sees a value older than the
        // one just stored.
        return _profileDao;
      }
    }
  }

  @Override
  public PhoneDao phoneDao() {
    if (_phoneDao != null) {
      return _phoneDao;
    } else {
      synchronized(this) {
        if(_phoneDao == null) {
          _phoneDao = new PhoneDao_Impl(this);
        }
        return _phoneDao;
      }
    }
  }

  @Override
  public EmailDao emailDao() {
    if (_emailDao != null) {
      return _emailDao;
    } else {
      synchronized(this) {
        if(_emailDao == null) {
          _emailDao = new EmailDao_Impl(this);
        }
        return _emailDao;
      }
    }
  }

  @Override
  public UfmiDao ufmiDao() {
    if (_ufmiDao != null) {
      return _ufmiDao;
    } else {
      synchronized(this) {
        if(_ufmiDao == null) {
          _ufmiDao = new UfmiDao_Impl(this);
        }
        return _ufmiDao;
      }
    }
  }

  @Override
  public WorkdayDao workdayDao() {
    if (_workdayDao != null) {
      return _workdayDao;
    } else {
      synchronized(this) {
        if(_workdayDao == null) {
          _workdayDao = new WorkdayDao_Impl(this);
        }
        return _workdayDao;
      }
    }
  }

  @Override
  public WorkdayEventDao workdayEventDao() {
    if (_workdayEventDao != null) {
      return _workdayEventDao;
    } else {
      synchronized(this) {
        if(_workdayEventDao == null) {
          _workdayEventDao = new WorkdayEventDao_Impl(this);
        }
        return _workdayEventDao;
      }
    }
  }

  @Override
  public TaskDao taskDao() {
    if (_taskDao != null) {
      return _taskDao;
    } else {
      synchronized(this) {
        if(_taskDao == null) {
          _taskDao = new TaskDao_Impl(this);
        }
        return _taskDao;
      }
    }
  }

  @Override
  public TaskEventDao taskEventDao() {
    if (_taskEventDao != null) {
      return _taskEventDao;
    } else {
      synchronized(this) {
        if(_taskEventDao == null) {
          _taskEventDao = new TaskEventDao_Impl(this);
        }
        return _taskEventDao;
      }
    }
  }

  @Override
  public TaskLocationEventDao taskLocationEventDao() {
    if (_taskLocationEventDao != null) {
      return _taskLocationEventDao;
    } else {
      synchronized(this) {
        if(_taskLocationEventDao == null) {
          _taskLocationEventDao = new TaskLocationEventDao_Impl(this);
        }
        return _taskLocationEventDao;
      }
    }
  }

  @Override
  public TaskActivityDao taskActivityDao() {
    if (_taskActivityDao != null) {
      return _taskActivityDao;
    } else {
      synchronized(this) {
        if(_taskActivityDao == null) {
          _taskActivityDao = new TaskActivityDao_Impl(this);
        }
        return _taskActivityDao;
      }
    }
  }

  @Override
  public TaskActivityEventDao taskActivityEventDao() {
    if (_taskActivityEventDao != null) {
      return _taskActivityEventDao;
    } else {
      synchronized(this) {
        if(_taskActivityEventDao == null) {
          _taskActivityEventDao = new TaskActivityEventDao_Impl(this);
        }
        return _taskActivityEventDao;
      }
    }
  }

  @Override
  public FormDao formDao() {
    if (_formDao != null) {
      return _formDao;
    } else {
      synchronized(this) {
        if(_formDao == null) {
          _formDao = new FormDao_Impl(this);
        }
        return _formDao;
      }
    }
  }

  @Override
  public FormQuestionDao formQuestionDao() {
    if (_formQuestionDao != null) {
      return _formQuestionDao;
    } else {
      synchronized(this) {
        if(_formQuestionDao == null) {
          _formQuestionDao = new FormQuestionDao_Impl(this);
        }
        return _formQuestionDao;
      }
    }
  }

  @Override
  public FormQuestionOptionDao formQuestionOptionDao() {
    if (_formQuestionOptionDao != null) {
      return _formQuestionOptionDao;
    } else {
      synchronized(this) {
        if(_formQuestionOptionDao == null) {
          _formQuestionOptionDao = new FormQuestionOptionDao_Impl(this);
        }
        return _formQuestionOptionDao;
      }
    }
  }

  @Override
  public ThemeItemDao themeItemDao() {
    if (_themeItemDao != null) {
      return _themeItemDao;
    } else {
      synchronized(this) {
        if(_themeItemDao == null) {
          _themeItemDao = new ThemeItemDao_Impl(this);
        }
        return _themeItemDao;
      }
    }
  }

  @Override
  public SurveyItemDao surveyItemDao() {
    if (_surveyItemDao != null) {
      return _surveyItemDao;
    } else {
      synchronized(this) {
        if(_surveyItemDao == null) {
          _surveyItemDao = new SurveyItemDao_Impl(this);
        }
        return _surveyItemDao;
      }
    }
  }

  @Override
  public SurveyDao surveyDao() {
    if (_surveyDao != null) {
      return _surveyDao;
    } else {
      synchronized(this) {
        if(_surveyDao == null) {
          _surveyDao = new SurveyDao_Impl(this);
        }
        return _surveyDao;
      }
    }
  }

  @Override
  public InternalNotificationDao internalNotificationDao() {
    if (_internalNotificationDao != null) {
      return _internalNotificationDao;
    } else {
      synchronized(this) {
        if(_internalNotificationDao == null) {
          _internalNotificationDao = new InternalNotificationDao_Impl(this);
        }
        return _internalNotificationDao;
      }
    }
  }

  @Override
  public AbsenceDao absenceDao() {
    if (_absenceDao != null) {
      return _absenceDao;
    } else {
      synchronized(this) {
        if(_absenceDao == null) {
          _absenceDao = new AbsenceDao_Impl(this);
        }
        return _absenceDao;
      }
    }
  }

  @Override
  public ReportTemplateDao reportTemplateDao() {
    if (_reportTemplateDao != null) {
      return _reportTemplateDao;
    } else {
      synchronized(this) {
        if(_reportTemplateDao == null) {
          _reportTemplateDao = new ReportTemplateDao_Impl(this);
        }
        return _reportTemplateDao;
      }
    }
  }

  @Override
  public FormNewDao formNewDao() {
    if (_formNewDao != null) {
      return _formNewDao;
    } else {
      synchronized(this) {
        if(_formNewDao == null) {
          _formNewDao = new FormNewDao_Impl(this);
        }
        return _formNewDao;
      }
    }
  }

  @Override
  public SurveyNewDao surveyNewDao() {
    if (_surveyNewDao != null) {
      return _surveyNewDao;
    } else {
      synchronized(this) {
        if(_surveyNewDao == null) {
          _surveyNewDao = new SurveyNewDao_Impl(this);
        }
        return _surveyNewDao;
      }
    }
  }

  @Override
  public QuestionNewDao questionNewDao() {
    if (_questionNewDao != null) {
      return _questionNewDao;
    } else {
      synchronized(this) {
        if(_questionNewDao == null) {
          _questionNewDao = new QuestionNewDao_Impl(this);
        }
        return _questionNewDao;
      }
    }
  }

  @Override
  public QuestionOptionNewDao questionOptionNewDao() {
    if (_questionOptionNewDao != null) {
      return _questionOptionNewDao;
    } else {
      synchronized(this) {
        if(_questionOptionNewDao == null) {
          _questionOptionNewDao = new QuestionOptionNewDao_Impl(this);
        }
        return _questionOptionNewDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public QuestionNewPagedDao questionNewPagedDao() {
    if (_questionNewPagedDao != null) {
      return _questionNewPagedDao;
    } else {
      synchronized(this) {
        if(_questionNewPagedDao == null) {
          _questionNewPagedDao = new QuestionNewPagedDao_Impl(this);
        }
        return _questionNewPagedDao;
      }
    }
  }

  @Override
  public ThemeItemNewDao themeItemNewDao() {
    if (_themeItemNewDao != null) {
      return _themeItemNewDao;
    } else {
      synchronized(this) {
        if(_themeItemNewDao == null) {
          _themeItemNewDao = new ThemeItemNewDao_Impl(this);
        }
        return _themeItemNewDao;
      }
    }
  }

  @Override
  public ContactInfoDao contactInfoDao() {
    if (_contactInfoDao != null) {
      return _contactInfoDao;
    } else {
      synchronized(this) {
        if(_contactInfoDao == null) {
          // Like every getter, it passes this to the implementation, so contact queries run on the
          // same connection and transactions as all other DAOs.
          _contactInfoDao = new ContactInfoDao_Impl(this);
        }
        return _contactInfoDao;
      }
    }
  }
}
