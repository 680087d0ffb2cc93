package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.attachment.ui.ShareContentActivity;
import com.motorola.ptt.conversation.event.ui.BubbleView;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.conversation.ui.ConversationAdapter;
import com.motorola.ptt.data.NdmContract;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Forwarding a message and deleting events: in the conversation with OTHER, a long
 * press selects a received bubble; the action mode's delete removes its event (with the list's
 * reload made to come while the delete is under way) and leaves the others and the screen, and
 * its forward opens the share screen, whose choice of a second conversation sends the text to
 * THIRD.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardAndDeleteTest extends SignedIn {
    private static final String THIRD = "55*100*3";

    @Test
    public void deleteAndForwardASelectedBubble() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        AccountHelper.setNdmAccount(app, ME + ";secret;acme-bu-1;localhost");
        signalling.addUser(THIRD, null);
        signalling.sendMessage(THIRD, ME, "Radio check");
        signalling.sendMessage(OTHER, ME, "Dock 4 is closed");
        signalling.sendMessage(OTHER, ME, "Gate code 4411");
        // Three media events: one from THIRD, which gives the share screen a second conversation
        // to pick, and two from OTHER.
        await(() -> media() == 3);

        ConversationActivity conversation = openConversation(OTHER, 0).get();
        // The media id gives the exact row URI whose notification the observer holds.
        long mediaId = new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media)
                .stream().filter(e -> "Dock 4 is closed".equals(e.getRemoteMedia().getText()))
                .findFirst().get().getMediaId();
        // the delete is held at its change to the text's media row until the list has reloaded
        AtomicBoolean held = new AtomicBoolean();
        CountDownLatch reloaded = new CountDownLatch(1);
        // With a null Handler, onChange runs on the thread that sends the notification. Waiting on
        // the latch here therefore pauses the delete itself.
        ContentObserver hold = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // compareAndSet lets only the first notification for that row wait; later ones
                // pass straight through.
                if (ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId).equals(uri)
                        && held.compareAndSet(false, true)) {
                    try {
                        // The 15-second cap keeps the run from hanging if the latch is never
                        // released.
                        reloaded.await(15, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // notifyForDescendants is true so per-row URIs under MEDIA_URI reach the observer.
        app.getContentResolver().registerContentObserver(NdmContract.MEDIA_URI, true, hold);
        select(conversation, "Dock 4 is closed").getMenu()
                .performIdentifierAction(R.id.menu_conversation_delete, 0);
        // The delete asks for confirmation first; the positive button confirms it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once held is set, the delete is paused inside the notification.
        await(held::get);
        ConversationContentFragment content = (ConversationContentFragment) conversation
                .getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConversationContentFragment).findFirst().get();
        RecyclerView events = content.getView().findViewById(R.id.conversation_view);
        // The current mData reference is kept so the reload is detected by a change of identity.
        Object shown = field(content.getAdapter(), "mData");
        // Forces loader 0 to reload while the delete is still paused.
        LoaderManager.getInstance(content).getLoader(0).onContentChanged();
        // Waits for new data and a finished layout before letting the delete continue.
        await(() -> field(content.getAdapter(), "mData") != shown && !events.isLayoutRequested());
        reloaded.countDown();
        // Unregistering keeps later media changes from reaching this observer.
        app.getContentResolver().unregisterContentObserver(hold);
        // the delete's end closes the action mode
        await(() -> field(content.getAdapter(), "mActionMode") == null);
        await(() -> media() == 2);
        View decor = conversation.getWindow().getDecorView();
        await(() -> find(decor, "Dock 4 is closed") == null);
        // Confirms the delete closed neither the screen nor the other bubble.
        assertTrue(!conversation.isFinishing() && find(decor, "Gate code 4411") != null);
        for (ConversationEvent event : new ConversationEventDAO().getContentEvents(app,
                ConversationEvent.EventType.Media)) {
            assertTrue(!"Dock 4 is closed".equals(event.getRemoteMedia().getText()));
        }

        select(conversation, "Gate code 4411").getMenu()
                .performIdentifierAction(R.id.menu_conversation_forward, 0);
        Intent share = shadowOf(conversation).getNextStartedActivity();
        assertEquals(ShareContentActivity.class.getName(), share.getComponent().getClassName());
        ShareContentActivity activity = Robolectric.buildActivity(ShareContentActivity.class, share)
                .setup().get();
        shareTo(activity, e -> THIRD.equals(e.getAddress()));
        // the message attribute carries the text in Base64
        String text = java.util.Base64.getEncoder().encodeToString("Gate code 4411".getBytes("UTF-8"));
        // The stanza strings THIRD received are matched for the forwarded flag and the encoded
        // text.
        await(() -> signalling.received(THIRD).stream().anyMatch(s -> s.contains("<omicron-message ")
                && s.contains("isForwarded='true'") && s.contains("message='" + text + "'")));
    }

    /** The adapter's data of the list's last reload (mData) or its action mode (mActionMode). */
    private static Object field(ConversationAdapter adapter, String name) {
        // Reflection failures are rethrown as AssertionError, so lambdas passed to await can call
        // this without declaring checked exceptions.
        try {
            Field field = ConversationAdapter.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(adapter);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts Media events across every conversation, including THIRD's.
     */
    private int media() {
        return new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media).size();
    }

    /**
     * A long press on the bubble's row (beside its content): the adapter's touch listener selects
     * it and starts the contextual action mode, which this returns.
     */
    private static ActionMode select(ConversationActivity conversation, String text) throws Exception {
        View decor = conversation.getWindow().getDecorView();
        BubbleView<?> bubble = awaitValue(() -> find(decor, text));
        long now = SystemClock.uptimeMillis();
        // The press lands at (-5, -5), outside the bubble's content, and its UP comes 900 ms after
        // DOWN.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -5, -5, 0));
        bubble.performLongClick();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, -5, -5, 0));
        idle();
        // The cast assumes the bubble's direct parent is the conversation RecyclerView.
        RecyclerView list = (RecyclerView) bubble.getParent();
        // Gives null if no action mode was started.
        return (ActionMode) field((ConversationAdapter) list.getAdapter(), "mActionMode");
    }

    private static BubbleView<?> find(View view, String text) {
        // Unlike a match on one text id, shows accepts any descendant TextView whose text starts
        // with the given prefix.
        if (view instanceof BubbleView && view.isShown() && shows(view, text)) {
            return (BubbleView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BubbleView<?> found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Recursion stops at a TextView or a leaf view; a tree with no matching TextView gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().startsWith(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
