/*
 * One test sends three attachments in turn through the same conversation screen and then checks
 * the HTTP request log. Each send goes through pick. It opens the attachment sheet, taps one
 * option, takes the intent started for a result, checks its action and answers it with a picked
 * Uri. awaitDelivered then waits for OTHER to receive a content page of the expected type and for
 * the Media events to be Delivered. awaitDelivered tests every Media event, so each step also
 * re-checks the earlier attachments.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * From the conversation's attach button and the attachment options, an image from the
 * gallery, a file and a contact card picked in the other apps are uploaded to the content server
 * stand-in (handshake, upload) and paged to the recipient; each event follows the upload and the
 * recipient's page to Delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class SendAttachmentsTest extends SignedIn {

    @Test
    public void imageFileAndContactAreUploadedAndDelivered() throws IOException {
        // The image, the file and the vCard are read from storage and contacts. SignedIn grants
        // only phone, audio and location permissions, so these are added before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registers one activity for ACTION_INSERT on the contacts URI, so the shadow package
        // manager reports a handler for that intent during this test.
        ResolveInfo contacts = new ResolveInfo();
        contacts.activityInfo = new android.content.pm.ActivityInfo();
        contacts.activityInfo.packageName = "com.android.contacts";
        contacts.activityInfo.name = "Contacts";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), contacts);
        // The activity returned here serves all three picks below.
        ConversationActivity activity = openConversation(OTHER, 0).get();

        // A 64 by 48 ARGB bitmap is compressed as PNG, which is lossless and ignores the quality
        // of 100. The gallery pick therefore gets a decodable image file in the cache directory.
        File image = new File(app.getCacheDir(), "depot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery option must start an ACTION_GET_CONTENT request, and the file Uri comes back
        // as the gallery's answer.
        pick(activity, R.id.gallery, Intent.ACTION_GET_CONTENT, Uri.fromFile(image));
        // The strings image, document and contact are matched literally against the ctype
        // attribute of the page OTHER receives.
        awaitDelivered("image");

        File file = new File(app.getCacheDir(), "route.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("North route, 12 stops".getBytes(StandardCharsets.UTF_8));
        }
        // The file option must use ACTION_OPEN_DOCUMENT, not ACTION_GET_CONTENT.
        pick(activity, R.id.file, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file));
        awaitDelivered("document");

        // The picked Uri is a lookup Uri with key k1. The vCard bytes are registered under
        // CONTENT_VCARD_URI with the same key appended, so the shadow content resolver returns
        // them for that Uri.
        shadowOf(app.getContentResolver()).registerInputStream(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "k1"),
                new ByteArrayInputStream(("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Carla Dias\r\n"
                        + "TEL:+5511990000003\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8)));
        pick(activity, R.id.contact, Intent.ACTION_PICK,
                Uri.parse("content://com.android.contacts/contacts/lookup/k1/3"));
        awaitDelivered("contact");

        // Three attachments give three POST handshakes and three uploads. The handshake filter
        // needs both POST and the path ending, while the upload filter counts any request
        // containing the path.
        List<String> requests = http.server().requests();
        assertEquals(3, requests.stream().filter(r -> r.startsWith("POST ") && r.endsWith("/v2/handshake")).count());
        assertEquals(3, requests.stream().filter(r -> r.contains("/v2/contentUpload")).count());
    }

    /** Opens the attachment options, taps one and returns the picked item as the picker app would. */
    private void pick(ConversationActivity activity, int option, String action, Uri picked) {
        // The attach button shows a fragment tagged ATTACHMENT_FRAGMENT. The options live in its
        // view, so the wait also needs getView to be non-null.
        activity.findViewById(R.id.attach_button).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_FRAGMENT") != null
                && activity.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_FRAGMENT").getView() != null);
        activity.getSupportFragmentManager().findFragmentByTag("ATTACHMENT_FRAGMENT").getView()
                .findViewById(option).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // peek polls without consuming, and getNext then removes the request, so the next pick
        // sees only its own.
        ShadowActivity.IntentForResult request = awaitValue(shadow::peekNextStartedActivityForResult);
        shadow.getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // The result is delivered as RESULT_OK, with the picked Uri as the data of the reply
        // intent.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    private void awaitDelivered(String ctype) {
        // The first wait proves the page reached OTHER. It comes first because allMatch on an
        // empty event list is already true.
        await(() -> signalling.received(OTHER).stream()
                .anyMatch(s -> s.contains("content-page") && s.contains("ctype='" + ctype + "'")));
        // An event with an empty status map is excluded, so a row whose statuses are not yet
        // written does not pass as Delivered.
        await(() -> new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media)
                .stream().allMatch(e -> !e.getEventStatusMap().isEmpty()
                        && e.getGlobalStatus() == EventStatus.Status.Delivered));
    }
}
