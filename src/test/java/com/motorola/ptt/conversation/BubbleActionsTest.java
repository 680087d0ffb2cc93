package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.event.ui.StatusBubbleView;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.details.MediaDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Job 34 (media details): a delivered message's bubble in the conversation, selected by a long
 * press: its "info" action opens MediaDetailsActivity, which lists the recipient as Delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleActionsTest extends SignedIn {

    @Test
    public void infoShowsTheRecipientsStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        com.motorola.ptt.contentdata.ContentManager.getInstance().sendMessage("Gate code 4411", OTHER, false);
        awaitStatus(ConversationEvent.EventType.Media, EventStatus.Status.Delivered);

        ConversationActivity conversation = openConversation(OTHER, 0).get();
        // a long press selects the bubble; its contextual actions: info
        StatusBubbleView bubble = select(conversation);
        bubble.onActionItemClicked(bubble.startActionMode(bubble), new RoboMenuItem(R.id.menu_conversation_info));
        Intent details = shadowOf(conversation).getNextStartedActivity();
        assertEquals(MediaDetailsActivity.class.getName(), details.getComponent().getClassName());
        MediaDetailsActivity detailsScreen = Robolectric.buildActivity(MediaDetailsActivity.class, details)
                .setup().get();
        RecyclerView recipients = detailsScreen.findViewById(R.id.recycler_view);
        await(() -> recipients.getAdapter() != null && recipients.getAdapter().getItemCount() == 1
                && recipients.getChildCount() == 1);
        assertEquals(app.getString(R.string.status_delivered),
                ((TextView) recipients.getChildAt(0).findViewById(R.id.status_text)).getText().toString());
    }

    private static StatusBubbleView select(ConversationActivity conversation) {
        StatusBubbleView bubble = awaitValue(() -> find(conversation.getWindow().getDecorView()));
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.performLongClick();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        return bubble;
    }

    private static StatusBubbleView find(View view) {
        if (view instanceof StatusBubbleView && view.isShown()) {
            return (StatusBubbleView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                StatusBubbleView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
