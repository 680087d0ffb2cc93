/*
 * Takes a contact data URI from the launching intent and starts either a PTT conversation or a
 * call alert to that contact's private number. getContactPrivateNumberCountType reads the MIME
 * type of the first row to choose between PTT and alert. It then queries the contact's
 * private-number rows and fills mPrivateCallNumber and mPttCursor. init acts on the resulting
 * count: one number goes straight to the call (after a whitelist check when company communication
 * is restricted), several numbers open a MultipleTargetDialog, and none shows a toast. init runs
 * only once contacts permission is held, either from onCreate or from the permission result.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.contacts.model.WhitelistStatus;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;

public class PrivateCallEntryActivity extends BaseActivity {

    private static final String TAG = "PrivateCallEntryActivity";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CONTACT_PERMISSION = 1;

    /**
     * Possible results of getContactPrivateNumberCountType, read by init.
     */
    private static final int CONTACT_NO_PRIVATE_NUMBER = 0;

    private static final int CONTACT_ONE_PRIVATE_NUMBER = 1;

    private static final int CONTACT_MULTI_PRIVATE_NUMBER = 2;

    /**
     * Set by getContactPrivateNumberCountType; it is non-empty only when a single number was
     * resolved.
     */
    private String mPrivateCallNumber = null;

    /**
     * Filtered private-number rows of the contact. The multi-target dialog and clearNewContact
     * both read it.
     */
    private Cursor mPttCursor = null;

    private final int PRIVATE_CALL_TYPE_PTT = 1;

    private final int PRIVATE_CALL_TYPE_ALERT = 2;

    /**
     * Stays 0 until the MIME type of the launching row matches one of the two profile kinds;
     * handlePrivateCallActions does nothing while it is 0.
     */
    private int mPrivateCallType = 0;

    /**
     * Kept in a field so onResume can check whether the dialog has launched a call alert.
     */
    MultipleTargetDialog mMultiPttDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When permission is missing, init is left to onRequestPermissionsResult with this request
        // code.
        if (PermissionManager.hasContactsPermissions(this,
                REQUEST_CONTACT_PERMISSION)) {
            init();
        } else {
            OLog.v(TAG, "There isn't contact permission to send PTT or " +
                    "alert.");
        }
    }

    private void init() {
        int privateNumberCount = getContactPrivateNumberCountType();
        if (privateNumberCount == CONTACT_ONE_PRIVATE_NUMBER) {
            if (!TextUtils.isEmpty(mPrivateCallNumber)) {
                ContactRepository contactRepository =
                        new ContactRepository(MainApp.getInstance());
                // When communication is restricted, the call waits for the whitelist lookup, which
                // is observed with this activity as the lifecycle owner.
                if (MainApp.isCompanyCommunicationRestricted()) {
                    contactRepository.checkIsWhitelisted(mPrivateCallNumber)
                            .observe(this, this::handleIsWhitelistedCallback);
                } else {
                    handlePrivateCallActions();
                }
            } else {
                OLog.e(TAG, "init, invalid address");
                finish();
            }
        } else if (privateNumberCount == CONTACT_MULTI_PRIVATE_NUMBER) {
            // The chooser is refused while another dispatch call is active.
            if (PttUtils.isDispatchCallActive()) {
                OLog.w(TAG, "init, ignoring dial request because another call is active");
                Toast.makeText(this, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
                finish();
            } else if (mPttCursor != null) {
                boolean isDialogForAlertCall = (mPrivateCallType == PRIVATE_CALL_TYPE_ALERT);
                mMultiPttDialog =
                        new MultipleTargetDialog(PrivateCallEntryActivity.this,
                            mPttCursor, isDialogForAlertCall);
                // The back key dismisses the dialog and closes the activity; returning true
                // consumes the key.
                mMultiPttDialog.mDialog
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                            public boolean onKey(DialogInterface dialog,
                                    int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    PrivateCallEntryActivity.this.finish();
                                    return true;
                                }
                                return false;
                            }
                        });
                // Any dismissal, including the one from the back key above, first lets the dialog
                // run its own dismiss handling and then finishes the activity.
                mMultiPttDialog.mDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                                mMultiPttDialog.onDismiss(dialog);
                                PrivateCallEntryActivity.this.finish();
                        }
                    });
                mMultiPttDialog.show();
            }
        } else {
            Toast.makeText(this, "No private number for this contacts",
            Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs on every path, even after finish(); with a null or empty cursor it does nothing.
        clearNewContact();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this activity after it was stopped closes it rather than showing the
        // chooser again.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the dialog has launched a call alert, returning to the foreground closes the
        // activity.
        if (mMultiPttDialog != null && mMultiPttDialog.mDialogIsLaunchPrivateCallAlert)
            finish();
    }

    private void handlePrivateCallActions() {
        // PTT opens the conversation and finishes at once. An alert keeps the activity alive until
        // its dialog is dismissed, or finishes right away when no dialog is returned.
        if (mPrivateCallType == PRIVATE_CALL_TYPE_PTT) {
            PttUtils.openConversation(this, mPrivateCallNumber);
            finish();
        } else if (mPrivateCallType == PRIVATE_CALL_TYPE_ALERT) {
            Dialog alertDialog =
                PttUtils.showCallAlertDialog(this, mPrivateCallNumber);
            if (alertDialog != null) {
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                            PrivateCallEntryActivity.this.finish();
                    }
                });
            } else {
                finish();
            }
        }
    }

    /**
     * Returns NO when the intent has no data, the lookup returns no rows, or the MIME type is
     * neither profile kind. Otherwise it returns ONE when a number could be chosen and MULTI when
     * it could not. Example: a contact with two matching rows and a default entry from
     * getDefaultOmegaPttData gets ONE with that default; with no default it gets MULTI.
     */
    private int getContactPrivateNumberCountType() {
        String privateCallNumber = null;
        Intent intent = getIntent();
        Uri contactUri = intent.getData();
        int countResult = CONTACT_NO_PRIVATE_NUMBER;
        if (contactUri != null) {
            ContentResolver cr = getContentResolver();
            String[] columns = { ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.CONTACT_ID };
            // Only the first row of the intent URI is read; in this projection, index 0 is the
            // MIME type and index 1 is the contact id.
            Cursor cursor = cr.query(contactUri, columns, null, null, null);
            try {
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    long contactId = cursor.getLong(1);
                    String mimeType = cursor.getString(0);

                    if ("vnd.android.cursor.item/vnd.iden20.profile".equals(mimeType)) {
                        mPrivateCallType = PRIVATE_CALL_TYPE_PTT;
                    } else if ("vnd.android.cursor.item/vnd.iden20.profile_alert"
                            .equals(mimeType)) {
                        mPrivateCallType = PRIVATE_CALL_TYPE_ALERT;
                    } else {
                        return CONTACT_NO_PRIVATE_NUMBER;
                    }

                    String[] projectionPhone =
                            new String[] { ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.Data.DATA5,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.Data.CONTACT_ID };
                    // Keeps phone, PTT-profile and alert-profile rows whose data1 has two
                    // asterisks with at least one character before, between and after them, and no
                    // comma. For example, "123*45*6" matches and "123*45" does not.
                    String selectionPhone = " ( mimetype='vnd.android.cursor.item/phone_v2'"
                            + " OR mimetype='vnd.android.cursor.item/vnd.iden20.profile'"
                            + " OR mimetype='vnd.android.cursor.item/vnd.iden20.profile_alert')"
                            + " AND data1 LIKE '_%*_%*_%' AND data1 NOT LIKE '%,%' ";
                    // Values starting with '#' are also accepted here. Because the OR is appended
                    // after the AND without parentheses, those rows match whatever their MIME
                    // type.
                    if (!DeviceProfile.mIdenTalkGroupCapable) {
                        selectionPhone += " OR data1 LIKE '#%'";
                    }

                    // The rows are read from the contact's data directory, built from the contact
                    // id, rather than from the URI in the intent.
                    Uri baseUri =
                            ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI,
                                    contactId);
                    Uri uriPhone =
                            Uri.withAppendedPath(baseUri,
                                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                    // Get the PTT call cursor
                    mPttCursor =
                            cr.query(uriPhone, projectionPhone, selectionPhone,
                                    null, null);

                    if (mPttCursor != null) {
                        mPttCursor =
                                ContactUtils.cursorFilterMultiData(mPttCursor,
                                        mPttCursor.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }

                    if (mPttCursor != null && mPttCursor.getCount() != 0) {
                        // With exactly one row, its own number is used; with several rows, the
                        // contact's default PTT entry is used if there is one.
                        if (mPttCursor.getCount() == 1 && mPttCursor.moveToFirst()) {
                            privateCallNumber =
                                    mPttCursor.getString(mPttCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                        } else {
                            privateCallNumber =
                                    ContactUtils.getDefaultOmegaPttData(this,
                                            contactId);
                        }
                    } else {
                        OLog.e(TAG, "getContactPrivateNumberCountType, no record found");
                    }
                    // privateCallNumber stays null when the query found no rows at all, so that
                    // case also yields MULTI.
                    countResult =
                            TextUtils.isEmpty(privateCallNumber) ? CONTACT_MULTI_PRIVATE_NUMBER
                                    : CONTACT_ONE_PRIVATE_NUMBER;
                } else {
                    OLog.e(TAG, "getContactPrivateNumberCountType, cursor was null or empty");
                }
            } finally {
                // The lookup cursor is closed on every path, including the early return for an
                // unknown MIME type; mPttCursor stays open for later use.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        mPrivateCallNumber = privateCallNumber;
        return countResult;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Other request codes go straight to the superclass.
        if (requestCode == REQUEST_CONTACT_PERMISSION) {
            if (PermissionManager.verifyPermissions(grantResults)) {
                OLog.v(TAG, "Contact permission has now been granted.");
                init();
            } else {
                OLog.v(TAG, "Contact permission was not granted.");
                // The warning is shown only when the user chose not to be asked again; the
                // activity closes either way.
                if (PermissionManager
                        .isContactsNeverAskAgainChecked(PrivateCallEntryActivity.this)) {
                    PermissionManager
                            .showContactsWarning(PrivateCallEntryActivity.this);
                }
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    /**
     * A restricted status opens DialogActivity in a new task and closes this activity.
     * NOT_WHITELISTED picks the outside-restriction dialog, and every other restricted status
     * picks the updating-whitelist dialog. An unrestricted status goes on with the call.
     */
    private void handleIsWhitelistedCallback(WhitelistStatus isWhitelisted) {
        if (PttUtils.isOutsideCommunicationRestricted(isWhitelisted)) {
            Intent openDialogIntent  = new Intent(this, DialogActivity.class);
            if (isWhitelisted == WhitelistStatus.NOT_WHITELISTED) {
                openDialogIntent.putExtra("extra_dialog_type",
                        DialogActivity.DialogType.OUTSIDE_COMMUNICATION_RESTRICTION.ordinal());
            } else {
                openDialogIntent.putExtra("extra_dialog_type",
                        DialogActivity.DialogType.UPDATING_WHITELIST.ordinal());
            }
            openDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openDialogIntent);
            finish();
        } else {
            handlePrivateCallActions();
        }
    }

    private void clearNewContact() {
        // Only the first row's contact id is needed, because the query was scoped to one contact.
        // The delete runs on a new thread so the database work stays off the UI thread.
        if (mPttCursor != null && mPttCursor.moveToFirst()) {
            // contact_id is the last column of the PTT projection
            final long contactId = mPttCursor.getLong(10);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MainApp mainApp = MainApp.getInstance();
                    new NewContactDAO().deleteNewContact(mainApp, contactId);
                }
            }).start();
        }
    }
}
