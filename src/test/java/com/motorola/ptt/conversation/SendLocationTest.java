/*
 * One test taps the location entry and checks that ShareLocationActivity is the activity started.
 * It then builds that activity from the same intent, hands the location manager a GPS fix and
 * presses send. Finally it waits for OTHER's content page to carry both coordinates and for the
 * single Location event to reach Delivered. It also checks the stored latitude and that exactly
 * one POST to /v2/location was made.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.attachment.ui.ShareLocationActivity;
import com.motorola.ptt.conversation.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The attachment options' location entry opens ShareLocationActivity for the
 * conversation; with the device's position known, "send location" posts it to the content
 * server stand-in (v2/location), the recipient gets the page with the coordinates and the event
 * reaches Delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLocationTest extends SignedIn {

    @Test
    public void locationIsPostedAndDelivered() {
        ConversationActivity conversation = openConversation(OTHER, 0).get();
        conversation.findViewById(R.id.attach_button).performClick();
        // Unlike pick in SendAttachmentsTest, this waits only for the fragment, not for its view.
        await(() -> conversation.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_FRAGMENT") != null);
        conversation.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_FRAGMENT").getView()
                .findViewById(R.id.location).performClick();
        // A plain start, not one for a result, so getNextStartedActivity is used.
        Intent started = shadowOf(conversation).getNextStartedActivity();
        assertEquals(ShareLocationActivity.class.getName(), started.getComponent().getClassName());

        // Building from the started intent keeps the extras the conversation put on it.
        ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class, started).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-23.5505);
        here.setLongitude(-46.6333);
        // A new Location has time 0, so the fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager passes the fix on, and idle lets the screen handle it before
        // send is pressed.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        share.findViewById(R.id.button_send_location).performClick();

        await(() -> signalling.received(OTHER).stream().anyMatch(s -> s.contains("content-page")
                && s.contains("-23.5505") && s.contains("-46.6333")));
        awaitStatus(ConversationEvent.EventType.Location, EventStatus.Status.Delivered);
        LocationInfo sent = onlyEvent(ConversationEvent.EventType.Location).getLocation();
        // The tolerance is 1e-9, so the stored latitude must match the simulated value almost
        // exactly.
        assertEquals(-23.5505, sent.getLatitude(), 1e-9);
        assertEquals(1, http.server().requests().stream().filter(r -> r.startsWith("POST ") && r.endsWith("/v2/location")).count());
    }
}
