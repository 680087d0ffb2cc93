/*
 * Android activity that takes content shared from other apps, or a prepared list from an internal
 * launch, and lets the user pick one recipient from a loaded list. onCreate sorts every item into
 * contact, image, file or message counters using the user's own capabilities, and shows a blocking
 * dialog when nothing can be shared or a count limit is exceeded. onStart requires a logged-in
 * account and an enabled service before it loads the list. A tap stores the entry in mEntry, may
 * run a whitelist check, then trySend compares the target's capabilities with the counters in the
 * background. Missing capability data is fetched asynchronously and the listener callbacks finish
 * that decision, while the confirmation dialog re-reads the intent and hands every attachment to
 * MultipleSenderTask.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.logout.ui.ActivationDialog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as loader callback for the recipient list, as activation listener for re-enabling the
 * service, and as the capability listener passed to updateTargetCapabilities when trySend finds no
 * cached capabilities for the chosen address.
 */
public final class ShareContentActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ShareListData>,
        ActivationDialog.OnActivationListener, CapabilityManager.OnTargetCapabilitiesUpdateListener {

    private static final String TAG = ShareContentActivity.class.getSimpleName();

    /**
     * Fragment tag that onStart looks up so a restart does not stack a second activation dialog on
     * top of one already showing.
     */
    private static final String ACTIVATION_DIALOG_TAG = "activation_dialog";

    /**
     * Single loader id, shared by both initLoader calls and by destroyLoader in onDestroy.
     */
    private static final int LOADER_SHARE_ENTRIES = 0;

    /**
     * Matched in onRequestPermissionsResult, where a grant retries trySend.
     */
    private static final int RC_STORAGE_PERMISSION = 0x01;

    /**
     * Request code for READ_CONTACTS from loadList; its result starts the loader whether or not
     * the permission was granted.
     */
    private static final int RC_CONTACT_PERMISSION = 0x02;

    /**
     * Compared with the part after '/', so "text/x-vcard" matches it.
     */
    private static final String SUBTYPE_CONTACT = "x-vcard";

    /**
     * Matched as the prefix "image/", so every image subtype takes the image branch.
     */
    private static final String SUBTYPE_IMAGE = "image";

    private ProgressBar mProgressBar;

    private CapabilityManager mCapabilityManager;

    private ShareContentAdapter mAdapter;

    private AsyncTaskWrapper<Void, Void, SendResult> mSendTask;

    private TextView mSearchHeader;

    /**
     * Entry from the most recent tap. trySend copies it in onPreExecute, but the capability
     * callbacks read it directly when they fire.
     */
    private Entry mEntry;

    /**
     * Filled only in onCreate. A multi-vcard uri adds one per contact id, so this can exceed the
     * number of shared items.
     */
    private int mContactUriCount;

    /**
     * Counters stay zero when onCreate returns early or shows the no-capability dialog;
     * isTargetCapable then finds no kind to send.
     */
    private int mImageUriCount;

    private int mFileUriCount;

    private int mMessageUriCount;

    private ContactRepository mContactRepository = null;

    /**
     * Runs once the activation dialog reports the service enabled, loading the list that onStart
     * skipped.
     */
    @Override
    public void onActivated() {
        // Goes through loadList, so the READ_CONTACTS check still applies.
        loadList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the login check, so the repository exists even on the early-return path.
        mContactRepository = new ContactRepository(MainApp.getInstance());

        // Without an account no layout or adapter is set up; onStart then redirects to
        // MainActivity and finishes.
        if (!isLogged()) {
            return;
        }

        setContentView(R.layout.activity_share_content);
        setSupportActionBar(findViewById(R.id.toolbar));

        mProgressBar = findViewById(R.id.progress_bar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.share_intent_title);
        }

        mCapabilityManager = CapabilityManager.getInstance(this);

        mAdapter = new ShareContentAdapter(this);
        final ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(mAdapter);

        boolean noCapability = false;

        // Each kind counts as available when either the direct flag or the crowd flag is set.
        boolean imageCapable = mCapabilityManager.isSelfImageCapable()
                || mCapabilityManager.isSelfCrowdImageCapable();
        boolean fileCapable = mCapabilityManager.isSelfFileCapable()
                || mCapabilityManager.isSelfCrowdFileCapable();
        boolean contactCapable = mCapabilityManager.isSelfContactCapable()
                || mCapabilityManager.isSelfCrowdContactCapable();
        boolean messageCapable = mCapabilityManager.isSelfMessageCapable()
                || mCapabilityManager.isSelfCrowdMessageCapable();

        mSearchHeader = findViewById(R.id.search_header);

        if (!imageCapable && !fileCapable && !contactCapable && !messageCapable) {
            noCapability = true;
        }
        if (noCapability) {
            // The dialog can only be closed by its button, which finishes the activity; the
            // enterprise flag picks which message is shown.
            showCantShareDialog(mCapabilityManager.isSelfEnterpriseCapable());
        } else {
            final Intent intent = getIntent();
            final List<AttachmentFile> attachmentFiles = getAttachmentFilesFrom(intent);
            boolean hasSupportedContent;
            int unsupported = 0;
            // Each item raises at most one counter. An item that reaches no capable branch is
            // counted in unsupported.
            for (final AttachmentFile attachmentFile : attachmentFiles) {
                hasSupportedContent = false;

                final Uri attachmentUri = attachmentFile.getUri();
                final String mimeType = MediaUtils.getMimeType(this, attachmentUri);
                // The MIME type resolved for the uri wins; the type stored in the AttachmentFile,
                // taken from the intent, is the fallback.
                final String type = mimeType == null ? attachmentFile.getType() : mimeType;

                // Order matters: message, voice, location and file types are tested before the
                // generic MIME filter. Voice and location items become files even when no file
                // capability is set.
                if (AttachmentFileType.Companion.isMessageType(type) && (messageCapable)) {
                    mMessageUriCount++;
                    hasSupportedContent = true;
                } else if (AttachmentFileType.Companion.isVoiceType(type)) {
                    mFileUriCount++;
                    hasSupportedContent = true;
                } else if (AttachmentFileType.Companion.isLocationType(type)) {
                    mFileUriCount++;
                    hasSupportedContent = true;
                } else if (AttachmentFileType.Companion.isFileType(type) && (fileCapable)) {
                    mFileUriCount++;
                    hasSupportedContent = true;
                } else if (MediaUtils.filterMimeType(type)) {
                    // An image type selects the image branch; otherwise the subtype after '/'
                    // does. filterMimeType is assumed to admit only "type/subtype" strings.
                    switch (type.startsWith(SUBTYPE_IMAGE + "/") ? SUBTYPE_IMAGE
                            : type.split("/")[1]) {
                        case SUBTYPE_CONTACT:
                            if (contactCapable) {
                                // A multi-vcard uri carries several contact ids joined by ':'
                                if (attachmentUri.getPathSegments().contains("as_multi_vcard")) {
                                    String uriId = attachmentUri.getLastPathSegment();
                                    mContactUriCount += Objects.requireNonNull(uriId).split(":").length;
                                } else {
                                    mContactUriCount++;
                                }
                                hasSupportedContent = true;
                            }
                            break;
                        case SUBTYPE_IMAGE:
                            if (imageCapable) {
                                mImageUriCount++;
                                hasSupportedContent = true;
                            }
                            break;
                        // Any other accepted subtype becomes a message when messages are allowed,
                        // else a file when files are allowed, else the item stays unsupported.
                        default:
                            if (messageCapable) {
                                mMessageUriCount++;
                                hasSupportedContent = true;
                            } else if (fileCapable) {
                                mFileUriCount++;
                                hasSupportedContent = true;
                            }
                            break;
                    }
                }

                if (!hasSupportedContent) {
                    unsupported++;
                }
            }

            // Sum of all four counters. With an empty item list this is 0 and the can't-share
            // dialog wins.
            final int totalCount = mContactUriCount
                    + mImageUriCount + mFileUriCount + mMessageUriCount;

            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            // The limit comes from the "preference_max_file_count" preference, falling back to
            // ContentManager.DEFAULT_MAX_FILE_COUNT.
            final int maxFileCount = sharedPreferences.getInt("preference_max_file_count", ContentManager.DEFAULT_MAX_FILE_COUNT);

            // Only the first matching check shows a dialog, and each of them finishes the activity
            // when dismissed. Example with a limit of 10: 6 files and 5 images pass the file check
            // (6), then fail the combined check (11 > 10).
            if (totalCount == 0) {
                showCantShareDialog(false);
            } else if (attachmentFiles.size() == unsupported) {
                showUnsupportedContentDialog();
            } else if (mFileUriCount > maxFileCount) {
                showMaxFileCountExceeded(R.plurals.image_limit_exceeded_message, maxFileCount);
            } else if (mFileUriCount + mImageUriCount > maxFileCount) {
                showMaxFileCountExceeded(R.plurals.image_limit_exceeded_message, maxFileCount);
            } else if (mImageUriCount > maxFileCount) {
                showMaxFileCountExceeded(R.plurals.file_limit_exceeded_message, maxFileCount);
            } else if (mContactUriCount > maxFileCount) {
                showMaxFileCountExceeded(R.plurals.contact_limit_exceeded_message, maxFileCount);
            }

            // The listener is attached even when a limit dialog is showing.
            listView.setOnItemClickListener(((parent, view, position, id) -> {
                Entry entry = (Entry) mAdapter.getItem(position);
                // A null item is ignored, so a tap that resolves to nothing changes no state.
                if (entry == null) {
                    return;
                }

                // Stored before the whitelist check so the observer and trySend read the entry
                // that was tapped.
                mEntry = entry;

                // The whitelist lookup only runs when company restrictions are on and the address
                // is a valid PTT address. Its observer is bound to this activity's lifecycle, and
                // only a non-restricted status goes on to trySend.
                if (MainApp.isCompanyCommunicationRestricted()
                        && PttUtils.isValidPttAddress(mEntry.getAddress())) {
                    mContactRepository.checkIsWhitelisted(mEntry.getAddress())
                            .observe(ShareContentActivity.this,
                                    (whitelistStatus -> {
                                        if (PttUtils.isOutsideCommunicationRestricted(
                                                whitelistStatus)) {
                                            PttUtils.showCommunicationRestrictedDialog(
                                                    ShareContentActivity.this,
                                                    whitelistStatus.getStringResource());
                                        } else {
                                            trySend();
                                        }
                                    }));
                } else {
                    trySend();
                }
            }));
        }

    }

    /**
     * Static so ConfirmationDialogFragment.send can rebuild the same list from the host activity's
     * intent. It never returns null.
     */
    private static List<AttachmentFile> getAttachmentFilesFrom(Intent intent) {
        List<AttachmentFile> attachmentFiles = new ArrayList<>();

        String action = intent.getAction();
        String type = intent.getType();
        List<Uri> uris;
        String text;

        // An intent without a MIME type is treated as an internal launch carrying a prepared list
        // under "intent_attachments_files"; that extra may be absent, which yields an empty list.
        if (type == null) {
            attachmentFiles = intent.getParcelableArrayListExtra("intent_attachments_files");
            if (attachmentFiles == null) {
                attachmentFiles = new ArrayList<>();
            }
            return attachmentFiles;
        }

        // A typed intent with no action yields an empty list, which onCreate reports as nothing to
        // share.
        if (action == null) {
            return attachmentFiles;
        }

        switch (action) {
            case Intent.ACTION_SEND:
                // For ACTION_SEND a stream uri takes precedence over text, so at most one item is
                // added.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (uri != null) {
                    attachmentFiles.add(new AttachmentFile(uri, type));
                } else if (text != null) {
                    attachmentFiles.add(new AttachmentFile(text, type));
                }
                break;
            case Intent.ACTION_SEND_MULTIPLE:
                // For ACTION_SEND_MULTIPLE both uris and texts are added, uris first, each tagged
                // with the intent's single type.
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    attachmentFiles.addAll(AttachmentFile.CREATOR.valuesOfUris(uris, type));
                }
                List<String> texts = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
                if (texts != null) {
                    attachmentFiles.addAll(AttachmentFile.CREATOR.valuesOfTexts(texts, type));
                }
                break;
        }
        // Any other action leaves the list empty.
        return attachmentFiles;
    }

    private boolean isServiceEnabled() {
        // A preference that was never written counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("service_enabled", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked again on every start because onCreate cannot leave the activity by itself. The
        // flags clear the task so Back does not return to this screen.
        if (!isLogged()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (!isServiceEnabled()) {
            // The dialog cannot be cancelled, so the list stays unloaded until onActivated runs.
            if (getSupportFragmentManager().findFragmentByTag(ACTIVATION_DIALOG_TAG) == null) {
                ActivationDialog activationDialog = new ActivationDialog();
                activationDialog.setCancelable(false);
                activationDialog.setRetainInstance(false);
                activationDialog.show(getSupportFragmentManager(), ACTIVATION_DIALOG_TAG);
            }
        } else {
            // initLoader reuses an existing loader with the same id, so repeated starts deliver
            // its current data instead of creating a new loader.
            loadList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending recipient check when the activity leaves the foreground.
        if (mSendTask != null) {
            mSendTask.cancel();
        }
    }

    /**
     * A non-cancelable dialog; its only button finishes the activity.
     */
    private void showCantShareDialog(final boolean enterpriseCapable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sorry);
        builder.setMessage(enterpriseCapable ? R.string.cant_share_content_enterprise
                : R.string.cant_share_content_no_capability);
        builder.setPositiveButton(R.string.got_it,
                (dialog, which) -> finish());
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        final SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.share_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                mAdapter.filter(newText);
                // The found count is passed twice: once to choose the plural form and once as the
                // format argument.
                mSearchHeader.setText(getResources().
                        getQuantityString(R.plurals.search_found_count,
                                mAdapter.getFoundItemsCount(),
                                mAdapter.getFoundItemsCount()));
                return false;
            }
        });
        // The count header is shown only while the search view is expanded.
        menu.findItem(R.id.search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mSearchHeader.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchHeader.setVisibility(View.GONE);
                return true;
            }
        });

        return true;
    }

    @Override
    public Loader<ShareListData> onCreateLoader(int id, Bundle args) {
        // The progress bar shows when the loader is created and is hidden again in onLoadFinished.
        mProgressBar.setVisibility(View.VISIBLE);
        return new ShareListLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<ShareListData> loader, ShareListData data) {
        // The empty-state title follows the emptiness of each delivered result.
        findViewById(R.id.empty_text_title).setVisibility(
                data.isEmpty() ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<ShareListData> loader) {
        // Clears the adapter so it keeps no rows from data the reset loader no longer owns.
        mAdapter.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Drops the loader for this id when the activity is destroyed.
        loaderManager.destroyLoader(LOADER_SHARE_ENTRIES);
    }

    /**
     * The loader starts only with READ_CONTACTS granted. Otherwise a request is made, and
     * onRequestPermissionsResult starts the loader after the user answers.
     */
    private void loadList() {
        int readContactsPermission = ActivityCompat.checkSelfPermission(this, Manifest
                .permission.READ_CONTACTS);

        if (readContactsPermission == PackageManager.PERMISSION_GRANTED) {
            LoaderManager loaderManager = LoaderManager.getInstance(this);
            loaderManager.initLoader(LOADER_SHARE_ENTRIES, null, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]
                            {Manifest.permission.READ_CONTACTS},
                    RC_CONTACT_PERMISSION);
        }
    }

    /**
     * Cancelling the previous task first means only the latest tap normally leads to a result
     * dialog.
     */
    private void trySend() {
        if (mSendTask != null) {
            mSendTask.cancel();
        }

        mSendTask = new AsyncTaskWrapper<Void, Void, SendResult>() {
            private Entry mSelectedEntry;

            @Override
            protected void onPreExecute() {
                // Copied on the UI thread before the background work, so a later tap that changes
                // mEntry does not affect this run.
                mSelectedEntry = mEntry;
            }

            @Override
            protected SendResult doInBackground(Void... params) {
                SendResult sendResult = SendResult.UNKNOWN;
                final String address = mSelectedEntry.getAddress();
                Capabilities capabilities = mCapabilityManager.getCapabilitiesForAddress(address);

                // The crowd-activity check comes first and runs off the UI thread because it goes
                // through CrowdDAO.
                if (PttUtils.isValidCrowdAddress(address)
                        && !new CrowdDAO().isCrowdActive(ShareContentActivity.this, address)) {
                    sendResult = SendResult.CROWD_INACTIVE;
                } else if (capabilities == null) {
                    // With no cached capabilities the result stays UNKNOWN, so onPostExecute shows
                    // nothing; onCapabilitiesUpdate or onFail shows the dialog once the update
                    // completes.
                    mCapabilityManager.updateTargetCapabilities(address, ShareContentActivity.this);
                } else {
                    boolean targetCapable = isTargetCapable(address);
                    sendResult = targetCapable
                            ? SendResult.SUCCESS
                            : SendResult.TARGET_NOT_CAPABLE;
                }
                return sendResult;
            }

            @Override
            protected void onPostExecute(final SendResult result) {
                final String address = mSelectedEntry.getAddress();
                // The display name is read from the captured entry, so it matches the address.
                final String displayName = mSelectedEntry.getDisplayName();

                switch (result) {
                    case SUCCESS:
                        ConfirmationDialogFragment.newInstance(displayName, address)
                                .show(getSupportFragmentManager(), null);
                        break;
                    case CROWD_INACTIVE:
                        CrowdInactiveDialog.newInstance(displayName)
                                .show(getSupportFragmentManager(), null);
                        break;
                    case TARGET_NOT_CAPABLE:
                        CapabilityDialogFragment.newInstance(displayName)
                                .show(getSupportFragmentManager(), null);
                        break;
                    case OUTSIDE_COMMUNICATION:
                    case UNKNOWN:
                    default:
                        break;
                }

                // Clears the reference so onStop and the next trySend find nothing to cancel.
                mSendTask = null;
            }
        };
        mSendTask.execute();
    }

    private boolean hasContact() {
        return mContactUriCount != 0;
    }

    private boolean hasImage() {
        return mImageUriCount != 0;
    }

    private boolean hasFile() {
        return mFileUriCount != 0;
    }

    private boolean hasMessage() {
        // Zero or below counts as no message, like the other helpers.
        return mMessageUriCount > 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        // Every permission answer from this activity arrives here, keyed by the request code used.
        switch (requestCode) {
            case RC_STORAGE_PERMISSION:
                if (PermissionManager.verifyPermissions(grantResults)) {
                    trySend();
                } else {
                    OLog.v(TAG, "Storage permission has not been granted to Share Content");
                    // The storage warning appears only when the user has also chosen not to be
                    // asked again.
                    if (PermissionManager.isStorageNeverAskAgainChecked(this)) {
                        PermissionManager.showStorageWarning(this);
                    }
                }
                break;

            case RC_CONTACT_PERMISSION:
                if (!PermissionManager.verifyPermissions(grantResults)) {
                    OLog.v(TAG, "Contact permission was not granted.");
                }

                // The loader starts even when contacts were denied; the denial is only logged.
                LoaderManager loaderManager = LoaderManager.getInstance(this);
                loaderManager.initLoader(LOADER_SHARE_ENTRIES, null, this);
        }

    }

    private boolean isLogged() {
        // Logged in means a current NDM account exists.
        return NdmAccount.getCurrentNdmAccount() != null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }
        // Only home (up) is handled here, by finishing; other items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Fires after updateTargetCapabilities succeeds. It re-evaluates with the address stored in
     * mEntry rather than the capabilities argument, then shows either the confirmation or the
     * cannot-share dialog.
     */
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        String address = mEntry.getAddress();
        String displayName = mEntry.getDisplayName();
        boolean targetCapable = isTargetCapable(address);

        if (targetCapable) {
            ConfirmationDialogFragment.newInstance(displayName, address)
                    .show(getSupportFragmentManager(), null);
        } else {
            CapabilityDialogFragment.newInstance(displayName)
                    .show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
        // A failed update is treated as not capable, naming the current mEntry.
        String displayName = mEntry.getDisplayName();
        CapabilityDialogFragment.newInstance(displayName)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * This overload is left empty in this activity.
     */
    @Override
    public void onCapabilitiesUpdate(Map<String, Capabilities> capabilities) {

    }

    /**
     * True when at least one kind present in the share is also supported by the target. Example: 2
     * images and nothing else, with a target that takes files but not images, gives false. The
     * final pair binds correctly because && binds tighter than ||.
     */
    private boolean isTargetCapable(String address) {

        return ((hasImage() &&
                mCapabilityManager.isTargetImageCapable(address)) ||
                (hasFile() &&
                        mCapabilityManager.isTargetFileCapable(address)) ||
                (hasContact() &&
                        mCapabilityManager.isTargetContactCapable(address)) ||
                hasMessage() &&
                        mCapabilityManager.isTargetMessageCapable(address));
    }

    private void showUnsupportedContentDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sorry);
        builder.setMessage(R.string.share_content_unsupported);
        builder.setPositiveButton(R.string.got_it, null);
        // Finishing from the dismiss listener covers both the button and a back press.
        builder.setOnDismissListener(dialog ->
                finish());
        builder.show();
    }

    /**
     * The caller picks the plural resource. count is used both to choose the plural form and as
     * its format argument, so a limit of 10 uses the "other" form filled with 10.
     */
    private void showMaxFileCountExceeded(final int plural, final int count) {
        final String message = getResources().getQuantityString(plural, count, count);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.limit_exceeded);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.got_it, null);
        builder.setOnDismissListener(dialog -> finish());
        builder.show();
    }

    /**
     * Shown when the target cannot receive any shared kind or its capability update fails. The
     * name travels in arguments so it survives fragment recreation.
     */
    public static class CapabilityDialogFragment extends DialogFragment {
        private static final String EXTRA_DISPLAY_NAME = "extra_display_name";

        public static CapabilityDialogFragment newInstance(String displayName) {
            final Bundle bundle = new Bundle();
            bundle.putString(EXTRA_DISPLAY_NAME, displayName);

            final CapabilityDialogFragment fragment = new CapabilityDialogFragment();
            fragment.setArguments(bundle);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString(EXTRA_DISPLAY_NAME))
                    .setMessage(R.string.cant_share_content_to)
                    .setPositiveButton(R.string.got_it, null)
                    .create();
        }
    }

    /**
     * Shown when trySend finds the chosen crowd address inactive; the display name is the title.
     */
    public static class CrowdInactiveDialog extends DialogFragment {
        private static final String EXTRA_DISPLAY_NAME = "extra_display_name";

        public static CrowdInactiveDialog newInstance(String displayName) {
            final Bundle bundle = new Bundle();
            bundle.putString(EXTRA_DISPLAY_NAME, displayName);

            final CrowdInactiveDialog fragment = new CrowdInactiveDialog();
            fragment.setArguments(bundle);

            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireActivity())
                    .setTitle(getArguments().getString(EXTRA_DISPLAY_NAME))
                    .setMessage(R.string.crowd_inactive)
                    .setPositiveButton(R.string.got_it, null)
                    .create();
        }
    }

    /**
     * Asks the user to confirm sending to the named recipient. Only Send calls send; Cancel just
     * closes the dialog.
     */
    public static class ConfirmationDialogFragment extends DialogFragment {

        private static final String EXTRA_DISPLAY_NAME = "extra_display_name";
        private static final String EXTRA_ADDRESS = "extra_address";

        public static ConfirmationDialogFragment newInstance(String displayName,
                                                             String address) {

            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_DISPLAY_NAME, displayName);
            bundle.putString(EXTRA_ADDRESS, address);

            ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
            fragment.setArguments(bundle);

            return fragment;
        }


        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            final Bundle bundle = getArguments();
            return new AlertDialog.Builder(getActivity()).
                    setMessage(getString(R.string.share_content_confirmation,
                            bundle.getString(EXTRA_DISPLAY_NAME)))
                    .setNegativeButton(R.string.cancel_label, null)
                    .setPositiveButton(R.string.send_label, (dialog, which) ->
                            send(bundle.getString(EXTRA_ADDRESS)))
                    .create();
        }

        /**
         * Does nothing when detached or when no ContentManager exists. Otherwise it re-parses the
         * host activity's intent, so the same items counted in onCreate are sent.
         */
        private void send(final String address) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            final MultipleSenderTask task;

            final Intent intent = activity.getIntent();
            ContentManager manager = ContentManager.getInstance();
            if (manager == null) {
                return;
            }
            final AttachmentFile[] attachmentFiles =
                    getAttachmentFilesFrom(intent).toArray(new AttachmentFile[0]);
            task = new MultipleSenderTask(activity, address, attachmentFiles);
            // After the send task's dialog closes, the conversation opens only if at least one
            // item succeeded. The per-kind counts and failures are logged, and the sharing
            // activity finishes in every case.
            task.setOnDismissListener((dialog) -> {
                if (task.getSuccessCount() > 0) {
                    openConversationActivity(activity, address);
                }
                AnalyticsWrapper.logShareContent(
                        task.getSentTextMessagesCount(),
                        task.getSentVoiceNotesCount(),
                        task.getSentLocationsCount(),
                        task.getSentImageCount(),
                        task.getSentFileCount(),
                        task.getSentContactsCount(),
                        task.getFailCount());
                activity.finish();
            });
            task.execute();
        }

        /**
         * The conversation screen receives the recipient under the "address" extra.
         */
        private void openConversationActivity(final Activity activity, final String address) {
            final Intent intent = new Intent(activity, ConversationActivity.class);
            intent.putExtra("address", address);
            activity.startActivity(intent);
        }
    }

    /**
     * UNKNOWN is the starting value and stays set while capabilities are being fetched; it and
     * OUTSIDE_COMMUNICATION show nothing in onPostExecute.
     */
    private enum SendResult {
        SUCCESS, CROWD_INACTIVE, TARGET_NOT_CAPABLE, OUTSIDE_COMMUNICATION, UNKNOWN
    }
}
