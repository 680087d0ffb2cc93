/*
 * Shows a compact attachment picker dialog for one conversation address. It offers camera,
 * gallery, location, file and contact options, and hides each one unless the local user's
 * capabilities allow it; crowd addresses use the crowd set of checks. A tap on an option first
 * passes the runtime permission checks it needs. It then confirms, from cached or freshly fetched
 * target capabilities, that the recipient can take that kind of item, and only then launches the
 * system camera, image picker, document browser or contact picker. Shared request codes route
 * permission results back into the same flow and route activity results to the sender tasks, after
 * which the dialog closes.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.invitefriend.InviteFriendDialog;
import com.motorola.ptt.media.image.ImageUtils;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;

import java.io.File;

/**
 * Dialog fragment whose window is full width and wraps its height. It is moved to the window
 * position of an anchor view supplied by the host.
 */
public final class AttachmentFragment extends DialogFragment {

    /**
     * RC_CAMERA, RC_SELECT_IMAGE and RC_FILE each serve as both a permission request code and an
     * activity request code, so a granted permission resumes the same flow. RC_CONTACT is used
     * only for the contact picker result, and RC_CONTACT_PERMISSION only for the contacts
     * permission prompt.
     */
    private static final int RC_CAMERA = 2;
    private static final int RC_SELECT_IMAGE = 1;
    private static final int RC_FILE = 3;
    private static final int RC_CONTACT = 4;
    private static final int RC_CONTACT_PERMISSION = 5;

    private static final String TAG = "AttachmentFragment";
    private static final String INVITE_FRIEND_TAG = "invite_friend_dialog";

    private static final String TARGET_ADDRESS = "target_address";
    private static final String CAMERA_PHOTO_LOCATION_KEY = "cameraPhotoLocationKey";
    /**
     * Checked before the camera, gallery and file flows start; the camera flow needs it in
     * addition to CAMERA.
     */
    private static final String STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Read from the arguments in onCreate. It chooses between crowd and one-to-one capability
     * checks and is handed to every sender task and to ShareLocationActivity.
     */
    private String mAddress;

    private View mAnchorView;
    /**
     * Blocks repeated launches while a picker is pending. Only the camera and gallery clicks set
     * it; the file and contact clicks read it but never set it, and nothing in this class clears
     * it.
     */
    private boolean mWaitingAction;
    /**
     * The local capability flags below are filled in onCreateView and read in onViewCreated, which
     * the fragment lifecycle always calls afterwards.
     */
    private boolean mIsImageCapable;
    private boolean mIsLocationCapable;
    private boolean mIsFileCapable;
    private boolean mIsContactCapable;
    private boolean mIsLiveLocationCapable;

    /**
     * Output URI handed to the camera app. The camera result carries no data, so onActivityResult
     * reads this field instead, and it is saved with the instance state.
     */
    private Uri mCameraPhotoLocation;

    /**
     * Capabilities of the target address, null until updateCapabilities fills them. They are
     * written from a worker thread or a listener callback and read on the UI thread.
     */
    private Capabilities mTargetCapabilities;

    /**
     * Keeping the address in the arguments lets it survive fragment recreation, unlike a
     * constructor parameter.
     */
    public static AttachmentFragment newInstance(String address) {
        Bundle b = new Bundle();
        b.putString(TARGET_ADDRESS, address);

        AttachmentFragment fragment = new AttachmentFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Counts the true values, for example (true, false, true, true) gives 3.
     */
    private int countEnabledCapabilities(boolean... capabilities) {
        int counter = 0;
        for (boolean capability : capabilities) {
            if (capability) {
                counter++;
            }
        }
        return counter;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAddress = getArguments().getString(TARGET_ADDRESS);
            // The frameless, undimmed style is applied only when arguments exist, so an instance
            // created without newInstance keeps the default dialog style.
            setStyle(STYLE_NO_FRAME, R.style.NoDimNoBackgroundDialog);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no context attached there is nothing to inflate into, so no view is returned.
        if (getContext() == null) return null;

        // Wrapping the inflated layout in a centred, match-parent frame gives the dialog a root
        // whose size the window layout set in onStart controls.
        FrameLayout wrappedView = new FrameLayout(getContext());
        wrappedView.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        CapabilityManager capabilityManager = CapabilityManager.getInstance(getActivity());

        // Live location is the same check for crowd and one-to-one targets; only the other four
        // capabilities have crowd variants.
        mIsLiveLocationCapable = capabilityManager.isSelfLiveLocationCapable();

        if (PttUtils.isValidCrowdAddress(mAddress)) {
            mIsImageCapable = capabilityManager.isSelfCrowdImageCapable();
            mIsLocationCapable = capabilityManager.isSelfCrowdLocationCapable();
            mIsFileCapable = capabilityManager.isSelfCrowdFileCapable();
            mIsContactCapable = capabilityManager.isSelfCrowdContactCapable();
        } else {
            mIsImageCapable = capabilityManager.isSelfImageCapable();
            mIsLocationCapable = capabilityManager.isSelfLocationCapable();
            mIsFileCapable = capabilityManager.isSelfFileCapable();
            mIsContactCapable = capabilityManager.isSelfContactCapable();
        }

        /*
         * The fragment_attachment_two_lines layout is used only when more
         * than three options are enabled and the screen is not small.
         */
        boolean isScreenSmall = (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL;

        // Location and live location are grouped as a single option.
        boolean isActiveCapabilitiesOverScreenLimit = countEnabledCapabilities(
                mIsImageCapable, mIsLocationCapable || mIsLiveLocationCapable, mIsFileCapable,
                mIsContactCapable) > 3;

        // Example: image, live location, file and contact enabled but not plain location gives a
        // count of 4, which is over 3, so a normal-size screen gets the two-line layout; a small
        // screen always gets the single-line one.
        if (isActiveCapabilitiesOverScreenLimit && !isScreenSmall) {
            inflater.inflate(R.layout.fragment_attachment_two_lines, wrappedView, true);
        } else {
            inflater.inflate(R.layout.fragment_attachment, wrappedView, true);
        }

        return wrappedView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                        KeyEvent event) {
                // Consumes only PTT keys, and only while an activity is attached. All other keys
                // return false so the dialog handles them normally, for example back to dismiss.
                boolean stopEventPropagation = false;
                if (PttUtils.isPttKeycode(keyCode, getActivity())) {
                    if (getActivity() != null) {
                        // Forward the PTT key to the activity and close the dialog.
                        getActivity().onKeyDown(keyCode, event);
                        dismiss();
                        stopEventPropagation = true;
                    }
                }
                return stopEventPropagation;
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog or its window may not exist yet, in which case sizing and positioning are
        // skipped.
        if (getDialog() == null || getDialog().getWindow() == null) return;
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Positioning is repeated here because setAnchorView may have run before the dialog window
        // existed.
        if (mAnchorView != null) setDialogPosition();
    }

    /**
     * Refreshes mTargetCapabilities off the UI thread and calls runAfter once they are known.
     * runAfter can run on this worker thread or on a listener thread, so every caller posts its UI
     * work through runOnUiThread. Nothing is called back when the activity is gone, when the
     * fragment is detached, or when the device is offline.
     */
    private void updateCapabilities(final Runnable runAfter, final CapabilitiesIndex capabilitiesIndex) {
        new Thread(new Runnable() {
            public void run() {
                final Context context = getActivity();
                if (context == null) return;

                final CapabilityManager capabilityManager = CapabilityManager.getInstance(context);
                mTargetCapabilities = capabilityManager.getCapabilitiesForAddress(mAddress);
                // When the cached entry is already valid for the requested index, no network
                // request is made.
                if (capabilityManager.areCapabilitiesValid(mTargetCapabilities, capabilitiesIndex)) {
                    if (runAfter != null && isAdded()) runAfter.run();
                    return;
                }

                // Only a connected device asks the manager to fetch the target's capabilities. The
                // listener either stores the result and runs runAfter, or reports the failure.
                if (NetworkUtils.isInternetConnected()) {
                    CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener listener;
                    listener = new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                        public void onCapabilitiesUpdate(Capabilities capabilities) {
                            mTargetCapabilities = capabilities;
                            if (runAfter != null && isAdded()) {
                                runAfter.run();
                            }
                        }

                        // On failure the dialog is closed, with state loss allowed because it may
                        // no longer be safe to commit. NO_CONNECTION shows a short toast,
                        // SERVICE_DISABLED shows the app's restricted-service error, and any other
                        // error just closes the dialog.
                        public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    dismissAllowingStateLoss();

                                    if (error == CapabilityManager.TargetCapabilitiesUpdateError.NO_CONNECTION) {
                                        showToastMessage(activity, R.string.message_service_restricted);

                                    } else if (error == CapabilityManager.TargetCapabilitiesUpdateError.SERVICE_DISABLED) {
                                        PttErrorMessage.showErrorMessageFromApp(context, PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                                    }
                                }
                            });
                        }
                    };
                    capabilityManager.updateTargetCapabilities(mAddress, listener);
                } else {
                    // When offline, a network-unavailable dialog activity is started and runAfter
                    // is never called, so the pending request simply stops.
                    context.startActivity(DialogActivity.showNetworkUnavailableDialog(context));
                }
            }
        }).start();
    }

    /**
     * Moves the dialog so its top-left corner sits at the anchor's top-left in window coordinates.
     * For example, an anchor at (40, 900) puts the dialog at x=40, y=900.
     */
    private void setDialogPosition() {
        int[] location = new int[2];
        mAnchorView.getLocationInWindow(location);

        if (getDialog() == null) return;
        Window window = getDialog().getWindow();
        if (window == null) return;
        // With START|TOP gravity, the x and y values below are offsets from the top-left edge
        // instead of from the centre.
        window.setGravity(Gravity.START | Gravity.TOP);

        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.copyFrom(window.getAttributes());
        windowParams.x = location[0];
        windowParams.y = location[1];
        window.setAttributes(windowParams);
    }

    /**
     * Set the view that will be used as anchor for the dialog.
     */
    public void setAnchorView(View anchorView) {
        mAnchorView = anchorView;

        // Before the dialog exists only the reference is stored, and onStart applies the position
        // later.
        if (getDialog() != null) {
            setDialogPosition();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View cameraView = view.findViewById(R.id.camera);
        View galleryView = view.findViewById(R.id.gallery);
        View locationView = view.findViewById(R.id.location);
        View fileView = view.findViewById(R.id.file);
        View contactView = view.findViewById(R.id.contact);

        // Camera and gallery both depend on the image capability and are hidden together when it
        // is missing.
        if (mIsImageCapable) {
            cameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.CAMERA);
                    if (!mWaitingAction) {
                        handleImageRequest(RC_CAMERA);
                        mWaitingAction = true;
                    }
                }
            });

            // Unlike the camera click, this one also requires an attached activity before it marks
            // the action as pending.
            galleryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.GALLERY);
                    if (!mWaitingAction && getActivity() != null) {
                        handleImageRequest(RC_SELECT_IMAGE);
                        mWaitingAction = true;
                    }
                }
            });
        } else {
            cameraView.setVisibility(View.GONE);
            galleryView.setVisibility(View.GONE);
        }

        // Location and live location share one button, which stays visible if either capability is
        // present.
        if (mIsLocationCapable || mIsLiveLocationCapable) {
            locationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a mock location is active the share screen is not opened; the host
                    // BaseActivity shows its warning dialog instead.
                    if (MainApp.isUsingMockLocation()) {
                        ((BaseActivity)getActivity()).showMockLocationDialog();
                    } else {
                        AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.LOCATION);
                        openShareLocationActivity();
                    }
                }
            });
        } else {
            locationView.setVisibility(View.GONE);
        }

        if (mIsFileCapable) {
            fileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.FILE);
                    if (!mWaitingAction && getActivity() != null) {
                        // The storage permission prompt uses RC_FILE, so a grant continues through
                        // handleFileRequest in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(getActivity(), STORAGE_PERMISSION)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, RC_FILE);
                        } else {
                            handleFileRequest();
                        }
                    }
                }
            });
        } else {
            fileView.setVisibility(View.GONE);
        }

        if (mIsContactCapable) {
            contactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   AnalyticsWrapper.logAttachmentBarOptionAction(AnalyticsWrapper.AttachmentBarAction.CONTACT);
                    if (!mWaitingAction) {

                        String permission = Manifest.permission.WRITE_CONTACTS;
                        // WRITE_CONTACTS is listed first, and onRequestPermissionsResult only
                        // looks at the first result. Whether that one grant is given therefore
                        // decides whether the contact flow continues.
                        if (!PermissionManager.hasContactsPermissions(getContext())) {
                            AttachmentFragment attachmentFragment = AttachmentFragment.this;
                            attachmentFragment.requestPermissions(new String[]{permission, Manifest.permission.READ_CONTACTS}, RC_CONTACT_PERMISSION);
                        } else {
                            handleContactRequest();
                        }
                    }
                }
            });
        } else {
            contactView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a picker for images that allows several selections. The data URI is built from the
     * app's external pictures directory path. A launch failure is logged and shown as a toast
     * rather than thrown.
     */
    private void requestGallery(@NonNull final Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(
                Uri.parse(activity.getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES).getPath()),
                "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, RC_SELECT_IMAGE);
        } catch (Exception e) {
            OLog.e(TAG, "Error while starting activity for result: " + e.getMessage());
            showToastMessage(MainApp.getInstance(), R.string.permission_granted_try_again);
        }
    }

    /**
     * Swaps this dialog for the invite dialog. Nothing happens without a fragment manager, and
     * then this dialog stays open.
     */
    private void showInviteFriendDialog(int descriptionRes, boolean shouldAddSpace) {
        if (getFragmentManager() != null) {
            InviteFriendDialog.newInstance(descriptionRes, shouldAddSpace).show(getFragmentManager(), INVITE_FRIEND_TAG);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Same as the two-argument form with shouldAddSpace set to true; only the enterprise invites
     * pass false.
     */
    private void showInviteFriendDialog(int descriptionRes) {
        showInviteFriendDialog(descriptionRes, true);
    }

    private void handleImageRequest(final int requestCode) {
        handleImageRequest(requestCode, getActivity());
    }

    /**
     * Runs its checks in a fixed order: storage permission, then camera permission for RC_CAMERA
     * only, then the target's image capability. Each missing permission starts a prompt under the
     * same request code and stops here, and a grant later re-enters this method from the start.
     * The gallery path never asks for CAMERA.
     */
    private void handleImageRequest(final int requestCode, final Activity activity) {
        if (activity == null) {
            OLog.w(TAG, "Activity null when handling image request.");
            return;
        }
        if (!PermissionManager.hasPermissions(activity, STORAGE_PERMISSION)) {
            requestPermissions(new String[] {STORAGE_PERMISSION}, requestCode);
            return;
        }

        if (requestCode == RC_CAMERA && !PermissionManager.hasPermissions(activity, Manifest.permission.CAMERA)) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, requestCode);
            return;
        }

        // Any request code other than RC_CAMERA or RC_SELECT_IMAGE does nothing here.
        if (mTargetCapabilities != null && mTargetCapabilities.isImageCapable()) {
            if (requestCode == RC_CAMERA) {
                requestCamera(activity);
            } else if (requestCode == RC_SELECT_IMAGE) {
                requestGallery(activity);
            }
        } else {
            // Unknown or negative capabilities trigger a refresh for the Image index. After it,
            // this method is re-entered on the UI thread if the target turned out image capable.
            // Otherwise an invite is shown, worded for enterprise targets when the target is
            // enterprise capable.
            updateCapabilities(() -> activity.runOnUiThread(() -> {
                if (mTargetCapabilities != null && mTargetCapabilities.isImageCapable()) {
                    handleImageRequest(requestCode, activity);
                } else {
                    if (mTargetCapabilities != null && mTargetCapabilities.isEnterpriseCapable()) {
                        showInviteFriendDialog(R.string.enterprise_invite, false);
                    } else {
                        showInviteFriendDialog(R.string.image_invite);
                    }
                }
            }), CapabilitiesIndex.Image);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera output URI so a recreated fragment can still find the photo
        // when the camera result arrives.
        outState.putParcelable(CAMERA_PHOTO_LOCATION_KEY, mCameraPhotoLocation);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The camera URI is restored here, and it is in place before any later activity result
            // is delivered.
            mCameraPhotoLocation = savedInstanceState.getParcelable(CAMERA_PHOTO_LOCATION_KEY);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as happens when the prompt is interrupted, is ignored, and the
        // dialog stays open. Only the first permission's result is examined.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case RC_SELECT_IMAGE:
                    case RC_CAMERA:
                        OLog.v(TAG, "Storage permission has now been granted.");
                        // Re-entering the image flow re-runs all of its checks. After storage is
                        // granted for RC_CAMERA, the next step can therefore be a CAMERA prompt
                        // under the same code.
                        handleImageRequest(requestCode);
                        break;

                    case RC_FILE:
                        OLog.v(TAG, "Storage permission has now been granted.");
                        handleFileRequest();
                        break;
                    case RC_CONTACT_PERMISSION:
                        OLog.v(TAG, "Contact permission has now been granted.");
                        handleContactRequest();
                        break;

                    default:
                        break;
                }
            } else {
		// A denial explains itself only when the user chose never to ask again. For RC_CAMERA the
		// storage warning wins over the camera warning when both apply.
		switch (requestCode) {
		    case RC_SELECT_IMAGE:
			OLog.v(TAG, "Storage permission was NOT granted.");
			if (PermissionManager.isStorageNeverAskAgainChecked(getActivity())) {
			    PermissionManager.showStorageWarning(getActivity());
			}
			break;

		    case RC_CAMERA:
			if (PermissionManager.isStorageNeverAskAgainChecked(getActivity())) {
			    PermissionManager.showStorageWarning(getActivity());
			} else if (PermissionManager.isCameraNeverAskAgainCheck(getActivity())) {
			    PermissionManager.showCameraWarning(getActivity());
			}
			break;

		    case RC_FILE:
			OLog.v(TAG, "Storage permission was NOT granted.");
			if (PermissionManager.isStorageNeverAskAgainChecked(getActivity())) {
			    PermissionManager.showStorageWarning(getActivity());
			}
			break;

		    case RC_CONTACT_PERMISSION:
			OLog.v(TAG, "Contact permission was NOT granted.");
			if (PermissionManager.isContactsNeverAskAgainChecked(getActivity())) {
			    PermissionManager.showContactsWarning(getActivity());
			}
			break;

		    default:
			break;
                }
                // Every denial closes the picker, including for unknown request codes. A grant
                // leaves it open while the resumed flow runs.
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Collects the picked URIs. A multi-select result arrives as ClipData with one item per pick,
     * so three picked images give an array of three. A single pick arrives through getData and is
     * wrapped in a one-element array, which holds null when getData is null.
     */
    private Uri[] getFileUriArray (Intent data) {
        Uri[] fileUriArray = null;
        ClipData clipData = data.getClipData();
        if (clipData != null){
            int cliCount = clipData.getItemCount();
            fileUriArray = new Uri[cliCount];
            for (int i = 0; i < cliCount; i++){
                fileUriArray[i] = clipData.getItemAt(i).getUri();
            }
        }
        return fileUriArray !=null ? fileUriArray : new Uri[]{data.getData()};
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are dispatched only for RESULT_OK, and after a dispatch the conversation screen
        // is asked to show itself through a local broadcast.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_SELECT_IMAGE:
                        onImageSelected(getFileUriArray(data));
                        break;
                case RC_CAMERA:
                    // The camera result uses the stored output URI, with deleteItem set to true;
                    // gallery picks pass false.
                    onImageSelected(true, mCameraPhotoLocation);
                    break;
                case RC_FILE:
                    onFileSelected(getFileUriArray(data));
                    break;

                case RC_CONTACT:
                    // The contact picker's result is read the same way as a file result, through
                    // getFileUriArray.
                    onContactSelected(getFileUriArray(data));
                    break;
                default:
                    break;
            }
            Intent conversationIntent = new Intent("show_conversation_fragment");
            if (getContext() != null)
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(conversationIntent);
        }

        // The dialog closes after every result, including a cancelled or failed one.
        dismiss();

    }
    private void onContactSelected(final Uri... addresses) {
        new ContactSenderTask(getActivity(), mAddress, addresses).execute();
    }

    /**
     * Keeping read access beyond this session relies on requestFile's ACTION_OPEN_DOCUMENT with
     * FLAG_GRANT_PERSISTABLE_URI_PERMISSION. Without an attached activity that step is skipped,
     * but the sender task is still started.
     */
    private void onFileSelected(final Uri... files) {
        if (getActivity() != null) {
            for ( Uri file : files ) {
                getActivity().getContentResolver().takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        new FileSenderTask(getActivity(), mAddress, files).execute();
    }

    private void onImageSelected(final Uri... files) {
        onImageSelected(false, files);
    }

    private void onImageSelected(final boolean deleteItem, final Uri... uris) {
        new ImageSenderTask(getActivity(), mAddress, deleteItem, uris).execute();
    }

    /**
     * Mirrors the image flow for files. It launches the document picker when the target is known
     * to be file capable; otherwise it refreshes the File index, then launches the picker or shows
     * the enterprise or file invite on the UI thread.
     */
    private void handleFileRequest() {
        if (mTargetCapabilities != null && mTargetCapabilities.isFileCapable()) {
            requestFile();
        } else {
            updateCapabilities(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mTargetCapabilities != null && mTargetCapabilities.isFileCapable()) {
                                    requestFile();
                                } else if (mTargetCapabilities != null && mTargetCapabilities.isEnterpriseCapable()) {
                                    showInviteFriendDialog(R.string.enterprise_invite, false);
                                } else {
                                    showInviteFriendDialog(R.string.file_invite);
                                }
                            }
                        });
                    }
                }
            }, CapabilitiesIndex.File);
        }
    }

    /**
     * Opens the system document browser for any openable type with multiple selection allowed. The
     * persistable flag lets onFileSelected keep access to the returned URIs.
     */
    private void requestFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, RC_FILE);
    }

    /**
     * Same capability-then-invite pattern as the file flow, but refreshed for the Contact index
     * and using the contact invite text.
     */
    private void handleContactRequest() {
        if (mTargetCapabilities != null && mTargetCapabilities.isContactCapable()) {
            requestContact();
        } else {
            updateCapabilities(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((mTargetCapabilities != null) && mTargetCapabilities.isContactCapable()) {
                                    requestContact();
                                } else if (mTargetCapabilities != null && mTargetCapabilities.isEnterpriseCapable()) {
                                    showInviteFriendDialog(R.string.enterprise_invite, false);
                                } else {
                                    showInviteFriendDialog(R.string.contact_invite);
                                }
                            }
                        });
                    }
                }
            }, CapabilitiesIndex.Contact);
        }
    }

    private void requestContact() {
        // A toast is shown instead of launching when no contacts application is available, so
        // startActivityForResult is never called without a handler.
        if (ContactUtils.hasContactApplication()) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, RC_CONTACT);
        } else {
            showToastMessage(MainApp.getInstance(), R.string.no_contact_app_available_error);
        }
    }

    /**
     * Falls back to the application context when the activity is null. Before launching, it checks
     * that some app can handle the capture intent.
     */
    private void requestCamera(Activity activity) {
        Context context = activity;
        if (activity == null) {
            OLog.w(TAG, "Current activity is null so we'll use main app instead.");
            context = MainApp.getInstance();
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (context == null) {
            OLog.e(TAG, "Null context");
        } else if (intent.resolveActivity(context.getPackageManager()) == null) {
            showToastMessage(MainApp.getInstance(), R.string.no_camera_app_available_error);
            OLog.e(TAG, "Camera app is not available");
        } else  {
            // A null temporary file is reported to the user as a lack of space, with no launch
            // attempted.
            File cameraTempFile = getTemporaryImageFile(context);
            if (cameraTempFile == null) {
                showToastMessage(MainApp.getInstance(), R.string.image_no_space_error);
                OLog.e(TAG, "Error to create temp file. Insufficient space.");
            } else {
                // The URI is stored before the launch because onActivityResult reads it back. The
                // read and write grants let the camera app write the photo to it.
                mCameraPhotoLocation = ImageUtils.getUriFromFile(context, cameraTempFile);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoLocation);
                try {
                    startActivityForResult(intent, RC_CAMERA);
                } catch (Exception e) {
                    OLog.e(TAG, "Error while starting activity for result: " + e.getMessage());
                    showToastMessage(MainApp.getInstance(), R.string.permission_granted_try_again);
                }
            }
        }
    }

    /**
     * Returns null when the app's external pictures directory is unavailable or throws; otherwise
     * ImageUtils creates the temporary file inside it.
     */
    private File getTemporaryImageFile(Context context) {
        File tmpDir = null;
        try {
            tmpDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } catch (Exception e) {
            OLog.e(TAG, "External directory could not be retrieved");
        }

        if (tmpDir == null) {
            OLog.e(TAG, "External file directory retrieved null");
            return null;
        }

        return ImageUtils.createImageTempFile(tmpDir);
    }

    private void showToastMessage(Context context, int resId) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, Toast.LENGTH_SHORT, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Passes the target under the "address" extra and closes the picker right after starting the
     * location screen.
     */
    public void openShareLocationActivity() {
        Intent intent = new Intent(getContext(), ShareLocationActivity.class);
        intent.putExtra("address", this.mAddress);
        startActivity(intent);
        dismiss();
    }
}
