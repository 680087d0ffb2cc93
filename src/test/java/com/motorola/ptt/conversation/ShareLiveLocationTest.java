/*
 * Walks a live location share through its whole life in one test: the share screen is opened for
 * OTHER, a GPS fix is simulated, and the bottom sheet's first duration is chosen and sent.
 * Progress is observed only from outside the app: requests seen by the signalling side, active
 * rows in ConversationEventDAO, posted notifications, a shared preference flag and the scheduled
 * alarms. The end alarm's saved intent is then handed to MainReceiver directly, so the test does
 * not wait for the time to pass. The second half turns the roles round, with OTHER sharing to ME,
 * and covers both an end-location that arrives and one sent while the connection is down, which
 * only the next location request can clear.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.attachment.ui.ShareLocationActivity;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq;
import com.motorola.ptt.model.livelocation.LiveLocation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * ShareLocationActivity (as the attachment options open it) shares the position live for
 * 15 minutes through LiveLocationBottomSheetDialog: the start-location request reaches the
 * signalling stand-in, the share is active, its notification shows, location updates are requested
 * and an alarm for its end is set for MainReceiver; when the alarm fires, MainReceiver ends the
 * share (end-location to the server), and the notification and the updates stop. A share OTHER
 * starts with ME is stored as active until OTHER's end-location ends it, or, when that end-location
 * was missed offline, until the live map's next location request finds the session gone.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLiveLocationTest extends SignedIn {

    @Test
    public void liveShareStartsAndEndsWithItsAlarm() {
        openConversation(OTHER, 0);
        ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class,
                new Intent(app, ShareLocationActivity.class).putExtra("address", OTHER)).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-22.9068);
        here.setLongitude(-43.1729);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Drains the main looper so the simulated fix is delivered before the share button is
        // used.
        idle();

        share.findViewById(R.id.button_share_live_location).performClick();
        idle();
        // The idle above lets the transaction that shows the sheet complete, so the lookup by its
        // tag finds it.
        DialogFragment sheet = (DialogFragment) share.getSupportFragmentManager().findFragmentByTag(
                "LiveLocationBottomSheetDialog");
        sheet.getDialog().findViewById(R.id.live_location_first_option).performClick();
        sheet.getDialog().findViewById(R.id.live_location_send_button).performClick();

        await(() -> signalling.requests().stream().anyMatch(r -> r.contains("<start-location")));
        // Polls until ME has an active live location row, then returns the first one.
        LiveLocation live = awaitValue(() -> {
            List<LiveLocation> active = new ConversationEventDAO().selectActiveLiveLocationsByAddress(ME, app);
            return active.isEmpty() ? null : active.get(0);
        });
        // The sheet's first option gives a duration of 15 minutes.
        assertEquals(15, live.getDuration());
        // the server's start-location answer starts the updates and the notification
        await(() -> sharingNotified() && updatesRequested());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Among all scheduled alarms, picks the one whose pending intent carries the live location
        // time action; alarms without a pending intent are skipped, because their saved intent
        // cannot be read.
        ShadowAlarmManager.ScheduledAlarm end = alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME"
                        .equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .findFirst().orElse(null);
        assertNotNull(end);
        // 14 minutes, 840000 ms, instead of the full 15 leaves a margin for time spent since the
        // alarm was set, while still proving it lies well past the start.
        assertTrue(end.triggerAtTime >= SystemClock.elapsedRealtime() + 14 * 60 * 1000);
        Intent fired = shadowOf(end.operation).getSavedIntent();
        // The alarm names MainReceiver explicitly, so delivering the same intent to it directly
        // matches what the alarm would do.
        assertEquals(MainReceiver.class.getName(), fired.getComponent().getClassName());

        // the share's time is up
        new MainReceiver().onReceive(app, fired);
        // Ending shows in three places that may update at different times, so each is awaited on
        // its own.
        await(() -> signalling.requests().stream().anyMatch(r -> r.contains("end-location")));
        await(() -> new ConversationEventDAO().selectActiveLiveLocationsByAddress(ME, app).isEmpty());
        await(() -> !sharingNotified() && !updatesRequested());

        // a share OTHER starts with ME is stored as active, and its end-location ends it
        String sid = signalling.shareLocation(OTHER, ME, -23.55, -46.63, 600);
        await(() -> !new ConversationEventDAO().selectActiveLiveLocationsByAddress(OTHER, app).isEmpty());
        signalling.endShare(sid, null);
        await(() -> new ConversationEventDAO().selectActiveLiveLocationsByAddress(OTHER, app).isEmpty());

        // a share that ends while ME is offline: the map's next request ends it in the app
        String gone = signalling.shareLocation(OTHER, ME, -23.55, -46.63, 600);
        await(() -> !new ConversationEventDAO().selectActiveLiveLocationsByAddress(OTHER, app).isEmpty());
        // Registers a main-looper handler for live location changes before any location request is
        // sent.
        ril.registerForLiveLocationChanges(new Handler(Looper.getMainLooper()), 1, null);
        askForLocation(gone);
        // Detaching and waiting for the connection to drop means the endShare below happens while
        // ME is offline, so its end-location never reaches the app.
        MainApp.getInstance().detach();
        await(() -> !ril.isConnected());
        signalling.endShare(gone, null);
        // Reconnects and waits for the connection, so the next request can reach the server.
        ril.attachInternal(false);
        await(ril::isConnected);
        askForLocation(gone);
        // Only the request made after the session ended can clear the stored share.
        await(() -> new ConversationEventDAO().selectActiveLiveLocationsByAddress(OTHER, app).isEmpty());
    }

    /** As the live map asks each tick, and waits for the answer. */
    private void askForLocation(String sid) {
        // The count is taken before sending, so the wait below needs a request newer than all
        // earlier ones; without it, a previous request would satisfy the wait at once.
        long answered = signalling.requests().stream().filter(r -> r.contains("<target-location-request")).count();
        TargetLocationRequestIq request = new TargetLocationRequestIq();
        request.setSessionId(sid);
        ril.sendTargetLocationRequestIq(request);
        await(() -> signalling.requests().stream().filter(r -> r.contains("<target-location-request")).count() > answered);
    }

    private boolean sharingNotified() {
        // Matches on the live location notification's title, so any notification with that title
        // counts.
        String title = app.getString(R.string.notification_live_location_title);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream()
                .anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE)));
    }

    /** What MainService records as it asks for (and stops) the fused location updates. */
    private boolean updatesRequested() {
        // Reads false when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("preference_location_live_enabled", false);
    }
}
