/*
 * Base view for a message bubble in the conversation list. Construction inflates an incoming or
 * outgoing frame, paints a rounded background that depends on direction, and inflates the subclass
 * content layout into it. bind then fills in the time, the repeat count and the sender title from
 * the adapter data. Enter or D-pad centre calls the subclass through onEnterPressed, and Menu
 * opens the bubble's context menu. In selection mode it adds Forward and Delete items, and Forward
 * packs each selected bubble's newest event into an AttachmentFile and starts
 * ShareContentActivity.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.LocationInfo;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.conversation.attachment.ui.AttachmentFile;
import com.motorola.ptt.conversation.attachment.ui.AttachmentFileType;
import com.motorola.ptt.conversation.attachment.ui.ShareContentActivity;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.contactLoad.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BubbleView<T extends ConversationListItem> extends EventView<T> {

    /**
     * Chosen once at construction. The three framework constructors fix it to false, so only the
     * isOutgoing constructor can produce a right-side bubble.
     */
    protected boolean mIsOutgoing;
    protected Contact mContact;
    protected Crowd mCrowd;
    protected Context mContext;
    protected Conversation mConversation;
    protected ConstraintLayout mBubble;
    protected TextView mInfoText;
    protected TextView mTitle;
    protected TextView mTime;
    protected TextView mForwardedIndication;
    /**
     * Set in bind by reference comparison with the final element of the adapter's item list, so it
     * is true only for that exact object.
     */
    protected boolean mIsLastBubble = false;

    public BubbleView(Context context) {
        super(context);
        // mContext must be set before onCreate, because inflation, colour lookups and the
        // background all read it.
        setContext(context);
        onCreate(false);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
        onCreate(false);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContext(context);
        onCreate(false);
    }

    public BubbleView(Context context, boolean isOutgoing) {
        super(context);
        setContext(context);
        onCreate(isOutgoing);
    }

    protected void setContext(Context context) {
        mContext = context;
    }

    /**
     * Runs from the constructors, so subclass overrides such as onContentCreated execute before
     * the subclass constructor body. mIsOutgoing is set first because the layout choice and the
     * background shape both read it. mBubble must be found before the content layout is inflated
     * into it.
     */
    protected void onCreate(boolean isOutgoing) {
        setFocusable(true);
        mIsOutgoing = isOutgoing;

        int bubbleLayout;
        if (mIsOutgoing) {
            bubbleLayout = R.layout.view_bubble_right;
        } else {
            bubbleLayout = R.layout.view_bubble_left;
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);

        inflater.inflate(bubbleLayout, this);

        mInfoText = findViewById(R.id.bubble_info);
        mBubble = findViewById(R.id.bubble);

        setBubbleShapeAppearanceModelFor(mBubble);

        // Only the first ACTION_DOWN of a press is handled (repeat count 0), so holding a key does
        // not fire again. Returning true consumes Enter, D-pad centre and Menu, and false lets
        // every other key through to default handling.
        this.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                int eventKeyCode = event.getKeyCode();
                if (eventKeyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || eventKeyCode == KeyEvent.KEYCODE_ENTER) {
                    onEnterPressed();

                    return true;
                }
                if (eventKeyCode == KeyEvent.KEYCODE_MENU) {
                    mBubble.showContextMenu();

                    return true;
                }
            }

            return false;
        });

        // Places the subclass content inside the bubble. onContentCreated runs afterwards so its
        // findViewById calls can find views from both layouts.
        inflater.inflate(getContentLayout(), mBubble, true);

        onContentCreated();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);

        // Forward is set up according to canForward, while Delete is always offered.
        setupForwardMenuItem(menu, canForward());
        setupDeleteMenuItem(menu, true);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        super.onActionItemClicked(mode, item);

        // Any other item falls through and returns false after the superclass has handled it.
        if (item.getItemId() == R.id.menu_conversation_forward) {
            forwardConversationEvents();
            mode.finish();

            return true;
        }

        return false;
    }

    /**
     * The bottom corner on the sender's side is square: outgoing bubbles get radius 0
     * bottom-right, incoming bubbles get 0 bottom-left, and every other corner uses half the
     * default margin. That same radius, truncated to int, is the padding on all four sides, so an
     * 8.75px radius gives 8px padding.
     */
    protected void setBubbleShapeAppearanceModelFor(ConstraintLayout bubble) {
        float defaultRadius = getResources().getDimension(R.dimen.half_default_material_margin);
        int halfDefaultPaddingRadius = (int) defaultRadius;

        float bottom_left_corner = mIsOutgoing ? defaultRadius : 0;
        float bottom_right_corner = mIsOutgoing ? 0 : defaultRadius;

        int bubbleBackgroundColor = mIsOutgoing ? R.color.bubble_right_selector_color :
                R.color.bubble_left_selector_color;

        ShapeAppearanceModel shapeAppearanceModel =
                new ShapeAppearanceModel.Builder()
                        .setBottomLeftCorner(CornerFamily.ROUNDED, bottom_left_corner)
                        .setBottomRightCorner(CornerFamily.ROUNDED, bottom_right_corner)
                        .setTopLeftCorner(CornerFamily.ROUNDED, defaultRadius)
                        .setTopRightCorner(CornerFamily.ROUNDED, defaultRadius)
                        .build();

        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        // A colour state list is used, so the fill follows the view's current state.
        shapeDrawable.setFillColor(ContextCompat.getColorStateList(mContext, bubbleBackgroundColor));

        shapeDrawable.setPadding(halfDefaultPaddingRadius, halfDefaultPaddingRadius,
                halfDefaultPaddingRadius, halfDefaultPaddingRadius);

        ViewCompat.setBackground(bubble,
                shapeDrawable);
    }

    protected int getColor(int color) {
        return ContextCompat.getColor(mContext, color);
    }

    @Override
    public void bind(ConversationAdapterData adapterData, T item, Contact contact, RecordingInfo recordingInfo) {
        this.mConversation = adapterData.getConversation();
        this.mAdapterData = adapterData;
        this.mCrowd = adapterData.getCrowd();
        this.mListItem = item;
        this.mContact = contact;
        // The adapter's item list must be non-empty, because its final element is read at index
        // size - 1.
        this.mIsLastBubble =
                (adapterData.getConversationListItems().
                        get(adapterData.getConversationListItems().size() - 1) == item);

        int eventsCount = item.getEventCount();
        boolean isGroupHead = item.isGroupHead();

        // A grouped item shows how many events it holds beyond the first: 3 grouped events format
        // the string with 2.
        if (eventsCount > 1) {
            mInfoText.setText(mContext.getString(R.string.number_of_calls, eventsCount - 1));
            mInfoText.setVisibility(VISIBLE);
        } else {
            mInfoText.setVisibility(GONE);
        }

        // The time comes from the newest event and is formatted as time of day only.
        long time = mListItem.getNewestConversationEvent().getTimestamp();
        String displayTime = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_TIME);
        mTime.setText(displayTime);
        mTime.setTextColor(getColor(R.color.bubble_theme_time_color));

        String displayName = contact == null ? null : contact.getDisplayName();

        // mTitle is null for content layouts without a bubble_title view. The title appears only
        // on incoming group heads inside a crowd. It shows the contact's display name, or the
        // originator address when there is no contact or no name.
        if (mTitle != null) {
            if (!mIsOutgoing && isGroupHead) {
                String address = item.getNewestConversationEvent().getOriginatorAddress();
                if (mCrowd == null) {
                    mTitle.setVisibility(GONE);
                } else {
                    mTitle.setText(displayName == null ? address : displayName);
                    mTitle.setVisibility(VISIBLE);
                    mTitle.setTextColor(getColor(R.color.primary_base));
                }
            } else {
                mTitle.setVisibility(GONE);
            }
        }
    }

    public Contact getContact() {
        return mContact;
    }

    protected void onContentCreated() {
        mTime = findViewById(R.id.bubble_time);
        mTitle = findViewById(R.id.bubble_title);
        // These lookups return null when a content layout lacks the view. The title and forward
        // indicator are null-checked where they are used, but bind uses mTime directly, so every
        // content layout must provide bubble_time.
        mForwardedIndication = findViewById(R.id.bubble_forward_indication);
    }

    protected void setForwardedIndicationVisibility(boolean isForwarded) {
        if (mForwardedIndication != null) {
            mForwardedIndication.setVisibility(isForwarded ? VISIBLE : GONE);
        }
    }

    private void forwardConversationEvents() {
        // With no selection, no activity is started.
        if (mSelectedItems == null) {
            return;
        }

        // One selected bubble sends ACTION_SEND and several send ACTION_SEND_MULTIPLE. Both grant
        // the receiving activity read and write URI permission.
        boolean isSendAction = (mSelectedItems.size() == 1);
        Intent intent =
                new Intent(mContext, ShareContentActivity.class)
                        .setAction((isSendAction) ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                        .addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        ArrayList<AttachmentFile> attachmentFileList = new ArrayList<>();

        for (EventView<ConversationListItem> item : mSelectedItems) {
            // Selected views that are not bubbles add no entry to the list.
            if (item instanceof BubbleView) {
                BubbleView<?> bubbleView = (BubbleView<?>) item;
                ConversationEvent newestConversationEvent = bubbleView.mListItem.getNewestConversationEvent();
                RemoteMedia remoteMedia = newestConversationEvent.getRemoteMedia();
                LocationInfo location = newestConversationEvent.getLocation();
                // The stored subtype integer is used as an ordinal index into EventMediaSubtype.
                ConversationEvent.EventMediaSubtype eventMediaSubtype = ConversationEvent.EventMediaSubtype.values()[
                        newestConversationEvent.getSubtype()];

                AttachmentFile attachmentFile = null;
                // An attachment is read-only when the event was received or was itself forwarded,
                // so only the user's own original events are passed as writable.
                boolean isReadOnly = !bubbleView.mIsOutgoing || newestConversationEvent.isForwarded();

                switch (eventMediaSubtype) {
                    // Voice notes pass the media path, which is null without remote media, plus a
                    // fourth true argument that the other types do not pass.
                    case VoiceNote:
                    case AutoVoiceNotes:
                        attachmentFile = new AttachmentFile(
                                remoteMedia == null ? null : remoteMedia.getPath(),
                                AttachmentFileType.VOICE.getType(),
                                isReadOnly,
                                true);
                        break;
                    // A text event carries its text in the remote media. A text event with no
                    // remote media is treated as a shared location, whose LatLng is null when the
                    // event has no location.
                    case TextOnly:
                        if (remoteMedia != null) {
                            String text = remoteMedia.getText();
                            attachmentFile = new AttachmentFile(
                                    text,
                                    AttachmentFileType.MESSAGE.getType(),
                                    isReadOnly);
                        } else {
                            LatLng latLng = null;
                            if (location != null) {
                                latLng = location.getLatLng();
                            }
                            attachmentFile = new AttachmentFile(
                                    latLng,
                                    AttachmentFileType.LOCATION.getType(),
                                    isReadOnly);
                        }
                        break;
                    default:
                        // Other subtypes start from the media's stored URI. With no remote media
                        // or no URI, attachmentFile stays null, and that null is added to the
                        // list.
                        Uri uri = null;
                        if (remoteMedia != null) {
                            uri = remoteMedia.getPathUri();
                            String path = remoteMedia.getPath();

                            // Prefer a local file URI when the media exists on disk
                            if (path != null) {
                                File file = new File(path).getAbsoluteFile();
                                if (file.exists()) {
                                    uri = Uri.fromFile(file);
                                }
                            }
                            if (uri != null) {
                                // Contact and Image map to their own attachment types, and every
                                // other media subtype becomes a generic file.
                                switch (eventMediaSubtype) {
                                    case Contact:
                                        attachmentFile = new AttachmentFile(uri,
                                                AttachmentFileType.CONTACT.getType(), isReadOnly);
                                        break;
                                    case Image:
                                        attachmentFile = new AttachmentFile(uri,
                                                AttachmentFileType.IMAGE.getType(), isReadOnly);
                                        break;
                                    default:
                                        attachmentFile = new AttachmentFile(uri,
                                                AttachmentFileType.FILE.getType(), isReadOnly);
                                        break;
                                }
                            }
                        }
                        break;
                }

                attachmentFileList.add(attachmentFile);
            }
        }

        // The whole list, one entry per selected bubble, is passed to ShareContentActivity under
        // this extra key.
        intent.putExtra("intent_attachments_files", attachmentFileList);

        mContext.startActivity(intent);
    }

    /**
     * Subclasses return false to change how the Forward action item is set up.
     */
    protected boolean canForward() {
        return true;
    }

    protected abstract void onEnterPressed();

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void onBubbleDeleted() {
    }

    /**
     * Layout resource inflated inside the bubble during construction.
     */
    protected abstract int getContentLayout();
}
