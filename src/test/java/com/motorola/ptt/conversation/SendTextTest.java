package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conversation opened for a message (options 2, as PttUtils.openConversation sends
 * it), a text typed in MessageControlBar and sent: the event is stored, goes over XMPP as an
 * omicron-message, and follows the server's answers to Sent and then Delivered (the simulated
 * recipient's ack); the recipient has the text. The bar's text rules: blank text cannot be sent
 * (button off, Enter ignored) and the text goes out trimmed.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest extends SignedIn {

    @Test
    public void textIsSentAndDelivered() {
        ConversationActivity activity = openConversation(OTHER, 2).get();
        EditText text = awaitValue(() -> activity.findViewById(R.id.text));
        View send = activity.findViewById(R.id.right_button);
        // blank text: the send button stays off and Enter sends nothing
        text.setText("   ");
        idle();
        assertFalse(send.isEnabled());
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertTrue(new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media).isEmpty());
        // the text is sent trimmed
        text.setText("  See you at the depot ");
        idle();
        assertTrue(send.isEnabled());
        send.performClick();

        ConversationEvent event = onlyEvent(ConversationEvent.EventType.Media);
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());
        assertEquals("See you at the depot", event.getRemoteMedia().getText());
        awaitStatus(ConversationEvent.EventType.Media, EventStatus.Status.Delivered);
        assertTrue(signalling.requests().stream().anyMatch(r -> r.contains("<omicron-message ")));
        assertTrue(signalling.received(OTHER).stream().anyMatch(s -> s.contains("omicron-message")));
        assertEquals("", text.getText().toString());
    }
}
