/*
 * Turns a picked contacts URI into one or more vCard 3.0 files and hands each file to the
 * ContentManager for sending. sendFile splits the URI into per-contact vCard URIs with
 * extractLookupUris and parses each one with ez-vcard through getvCardInStream. For other provider
 * URIs it replaces the telephone entries with ones read by getContactPhoneNumbers. Each card is
 * saved by writeVCardToFile, and the files are passed to sendVCardFile only if at least one write
 * succeeded. mSentContactsCount keeps growing across calls on the same instance.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.attachment.contact.Phone;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.permission.PermissionManager;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ContactAttachmentHandler extends AttachmentHandler {

    private static final String TAG = "ContactAttachmentHandler";
    /**
     * Matched as a substring of the whole incoming URI string, not as an authority.
     */
    private static final String URI_PATH_DEFAULT = "content://com.google.android.contacts";
    /**
     * Counts vCard files written, not files sent. It goes up before any send happens and is never
     * reset.
     */
    private int mSentContactsCount = 0;

    @Override
    public int sendFile(Context context, Uri uri, String address,
                        final boolean isForwarded) {

        // Starting as ATTACH_ERROR means a call that writes no card reports an error. A single
        // successful write turns it to SUCCESS, even if other contacts fail.
        int status = ATTACH_ERROR;
        Collection<File> contacts = null;
        // A URI that is not a contact URI also ends in CONTACT_PERMISSION_DENIED, because both
        // checks share the else branch.
        if (MediaUtils.isContactUri(uri) && PermissionManager.hasContactsPermissions(context)) {
            List<Uri> contactUris = extractLookupUris(uri);
            contacts = new ArrayList<>(contactUris.size());
            for (Uri contact : contactUris) {
                VCard vCard;
                // If the picked URI contains this app's package name or the default contacts
                // string, the original URI is parsed on every pass and its phone entries are kept
                // as they are. Otherwise the per-key URI is parsed and its numbers are rebuilt.
                if (contains(uri, context.getPackageName()) || contains(uri, URI_PATH_DEFAULT)) {
                    vCard = getvCardInStream(context, uri);
                } else {
                    vCard = getvCardInStream(context, contact);
                    if (vCard != null) {
                        // Numbers from the provider replace all TEL entries the exported card had,
                        // so each number gets the label worked out in getContactPhoneNumbers.
                        List<Phone> phones = getContactPhoneNumbers(context, contact);
                        vCard.removeProperties(Telephone.class);
                        for (Phone phone : phones) {
                            TelephoneType numberType = TelephoneType.get(phone.getTypeLabel());
                            vCard.addTelephoneNumber(phone.getNumber(), numberType);
                        }
                    }
                }
                if (vCard != null) {
                    // A null path skips this contact with only a log entry; the loop carries on
                    // with the next key.
                    String newFileName = MediaUtils.generateNewContactFilePath(null,
                            ConversationEvent.EventDirection.Outgoing);
                    if (newFileName != null) {
                        File sentContact = new File(newFileName);
                        try {
                            writeVCardToFile(vCard, sentContact);
                            status = SUCCESS;
                            contacts.add(sentContact);
                            mSentContactsCount++;
                        } catch (IOException e) {
                            OLog.e(TAG, "Fail writing data to new sent contact file.");
                        }
                    } else {
                        OLog.e(TAG, "Fail generating new sent contact file.");
                    }
                }
            }
            // Analytics receives the status after the writes and before any send, so a later send
            // failure is not reflected there.
            AnalyticsWrapper.logShareContactInfo(status);
        } else {
            status = CONTACT_PERMISSION_DENIED;
        }

        // Sending happens only after at least one write succeeded. Any failed send sets the result
        // back to ATTACH_ERROR, but the loop still tries the remaining files.
        if (status == SUCCESS) {
            for (File vCard : contacts) {
                if (!sendVCardFile(vCard, address, isForwarded)) {
                    status = ATTACH_ERROR;
                }
            }
        }
        return status;
    }

    private boolean contains(final Uri uri, final String path) {
        return uri.toString().contains(path);
    }

    /**
     * Returns only the first card in the stream, or null if the stream cannot be opened.
     */
    private VCard getvCardInStream(Context context, Uri uri) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            return Ezvcard.parse(stream).first();
        } catch (IOException e) {
            OLog.e(TAG, "Fail generating new InputStream.");
        }
        return null;
    }

    /**
     * For a vCard URI the keys are in the last path segment; otherwise they are in the segment
     * after "lookup". Keys are separated by ':'. For example, the segment "k1:k2" gives two URIs:
     * CONTENT_VCARD_URI/k1 and CONTENT_VCARD_URI/k2.
     */
    private List<Uri> extractLookupUris(Uri contactUri) {
        List<String> segments = contactUri.getPathSegments();
        int index = MediaUtils.isContactVCardUri(contactUri)
                ? segments.size() - 1
                : segments.indexOf("lookup") + 1;
        if (index != -1) {
            List<String> lookupKeys = Arrays.asList(segments.get(index).split(":"));
            List<Uri> contacts = new ArrayList<>(lookupKeys.size());
            for (String key : lookupKeys) {
                Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
                        key);
                contacts.add(contact);
            }
            return contacts;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Resolves the lookup URI to a contact URI and takes the contact ID from its last segment. It
     * then builds one Phone per Phone data row for that ID. If the contact cannot be resolved or
     * the cursor is null, it returns an immutable empty list.
     */
    private List<Phone> getContactPhoneNumbers(Context context, Uri vCardUri) {
        ContentResolver contentResolver = context.getContentResolver();
        List<Phone> phones = null;
        String contactId = null;

        Uri contactUri = ContactsContract.Contacts.lookupContact(contentResolver, vCardUri);
        if (contactUri != null) {
            contactId = contactUri.getLastPathSegment();
        }

        if (contactId != null) {
            Cursor phoneNumber = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{ contactId },
                    null
            );

            if (phoneNumber != null) {

                phones = new ArrayList<>(phoneNumber.getCount());
                String label;
                String number;
                try {
                    while (phoneNumber.moveToNext()) {
                        // Columns are read by position, matching the projection order: 0 is TYPE,
                        // 1 is LABEL and 2 is NUMBER.
                        int type = phoneNumber.getInt(0);
                        // Custom types keep their text in the LABEL column. Built-in types use the
                        // platform's localized type name, so the empty fallback argument has no
                        // effect here.
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            label = phoneNumber.getString(1);
                        } else {
                            CharSequence sequence = ContactsContract.
                                    CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                                            type, "");
                            label = sequence.toString();
                        }
                        number = phoneNumber.getString(2);
                        Phone phone = new Phone(label, number);
                        phones.add(phone);
                    }
                } finally {
                    // Closing in finally releases the cursor even if reading a row throws.
                    phoneNumber.close();
                }

            }
        }
        if (phones == null) {
            phones = Collections.emptyList();
        }
        return phones;
    }

    /**
     * Always writes vCard 3.0, whatever version was parsed. A null file or card writes nothing and
     * throws nothing.
     */
    private void writeVCardToFile(VCard vCard, File file) throws IOException {
        if (file != null && vCard != null) {
            Ezvcard.write(vCard)
                    .version(VCardVersion.V3_0)
                    .go(file);
        }
    }

    /**
     * Success only means the file is non-empty and a ContentManager exists; the result of
     * sendContact itself is not checked.
     */
    private boolean sendVCardFile(File vCardFile, String address, final boolean isForwarded) {
        boolean success = false;
        if (vCardFile.length() > 0 && mContentManager != null) {
            mContentManager.sendContact(Uri.fromFile(vCardFile), address, isForwarded);
            success = true;
        }
        return success;
    }

    public int getSentContactsCount() {
        return mSentContactsCount;
    }
}
