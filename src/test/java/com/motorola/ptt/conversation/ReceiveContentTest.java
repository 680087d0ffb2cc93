package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * OTHER sends a text (the signalling stand-in delivers it: an incoming message event,
 * Received) and uploads a file for ME to the content server (as OTHER's app
 * would: handshake, upload); the content page reaches XmppRil, ContentManager stores the
 * incoming file event (Pending: not on Wi-Fi); the download button of its bubble in the
 * conversation has ContentManager.requestFile and ContentDownloader fetch it from the content
 * server: the event is Received with the file's bytes on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveContentTest extends SignedIn {

    @Test
    public void textAndFileAreReceived() throws Exception {
        signalling.sendMessage(OTHER, ME, "Truck 7 is at gate 2");
        ConversationEvent text = onlyEvent(ConversationEvent.EventType.Media);
        assertEquals("Truck 7 is at gate 2", text.getRemoteMedia().getText());
        assertEquals(ConversationEvent.EventDirection.Incoming, text.getDirection());

        byte[] file = "Gate 2 opens at 6".getBytes(StandardCharsets.UTF_8);
        uploadAsOther("gates.txt", file);
        // an event whose status rows are not written yet counts as Delivered
        await(() -> received("gates.txt") != null
                && !received("gates.txt").getEventStatusMap().isEmpty());
        // not on Wi-Fi: the file waits for the user's tap on its bubble's download button
        assertEquals(EventStatus.Status.Pending, received("gates.txt").getGlobalStatus());
        ConversationActivity conversation = openConversation(OTHER, 0).get();
        View download = awaitValue(() -> visible(conversation.getWindow().getDecorView(),
                R.id.transfer_button));
        download.performClick();
        await(() -> received("gates.txt").getGlobalStatus() == EventStatus.Status.Received);
        assertEquals("Gate 2 opens at 6", new String(Files.readAllBytes(
                Paths.get(received("gates.txt").getRemoteMedia().getPath())), StandardCharsets.UTF_8));

        // Other content shown over the conversation and closed: its view, made again from the back
        // stack, still downloads.
        uploadAsOther("docks.txt", "Dock 4 is free".getBytes(StandardCharsets.UTF_8));
        await(() -> received("docks.txt") != null && !received("docks.txt").getEventStatusMap().isEmpty());
        conversation.setContentFrame(new Fragment(), "over");
        idle();
        conversation.setContentFrame(null, null);
        awaitValue(() -> visible(conversation.getWindow().getDecorView(), R.id.transfer_button)).performClick();
        await(() -> received("docks.txt").getGlobalStatus() == EventStatus.Status.Received);
    }

    private static View visible(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ConversationEvent received(String name) {
        List<ConversationEvent> events = new ConversationEventDAO().getContentEvents(app,
                ConversationEvent.EventType.Media);
        return events.stream().filter(e -> e.getRemoteMedia() != null
                && name.equals(e.getRemoteMedia().getName())).findFirst().orElse(null);
    }

    /** OTHER's app: the handshake gives the content id, the upload sends the bytes. */
    private void uploadAsOther(String name, byte[] bytes) throws IOException, JSONException {
        String token = http.server().tokenFor("5511990000002");
        JSONObject info = new JSONObject().put("targetJID", b64(ME + "@ptt.example"))
                .put("ctype", b64("document"));
        HttpURLConnection handshake = post("v2/handshake", token, info.toString(), "application/json",
                null, new JSONObject().put("fileName", b64(name)).toString().getBytes(StandardCharsets.UTF_8));
        String id = new JSONObject(handshake.getHeaderField("Content-Info")).getString("contentId");
        HttpURLConnection upload = post("v2/contentUpload", token, info.put("contentId", id).toString(),
                "text/plain", "bytes 0-" + (bytes.length - 1) + "/" + bytes.length, bytes);
        assertEquals(200, upload.getResponseCode());
    }

    private HttpURLConnection post(String route, String token, String info, String type, String range,
            byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(http.server().baseUrl() + "content/"
                + route).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Info", info);
        connection.setRequestProperty("Content-Type", type);
        if (range != null) {
            connection.setRequestProperty("Content-Range", range);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    private static String b64(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
