package com.motorola.ptt.contentdata;

import static com.motorola.ptt.contentdata.XmppSession.ME;
import static com.motorola.ptt.contentdata.XmppSession.OTHER;
import static com.motorola.ptt.contentdata.XmppSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.EventStatusDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.signalling.SignallingServer;

/**
 * Jobs 26 and 32 (text): a message sent through ContentManager goes out as an Omicron message IQ
 * and its event moves Pending -> Transferring -> Delivered on the server's answers; one sent while
 * offline stays Pending and goes out on transferPendingContent; a message the server delivers is
 * stored as a received event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class TextMessageTest {
    private final SignallingServer mServer = SignallingServer.getInstance();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void offlineMessageStaysPendingThenIsSentAndDelivered() throws Exception {
        XmppRil ril = XmppSession.logIn();
        ril.detach(null, false);
        await(() -> !ril.isConnected());

        ContentManager.getInstance().sendMessage("hello there", OTHER, false);
        assertEquals(EventStatus.Status.Pending, status());
        assertTrue(mServer.requests().stream().noneMatch(r -> r.contains("omicron-message")));

        ril.attachInternal(false);
        await(ril::isConnected);
        ContentManager manager = ContentManager.getInstance();
        manager.post(manager::transferPendingContent);
        await(() -> status() == EventStatus.Status.Delivered);
        String body = Base64.encodeToString("hello there".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        assertTrue(mServer.requests().stream().anyMatch(
                r -> r.contains("omicron-message") && r.contains(body)));
    }

    @Test
    public void sentMessageIsDeliveredOnTheServersAnswer() throws Exception {
        XmppSession.logIn();
        // on the manager's own thread, which then takes the server's answers in order
        ContentManager manager = ContentManager.getInstance();
        manager.post(() -> manager.sendMessage("hi", OTHER, false));
        await(() -> status() == EventStatus.Status.Delivered);
    }

    @Test
    public void receivedMessageIsStored() throws Exception {
        XmppSession.logIn();
        ContentManager.getInstance();
        mServer.sendMessage(OTHER, ME, "from the other side");
        await(() -> status() == EventStatus.Status.Received);
        try (Cursor media = mContext.getContentResolver().query(NdmContract.MEDIA_URI,
                null, null, null, null)) {
            boolean found = false;
            while (media.moveToNext()) {
                for (int i = 0; i < media.getColumnCount(); i++) {
                    found |= "from the other side".equals(media.getString(i));
                }
            }
            assertTrue(found);
        }
    }

    private EventStatus.Status status() {
        return new EventStatusDAO().getEventStatusFrom(mContext, OTHER).getStatus();
    }
}
