/*
 * Runs a background thread that restarts the app when either of two RIL components stops updating
 * its watchdog timestamp, or periodically when the app sits idle in the background. Each pass of
 * run sleeps, then reads both timestamps against SystemClock.elapsedRealtime(), then checks the
 * periodic-restart preferences. checkWatchDog interrupts the sleep so a pass runs at once.
 * stabSelfWithSword schedules a restart broadcast through AlarmManager and then kills the current
 * process.
 */
package com.motorola.ptt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.PttUtils;

public class WatchDogTask extends Thread {
    private static final String TAG = "WatchDogTask";

    /**
     * SLEEP_TIME comes to 15 000 ms, 5 s above the 10 000 ms hang limit; RESTART_APP_DELAY reuses
     * the 10 000 ms value as the alarm delay.
     */
    private static final long MAX_WATCH_DOG_TIME = 10 * 1000;
    private static final long SLEEP_TIME = MAX_WATCH_DOG_TIME + 5 * 1000;
    private static final long RESTART_APP_DELAY = MAX_WATCH_DOG_TIME;
    /**
     * Default periodic-restart interval, 7 200 000 ms, used when the preference is absent or
     * negative.
     */
    public static final int SELFKILL_TIMEOUT = 2 * 60 * 60 * 1000;

    private final Context mContext;
    private final XmppRil mXmppRil;
    private final NdmRil mNdmRil;

    /**
     * Set by the constructor; createInstance reads it to refuse a second watchdog, and
     * checkWatchDog reads it to reach the running thread.
     */
    private static WatchDogTask instance;

    private WatchDogTask(Context context, XmppRil mXmppRil, NdmRil mNdmRil) {
        this.mContext = context;
        this.mXmppRil = mXmppRil;
        this.mNdmRil = mNdmRil;
        setName(TAG);
        instance = this;
    }

    /**
     * Returns the existing watchdog if one was already built, ignoring the new arguments; creation
     * does not start the thread.
     */
    public static WatchDogTask createInstance(Context context, XmppRil xmppRil, NdmRil ndmRil) {
        if (instance != null) {
            OLog.e(TAG, "watchdog already exists, returning existing instance");
            return instance;
        }

        return new WatchDogTask(context, xmppRil, ndmRil);
    }

    /**
     * Interrupting cuts the 15 s sleep short, so run performs its checks right away; before any
     * instance exists this does nothing.
     */
    public static void checkWatchDog() {
        if (instance != null) {
          instance.interrupt();
        }
    }

    @Override
    public void run() {
        // The loop has no break; it ends when stabSelfWithSword kills the process.
        for(;;) {
            try {
                sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                // DO NOTHING
            }

            final long currentTimestamp = SystemClock.elapsedRealtime();

            final long xmppLastReportedTimestamp = mXmppRil.getWatchDogTimestamp();
            // A zero timestamp counts as not yet reported and never trips the check. Example:
            // reported at 100 000, now 112 000, the gap of 12 000 exceeds 10 000 and the app
            // restarts. NdmRil is read only when XmppRil passed.
            if (xmppLastReportedTimestamp != 0 &&
                    currentTimestamp - xmppLastReportedTimestamp > MAX_WATCH_DOG_TIME) {
                OLog.e(TAG, "XmppRil WatchDog Timeout, force app to restart");
                stabSelfWithSword();
            } else {
                final long ndmLastReportedTimestamp = mNdmRil.getWatchDogTimestamp();
                if (ndmLastReportedTimestamp != 0 &&
                        currentTimestamp - ndmLastReportedTimestamp > MAX_WATCH_DOG_TIME) {
                    OLog.e(TAG, "NdmRil WatchDog Timeout, force app to restart");
                    stabSelfWithSword();
                }
            }

            // if there's a Dispatch Call or a Backup operation active, or the app is in the foreground, do not do anything
            if (!PttUtils.isDispatchCallActive() && !MainApp.getInstance().isAppInForeground()) {
                // Periodic restart applies only on Android P and later, and only while no backup
                // is ongoing.
                if(!MainApp.hasBackupOngoing() && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.P) {
                    long restartTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong
                            ("preference_restart_interval", -1);
                    // A stored 0 disables periodic restart; continue goes straight back to sleep.
                    if (restartTime == 0) {
                        continue;
                    }
                    // Wall-clock time here matches the stored timestamps; WelcomeActivity writes
                    // the last restart time with System.currentTimeMillis().
                    long currentTime = System.currentTimeMillis();
                    long lastSuccessCallTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong
                            ("preference_last_success_call_timestamp", 0);
                    long lastRestartTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong
                            ("preference_last_restart_timestamp", 0);

                /* Restart only if there was neither a successful call nor a restart within the interval */
                    restartTime = (restartTime < 0) ? SELFKILL_TIMEOUT : restartTime;
                    if ((currentTime - lastSuccessCallTime) >= restartTime &&
                            (currentTime - lastRestartTime) >= restartTime) {
                        OLog.e(TAG, "Restarting to avoid binding failure");
                        stabSelfWithSword();
                    }
                }
            }
        }
    }

    /**
     * Schedules a RESTART_APP broadcast to MainReceiver 10 s ahead on the elapsed-realtime clock,
     * then kills its own process, so it does not return.
     */
    private void stabSelfWithSword() {
        Intent intent = new Intent("com.motorola.ptt.RESTART_APP");
        intent.setClass(mContext, MainReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a new alarm replaces a pending one rather than adding a second.
        final PendingIntent pendingRestartApp = PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // setExactAndAllowWhileIdle lets the alarm fire during Doze on M and later; if no
            // AlarmManager is returned, nothing is scheduled but the process is still killed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + RESTART_APP_DELAY, pendingRestartApp);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + RESTART_APP_DELAY, pendingRestartApp);
            }
        }
        // The scheduled alarm restarts the app after the current process is killed
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
