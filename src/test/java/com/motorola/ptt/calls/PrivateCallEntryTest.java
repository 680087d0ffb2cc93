/*
 * Registers a fake contacts provider, then opens PrivateCallEntryActivity with VIEW intents on
 * data rows 1 and 2 of the contacts data URI. The provider answers each query from the URI path
 * alone: data/1 comes back as the PTT row, any other data id as the alert row, and a contact's
 * data listing returns one PTT row. The test logs in, grants the contacts permissions, and clears
 * started activities before the first entry, so the conversation intent is the next one started.
 * The alert path is checked end to end: the dialog's positive button must lead to the server
 * receiving a call alert from ME for OTHER.
 */
package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static com.motorola.ptt.calls.CallSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.CallAlertDialog;
import com.motorola.ptt.PrivateCallEntryActivity;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * A call from a contact, and an alert through CallAlertDialog: the contacts app's PTT row of a
 * contact starts PrivateCallEntryActivity, which opens the conversation; its alert row shows the
 * call alert dialog, whose send button sends the alert to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class PrivateCallEntryTest {
    // Returned in the CONTACT_ID column and matched in contacts/<id>/data paths; 7 has no other
    // meaning here.
    private static final long CONTACT = 7;
    // The two mime types the provider writes; which one comes back depends only on the data id
    // asked for.
    private static final String PTT_ROW = "vnd.android.cursor.item/vnd.iden20.profile";
    private static final String ALERT_ROW = "vnd.android.cursor.item/vnd.iden20.profile_alert";

    /** The contacts provider: one contact with a PTT row (data/1) and an alert row (data/2). */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection gives a cursor with no columns, so addRow builds an empty row. A
            // given projection gets exactly its own columns.
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[0] : projection);
            java.util.List<String> path = uri.getPathSegments();
            // data/<id>: id "1" gives the PTT row and any other id gives the alert row, so data/2
            // returns ALERT_ROW.
            if (path.size() == 2 && "data".equals(path.get(0))) {
                addRow(cursor, "1".equals(path.get(1)) ? PTT_ROW : ALERT_ROW);
            } else if (path.size() == 3 && "contacts".equals(path.get(0))
                    && String.valueOf(CONTACT).equals(path.get(1)) && "data".equals(path.get(2))) {
                // Only contacts/7/data lists a row, and that row is the PTT one. Every other path
                // gets an empty cursor.
                addRow(cursor, PTT_ROW);
            }
            return cursor;
        }

        /**
         * Fills each requested column by name. For example, projection {_id, mimetype} gives {1L,
         * mimeType}, and an unlisted column such as lookup gives null.
         */
        private static void addRow(MatrixCursor cursor, String mimeType) {
            Object[] row = new Object[cursor.getColumnCount()];
            String[] columns = cursor.getColumnNames();
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case ContactsContract.Data.MIMETYPE:
                        row[i] = mimeType;
                        break;
                    case ContactsContract.Data.CONTACT_ID:
                        row[i] = CONTACT;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.NUMBER:
                        row[i] = OTHER;
                        break;
                    case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                        row[i] = "Other";
                        break;
                    default:
                        // The id-like columns named in this list get 1L as a Long; any other
                        // column gets null.
                        row[i] = Arrays.asList("_id", "is_super_primary", "data2", "photo_id",
                                "raw_contact_id").contains(columns[i]) ? (Object) 1L : null;
                }
            }
            cursor.addRow(row);
        }

        /**
         * No type, and the writes do nothing: insert returns null, delete and update report zero
         * rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final CallSession s = new CallSession();

    // The VIEW URI is Data.CONTENT_URI with the row appended, which reaches the provider as the
    // path data/<row>.
    private PrivateCallEntryActivity startEntry(int row) {
        return Robolectric.buildActivity(PrivateCallEntryActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI,
                        String.valueOf(row)))).setup().get();
    }

    @Test
    public void contactRowsOpenTheConversationOrSendAnAlert() {
        s.server.addUser(OTHER, null);
        s.logIn();
        // Permissions and the provider are set up after login and before any entry activity is
        // started.
        shadowOf(s.app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        s.clearStarted();
        // Row 1 must make the entry activity finish during setup, after it starts the conversation
        // for OTHER.
        assertTrue(startEntry(1).isFinishing());
        Intent conversation = shadowOf(s.app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(OTHER, conversation.getStringExtra("address"));

        // Row 2 shows a dialog instead, and the latest dialog is taken to be that one.
        startEntry(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CallAlertDialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the messages OTHER has received include a call alert from ME.
        await(() -> s.server.received(OTHER).contains("call-alert " + ME));
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
