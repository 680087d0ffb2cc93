/*
 * Drives the transfer controls of a media bubble. bind maps the event status onto a transfer
 * button and a circular progress bar and registers this view with ContentManager for progress
 * callbacks, which are posted back to the UI thread. The button pauses, downloads or uploads when
 * the XMPP link is connected, and otherwise explains why it can't. Clicking the bubble opens the
 * media or reports it missing. onSaveInstanceState unregisters the listener and stores the
 * progress so a later bind can restore it.
 */
package com.motorola.ptt.conversation.event.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.contentdata.ContentProgressListener;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.EventStatus;
import com.motorola.ptt.conversation.ui.CircularProgressBar;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.FileUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public abstract class TransferBubbleView extends MediaBubbleView<ConversationListItem>
    implements ContentProgressListener {

  /**
   * Bundle key under which the visible progress value is saved and later read back in bind.
   */
  private static final String PROGRESS_VALUE = "progress_value";
  private ImageButton mTransferButton;
  private CircularProgressBar mProgressBar;
  /**
   * True once determinate progress is shown, either restored or from an update. Cleared for
   * Pending/Paused and when a transfer finishes.
   */
  private boolean mHasProgress;

  public TransferBubbleView(final Context context, final boolean isOutgoing) {
    super(context, isOutgoing);
  }

  public TransferBubbleView(final Context context) {
    super(context);
  }

  public TransferBubbleView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onCreate(final boolean isOutgoing) {
    super.onCreate(isOutgoing);

    mTransferButton = findViewById(R.id.transfer_button);
    mProgressBar = findViewById(R.id.transfer_progress);

    mTransferButton.setLongClickable(true);
    // Both the button and the bubble body route through handlers that onEnterPressed reuses for
    // keyboard input.
    mTransferButton.setOnClickListener(view -> onTransferButtonClicked());

    mBubble.setOnClickListener(view -> handleClick());
  }

  @Override
  public void bind(final ConversationAdapterData conversation, final ConversationListItem listItem,
      final Contact contact, final RecordingInfo recordingInfo) {
    super.bind(conversation, listItem, contact, recordingInfo);

    boolean setListener = false;
    // Pending and Paused show an upload or download arrow. Transferring shows a cancel icon with
    // progress. Every other status hides both controls and does not register for progress.
    switch (mStatus) {
      case Pending:
      case Paused: {
        mTransferButton.setImageResource(
            mIsOutgoing ? R.drawable.ic_file_upload : R.drawable.ic_file_download);
        mTransferButton.setVisibility(View.VISIBLE);
        mTransferButton.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
        mHasProgress = false;
        setListener = true;
        break;
      }
      case Transferring: {
        mTransferButton.setVisibility(View.VISIBLE);
        mTransferButton.setEnabled(true);

        mTransferButton.setImageResource(R.drawable.ic_clear);
        mProgressBar.setVisibility(View.VISIBLE);

        //
        // check if there is a saved progress in the Bundle
        //
        Bundle bundle = listItem.getSaveStateBundle();
        // A value of -1 means nothing was saved. For example, a saved 0.4 restores the bar at 0.4,
        // while a missing value leaves the bar indeterminate unless an earlier update already set
        // mHasProgress.
        float progress = bundle.getFloat(PROGRESS_VALUE, -1);
        if (progress >= 0) {
          mProgressBar.clearAnimation();
          mProgressBar.setProgress(progress);
          mHasProgress = true;
        } else if (!mHasProgress) {
          mProgressBar.indeterminate();
        }

        setListener = true;
        break;
      }
      case Received:
      case Sent:
      case Delivered:
      case Cancelled:
      case MediaNotAvailable:
      default: {
        mTransferButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        break;
      }
    }

    // Only in-flight or resumable transfers register, keyed by the newest event id, so callbacks
    // reach this view.
    if (setListener) {
      ContentManager contentManager = ContentManager.getInstance();
      if (contentManager != null) {
        contentManager.setProgressListener(listItem.getNewestConversationEvent().getId(), this);
      }
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    ContentManager contentManager = ContentManager.getInstance();
    if (contentManager != null) {
      // The listener is cleared before saving, so ContentManager stops calling a view that may be
      // detached or reused.
      contentManager.setProgressListener(mListItem.getNewestConversationEvent().getId(), null);
    }
    boolean isVisible = (mProgressBar.getVisibility() == View.VISIBLE);
    if (isVisible) {
      // Progress is saved only while the bar is visible, which means only in the Transferring
      // state.
      outState.putFloat(PROGRESS_VALUE, mProgressBar.getProgress());
    }
  }

  @Override
  public void onProgressUpdate(final int progress) {
    // post runs the change on the view's UI thread, since the progress callback may come from
    // another thread.
    post(new Runnable() {
      @Override
      public void run() {
        mHasProgress = true;
        mProgressBar.setProgressWithAnimation(progress);
      }
    });
  }

  @Override
  public void onProgressFinished() {
    post(new Runnable() {
      @Override
      public void run() {
        mHasProgress = false;
        // When a transfer finishes, the bar goes back to indeterminate until bind shows the new
        // status.
        mProgressBar.indeterminate();
      }
    });
  }

  private void onTransferButtonClicked() {
    // With XMPP up, the action depends on state: Transferring pauses, and otherwise incoming
    // events download and outgoing ones upload. The button is then disabled until the next bind
    // re-enables it. With XMPP down, the causes are checked in order: no network, then a
    // subscription error, then service offline.
    if (((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).isXmppConnected()) {
      if (mStatus == EventStatus.Status.Transferring) {
        pause();
      } else if (!mIsOutgoing) {
        download();
      } else {
        upload();
      }

      mTransferButton.setEnabled(false);
    } else {
      if (!NetworkUtils.isNetworkConnected(getContext())) {
        showInternetWarningDialog();
      } else if (AccountUtils.hasSubscriptionError(getContext())) {
        FragmentManager fragmentManager =
            ((ConversationActivity) getContext()).getSupportFragmentManager();
        SubscriptionPendingDialog verifyDialog = new SubscriptionPendingDialog();
        verifyDialog.show(fragmentManager, null);
      } else {
        showServiceOffline();
      }
    }
  }

  protected void showInternetWarningDialog(int messageResId) {
    Context context = getContext();
    new AlertDialog.Builder(context).setTitle(R.string.network_not_available)
        .setMessage(messageResId)
        .setPositiveButton(R.string.set_up_label,
            (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
        .setNegativeButton(R.string.cancel_label, null)
        .show();
  }

  protected void showServiceOffline() {
    final Context context = getContext();
    Intent i = new Intent(context, DialogActivity.class);
    i.putExtra("extra_dialog_type", DialogActivity.DialogType.APP_NOT_ENABLED.ordinal());
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }

  protected void showDeletedDialog(final int title, final int message) {
    final Context context = getContext();
    // The dialog is shown only when the context is an Activity that isn't finishing, so no window
    // is attached to a closing screen.
    boolean showDialog =
        (context instanceof Activity) && !(((Activity) context).isFinishing());

    if (showDialog) {
      new AlertDialog.Builder(context).setTitle(title)
          .setMessage(message)
          .setPositiveButton(R.string.delete_entry, (dialog, which) -> {
            Context applicationContext = context.getApplicationContext();
            // Deletion runs on a separate thread with the application context, keeping database
            // work off the UI thread and independent of the Activity.
            new DeleteEventThread(this, applicationContext).start();
          })
          .setNegativeButton(R.string.cancel_label, null)
          .show();
    }
  }

  protected void showInsufficientStorageDialog(int messageResId) {
    Context context = getContext();
    new AlertDialog.Builder(context).setTitle(R.string.sorry)
        .setMessage(messageResId)
        .setPositiveButton(R.string.got_it, null)
        .show();
  }

  protected Uri getMediaPath() {
    return mMedia.getPathUri();
  }

  /**
   * Returns true if the path exists as a file on disk. Otherwise it asks the content resolver for
   * a stream with at least one byte available. A zero-length stream, a null Uri or an IOException
   * all give false, and any opened stream is closed in finally.
   */
  protected boolean fileExists() {
    InputStream is = null;
    Uri mediaPath = getMediaPath();
    boolean exists = false;
    Context applicationContext = MainApp.getInstance().getApplicationContext();

    try {
      if (mediaPath != null) {
        String path = Objects.requireNonNull(mediaPath.getPath());
        if (!(new File(path)).getCanonicalFile().exists()) {
          is = applicationContext.getContentResolver().openInputStream(mediaPath);

          if ((is != null) && (is.available() > 0)) {
            exists = true;
          }
        } else {
          exists = true;
        }
      }
    } catch (IOException e) {
      //
      // The file does not exist or cannot be read
      //
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          //
          // Ignore this error
          //
        }
      }
    }

    return exists;
  }

  private void handleOpenMedia() {
    // An empty media path does nothing. A valid file opens, MediaNotAvailable asks the sender to
    // resend, and anything else offers to delete the entry.
    if (!TextUtils.isEmpty(mMedia.getPath())) {
      if (isValid()) {
        open();
      } else if (mStatus == EventStatus.Status.MediaNotAvailable) {
        showAskToSendAgainDialog();
      } else {
        showDeletedDialog();
      }
    }
  }

  private void showAskToSendAgainDialog() {
    new AlertDialog.Builder(getContext()).setTitle(R.string.sorry)
        .setMessage(R.string.image_not_available_send_again)
        .setPositiveButton(R.string.got_it, null)
        .show();
  }

  private void handleClick() {
    // Incoming media that is not yet Received is ignored here; the transfer button handles it
    // instead.
    if (!mDisableClick) {
      if (mStatus == EventStatus.Status.MediaNotAvailable) {
        showDeletedDialog();
      } else if (mIsOutgoing || (mStatus == EventStatus.Status.Received)) {
        handleOpenMedia();
      }
    }
  }

  @Override
  protected void onEnterPressed() {
    // The Enter key acts on the transfer button when it is visible, and otherwise acts like a
    // click on the bubble.
    if (mTransferButton.isShown()) {
      onTransferButtonClicked();
    } else {
      handleClick();
    }
  }

  private void pause() {
    ContentManager contentManager = ContentManager.getInstance();
    if (contentManager != null) {
      contentManager.pauseTransfer(mListItem.getNewestConversationEvent());
    }
  }

  private void download() {
    // The free-space check uses the media's reported size before asking for the download.
    if (!MediaUtils.hasSufficientSpace(getContext(), mMedia.getSize())) {
      showInsufficientStorageDialog();
    } else {
      ConversationEvent event = mListItem.getNewestConversationEvent();
      // The download is requested by local broadcast. It carries the event and its originator, and
      // adds the conversation address as the crowd id only when that address is a valid crowd
      // address.
      Intent downloadEventIntent = new Intent("action_file_download");
      downloadEventIntent.putExtra("extra_conversation_event", event);
      downloadEventIntent.putExtra("extra_download_originator", event.getOriginatorAddress());
      if (PttUtils.isValidCrowdAddress(mConversation.getAddress())) {
        downloadEventIntent.putExtra("extra_download_crowd_id", mConversation.getAddress());
      }
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(downloadEventIntent);
    }
  }

  private void upload() {
    new AsyncTaskWrapper<Void, Void, FileUtils.FileInfo>() {
      private Context mContext;

      @Override
      protected void onPreExecute() {
        // The application context is taken on the UI thread before the background step runs, so
        // doInBackground does not hold the view's context.
        mContext = getContext().getApplicationContext();
      }

      @Override
      protected FileUtils.FileInfo doInBackground(Void... params) {
        return FileUtils.getFileInfo(mContext, Objects.requireNonNull(mMedia.getPathUri()));
      }

      @Override
      protected void onPostExecute(FileUtils.FileInfo fileInfo) {
        // A null FileInfo means the local file couldn't be read, so the user is offered deletion
        // instead of an upload.
        if (fileInfo != null) {
          ContentManager contentManager = ContentManager.getInstance();
          if (contentManager != null) {
            ConversationEvent event = mListItem.getNewestConversationEvent();
            // The forwarded flag is cleared before sending, so a retried upload goes out as this
            // event's own content.
            event.setForwarded(false);

            contentManager.sendContent(event, mConversation.getAddress());
          }
        } else {
          showDeletedDialog();
        }
      }
    }.execute();
  }

  protected void open() {
    if (!mDisableClick) {
      Context applicationContext = getContext().getApplicationContext();
      // Read and write grants let the viewer app access the content Uri.
      Intent it = new Intent(Intent.ACTION_VIEW);
      it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      Uri uri = mMedia.getPathUri();
      if (uri != null) {
        String mime = MediaUtils.getMimeType(applicationContext, uri);
        it.setDataAndType(uri, mime);
      }

      // NEW_TASK is required because the activity is started from the application context.
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      it.putExtra(Intent.EXTRA_TITLE, mMedia.getText());
      try {
        applicationContext.startActivity(it);
      } catch (ActivityNotFoundException e) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.error_label)
            .setMessage(R.string.error_open_file)
            .setPositiveButton(R.string.ok_label, null)
            .show();
      }
    }
  }

  /**
   * Subclass hooks for the dialogs this class opens without arguments; the int overloads above can
   * supply the message text.
   */
  protected abstract void showDeletedDialog();

  protected abstract void showInsufficientStorageDialog();

  protected abstract void showInternetWarningDialog();

}
