/*
 * Fetches feature flags and related settings for the current dispatch id from a remote API and
 * copies them into the default shared preferences and into static MainApp setters. getFeatures
 * sends the request on a background thread and waits for the parsed response. It then passes each
 * entry in the features list by name to a private setter, and each setter writes one preference
 * key. Most toggles are stored as the ordinal of a three-value state enum, while goals, backup and
 * location tracking are stored as booleans. Any failure is logged and skips every write after the
 * point where it was thrown.
 */
package com.motorola.ptt.schedule

import android.app.Application
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.UrlUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.doAsync
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds no state of its own beyond the API proxy, so every call to getFeatures overwrites the
 * stored values again.
 */
class FeatureRepository(application: Application) : BaseRepository(application) {

    /**
     * Built once per repository from the base URL given by UrlUtils and the client field inherited
     * from BaseRepository; the Gson converter turns the JSON body into the result object read
     * below.
     */
    private val api = Retrofit.Builder()
        .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FeatureApi::class.java)

    // Loads the company features for the current dispatch id and stores their states in the preferences.
    fun getFeatures() {
        // Read on the calling thread before the background work starts, so the request uses the
        // dispatch id current at call time.
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        // doAsync moves the work off the caller's thread, and runBlocking then blocks that
        // background thread until the request and all writes finish.
        doAsync {
            runBlocking {
                try {
                    // The async block is awaited on the very next step, so the request completes
                    // before any response field is read.
                    val response = async {
                        api.getFeatures(
                            dispatchId,
                            listOf(
                                "company",
                                "features",
                                RESOURCE_URL_EVIDENCES
                            )
                        )
                    }

                    val result = response.await()
                    OLog.d(TAG, result.toString())

                    val companyId = result.companyId
                    // A missing company id leaves the previously set value in place rather than
                    // clearing it.
                    if (companyId != null) {
                        MainApp.setCompanyId(companyId)
                    }

                    val hasCompanyOutsideCommunicationRestrictions =
                        result.hasCompanyOutsideCommunicationRestriction
                    // A missing restriction flag counts as false, so the static flag is always
                    // written on success.
                    MainApp.setCompanyCommunicationRestriction(
                        hasCompanyOutsideCommunicationRestrictions ?: false
                    )

                    val features = result.features
                    val employeeId = result.employeeId
                    val url = result.evidencesTaskUrl
                    val urlActivity = result.evidencesActivityUrl

                    // These three are written before the features loop, so they are stored even if
                    // a later step throws.
                    setEmployeeIdPreferences(employeeId)
                    setTaskUrlPreferences(url)
                    setTaskActivityUrlPreferences(urlActivity)

                    // Names are matched exactly and case-sensitively; unlisted names are ignored,
                    // a null list writes nothing, and a repeated name lets its last entry win.
                    // Example: {name "Task", enabled true} calls setTaskPreferences(ENABLED),
                    // which stores 1 under preference_task_status.
                    features?.forEach {
                        val featureState = it.enabled
                        when (it.name) {
                            "Backup Support" -> if (featureState) setBackupPreferences(
                                BackupState.ENABLED
                            ) else setBackupPreferences(BackupState.DISABLED)
                            "Workday" -> if (featureState) setWorkdayPreferences(
                                WorkdayState.ENABLED
                            ) else setWorkdayPreferences(WorkdayState.DISABLED)
                            "Task Monitoring" -> if (featureState) setMonitoringPreferences(
                                MonitoringState.ENABLED
                            ) else setMonitoringPreferences(
                                MonitoringState.DISABLED
                            )
                            "Task" -> if (featureState) setTaskPreferences(TaskState.ENABLED) else setTaskPreferences(
                                TaskState.DISABLED
                            )
                            "Task Management" -> if (featureState) setTaskCreationPreferences(
                                TaskCreationState.ENABLED
                            ) else setTaskCreationPreferences(
                                TaskCreationState.DISABLED
                            )
                            "Survey Report" -> if (featureState) setSurveyReportPreferences(
                                SurveyReportState.ENABLED
                            ) else setSurveyReportPreferences(
                                SurveyReportState.DISABLED
                            )
                            "Goal" -> if (featureState) setGoalsPreferences(GoalState.ENABLED) else setGoalsPreferences(
                                GoalState.DISABLED
                            )
                            "Map View" -> setTrackLocationPreferences(featureState)
                            "Group Management" -> if (featureState) setGroupManagementPreferences(
                                GroupManagementState.ENABLED
                            ) else setGroupManagementPreferences(
                                GroupManagementState.DISABLED
                            )
                            "Outside Communication Restriction" -> if (featureState) setOutsideCommunicationPreferences(
                                OutsideCommunicationState.ENABLED
                            ) else setOutsideCommunicationPreferences(
                                OutsideCommunicationState.DISABLED
                            )
                        }
                    }

                    // Reached only after every write above succeeded, so a caught exception leaves
                    // the loaded flag unset; once true it is never reset here.
                    if (!MainApp.areFeaturesLoaded()) {
                        MainApp.setFeaturesLoaded(true)
                    }
                } catch (e: HttpException) {
                    // Catches HTTP error responses first and logs their status message; the
                    // broader catch below takes every other failure, including parsing and
                    // preference errors.
                    OLog.e(TAG, e.message())
                } catch (t: Throwable) {
                    OLog.e(TAG, "Features request error - ${t.message}")
                }
            }
        }
    }

    /**
     * Stores the enum ordinal, so readers must decode 0 as DISABLED and 1 as ENABLED; the same
     * scheme holds for the other ordinal setters below.
     */
    private fun setWorkdayPreferences(workdayState: WorkdayState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putInt("preference_work_day_status", workdayState.ordinal).apply()
    }

    private fun setTaskPreferences(taskState: TaskState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putInt("preference_task_status", taskState.ordinal).apply()
    }

    private fun setTaskCreationPreferences(taskCreationState: TaskCreationState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putInt("preference_task_creation_status",
            taskCreationState.ordinal
        ).apply()
    }

    private fun setMonitoringPreferences(monitoringState: MonitoringState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putInt(
            "preference_monitoring_status",
            monitoringState.ordinal
        ).apply()
    }

    /**
     * The id is stored unchanged, with no check for zero or negative values.
     */
    private fun setEmployeeIdPreferences(employeeId: Long) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putLong("preference_employee_id", employeeId).apply()
    }

    /**
     * A null URL passed to putString removes the key instead of storing a value.
     */
    private fun setTaskUrlPreferences(url: String?) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putString("preference_evidence_task_url", url).apply()
    }

    private fun setTaskActivityUrlPreferences(url: String?) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putString("preference_evidence_activity_url", url).apply()
    }

    private fun setSurveyReportPreferences(surveyReportState: SurveyReportState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putInt("preference_survey_report_status", surveyReportState.ordinal).apply()
    }

    /**
     * Only ENABLED writes true; DISABLED and UNKNOWN both store false.
     */
    private fun setGoalsPreferences(goalState: GoalState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)

        if (goalState == GoalState.ENABLED) {
            sharedPref.edit().putBoolean(
                "preference_has_goals_portal",
                true
            ).apply()
        } else {
            sharedPref.edit().putBoolean(
                "preference_has_goals_portal",
                false
            ).apply()
        }
    }

    /**
     * Takes the raw enabled flag from the "Map View" entry, with no state enum in between.
     */
    private fun setTrackLocationPreferences(trackLocationEnabled: Boolean) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putBoolean("preference_track_location_enabled", trackLocationEnabled).apply()
    }

    private fun setGroupManagementPreferences(groupManagementState: GroupManagementState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putInt(
            "preference_group_management",
            groupManagementState.ordinal
        ).apply()
    }

    private fun setOutsideCommunicationPreferences(
        outsideCommunicationState: OutsideCommunicationState
    ) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        sharedPref.edit().putInt(
            "preference_outside_communication",
            outsideCommunicationState.ordinal
        ).apply()
    }

    /**
     * Works like setGoalsPreferences: ENABLED maps to true, and any other state maps to false.
     */
    private fun setBackupPreferences(backupState: BackupState) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)

        if (backupState == BackupState.ENABLED) {
            sharedPref.edit().putBoolean(
                "preference_backup_portal",
                true
            ).apply()
        } else {
            sharedPref.edit().putBoolean(
                "preference_backup_portal",
                false
            ).apply()
        }
    }

    /**
     * The declaration order fixes the stored ints (DISABLED 0, ENABLED 1, UNKNOWN 2), so
     * reordering these constants changes how saved preferences are read. The same holds for each
     * state enum below.
     */
    enum class SurveyReportState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class WorkdayState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class TaskState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class TaskCreationState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class MonitoringState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class GoalState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class GroupManagementState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class OutsideCommunicationState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    enum class BackupState {
        DISABLED,
        ENABLED,
        UNKNOWN
    }

    /**
     * TAG labels every log line written by getFeatures.
     */
    companion object {
        const val TAG = "FeatureRepository"
        private const val RESOURCE_COMPANY = "company"
        private const val RESOURCE_FEATURE = "features"
        /**
         * Sent as the third entry in the resource list of the request, next to "company" and
         * "features".
         */
        private const val RESOURCE_URL_EVIDENCES = "taskEvidenceUrl"
    }
}
