/*
 * Lets the user pick one of their crowds and add a single contact to it; the contact's address and
 * name come from the launching intent's extras. The picker base class lists entries from the
 * loader built here and shows them through the adapter. Tapping one opens a confirm dialog whose
 * choice goes to updateCrowd, which shows a progress bar, asks CrowdManager to add the address,
 * and fills in and registers the shared CrowdListener. That listener acts only on the chosen
 * crowd's result, then either finishes the activity or shows an error dialog and re-enables the
 * list.
 */
package com.motorola.ptt.crowd.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventAction;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntryPickerActivity;
import com.motorola.ptt.entry.EntryPickerAdapter;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.util.Collections;
import java.util.List;

/**
 * Activity to add a contact to an existing crowd.
 *
 */
public class AddToCrowdActivity extends EntryPickerActivity {

    public static final String TAG = "AddToCrowdActivity";

    /**
     * Contact being added and its optional display name, both read from intent extras in onCreate;
     * getStringExtra leaves either one null when its extra is absent.
     */
    private String mAddressToAdd, mDisplayName;

    /**
     * One listener reused across attempts; its crowd address stays null until updateCrowd sets it,
     * which is how the analytics step tells whether any crowd was confirmed.
     */
    private CrowdListener mCrowdListener = new CrowdListener();
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAddressToAdd = getIntent().getStringExtra("address");
        mDisplayName = getIntent().getStringExtra("name");
    }

    /**
     * Logs the outcome before closing; the listener's success path also ends here, so the action
     * the user chose is recorded.
     */
    @Override
    public void finish() {
        logActionPerformedAnalytics();
        super.finish();
    }

    /**
     * Unregisters the listener in case the activity is destroyed while an update is still pending;
     * the listener also removes itself once it gets its result.
     */
    @Override
    protected void onDestroy() {
        CrowdManager.getInstance().removeCrowdManagerListener(mCrowdListener);
        super.onDestroy();
    }

    @Override
    protected AddressType getAddressType() {
        return AddressType.Crowd;
    }

    @Override
    public EntryPickerAdapter createAdapter() {
        return new AddToCrowdAdapter(this);
    }

    /**
     * Confirms the pick with three choices: Add calls updateCrowd without opening the
     * conversation, Add and open passes true, and Cancel only lets the dialog close. The message
     * names the contact (display name or address) and the crowd.
     */
    @Override
    public void onEntryClicked(final Entry entry) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.add_to_group_dialog_title);
        dialog.setMessage(getString(R.string.add_to_group_dialog_message, getContactDisplayName(), entry.getName()));

        dialog.setPositiveButton(R.string.add_label, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateCrowd(entry, false);
            }
        });

        dialog.setNeutralButton(R.string.add_and_open_label, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateCrowd(entry, true);
            }
        });

        dialog.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.create().show();
    }

    /**
     * Sends a one-member addition for the chosen crowd and arms the listener for its result; an
     * entry that is not an AddToCrowdEntry is logged and no update request is sent for it.
     */
    private void updateCrowd(Entry entry, boolean openConversation) {
        AddToCrowdEntry personalCallEntry;
        try {
            personalCallEntry = (AddToCrowdEntry) entry;
        } catch (Exception e) {
            OLog.e(TAG, "Not a crowd entry");
            personalCallEntry = null;
        }

        // Disables the list and shows progress while the request is pending; the listener reverses
        // both when the matching result arrives.
        showProgressBar();

        String crowdAddress = entry.getAddress();
        String crowdName = entry.getName();

        // The contact goes in as the only address to add, with an empty removal list; the crowd's
        // enterprise, broadcast, exit-restricted and PTT-disabled flags are passed through
        // unchanged from the entry.
        if (personalCallEntry != null)
            CrowdManager.getInstance().updateCrowd(crowdAddress, crowdName, Collections.singletonList(mAddressToAdd),
                    Collections.<String> emptyList(), personalCallEntry.isEnterprise(), personalCallEntry.isBroadcast(),
                    personalCallEntry.isExitRestricted(), personalCallEntry.isPttFeatureDisabled());

        // The listener is filled in before it is registered, so its address filter and its success
        // path have the crowd and the choice ready; each new attempt overwrites the previous
        // values.
        mCrowdListener.setCrowdAddress(crowdAddress);
        mCrowdListener.setCrowdAlias(crowdName);
        mCrowdListener.setMustOpenConversation(openConversation);
        CrowdManager.getInstance().addCrowdManagerListener(mCrowdListener);
    }

    @Override
    protected Loader<List<Entry>> createLoader() {
        return new AddToCrowdLoader(getApplicationContext(), mAddressToAdd);
    }

    /**
     * Falls back to the raw address when no name extra was given or it is empty, e.g. name "" with
     * address "1234" gives "1234".
     */
    private String getContactDisplayName() {
        return !TextUtils.isEmpty(mDisplayName) ? mDisplayName : mAddressToAdd;
    }

    private void showProgressBar() {
        ViewUtils.setViewEnabledAnimated(false, mRecyclerView);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        ViewUtils.setViewEnabledAnimated(true, mRecyclerView);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Cancels the previous toast first so repeated messages replace each other instead of
     * queueing; the toast is centred on screen.
     */
    private void showToast(String msg) {
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    /**
     * Reports OpenConversation or JustAdd from the listener's last choice whenever a crowd address
     * was set, whether or not the update succeeded, and None when the user never confirmed a
     * crowd.
     */
    private void logActionPerformedAnalytics() {
        if (mCrowdListener != null && !TextUtils.isEmpty(mCrowdListener.mCrowdAddress)) {
            EventAction.AddToCrowdAction action = mCrowdListener.mMustOpenConversation
                    ? EventAction.AddToCrowdAction.OpenConversation : EventAction.AddToCrowdAction.JustAdd;
            AnalyticsWrapper.logAddToCrowdFinished(action);
        } else {
            AnalyticsWrapper.logAddToCrowdFinished(EventAction.AddToCrowdAction.None);
        }
    }

    /**
     * Receives crowd update results from CrowdManager; its work is posted to the UI thread because
     * it touches views, dialogs and toasts.
     */
    private class CrowdListener extends AbstractCrowdManagerListener {

        private String mCrowdAddress, mCrowdAlias;
        private boolean mMustOpenConversation;

        @Override
        public void onCrowdUpdated(final String crowdAddress, final CrowdManager.CrowdManagerException ex) {
            // Results for other crowds are ignored, and the listener stays registered for the
            // chosen one.
            if (!crowdAddress.equals(mCrowdAddress)) return;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Unregisters first so later updates for the same crowd don't run this again;
                    // a new attempt registers it anew.
                    CrowdManager.getInstance().removeCrowdManagerListener(CrowdListener.this);

                    hideProgressBar();

                    if (ex == null) {
                        // Opening the conversation takes the place of the success toast; either
                        // way the activity then finishes.
                        if (mMustOpenConversation) {
                            PttUtils.openConversation(AddToCrowdActivity.this, crowdAddress);
                        } else {
                            String msg = getString(R.string.add_to_crowd_success_message, getContactDisplayName(), mCrowdAlias);
                            showToast(msg);
                        }

                        finish();
                        return;
                    }

                    // On failure the activity stays open with the list re-enabled, so after
                    // dismissing the dialog the user can pick again or leave.
                    String message;
                    // A missing data connection takes priority over the cause code; with a
                    // connection, the two known causes get their own messages and any other cause
                    // gets the generic one naming the contact and the crowd.
                    if (MainService.hasConnection(AddToCrowdActivity.this)) {
                        // cause 4: edit restricted, cause 7: member belongs to a different company
                        switch (ex.mCauseCode) {
                        case CrowdManager.CrowdManagerException.PRIVATE_FLEET_RESTRICTION:
                            message = getString(R.string.crowd_edit_restriction_private_fleet);
                            break;
                        case CrowdManager.CrowdManagerException.MEMBER_BELONGS_OTHER_COMPANY:
                            message = getString(R.string.crowd_different_company_description);
                            break;
                        default:
                            message = getString(R.string.add_to_group_error_message, getContactDisplayName(), mCrowdAlias);
                            break;
                        }
                    } else {
                        message = getString(R.string.no_data_connection);
                    }

                    new AlertDialog.Builder(AddToCrowdActivity.this)
                        .setTitle(R.string.sorry)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok_label, null)
                        .show();
                }
            });
        }

        public void setMustOpenConversation(boolean mustOpenConversation) {
            mMustOpenConversation = mustOpenConversation;
        }

        public void setCrowdAddress(String crowdAddress) {
            this.mCrowdAddress = crowdAddress;
        }

        public void setCrowdAlias(String crowdAlias) {
            this.mCrowdAlias = crowdAlias;
        }
    }
}
