/*
 * Exercises a received call alert without a server. The alert notification is posted straight
 * through AlertNotificationManager. Its content and action intents, as recorded by Robolectric,
 * are replayed by hand into AlertIntentService or CallAlertReceiver. The tests check the open and
 * dismiss paths, that the tone's timeout leaves the alert in place while the later alert timeout
 * removes it, and that the dismiss broadcast closes both the notification and the alert screen.
 * After each step the main looper is idled so that posted work runs before the assertions.
 */
package com.motorola.ptt.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import com.motorola.ptt.AlertIntentService;
import com.motorola.ptt.CallAlertBackgroundActivity;
import com.motorola.ptt.CallAlertReceiver;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.PttTonePlayer;
import org.junit.Before;
import com.motorola.ptt.notification.alert.AlertNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * A received call alert posts its notification (as AlertCallInterface does on Q+); its
 * actions go through AlertIntentService; its timeout alarm reaches CallAlertReceiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class})
public class CallAlertTest {
    // Sender of every alert here, checked again as the address extra of the screen that opens.
    private static final String ADDRESS = "123*45*678";
    // The alert notification is posted under this id, and every NotificationManager lookup uses
    // it.
    private static final int ALERT_NOTIFICATION_ID = 25;

    @Before
    public void setUp() {
        // as MainService does when it starts
        PttTonePlayer.init();
    }

    // Posts the alert for ADDRESS, then polls up to 100 times, sleeping 50 ms and idling the main
    // looper each time, until the notification appears. It returns null if nothing appears after
    // about 5 s (100 × 50 ms).
    private Notification postAlert(Application app) throws InterruptedException {
        AlertNotificationManager.INSTANCE.createNotification(ADDRESS, app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID);
    }

    // Replays a notification action's saved intent into a new AlertIntentService and handles it
    // synchronously.
    private void runAction(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        Robolectric.buildIntentService(AlertIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void alertNotificationOpensOrIsDismissed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = postAlert(app);
        assertNotNull(notification);
        // The alert has exactly two actions: index 1 dismisses, and index 0 is the call-back that
        // CallAlertSignallingTest uses.
        assertEquals(2, notification.actions.length);
        // dismiss action
        runAction(notification.actions[1]);
        assertNull(shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID));

        // tapping the notification opens the alert screen and clears the notification
        notification = postAlert(app);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // handleIntent runs synchronously, so the activity it starts is already recorded when the
        // next line reads it.
        Robolectric.buildIntentService(AlertIntentService.class, open).create().handleIntent();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallAlertBackgroundActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ADDRESS, started.getStringExtra("address"));
        assertNull(shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID));
    }

    @Test
    public void alertStaysWhenItsToneTimesOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(postAlert(app));

        // the tone rings for the alert duration (60 s by default); the alert itself lasts 15 minutes
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Cut-off is 61 s from now, one second past the 60 s default tone. Only alarms due within
        // the tone window fire here; the 15-minute alert timeout (900000 ms) stays scheduled.
        long toneEnd = System.currentTimeMillis() + 61000;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= toneEnd) {
                alarms.fireAlarm(alarm);
            }
        }
        // Advances the main looper by 61 s so that delayed messages posted by the fired alarms
        // also run.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertNotNull(shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID));

        // at 15 minutes the alert is dismissed
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID));
    }

    @Test
    public void alertTimeoutClosesTheScreenAndTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(postAlert(app));
        ActivityController<CallAlertBackgroundActivity> screen = Robolectric.buildActivity(
                CallAlertBackgroundActivity.class,
                new Intent(app, CallAlertBackgroundActivity.class).putExtra("address", ADDRESS)).setup();

        // Calls onReceive directly with the dismiss action, with no alarm involved.
        new CallAlertReceiver().onReceive(app, new Intent(CallAlertReceiver.ACTION_DISMISS_INCALL_ALERT)
                .setClass(app, CallAlertReceiver.class));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID));
        // isFinishing shows that the open alert screen was told to close as well.
        assertTrue(screen.get().isFinishing());
    }

    /** Delivers the alarms due by the given time to CallAlertReceiver, as the system would. */
    private static void deliverAlarmsDueBy(Application app, long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // An alarm due exactly at the cut-off counts as due. Its PendingIntent's saved intent
            // goes to a new CallAlertReceiver instead of through fireAlarm.
            if (alarm.triggerAtTime <= time) {
                new CallAlertReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
            }
        }
        // Idles the main looper so work posted by the receiver runs before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The tone stops after its duration (default 60 s); the alert stays up until its own timeout. */
    @Test
    public void alertStaysUpWhenItsToneEnds() {
        Application app = RuntimeEnvironment.getApplication();
        // start is taken before the screen is built, so both cut-offs count from before any alarm
        // was set. They are 60000 ms of tone plus 1 s, and 900000 ms of alert plus 1 s.
        long start = System.currentTimeMillis();
        ActivityController<CallAlertBackgroundActivity> screen = Robolectric.buildActivity(
                CallAlertBackgroundActivity.class,
                new Intent(app, CallAlertBackgroundActivity.class).putExtra("address", ADDRESS)).setup();

        // Runs 61 s of delayed looper work before delivering the alarms due in that window.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        deliverAlarmsDueBy(app, start + 61000);
        // Once the tone window has passed the screen stays open; only delivering the alarms due by
        // 901 s finishes it.
        assertFalse(screen.get().isFinishing());
        deliverAlarmsDueBy(app, start + 901000);
        assertTrue(screen.get().isFinishing());
    }
}
