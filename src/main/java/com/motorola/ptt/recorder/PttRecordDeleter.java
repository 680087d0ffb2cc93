/*
 * Schedules a daily wake-up alarm aimed at this receiver, and on each delivery asks ContentManager
 * to delete outdated PTT records. adjustAlarm reads the same record preference that gates
 * recording: a positive value sets the repeating alarm, while zero or below cancels it. Whenever
 * the AlarmManager is available, a background thread also runs one cleanup right away, whichever
 * branch was taken. onReceive performs the same cleanup each time the alarm fires.
 */
package com.motorola.ptt.recorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.motorola.ptt.call.CallUtils;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Clears outdated PTT records.
 */
public final class PttRecordDeleter extends BroadcastReceiver {

    private static final String TAG = PttRecordDeleter.class.getSimpleName();
    private static final long ALARM_INTERVAL = DateUtils.DAY_IN_MILLIS;

    public static void adjustAlarm(Context ctx) {
        adjustAlarm(ctx, PreferenceManager.getDefaultSharedPreferences(ctx).getLong(
                "preference_record_ptt", CallUtils.RECORD_DEFAULT_VALUE));
    }

    public static void adjustAlarm(final Context ctx, long interval) {
        AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // Only the sign of interval is used; the repeat period is always ALARM_INTERVAL, one day.
        boolean enablePeriodChecks = interval > 0;
        if (am != null) {
            Intent i = new Intent(ctx, PttRecordDeleter.class);
            // The same Intent and request code 1 give a matching PendingIntent on every call, so
            // cancel removes the alarm that an earlier call set.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
            if (enablePeriodChecks) {
                // First trigger is one day from now, then roughly daily; RTC_WAKEUP wakes the
                // device to deliver it.
                am.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + ALARM_INTERVAL,
                        ALARM_INTERVAL,
                        pi);
            } else {
                am.cancel(pi);
            }
            new Thread(new Runnable() {
                // The thread keeps the application context instead of ctx for as long as it runs.
                private final Context mAppContext = ctx.getApplicationContext();

                @Override
                public void run() {
                    PttRecordDeleter.clearOutdatedPttRecords(mAppContext);
                }

            }).start();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
       clearOutdatedPttRecords(context);
    }

    private static void clearOutdatedPttRecords(Context context) {
        ContentManager cm = ContentManager.getInstance();
        // Cleanup is skipped when no ContentManager instance is available.
        if (cm != null) {
            OLog.v(TAG, "Deleting outdated PTT records.");
            cm.clearOutdatedPttRecords(context);
        }
    }
}
