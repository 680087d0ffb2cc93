package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.ContentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The status rules of sending when things fail, and the retry: a file whose upload cannot reach
 * the content server (three tries) goes back to Pending; a text written while the signalling
 * connection is down stays Pending and nothing is sent; once the content server is back and the
 * app logs in again, MainService has ContentManager send what is pending, and both reach
 * Delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingRetryTest extends SignedIn {

    @Test
    public void failedUploadAndOfflineTextAreSentOnTheNextLogin() throws IOException {
        // the content server cannot be reached
        String content = PreferenceManager.getDefaultSharedPreferences(app)
                .getString("preference_content_server_address", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_content_server_address", "https://localhost:1/content/").commit();
        File file = new File(app.getCacheDir(), "plan.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("Plan B".getBytes(StandardCharsets.UTF_8));
        }
        ContentManager.getInstance().sendFile(Uri.fromFile(file), OTHER, false);
        assertEquals(1, status(EventStatus.Status.Transferring));
        await(40000, () -> status(EventStatus.Status.Pending) == 1);

        MainApp.getInstance().detach();
        await(() -> !ril.isConnected());
        ContentManager.getInstance().sendMessage("Back online soon", OTHER, false);
        await(() -> status(EventStatus.Status.Pending) == 2);
        assertFalse(signalling.requests().stream().anyMatch(r -> r.contains("<omicron-message ")));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_content_server_address", content).commit();
        ril.attachInternal(false);
        await(ril::isConnected);
        await(() -> status(EventStatus.Status.Delivered) == 2);
        assertEquals(1, signalling.received(OTHER).stream().filter(s -> s.contains("content-page")).count());
    }

    private long status(EventStatus.Status status) {
        List<ConversationEvent> events = new ConversationEventDAO().getContentEvents(app,
                ConversationEvent.EventType.Media);
        return events.stream().filter(e -> !e.getEventStatusMap().isEmpty()
                && e.getGlobalStatus() == status).count();
    }
}
