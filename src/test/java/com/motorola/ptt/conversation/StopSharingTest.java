/*
 * Starts a live share directly through ContentManager, then stops it from
 * SharingLocationListActivity and checks every trace the share left. The share counts as running
 * once a start-location request is seen and exactly one alarm with the live location time action
 * is scheduled. The list must show one row before "stop all" is tapped, and the confirmation
 * dialog's positive button then carries out the stop. Afterwards the test expects an end-location
 * request, no active row for ME, no such alarm, an empty adapter and the empty-list text shown.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.view.livelocation.SharingLocationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * With a live share running (as ShareLocationActivity starts it), SharingLocationListActivity
 * lists it; "stop all" and its confirmation end it: end-location goes to the signalling
 * stand-in, its end alarm is cancelled and the list is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class StopSharingTest extends SignedIn {

    @Test
    public void stopAllEndsTheShares() {
        ContentManager.getInstance().sendLiveLocation(OTHER, ME, new LiveLocation(-22.9, -43.2,
                System.currentTimeMillis(), 60, "session-1"));
        await(() -> signalling.requests().stream().anyMatch(r -> r.contains("<start-location")));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Exactly one: a second alarm for the same share would also fail this check.
        await(() -> liveAlarms(alarms) == 1);

        SharingLocationListActivity list = Robolectric.buildActivity(SharingLocationListActivity.class,
                new Intent(app, SharingLocationListActivity.class)).setup().get();
        RecyclerView shares = list.findViewById(R.id.recyclerView_active_live_locations);
        // The adapter can still be unset right after setup, so it is null-checked on every poll.
        await(() -> shares.getAdapter() != null && shares.getAdapter().getItemCount() == 1);
        list.findViewById(R.id.btn_stop_all_live_locations).performClick();
        AlertDialog confirm = awaitValue(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> signalling.requests().stream().anyMatch(r -> r.contains("end-location")));
        await(() -> new ConversationEventDAO().selectActiveLiveLocationsByAddress(ME, app).isEmpty());
        // Zero shows the end alarm was cancelled, not merely left to fire later.
        assertEquals(0, liveAlarms(alarms));
        assertEquals(0, shares.getAdapter().getItemCount());
        assertTrue(list.findViewById(R.id.textView_no_active_live_location).getVisibility() == View.VISIBLE);
    }

    private static long liveAlarms(AlarmManager alarms) {
        // Alarms without a pending intent are skipped before their saved intent is read.
        return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null
                && "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME".equals(
                        shadowOf(a.operation).getSavedIntent().getAction())).count();
    }
}
