/*
 * Copies remote configuration values into the app's default shared preferences, with one
 * preference key per setting. setupRemoteConfigEntries runs every setup step in a fixed sequence.
 * Plain values are written as they arrive. The device map and the survey, task and schedule blocks
 * arrive as JSON text, and getJsonObject parses them first. When a block fails to parse or lacks a
 * key, each setting falls back to its own default, so a bad remote value still leaves a usable
 * preference. Every write goes through its own editor and apply(), which updates the in-memory
 * preferences at once and persists them to disk in the background.
 */
package com.motorola.ptt.firebase

import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.motorola.ptt.frameworks.logger.OLog
import java.util.Locale

class RemoteConfigEntries(
    private val context: Context,
    private val remoteConfigs: FirebaseRemoteConfigRepository
) {
    companion object {
        private const val TAG = "RemoteConfigEntries"
    }

    /**
     * The steps run one after another, so an exception in one step skips the steps after it, while
     * writes already applied by earlier steps remain in place.
     */
    fun setupRemoteConfigEntries() {
        setupMetricsPermissions()
        setupFetchQuestionsScreen()
        setupTestConnectionUrl()
        setupProblematicDevicesList()
        setupCreateAccount()
        setupAlertConfirmation()
        setupFullDuplexConfirmation()
        setupSurveyConfigs()
        setupTaskConfigs()
        setupScheduleConfigs()
        setupCyrusConfigs()
        setupBluetoothSupportedDevices()
        setupBackupFeature()
    }

    /**
     * Flags from the repository are copied as they are; unlike the JSON-derived settings further
     * down, no default is chosen here.
     */
    private fun setupMetricsPermissions() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean("preference_has_metrics", remoteConfigs.hasMetrics).apply()
    }

    private fun setupFetchQuestionsScreen() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong("fetch_questions_screen", remoteConfigs.fetchQuestions).apply()
    }

    /**
     * The URL is stored verbatim; nothing here checks that it is well formed.
     */
    private fun setupTestConnectionUrl() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putString("preference_test_connection_url", remoteConfigs.testConnectionUrl)
            .apply()
    }

    /**
     * Keeps the raw JSON text of the device map; setupCreateAccount parses the same repository
     * value itself rather than reading this preference back.
     */
    private fun setupProblematicDevicesList() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putString(
                "preference_problematic_devices",
                remoteConfigs.specificDevices
            )
            .apply()
    }

    private fun setupCreateAccount() {
        val createAccountUrl = remoteConfigs.createAccountUrl
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // If the text cannot be parsed, devicesMap is null, which makes createAccountDevices null
        // and so turns account creation off.
        val devicesMap = getJsonObject(remoteConfigs.specificDevices)
        val createAccountDevices = devicesMap?.get("create_account_option")
        // Three identifiers of this handset are checked, so a remote entry can match on the
        // device, the model or the product name.
        val deviceData = arrayOf(Build.DEVICE, Build.MODEL, Build.PRODUCT)
        val createAccountEnabled = isCreateAccountEnabled(createAccountDevices?.asJsonArray, deviceData)
        // Both keys go through one editor and are applied together; the URL is stored even when
        // the option is disabled.
        prefs.edit().apply {
            putBoolean(
                "preference_has_create_account",
                createAccountEnabled
            )
            putString("preference_create_account_url", createAccountUrl)
        }.apply()
    }

    // True when any local device property contains one of the remote device names
    private fun isCreateAccountEnabled(
        remoteAccountDeviceList: JsonArray?,
        localDevice: Array<String>
    ): Boolean {
        // The match is a case-insensitive substring check. For example, with the remote entry
        // "abc1" and Build.MODEL "XYZ-ABC1-plus", the lowercased model contains "abc1", so the
        // result is true. A null list yields false.
        return remoteAccountDeviceList?.any { remoteDevice ->
            localDevice.any { localDeviceName ->
                localDeviceName.lowercase(Locale.getDefault())
                    .contains(remoteDevice.asString.lowercase(Locale.getDefault()))
            }
        } ?: false
    }

    private fun setupAlertConfirmation() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "has_alert_confirmation",
                remoteConfigs.hasAlertConfirmation
            )
            .apply()
    }

    private fun setupFullDuplexConfirmation() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "has_fd_confirmation",
                remoteConfigs.hasFullDuplexConfirmation
            )
            .apply()
    }

    /**
     * All eight survey settings read from one parsed object. If parsing fails, each setting takes
     * its default: search, filter, scan button and sync are on; crop image and the new survey are
     * off; the delay is -1 and the page size is 100.
     */
    private fun setupSurveyConfigs() {
        val surveyConfigs = getJsonObject(remoteConfigs.surveyConfigs)
        setupSearch(surveyConfigs)
        setupFilter(surveyConfigs)
        setupCropImage(surveyConfigs)
        setupScanButton(surveyConfigs)
        setupSurveySyncOption(surveyConfigs)
        setupDelayQuestionTime(surveyConfigs)
        setupQuestionPageSize(surveyConfigs)
        setupSurveyNewEnabled(surveyConfigs)
    }

    /**
     * Tasks and schedules reuse the key enable_sync inside their own blocks but write it to
     * separate preferences, so the three sync switches stay independent of each other.
     */
    private fun setupTaskConfigs() {
        val taskConfigs = getJsonObject(remoteConfigs.taskConfigs)
        setupLocationDirections(taskConfigs)
        setupTaskSyncOption(taskConfigs)
    }

    private fun setupScheduleConfigs() {
        val scheduleConfigs = getJsonObject(remoteConfigs.scheduleConfigs)
        setupGoals(scheduleConfigs)
        setupClockWarning(scheduleConfigs)
        setupScheduleSyncOption(scheduleConfigs)
    }

    /**
     * Returns null instead of throwing, both for text that is not valid JSON and for JSON whose
     * root is not an object, because the failure of asJsonObject is caught by the same handler.
     */
    private fun getJsonObject(configs: String): JsonObject? {
        var moduleConfigs: JsonObject? = null
        try {
            val parser = JsonParser()
            moduleConfigs = parser.parse(configs).asJsonObject
        } catch (e: Exception) {
            // The raw text is logged with the error, so the log shows exactly what the remote side
            // sent.
            OLog.e(TAG, "Couldn't parse json $configs\nError: $e")
        }
        return moduleConfigs
    }

    /**
     * A missing key makes get return null, and the elvis operator then supplies the default; every
     * block setting below follows the same pattern.
     */
    private fun setupSearch(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_survey_enable_search",
                surveyConfigs?.get("enable_search")?.asBoolean ?: true
            )
            .apply()
    }

    private fun setupFilter(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_survey_enable_filter",
                surveyConfigs?.get("enable_filter")?.asBoolean ?: true
            )
            .apply()
    }

    private fun setupCropImage(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_survey_enable_crop_image",
                surveyConfigs?.get("enable_crop_image")?.asBoolean ?: false
            )
            .apply()
    }

    private fun setupScanButton(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_survey_show_scan_button",
                surveyConfigs?.get("show_scan_button")?.asBoolean ?: true
            )
            .apply()
    }

    private fun setupSurveySyncOption(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_survey_sync_option",
                surveyConfigs?.get("enable_sync")?.asBoolean ?: true
            )
            .apply()
    }

    /**
     * The delay is written as a Long, and -1 is stored when the survey block is absent, cannot be
     * parsed or has no delay_question_time key.
     */
    private fun setupDelayQuestionTime(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putLong(
                "preference_survey_delay_question_time",
                surveyConfigs?.get("delay_question_time")?.asLong ?: -1L
            )
            .apply()
    }

    private fun setupLocationDirections(taskConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_task_enable_location_directions",
                taskConfigs?.get("enable_location_directions")?.asBoolean ?: true
            )
            .apply()
    }

    /**
     * The parameter receives the task block passed in by setupTaskConfigs, despite its name.
     */
    private fun setupTaskSyncOption(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_task_sync_option",
                surveyConfigs?.get("enable_sync")?.asBoolean ?: true
            )
            .apply()
    }

    private fun setupClockWarning(scheduleConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_schedule_enable_clock_warning",
                scheduleConfigs?.get("enable_clock_warning")?.asBoolean ?: true
            )
            .apply()
    }

    private fun setupGoals(scheduleConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_schedule_enable_goals",
                scheduleConfigs?.get("enable_goals")?.asBoolean ?: true
            )
            .apply()
    }

    /**
     * Receives the schedule block from setupScheduleConfigs; its enable_sync key defaults to on.
     */
    private fun setupScheduleSyncOption(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_schedule_sync_option",
                surveyConfigs?.get("enable_sync")?.asBoolean ?: true
            )
            .apply()
    }

    /**
     * The value is stored as raw text; unlike the survey, task and schedule blocks, it is neither
     * parsed nor validated here.
     */
    private fun setupCyrusConfigs() {
        val cyrusJson = remoteConfigs.cyrusConfig
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putString("preference_cyrus_keycodes", cyrusJson)
            .apply()
    }

    /**
     * This value is also kept as unparsed text under its own key.
     */
    private fun setupBluetoothSupportedDevices() {
        val btJson = remoteConfigs.bluetoothSupportedDevices
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putString("preference_bluetooth_devices", btJson)
            .apply()
    }

    /**
     * The page size defaults to 100 when the block or its page_size key is missing.
     */
    private fun setupQuestionPageSize(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putLong(
                "preference_question_page_size",
                surveyConfigs?.get("page_size")?.asLong ?: 100L
            )
            .apply()
    }

    /**
     * Defaults to off, unlike most survey switches, so the new survey turns on only when the
     * remote block sets enable_survey_new to true.
     */
    private fun setupSurveyNewEnabled(surveyConfigs: JsonObject?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_remote_survey_new",
                surveyConfigs?.get("enable_survey_new")?.asBoolean ?: false
            )
            .apply()
    }

    /**
     * Writes two independent flags, one for backup and one for automatic backup, each with its own
     * editor and apply.
     */
    private fun setupBackupFeature() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putBoolean(
                "preference_backup_remote",
                remoteConfigs.hasBackupFeature
            )
            .apply()
        prefs.edit()
            .putBoolean(
                "preference_auto_backup_remote",
                remoteConfigs.hasAutoBackupFeature
            )
            .apply()
    }
}
