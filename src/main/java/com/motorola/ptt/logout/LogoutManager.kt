/*
 * Logs the user out in two stages. performLogout runs on a background thread, where it deletes
 * every live location that is active for the current dispatch id and sets the backup frequency to
 * NEVER. When that block finishes, its completion callback calls logout. logout records the event
 * and drops the push token, account, local data, overrides, notifications and the MainReceiver
 * component. It then stops the main service and replaces the calling activity with
 * WelcomeActivity.
 */
package com.motorola.ptt.logout

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.MainReceiver
import com.motorola.ptt.StatisticsLogger
import com.motorola.ptt.WelcomeActivity
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.backup.UploadBackupManager
import com.motorola.ptt.backup.model.BackupFrequency
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.database.dao.LiveLocationDao
import com.motorola.ptt.firebase.PushNotificationService
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.backup.BackupNotificationManager
import com.motorola.ptt.notification.eul.EulNotificationManager
import com.motorola.ptt.notification.event.EventNotificationManager
import com.motorola.ptt.notification.geofence.GeofenceNotificationManager
import com.motorola.ptt.notification.livelocation.SharingLocationNotificationManager
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.notification.survey.SurveyNotificationManager
import com.motorola.ptt.notification.task.TaskNotificationManager
import com.motorola.ptt.notification.workday.WorkdayNotificationManager
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.util.forEachParallel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

object LogoutManager {
    private const val TAG = "LogoutManager"

    /**
     * Public entry point: the cleanup runs asynchronously, and the activity is only used later by
     * logout.
     */
    fun performLogout(activity: Activity) {
        OLog.i(TAG, "Start performing logout...")

        doAsync {
            // Uses the application context, so the background work does not hold on to the
            // activity.
            val context = MainApp.getInstance().applicationContext
            //Stop any ongoing live location for current user
            LiveLocationDao().let { liveLocationDao ->
                ConversationEventDAO().selectActiveLiveLocationsByAddress(
                    MainApp.getInstance().ipDispatch.dispatchId,
                    context
                ).forEachParallel {
                    // Null entries in the result are skipped.
                    it?.let {
                        liveLocationDao.deleteLiveLocation(it, context, null)
                    }
                }
            }

            //Disable backup
            UploadBackupManager.scheduleBackup(BackupFrequency.NEVER)

            // logout runs only after the deletions and the backup change above have finished.
            onComplete {
                logout(activity)
            }
        }
    }

    /**
     * Callers must pass a live activity, because it is used to start WelcomeActivity and is then
     * finished.
     */
    internal fun logout(activity: Activity) {
        OLog.i("SettingsActivity", "User is logging out")
        // Records the logout before any account data is removed.
        StatisticsLogger.getInstance().update(StatisticsLogger.OP_LOGOUT, null as String?, null as String?, null as Dispatch.Technology?)

        // Both casts need ipDispatch to be an IdenDispatchPhone and the OMICRON interface to be an
        // XmppRil; otherwise they throw before any account cleanup below takes place.
        val dispatchCommandsInterface = (MainApp.getInstance().ipDispatch as IdenDispatchPhone)
            .getDispatchCommandsInterface(Dispatch.Technology.OMICRON)

        (dispatchCommandsInterface as XmppRil).sendClearFirebaseTokenMessage()

        AccountHelper.removeAccount(activity)
        // Migration status is updated only when migration applies to this install.
        if (MainApp.isMigrationConsidered()) {
            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP)
        }
        // Disables MainReceiver so that it stays off while no user is signed in.
        setRequiredReceiversEnabled(false, activity)
        MainApp.getInstance().removeSharedPrefsListeners()
        AccountHelper.clearLocalUserData(activity)

        // A failure here is logged and does not stop the rest of the logout.
        try {
            AccountOverrides.resetToDefaults(activity)
        } catch (e: Exception) {
            OLog.e("SettingsActivity", "Unable to clear any account overrides", e)
        }
        MainApp.getInstance().stopMainService()
        PushNotificationService.Companion.deleteToken()
        // Clears each notification family so that nothing from the old session stays visible.
        ServiceNotificationManager.clearNotification()
        SharingLocationNotificationManager.clearNotification()
        WorkdayNotificationManager.clearNotification()
        TaskNotificationManager.clearNotification()
        EventNotificationManager.clearEventNotification()
        TrackLocationManager.clearTrackLocationStatus(activity)
        GeofenceNotificationManager.clearNotification()
        SurveyNotificationManager.clearNotification()
        EulNotificationManager.clearNotification()
        BackupNotificationManager.clear()
        BackupNotificationManager.clearError()
        // Resets the battery-optimization dialog flag for the next login.
        PreferenceManager.getDefaultSharedPreferences(activity)
            .edit()
            .putBoolean("preference_battery_optimization_dialog", false)
            .apply()
        CapabilityManager.getInstance(activity).disableOverrides()
        // WelcomeActivity is started before the current activity is finished.
        val welcomeIntent = Intent(activity, WelcomeActivity::class.java)
        welcomeIntent.addFlags(268468224)
        activity.startActivity(welcomeIntent)
        activity.finish()
    }

    /**
     * Maps enable to a state value: true gives 1 and false gives 0, so the call from logout passes
     * 0.
     */
    private fun setRequiredReceiversEnabled(enable: Boolean, context: Context) {
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, MainReceiver::class.java),
            1.takeIf { enable } ?: 0,
            1
        )
    }
}
