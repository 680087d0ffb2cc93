package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 26: the conversation opened for a message (options 2, as PttUtils.openConversation sends
 * it), a text typed in MessageControlBar and sent: the event is stored, goes over XMPP as an
 * omicron-message, and follows the server's answers to Sent and then Delivered (the simulated
 * recipient's ack); the recipient has the text.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest extends SignedIn {

    @Test
    public void textIsSentAndDelivered() {
        ConversationActivity activity = openConversation(OTHER, 2).get();
        EditText text = awaitValue(() -> activity.findViewById(R.id.text));
        text.setText("See you at the depot");
        idle();
        activity.findViewById(R.id.right_button).performClick();

        ConversationEvent event = onlyEvent(ConversationEvent.EventType.Media);
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());
        assertEquals("See you at the depot", event.getRemoteMedia().getText());
        awaitStatus(ConversationEvent.EventType.Media, EventStatus.Status.Delivered);
        assertTrue(signalling.requests().stream().anyMatch(r -> r.contains("<omicron-message ")));
        assertTrue(signalling.received(OTHER).stream().anyMatch(s -> s.contains("omicron-message")));
        assertEquals("", text.getText().toString());
    }
}
