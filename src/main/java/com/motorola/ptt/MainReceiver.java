/*
 * Reacts to system and app broadcasts by switching on the action string and passing each to the
 * matching part of the app. Restart and boot start MainService, record a restart timestamp and
 * restore the service-enabled preference after an upgrade. Shutdown clears an upgrade marker, and
 * media events refresh the storage path. Roaming, talkgroup, call-alert and registration actions
 * go to singletons, and each is skipped when its singleton is missing. An expired live-location
 * timer ends that sharing session. No state is kept between broadcasts.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.conversation.location.ui.LocationUtils;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenServiceStateTracker;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.view.livelocation.SharingLocationListActivity;

public class MainReceiver extends BroadcastReceiver
{
    private static final String TAG = "MainReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // A null or empty action has nothing to match, so the broadcast is dropped.
        if (action == null || "".equals(action))
        {
            return;
        }

        switch (action)
        {
            case "com.motorola.ptt.RESTART_APP":
            {
                OLog.w(TAG, "ACTION_RESTART_APP");

                // The service is started before the preferences are written.
                context.startService(new Intent(context, MainService.class));

                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context);

                if (preferences != null)
                {
                    preferences
                            .edit()
                            .putLong("preference_last_restart_timestamp",
                                    System.currentTimeMillis())
                            .apply();
                }

                // If an upgrade recorded that the service was enabled, service_enabled is set true
                // and the marker removed, so the restore happens once. A false or missing marker
                // changes nothing.
                if (preferences != null
                        && preferences.getBoolean(
                                "preference_upgrade_was_service_enabled",
                                false))
                {
                    preferences
                            .edit()
                            .putBoolean("service_enabled", true)
                            .apply();

                    preferences
                            .edit()
                            .remove("preference_upgrade_was_service_enabled")
                            .apply();
                }

                break;
            }

            // Does the same work as the restart case, and also clears
            // preference_vol_boost_warning, which only this case touches.
            case Intent.ACTION_BOOT_COMPLETED:
            {
                OLog.w(TAG, "ACTION_BOOT_COMPLETED");

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                preferences
                        .edit()
                        .remove("preference_vol_boost_warning")
                        .apply();

                context.startService(new Intent(context, MainService.class));

                preferences
                        .edit()
                        .putLong("preference_last_restart_timestamp",
                                System.currentTimeMillis())
                        .apply();

                if (preferences.getBoolean(
                        "preference_upgrade_was_service_enabled",
                        false))
                {
                    preferences
                            .edit()
                            .putBoolean("service_enabled", true)
                            .apply();

                    preferences
                            .edit()
                            .remove("preference_upgrade_was_service_enabled")
                            .apply();
                }

                break;
            }
            // This case has no braces, so notificationBoss is declared in the switch's scope; the
            // config registration case below assigns to it rather than declaring it. Adding braces
            // here or moving the declaration breaks that case.
            case "com.motorola.ptt.ACTION_CALL_ALERT_CLEAR":
                NotificationBoss notificationBoss = NotificationBoss.getInstance();
                if (notificationBoss != null)
                {
                    OLog.v(TAG, "onReceive, INTENT_ACTION_CALL_ALERT_CLEAR");
                    notificationBoss.notifyIncallAlertStatus(NotificationBoss.PTT_INCALL_ALERT_STAT_CLEAR, null);
                }
                break;

            case Intent.ACTION_SHUTDOWN:
                // Also declared in the switch's scope. That is why the live-location case names
                // its preferences _preferences; the restart and boot cases are braced, so theirs
                // do not clash.
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context);

                if (preferences != null)
                {
                    preferences.edit()
                        .remove("preference_upgrade_completed")
                        .apply();
                }
                break;

            // Any of these five storage events recomputes the storage path the same way.
            case Intent.ACTION_MEDIA_MOUNTED:
            case Intent.ACTION_MEDIA_UNMOUNTED:
            case Intent.ACTION_MEDIA_EJECT:
            case Intent.ACTION_MEDIA_REMOVED:
            case Intent.ACTION_MEDIA_BAD_REMOVAL:
                DeviceProfile.setStoragePath();
                break;

            case "com.motorola.ptt.data_roaming_off_action":
            {
                // The tracker may be absent; the action is then ignored.
                final IdenServiceStateTracker services =
                        IdenServiceStateTracker.getInstance();
                if (services != null)
                {
                    services.setDataRoamingState(false);
                }
                break;
            }

            case "com.motorola.ptt.data_roaming_on_action":
            {
                final IdenServiceStateTracker services =
                        IdenServiceStateTracker.getInstance();
                if (services != null)
                {
                    services.setDataRoamingState(true);
                }
                break;
            }

            case "com.motorola.ptt.JOIN_TALKGROUP":
            {
                // Each missing piece ends handling early with no effect: the extra, its value, the
                // app instance or the service binder.
                if (!intent.hasExtra("address")) return;

                String address = intent.getStringExtra("address");
                if (address == null) return;

                MainApp instance = MainApp.getInstance();
                if (instance == null) return;

                MainService.MainServiceBinder service = instance.getMainServiceBinder();
                if (service == null) return;

                service.joinGroup(address);

                break;
            }
            case "com.motorola.ptt.ACTION_START_CONFIG_REGISTRATION":
            {
                notificationBoss = NotificationBoss.getInstance();
                if(notificationBoss != null)
                {
                    notificationBoss.onConfigurationRegistrationStart();
                }
                break;
            }
            case "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME":
            {

                // A missing extra gives -1. selectLiveLocation then decides, and a null result
                // skips all the steps below.
                int liveLocationId = intent
                    .getIntExtra("live_map_live_location_id", -1);

                OLog.d(TAG, "Time expired to Live Location Id " + liveLocationId);

                LiveLocationDao dao = new LiveLocationDao();
                LiveLocation liveLocation = dao.selectLiveLocation(liveLocationId, context);
                if (liveLocation != null)
                {
                    // The end message is sent first. The cleared session number is then saved, and
                    // updates are stopped through the binder if one is bound.
                    LocationUtils.INSTANCE.sendLiveLocationEndMessage(liveLocation);
                    liveLocation.setSessionNumber(null);
                    dao.updateLiveLocation(liveLocation, context);

                    MainService.MainServiceBinder binder =
                            MainApp.getInstance().getMainServiceBinder();
                    if (binder != null)
                    {
                        binder.unregisterLiveLocationUpdates(false);
                    }
                    // Set after updateLiveLocation, so the -1 duration is not written by that
                    // call. It reaches only the object passed to notifySelfLocationChanges.
                    liveLocation.setDuration(-1);

                    XmppRil ril = (XmppRil) ((IdenDispatchPhone) MainApp
                        .getInstance().getIpDispatch())
                        .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);

                        ril.notifySelfLocationChanges(liveLocation);

                    SharedPreferences _preferences = PreferenceManager.getDefaultSharedPreferences
                        (context);
                    // The sharing list is recreated only while the preference says it is open, so
                    // it shows the ended session.
                    if (_preferences
                        .getBoolean("preference_is_sharing_location_list_opened",
                            false))
                    {
                        SharingLocationListActivity.Companion.getInstance().recreate();
                    }
                }
                break;
            }
        }
    }
}
