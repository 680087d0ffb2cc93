/*
 * Lets the user create a new crowd, edit an existing one, or view its members, chosen by the
 * "edit" or "view" boolean extras of the starting intent. Contacts with phone numbers are loaded
 * off the UI thread into a suggestion field. Picking a suggestion moves it into the
 * selected-members list and out of the suggestions. In edit mode the screen also keeps lists of
 * the members added and removed in this session. For edit and view, prepareEdition fills the
 * selected list from the stored crowd only after a contact query finishes or contacts permission
 * is denied, so stored members can be matched to contact names. Saving sends either the full
 * member list to createCrowd or only the added and removed numbers to updateCrowd, and the
 * registered CrowdManager listener closes the screen or shows an error when the result arrives.
 */
package com.motorola.ptt;

import static com.motorola.ptt.util.ViewUtilsKt.toVisibility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.crowd.ui.AutoCompleteContacts;
import com.motorola.ptt.crowd.ui.CrowdCallAdapter;
import com.motorola.ptt.crowd.ui.CrowdMemberContact;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.AbstractCrowdManagerListener;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CrowdManagementActivity extends BaseActivity {
    private static final String TAG = CrowdManagementActivity.class.getSimpleName();

    /**
     * Request code passed when asking for contacts access; onRequestPermissionsResult only handles
     * results carrying it.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 1;
    /**
     * Member count shown by refreshMemberCounter. addContact and removeContact change it by one,
     * and totalContacts resets it from the selected list's size.
     */
    private int mNumberOfMember = 0;
    private boolean mIsEdit = false;
    private boolean mIsView = false;
    /**
     * Set once prepareEdition has filled the selected list for the current contact query.
     * startSuggestionQuery clears it so that the next finished query fills the list again.
     */
    private boolean mEditionPrepared = false;

    /**
     * Largest number of selected members the suggestion field accepts. Once the selected list
     * reaches it, the field is disabled until a member is removed.
     */
    private int mMaxMembers;
    private String mSelectedCrowdAlias;
    private String mSelectedCrowdAddress;

    /**
     * Edit-mode bookkeeping of the numbers added and removed during this session. The two lists
     * cancel each other, so a member removed and then re-added appears in neither, and
     * prepareEdition reapplies both when it rebuilds the selection.
     */
    private final List<CrowdMemberContact> mAddedContacts = new ArrayList<>();
    private final List<CrowdMemberContact> mRemovedContacts = new ArrayList<>();
    /**
     * Contacts currently offered as suggestions: valid numbers other than the user's own that are
     * not yet selected.
     */
    private final List<CrowdMemberContact> mResultContacts = new ArrayList<>();
    /**
     * Every phone row the last query returned, unfiltered; prepareEdition uses it to put names on
     * stored member numbers.
     */
    private final List<CrowdMemberContact> mAllResultContacts = new ArrayList<>();
    /**
     * Suggestions hidden because another contact with the same number is already selected;
     * removeContact puts them back.
     */
    private final List<CrowdMemberContact> mDuplicatedContacts = new ArrayList<>();

    private CrowdCallAdapter mCrowdAdapterSelection;
    private AutoCompleteContacts mSuggestionContacts;
    private EditText mCrowdName;
    private SwitchMaterial mIsExitRestricted;
    private SwitchMaterial mIsBroadcast;
    private Group mGroupCrowdEnterprise;
    private SwitchMaterial mIsEnterprise;
    private ProgressBar mProgressBar;
    private TextView mMemberCount;
    private ProfileViewModel mProfileViewModel;

    /**
     * True from the moment a save is sent until a result callback has handled it. onCrowdUpdated
     * and onCrowdsQueryAllCompleted only act on results while it is set.
     */
    private boolean mUpdatingCrowd;
    /**
     * The contact query in flight, kept so that a new query can cancel the previous one.
     */
    private AsyncTaskWrapper<Void, Void, Void> mContactLoaderTask;

    private ListView mSelectedContacts;
    private Dispatch mIpDispatch;

    /**
     * Evaluated when the activity object is constructed and refreshed by the receiver, so the
     * receiver can tell when the ability to create enterprise groups has flipped.
     */
    private boolean mCanCreateEnterprise = canCreateEnterpriseGroups();
    /**
     * Copied from the stored crowd in prepareEdition and passed back unchanged to updateCrowd.
     */
    private boolean mIsPttFeatureDisabled = false;

    /**
     * Reacts to feature-update broadcasts only in create mode. If group creation is no longer
     * allowed, the screen is closed with a toast. If only the ability to create enterprise groups
     * flipped, the cached flag is updated and a dialog is shown whose OK button reapplies the
     * switch visibility.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "android.intent.action.ACTION_CROWD_FEATURES_UPDATE":
                case "android.intent.action.ACTION_COMMUNICATION_FEATURE_UPDATE":
                    if (!mIsEdit) {
                        if (cannotCreateGroups()) {
                            CrowdManagementActivity.this.onBackPressed();
                            Toast.makeText(CrowdManagementActivity.this,
                                    R.string.group_management_disabled, Toast.LENGTH_SHORT).show();
                        } else if (mCanCreateEnterprise != canCreateEnterpriseGroups()) {
                            mCanCreateEnterprise = canCreateEnterpriseGroups();
                            showGroupManagementUpdatedDialog();
                        }
                    }
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crowd_call);

        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        // The limit is one less than the value CrowdManager reports; for example, a reported
        // maximum of 30 lets 29 members be selected here.
        mMaxMembers = CrowdManager.getInstance().getMaxCrowdMembers() - 1;

        mIpDispatch = MainApp.getInstance().getIpDispatch();
        // Without the IP dispatch object the screen cannot save, so it closes before the listener
        // or the receiver is registered.
        if (mIpDispatch == null) {
            super.finish();
            return;
        }

        mCrowdName = findViewById(R.id.crowd_name);
        mGroupCrowdEnterprise = findViewById(R.id.group_crowd_enterprise);
        mIsEnterprise = findViewById(R.id.switch_crowd_enterprise);
        mMemberCount = findViewById(R.id.number_members);
        mProgressBar = findViewById(R.id.progressBar);
        mIsExitRestricted = findViewById(R.id.switch_crowd_restrict_exit);
        mIsBroadcast = findViewById(R.id.switch_crowd_broadcast);
        mProgressBar.setVisibility(View.GONE);

        // Registered early so that results of create or update calls reach this screen; onDestroy
        // removes it.
        CrowdManager.getInstance().addCrowdManagerListener(mCrowdManagerListener);

        final Intent intent = getIntent();
        mSuggestionContacts = findViewById(R.id.suggestion_contacts);

        // "edit" wins when both extras are set. View mode hides the name field, the suggestion
        // field and the counter.
        if (intent.getBooleanExtra("edit", false)) {
            mIsEdit = true;
        } else if (intent.getBooleanExtra("view", false)) {
            mIsView = true;
            mCrowdName.setVisibility(View.GONE);
            mSuggestionContacts.setVisibility(View.GONE);
            mMemberCount.setVisibility(View.GONE);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.view_crowd);
            }
        }

        // Create and edit modes replace the action bar content with custom cancel and save
        // buttons, both handled by mEditListener.
        if (!mIsView) {
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout layout = new LinearLayout(this);
            View view = inflater.inflate(R.layout.edit_custom_actionbar, layout, false);
            view.findViewById(R.id.action_cancel).setOnClickListener(mEditListener);
            view.findViewById(R.id.action_save).setOnClickListener(mEditListener);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setCustomView(view);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                View actionBarLayout = getSupportActionBar().getCustomView();
                ViewGroup.LayoutParams params = actionBarLayout.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                actionBarLayout.setLayoutParams(params);
            }
        }

        mSelectedContacts = findViewById(R.id.list_selected_contacts);
        mSelectedContacts.setItemsCanFocus(true);

        // The selection list starts empty in every mode; stored members are added later by
        // prepareEdition.
        if (!mIsView) {
            mCrowdAdapterSelection = new CrowdCallAdapter(this, new ArrayList<>(), 1);
        } else {
            mCrowdAdapterSelection = new CrowdCallAdapter(this, new ArrayList<>(), 0);
        }

        mSelectedContacts.setAdapter(mCrowdAdapterSelection);

        mProfileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        // Touching the selected list dismisses the keyboard. Returning false lets the list still
        // handle the touch.
        mSelectedContacts.setOnTouchListener((view, event) -> {
            hideKeyboard();
            return false;
        });

        // updateGroupManagement unchecks the switches before the enterprise listener is attached,
        // so this first reset does not pass through handleEnterpriseSwitches.
        updateGroupManagement();
        mIsEnterprise.setOnCheckedChangeListener(handleEnterpriseSwitches());

        refreshMemberCounter();

        // Both actions arrive as local broadcasts; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_CROWD_FEATURES_UPDATE");
        filter.addAction("android.intent.action.ACTION_COMMUNICATION_FEATURE_UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // On grant, the suggestion field is shown and a new query is started, which also prepares
        // the edit or view list when it finishes. On denial, the field stays hidden and the stored
        // members are loaded right away, at most once. They can only be matched against contacts
        // an earlier query loaded, so unmatched members are listed by number.
        if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            boolean contactsPermissionGranted = PermissionManager.verifyPermissions(grantResults);
            if (contactsPermissionGranted) {
                mSuggestionContacts.setVisibility(View.VISIBLE);
                mEditionPrepared = false;
                startSuggestionQuery();
            } else {
                mSuggestionContacts.setVisibility(View.GONE);
                OLog.v(TAG, "Contact permission has not been granted to Edit Crowd");
                if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                    PermissionManager.showContactsWarning(this);
                }

                if (mIsEdit || mIsView) {
                    if (!mEditionPrepared) {
                        prepareEdition();
                        mEditionPrepared = true;
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view currently has
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission is requested only while the suggestion field is visible, so view mode, where
        // the field is hidden, never asks. The field is then hidden until the result arrives.
        if (MainApp.askMandatoryPermissions(this)) {
            if (!PermissionManager.hasContactsPermissions(this)) {
                if (mSuggestionContacts.getVisibility() == View.VISIBLE) {
                    PermissionManager.hasContactsPermissions(this, REQUEST_CONTACTS_PERMISSION);
                    mSuggestionContacts.setVisibility(View.GONE);
                    OLog.v(TAG, "Contact permission has not been granted to Edit Crowd");
                }
            } else {
                if (!mIsView && mSuggestionContacts.getVisibility() != View.VISIBLE) {
                    mSuggestionContacts.setVisibility(View.VISIBLE);
                }
            }
        }

        // Listeners are reinstalled on every resume. On focus with a full selection list, for
        // example 29 selected with a limit of 29, the field is disabled and a limit toast is
        // shown. Otherwise any pending text reopens the dropdown, or is cleared if contacts access
        // has been lost.
        mSuggestionContacts.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (mSelectedContacts.getCount() == mMaxMembers) {
                    hideKeyboard();
                    v.setEnabled(false);
                    Toast.makeText(CrowdManagementActivity.this,
                            getString(R.string.members_limit_message, mMaxMembers),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (!TextUtils.isEmpty(mSuggestionContacts.getText().toString())) {
                        if (PermissionManager.hasContactsPermissions(this)) {
                            mSuggestionContacts.showDropDown();
                        } else {
                            mSuggestionContacts.getText().clear();
                        }
                    }
                }
            }
        });

        // Picking a suggestion that is already selected changes nothing apart from the limit
        // check. addContact must run before the adapter gains the contact, because its edit
        // bookkeeping checks whether the number is already selected. Adding to the adapter first
        // would make every pick look like an existing member.
        mSuggestionContacts.setOnItemClickListener((parent, view, position, id) -> {
            final CrowdMemberContact contact = (CrowdMemberContact) parent.getItemAtPosition(
                    position);

            if (!mCrowdAdapterSelection.contains(contact)) {
                addContact(contact);
                mCrowdAdapterSelection.add(contact);
                mSuggestionContacts.setText("");
                mSuggestionContacts.findFocus();
            }

            // The limit check runs after the add, so the pick that fills the list disables the
            // field at once.
            if (mSelectedContacts.getCount() == mMaxMembers) {
                hideKeyboard();
                mSuggestionContacts.setEnabled(false);
                Toast toast = Toast.makeText(CrowdManagementActivity.this,
                        getString(R.string.members_limit_message, mMaxMembers),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes the listener and receiver registrations made in onCreate.
        CrowdManager.getInstance().removeCrowdManagerListener(mCrowdManagerListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh query runs on every start, so contacts changed while the screen was in the
        // background are picked up. In edit and view mode the query also rebuilds the selected
        // list.
        startSuggestionQuery();

        // The suggestion adapter is built over mResultContacts, the list that addContact,
        // removeContact and the query update.
        final CrowdCallAdapter adapter =
                new CrowdCallAdapter(this, mResultContacts, 0);

        mSuggestionContacts.setAdapter(adapter);
    }

    /**
     * Shown while a create or update request is pending. Hiding the action bar also hides the save
     * and cancel buttons, so a second save cannot be sent from them while one is in progress.
     */
    private void showLoading() {
        hideKeyboard();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        findViewById(R.id.group_crowd).setVisibility(View.GONE);
        mGroupCrowdEnterprise.setVisibility(View.GONE);
        mIsBroadcast.setVisibility(View.GONE);
        mIsExitRestricted.setVisibility(View.GONE);
        mMemberCount.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the form after a failed request. updateGroupManagement decides the switch
     * visibility again, and in create mode it also unchecks the enterprise, broadcast and exit
     * switches.
     */
    private void hideLoading() {
        if (getSupportActionBar() != null && mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mMemberCount.setVisibility(View.VISIBLE);
            findViewById(R.id.group_crowd).setVisibility(View.VISIBLE);
            updateGroupManagement();
            getSupportActionBar().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes without the unsaved-changes prompt that the cancel button and
        // the back key go through.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the counter from the selected list's size, replacing the running count kept by
     * addContact and removeContact.
     */
    public void totalContacts() {
        mNumberOfMember = mSelectedContacts.getCount();
        refreshMemberCounter();
    }

    /**
     * Shows the count followed by the formatted limit text, for example 3 followed by the
     * number_member string built with 29.
     */
    public void refreshMemberCounter() {
        mMemberCount.setText(mNumberOfMember + " " +
                getString(R.string.number_member, mMaxMembers));
    }

    /**
     * Fills the selected list from the stored crowd in edit or view mode. The crowd is looked up
     * by the "crowdId" extra when it is 0 or more, otherwise by the "crowdAddress" extra. If
     * neither finds a crowd, nothing is changed. An alias from the intent is preferred over the
     * stored alias for the name field.
     */
    private void prepareEdition() {
        final Intent intent = getIntent();
        final long crowdId = intent.getLongExtra("crowdId", -1);

        if (intent.hasExtra("crowdAlias")) {
            mSelectedCrowdAlias = intent.getStringExtra("crowdAlias");
            if (!TextUtils.isEmpty(mSelectedCrowdAlias)) {
                mCrowdName.setText(mSelectedCrowdAlias);
            }
        }

        final CrowdDAO dao = new CrowdDAO();
        Crowd crowd = null;
        if (crowdId > -1) {
            crowd = dao.getCrowd(this, crowdId, true);
        } else {
            mSelectedCrowdAddress = intent.getStringExtra("crowdAddress");
            if (mSelectedCrowdAddress != null) {
                crowd = dao.getCrowd(this, mSelectedCrowdAddress, true);
            }
        }

        // Switch states and the crowd address come from the stored crowd. The address is what
        // updateCrowd and the update callback later use.
        if (crowd != null) {
            mIsEnterprise.setChecked(crowd.isEnterprise());
            mIsBroadcast.setChecked(crowd.isBroadcast());
            mIsExitRestricted.setChecked(crowd.isExitRestricted());
            mIsPttFeatureDisabled = crowd.isPttFeatureDisabled();
            mSelectedCrowdAddress = crowd.getAddress();

            if (TextUtils.isEmpty(mSelectedCrowdAlias)) {
                mSelectedCrowdAlias = crowd.getAlias();
                mCrowdName.setText(mSelectedCrowdAlias);
            }
            String selfNumber = MainApp.getInstance().ipDispatch.getDispatchId();
            final List<CrowdMemberContact> selectedCrowdMembers = new ArrayList<>();
            // Each stored member is matched against all loaded phone rows. The first row with the
            // same number becomes the selected entry, and later rows with that number are set
            // aside as duplicates so they are not suggested. The user's own number is never
            // matched to a contact.
            for (final CrowdMember cm : crowd.getCrowdMembers()) {
                final String address = cm.getAddress();

                boolean bAlreadyAdded = false;
                for (final CrowdMemberContact contact : mAllResultContacts) {
                    if (!bAlreadyAdded) {
                        if (contact.getPttNumber().equals(address) && !selfNumber.equals(address)) {
                            selectedCrowdMembers.add(contact);
                            bAlreadyAdded = true;
                        }
                    } else {
                        if (contact.getPttNumber().equals(address)) {
                            mDuplicatedContacts.add(contact);
                        }
                    }
                }

                // A member with no matching contact is listed by number with no name. The user's
                // own number is left out in edit mode but kept in view mode, so view shows the
                // full stored membership.
                if (!bAlreadyAdded && (!selfNumber.equals(address) || !mIsEdit)) {
                    final CrowdMemberContact contact = new CrowdMemberContact();
                    contact.setPttNumber(address);
                    contact.setName(null);
                    selectedCrowdMembers.add(contact);
                }
            }

            // Reapplies this session's edits, so a rebuild after a new query keeps the members the
            // user added or removed.
            selectedCrowdMembers.addAll(mAddedContacts);
            selectedCrowdMembers.removeAll(mRemovedContacts);

            // Orders by name, or by number when the name is empty, using case-sensitive
            // String.compareTo. For example, a number such as "123*45*6" sorts before "Bob"
            // because digits come before capital letters.
            Collections.sort(selectedCrowdMembers, (o1, o2) -> {
                String name1 = !TextUtils.isEmpty(o1.getName()) ? o1.getName()
                        : o1.getPttNumber();
                String name2 = !TextUtils.isEmpty(o2.getName()) ? o2.getName()
                        : o2.getPttNumber();

                return name1.compareTo(name2);
            });

            // Selected members and their duplicates are taken out of the suggestions, so nothing
            // already in the crowd is offered again.
            mResultContacts.removeAll(selectedCrowdMembers);
            mResultContacts.removeAll(mDuplicatedContacts);

            mCrowdAdapterSelection.addAll(selectedCrowdMembers);

            // The counter is taken from the list's size once the members have been added.
            totalContacts();
        }
    }

    /**
     * Starts a background contact query, replacing any query still running. Without contacts
     * permission it stops after the cancel, leaving earlier suggestions as they are. The flag
     * reset lets the finished query rebuild the edit or view list.
     */
    private void startSuggestionQuery() {
        mEditionPrepared = false;

        if (mContactLoaderTask != null) {
            mContactLoaderTask.cancel();
        }

        if (!PermissionManager.hasContactsPermissions(this)) {
            return;
        }

        // Results are collected in the task's own lists and copied into the activity's lists in
        // onPostExecute, so the shared lists change only on the UI thread.
        mContactLoaderTask = new AsyncTaskWrapper<Void, Void, Void>() {
            private final List<CrowdMemberContact> mLoadedResults = new ArrayList<>();
            private final List<CrowdMemberContact> mLoadedAll = new ArrayList<>();
            private boolean mQueryDone = false;

            @Override
            protected Void doInBackground(Void... params) {
                if (!isCancelled()) {
                    // Only the number and display-name columns are read; the loop reads them by
                    // index 0 and 1.
                    String[] projection = new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Data.DISPLAY_NAME};
                    boolean isPrivateFleetCapable = CapabilityManager.getInstance(
                            getApplicationContext()).isSelfPrivateFleetCapable();

                    // Selects phone rows whose number matches a LIKE pattern and contains no
                    // comma, plus rows of a second mimetype; both the pattern and that mimetype
                    // depend on private-fleet capability. The default pattern needs text before,
                    // between and after two '*' characters, so "1*2*3" matches and "12*3" does
                    // not.
                    String selection = "(mimetype" + " = '" +
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE +
                            "' AND " +
                            ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE " +
                            (isPrivateFleetCapable ? PttUtils.getFleetMask() : "'_%*_%*_%'") +
                            " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER +
                            " NOT LIKE '%,%' " + ") OR (" + ContactsContract.Data.MIMETYPE + " " +
                            "= '" +
                            (isPrivateFleetCapable ? "" :
                                    "vnd.android.cursor.item/vnd.iden20.profile") + "')";

                    Cursor cursor = getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
                    // The lists are replaced only after a cursor is obtained, so a failed query
                    // leaves the previous suggestions in place.
                    if (cursor != null) {
                        // The lists are replaced only after a cursor is obtained, so a failed query
                        // leaves the previous suggestions in place.
                        mQueryDone = true;
                        String myNumber = MainApp.getInstance().ipDispatch.getDispatchId();
                        try {
                            // Cancellation is checked on each row so a replaced task stops reading
                            // rows early.
                            while (cursor.moveToNext() && !isCancelled()) {
                                String number = cursor.getString(0);
                                final CrowdMemberContact member = new CrowdMemberContact();
                                member.setPttNumber(number);
                                member.setName(cursor.getString(1));

                                // Every row goes into the all-contacts list, including the user's
                                // own and invalid numbers, because prepareEdition matches stored
                                // members against it.
                                mLoadedAll.add(member);
                                // Only numbers accepted by isValidUfmi, other than the user's own,
                                // become suggestions, and only when no entry of the selection
                                // adapter has the same number.
                                if (DispatchNumberUtils.isValidUfmi(number) &&
                                        !number.equals(myNumber)) {
                                    boolean foundNumber = false;
                                    for (int i = 0;
                                         i < mCrowdAdapterSelection.getCount() && !foundNumber;
                                         i++) {
                                        final CrowdMemberContact item =
                                                mCrowdAdapterSelection.getItem(i);
                                        if (item != null && item.getPttNumber().equals(number)) {
                                            foundNumber = true;
                                        }
                                    }
                                    if (!foundNumber) {
                                        mLoadedResults.add(member);
                                    }
                                }

                            }
                            // Sorted by CrowdMemberContact's own ordering.
                            Collections.sort(mLoadedResults);

                        } finally {
                            // Closed in finally, so the cursor is released even if reading a row
                            // throws.
                            cursor.close();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A cancelled query or one that got no cursor keeps the previous lists.
                if (mQueryDone && !isCancelled()) {
                    mResultContacts.clear();
                    mResultContacts.addAll(mLoadedResults);
                    mAllResultContacts.clear();
                    mAllResultContacts.addAll(mLoadedAll);
                }
                // The toast appears whenever no suggestions remain while contacts access is
                // granted, except in view mode, where the field is hidden.
                if (PermissionManager.hasContactsPermissions(
                        getBaseContext()) && mResultContacts.isEmpty() && !mIsView) {
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getString(R.string.crowd_no_contacts_available), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // The adapter is cleared before prepareEdition, so a repeated query does not list
                // stored members twice.
                if (mIsEdit || mIsView) {
                    if (!mEditionPrepared) {
                        mCrowdAdapterSelection.clear();
                        prepareEdition();
                        mEditionPrepared = true;
                    }
                }
            }

        };
        mContactLoaderTask.execute();
    }

    /**
     * Returns the numbers of all selected entries in list order. A null entry makes requireNonNull
     * throw NullPointerException.
     */
    private List<String> getCurrentContacts() {
        final List<String> contacts = new ArrayList<>();

        for (int i = 0; i < mCrowdAdapterSelection.getCount(); i++) {
            Objects.requireNonNull(mCrowdAdapterSelection.getItem(i));
            contacts.add(mCrowdAdapterSelection.getItem(i).getPttNumber());
        }
        return contacts;
    }

    /**
     * Must be called before the contact enters the selection adapter. In edit mode a number not
     * yet selected is recorded as added, unless it was removed earlier in this session, in which
     * case the removal is simply dropped. Lookups in the edit lists use the contact's equals.
     */
    public void addContact(CrowdMemberContact contact) {
        if (mIsEdit) {
            if (!getCurrentContacts().contains(contact.getPttNumber())) {
                if (!mRemovedContacts.remove(contact)) {
                    mAddedContacts.add(contact);
                }
            }
        }

        // Other suggestions with the same number are hidden as well, so one number cannot be
        // picked twice through different contacts; removeContact brings them back.
        mResultContacts.remove(contact);

        List<CrowdMemberContact> tmpDuplicatedContacts = new ArrayList<>();

        if (mResultContacts != null) {
            for (CrowdMemberContact crowdMemberContact : mResultContacts) {
                if (crowdMemberContact.getPttNumber().equals(contact.getPttNumber())) {
                    tmpDuplicatedContacts.add(crowdMemberContact);
                }
            }
        }

        mDuplicatedContacts.addAll(tmpDuplicatedContacts);
        mResultContacts.removeAll(tmpDuplicatedContacts);

        // The counter rises even when the edit lists are unchanged, as in create mode.
        mNumberOfMember++;
        refreshMemberCounter();
    }

    /**
     * Mirror of addContact. A removal is recorded only while the number is still in the selection
     * adapter, and it cancels a pending add of the same contact instead of being recorded. The
     * contact and any hidden same-number contacts return to the suggestions.
     */
    public void removeContact(CrowdMemberContact contact) {
        if (mIsEdit) {
            if (getCurrentContacts().contains(contact.getPttNumber())) {
                if (!mAddedContacts.remove(contact)) {
                    mRemovedContacts.add(contact);
                }
            }
        }

        mResultContacts.add(contact);

        List<CrowdMemberContact> tmpDuplicatedContacts = new ArrayList<>();

        if (mDuplicatedContacts != null) {
            for (CrowdMemberContact crowdMemberContact : mDuplicatedContacts) {
                if (crowdMemberContact.getPttNumber().equals(contact.getPttNumber())) {
                    tmpDuplicatedContacts.add(crowdMemberContact);
                }
            }
        }

        mDuplicatedContacts.removeAll(tmpDuplicatedContacts);
        mResultContacts.addAll(tmpDuplicatedContacts);

        // Dropping below the limit re-enables the suggestion field that the limit checks may have
        // disabled.
        mNumberOfMember--;
        refreshMemberCounter();
        mSuggestionContacts.setEnabled(true);
        mSelectedContacts.requestFocus();
    }

    /**
     * Asks before closing when there is something to lose: in create mode a typed name or at least
     * one member; in edit mode a changed name, compared only when the stored alias is non-empty;
     * and any added or removed member. For example, opening create mode and pressing cancel at
     * once closes without a dialog.
     */
    private void confirmExitWithoutSaving() {
        String crowdName = mCrowdName.getText().toString().trim();

        if ((!mIsEdit && (!TextUtils.isEmpty(crowdName) || mNumberOfMember > 0))
                || (mIsEdit && !TextUtils.isEmpty(mSelectedCrowdAlias) &&
                !mSelectedCrowdAlias.equals(crowdName))
                || !mAddedContacts.isEmpty() || !mRemovedContacts.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.crowd_confirmation)
                    .setMessage(R.string.crowd_cancel)
                    .setNegativeButton(R.string.no_label, null)
                    .setPositiveButton(R.string.yes_label,
                            (dialog, which) -> finish());
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * Cancel goes through the unsaved-changes check. Save requires a non-empty trimmed name and at
     * least one selected member, showing a toast otherwise. When the selected list is empty, the
     * toast says no contacts are available if there are no suggestions either.
     */
    private final View.OnClickListener mEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.action_cancel) {
                confirmExitWithoutSaving();
            } else if (id == R.id.action_save) {
                final String crowdName = mCrowdName.getText().toString().trim();
                if (TextUtils.isEmpty(crowdName)) {
                    Toast toast = Toast.makeText(CrowdManagementActivity.this,
                            getString(R.string.crowd_empty_name), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                if (mSelectedContacts.getCount() <= 0) {
                    String message = mResultContacts.isEmpty()
                            ? getString(R.string.crowd_no_contacts_available)
                            : getString(R.string.crowd_no_contact);

                    Toast toast = Toast.makeText(CrowdManagementActivity.this,
                            message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // The request is sent only when the dispatch service state reported for that
                // technology is 0. In any other state a service-restricted error is shown and
                // nothing is sent.
                if (mIpDispatch != null && (mIpDispatch.getDispatchServiceState(
                        Dispatch.Technology.OMICRON).getState() == 0)) {
                    // The form is hidden before the request goes out, and mUpdatingCrowd marks the
                    // pending save for the listener callbacks.
                    showLoading();
                    mUpdatingCrowd = true;

                    // Edit mode sends only the numbers added and removed in this session, with the
                    // current name, the switch values and the stored feature-disabled flag; the
                    // full member list is not sent.
                    if (mIsEdit) {
                        List<String> addedUserName = new ArrayList<>(mAddedContacts.size());
                        List<String> removedUserName = new ArrayList<>(mResultContacts.size());

                        for (CrowdMemberContact contact : mAddedContacts) {
                            addedUserName.add(contact.getPttNumber());
                        }

                        for (CrowdMemberContact contact : mRemovedContacts) {
                            removedUserName.add(contact.getPttNumber());
                        }

                        CrowdManager.getInstance().updateCrowd(mSelectedCrowdAddress, crowdName,
                                addedUserName, removedUserName, mIsEnterprise.isChecked(),
                                mIsBroadcast.isChecked(), mIsExitRestricted.isChecked(),
                                mIsPttFeatureDisabled);
                    } else {
                        // Create mode sends every selected number. The switch values are sent only
                        // for an enterprise crowd; otherwise the two-argument createCrowd is used.
                        List<String> userNames = new ArrayList<>();
                        for (int i = 0; i < mCrowdAdapterSelection.getCount(); i++) {
                            final CrowdMemberContact item = mCrowdAdapterSelection.getItem(i);
                            if (item != null) {
                                userNames.add(item.getPttNumber());
                            }
                        }
                        boolean isEnterprise = mIsEnterprise.isChecked();
                        if (isEnterprise) {
                            CrowdManager.getInstance().createCrowd(crowdName, userNames,
                                    mIsBroadcast.isChecked(), mIsExitRestricted.isChecked(),
                                    isEnterprise);
                        } else {
                            CrowdManager.getInstance().createCrowd(crowdName, userNames);
                        }
                    }
                } else {
                    PttErrorMessage.showErrorMessageFromApp(CrowdManagementActivity.this,
                            PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                }
            }
        }
    };

    /**
     * Receives the results of requests sent by save. The handlers post their view changes with
     * runOnUiThread, so the changes happen on the main thread whichever thread delivers the
     * callback.
     */
    private final CrowdManager.CrowdManagerListener mCrowdManagerListener = new AbstractCrowdManagerListener() {
        @Override
        public void onCrowdUpdated(String crowdAddress, final CrowdManager.CrowdManagerException ex) {
            // Updates for other crowds are ignored, as is every update when no stored crowd was
            // loaded.
            if (mSelectedCrowdAddress == null || !mSelectedCrowdAddress.equals(crowdAddress)) {
                return;
            }
            runOnUiThread(() -> {
                // Success closes the screen. A failure is reported only while a save from this
                // screen is pending and a data connection exists; without a connection,
                // checkNoDataConnection has already scheduled its own toast and finish. Causes
                // involving another company or a private fleet get dialogs, and any other cause
                // gets a toast.
                if (ex == null) {
                    Toast toast = Toast.makeText(CrowdManagementActivity.this,
                            getString(R.string.crowd_updated), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                } else if (mUpdatingCrowd && !checkNoDataConnection()) {
                    hideLoading();
                    if (ex.mCauseCode == CrowdManager.CrowdManagerException.MEMBER_BELONGS_OTHER_COMPANY) {
                        showMemberBelongsOtherCompanyDialog(R.string.crowd_not_updated);
                    } else if (ex.mCauseCode == CrowdManager.CrowdManagerException.PRIVATE_FLEET_RESTRICTION) {
                        showPrivateFleetRestrictionDialog(
                                getString(R.string.crowd_edit_restriction_private_fleet));
                    } else {
                        Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                getString(R.string.crowd_not_updated), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                // Cleared in every case, so later callbacks are ignored until the next save.
                mUpdatingCrowd = false;
            });
        }

        @Override
        public void onCreateCrowdResultReceived(final String crowdAddress,
                                                final CrowdManager.CrowdManagerException ex) {
            // Unlike updates, create results are not filtered by address. A new crowd opens
            // ConversationActivity with its address before this screen closes.
            runOnUiThread(() -> {
                if (ex == null) {
                    Intent intent = new Intent(CrowdManagementActivity.this,
                            ConversationActivity.class);
                    intent.putExtra("address", crowdAddress);
                    startActivity(intent);

                    finish();
                } else if (!checkNoDataConnection()) {
                    hideLoading();
                    if (ex.mCauseCode == CrowdManager.CrowdManagerException.MEMBER_BELONGS_OTHER_COMPANY) {
                        showMemberBelongsOtherCompanyDialog(R.string.crowd_not_created);
                    } else if (ex.mCauseCode == CrowdManager.CrowdManagerException.PRIVATE_FLEET_RESTRICTION) {
                        showPrivateFleetRestrictionDialog(
                                getString(R.string.crowd_create_restriction_private_fleet));
                    } else {
                        Toast toast = Toast.makeText(CrowdManagementActivity.this,
                                getString(R.string.crowd_created_error), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                mUpdatingCrowd = false;
            });
        }

        @Override
        public void onCrowdsQueryAllCompleted(final CrowdManager.CrowdManagerException ex) {
            // A successful refresh of all crowds also completes a pending update: the updated
            // toast is shown and the screen closes. A failed refresh only checks the connection.
            if (ex == null) {
                if (mUpdatingCrowd) {
                    runOnUiThread(() -> {
                        Toast toast2 = Toast.makeText(CrowdManagementActivity.this,
                                getString(R.string.crowd_updated), Toast.LENGTH_SHORT);
                        toast2.setGravity(Gravity.CENTER, 0, 0);
                        toast2.show();
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        mUpdatingCrowd = false;

                        finish();
                    });
                }
            } else {
                checkNoDataConnection();
            }
        }

        private void showPrivateFleetRestrictionDialog(String errorMessage) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    CrowdManagementActivity.this)
                    .setTitle(R.string.sorry)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok_label, null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        private void showMemberBelongsOtherCompanyDialog(int messageResTitle) {
            BaseDialog errorDialog = new BaseDialog(CrowdManagementActivity.this);
            errorDialog.setDescription(R.string.crowd_different_company_description);
            errorDialog.setTitle(messageResTitle);
            errorDialog.setPositiveButton(R.string.ok_label, (View.OnClickListener) v -> errorDialog.dismiss());
            errorDialog.show();
        }

        // Returns true when there is no data connection, after scheduling a toast and finish on
        // the UI thread; callers then skip their own error handling.
        private boolean checkNoDataConnection() {
            boolean noConnection = false;
            if (!MainService.hasConnection(CrowdManagementActivity.this)) {
                runOnUiThread(() -> {
                    Toast.makeText(CrowdManagementActivity.this,
                            getString(R.string.no_data_connection), Toast.LENGTH_SHORT).show();
                    mUpdatingCrowd = false ;
                    finish();
                });
                noConnection = true;
            }
            return noConnection;
        }
    };

    /**
     * Resets the switches in create mode and sets their visibility. The enterprise switch is shown
     * only in create mode, when enterprise groups may be created and a company id exists. The
     * broadcast and exit switches are always hidden here; only checking the enterprise switch
     * shows them again.
     */
    private void updateGroupManagement() {
        if (!mIsEdit) {
            mIsEnterprise.setChecked(false);
            mIsBroadcast.setChecked(false);
            mIsExitRestricted.setChecked(false);
        }

        final boolean hasCompanyId = MainApp.getCompanyId() != null;
        boolean showGroupManagement = mCanCreateEnterprise && hasCompanyId;
        mGroupCrowdEnterprise.setVisibility(toVisibility(!mIsEdit && showGroupManagement));
        mIsBroadcast.setVisibility(toVisibility(false));
        mIsExitRestricted.setVisibility(toVisibility(false));
    }

    /**
     * The dialog cannot be dismissed without pressing OK, which reapplies updateGroupManagement
     * with the new flag.
     */
    private void showGroupManagementUpdatedDialog() {
        final BaseDialog dialog = new BaseDialog(this);

        if (mCanCreateEnterprise) {
            dialog.setTitle(R.string.group_management_enabled_title);
            dialog.setDescription(R.string.group_management_enabled_description);
        } else {
            dialog.setTitle(R.string.group_management_disabled_title);
            dialog.setDescription(R.string.group_management_disabled_description);
        }

        dialog.setPositiveButton(R.string.ok_label, v -> {
            updateGroupManagement();
            dialog.dismiss();
        });
        dialog.setCancelable(false);
        dialog.showDialog();
    }

    /**
     * All three conditions must hold: group management on, company communication restricted, and
     * outside communication not restricted.
     */
    private boolean canCreateEnterpriseGroups() {
        return MainApp.isGroupManagementOn()
                && MainApp.isCompanyCommunicationRestricted()
                && !MainApp.isOutsideCommunicationRestricted();
    }

    /**
     * True only when group management is off and both company and outside communication are
     * restricted; any other combination still lets groups be created.
     */
    private boolean cannotCreateGroups() {
        return !MainApp.isGroupManagementOn()
                && MainApp.isCompanyCommunicationRestricted()
                && MainApp.isOutsideCommunicationRestricted();
    }

    /**
     * The extra switches are shown only while enterprise is checked in create mode. Unchecking
     * enterprise also unchecks them, so hidden switches never carry a true value into createCrowd.
     */
    private CompoundButton.OnCheckedChangeListener handleEnterpriseSwitches() {
        return (buttonView, isChecked) -> {
            boolean shouldShowExtraConfigurations = isChecked && !mIsEdit;
            mIsBroadcast.setVisibility(toVisibility(shouldShowExtraConfigurations));
            mIsExitRestricted.setVisibility(toVisibility(shouldShowExtraConfigurations));
            if (!isChecked) {
                mIsBroadcast.setChecked(false);
                mIsExitRestricted.setChecked(false);
            }
        };
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the back key goes through the unsaved-changes check. Repeats of a held key are
        // ignored, and returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() <= 0) {
            confirmExitWithoutSaving();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Asks the view model for profile data and redraws the selected list whenever its result
     * LiveData changes, for as long as this activity's lifecycle is active.
     */
    public void requestProfiles(List<Profile> profiles) {
        mProfileViewModel.requestProfiles(profiles);
        mProfileViewModel.getProfilesResult().observe(this, profile -> {
            mCrowdAdapterSelection.notifyDataSetChanged();
        });
    }

}
