/*
 * Drives the app's share entry point the way another app would: each intent is resolved through
 * the package manager, which must pick ShareContentActivity alone, then that activity is built,
 * the first conversation entry is chosen and the main looper is drained. A message from OTHER
 * seeds a conversation first, so the share screen has a recent entry to offer. Picture shares are
 * counted as image content pages that OTHER receives, and the text share is matched by its Base64
 * form inside a message element. The three shares run in order, so each count builds on the one
 * before.
 */
package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;


import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.attachment.ui.ShareContentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Another app shares into the app: ACTION_SEND with a picture, then ACTION_SEND_MULTIPLE
 * with two, then ACTION_SEND with a plain text, resolve to ShareContentActivity; the recent
 * conversation with OTHER is picked from the list and the share confirmed: the pictures are
 * uploaded and paged to OTHER, and the text reaches OTHER as a message.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest extends SignedIn {

    @Test
    public void sharedTextAndFilesReachTheChosenConversation() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // the account data the activation stores, which the share screen looks for
        AccountHelper.setNdmAccount(app, ME + ";secret;acme-bu-1;localhost");
        // a recent conversation with OTHER
        signalling.sendMessage(OTHER, ME, "Shift starts at 8");
        onlyEvent(ConversationEvent.EventType.Media);

        share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture("dock.png")));
        // One page for the single picture.
        await(() -> pages() == 1);

        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(picture("a.png"));
        pictures.add(picture("b.png"));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
        // Two more pages, one per picture: 1 + 2 = 3.
        await(() -> pages() == 3);
        // Four media events: the one left by the seeding message plus the three shared pictures.
        assertEquals(4, new ConversationEventDAO().getContentEvents(app, ConversationEvent.EventType.Media).size());

        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Truck 12 at gate 3"));
        // the message attribute carries the text in Base64
        String text = java.util.Base64.getEncoder().encodeToString("Truck 12 at gate 3".getBytes("UTF-8"));
        await(() -> signalling.received(OTHER).stream().anyMatch(s -> s.contains("<omicron-message ")
                && s.contains("message='" + text + "'")));
    }

    private long pages() {
        // Counts over everything OTHER has received so far, so the total grows across shares
        // rather than restarting for each one.
        return signalling.received(OTHER).stream().filter(s -> s.contains("content-page")
                && s.contains("ctype='image'")).count();
    }

    /** The other app's intent, to the activity the system resolves it to. */
    private void share(Intent intent) {
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(intent, 0);
        // The intent's action and type must match ShareContentActivity's filter and no other
        // activity's, or this count is not 1.
        assertEquals(1, targets.size());
        assertEquals(ShareContentActivity.class.getName(), targets.get(0).activityInfo.name);
        ShareContentActivity activity = Robolectric.buildActivity(ShareContentActivity.class,
                intent.setClassName(app, targets.get(0).activityInfo.name)).setup().get();
        // the first entry (after its section header)
        shareTo(activity, e -> true);
        idle();
    }

    private Uri picture(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 bitmap encoded as PNG, which is lossless, so the quality argument of 100
            // has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri into the app's cache directory, read under the storage permission granted at
        // the start of the test.
        return Uri.fromFile(file);
    }
}
