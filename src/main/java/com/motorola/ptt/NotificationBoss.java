/*
 * Posts and cancels status-bar notifications for software-upgrade campaigns and credential
 * revalidation, and runs a repeating configuration registration. A local login-start broadcast or
 * an alarm leads to onConfigurationRegistrationStart, which checks the stored next-check time and
 * then asks OmicronConfigRegistration for a result. The result's retry interval is stored and the
 * alarm rearmed, and the campaign action selects which upgrade notification is shown. Shared
 * preferences hold the interval, the next-check time and a serialized force-upgrade message, and
 * these decide what later runs do. The constructor publishes the newest instance through
 * getInstance. The class also reposts notifications after caller-ID lookups, shows join toasts and
 * drives a PTT LED through a device method.
 */
package com.motorola.ptt;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.campaign.CampaignMessagesDAO;
import com.motorola.ptt.download.view.ForceUpgradeActivity;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.event.MissedEvent;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.SerializationUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NotificationBoss implements CallerInfoAsyncQuery.OnQueryCompleteListener {

    private static final int SERVICE_OFFLINE_NOTIFICATION = 0;
    /**
     * Notification IDs. notifyIncallAlertStatus cancels the in-call alert ID, and onQueryComplete
     * never reposts a notification under that ID.
     */
    private static final int PTT_INCALL_ALERT_NOTIFICATION = 3;

    public static final int SERVICE_ONLINE_NOTIFICATION = 1;

    public static final int PTT_INCALL_NOTIFICATION = 2;

    public static final int SERVICE_STAT_CLEAR = 2;
    public static final int SERVICE_STAT_ONLINE = 1;
    public static final int SERVICE_STAT_OFFLINE = 0;

    /**
     * Status codes for notifyIncallAlertStatus; only the CLEAR code changes anything.
     */
    public static final int PTT_INCALL_ALERT_STAT_DISMISS = 4;
    public static final int PTT_INCALL_ALERT_STAT_QUEUE = 3;
    public static final int PTT_INCALL_ALERT_STAT_CLEAR = 5;

    /**
     * Result codes for showJoiningTalkgroupMessage; any other value shows no toast.
     */
    public static final int JOINING_FAILED = 0;
    public static final int JOINING_SUCCESSFUL = 1;

    protected static final String TAG = "NotificationBoss";

    /**
     * The constructor registers this receiver with the local broadcast manager and destroy
     * unregisters it, so only in-process sends of the login-start action reach it.
     */
    final BroadcastReceiver mReceiver = new InnerBroadcastReceiver();
    private final Context mContext;
    private final NotificationManager mNotificationMgr;

    /**
     * Holds the most recently constructed instance; getInstance returns null until the constructor
     * has run.
     */
    private static NotificationBoss self;
    /**
     * Synchronized so it can be touched from several threads; notifyIncallAlertStatus empties it
     * when the in-call alert is cleared.
     */
    private List<MissedEvent> mMissedEvents;

    /**
     * Values for updatePttLedStatus, passed unchanged to the device method.
     */
    public static final int FLAG_PTT_LED_OFF = 0x00;
    public static final int FLAG_PTT_LED_ALWAYS_ON = 0x01;
    public static final int FLAG_PTT_LED_FAST_BLINK = 0x02;

    /**
     * Each value's number doubles as the NotificationManager ID in notify and cancel, so
     * REVALIDATE_CREDS is always posted and cancelled as ID 203, and posting the same type again
     * replaces the earlier notification.
     */
    public enum NotificationType {
        CONFIG_REG_SW_UPGRADE_INFO(200),
        CONFIG_REG_SW_UPGRADE_WARN(201),
        CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE(202),
        REVALIDATE_CREDS(203);

        private final int value;

        NotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    NotificationBoss(Context context) {
        self = this;

        mContext = context;
        mNotificationMgr = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("motorola.intent.ACTION_LOGIN_WILL_START");

        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);

        mMissedEvents = Collections.synchronizedList(new ArrayList<MissedEvent>());

        HandlerThread thread = new HandlerThread("NotificationHandler");
        thread.start();
    }

    /**
     * On login start this runs configuration registration at once through
     * initConfigRegistration(false) instead of waiting for the alarm.
     */
    class InnerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action != null) {
                // When the action has no dot, lastIndexOf gives -1 and substring(0) logs the whole
                // action; otherwise only the last segment is logged, e.g. ACTION_LOGIN_WILL_START.
                int idx = action.lastIndexOf(".");
                OLog.v(TAG, "onReceive: " + action.substring(idx + 1));
                switch (action) {
                    case "motorola.intent.ACTION_LOGIN_WILL_START": {
                        OLog.v(TAG, "onReceive, ACTION_LOGIN_WILL_START");
                        initConfigRegistration(false);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Undoes the constructor's receiver registration; self is not cleared, so getInstance still
     * returns this instance afterwards.
     */
    public void destroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    /**
     * Bundles what onQueryComplete needs to rebuild a notification; each completed lookup sets a
     * new title, text and intent on the same builder before it is built again.
     */
    private static class Cookie {

        final Object contentIntent, title, notificationId;
        final NotificationCompat.Builder builder;

        Cookie(Object contentIntent, Object title, Object notificationId, NotificationCompat.Builder builder) {
            this.contentIntent = contentIntent;
            this.title = title;
            this.notificationId = notificationId;
            this.builder = builder;
        }
    }

    /**
     * Returns without posting when the app is disabled. Otherwise it picks the title, text, icon
     * and ongoing flag by type. The three upgrade types are ongoing, so the user cannot swipe them
     * away; REVALIDATE_CREDS is not.
     */
    public void notify(NotificationType type, Intent intent) {
        int msgID;
        CharSequence contentText2;
        String title2;
        boolean ongoing = false;
        PendingIntent contentIntent;
        int id;

        if (!MainApp.isAppEnabled(mContext)) {
            return;
        }

        switch (type) {
            case CONFIG_REG_SW_UPGRADE_INFO:
                title2 = mContext.getString(R.string.notif_sw_update_info_title);
                contentText2 = mContext.getString(R.string.notif_sw_update_info_desc);
                msgID = NotificationType.CONFIG_REG_SW_UPGRADE_INFO.getValue();
                id = R.drawable.ic_notif_campaign_info;
                ongoing = true;
                break;
            case CONFIG_REG_SW_UPGRADE_WARN:
                title2 = mContext.getString(R.string.notif_sw_update_warn_title);
                contentText2 = mContext.getString(R.string.notif_sw_update_warn_desc);
                msgID = NotificationType.CONFIG_REG_SW_UPGRADE_WARN.getValue();
                id = R.drawable.ic_notif_campaign_warning;
                ongoing = true;
                break;
            case CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE:
                title2 = mContext.getString(R.string.notif_sw_update_warn_title);
                contentText2 = mContext.getString(R.string.notif_sw_update_warn_desc);
                msgID = NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE.getValue();
                id = R.drawable.ic_notif_campaign_warning;
                ongoing = true;
                break;
            case REVALIDATE_CREDS:
                title2 = mContext.getString(R.string.invalidated_account, mContext.getString(R.string.app_name));
                contentText2 = mContext.getText(R.string.invalidated_account_subtext);
                msgID = NotificationType.REVALIDATE_CREDS.getValue();
                id = R.drawable.ic_notif_error;
                break;
            default: {
                OLog.e(TAG, "notify, unknown notification type = " + type);
                return;
            }
        }

        // A non-empty title in the intent's campaign message replaces the default title; a missing
        // message or an empty title keeps the default.
        if (intent != null) {
            CampaignMessage campaignMessage = (CampaignMessage)intent.getSerializableExtra("campaign_message");

            if (campaignMessage != null) {
                String campaignTitle = campaignMessage.getTitle();
                if (!TextUtils.isEmpty(campaignTitle)) {
                    title2 = campaignTitle;
                }
            }

            // With request code 0 and FLAG_UPDATE_CURRENT, intents that match by filter share one
            // PendingIntent. The extras from the latest call replace the ones already held by
            // earlier notifications.
            contentIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // With no content intent, tapping the notification opens nothing.
            contentIntent = null;
        }

        // On Android 8 and later the channel "channel_information_id" must already exist, or the
        // notification is not displayed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "channel_information_id");

        builder.setContentTitle(title2);
        builder.setContentText(contentText2)
                .setSmallIcon(id)
                .setContentIntent(contentIntent);

        builder.setOngoing(ongoing);

        builder.setColor(ContextCompat.getColor(mContext, R.color.theme_color));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(msgID, builder.build());
        }
    }

    /**
     * Maps each type to the same ID that notify uses. Cancelling a type that is not showing does
     * nothing.
     */
    public void cancel(NotificationType type) {

        // Each case either overwrites this value or returns, so -1 never reaches the
        // NotificationManager.
        int msgID = -1;

        switch (type) {
            case CONFIG_REG_SW_UPGRADE_INFO:
                msgID = NotificationType.CONFIG_REG_SW_UPGRADE_INFO.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_WARN:
                msgID = NotificationType.CONFIG_REG_SW_UPGRADE_WARN.getValue();
                break;
            case CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE:
                msgID = NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE.getValue();
                break;
            case REVALIDATE_CREDS:
                msgID = NotificationType.REVALIDATE_CREDS.getValue();
                break;
            default: {
                OLog.e(TAG, "cancel, unknown notification type = " + type);
                return;
            }
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(msgID);
        }
    }

    /**
     * DISMISS and QUEUE are accepted but do nothing. CLEAR removes the in-call alert notification
     * and forgets all missed events. Unknown codes are ignored.
     */
    public void notifyIncallAlertStatus(int status, String contact) {
        switch (status) {
            case PTT_INCALL_ALERT_STAT_DISMISS:
                break;
            case PTT_INCALL_ALERT_STAT_QUEUE:
                break;
            case PTT_INCALL_ALERT_STAT_CLEAR:
                mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
                mMissedEvents.clear();
                break;
        }
    }

    /**
     * When registration is not due, this does nothing and arms no alarm.
     */
    public void checkConfigRegistrationStatus() {

        OLog.d(TAG, "checkConfigRegistrationStatus, can do ConfigReg: " + doOmicronConfigRegistrationToday());

        if (doOmicronConfigRegistrationToday()) {
            initConfigRegistration(false);
        }
    }

    /**
     * The PendingIntent has the same action, target class and request code 0 as the one in
     * cancelConfigRegistration, so am.cancel removes any pending alarm first and at most one stays
     * scheduled. With restarting set, an exact ELAPSED_REALTIME alarm fires after the stored
     * interval, e.g. 86,400,000 ms with the default. Otherwise registration runs immediately. If
     * AlarmManager is unavailable, neither happens.
     */
    public void initConfigRegistration(boolean restarting) {

        Intent intent = new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION");
        intent.setClass(mContext, MainReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(sender);

            if (restarting) {
                OLog.d(TAG,"initConfigRegistration, started alarm: " + getConfigRegInterval());
                am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + getConfigRegInterval(), sender);
            } else {
                OLog.d(TAG,"initConfigRegistration, calling directly");
                onConfigurationRegistrationStart();
            }
        }
    }

    /**
     * A non-empty activation error stops here without rearming the alarm, which ends the alarm
     * chain until something calls initConfigRegistration again.
     */
    public void onConfigurationRegistrationStart() {

        if (!MainApp.getOmegaActivationError().equals("")) {
            return;
        }

        OLog.d(TAG, "onConfigurationRegistrationStart, can do ConfigReg: " + doOmicronConfigRegistrationToday());

        // When the check is not yet due, the alarm is rearmed for another interval; this keeps the
        // chain going.
        if (!doOmicronConfigRegistrationToday()) {
            initConfigRegistration(true);
            return;
        }

        Context context = this.mContext;

        // Removes any upgrade notification before the request is sent, so none from the last
        // result stays visible while waiting.
        cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
        cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
        cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);

        OmicronConfigRegistration ocReg = OmicronConfigRegistration.getInstance();
        ocReg.configurationRegistrationStart(new OmicronConfigRegistration.ResultListener() {
            @Override
            public void onResult(OmicronConfigRegistrationResult result) {
                String action;
                OLog.d(TAG, "retry interval is " + result.getRetryInterval());
                // The retry interval is in minutes and is converted to ms, e.g. 1440 becomes
                // 86,400,000. It is stored before the rearm so the new alarm uses it;
                // setConfigRegInterval may also advance the next-check time.
                setConfigRegInterval(Long.toString(result.getRetryInterval() * 60L * 1000L));
                initConfigRegistration(true);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The key is present only after an earlier FORCE_UPGRADE stored its message, so it
                // marks an upgrade that is still being forced.
                boolean wasForceInstruction = sp.contains("preference_config_reg_force_instruction");
                CampaignMessage campaignMessage = result.getCampaignMessage();
                CampaignMessagesDAO campaignMessagesDAO = new CampaignMessagesDAO();
                boolean hasCampaign = campaignMessagesDAO.hasCampaign(mContext, campaignMessage.getMessageId());
                SharedPreferences.Editor editor = null;

                // A null action ends handling without changing notifications, but the interval and
                // alarm above are already updated.
                action = campaignMessage.getAction();
                if (action == null) {
                    return;
                }

                // A message ID seen before is dropped unless an upgrade is still being forced or
                // the action is FORCE_UPGRADE. A repeated FORCE_UPGRADE therefore notifies again
                // and opens settings again.
                if (hasCampaign && !wasForceInstruction && !action.equals("FORCE_UPGRADE")) {
                    OLog.d(TAG, "Discarding repeated campaign message. ID: " + campaignMessage.getMessageId());
                    return;
                }

                editor = sp.edit();

             // Any action string other than the four handled below changes nothing.
             switch (action) {
                // Leaves forced-upgrade mode by removing the stored message and re-enabling NDM,
                // then removes all three upgrade notifications.
                case "NOACTION":
                {
                    if (wasForceInstruction) {
                        editor.remove("preference_config_reg_force_instruction");
                        editor.apply();

                        if (!NdmAccount.getNdmEnabled()) {
                            NdmAccount.setNdmEnabled(true);
                        }
                    }

                    cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                    cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                    cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                    break;
                }
                case "INFO":
                case "WARN":
                case "FORCE_UPGRADE":
                {
                    // Becomes the notification's tap target; notify reads the campaign message
                    // from it to override the title.
                    Intent intent = new Intent(context, ForceUpgradeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("campaign_message", campaignMessage);

                    switch (action) {
                        case "INFO":
                        {
                            // Same exit from forced-upgrade mode as NOACTION. The other two
                            // upgrade notifications are then cancelled, so only one upgrade
                            // notification shows.
                            if (wasForceInstruction) {
                                editor.remove("preference_config_reg_force_instruction");
                                editor.apply();

                                if (!NdmAccount.getNdmEnabled()) {
                                    NdmAccount.setNdmEnabled(true);
                                }
                            }

                            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);
                            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);

                            NotificationBoss.this.notify(NotificationType.CONFIG_REG_SW_UPGRADE_INFO, intent);
                            break;
                        }
                        case "WARN":
                        {
                            if (wasForceInstruction) {
                                editor.remove("preference_config_reg_force_instruction");
                                editor.apply();

                                if (!NdmAccount.getNdmEnabled()) {
                                    NdmAccount.setNdmEnabled(true);
                                }
                            }

                            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE);
                            NotificationBoss.this.notify(NotificationType.CONFIG_REG_SW_UPGRADE_WARN, intent);

                            break;
                        }
                        case "FORCE_UPGRADE":
                        {
                            // If serialization throws, the key is not written, so the next result
                            // does not see a forced upgrade and NDM is not re-enabled
                            // automatically.
                            try {
                                editor.putString("preference_config_reg_force_instruction",
                                        SerializationUtils.toString(campaignMessage));
                                editor.apply();
                            } catch(IOException ex) {
                                OLog.e(TAG, "Unable to store force upgrade message information", ex);
                            }

                            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_INFO);
                            cancel(NotificationType.CONFIG_REG_SW_UPGRADE_WARN);

                            NotificationBoss.this.notify(NotificationType.CONFIG_REG_SW_UPGRADE_FORCE_UPGRADE, intent);

                            // NDM stays disabled until a later NOACTION, INFO or WARN finds the
                            // stored message and re-enables it.
                            NdmAccount.setNdmEnabled(false); // Disable NDM

                            // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity.
                            intent = new Intent(mContext, SettingsActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            mContext.startActivity(intent);
                            break;
                        }
                    }
                    break;
                }
             }
            }
        });
    }

    /**
     * The stored date is a future next-check time in ms, written by setConfigRegInterval as now
     * plus interval. after() therefore returns true once that time has passed.
     */
    boolean doOmicronConfigRegistrationToday() {

        String lastCheckDate = PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("preference_last_config_reg_check_date", "");
        String isConfigRegInitialComplete = PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("preference_config_reg_initial_complete", "");
        // The non-short-circuit & calls getCurrentNdmAccount even when NDM is disabled.
        Boolean ndmRegistered = NdmAccount.getNdmEnabled() & NdmAccount.getCurrentNdmAccount() != null;

        OLog.i(TAG, "doOmicronConfigRegistrationToday - NdmEnabled: " + ndmRegistered);

        // By Java precedence this is (registered and initial-complete unset) or no date stored;
        // either case makes registration due at once.
        if (ndmRegistered && isConfigRegInitialComplete.equals("") || lastCheckDate.isEmpty()) {
            return true;
        }

        final Date currentDate = new Date(System.currentTimeMillis());
        // A stored value that is not a decimal long makes parseLong throw NumberFormatException.
        final Date lastDate = new Date(Long.parseLong(lastCheckDate));

        return currentDate.after(lastDate);
    }

    /**
     * Removes only the pending alarm, found through the matching PendingIntent. The stored
     * interval and next-check time are kept, so a later login broadcast or check can restart the
     * chain.
     */
    public void cancelConfigRegistration() {

        OLog.d(TAG,  "cancelConfigRegistration procedure");

        Intent intent = new Intent("com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION");
        intent.setClass(mContext, MainReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(sender);
        }
    }

    /**
     * interval is in ms as a decimal string; a non-numeric value makes parseLong throw before
     * anything is stored.
     */
    public void setConfigRegInterval(String interval) {

        OLog.d(TAG,  "setConfigRegInterval setting to: " + interval);

        String initialComplete = PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("preference_config_reg_initial_complete", "");
        // Despite the name, this is a future time: interval "3600000" stored at time t gives t +
        // 3,600,000.
        Long now = System.currentTimeMillis() + Long.parseLong(interval);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sp.edit();

        edit.putString("preference_config_reg_check_frequency", interval);
        // While NDM is registered and the initial run is not marked "true", the next-check time is
        // not advanced. doOmicronConfigRegistrationToday then keeps reporting registration as due.
        if (!(NdmAccount.getNdmEnabled() & NdmAccount.getCurrentNdmAccount() != null) || initialComplete.equals("true")) {
            edit.putString("preference_last_config_reg_check_date", Long.toString(now));
        }

        edit.apply();
    }

    /**
     * With no stored value this falls back to 86,400,000 ms, one day.
     */
    public long getConfigRegInterval() {
        String interval = PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("preference_config_reg_check_frequency", String.valueOf(86400000L));

        return Long.parseLong(interval);
    }

    /**
     * Drops the result when there is no caller info or name, no cookie, the in-call alert ID, no
     * dispatch, or an idle dispatch. Otherwise it rebuilds the notification with the caller name
     * as text and reposts it under the same ID, replacing it.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {

        if (ci == null) {
            return;
        }

        if (TextUtils.isEmpty(ci.name)) {
            return;
        }

        // The cookie must be a Cookie holding the PendingIntent in contentIntent, the title in
        // title and the Integer notification ID in notificationId; any other type causes a
        // ClassCastException.
        final Cookie cooky = (Cookie) cookie;
        if (cooky == null) {
            return;
        }

        // The unboxing cast throws NullPointerException if notificationId is null.
        if ((Integer)cooky.notificationId == PTT_INCALL_ALERT_NOTIFICATION) {
            return;
        }

        Dispatch dispatch = MainApp.getInstance().ipDispatch;
        if (dispatch == null) {
            return;
        }

        if (dispatch.getDispatchState() == Dispatch.DispatchState.IDLE) {
            return;
        }

        cooky.builder.setContentTitle((CharSequence)cooky.title);
        cooky.builder.setContentText(ci.name);
        cooky.builder.setContentIntent((PendingIntent)cooky.contentIntent);

        NotificationManager manager = mNotificationMgr;
        if (manager != null) {
            manager.notify((Integer) cooky.notificationId, cooky.builder.build());
        }
    }

    /**
     * Returns the last constructed instance, or null if none has been constructed.
     */
    public static NotificationBoss getInstance() {
        return self;
    }

    /**
     * Shows a short toast centered on screen for JOINING_FAILED or JOINING_SUCCESSFUL; any other
     * value shows nothing.
     */
    public void showJoiningTalkgroupMessage(int result) {

        Context context = this.mContext;
        Toast tg;

        switch (result) {
            case JOINING_FAILED: {
                tg = Toast.makeText(context, context.getString(R.string.msg_unable_to_join), Toast.LENGTH_SHORT);
                break;
            }
            case JOINING_SUCCESSFUL: {
                tg = Toast.makeText(context, context.getString(R.string.msg_successfully_joined), Toast.LENGTH_SHORT);
                break;
            }
            default: {
                tg = null;
                break;
            }
        }

        if (tg == null) {
            return;
        }

        tg.setGravity(Gravity.CENTER, 0, 0);
        tg.show();
    }

    /**
     * flags should be one of the FLAG_PTT_LED values. Any exception, such as the method not
     * existing or the call failing, is logged at info level and ignored, so devices without the
     * LED run unchanged.
     */
    public void updatePttLedStatus(int flags) {
        try {
            // Device-specific NotificationManager method, looked up reflectively
            Class<?> aClass = Class.forName(NotificationManager.class.getName());
            Method m = aClass.getMethod("updatePttLightMode", int.class);

            // The method is invoked on the system NotificationManager, which is passed as the
            // receiver.
            m.invoke((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE), flags);

            OLog.v(TAG, "updatePttLedStatus, mode = " + flags);
        } catch (Exception e) {
            OLog.i(TAG, "updatePttLedStatus, PTT led backlight not available on this device");
        }
    }
}
