/*
 * Defines one shared catalogue of strings used to build and match Android intents. It holds action
 * names that identify which event an intent carries, and extra keys that name the values stored in
 * an intent's bundle. The interface has no methods and no state: every member is implicitly
 * public, static and final. A sender and a receiver must use the same constant for an intent to
 * match or for an extra to be found.
 */
package com.motorola.ptt.content;

/**
 * The fields are compile-time constant Strings, so Java copies each value into every class that
 * uses it. Changing a value therefore only takes effect in classes that are recompiled.
 */
public interface AppIntents {
    /**
     * Intent filters match actions by exact string equality. Editing any value here changes which
     * intents the action matches.
     */
    String ACTION_CONTROL_LIVE_LOCATION_TIME = "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME";
    String ACTION_DISMISS_INCALL_ALERT = "com.motorola.ptt.DISMISS_INCALL_ALERT";
    /**
     * Some action values here carry no package-style prefix, for example "show_recents". They
     * differ from other actions only by their exact text, so a new short action must not reuse an
     * existing string.
     */
    String ACTION_FILE_DOWNLOAD = "action_file_download";
    String ACTION_JOIN_TALKGROUP = "com.motorola.ptt.JOIN_TALKGROUP";
    /**
     * These values use the platform's "android.intent.action." prefix rather than the app's own.
     * Their text must stay character-for-character identical to what the other side sends, or
     * nothing will match.
     */
    String ACTION_NOTIFICATION_UPDATE = "android.intent.action.NOTIFICATION_UPDATE";
    String ACTION_REQUEST_STORAGE_PERMISSION = "action_request_storage_permission";
    String ACTION_RESTART_APP = "com.motorola.ptt.RESTART_APP";
    String ACTION_SHOW_MEMBER_LIST = "show_member_list_crowd";
    String ACTION_SHOW_RECENTS = "show_recents";
    String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    String ACTION_START_CONFIG_REGISTRATION = "com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION";
    String ACTION_USER_LOGGED_OUT = "com.motorola.ptt.user_logged_out";
    String DATA_ROAMING_OFF_ACTION = "com.motorola.ptt.data_roaming_off_action";
    String DATA_ROAMING_ON_ACTION = "com.motorola.ptt.data_roaming_on_action";
    /**
     * These two are plain short values, not action names or extra keys. They are likely used with
     * a key such as EXTRA_EVENT_SOURCE, so whatever is stored under that key must compare equal to
     * these strings.
     */
    String EVENT_SOURCE_ACCESSORY = "accessory";
    String EVENT_SOURCE_CUSTOM = "custom";
    /**
     * Extra keys index one bundle per intent. If two keys shared a value, putting both into one
     * intent would leave only the last value written. Every key below therefore needs its own
     * string.
     */
    String EXTRA_ABOUT_OSS_CONTENT = "extra_about_oss_content";
    String EXTRA_ABOUT_OSS_TITLE = "extra_about_oss_title";
    String EXTRA_ADDRESS = "address";
    String EXTRA_BARCODE = "extra_barcode";
    String EXTRA_CALL_DIRECTION_INCOMING = "extra_call_direction_incoming";
    String EXTRA_CONFIG_REG_CAMPAIGN_MESSAGE = "campaign_message";
    String EXTRA_CONVERSATION_EVENT = "extra_conversation_event";
    String EXTRA_CONVERSATION_OPTIONS = "extra_conversation_options";
    String EXTRA_CONVERSATION_STARTED_FROM_NOTIFICATION = "extra_conversation_started_from_notification";
    /**
     * The crowd keys mix camelCase ("crowdAddress") with bare words ("view", "edit"). A lookup
     * succeeds only with the exact stored text, so these spellings cannot be normalised without
     * changing every reader and writer.
     */
    String EXTRA_CROWD_ADDRESS = "crowdAddress";
    String EXTRA_CROWD_ALIAS = "crowdAlias";
    String EXTRA_CROWD_EDIT = "edit";
    String EXTRA_CROWD_ID = "crowdId";
    String EXTRA_CROWD_VIEW = "view";
    String EXTRA_CURRENT_LOCATION = "extra_current_location";
    String EXTRA_DIALOG_TYPE = "extra_dialog_type";
    String EXTRA_DOWNLOAD_CROWD_ID = "extra_download_crowd_id";
    String EXTRA_DOWNLOAD_ORIGINATOR = "extra_download_originator";
    String EXTRA_EDIT_PROFILE_FIELD1 = "extra_edit_profile_field1";
    String EXTRA_EDIT_PROFILE_FIELD2 = "extra_edit_profile_field2";
    String EXTRA_EMAIL = "email";
    String EXTRA_ENTRY_PICKER_TYPE = "extra_entry_picker_type";
    String EXTRA_EVENT_SOURCE = "extra_event_source";
    String EXTRA_FORCE_BACK_TO_MAIN_ACTIVITY = "extra_force_back_to_main_activity";
    String EXTRA_FORMS_VALUE = "extra_forms_value";
    /**
     * EXTRA_FORMS_VALUE and EXTRA_FORM_VALUE differ by a single letter. They are separate bundle
     * entries, so choosing the wrong one makes the lookup find nothing.
     */
    String EXTRA_FORM_VALUE = "extra_form_value";
    /**
     * The stored key is "extra_goals_value", plural, even though the constant name is singular.
     * Code should reference the constant rather than retype the string.
     */
    String EXTRA_GOAL_VALUE = "extra_goals_value";
    String EXTRA_IMAGE_PATH = "extra_image_path";
    String EXTRA_INITIAL_CONVERSATION_EVENT = "extra_initial_conversation_event";
    /**
     * The key text "CAN_START_CALL" does not follow the naming pattern of the constant. Only the
     * value matters when the bundle is read.
     */
    String EXTRA_INIT_CALL_REQUESTED = "CAN_START_CALL";
    String EXTRA_IS_AFTER_LOGIN = "is_after_login";
    String EXTRA_IS_EUL_TIMEOUT = "extra_is_eul_timeout";
    String EXTRA_IS_FROM_NOTIFICATION = "extra_is_from_notification";
    String EXTRA_IS_RESTART_TASK = "extra_is_restart_task";
    String EXTRA_IS_TASK_UPDATED = "extra_is_task_updated";
    String EXTRA_IS_WORKDAY = "extra_is_workday";
    String EXTRA_LAST_CONVERSATION_EVENT = "extra_last_conversation_event";
    String EXTRA_LIVE_MAP_LIVE_LOCATION_ID = "live_map_live_location_id";
    String EXTRA_LOCATION_DISTANCE = "extra_location_distance";
    String EXTRA_MAP_LOCATION = "location";
    String EXTRA_MESSAGE = "extra_message";
    String EXTRA_NAME = "name";
    String EXTRA_OPEN_DIRECTLY_LIVE_LOCATION = "extra_open_directly_live_location";
    String EXTRA_PHONE = "phone";
    String EXTRA_PHOTO_MANDATORY = "extra_photo_mandatory";
    String EXTRA_POINT_OF_SALE_VALUE = "extra_point_of_sale_value";
    String EXTRA_PROGRESS_STATE = "extra_progress_state";
    String EXTRA_PROGRESS_TASK = "extra_progress_task";
    String EXTRA_QUESTION_ID = "extra_question_id";
    String EXTRA_QUESTION_THEME_ID = "extra_question_theme_id";
    String EXTRA_REPORT_TEMPLATE_VALUE = "extra_report_template_value";
    String EXTRA_REPORT_VALUE = "extra_report_value";
    String EXTRA_SCHEDULE_DATE = "extra_schedule_date";
    String EXTRA_SHOW_NOTIFICATION = "extra_show_notification";
    String EXTRA_SHOW_TASK = "extra_show_task";
    String EXTRA_SHOW_WORKDAY = "extra_show_workday";
    String EXTRA_SURVEY_ANSWERS_VALUE = "extra_survey_answers_value";
    String EXTRA_SURVEY_RESULT = "extra_survey_result";
    String EXTRA_TAP_LOCATION_NOTIFICATION = "extra_tap_location_notification";
    String EXTRA_TASK_ACTIVITY_OBJECT = "extra_task_activity_object";
    String EXTRA_TASK_ACTIVITY_PHOTO_PATH = "extra_task_activity_photo_path";
    String EXTRA_TASK_OBJECT = "extra_task_object";
    String EXTRA_TASK_REMOTE_ID = "extra_task_remote_id";
    String EXTRA_TASK_START_DATE = "extra_task_start_date";
    String EXTRA_TASK_UFMI = "extra_task_ufmi";
    String EXTRA_TASK_VALUE = "extra_task_value";
    String EXTRA_TIME_WORKDAY = "extra_time_workday";
    String EXTRA_WORKDAY_CATEGORY = "extra_workday_category";
    String EXTRA_WORKDAY_EVENT = "extra_workday_event";
    String EXTRA_WORKDAY_NOTES = "extra_workday_notes";
    String EXTRA_WORKDAY_OFFSET = "extra_workday_offset";
    /**
     * The value adds "is_" that the constant name lacks, which is the same caution as for
     * EXTRA_GOAL_VALUE.
     */
    String EXTRA_WORKDAY_OUT_OF_TOLERANCE = "extra_workday_is_out_of_tolerance";
    String EXTRA_WORKDAY_VALUE = "extra_workday_value";
    /**
     * The alert actions come as a general action plus DOWN/UP, STOP, OPEN and CALL_ALERT/CLEAR
     * variants. Each one is a distinct string, so a filter matches only the variants it lists.
     */
    String INTENT_ACTION_ALERT = "com.motorola.ptt.ACTION_ALERT";
    String INTENT_ACTION_ALERT_DOWN = "com.motorola.ptt.ACTION_ALERT_DOWN";
    String INTENT_ACTION_ALERT_UP = "com.motorola.ptt.ACTION_ALERT_UP";
    String INTENT_ACTION_ANSWER_FULL_DUPLEX = "com.motorola.ptt.ACTION_ANSWER_FULL_DUPLEX";
    String INTENT_ACTION_CALL_ALERT = "com.motorola.ptt.ACTION_CALL_ALERT";
    String INTENT_ACTION_CALL_ALERT_CLEAR = "com.motorola.ptt.ACTION_CALL_ALERT_CLEAR";
    /**
     * Hardware button actions are declared as DOWN/UP pairs from several namespaces, including
     * "android.intent.action.", "com.android." and other vendor prefixes. Supporting another
     * button source means adding both the press and the release string.
     */
    String INTENT_ACTION_CATERPILLAR_PTT_DOWN = "com.android.ptt.down";
    String INTENT_ACTION_CATERPILLAR_PTT_UP = "com.android.ptt.up";
    String INTENT_ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG = "com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG";
    String INTENT_ACTION_CYRUS_PTT = "com.mototalk.intent.action.PTT_BUTTON";
    String INTENT_ACTION_CYRUS_PTT2 = "com.cyrus.intent.action.PTT_BUTTON";
    String INTENT_ACTION_DELETED_CROWD = "com.motorola.ptt.ACTION_DELETED_CROWD";
    String INTENT_ACTION_FULL_DUPLEX = "com.motorola.ptt.ACTION_FULL_DUPLEX";
    String INTENT_ACTION_HEADSET_KEY_DOWN = "com.motorola.ptt.ACTION_HEADSET_KEY_DOWN";
    String INTENT_ACTION_HEADSET_KEY_UP = "com.motorola.ptt.ACTION_HEADSET_KEY_UP";
    /**
     * The dedicated and L10 PTT pairs use two different prefixes. A receiver must list each pair
     * separately, because no single action value covers both.
     */
    String INTENT_ACTION_MOTOROLA_DEDICATED_PTT_DOWN = "com.motorola.ptt.DEDICATED_PTT_DOWN";
    String INTENT_ACTION_MOTOROLA_DEDICATED_PTT_UP = "com.motorola.ptt.DEDICATED_PTT_UP";
    String INTENT_ACTION_MOTOROLA_L10_PTT_KEY_DOWN = "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN";
    String INTENT_ACTION_MOTOROLA_L10_PTT_KEY_UP = "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP";
    String INTENT_ACTION_OPEN_ALERT = "com.motorola.ptt.ACTION_OPEN_ALERT";
    String INTENT_ACTION_OPEN_FULL_DUPLEX = "com.motorola.ptt.ACTION_OPEN_FULL_DUPLEX";
    String INTENT_ACTION_PTT2_DOWN = "com.motorola.ptt.ACTION_PTT2_DOWN";
    String INTENT_ACTION_PTT2_UP = "com.motorola.ptt.ACTION_PTT2_UP";
    String INTENT_ACTION_PTT_DOWN = "com.motorola.ptt.ACTION_PTT_DOWN";
    String INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION = "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION";
    String INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_DISMISS = "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_DISMISS";
    String INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_OPEN_CONVERSATION = "com.motorola.ptt.INTENT_ACTION_PTT_HEADS_UP_NOTIFICATION_OPEN_CONVERSATION";
    String INTENT_ACTION_PTT_UP = "com.motorola.ptt.ACTION_PTT_UP";
    String INTENT_ACTION_REFRESH_TUNING_VALUES = "com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES";
    String INTENT_ACTION_REJECT_FULL_DUPLEX = "com.motorola.ptt.ACTION_REJECT_FULL_DUPLEX";
    String INTENT_ACTION_RUGGEAR_PTT_KEY_DOWN = "android.intent.action.PTT.down";
    String INTENT_ACTION_RUGGEAR_PTT_KEY_UP = "android.intent.action.PTT.up";
    String INTENT_ACTION_SONIM_PTT_KEY_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
    String INTENT_ACTION_SONIM_PTT_KEY_UP = "com.sonim.intent.action.PTT_KEY_UP";
    String INTENT_ACTION_SOS_BUTTON = "android.intent.action.SOS";
    String INTENT_ACTION_STOP_ALERT = "com.motorola.ptt.ACTION_STOP_ALERT";
    String INTENT_ACTION_TASK = "com.motorola.ptt.ACTION_TASK";
    String INTENT_ACTION_VSN_MOBIL_PTT_DOWN = "com.vsnmobil.ptt.KEY_DOWN";
    String INTENT_ACTION_VSN_MOBIL_PTT_UP = "com.vsnmobil.ptt.KEY_UP";
    /**
     * This key uses an "intent_" prefix instead of "extra_" but is otherwise an ordinary bundle
     * key.
     */
    String INTENT_ATTACHMENTS_FILES = "intent_attachments_files";
    /**
     * These four audio actions share one dotted prefix that differs from the app's main
     * "com.motorola.ptt." actions. Matching requires the full string, including that prefix.
     */
    String INTENT_ENABLE_AUTO_TUNING = "com.motorola.ptt.framework.audio.INTENT_ENABLE_AUTO_TUNING";
    String INTENT_PLAY_TONES = "com.motorola.ptt.framework.audio.INTENT_PLAY_TONES";
    String INTENT_SET_VOICE_VOLUME = "com.motorola.ptt.framework.audio.INTENT_SET_VOICE_VOLUME";
    String INTENT_TOGGLE_SPEAKER = "com.motorola.ptt.framework.audio.INTENT_TOGGLE_SPEAKER";
    /**
     * These feature and monitoring update actions carry the "android.intent.action." prefix even
     * though the interface declares them itself. Two of the values contain "ACTION_" inside the
     * string, and two do not, so each must be copied exactly.
     */
    String ACTION_REPORT_FEATURES_UPDATE = "android.intent.action.REPORT_FEATURES_UPDATE";
    String ACTION_MONITORING_UPDATE = "android.intent.action.ACTION_MONITORING_UPDATE";
    String ACTION_MONITORING_DETAILS_UPDATE = "android.intent.action.ACTION_MONITORING_DETAILS_UPDATE";
    String ACTION_MONITORING_FEATURES_UPDATE = "android.intent.action.ACTION_MONITORING_FEATURES_UPDATE";
    String ACTION_SCHEDULE_FEATURES_UPDATE = "android.intent.action.SCHEDULE_FEATURES_UPDATE";
    String ACTION_COMMUNICATION_FEATURE_UPDATE = "android.intent.action.ACTION_COMMUNICATION_FEATURE_UPDATE";
    String ACTION_CROWD_FEATURES_UPDATE = "android.intent.action.ACTION_CROWD_FEATURES_UPDATE";
    /**
     * The fragment-display actions are unprefixed, like ACTION_SHOW_RECENTS.
     * ACTION_SHOW_MAP_FRAGMENT and ACTION_SHOW_LIVE_MAP_FRAGMENT are distinct strings and match
     * separately.
     */
    String ACTION_SHOW_CONVERSATION_FRAGMENT = "show_conversation_fragment";
    String ACTION_SHOW_MAP_FRAGMENT = "show_map_fragment";
    String ACTION_SHOW_LIVE_MAP_FRAGMENT = "show_live_map_fragment";
    /**
     * This value is the non-feature counterpart of ACTION_SCHEDULE_FEATURES_UPDATE. The two are
     * different strings, so a filter listening for one does not receive the other.
     */
    String ACTION_SCHEDULE_UPDATE = "android.intent.action.SCHEDULE_UPDATE";
}
