/*
 * Sets up the app's Room database: the entity set, schema version 14, one abstract accessor per
 * DAO that Room implements, and one shared instance that is built lazily. Callers go through
 * getInstance, which builds the database from the application context and registers the migration
 * steps. When the stored file is older than 14, Room chains the matching steps in ascending order.
 * Each step runs raw SQL that must end with the tables, columns, defaults and indexes the entity
 * classes declare. Changing an entity therefore needs both a version bump here and a new Migration
 * whose SQL matches the new schema exactly.
 */
package com.motorola.ptt.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.motorola.ptt.contacts.dao.ContactInfoDao
import com.motorola.ptt.contacts.repository.UserDao
import com.motorola.ptt.database.dao.EmailDao
import com.motorola.ptt.database.dao.PhoneDao
import com.motorola.ptt.database.dao.ProfileDao
import com.motorola.ptt.database.dao.UfmiDao
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.contacts.model.ContactInfo
import com.motorola.ptt.contacts.model.User
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.Ufmi
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.model.TaskActivity
import com.motorola.ptt.schedule.task.model.TaskActivityEvent
import com.motorola.ptt.schedule.task.model.TaskEvent
import com.motorola.ptt.schedule.task.model.TaskLocationEvent
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.notification.internal.dao.InternalNotificationDao
import com.motorola.ptt.report.dao.ReportTemplateDao
import com.motorola.ptt.schedule.absence.dao.AbsenceDao
import com.motorola.ptt.schedule.task.dao.TaskActivityDao
import com.motorola.ptt.schedule.task.dao.TaskActivityEventDao
import com.motorola.ptt.schedule.task.dao.TaskDao
import com.motorola.ptt.schedule.task.dao.TaskEventDao
import com.motorola.ptt.schedule.task.dao.TaskLocationEventDao
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.schedule.trade.form.dao.FormNewDao
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionOptionDao
import com.motorola.ptt.schedule.trade.form.dao.ThemeItemDao
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewDao
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewPagedDao
import com.motorola.ptt.schedule.trade.survey.dao.QuestionOptionNewDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyNewDao
import com.motorola.ptt.schedule.trade.survey.dao.ThemeItemNewDao
import com.motorola.ptt.schedule.workday.dao.WorkdayDao
import com.motorola.ptt.schedule.workday.dao.WorkdayEventDao

/**
 * Room builds its generated schema from these entity classes. It checks a migrated database
 * against them, so every table created by the migration SQL below must match one of these entities
 * column for column. The version must equal the highest end version among the migrations, which is
 * 14 in MIGRATION_13_14.
 */
@Database(
    entities = [Email::class, Phone::class, Profile::class, Ufmi::class

        , Form::class, Survey::class, SurveyAnswer::class, ThemeItem::class
        , FormNew::class, SurveyNew::class, QuestionNew::class, QuestionOptionNew::class, ThemeItemNew::class
        , InternalNotification::class
        , Absence::class
        , FormQuestion::class, FormQuestionOption::class
        , ReportTemplate::class, Workday::class, WorkdayEvent::class
        , Task::class, TaskEvent::class, TaskActivityEvent::class, TaskActivity::class, TaskLocationEvent::class
        , User::class
        , ContactInfo::class
    ],
    version = 14
)
/**
 * Room generates the concrete subclass at build time and supplies the body of each abstract DAO
 * accessor below. Instances come only from getInstance, so every caller shares one connection pool
 * and one set of DAO objects.
 */
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each accessor returns a DAO bound to this database. Adding a DAO whose entity is not in the
     * entities list above fails at Room's compile-time check.
     */
    abstract fun userDao(): UserDao
    abstract fun emailDao(): EmailDao
    abstract fun phoneDao(): PhoneDao
    abstract fun ufmiDao(): UfmiDao
    abstract fun profileDao(): ProfileDao
    abstract fun surveyDao(): SurveyDao

    abstract fun surveyNewDao(): SurveyNewDao


    abstract fun formDao(): FormDao

    abstract fun formNewDao(): FormNewDao

    abstract fun formQuestionDao(): FormQuestionDao
    abstract fun internalNotificationDao(): InternalNotificationDao
    abstract fun absenceDao(): AbsenceDao
    abstract fun themeItemDao(): ThemeItemDao

    abstract fun themeItemNewDao(): ThemeItemNewDao
    abstract fun formQuestionOptionDao(): FormQuestionOptionDao
    abstract fun reportTemplateDao(): ReportTemplateDao
    abstract fun workdayDao(): WorkdayDao
    abstract fun workdayEventDao(): WorkdayEventDao
    abstract fun taskLocationEventDao(): TaskLocationEventDao
    abstract fun taskDao(): TaskDao
    abstract fun taskEventDao(): TaskEventDao
    abstract fun taskActivityEventDao(): TaskActivityEventDao
    abstract fun taskActivityDao(): TaskActivityDao
    abstract fun surveyItemDao(): SurveyItemDao
    abstract fun questionNewDao(): QuestionNewDao

    /**
     * Kept beside questionNewDao as a separate DAO type; both are served by the same generated
     * database class.
     */
    abstract fun questionNewPagedDao(): QuestionNewPagedDao
    abstract fun questionOptionNewDao(): QuestionOptionNewDao
    abstract fun contactInfoDao(): ContactInfoDao

    companion object {

        /**
         * Log tag used by the migration log call in MIGRATION_1_3.
         */
        private const val TAG = "AppDatabase"
        /**
         * Holds the single built database once getInstance has run; it stays null until the first
         * call.
         */
        private var instance: AppDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): AppDatabase {
            if (instance == null) {
                // The file name "database" and the migration list fix which on-disk file is opened
                // and how it is upgraded. For example, a file at version 9 gets MIGRATION_9_10,
                // then 10_11, 11_12, 12_13 and 13_14, run in that order. No destructive fallback
                // is configured, so every stored version needs a complete chain of steps up to 14.
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java, "database"
                ).addMigrations(
                    MIGRATION_1_3
                    , MIGRATION_3_4
                    , MIGRATION_4_5
                    , MIGRATION_5_6
                    , MIGRATION_6_7
                    , MIGRATION_7_8
                    , MIGRATION_8_9
                    , MIGRATION_9_10
                    , MIGRATION_10_11
                    , MIGRATION_11_12
                    , MIGRATION_12_13
                    , MIGRATION_13_14
                ).build()
            }

            // This is non-null here, because the branch above assigns it whenever it was null.
            return instance!!
        }

        /**
         * This single step covers 1 to 3, so Room applies it to a version-1 file and lands
         * directly on 3. It creates the workday and task table families, then their indexes. The
         * tables are created parents first, in the order their foreign keys reference them.
         */
        private val MIGRATION_1_3 = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // This is the only step that logs. For a version-1 file the message reads "migrate
                // version: 1 to version: 3".
                OLog.d(TAG, "migrate version: $startVersion to version: $endVersion")
                // Rows created before a timezone is set get 'UTC' from the column default.
                // evidence_support and is_location_mandatory default to 0 so existing code can
                // treat them as non-null flags.
                database.execSQL("CREATE TABLE IF NOT EXISTS workday ( id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, start_time INTEGER, start_time_tolerance INTEGER, end_time INTEGER, end_time_tolerance INTEGER, start_interval INTEGER, end_interval INTEGER, interval INTEGER, location TEXT, location_tolerance REAL, evidence_support INTEGER NOT NULL DEFAULT 0, is_location_mandatory INTEGER NOT NULL DEFAULT 0, is_recurrent INTEGER, remote_id INTEGER, timezone TEXT NOT NULL DEFAULT 'UTC');")
                // ON DELETE CASCADE removes a workday's events along with the workday row when
                // SQLite enforces foreign keys. A new row gets an empty notes string and
                // is_pending 0 unless the insert sets them.
                database.execSQL("CREATE TABLE IF NOT EXISTS workday_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER, timestamp INTEGER, location TEXT, workday_id INTEGER, notes TEXT NOT NULL DEFAULT '', offset INTEGER, evidence_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(workday_id) REFERENCES workday(id) ON DELETE CASCADE);")
                // title is NOT NULL with default 'Task', so an insert without a title still
                // succeeds.
                database.execSQL("CREATE TABLE IF NOT EXISTS task ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, title TEXT NOT NULL DEFAULT 'Task', date TEXT, description TEXT, location TEXT, location_tolerance INTEGER, start_timestamp INTEGER, end_timestamp INTEGER, timezone TEXT);")
                database.execSQL("CREATE TABLE IF NOT EXISTS task_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, timestamp INTEGER, status INTEGER NOT NULL DEFAULT 0, text_evidence TEXT, photo_evidence TEXT, pending INTEGER, task_id INTEGER, remote_task_id INTEGER, FOREIGN KEY(task_id) REFERENCES task(id) ON DELETE CASCADE);")
                database.execSQL("CREATE TABLE IF NOT EXISTS task_activity ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, task_id INTEGER, remote_task_id INTEGER, description TEXT, evidence_type INTEGER NOT NULL DEFAULT 0, activity_status INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(task_id) REFERENCES task(id) ON DELETE CASCADE);")
                // This references task_activity(id), so it must come after task_activity is
                // created. Deleting an activity can then cascade to its events.
                database.execSQL("CREATE TABLE IF NOT EXISTS task_activity_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, finish_timestamp INTEGER, remote_activity_id INTEGER, next_activity_status INTEGER, evidence TEXT, activity_id INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(activity_id) REFERENCES task_activity(id) ON DELETE CASCADE)")
                // Index names use Room's index_<table>_<columns> form. Room's schema check
                // compares them with the entity declarations, so renaming one here or in an entity
                // breaks opening the database.
                database.execSQL("CREATE UNIQUE INDEX index_workday_id_remote_id ON workday (id, remote_id)")
                database.execSQL("CREATE INDEX index_workday_date ON workday (date)")
                database.execSQL("CREATE INDEX index_workday_event_workday_id ON workday_event (workday_id)")
                database.execSQL("CREATE INDEX index_workday_event_is_pending ON workday_event (is_pending)")
                database.execSQL("CREATE INDEX index_task_date ON task (date)")
                database.execSQL("CREATE UNIQUE INDEX index_task_id_remote_id ON task (id, remote_id)")
                database.execSQL("CREATE UNIQUE INDEX index_task_event_id_remote_id ON task_event (id, remote_id)")
                database.execSQL("CREATE INDEX index_task_event_task_id ON task_event (task_id)")
                database.execSQL("CREATE INDEX index_task_event_pending ON task_event (pending)")
                database.execSQL("CREATE UNIQUE INDEX index_task_activity_id_remote_id ON task_activity (id, remote_id)")
                database.execSQL("CREATE INDEX index_task_activity_task_id ON task_activity (task_id)")
                database.execSQL("CREATE UNIQUE INDEX index_task_activity_event_id_remote_id ON task_activity_event (id, remote_id)")
                database.execSQL("CREATE INDEX index_task_activity_event_is_pending ON task_activity_event (is_pending)")
                database.execSQL("CREATE INDEX index_task_activity_event_activity_id ON task_activity_event (activity_id)")
            }
        }

        /**
         * Extends task with location and evidence flags and adds the form, survey and notification
         * tables. It also resets the contact detail tables so they can take new unique indexes.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column. Every existing task row
                // therefore receives 0 for each of these flags.
                database.execSQL("ALTER TABLE task ADD COLUMN is_location_event_enabled INTEGER NOT NULL DEFAULT 0;")
                database.execSQL("ALTER TABLE task ADD COLUMN is_start_location_mandatory INTEGER NOT NULL DEFAULT 0;")
                database.execSQL("ALTER TABLE task ADD COLUMN remote_pos_id INTEGER;")
                database.execSQL("ALTER TABLE task ADD COLUMN is_evidence_mandatory INTEGER NOT NULL DEFAULT 0")
                // category defaults to 'UNDEFINED', so rows inserted without a category hold that
                // text rather than NULL.
                database.execSQL("CREATE TABLE IF NOT EXISTS task_location_event ( id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, task_remote_id INTEGER, timestamp INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, category TEXT NOT NULL DEFAULT 'UNDEFINED', FOREIGN KEY(task_id) REFERENCES task(id) ON DELETE CASCADE);")
                database.execSQL("CREATE INDEX index_task_location_event_is_pending ON task_location_event(is_pending)")
                database.execSQL("CREATE INDEX index_task_location_event_task_id ON task_location_event(task_id)")
                // form is created before form_question, theme_item and survey, whose foreign keys
                // point at it.
                database.execSQL("CREATE TABLE IF NOT EXISTS form ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, date TEXT, title TEXT, description TEXT, is_mandatory INTEGER, theme TEXT NOT NULL DEFAULT 'UNDEFINED', is_sent INTEGER, pos_id INTEGER, has_goal INTEGER NOT NULL DEFAULT 0);")
                database.execSQL("CREATE UNIQUE INDEX index_form_id_remote_id ON form(id, remote_id)")
                database.execSQL("CREATE INDEX index_form_pos_id ON form(pos_id)")
                database.execSQL("CREATE TABLE IF NOT EXISTS form_question ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, is_required INTEGER NOT NULL DEFAULT 0, question_order INTEGER, title TEXT, type TEXT NOT NULL DEFAULT 'UNDEFINED', form_id INTEGER, remote_id INTEGER, FOREIGN KEY(form_id) REFERENCES form(id) ON DELETE CASCADE);")
                database.execSQL("CREATE UNIQUE INDEX index_form_question_remote_id_form_id ON form_question(remote_id, form_id)")
                database.execSQL("CREATE INDEX index_form_question_form_id ON form_question(form_id)")
                // Unlike form_question, both remote_id and question_id are NOT NULL here. An
                // option row therefore always names its remote id and its parent question.
                database.execSQL("CREATE TABLE IF NOT EXISTS form_question_option ( id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, remote_id INTEGER NOT NULL, question_order INTEGER, question_id INTEGER NOT NULL, FOREIGN KEY(question_id) REFERENCES form_question(id) ON DELETE CASCADE);")
                database.execSQL("CREATE UNIQUE INDEX index_form_question_option_remote_id_question_id ON form_question_option(remote_id, question_id)")
                database.execSQL("CREATE INDEX index_form_question_option_question_id ON form_question_option(question_id)")
                database.execSQL("CREATE TABLE IF NOT EXISTS theme_item ( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, form_id INTEGER, remote_id INTEGER, FOREIGN KEY(form_id) REFERENCES form(id) ON DELETE CASCADE);")
                database.execSQL("CREATE UNIQUE INDEX index_theme_item_remote_id_form_id ON theme_item(remote_id, form_id)")
                database.execSQL("CREATE INDEX index_theme_item_form_id ON theme_item(form_id)")
                // is_working defaults to 1 and is_pending to 0, so a survey inserted without these
                // values starts as working and not pending.
                database.execSQL("CREATE TABLE IF NOT EXISTS survey ( id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, form_remote_id INTEGER, is_pending INTEGER NOT NULL DEFAULT 0, is_working INTEGER NOT NULL DEFAULT 1, timestamp INTEGER, FOREIGN KEY(form_id) REFERENCES form(id) ON DELETE CASCADE);")
                database.execSQL("CREATE INDEX index_survey_form_id ON survey(form_id)")
                // Only survey_id carries a foreign key, so deleting a survey can cascade to its
                // answers. form_id and question_id are stored without constraints.
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_answer ( id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, remote_form_id INTEGER, question_id INTEGER, remote_question_id INTEGER, theme_id INTEGER, remote_product_id INTEGER, remote_brand_id INTEGER, survey_id INTEGER, remote_pos_id INTEGER, answer TEXT, FOREIGN KEY(survey_id) REFERENCES survey(id) ON DELETE CASCADE); ")
                database.execSQL("CREATE INDEX index_survey_answer_form_id ON survey_answer(form_id)")
                // A survey can hold one answer per question and theme pair. Because SQLite treats
                // NULLs in a unique index as distinct, rows with a NULL theme_id do not collide.
                database.execSQL("CREATE UNIQUE INDEX index_survey_answer_survey_id_question_id_theme_id ON survey_answer(survey_id, question_id, theme_id)")
                // type and status default to 'UNDEFINED', while description and ufmi default to an
                // empty string and can never be NULL.
                database.execSQL("CREATE TABLE IF NOT EXISTS internal_notification ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, type TEXT DEFAULT 'UNDEFINED', timestamp INTEGER, description TEXT NOT NULL DEFAULT '', ufmi TEXT NOT NULL DEFAULT '', status TEXT DEFAULT 'UNDEFINED'); ")
                database.execSQL("CREATE INDEX index_internal_notification_id ON internal_notification(id)")
                // Duplicate remote ids are rejected, but several rows with a NULL remote_id may
                // coexist under SQLite's unique index rules.
                database.execSQL("CREATE UNIQUE INDEX index_internal_notification_remote_id ON internal_notification(remote_id)")
                // These tables are cleared first because CREATE UNIQUE INDEX fails if existing
                // rows already contain duplicate pairs. The data is discarded, not deduplicated.
                database.execSQL("DELETE FROM email")
                database.execSQL("DELETE FROM phone")
                database.execSQL("DELETE FROM ufmi")
                // Each profile can list a given email, phone number or ufmi value at most once
                // after this point.
                database.execSQL("CREATE UNIQUE INDEX index_email_profile_ufmi_email ON email(profile_ufmi, email)")
                database.execSQL("CREATE UNIQUE INDEX index_phone_profile_ufmi_number ON phone(profile_ufmi, number)")
                database.execSQL("CREATE UNIQUE INDEX index_ufmi_profile_ufmi_ufmi ON ufmi(profile_ufmi, ufmi)")
                // type defaults to 'OTHER' instead of the 'UNDEFINED' used by the other enum-like
                // columns in this step.
                database.execSQL("CREATE TABLE IF NOT EXISTS absence ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER,description TEXT, type TEXT NOT NULL DEFAULT 'OTHER', date TEXT, start_timestamp INTEGER, end_timestamp INTEGER, timezone TEXT); ")
                database.execSQL("CREATE UNIQUE INDEX index_absence_date_remote_id ON absence(date, remote_id)")
                // index_absence_date duplicates the leading column of the unique index above, and
                // it is kept because the entity schema declares it.
                database.execSQL("CREATE INDEX index_absence_date ON absence(date)")
            }
        }

        /**
         * Every form that already exists gets allows_multiple_answers = 1 from the column default.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE form ADD COLUMN allows_multiple_answers INTEGER NOT NULL DEFAULT 1;")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // These columns are nullable, so existing questions get NULL for both bounds.
                database.execSQL("ALTER TABLE form_question ADD COLUMN min_answer_value REAL ; ")
                database.execSQL("ALTER TABLE form_question ADD COLUMN max_answer_value REAL ;")
            }

        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // The NO ACTION foreign keys keep report templates from cascading away with a form
                // or question. An enforced delete of a referenced parent is refused instead.
                database.execSQL("CREATE TABLE IF NOT EXISTS report_template ( id INTEGER PRIMARY KEY AUTOINCREMENT, creation_timestamp INTEGER, creation_date TEXT, name TEXT, start_date INTEGER, end_date INTEGER, form_id INTEGER, form_remote_id INTEGER, question_id INTEGER, aggregation_type INTEGER NOT NULL DEFAULT 0, main_axis INTEGER NOT NULL DEFAULT 0, FOREIGN KEY (form_id) REFERENCES form(id) ON DELETE NO ACTION, FOREIGN KEY (question_id) REFERENCES form_question(id) ON DELETE NO ACTION);")
                // This unique index on the primary key is created because the entity declares it,
                // and Room's schema check expects it.
                database.execSQL("CREATE UNIQUE INDEX index_report_template_id ON report_template(id)")
                database.execSQL("CREATE INDEX index_report_template_creation_date ON report_template(creation_date)")
            }

        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // remote_parent_option_id is nullable, so existing questions have no parent
                // option. The is_active columns default to 1, which marks every existing question
                // and option as active.
                database.execSQL("ALTER TABLE form_question ADD COLUMN remote_parent_option_id INTEGER ;")
                database.execSQL("ALTER TABLE form_question ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE form_question_option ADD COLUMN is_active INTEGER NOT NULL DEFAULT 1")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // The new nullable name column is NULL for notifications stored earlier.
                database.execSQL("ALTER TABLE internal_notification ADD COLUMN name TEXT ;")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing forms and surveys start at version 0, so a freshly migrated survey's
                // form_version equals its form's version.
                database.execSQL("ALTER TABLE form ADD COLUMN version INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE survey ADD COLUMN form_version INTEGER NOT NULL DEFAULT 0")
            }

        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing report templates receive interval_option 0.
                database.execSQL("ALTER TABLE report_template ADD COLUMN interval_option INTEGER NOT NULL DEFAULT 0")
            }

        }
        private val MIGRATION_11_12 = object : Migration(11, 12) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // The unique address index rejects duplicate addresses but allows several rows
                // with a NULL address.
                database.execSQL("CREATE TABLE IF NOT EXISTS user ( id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT);")
                database.execSQL("CREATE UNIQUE INDEX index_user_address ON user(address)")
            }
        }
        private val MIGRATION_12_13 = object : Migration(12, 13) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // contact_info is keyed for lookups by ufmi, and the unique index allows one row
                // per non-null ufmi.
                database.execSQL("CREATE TABLE IF NOT EXISTS contact_info ( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, phone_number TEXT, ufmi TEXT);")
                database.execSQL("CREATE UNIQUE INDEX index_contact_info_ufmi ON contact_info (ufmi)")
            }
        }
        /**
         * This step rebuilds the *_new table family from scratch instead of altering it. Any rows
         * in those tables are discarded on upgrade, while the older form and survey tables are
         * kept as they are.
         */
        private val MIGRATION_13_14  = object : Migration(13, 14 ) {

            override fun migrate(database: SupportSQLiteDatabase) {
                // IF EXISTS lets the step run whether or not an earlier build had created these
                // tables, and leaves a clean slate for the CREATE statements below.
                database.execSQL("DROP TABLE IF EXISTS form_new ;")
                database.execSQL("DROP TABLE IF EXISTS survey_new ;")
                database.execSQL("DROP TABLE IF EXISTS question_new ;")
                database.execSQL("DROP TABLE IF EXISTS question_option_new ;")
                database.execSQL("DROP TABLE IF EXISTS theme_item_new ;")

                // The tables are created parents first: form_new, then theme_item_new and
                // survey_new, then question_new, then question_option_new. This order follows the
                // foreign key chain, so deleting a form_new row can cascade down to options.
                database.execSQL("CREATE TABLE IF NOT EXISTS form_new ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, date TEXT, title TEXT, description TEXT, is_mandatory INTEGER NOT NULL DEFAULT 0, is_sent INTEGER NOT NULL DEFAULT 0, remote_pos_id INTEGER, theme TEXT NOT NULL DEFAULT 'UNDEFINED', has_goal INTEGER NOT NULL DEFAULT 0, allows_multiple_answers INTEGER NOT NULL DEFAULT 1, version INTEGER NOT NULL DEFAULT 0);")
                database.execSQL("CREATE TABLE IF NOT EXISTS theme_item_new ( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, form_id INTEGER, remote_id INTEGER, FOREIGN KEY(form_id) REFERENCES form_new(id) ON DELETE CASCADE);")
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_new ( id INTEGER PRIMARY KEY AUTOINCREMENT, form_id INTEGER, status TEXT NOT NULL DEFAULT 'UNDEFINED', timestamp INTEGER, form_version INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(form_id) REFERENCES form_new(id) ON DELETE CASCADE);")
                // question_new stores the answer, visibility and parent-option data inline. Its
                // survey_id foreign key ties every question to one survey_new row.
                database.execSQL("CREATE TABLE IF NOT EXISTS question_new ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, survey_id INTEGER, question_order INTEGER, title TEXT, description TEXT, type TEXT NOT NULL DEFAULT 'UNDEFINED', theme_name TEXT, remote_theme_id INTEGER, is_required INTEGER NOT NULL DEFAULT 0, answer TEXT, min_answer_value REAL, max_answer_value REAL, remote_parent_option_id INTEGER, is_active INTEGER NOT NULL DEFAULT 1, is_visible INTEGER NOT NULL DEFAULT 1, num_of_children INTEGER NOT NULL DEFAULT 0, parent_option_description TEXT, FOREIGN KEY(survey_id) REFERENCES survey_new(id) ON DELETE CASCADE);")
                database.execSQL("CREATE TABLE IF NOT EXISTS question_option_new ( id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER, description TEXT, option_order INTEGER, question_id INTEGER, is_active INTEGER NOT NULL DEFAULT 1, has_child INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(question_id) REFERENCES question_new(id) ON DELETE CASCADE);")
                // The unique index on (remote_id, remote_theme_id, survey_id) below lets the same
                // remote question appear once per theme within a survey. NULLs in any of those
                // columns are not treated as duplicates by SQLite.
                database.execSQL("CREATE INDEX index_form_new_remote_pos_id ON form_new(remote_pos_id)")
                database.execSQL("CREATE UNIQUE INDEX index_form_new_id_remote_id ON form_new (id, remote_id)")
                database.execSQL("CREATE UNIQUE INDEX index_theme_item_new_remote_id_form_id ON theme_item_new (remote_id, form_id)")
                database.execSQL("CREATE INDEX index_theme_item_new_form_id ON theme_item_new(form_id)")
                database.execSQL("CREATE UNIQUE INDEX index_question_new_remote_id_remote_theme_id_survey_id ON question_new (remote_id, remote_theme_id, survey_id)")
                database.execSQL("CREATE INDEX index_question_new_remote_theme_id ON question_new(remote_theme_id)")
                database.execSQL("CREATE INDEX index_question_new_survey_id ON question_new(survey_id)")
                database.execSQL("CREATE UNIQUE INDEX index_question_option_new_remote_id_question_id ON question_option_new (remote_id, question_id)")
                database.execSQL("CREATE INDEX index_question_option_new_question_id ON question_option_new(question_id)")
                database.execSQL("CREATE INDEX index_survey_new_form_id ON survey_new(form_id)")
            }

        }
    }
}
