/*
 * Drives the conversation screen under Robolectric to check two contextual actions on message
 * bubbles: info and copy. A sent text is waited on until Delivered, then its bubble is
 * long-pressed and the info item is handed straight to the bubble's own action-mode callback. The
 * started intent builds the details screen. Copy needs a received message as well: the
 * conversation is opened again, the sent bubble is long-pressed, the received one is tapped into
 * the selection, and copy goes through the adapter's action mode, read by reflection. The find
 * helpers search the view tree depth-first for shown bubbles.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.event.ui.StatusBubbleView;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.conversation.ui.ConversationAdapter;
import com.motorola.ptt.details.MediaDetailsActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Media details: a delivered message's bubble in the conversation, selected by a long
 * press: its "info" action opens MediaDetailsActivity, which lists the recipient as Delivered.
 * With a received message added to the selection, "copy" puts both texts on the clipboard in the
 * order they were selected.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleActionsTest extends SignedIn {

    @Test
    public void infoShowsTheRecipientsStatus() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        com.motorola.ptt.contentdata.ContentManager.getInstance().sendMessage("Gate code 4411", OTHER, false);
        // Waiting for Delivered first means the details screen has a delivered recipient row to
        // show.
        awaitStatus(ConversationEvent.EventType.Media, EventStatus.Status.Delivered);

        ConversationActivity conversation = openConversation(OTHER, 0).get();
        // a long press selects the bubble; its contextual actions: info
        StatusBubbleView bubble = select(conversation);
        // StatusBubbleView is its own ActionMode.Callback. The mode it starts is passed back with
        // a menu item that carries only the info id, and no real menu tap is made.
        bubble.onActionItemClicked(bubble.startActionMode(bubble), new RoboMenuItem(R.id.menu_conversation_info));
        // Robolectric records started activities instead of launching them, so the details screen
        // is built by hand from this intent.
        Intent details = shadowOf(conversation).getNextStartedActivity();
        assertEquals(MediaDetailsActivity.class.getName(), details.getComponent().getClassName());
        MediaDetailsActivity detailsScreen = Robolectric.buildActivity(MediaDetailsActivity.class, details)
                .setup().get();
        RecyclerView recipients = detailsScreen.findViewById(R.id.recycler_view);
        // The adapter count and the RecyclerView's child count are both checked, because the row
        // view to read exists only after layout.
        await(() -> recipients.getAdapter() != null && recipients.getAdapter().getItemCount() == 1
                && recipients.getChildCount() == 1);
        assertEquals(app.getString(R.string.status_delivered),
                ((TextView) recipients.getChildAt(0).findViewById(R.id.status_text)).getText().toString());

        // the sent text, then a received one added to the selection by a tap, copied: their lines
        // reach the clipboard in that order
        signalling.sendMessage(OTHER, ME, "On my way");
        await(() -> new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media).size() == 2);
        View screen = openConversation(OTHER, 0).get().getWindow().getDecorView();
        StatusBubbleView received = awaitValue(() -> find(screen, "On my way"));
        StatusBubbleView sent = select(screen, "Gate code 4411");
        long now = SystemClock.uptimeMillis();
        // A DOWN/UP pair 100 ms apart is a short tap. At (-5, -5) it lands outside the bubble's
        // content, unlike the (5, 5) of select, and with a selection active it adds this bubble.
        received.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -5, -5, 0));
        received.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, -5, -5, 0));
        // the list's action mode, as its copy item is tapped
        actionMode((RecyclerView) sent.getParent()).getMenu()
                .performIdentifierAction(R.id.menu_conversation_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = awaitValue(() -> {
            ClipData clip = clipboard.getPrimaryClip();
            // An empty clipboard reads as "", which fails the check below, so awaitValue is given
            // null.
            String text = clip == null ? "" : clip.getItemAt(0).getText().toString();
            return text.contains("Gate code 4411") && text.contains("On my way") ? text : null;
        });
        // The copied text is the assertion message, so a failure shows the actual clipboard
        // contents.
        assertTrue(copied, copied.indexOf("Gate code 4411") < copied.indexOf("On my way"));
    }

    /**
     * Only one message exists at this point, so the first shown bubble in the tree is the sent
     * one.
     */
    private static StatusBubbleView select(ConversationActivity conversation) {
        return select(awaitValue(() -> find(conversation.getWindow().getDecorView())));
    }

    private static StatusBubbleView select(View screen, String text) {
        return select(awaitValue(() -> find(screen, text)));
    }

    private static StatusBubbleView select(StatusBubbleView bubble) {
        long now = SystemClock.uptimeMillis();
        // DOWN at (5, 5), the long click, and an UP 900 ms later form one long press inside the
        // content.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.performLongClick();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        return bubble;
    }

    /** The contextual action mode of the list's adapter (mActionMode). */
    private static ActionMode actionMode(RecyclerView list) throws ReflectiveOperationException {
        // getDeclaredField throws if the private field is renamed, so a changed adapter fails here
        // and not later with a null.
        Field field = ConversationAdapter.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(list.getAdapter());
    }

    private static StatusBubbleView find(View view) {
        // isShown is true only for a visible view whose ancestors are all visible too. A pre-order
        // walk returns the first match, or null when none.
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

    /** The shown bubble whose message text starts with the text. */
    private static StatusBubbleView find(View view, String text) {
        if (view instanceof StatusBubbleView && view.isShown()) {
            TextView message = view.findViewById(R.id.bubble_text);
            // A shown bubble that does not match gives null without searching its children.
            // Matching is by prefix: "Gate code" would match "Gate code 4411".
            return message != null && message.getText().toString().startsWith(text)
                    ? (StatusBubbleView) view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                StatusBubbleView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
