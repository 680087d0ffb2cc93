/*
 * Two Robolectric tests check the conversation's content rules. The first feeds four incoming
 * messages into the ContentManager singleton and polls the event DAO until all are stored. It then
 * loads the conversation list for OTHER and reduces it to "TIME" markers and texts. The second
 * lowers the maximum file size to 16 bytes and sends a 17-byte file twice, once by file URI and
 * once by provider URI whose stream reports nothing available. Each time it expects result 2 and
 * no new media event.
 */
package com.motorola.ptt.conversation.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Message;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.contentdata.OmicronMessageRemoteData;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.attachment.ui.FileAttachmentHandler;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.os.AsyncResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rules of the conversation content: incoming messages are dated on the local clock from the
 * server's dates and the conversation list puts a time section before each day's first event;
 * a file over the maximum size is refused before anything is stored or sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class ConversationRulesTest {
    private static final String OTHER = "55*100*2";
    /**
     * 86,400,000 ms; the long factor makes the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachDayOfTheConversationStartsWithATimeSection() throws InterruptedException {
        // Receiving dates lie 2 days, 1 day, 1 second and 0 ms before the server's current date.
        // The test expects the last two in one day's section.
        receive("m1", "Two days ago", 2 * DAY);
        receive("m2", "Yesterday", DAY);
        receive("m3", "Today", 1000);
        receive("m4", "Today again", 0);
        // Polls every 10 ms, because the events are not all stored by the time receive returns.
        while (new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media).size() < 4) {
            Thread.sleep(10);
        }

        List<String> rows = new ArrayList<>();
        // loadInBackground is called directly, so the list is built on the test thread.
        for (ConversationListItem item : new ConversationListItemsLoader(app, OTHER).loadInBackground()
                .getConversationListItems()) {
            rows.add(item.getType() == ConversationListItem.AdapterEventType.TIME ? "TIME"
                    : item.getNewestConversationEvent().getRemoteMedia().getText());
        }
        // A time section comes before each day's first message only, so the second message of
        // today has none.
        assertEquals("[TIME, Two days ago, TIME, Yesterday, TIME, Today, Today again]", rows.toString());
    }

    @Test
    public void fileOverTheMaximumSizeIsRefused() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // commit writes synchronously, so the 16-byte limit is in force before sendFile reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("preference_max_file_size", 16).commit();
        File file = new File(app.getCacheDir(), "big.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 17 bytes is one over the limit.
            out.write(new byte[17]);
        }
        // The count is taken before sending so the assertion after it can show nothing was stored.
        int events = new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media).size();
        assertEquals(2, new FileAttachmentHandler(app).sendFile(app, Uri.fromFile(file), OTHER, false));
        assertEquals(events, new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media).size());

        // A provider's stream that has nothing available yet (as a pipe) is sized by the file's length.
        Uri uri = FileProvider.getUriForFile(app, "com.motorola.ptt.file.provider", file);
        // Each open of this URI gets a fresh stream of 17 bytes whose available() is 0.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new FilterInputStream(new ByteArrayInputStream(new byte[17])) {
                    @Override
                    public int available() {
                        return 0;
                    }
                });
        assertEquals(2, new FileAttachmentHandler(app).sendFile(app, uri, OTHER, false));
    }

    /** What XmppRil hands ContentManager for a message the server received ago millis before now. */
    private static void receive(String id, String text, long ago) {
        OmicronMessageRemoteData message = new OmicronMessageRemoteData();
        message.setOriginatorJid(OTHER + "@ptt.example");
        message.setId(id);
        message.setMessage(text);
        // The server clock runs an hour ahead of the local one. A message with ago = DAY has a
        // receiving date exactly one day before serverNow, so it belongs one day before the local
        // now only when measured against the server's current date.
        long serverNow = System.currentTimeMillis() + 3_600_000L;
        message.setServerCurrentDate(serverNow);
        message.setServerReceivingDate(serverNow - ago);
        ContentManager manager = ContentManager.getInstance();
        // handleMessage is called directly on this thread rather than through the handler's queue.
        // The message travels as the AsyncResult's result.
        manager.handleMessage(Message.obtain(manager, 0, new AsyncResult(null, message, null)));
    }
}
