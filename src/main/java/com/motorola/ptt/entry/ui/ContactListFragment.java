/*
 * Shows the user's contacts in a list filled by a ContactListLoader, and adds search, per-contact
 * actions and contact import on top of it. As the list scrolls, updateContacts asks
 * ProfileViewModel for profiles of the next batch of PTT addresses not yet requested. The profile
 * observer then loads photos only into visible rows whose subtitle text matches a returned
 * address. Import checks WRITE_CONTACTS, calls ContactViewModel.importContacts, and then reacts to
 * the observed count of new contacts with a dialog that can save them; save and import use
 * separate permission request codes so onRequestPermissionsResult can resume the right step. A
 * shared-preference listener, registered in onCreate and removed in onDestroy, keeps the import
 * button and menu item in step with whether a company id exists.
 */
package com.motorola.ptt.entry.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.contacts.model.WhitelistStatus;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.contacts.view.EditContactActivity;
import com.motorola.ptt.contacts.viewmodel.ContactViewModel;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.entry.ContactEntry;
import com.motorola.ptt.entry.ContactListLoader;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.ui.PttContactBadge;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtilsKt;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the adapter (mEntryListAdapter), the empty-state and search views, the progress bar
 * and mSearchListener, all inherited from AbstractContactListFragment rather than declared here.
 */
public final class ContactListFragment extends AbstractContactListFragment {

    private static final String TAG = "ContactListFragment";
    /**
     * The two request codes must differ so onRequestPermissionsResult can tell a pending save of
     * imported contacts from a pending import.
     */
    private static final int REQUEST_CONTACT_PERMISSION_TO_SAVE = 1001;
    private static final int REQUEST_CONTACT_PERMISSION_TO_IMPORT = 1002;

    private ProfileViewModel mProfileViewModel;
    private ContactViewModel mContactViewModel;
    private MenuItem mItemImport;
    /**
     * Adapter index up to which profiles have already been requested. Each batch moves it forward
     * by ProfileUtils.getProfileRequestValue(); for example, with a batch size of 20 the first
     * call asks for the range starting at 0 and moves the mark to 20, and later scrolls do nothing
     * until the last visible row reaches 20.
     */
    private int mLastProfileRequestedPosition = 0;
    /**
     * Written asynchronously by the whitelist check started in onCreateContextMenu. Until that
     * check reports back, a private alert is sent with UPDATING_WHITELIST, and the value is not
     * reset between contacts.
     */
    private WhitelistStatus mIsTargetWhitelisted = WhitelistStatus.UPDATING_WHITELIST;
    /**
     * Lets the preference listener hold the import button back until the first load has delivered
     * its data.
     */
    private boolean mHasLoadFinished = false;
    /**
     * Addresses whose profiles have already been requested, so a reload or an overlapping range
     * never asks for the same profile twice.
     */
    private ArrayList<String> mUfmis = new ArrayList<>();

    /**
     * Stays null until the search menu item is first expanded, which is why onResume and
     * onLoadFinished test it before use.
     */
    protected SearchView mMenuSearchView;

    /**
     * On every scroll-state change (touch scroll, fling or idle) the last visible row is passed to
     * updateContacts, so profiles are fetched batch by batch as the user reaches new rows.
     * onScroll does nothing.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int lastVisiblePosition = view.getLastVisiblePosition();
            updateContacts(lastVisiblePosition);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };

    /**
     * Only the company id key matters here. The import button is shown only when the first load
     * has finished, a company id exists and the adapter holds no rows. The menu item depends on
     * the company id alone and is skipped while the options menu has not been created yet.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener
            mOnSharedPreferenceChangeListener = (sharedPreferences, key) -> {
                if ("preference_company_id".equals(key)) {
                    // The listener stays registered until onDestroy, so this skips the update
                    // whenever the fragment is not attached to an activity.
                    if (getActivity() != null) {
                        Long companyId = MainApp.getCompanyId();
                        boolean hasCompanyId = companyId != null;
                        mImportContactsButton.setVisibility(ViewUtilsKt.toVisibility(
                                mHasLoadFinished && hasCompanyId && mEntryListAdapter.getCount() == 0));
                        if (mItemImport != null)
                            mItemImport.setVisible(hasCompanyId);
                    }
                } else {
                    OLog.d(TAG,
                            "A preference other than the company id was changed: " + key);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProfileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        // Fires each time a batch of requested profiles arrives. It patches photos into rows
        // already on screen instead of rebuilding the adapter.
        mProfileViewModel.getProfilesResult().observe(this, new Observer<List<Profile>>() {

            @Override
            public void onChanged(List<Profile> profiles) {
                ListView listView = getListView();
                ArrayList<Profile> profileList = new ArrayList<>(profiles);

                // Indexes the profiles by address so each visible row is looked up in constant
                // time. If two profiles share an address, the later one wins.
                Map<String, Profile> map = new HashMap<>();
                for (Profile profile : profileList) {
                    map.put(profile.getUfmi(), profile);
                }

                // Only rows currently on screen are updated. A row whose subtitle text matches no
                // profile in this result is left as it is.
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                for (int i = firstVisiblePosition; i <=
                        listView.getLastVisiblePosition(); i++) {
                    // child views are indexed relative to the first visible row
                    View viewListItem = listView.getChildAt(i - firstVisiblePosition);
                    if (viewListItem != null) {
                        TextView ufmi = viewListItem.findViewById(R.id.subtitle);

                        if (ufmi != null) {
                            Profile profile = map.get(ufmi.getText().toString());

                            if (profile != null) {
                                PttContactBadge photo = viewListItem.findViewById(R.id.photo);
                                // Skips badges that already show a photo, so repeated results do
                                // not reload the same image.
                                if (photo != null && !photo.isPhotoLoad()) {
                                    ProfileUtils.loadImage(profile, photo);
                                }
                            }
                        }
                    }
                }
            }
        });

        mContactViewModel = new ViewModelProvider(this).get(ContactViewModel.class);
        // Delivers the outcome of importContacts. The progress bar shown when the import started
        // is hidden, the result dialog opens, and the button disabled in onImportContactsClicked
        // is enabled again.
        mContactViewModel.getNumberOfNewContacts().observe(this, numberOfNewContacts -> {
            mProgressBar.setVisibility(View.GONE);
            showImportContactDialog(numberOfNewContacts);

            if (mImportContactsButton != null) {
                mImportContactsButton.setEnabled(true);
            }
        });

        // Paired with the unregister call in onDestroy. Without it, the import button and menu
        // item would not react when the company id is set or cleared.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mEmptyImage != null) {
            mEmptyImage.setImageResource(R.drawable.ic_empty_screen_contacts);
        }
        mEmptyTextTitle.setText(getString(R.string.empty_screen_contacts_title));

        if (mEmptyTextDescription != null) {
            mEmptyTextDescription.setText(getString(R.string.empty_screen_contacts_details));
        }

        if (mEmptyButton != null) {
            // The empty-state button does the same thing as the floating action button, which adds
            // a contact.
            mEmptyButton.setOnClickListener(view1 -> onFloatingActionButtonClicked());
        }

        if (mImportContactsButton != null) {
            mImportContactsButton.setOnClickListener(view1 -> onImportContactsClicked());
        }

        // Without this listener, only the first batch requested from onLoadFinished would ever get
        // profiles.
        getListView().setOnScrollListener(mScrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ContactListLoader(getContext());

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.tab_contacts);
        }

        // Returning to the tab with a non-empty search query keeps the empty-state view hidden, so
        // it does not cover the filtered results or the search-empty message.
        if (mMenuSearchView != null
                && mMenuSearchView.getQuery() != null
                && !mMenuSearchView.getQuery().toString().equals("")) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the superclass whenever it needs a loader. Each call creates a fresh
     * ContactListLoader tied to the current context.
     */
    @Override
    protected Loader<List<Entry>> getNewLoader() {
        return new ContactListLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Entry>> loader, List<Entry> data) {
        super.onLoadFinished(loader, data);
        // Set before any view work, so the preference listener treats the list as loaded from now
        // on.
        mHasLoadFinished = true;

        if (getActivity() != null) {

            // When the list is empty and search does not hold focus, focus moves to the list and
            // row 1 is selected, so the search field does not keep input focus.
            if (mMenuSearchView != null
                    && !mMenuSearchView.hasFocus()
                    && mEntryListAdapter.getCount() == 0) {
                getListView().requestFocus();
                getListView().setSelection(1);
            }

            // With data present, the one-time discovered-contacts dialog is checked and the first
            // profile batch is requested. On the first load updateContacts(0) passes because 0 >=
            // 0; on later loads it does nothing once the mark has moved past 0.
            if (!data.isEmpty()) {
                checkAndShowDiscoveredContactsDialog();
                updateContacts(0);
            } else {
                mSearchHeader.setVisibility(View.GONE);
            }

            // The import button appears only for accounts with a company id whose contact list
            // came back empty.
            boolean hasCompanyId = MainApp.getCompanyId() != null;
            boolean isEmpty = data.isEmpty();
            mImportContactsButton.setVisibility(ViewUtilsKt.toVisibility(hasCompanyId && isEmpty));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Assumes every adapter item in this list is a ContactEntry. The superclass handles the
        // click first, and then the entry's new badge is cleared.
        ContactEntry contactEntry = (ContactEntry) mEntryListAdapter.getItem(position);
        deleteNewBadge(contactEntry);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contact_options, menu);

        if (getActivity() != null) {
            // The cast requires the hosting activity to be MainActivity. The button is captured
            // here for use in the query listener below.
            FloatingActionButton floatingActionButton =
                    ((MainActivity) getActivity()).getFloatingActionButton();

            menu.findItem(R.id.search_menu).setOnActionExpandListener(
                    new MenuItem.OnActionExpandListener() {

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            if (mEmptyTextDescription != null) {
                                mEmptyTextDescription.setVisibility(View.VISIBLE);
                            }

                            if (mEmptyImage != null) {
                                mEmptyImage.setVisibility(View.VISIBLE);
                            }

                            if (mMenuSearchView != null) {
                                mMenuSearchView.setQuery("", false);
                                mMenuSearchView.clearFocus();
                                mEmptySearchTitle.setText("");
                                mSearchListener.onSearchStop();

                                if (mEmptySearchImage != null) {
                                    mEmptySearchImage.setVisibility(View.GONE);
                                }

                                mEmptySearchTitle.setVisibility(View.GONE);
                                mSearchHeader.setVisibility(View.GONE);
                                if (mEntryListAdapter.getCount() <= 0) {
                                    mEmptyView.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyView.setVisibility(View.GONE);
                                }

                                mMenuSearchView.setOnQueryTextListener(null);
                            }

                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            mMenuSearchView =
                                    (SearchView) menu.findItem(R.id.search_menu).getActionView();
                            mMenuSearchView.setQueryHint(getString(R.string.share_search_hint));
                            mMenuSearchView.setOnQueryTextListener(new SearchView
                                    .OnQueryTextListener() {

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    // Filters on every keystroke and then branches on the filtered
                                    // count, so the empty-search message follows the text as it is
                                    // typed.
                                    mEntryListAdapter.filter(newText);

                                    if (mEntryListAdapter.getCount() == 0 &&
                                            getActivity() != null) {

                                        // With no matches, the floating button's visibility
                                        // follows whether mEmptyButton is absent, so a layout that
                                        // has an empty-state button does not show two add
                                        // controls.
                                        floatingActionButton.setVisibility(
                                                ViewUtilsKt.toVisibility(mEmptyButton == null));
                                        if (mEmptySearchImage != null) {
                                            mEmptySearchImage.setVisibility(View.VISIBLE);
                                            mEmptySearchImage
                                                    .setImageResource(R.drawable.empty_search);
                                            }

                                            mEmptySearchTitle.setVisibility(View.VISIBLE);
                                            mEmptySearchTitle.setText(R.string.empty_search);
                                            mEmptyView.setVisibility(View.GONE);
                                            mSearchHeader.setVisibility(View.GONE);
                                        } else {

                                            // With matches, the floating button is always shown
                                            // and the empty-search views are hidden. The search
                                            // header reappears only when the adapter actually has
                                            // items.
                                            floatingActionButton.setVisibility(View.VISIBLE);
                                        if (mEmptySearchImage != null) {
                                            mEmptySearchImage.setVisibility(View.GONE);
                                        }
                                        mEmptySearchTitle.setVisibility(View.GONE);

                                        if (!mEntryListAdapter.isEmpty()) {
                                            mSearchHeader.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    updateSearchHeader();
                                    // Returning false leaves SearchView's default handling in
                                    // place, since the filtering has already been done.
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    // Submit is not consumed because every keystroke has already
                                    // filtered the list.
                                    return false;
                                }

                            });

                            // While search is open, the normal empty-state title, description and
                            // image are hidden so only search results or the empty-search message
                            // show.
                            mSearchHeader.setVisibility(View.VISIBLE);
                            mEmptyTextTitle.setVisibility(View.GONE);

                            if (mEmptyTextDescription != null) {
                                mEmptyTextDescription.setVisibility(View.GONE);
                            }

                            if (mEmptyImage != null) {
                                mEmptyImage.setVisibility(View.GONE);
                            }

                            mSearchListener.onSearchStart();
                            return true;
                        }
                    });
        }

        // Kept in a field so the preference listener can toggle it later. It is visible only while
        // a company id exists.
        mItemImport = menu.findItem(R.id.import_contacts_menu);
        mItemImport.setVisible(MainApp.getCompanyId() != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.import_contacts_menu) {
            Activity activity = getActivity();
            if (activity != null) {
                // On API 23 and above, a missing WRITE_CONTACTS grant starts a permission request
                // and stops here. The import then resumes in onRequestPermissionsResult under the
                // IMPORT code. Older versions grant the permission at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) !=
                            PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(
                                new String[]{Manifest.permission.WRITE_CONTACTS},
                                REQUEST_CONTACT_PERMISSION_TO_IMPORT);
                        return true;
                    }
                }

                // Tagged MENU to tell this entry point apart from the empty-list button, which
                // logs BUTTON.
                AnalyticsWrapper.logImportContactAction(AnalyticsWrapper.ImportContactDetails.MENU);
                mContactViewModel.importContacts();
                mProgressBar.setVisibility(View.VISIBLE);
            }
            // The item counts as handled even when no activity is attached, so it is never passed
            // on to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the listener added in onCreate, so the preference store stops calling into a
        // destroyed fragment.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Shows the count of newly discovered contacts at most once. It needs at least one new
     * contact, the fragment to be visible, and the preference flag to be unset. Writing the flag
     * right after show keeps every later load from showing it again.
     */
    private void checkAndShowDiscoveredContactsDialog() {
        if (getContext() != null) {
            List<Long> contactIdsList =
                    new NewContactDAO().getAllNewContacts(getContext());

            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(getContext());

            if (!contactIdsList.isEmpty() && isVisible() &&
                    !settings.getBoolean("preference_new_contacts_dialog", false)) {

                // The count is passed twice: once to pick the plural form and once as the first
                // format argument, with the app name as the second.
                String message =
                        getResources().getQuantityString(R.plurals.new_contacts_dlg_message,
                                contactIdsList.size(), contactIdsList.size(), getString(R.string.app_name));

                new AlertDialog.Builder(getContext())
                        .setCancelable(false)
                        .setTitle(R.string.new_contacts_dlg_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok_label, null)
                        .show();

                settings.edit().putBoolean("preference_new_contacts_dialog", true).apply();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.contact_list_context_menu, menu);
        }

        // When the user cannot place crowd calls, the add-to-crowd entry is removed before the
        // menu is shown.
        if (!CapabilityManager.getInstance(getActivity()).isSelfCrowdCallCapable()) {
            menu.removeItem(R.id.menu_add_contact_to_group);
        }

        getListView().setOnTouchListener(null);

        // The long-pressed row's position indexes straight into the adapter, which is what the
        // later selection handler reads too.
        Entry namedEntry = (Entry) mEntryListAdapter.getItem(info.position);

        ContactRepository contactRepository = new ContactRepository(MainApp.getInstance());
        // The whitelist check runs only for companies with restricted communication and valid PTT
        // addresses. Its answer lands in mIsTargetWhitelisted whenever the LiveData emits,
        // possibly after the menu is already open.
        if (MainApp.isCompanyCommunicationRestricted() && PttUtils.isValidPttAddress(namedEntry.getAddress())) {
            contactRepository.checkIsWhitelisted(namedEntry.getAddress()).observe(this,
                    whitelistStatus -> mIsTargetWhitelisted = whitelistStatus);
        }

        menu.setHeaderTitle(namedEntry.getDisplayName());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

        ContactEntry selected =
                (ContactEntry) mEntryListAdapter.getItem(info.position);

        String ufmi = selected.getAddress();
        Uri lookupUri = selected.getLookupUri();
        // Every handled or unhandled selection clears the contact's new badge first.
        deleteNewBadge(selected);
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.menu_edit_contact:
                // Editing prefers the system contacts app through ACTION_EDIT on the lookup URI.
                // Without one, the in-app editor opens with the address and name as extras.
                if (ContactUtils.hasContactApplication()) {
                    Intent editIntent = new Intent(Intent.ACTION_EDIT, lookupUri);
                    startActivity(editIntent);
                } else {
                    AnalyticsWrapper.logEditContactOpenedAction(
                            AnalyticsWrapper.EditContactOpenedAction.CONTACTS_MENU);
                    Intent intent = new Intent(getActivity(), EditContactActivity.class);
                    intent.putExtra("address", ufmi);
                    intent.putExtra("name", selected.getName());
                    startActivity(intent);
                }
                break;

            case R.id.menu_delete_contact:
                deleteContact(lookupUri);
                break;

            case R.id.menu_private_call:
                PttUtils.openConversation(getActivity(), ufmi);
                break;

            case R.id.menu_private_alert:
                // Passes the whitelist status gathered when the context menu opened, which may
                // still be UPDATING_WHITELIST.
                PttUtils.handleTrySendAlert(getActivity(), getFragmentManager(), ufmi, mIsTargetWhitelisted);
                break;

            case R.id.menu_add_contact_to_group:
                addToCrowd(selected);
                break;

            case R.id.menu_view_profile:
                showProfileScreen(ufmi);
                break;

            default:
                // Unknown ids return false so other handlers can process the selection.
                handled = false;
        }

        return handled;
    }

    /**
     * Opens the add-to-crowd screen only when a context exists and the account has no subscription
     * error. In every other case a SubscriptionPendingDialog is shown, provided a fragment manager
     * is available.
     */
    private void addToCrowd(ContactEntry contact) {
        if (getContext() != null && !AccountUtils.hasSubscriptionError(getContext())) {
            AnalyticsWrapper.logAddToCrowdOpened(EventSource.AddToCrowdSource.Contacts);
            Intent addToCrowdIntent = new Intent(getContext(),
                    AddToCrowdActivity.class);
            addToCrowdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addToCrowdIntent.putExtra("address", contact.getAddress());
            addToCrowdIntent.putExtra("name", contact.getDisplayName());
            startActivity(addToCrowdIntent);
        } else {
            if (getFragmentManager() != null) {
                SubscriptionPendingDialog dialog = new SubscriptionPendingDialog();
                dialog.show(getFragmentManager(), null);
            }
        }
    }

    /**
     * Asks for confirmation first, and deletes through the content resolver only on OK. The delete
     * runs on a new thread with the application context, so the work does not depend on the
     * activity once the dialog is gone.
     */
    private void deleteContact(Uri targetUri) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contacts_delete)
                    .setMessage(R.string.contacts_delete_confirm)
                    .setNegativeButton(R.string.cancel_label, null)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (getActivity() != null) {
                                final Context context = getActivity().getApplicationContext();
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        context.getContentResolver().delete(targetUri, null, null);
                                    }
                                }).start();
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Acts only on entries flagged as new. The DAO removal runs on a background thread using the
     * application context, so list clicks are not blocked by the database write.
     */
    private void deleteNewBadge(ContactEntry entry) {
        if (entry.isNew() && getActivity() != null) {
            final ContactEntry contactEntry = entry;
            final Context context = getActivity().getApplicationContext();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    new NewContactDAO().deleteNewContact(context, contactEntry.getContactId());
                }
            }).start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        FragmentActivity activity = getActivity();

        // On a grant, the pending step for the request code is resumed: SAVE stores the imported
        // contacts, and IMPORT restarts the import and shows progress. On a denial, a warning
        // appears only if the user chose never to be asked again.
        final boolean isContactPermissionGranted = PermissionManager.verifyPermissions(grantResults);
        if (isContactPermissionGranted) {
            OLog.v(TAG, "Contact permission has now been granted.");
            switch (requestCode) {
                case REQUEST_CONTACT_PERMISSION_TO_SAVE:
                    mContactViewModel.saveContacts();
                    break;

                case REQUEST_CONTACT_PERMISSION_TO_IMPORT:
                    mContactViewModel.importContacts();
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                    OLog.d(TAG, "Unhandled case requesting contact permission from contact list.");
                    break;
            }
        } else if (activity != null) {
            OLog.v(TAG, "Contact permission was not granted.");
            boolean isAsked = PermissionManager.isContactsNeverAskAgainChecked(activity);
            if (isAsked) {
                PermissionManager.showContactsWarning(activity);
            }
        }

        // The superclass also receives the result, after this class has handled its own request
        // codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Disabling the button blocks repeated taps while an import is running. The
     * numberOfNewContacts observer in onCreate enables it again.
     */
    private void onImportContactsClicked() {
        mImportContactsButton.setEnabled(false);

        Activity activity = getActivity();
        if (activity != null) {
            // Same permission gate as the menu path: without the grant, the import continues from
            // onRequestPermissionsResult instead of here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACT_PERMISSION_TO_IMPORT);
                    return;
                }
            }

            AnalyticsWrapper.logImportContactAction(AnalyticsWrapper.ImportContactDetails.BUTTON);
            mContactViewModel.importContacts();
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests profiles one batch at a time once the last visible row reaches the mark. For
     * example, with a batch size of 20, mark 20 and last visible row 25, the range 20 to 40 is
     * read and the mark becomes 40. An empty range leaves the mark unchanged, so nothing is
     * requested past the end of the list.
     */
    private void updateContacts(int lastVisiblePosition) {
        if (lastVisiblePosition >= mLastProfileRequestedPosition) {
            int upperLimit = mLastProfileRequestedPosition + ProfileUtils.getProfileRequestValue();
            List<NamedListItem> items = mEntryListAdapter.getRangeItem(mLastProfileRequestedPosition, upperLimit);

            if (!items.isEmpty()) {
                mLastProfileRequestedPosition = upperLimit;
                List<Profile> profileList = new ArrayList<>(items.size());

                // Only ContactEntry items with a valid PTT address not already in mUfmis are
                // requested. The address is recorded before the request, so it is never asked for
                // again.
                for (Object entry : items) {
                    if (entry instanceof ContactEntry) {
                        ContactEntry contactEntry = (ContactEntry) entry;
                        if (PttUtils.isValidPttAddress(contactEntry.getAddress()) &&
                                (!mUfmis.contains(contactEntry.getAddress()))) {
                            mUfmis.add(contactEntry.getAddress());
                            profileList.add(new Profile(contactEntry.getAddress()));
                        }
                    }
                }

                mProfileViewModel.requestProfiles(profileList);
            }
        }
    }

    /**
     * Opens the public profile for the given address. The new-task flag is set because the
     * activity is started through the fragment's context rather than the fragment itself.
     */
    private void showProfileScreen(String ufmi) {
        if (getContext() != null) {
            AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
            Intent startIntent = new Intent(getContext(), ProfileActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("address", ufmi);
            getContext().startActivity(startIntent);
        }
    }

    /**
     * Interprets the import result. A positive count offers to save that many contacts, zero
     * reports that there was nothing to import, and a negative value is treated as a failure. The
     * failure message depends on whether the internet is reachable.
     */
    private void showImportContactDialog(long numberOfNewContacts) {
        if (getContext() != null) {
            BaseDialog dialog = new BaseDialog(getContext());
            dialog.setTitle(R.string.import_contacts_label);

            if (numberOfNewContacts > 0) {
                dialog.setDescription(
                        getResources().getQuantityString(
                                R.plurals.import_contacts_description,
                                (int) numberOfNewContacts,
                                (int) numberOfNewContacts
                        )
                );

                // Yes saves the contacts immediately when WRITE_CONTACTS is held (or on versions
                // below API 23). Otherwise it requests the permission under the SAVE code, and
                // onRequestPermissionsResult performs the save later.
                dialog.setPositiveButton(R.string.yes_label, view -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && activity.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            activity.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACT_PERMISSION_TO_SAVE);
                        } else {
                            AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.SAVED);
                            mContactViewModel.saveContacts();
                        }
                    }
                    // The dialog closes in either case, since the permission path finishes outside
                    // it.
                    dialog.dismiss();
                });

                dialog.setNegativeButton(R.string.no_label, view -> {
                    AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.CANCELED);
                    dialog.dismiss();
                });
            } else if (numberOfNewContacts == 0) {
                AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.NO_CONTACT);
                dialog.setDescription(R.string.no_import_contacts_description);
                dialog.setPositiveButton(R.string.ok_label, view -> {
                    dialog.dismiss();
                });
            } else {
                int errorTypeMessage;
                if (!NetworkUtils.isInternetConnected()) {
                    errorTypeMessage = R.string.internet_not_available_dialog_message;
                } else {
                    errorTypeMessage = R.string.error_import_contacts_description;
                }

                AnalyticsWrapper.logSaveImportedContacts(AnalyticsWrapper.SaveContactsDetails.ERROR);
                dialog.setDescription(errorTypeMessage);
                dialog.setPositiveButton(R.string.ok_label, view -> {
                    dialog.dismiss();
                });
            }

            // Not cancelable, so the user must press a button, and the Yes/No choices are always
            // logged.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Supplies the floating action button's description for this tab; clicking it adds a contact.
     */
    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.add_contact;
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_add;
    }
}
