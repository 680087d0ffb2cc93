/*
 * Renders a conversation bubble for a shared vCard contact, showing a display name, an avatar and
 * up to two action buttons. bind reads the VCard from the list item and splits its telephone
 * entries into UFMI numbers and ordinary phones. It wires the first button either to open a PTT
 * conversation or to send an SMS invitation, offering a picker dialog when there are several
 * numbers. On incoming bubbles the second button opens the attached vCard file, either in a
 * contacts app or in EditContactActivity with prefilled extras. bind relies on the views found in
 * onContentCreated, and mImageHashCode lets a rebind skip reloading an avatar photo that is
 * already shown.
 */
package com.motorola.ptt.conversation.event.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventAction;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.contacts.view.EditContactActivity;
import com.motorola.ptt.conversation.ui.ContactConversationListItem;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.InvitationUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ViewConstructor")
public final class ContactBubbleView extends MediaBubbleView<ContactConversationListItem> {

    private final String TAG = ContactBubbleView.class.getSimpleName();
    private View mContentSeparator;
    private TextView mContactName;
    private PttContactBadge mContactAvatar;
    private LinearLayout mButtonsLayout;
    private Button mFirstButton;
    private Button mSecondButton;
    /**
     * Hash of the photo bytes last loaded into the avatar, or 0 when the profile image was used
     * instead; bind compares against it to skip loading the same photo again.
     */
    private int mImageHashCode;

    public ContactBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public ContactBubbleView(Context context) {
        super(context);
    }

    public ContactBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onCreate(boolean isOutgoing) {
        super.onCreate(isOutgoing);
        mButtonsLayout = findViewById(R.id.buttons_layout);
    }

    @Override
    protected void onEnterPressed() {
        // Pressing enter moves focus into the button row, so the action buttons can then be
        // reached by key navigation.
        mButtonsLayout.requestFocus();
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();
        mContactAvatar = findViewById(R.id.contact_photo);
        mContactName = findViewById(R.id.contact_name);
        mContentSeparator = findViewById(R.id.content_separator);
        mFirstButton = findViewById(R.id.first_button);
        mSecondButton = findViewById(R.id.second_button);

        // Placeholder avatar that stays until bind loads a photo or a profile image.
        mContactAvatar.setImageResource(R.drawable.ic_contact_picture_holo_light);
    }

    @Override
    public void bind(
            final ConversationAdapterData adapterData, ContactConversationListItem listItem,
            Contact contact, RecordingInfo recordingInfo)
    {
        final VCard vCardContact = listItem.getVCardContact();

        super.bind(adapterData, listItem, contact, recordingInfo);

        final Context context = getContext();

        // getDisplayName falls back to a number, an email or a fixed string, so this text is never
        // empty.
        String displayName = getDisplayName(vCardContact);
        mContactName.setText(displayName);

        List<Telephone> telephones = vCardContact.getTelephoneNumbers();

        // Hidden first and shown again only when a usable number is found, so a button set by an
        // earlier bind does not stay visible for a contact without numbers.
        mFirstButton.setVisibility(GONE);
        if (!telephones.isEmpty()) {
            final List<String> ufmis = new ArrayList<>();
            final List<String> phones = new ArrayList<>();
            for (Telephone telephone : telephones) {
                String number = telephone.getText();
                // Each number lands in at most one list: a valid UFMI goes to ufmis even if it
                // would also pass the phone check, and numbers failing both checks are dropped.
                if (DispatchNumberUtils.isValidUfmi(number)) {
                    ufmis.add(number);
                } else if (ContactUtils.isValidPhone(number)) {
                    phones.add(number);
                }
            }

            // UFMI wins over phones, so the invite action is offered only when the card has no
            // UFMI at all and the invite feature is on.
            if (!ufmis.isEmpty()) {
                mFirstButton.setVisibility(VISIBLE);
                mFirstButton.setText(R.string.contact_bubble_action_ptt);
                mFirstButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While a dispatch call is active, no conversation is opened and an error
                        // message is shown instead.
                        if (!PttUtils.isDispatchCallActive()) {
                            // A single UFMI opens directly, while several UFMIs open a list
                            // dialog. The list is backed by ufmis, so the tapped row index maps
                            // straight back: with ufmis [A, B], tapping the second row gives item
                            // 1, which is B.
                            if (ufmis.size() == 1) {
                                openConversation(context, ufmis.get(0));
                            } else {
                                ArrayAdapter<String> arrayAdapterUfmi =
                                        new ArrayAdapter<>(context,
                                                android.R.layout.simple_list_item_1, ufmis);
                                AlertDialog.Builder builderUfmi =
                                        new AlertDialog.Builder(context);
                                builderUfmi.setTitle(R.string.contact_bubble_action_ptt);
                                builderUfmi.setAdapter(arrayAdapterUfmi,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int item) {
                                                openConversation(context, ufmis.get(item));
                                            }
                                        });
                                builderUfmi.show();
                            }
                        } else {
                            PttErrorMessage.showErrorMessageFromApp(context,
                                    PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                        }
                    }
                });
            } else if (!phones.isEmpty() && MainApp.isInviteFriendsFeatureOn()) {
                mFirstButton.setVisibility(VISIBLE);
                mFirstButton.setText(R.string.contact_bubble_action_invite);
                mFirstButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same single-or-pick pattern as the PTT button, with the dialog backed by
                        // the phones list so the row index picks the number to invite.
                        if (phones.size() == 1) {
                            inviteAddress(context, phones.get(0));
                        } else {
                            ArrayAdapter<String> arrayAdapterPhone =
                                    new ArrayAdapter<>(context,
                                            android.R.layout.simple_list_item_1, phones);
                            AlertDialog.Builder builderPhone = new AlertDialog.Builder(context);
                            builderPhone.setTitle(R.string.contact_bubble_action_invite);
                            builderPhone.setAdapter(arrayAdapterPhone,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int item) {
                                            inviteAddress(context, phones.get(item));
                                        }
                                    });
                            builderPhone.show();
                        }
                    }
                });
            }
        }

        mContactAvatar.setEnabled(false);
        // Only incoming bubbles offer to add the contact; outgoing ones hide the second button.
        if (mIsOutgoing) {
            mSecondButton.setVisibility(GONE);
        } else {
            mSecondButton.setVisibility(VISIBLE);
            mSecondButton.setText(R.string.contact_bubble_action_add);
            mSecondButton.setOnClickListener(view -> {
                // URI of the newest event's remote media, which is the vCard file attached to this
                // bubble.
                Uri uri = mListItem.getNewestConversationEvent()
                        .getRemoteMedia().getPathUri();
                Intent intent;
                // When a contacts app exists, the file itself is handed over with its MIME type
                // and a read grant. Otherwise the in-app editor is opened with fields parsed from
                // the file.
                if (ContactUtils.hasContactApplication()) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, MediaUtils.getMimeType(context, uri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    AnalyticsWrapper.logEditContactOpenedAction(
                            AnalyticsWrapper.EditContactOpenedAction.CONTACT_ATTACHMENT);
                    intent = new Intent(mContext,
                            EditContactActivity.class);
                    try {
                        String path = mListItem
                                .getNewestConversationEvent().getRemoteMedia().getPath();
                        // Only the first card in the file is used. It maps to the extras "name"
                        // (formatted name), "address" (first number), "phone" (second number) and
                        // "email" (first email). For example, a card with numbers X, Y and Z
                        // yields address X and phone Y, and Z is not passed.
                        VCard vcard = Ezvcard.parse(new File(path)).first();
                        if (vcard != null) {
                            if (vcard.getFormattedName() != null) {
                                intent.putExtra("name",
                                        vcard.getFormattedName().getValue());
                            }
                            if (null != vcard.getTelephoneNumbers()) {
                                if (vcard.getTelephoneNumbers().size() > 0) {
                                    Telephone number = vcard.getTelephoneNumbers().get(0);
                                    if (number != null) {
                                        intent.putExtra("address",
                                                number.getText());
                                    }
                                }
                                if (vcard.getTelephoneNumbers().size() > 1) {
                                    Telephone number = vcard.getTelephoneNumbers().get(1);
                                    if (number != null) {
                                        intent.putExtra("phone",
                                                number.getText());
                                    }
                                }
                            }
                            if (vcard.getEmails() != null && vcard.getEmails().size() > 0) {
                                Email email = vcard.getEmails().get(0);
                                if (email != null) {
                                    intent.putExtra("email",
                                            email.getValue());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // On any read or parse failure the error is only logged, and the editor is
                        // still started with whatever extras were set before the failure.
                        OLog.e(TAG, "Couldn't read media file exception " + e);
                    }
                }

                try {
                    // A missing target activity results in a short toast rather than a crash; the
                    // ADDED event below is logged in both cases.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
                }
                AnalyticsWrapper.logContactBubbleAction(
                        EventAction.ContactBubbleInteraction.ADDED);
            });
        }

        // The separator between content and buttons shows only when at least one button is
        // visible.
        if (mFirstButton.getVisibility() == VISIBLE || mSecondButton.getVisibility() == VISIBLE) {
            mContentSeparator.setVisibility(VISIBLE);
        } else {
            mContentSeparator.setVisibility(GONE);
        }

        List<Photo> photos = vCardContact.getPhotos();
        // Without a photo, a Profile with an empty address and the display name is loaded through
        // ProfileUtils. Resetting the hash to 0 makes sure a photo bound later is loaded.
        if (photos.isEmpty()) {
            Profile profile = new Profile("", displayName);
            ProfileUtils.loadImage(profile, mContactAvatar);
            mImageHashCode = 0;
        } else {
            Photo photo = photos.get(0);
            // Arrays.hashCode depends on the byte content, so rebinding the same photo bytes gives
            // the same hash and Glide is not called again.
            int hashCode = Arrays.hashCode(photo.getData());
            if (mImageHashCode != hashCode) {
                mImageHashCode = hashCode;

                Glide.with(context).asBitmap()
                        .load(photo.getData()).into(mContactAvatar);
            }
        }
    }

    /**
     * Logs the OPEN_CONVERSATION interaction, then opens the conversation with the given UFMI
     * through PttUtils.
     */
    private void openConversation(Context context, String ufmi) {
        AnalyticsWrapper.logContactBubbleAction(
                EventAction.ContactBubbleInteraction.OPEN_CONVERSATION);
        PttUtils.openConversation(context, ufmi);
    }

    /**
     * Logs the invite, builds the invitation text by formatting the invitation string with the
     * download string and this user's own dispatch id, then opens the SMS app addressed to the
     * number.
     */
    private void inviteAddress(Context context, String number) {
        AnalyticsWrapper.logContactBubbleAction(EventAction.ContactBubbleInteraction.INVITED);
        String invitation = context.getString(R.string.invitation,
                context.getString(R.string.omega_server_download),
                MainApp.getInstance().getIpDispatch().getDispatchId());
        AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.SMS);
        InvitationUtils.openSmsApp(context, number, invitation);
    }

    /**
     * Tries the formatted name, then the first telephone number, then the first email, and finally
     * the no-name string. Empty values count as missing, so a card with an empty name and numbers
     * ["123"] shows "123".
     */
    private String getDisplayName(VCard vCardContact) {
        String displayName = null;

        if (vCardContact.getFormattedName() != null) {
            displayName = vCardContact.getFormattedName().getValue();
        }
        if (TextUtils.isEmpty(displayName) && !vCardContact.getTelephoneNumbers().isEmpty()) {
            displayName = vCardContact.getTelephoneNumbers().get(0).getText();
        }
        if (TextUtils.isEmpty(displayName) && !vCardContact.getEmails().isEmpty()) {
            displayName = vCardContact.getEmails().get(0).getValue();
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = getContext().getString(R.string.no_name_contact);
        }

        return displayName;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_contact;
    }

}
