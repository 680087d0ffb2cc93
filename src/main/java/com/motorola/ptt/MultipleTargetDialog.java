/*
 * Lets the user pick one of a contact's phone numbers as the target of a push-to-talk conversation
 * or a call alert. The constructor reads the phone rows of the given cursor into items and merges
 * duplicates through Collapser. It then builds a list dialog that has a "set primary" checkbox. A
 * tap on a row, or show() when only one number is left, records the target and can save it as the
 * contact's default in the background. It then checks the whitelist when communication is
 * restricted, and opens a conversation or an alert dialog. The cursor stays open for the dialog's
 * life and is closed in onDismiss.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.util.Collapser;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;

public class MultipleTargetDialog implements AdapterView.OnItemClickListener,
                                             DialogInterface.OnDismissListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Holds only the rows with the phone MIME type, after collapsing; its positions match the
     * adapter rows and the position given to onItemClick.
     */
    private final ArrayList<DCItem> mPhoneItemList;
    public final AlertDialog mDialog;
    /**
     * Held open while the dialog lives, because the constructor reads it twice; onDismiss closes
     * it.
     */
    private final Cursor mPhonesCursor;
    /**
     * Chooses alert or conversation, the row label, and which profile MIME type
     * makeDefaultPttNumber writes.
     */
    private final boolean mSendAlert;
    private final PrivateCallEntryActivity mActivity;
    /**
     * Stays null until a row is chosen.
     */
    private String mChosenTarget = null;
    /**
     * Mirrors the checkbox; it is read only when a row is chosen.
     */
    private boolean mMakePrimary = false;
    /**
     * Taken from the cursor's first row; it stays 0 if the cursor is empty.
     */
    private long mContactId = 0;
    /**
     * Public flag that handleTargetActions sets when it launches an alert.
     */
    public boolean mDialogIsLaunchPrivateCallAlert = false;

    public MultipleTargetDialog(PrivateCallEntryActivity activity, Cursor c, boolean sendAlert) {
        mActivity = activity;
        mSendAlert = sendAlert;
        mPhonesCursor = c;
        mPhoneItemList = makePhoneItemsList(mPhonesCursor);
        // Collapser uses the DCItem collapse methods below, so it must run before the adapter
        // wraps the list.
        Collapser.collapseList(mPhoneItemList);

        PhonesAdapter adapter = new PhonesAdapter(activity, mPhoneItemList, sendAlert);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_primary_checkbox, null);
        CheckBox checkBoxView = (CheckBox) view.findViewById(R.id.setPrimary);
        checkBoxView.setOnCheckedChangeListener(this);

        String title = null;
        // Title and contact id come from the first row whatever its MIME type; an empty cursor
        // leaves the title null and mContactId at 0.
        if (c.moveToFirst()) {
            title = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            mContactId = c.getLong(c.getColumnIndex(Data.CONTACT_ID));
        }
        ListView listView = (ListView) view.findViewById(R.id.listPrimaryCheckBox);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        mDialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view)
            .setOnDismissListener(this)
            .create();
    }

    public AlertDialog show() {
        // A single number skips the dialog and is chosen at position 0; an empty list still shows
        // the dialog.
        if (mPhoneItemList.size() == 1) {
            onItemClick(null, null, 0, 0);
        } else {
            mDialog.show();
        }
        // Returned even when it was never shown.
        return mDialog;
    }

    private class DCItem implements Collapser.Collapsible<DCItem> {
        final String phoneNumber;
        final String dcDomain;
        final long id;
        final long rawContactId;
        final long photoId;
        final int type;

        public DCItem(long id, String phoneNumber, String dcDomain, int type,
                      long rawContactId, long photoId) {
            this.id = id;
            // A null number becomes "", so comparison and display never see null.
            this.phoneNumber = phoneNumber != null ? phoneNumber : "";
            this.dcDomain = dcDomain;
            this.type = type;
            this.rawContactId = rawContactId;
            this.photoId = photoId;
        }

        @Override
        public boolean collapseWith(DCItem t) {
            // Uses the same test as shouldCollapseWith and changes neither item.
            return shouldCollapseWith(t);
        }

        // Same number and same non-null domain count as duplicates
        @Override
        public boolean shouldCollapseWith(DCItem t) {
            // For example, "555-0100" and "5550100" with domain "d" on both match; a null domain
            // never matches, even against another null.
            return PhoneNumberUtils.compare(mActivity, phoneNumber, t.phoneNumber)
                && dcDomain != null
                && dcDomain.equals(t.dcDomain);
        }

        @Override
        public String toString() {
            return phoneNumber;
        }
    }

    private static class PhonesAdapter extends ArrayAdapter<DCItem> {
        private final boolean sendAlert;
        private final Context mContext;

        public PhonesAdapter(Context context, List<DCItem> objects, boolean sendAlert) {
            // The base getView fills text2 with toString(), which is the number.
            super(context, R.layout.dc_disambig_item, android.R.id.text2, objects);
            this.sendAlert = sendAlert;
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            DCItem item = getItem(position);
            TextView name = (TextView) view.findViewById(android.R.id.text1);
            TextView line = (TextView) view.findViewById(android.R.id.text2);
            // Every row shows the same label in text1, chosen by the mode; text2 is set again from
            // the item.
            name.setText(mContext.getString(sendAlert ? R.string.native_contact_omega_alert_lable : R.string.native_contact_omega_ptt_lable));
            if (item != null) {
                line.setText(item.phoneNumber);
            }
            return view;
        }
    }

    /**
     * Stores the number in DATA5 of the contact's profile row for the current mode, or creates a
     * raw contact when there is none.
     */
    private void makeDefaultPttNumber(final String pttNumber, boolean sendAlert) {
        String mimeProfile;
        if (sendAlert) {
            mimeProfile = "vnd.android.cursor.item/vnd.iden20.profile_alert";
        } else {
            mimeProfile = "vnd.android.cursor.item/vnd.iden20.profile";
        }

        // An empty number returns before any thread starts.
        if (TextUtils.isEmpty(pttNumber)) {
            return;
        }

        final String mimeProfileStr = mimeProfile;
        // Runs the provider query and update off the UI thread; nothing reports back, so the call
        // or alert goes ahead without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri baseUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, mContactId);
                Uri dataUri = Uri.withAppendedPath(baseUri, Contacts.Data.CONTENT_DIRECTORY);
                String[] projection = new String[]{Data._ID};
                String selection = Data.MIMETYPE + "='" + mimeProfileStr + "'";
                Cursor c = mActivity.getContentResolver()
                    .query(dataUri, projection, selection, null, null);
                try {
                    // Only the first matching profile row is updated.
                    if (c != null && c.moveToFirst()) {
                        ContentValues values = new ContentValues(1);
                        values.put(Data.DATA5, pttNumber);
                        long id = c.getLong(0);
                        mActivity.getContentResolver().update(
                                            ContentUris.withAppendedId(Data.CONTENT_URI, id), values, null, null);
                    } else {
                        // With no profile row, ContactUtils.createRawContact gets the contact id
                        // and the number twice.
                        ContactUtils.createRawContact(mActivity, mContactId, pttNumber, pttNumber);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Out-of-range positions are ignored without feedback; show() relies on position 0 being
        // valid when the list has one item.
        if (mPhoneItemList.size() > position && position >= 0) {
            DCItem d = mPhoneItemList.get(position);
            mChosenTarget = d.phoneNumber;
            // Effectively final copy for use inside the observer lambda.
            final String selectedTarget = d.phoneNumber;
            // The default is written before the restriction check, so it is saved even if the
            // contact is then blocked.
            if (mMakePrimary) {
                makeDefaultPttNumber(d.phoneNumber, mSendAlert);
            }

            MainApp mainApp = MainApp.getInstance();
            ContactRepository contactRepository = new ContactRepository(mainApp);
            if (MainApp.isCompanyCommunicationRestricted()) {
                // The LiveData is observed with the activity as lifecycle owner, so each status it
                // emits runs this check again.
                contactRepository.checkIsWhitelisted(selectedTarget).observe(mActivity, whitelistStatus -> {
                    if (PttUtils.isOutsideCommunicationRestricted(whitelistStatus)) {
                        PttUtils.showCommunicationRestrictedDialog(mActivity, whitelistStatus.getStringResource());
                    } else {
                        handleTargetActions(selectedTarget);
                    }
                });
            } else {
                handleTargetActions(selectedTarget);
            }
        }
    }

    private void handleTargetActions(String target) {
        if (mSendAlert) {
            mDialogIsLaunchPrivateCallAlert = true;
            // If no alert dialog is returned, the chooser is left open.
            Dialog alertDialog = PttUtils.showCallAlertDialog(mActivity, target);
            if (alertDialog != null) {
                // The chooser closes with the alert dialog, not under it.
                alertDialog.setOnDismissListener(dialog -> mDialog.dismiss());
            }
        } else {
            PttUtils.openConversation(mActivity, target);
            // The conversation path closes the chooser at once, which triggers onDismiss and
            // closes the cursor.
            mDialog.dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Affects only rows chosen after this change.
        mMakePrimary = isChecked;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After this the cursor given to the constructor can no longer be read.
        mPhonesCursor.close();
    }

    /**
     * Returns null until a row has been chosen.
     */
    public String getChosenTarget() {
        return mChosenTarget;
    }

    private ArrayList<DCItem> makePhoneItemsList(Cursor phonesCursor) {
        ArrayList<DCItem> pusherItemList = new ArrayList<DCItem>();
        // Rewinds to before the first row, since the cursor's position on entry is unknown.
        phonesCursor.moveToPosition(-1);
        while (phonesCursor.moveToNext()) {
            String phoneMT = phonesCursor.getString(phonesCursor.getColumnIndex(Data.MIMETYPE));
            // Rows of other MIME types are skipped, so the list can end up empty.
            if (Phone.CONTENT_ITEM_TYPE.equals(phoneMT)) {
                long id = phonesCursor.getLong(phonesCursor.getColumnIndex(Data._ID));
                long rawContactId = phonesCursor.getLong(
                                        phonesCursor.getColumnIndex(Data.CONTACT_ID));
                String phoneNumber = phonesCursor.getString(
                                         phonesCursor.getColumnIndex(Data.DATA1));
                int type = phonesCursor.getInt(
                               phonesCursor.getColumnIndex(Data.DATA2));
                String dcDomain = phonesCursor.getString(
                                      phonesCursor.getColumnIndex(Data.DATA5));
                long photoId = phonesCursor.getLong(
                                   phonesCursor.getColumnIndex(Phone.PHOTO_ID));
                DCItem p = new DCItem(id, phoneNumber, dcDomain, type, rawContactId, photoId);
                pusherItemList.add(p);
            }
        }
        return pusherItemList;
    }
}
