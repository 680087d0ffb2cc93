/*
 * Lists crowd entries from a CrowdListLoader and manages the empty screen, search UI, context menu
 * and floating add button around that list. A local broadcast receiver, registered in
 * onViewCreated and removed in onDestroyView, recomputes the empty view and floating button when
 * crowd or communication features change. The same two helpers run after each load, on resume and
 * on each search query change. Context menu actions open, view, edit, delete or leave a crowd. A
 * subscription error blocks editing, deleting and leaving, and a blocked action shows a
 * pending-subscription dialog instead. Whether new crowds may be created comes from three MainApp
 * flags combined in cannotCreateGroups.
 */
package com.motorola.ptt.entry.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.entry.CrowdEntry;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtilsKt;

import java.util.List;

public final class CrowdListFragment extends EntryListFragment implements LoaderManager.LoaderCallbacks<List<Entry>>, FloatingActionButtonHandler {

    /**
     * Feature updates can flip cannotCreateGroups, so both the empty screen text and the floating
     * button are recomputed whenever either action arrives.
     */
    private final BroadcastReceiver mReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    switch (action) {
                        case "android.intent.action.ACTION_CROWD_FEATURES_UPDATE":
                        case "android.intent.action.ACTION_COMMUNICATION_FEATURE_UPDATE":
                            handleEmptyVisibility();
                            handleFloatingActionButtonVisibility();
                            break;
                    }
                }
            };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mEmptyImage != null) {
            mEmptyImage.setImageResource(R.drawable.ic_empty_screen_group);
        }
        mEmptyTextTitle.setText(getString(R.string.empty_screen_group_title));
        // Run before the first load result so the empty screen already reflects the current group
        // restrictions.
        handleEmptyVisibility();
        // Crowds need no runtime permission, so the loader starts at once under id 0 with this
        // fragment as its callbacks.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        final Context context = getContext();
        if (null != context) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.ACTION_CROWD_FEATURES_UPDATE");
            intentFilter.addAction("android.intent.action.ACTION_COMMUNICATION_FEATURE_UPDATE");
            // Registered per view; the matching unregister is in onDestroyView, so a recreated
            // view does not leave a second registration behind.
            LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroyView() {
        final Context context = getContext();
        if (null != context) {
            // Unregistered before super.onDestroyView, while the fragment still has a context to
            // reach the manager.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
        }
        super.onDestroyView();
    }

    @Override
    protected Loader<List<Entry>> getNewLoader() {
        // Each call builds a fresh loader bound to the current fragment context.
        return new CrowdListLoader(getContext());
    }

    @Override
    public void onCreateContextMenu(@NonNull final ContextMenu menu,
                                    final View view,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast assumes the menu was opened from a list row; its position selects the crowd
        // below.
        final AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (getActivity() != null) {
            final MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.crowd_list_context_menu, menu);
        }
        getListView().setOnTouchListener(null);
        final CrowdEntry crowdEntry = (CrowdEntry) mEntryListAdapter.getItem(menuInfo2.position);
        menu.setHeaderTitle(crowdEntry.getDisplayName());
        // Only these three items are toggled here: owners get edit and delete, and non-owners get
        // leave unless exit is restricted, so this code never offers leave to an owner.
        if (crowdEntry.isOwner()) {
            menu.findItem(R.id.menu_edit_crowd).setVisible(true);
            menu.findItem(R.id.menu_delete_crowd).setVisible(true);
        } else if (!crowdEntry.isExitRestricted()) {
            menu.findItem(R.id.menu_remove_self_crowd).setVisible(true);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final CrowdEntry crowdEntry = (CrowdEntry) mEntryListAdapter.getItem(menuInfo.position);
        final String crowdAddress = crowdEntry.getAddress();
        final Uri lookupUri = crowdEntry.getLookupUri();
        // A false result, from a subscription error, a missing context or an unmatched item id, is
        // turned into the subscription dialog at the end.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_start_crowd:
                PttUtils.openConversation(getActivity(), crowdEntry.getAddress());
                break;
            case R.id.menu_view_crowd:
                final Intent viewIntent = new Intent(getActivity(), ConversationActivity.class);
                viewIntent.putExtra("address", crowdAddress);
                viewIntent.putExtra("show_member_list_crowd", true);
                startActivity(viewIntent);
                break;
            case R.id.menu_edit_crowd:
                if (getContext() != null && !AccountUtils.hasSubscriptionError(getContext())) {
                    final Intent intent = new Intent(getActivity(), CrowdManagementActivity.class);
                    // The lookup Uri, the address and edit=true tell CrowdManagementActivity to
                    // edit this crowd, while the floating button starts the same activity with no
                    // extras.
                    intent.putExtra("crowdId", lookupUri);
                    intent.putExtra("crowdAddress", crowdAddress);
                    intent.putExtra("edit", true);
                    startActivity(intent);
                } else {
                    result = false;
                }
                break;
            case R.id.menu_delete_crowd:
                if (getContext() != null && !AccountUtils.hasSubscriptionError(getContext())) {
                    deleteCrowd(crowdEntry.getAddress());
                } else {
                    result = false;
                }
                break;
            case R.id.menu_remove_self_crowd:
                if (getContext() != null && !AccountUtils.hasSubscriptionError(getContext())) {
                    removeSelfCrowd(crowdEntry);
                } else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        // With no fragment manager nothing is shown and the method returns false.
        if ((getFragmentManager() != null) && !result) {
            new SubscriptionPendingDialog().show(getFragmentManager(), null);
            result = true;
        }
        return result;
    }

    /**
     * Asks for confirmation first; the delete goes ahead only when an IP dispatch exists and its
     * OMICRON service state is 0, and otherwise a service-restricted error is shown.
     */
    private void deleteCrowd(final String crowdAddress) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.crowd_delete)
                    .setMessage(R.string.crowd_delete_confirm)
                    .setNegativeButton(R.string.cancel_label, null)
                    .setPositiveButton(
                            R.string.ok_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Dispatch dispatch = MainApp.getInstance().getIpDispatch();
                                    if (dispatch != null
                                            && dispatch.getDispatchServiceState(Dispatch.Technology.OMICRON).getState()
                                            == 0) {
                                        CrowdManager.getInstance().deleteCrowd(crowdAddress);
                                    } else {
                                        PttErrorMessage.showErrorMessageFromApp(MainApp.getInstance().getApplicationContext(),
                                                PttErrorType.MESSAGE_SERVICE_RESTRICTED);
                                    }
                                }
                            })
                    .create()
                    .show();
        }
    }

    /**
     * Asks for confirmation, then passes the address and the entry's four flags as they stand when
     * the user confirms.
     */
    private void removeSelfCrowd(final CrowdEntry entry) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.warn_remove_self_title)
                    .setMessage(R.string.warn_remove_self_message)
                    .setNegativeButton(R.string.no_label, null)
                    .setPositiveButton(
                            R.string.yes_label,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CrowdManager.getInstance()
                                            .removeMe(
                                                    entry.getAddress(),
                                                    entry.isEnterprise(),
                                                    entry.isBroadcast(),
                                                    entry.isExitRestricted(),
                                                    entry.isPttFeatureDisabled());
                                }
                            })
                    .create()
                    .show();
        }
    }

    @Override
    public void onFloatingActionButtonClicked() {
        // Same gate as editing: creating a crowd needs a context and no subscription error.
        if (getContext() != null && !AccountUtils.hasSubscriptionError(getContext())) {
            startActivity(new Intent(getContext(), CrowdManagementActivity.class));
        } else if (getFragmentManager() != null) {
            new SubscriptionPendingDialog().show(getFragmentManager(), null);
        }
    }

    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.talkback_add_crowd_btn;
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_add_crowd;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Entry>> loader, List<Entry> data) {
        super.onLoadFinished(loader, data);
        handleEmptyVisibility();
        // The cast assumes the host is MainActivity.
        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            if (data.size() == 0) {
                activity.getFloatingActionButton()
                        .setVisibility(ViewUtilsKt.toVisibility(mEmptyButton == null && !cannotCreateGroups()));
                setHasOptionsMenu(false);
                mSearchHeader.setVisibility(View.GONE);
            } else {
                activity.getFloatingActionButton()
                        .setVisibility(ViewUtilsKt.toVisibility(!cannotCreateGroups()));
                setHasOptionsMenu(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.menu_crowd_call);
        }
        // Recomputed on resume because restrictions or the list may have changed while the
        // fragment was away.
        handleFloatingActionButtonVisibility();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem searchItem = menu.findItem(R.id.search);
        // Search is wired only while the item is expanded; collapsing undoes every change that
        // expanding and typing made.
        searchItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionCollapse(final MenuItem item) {
                        // Called before the query is cleared, so it still sees the old query; the
                        // cleared query is picked up by the next load, resume or broadcast.
                        handleEmptyVisibility();
                        if (mSearchView != null) {
                            mSearchView.setQuery("", false);
                            mSearchView.clearFocus();
                            mEmptySearchTitle.setText("");
                            mSearchListener.onSearchStop();
                            if (mEmptySearchImage != null) {
                                mEmptySearchImage.setVisibility(View.GONE);
                            }
                            mEmptySearchTitle.setVisibility(View.GONE);
                            mSearchHeader.setVisibility(View.GONE);
                            // The query listener is removed so later filter calls cannot fire
                            // while search is closed.
                            mSearchView.setOnQueryTextListener(null);
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(final MenuItem item) {
                        // The SearchView is looked up again on each expand and stored for
                        // handleEmptyVisibility, which checks its query.
                        mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
                        mSearchView.setQueryHint(getString(R.string.share_search_hint));
                        mSearchView.setOnQueryTextListener(
                                new SearchView.OnQueryTextListener() {
                                    @Override
                                    public boolean onQueryTextSubmit(final String query) {
                                        // Returning false leaves submit handling to the SearchView
                                        // default; filtering already happens as the user types.
                                        return false;
                                    }

                                    @Override
                                    public boolean onQueryTextChange(final String newText) {
                                        // The adapter is filtered first so the count read by both
                                        // helpers and by the check below reflects the new query.
                                        mEntryListAdapter.filter(newText);
                                        handleEmptyVisibility();
                                        handleFloatingActionButtonVisibility();
                                        // The "no results" image and title appear only for
                                        // non-empty text with no matches; an empty query falls to
                                        // the else branch and hides them.
                                        if ((mEntryListAdapter.getCount() == 0)
                                                && (getActivity() != null)
                                                && !newText.isEmpty()) {
                                            if (mEmptySearchImage != null) {
                                                mEmptySearchImage.setVisibility(View.VISIBLE);
                                                mEmptySearchImage.setImageResource(R.drawable.empty_search);
                                            }
                                            mEmptySearchTitle.setVisibility(View.VISIBLE);
                                            mEmptySearchTitle.setText(R.string.empty_search);
                                            mSearchHeader.setVisibility(View.GONE);
                                        } else {
                                            if (mEmptySearchImage != null) {
                                                mEmptySearchImage.setVisibility(View.GONE);
                                            }
                                            mEmptySearchTitle.setVisibility(View.GONE);
                                            // The search header stays hidden when the filtered
                                            // list is empty.
                                            if (!mEntryListAdapter.isEmpty()) {
                                                mSearchHeader.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        updateSearchHeader();
                                        return false;
                                    }
                                });
                        mSearchHeader.setVisibility(View.VISIBLE);
                        mSearchListener.onSearchStart();
                        return true;
                    }
                });
    }

    /**
     * True only when group management is off and both company and outside communication are
     * restricted; if any one of those three conditions fails, creation is allowed.
     */
    private boolean cannotCreateGroups() {
        return !MainApp.isGroupManagementOn() && MainApp.isCompanyCommunicationRestricted() && MainApp.isOutsideCommunicationRestricted();
    }

    /**
     * Example: an empty list with an empty-screen button gives false, because that button takes
     * the add role; one or more crowds with creation allowed gives true.
     */
    private void handleFloatingActionButtonVisibility() {
        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.getFloatingActionButton()
                    .setVisibility(ViewUtilsKt.toVisibility((mEntryListAdapter.getCount() != 0 || mEmptyButton == null)
                            && !cannotCreateGroups()));
        }
    }

    private void handleEmptyVisibility() {
        // While a non-empty query is typed, the empty view is hidden whatever the count, leaving
        // the search "no results" views to speak instead.
        if (mSearchView != null && mSearchView.getQuery() != null && !mSearchView.getQuery().toString().equals("")) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            if (mEntryListAdapter.getCount() <= 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                // When creation is blocked, the description explains the restriction and the
                // button is hidden, since its action would be refused.
                if (cannotCreateGroups()) {
                    if (mEmptyTextDescription != null) {
                        mEmptyTextDescription.setText(getString(R.string.empty_screen_restrict_group_details));
                    }
                    if (mEmptyButton != null) {
                        mEmptyButton.setVisibility(View.GONE);
                    }
                } else {
                    if (mEmptyTextDescription != null) {
                        mEmptyTextDescription.setText(getString(R.string.empty_screen_group_details));
                    }
                    if (mEmptyButton != null) {
                        Context context = getContext();
                        if (context != null) {
                            mEmptyButton.setTextAppearance(context, R.style.ButtonRounded);
                        }
                        mEmptyButton.setVisibility(View.VISIBLE);
                        mEmptyButton.setBackgroundResource(R.drawable.rounded_button);
                        mEmptyButton.setText(R.string.empty_screen_group_button);
                        // The empty-screen button runs the same action as the floating button,
                        // including its subscription check.
                        mEmptyButton.setOnClickListener((view) -> {
                            onFloatingActionButtonClicked();
                        });
                    }
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }
}
