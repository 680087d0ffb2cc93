/*
 * Bubble row for a shared file, built on the transfer bubble behaviour of its parent class. Once
 * the content layout is created, it looks up the name, size, type, dash and icon views and tints
 * them. bind then fills these views from the bound media and the transfer status. Opening first
 * checks on a background task that the file still exists, with a progress dialog shown meanwhile,
 * and shows the deleted-file dialog when it does not.
 */
package com.motorola.ptt.conversation.event.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.contactLoad.Contact;

public final class FileBubbleView extends TransferBubbleView {

    private ImageView mIcon;
    private TextView mFileName;
    private TextView mFileSize;
    private TextView mFileType;
    private TextView mDash;

    public FileBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public FileBubbleView(Context context) {
        super(context);
    }

    public FileBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * bind writes into the fields assigned here, so this must have run before any bind.
     */
    @Override protected void onContentCreated() {
        super.onContentCreated();
        mFileName = (TextView) findViewById(R.id.file_name);
        mFileSize = (TextView) findViewById(R.id.file_size);
        mFileType = (TextView) findViewById(R.id.file_type);
        mDash = (TextView) findViewById(R.id.dash);
        mIcon = (ImageView) findViewById(R.id.bubble_icon);

        mFileName.setTextColor(getColor(R.color.bubble_theme_text_color));
        int dataColor = getColor(R.color.bubble_theme_details_color);
        mFileSize.setTextColor(dataColor);
        mFileType.setTextColor(dataColor);
        mDash.setTextColor(dataColor);
        // SRC_IN replaces the icon's colour with the details colour while keeping its shape.
        mIcon.setColorFilter(dataColor, PorterDuff.Mode.SRC_IN);
    }

    @Override protected void showInternetWarningDialog() {
        showInternetWarningDialog(R.string.network_not_available_download_file);
    }

    @Override protected void showDeletedDialog() {
        showDeletedDialog(R.string.file_deleted_title,
                R.string.file_deleted_open);
    }

    @Override protected void showInsufficientStorageDialog() {
        showInsufficientStorageDialog(R.string.insufficient_storage_to_save_file);
    }

    /**
     * The existence check runs off the main thread, and cancelling the progress dialog cancels the
     * task.
     */
    @Override protected void open() {
        new AsyncTaskWrapper<Void, Void, Boolean>() {

            private ProgressDialog mProgressDialog;

            @Override protected void onPreExecute() {
                mProgressDialog = new ProgressDialog(getContext());
                mProgressDialog.setMessage(
                        getContext().getString(R.string.opening_file));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(dialog -> cancel());
                mProgressDialog.show();
            }

            @Override protected Boolean doInBackground(final Void... params) {
                return fileExists();
            }

            @Override protected void onPostExecute(final Boolean canOpen) {
                mProgressDialog.dismiss();

                if (canOpen) {
                    // The qualified super call reaches the parent's open from inside the anonymous
                    // task, rather than recursing into this override.
                    FileBubbleView.super.open();
                } else {
                    showDeletedDialog();
                }
            }
        }.execute();
    }

    @Override public void bind(ConversationAdapterData data,
                               ConversationListItem listItem,
                               Contact contact,
                               RecordingInfo recordingInfo) {
        super.bind(data, listItem, contact, recordingInfo);

        String fileName = mMedia.getName();
        mFileName.setText(fileName);
        // The size is formatted for the current locale and upper-cased to match the type label.
        mFileSize.setText(Formatter.formatFileSize(mContext, mMedia.getSize()).toUpperCase());

        String extension = getExtension(fileName);
        // The type label and its separating dash are shown or hidden together, depending on
        // whether the name has a usable extension.
        if (extension.isEmpty()) {
            mFileType.setVisibility(GONE);
            mDash.setVisibility(GONE);
        } else {
            mFileType.setVisibility(VISIBLE);
            mFileType.setText(extension.toUpperCase());
            mDash.setVisibility(VISIBLE);
        }

        mBubble.setContentDescription(mContext.getString(R.string.shared_file) + " " + fileName);
        // The parent's validity check chooses between the normal file icon and the corrupted one.
        mIcon.setImageResource(isValid() ? R.drawable.ic_insert_drive_file : R.drawable.ic_file_corrupted);

        int iconVisibility;
        // The icon shows only for these five statuses; any other status hides it.
        switch (mStatus) {
            case Sent:
            case Delivered:
            case Failed:
            case MediaNotAvailable:
            case Received:
                iconVisibility = VISIBLE;
                break;
            default:
                iconVisibility = GONE;
                break;
        }
        mIcon.setVisibility(iconVisibility);
    }

    /**
     * Takes the text after the last dot. It returns an empty string when there is no dot or the
     * dot is the last character: "report.tar.gz" gives "gz", "notes." gives "" and ".profile"
     * gives "profile".
     */
    private String getExtension(final String path) {
        String ext = null;
        int i = path.lastIndexOf(".");
        if (i != -1 && i + 1 < path.length()) {
            ext = path.substring(i + 1);
        }
        return ext != null ? ext : "";
    }

    @Override protected int getContentLayout() {
        return R.layout.view_bubble_content_file;
    }
}
