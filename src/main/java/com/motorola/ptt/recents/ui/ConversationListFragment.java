/*
 * Shows the user's recent conversations in a list fed by a background loader, with search
 * filtering, swipe or context-menu deletion that can be undone, per-row actions, and a banner for
 * a pending subscription or a location-tracking request. Loaded items pass through onLoadFinished,
 * which drops rows awaiting deletion, hands the rest to the adapter and asks the profile view
 * model for names; profile results then fill labels on unnamed rows. The pending-deletion list,
 * the swipe lock and the deferred-update flag are shared by the loader callback, the swipe
 * callback and the snackbar, so a reload during a swipe is held back and replayed afterwards. The
 * banner state is written by a preference listener and by a background task, and is read by the
 * two banner buttons. On resume and after each load, the newest conversation's address is set as
 * the RECENTS input override; on stop it is cleared.
 */
package com.motorola.ptt.recents.ui;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.model.WhitelistStatus;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.EntrySelectedListener;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.entry.ui.FloatingActionButtonHandler;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.permission.PermissionDisclaimer;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.permission.PermissionType;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.subscription.HowToSubscribeActivity;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.tracklocation.TrackLocationDetailsActivity;
import com.motorola.ptt.tracklocation.TrackLocationManager;
import com.motorola.ptt.ui.ContextMenuRecyclerView;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtilsKt;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Besides being the list screen, the fragment is the long-press menu listener, the receiver of
 * loader results, the entry click and selection listener, and the source of the floating button's
 * icon, description and click action.
 */
public class ConversationListFragment extends Fragment implements
        View.OnCreateContextMenuListener,
        LoaderManager.LoaderCallbacks<List<NamedListItem>>, EntrySelectedListener,
        FloatingActionButtonHandler {

    private static final String TAG = ConversationListFragment.class.getSimpleName();

    /**
     * The same id is passed to initLoader, getLoader and destroyLoader, so all three must keep
     * using this value.
     */
    private static final int LOADER_CONVERSATIONS = 0;
    /**
     * Context-menu item ids. They only need to differ from one another, because
     * onContextItemSelected tells the items apart by these values alone.
     */
    private static final int MENU_ITEM_SEND_ALERT = 1;
    private static final int MENU_ITEM_DIRECT_CALL = 2;
    private static final int MENU_ITEM_DELETE = 3;
    private static final int MENU_ITEM_ADD_CONTACTS = 4;
    private static final int MENU_ITEM_VIEW_PROFILE_CONTEXT = 5;
    private static final int MENU_ITEM_PTT_GROUP = 6;
    private static final int MENU_ITEM_VIEW_GROUP = 7;
    private static final int MENU_ITEM_JOIN_GROUP = 8;
    private static final int MENU_ITEM_VIEW_CROWD = 9;
    private static final int MENU_ITEM_CALL_CROWD = 10;
    private static final int MENU_ITEM_ADD_CONTACT_TO_GROUP = 11;
    /**
     * Request codes handed to the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_CONTACTS_PERMISSION = 0;
    private static final int REQUEST_LOCATION_PERMISION = 1;
    /**
     * Milliseconds, used both for the layout transition of the root layout and for the banner
     * slide animation.
     */
    private static final int CONFIG_SHORT_ANIM_TIME = 200;

    /**
     * Records what the banner is currently showing, which decides what its two buttons do when
     * tapped.
     */
    public enum BannerStatus {
        NoBanner,
        SubscriptionPending,
        TrackLocation
    }

    private ProgressBar mProgressBar;
    private Snackbar mSnackbar;
    private BannerStatus mBannerStatus = BannerStatus.NoBanner;

    private ContextMenuRecyclerView mRecycler;
    private ConversationListAdapter mAdapter;
    private Button mEmptyButton;
    private View mEmptyView;
    private TextView emptyTitle;
    private View mBanner;
    private ProfileViewModel mProfileViewModel;

    /**
     * Full, unfiltered list from the last load that was applied; search uses it to restore the
     * list when the query is cleared or the search view closes.
     */
    private List<NamedListItem> mData;
    /**
     * Kept so that a newly opened menu or a deletion can close a menu that is still showing.
     */
    private ContextMenu mCurrentContextMenu;

    /**
     * Shown in place of the list when a search filter leaves no rows.
     */
    private Group mGroupEmptySearch;
    /**
     * Starts as UPDATING_WHITELIST and is replaced asynchronously by the whitelist check started
     * from a private row's context menu; the send-alert action passes whatever value it holds at
     * that moment.
     */
    private WhitelistStatus mIsTargetWhitelisted = WhitelistStatus.UPDATING_WHITELIST;
    private SearchView searchView = null;
    /**
     * Decides whether the adapter observer shows the regular empty view or the empty-search group.
     */
    private boolean isSearching = false;
    /**
     * Entries removed from the screen but not yet from storage. onLoadFinished strips them from
     * fresh data, undo takes an entry back out, and doDeleteConversations commits the list and
     * empties it.
     */
    private List<RecentEntry> mConversationsToRemove = new ArrayList<>();

    /**
     * Set when a load arrives while mUpdateLocked is true; the swipe callback checks it once the
     * swipe ends to trigger a reload.
     */
    private boolean mNeedsUpdate;
    /**
     * True while a swipe is in progress; loads that arrive in that time are not applied, so rows
     * do not shift under the finger.
     */
    private boolean mUpdateLocked;
    /**
     * End of the row range whose profiles have already been requested; the scroll listener and
     * onLoadFinished both advance it one page at a time.
     */
    private int mLastProfileRequestedPosition = 0;

    /**
     * Address to add as a contact once the write-contacts permission is granted; it is cleared
     * after the contact is added.
     */
    private String mAddress2Add;
    /**
     * Cached permission results, refreshed in onViewCreated and at the start of
     * checkTrackLocationConditions.
     */
    private boolean hasLocationPermission;
    private boolean hasLocationBackgroundPermission;

    /**
     * Keeps the banner in step with preference changes. It is registered in onViewCreated and
     * unregistered in onDestroyView, so mBanner and mEmptyView are set whenever it runs.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                      @Nullable String s) {
                    // Without a context the resources below cannot be read, and a null key gives
                    // nothing to match against.
                    if (getContext() == null || s == null) {
                        return;
                    }

                    switch (s) {
                        // The banner text is refreshed with the current account error message
                        // before the visibility follows the stored boolean.
                        case "preference_subscription_pending":
                            final TextView textView = mBanner
                                    .findViewById(R.id.textview_banner);
                            textView.setText(AccountUtils
                                    .getAccountErrorMessage(getContext()));
                            if (sharedPreferences.getBoolean(s, false)) {
                                mBannerStatus = BannerStatus.SubscriptionPending;
                                showHideBanner(true);
                            } else {
                                mBannerStatus = BannerStatus.NoBanner;
                                showHideBanner(false);
                            }
                            showHideBanner(sharedPreferences.getBoolean(s, false));
                            break;

                        // Both keys share one handler, which reads the enabled flag and the
                        // response again, so a change to either key recomputes the banner. When
                        // tracking is disabled the banner is left as it is.
                        case "preference_track_location_enabled":
                        case "preference_track_location_response":
                            String trackLocationEnabled = "preference_track_location_enabled";
                            if (sharedPreferences.getBoolean(trackLocationEnabled, false)) {
                                // A missing response reads as 0 and is compared with the PENDING
                                // value.
                                if (sharedPreferences.getInt("preference_track_location_response",
                                        0
                                ) == TrackLocationManager.RequestAnswer.PENDING.getValue()
                                ) {
                                    // Relabels the banner for the tracking request in the same way
                                    // as LoadBanner.showTrackLocationBanner: the hide button
                                    // becomes "learn more" and the how button becomes "allow".
                                    String companyName = TrackLocationManager.INSTANCE
                                            .getCompanyName(getContext());
                                    ((TextView) mBanner.findViewById(R.id.textview_banner)).setText(
                                            getResources().getString(
                                                    R.string.description_track_location_dialog,
                                                    companyName
                                            )
                                    );
                                    ((Button) mBanner.findViewById(R.id.button_hide)).setText(
                                            getResources().getString(
                                                    R.string.learn_more_button_dialog
                                            )
                                    );
                                    ((Button) mBanner.findViewById(R.id.button_how)).setText(
                                            getResources().getString(
                                                    R.string.allow_button_dialog
                                            )
                                    );
                                    mBannerStatus = BannerStatus.TrackLocation;
                                    showHideBanner(true);
                                } else {
                                    mBannerStatus = BannerStatus.NoBanner;
                                    showHideBanner(false);
                                }
                                // The empty view is shown only when the adapter holds no rows.
                                mEmptyView.setVisibility(
                                        isValidAdapter() ? View.GONE : View.VISIBLE
                                );
                            }
                            break;

                        default:
                            break;
                    }
                }
            };

    /**
     * Requests profiles one page at a time as the list scrolls, so names are fetched only for rows
     * the user reaches.
     */
    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Runs on every scroll with dy of zero or more, including scrolling down and layout
            // passes; each run advances the profile window by one page.
            if (dy >= 0) {
                // For example, if getProfileRequestValue() returns 20 and the adapter holds 45
                // rows, successive runs request rows 0 to 20, 20 to 40 and 40 to 45; later runs
                // get the empty range 45 to 45.
                int rangeStart = mLastProfileRequestedPosition;
                int rangeEnd = mLastProfileRequestedPosition + ProfileUtils
                        .getProfileRequestValue();
                if (rangeEnd <= mAdapter.getItemCount()) {
                    mLastProfileRequestedPosition = rangeEnd;
                } else {
                    mLastProfileRequestedPosition = mAdapter.getItemCount();
                }

                // Only Entry rows whose address passes the PTT address check become Profile
                // requests; section rows and other addresses are skipped.
                List<Profile> rangeProfiles = new ArrayList<>();
                List<NamedListItem> items = (List<NamedListItem>) mAdapter.getRangeItem(
                        rangeStart, mLastProfileRequestedPosition);
                for (NamedListItem namedListItem : items) {
                    if (namedListItem instanceof Entry) {
                        Entry entry = (Entry) namedListItem;
                        if (PttUtils.isValidPttAddress(entry.getAddress())) {
                            rangeProfiles.add(new Profile(entry.getAddress()));
                        }
                    }
                }

                // The list is passed on as built, which includes an empty list once the end of the
                // data is reached.
                mProfileViewModel.requestProfiles(rangeProfiles);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Do nothing
        }
    };

    /**
     * Creates the adapter and both observers before any view exists, so the loader and the scroll
     * listener set up in onViewCreated have them ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        mAdapter = new ConversationListAdapter(this);

        // Keeps the empty view, the empty-search group and the list in step whenever the adapter
        // reports a data change.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // need special check for adapter is empty and search is running
                if (!isSearching) {
                    mEmptyView.setVisibility((mAdapter.isEmpty()) ? View.VISIBLE : View.GONE);
                    mRecycler.setVisibility((mAdapter.isEmpty()) ? View.GONE : View.VISIBLE);
                } else {
                    if (!isValidAdapter()) {
                        mGroupEmptySearch.setVisibility(View.VISIBLE);
                        mRecycler.setVisibility(View.GONE);
                    } else {
                        restoreRecyclerVisivility();
                    }
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        });

        // Focus starts on the first row.
        mAdapter.setFocusedPosition(0);

        // The view model is scoped to this fragment, so the profile results survive configuration
        // changes for as long as the fragment does.
        mProfileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        // The observer is tied to the fragment lifecycle, so results delivered while it is stopped
        // are held back until it starts again.
        mProfileViewModel.getProfilesResult(false, false).observe(this, profiles -> {
            if (profiles == null) {
                return;
            }

            // Every row is compared against every returned profile, so the cost grows with rows
            // times profiles.
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                RecentEntry entry = mAdapter.getItem(i) instanceof RecentEntry
                        ? (RecentEntry) mAdapter.getItem(i) : null;

                // Rows that already have a name, and section or null rows, need no profile name;
                // only unnamed rows get a temporary label from a matching profile.
                if (entry == null || entry.getName() != null && !entry.getName().isEmpty()) {
                    continue;
                }

                for (Profile profile : profiles) {
                    // A row matches when its address equals the profile's UFMI, the profile has a
                    // non-empty name and the row has no profile name yet. Only the first match is
                    // used, and only that row is redrawn.
                    if (entry.getAddress().equals(profile.getUfmi())
                            && profile.getName() != null && !profile.getName().isEmpty()
                            && (entry.getProfileName() == null || entry.getProfileName().isEmpty())
                    ) {
                        entry.setProfileName(getContext().getString(
                                R.string.temporary_profilename_label, profile.getName()
                        ));
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        });
    }

    /**
     * The layout is inflated without attaching it, because the fragment manager attaches the
     * returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recent_list_fragment, container, false);
    }

    /**
     * The options menu is inflated only while the fragment is visible and the list has rows.
     * onCreateLoader and onLoadFinished invalidate the menu, so the search item appears or
     * disappears as the data changes.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isVisible() && !mAdapter.isEmpty()) {
            inflater.inflate(R.menu.recent_list_options_menu, menu);
        }

        // When the menu was not inflated above, the search item is not found and no search
        // listeners are installed.
        MenuItem item = menu.findItem(R.id.options_menu_search_recents);
        if (item != null) {
            searchView = (SearchView) item.getActionView();

            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // The listeners are installed each time the search item expands, so they refer
                    // to the SearchView held at that moment.
                    if (searchView != null) {
                        searchView.setQueryHint(getString(R.string.share_search_hint));
                        // Closing the search ends search mode, hides the empty-search group and
                        // puts the full list from mData back.
                        searchView.setOnCloseListener(() -> {
                            isSearching = false;
                            mGroupEmptySearch.setVisibility(View.GONE);
                            updateAdapterData(mData);
                            return true;
                        });

                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String s) {
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String s) {
                                // An empty query behaves like closing the search. Any other text
                                // filters the adapter and sets search mode, so the adapter
                                // observer shows the empty-search group instead of the regular
                                // empty view.
                                if (s == null || s.length() <= 0) {
                                    isSearching = false;
                                    updateAdapterData(mData);
                                    restoreRecyclerVisivility();
                                } else {
                                    mAdapter.getFilter().filter(s);
                                    // flag inside search
                                    isSearching = true;
                                }
                                return false;
                            }
                        });
                    }

                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    return true;
                }
            });
        }
    }

    /**
     * The views are looked up and the adapter is attached before initLoader, because initLoader
     * can deliver results that are already loaded straight into onLoadFinished, which uses the
     * spinner, the empty view and the adapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.toolbar_spinner);
        mBanner = view.findViewById(R.id.layout_banner);

        mRecycler = view.findViewById(R.id.recents_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecycler.setAdapter(mAdapter);
        if (getContext() != null) {
            // The divider decoration needs a context, so it is skipped while none is available.
            mRecycler.addItemDecoration(new RecentListDividerItemDecoration(getContext()));
        }
        // Long presses on rows open onCreateContextMenu, and ContextMenuRecyclerView supplies the
        // row position in the menu info.
        registerForContextMenu(mRecycler);
        // Adds swipe-to-delete; ItemTouchCallback decides which rows can be swiped and what
        // happens when a swipe ends.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchCallback());
        touchHelper.attachToRecyclerView(mRecycler);

        mGroupEmptySearch = view.findViewById(R.id.search_group);
        mEmptyView = view.findViewById(R.id.empty);
        emptyTitle = view.findViewById(R.id.empty_recents_title);
        mEmptyButton = view.findViewById(R.id.button_call_user);
        // The layout may lack this button. Elsewhere, a missing empty button keeps the floating
        // button visible even when the list is empty.
        if (mEmptyButton != null) {
            mEmptyButton.setOnClickListener(view1 -> onFloatingActionButtonClicked());
        }

        LoaderManager.getInstance(this).initLoader(LOADER_CONVERSATIONS, null, this);
        mRecycler.addOnScrollListener(mScrollListener);

        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        ConstraintLayout constraintLayout = view.findViewById(R.id.recent_list_fragment);

        // Changing siblings wait 50 ms after a view appears or disappears, and each transition
        // runs for CONFIG_SHORT_ANIM_TIME.
        LayoutTransition transition = constraintLayout.getLayoutTransition();
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 50);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 50);
        transition.setDuration(CONFIG_SHORT_ANIM_TIME);

        hasLocationPermission = ActivityCompat.checkSelfPermission(
                getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        // Background location exists as a separate permission only from Android Q, so it counts as
        // granted on older releases.
        hasLocationBackgroundPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        final Button buttonHide = view.findViewById(R.id.button_hide);
        final Button buttonHow = view.findViewById(R.id.button_how);
        // For a subscription banner, "hide" logs the dismissal and hides it. For a tracking
        // banner, the same button opens the details screen and leaves the banner showing.
        buttonHide.setOnClickListener(view1 -> {

            switch (mBannerStatus) {
                case SubscriptionPending:
                    AnalyticsWrapper.logSubscriptionPendingAction(
                            AnalyticsWrapper.SubscriptionPendingAction.BANNER_DISMISS);
                    mBannerStatus = BannerStatus.NoBanner;
                    showHideBanner(false);
                    break;

                case TrackLocation:
                    startActivity(
                            new Intent(getActivity(), TrackLocationDetailsActivity.class)
                    );
                    break;

                default:
                    break;
            }
        });
        // For a subscription banner this opens the how-to screen. For a tracking banner it checks
        // the tracking conditions and may ask for permissions.
        buttonHow.setOnClickListener(view1 -> {
            switch (mBannerStatus) {
                case SubscriptionPending:
                    AnalyticsWrapper.logSubscriptionPendingAction(
                            AnalyticsWrapper.SubscriptionPendingAction.BANNER_HOW);
                    startActivity(new Intent(getActivity(), HowToSubscribeActivity.class));
                    break;

                case TrackLocation:
                    checkTrackLocationConditions(true);
                    break;

                default:
                    break;
            }
        });
    }

    /**
     * Re-reads both location permissions, then takes the first branch that applies. A mock
     * location shows a dialog and stops there. Full permission plus an enabled location provider
     * sends ACCEPTED and hides the banner. Otherwise permissions are requested, but only when
     * requestPermission is true. On Q and later with background access missing, fine and
     * background location are asked for together; in every other missing case, fine location alone
     * is asked for.
     */
    public void checkTrackLocationConditions(boolean requestPermission) {
        hasLocationPermission = ActivityCompat.checkSelfPermission(
                getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        hasLocationBackgroundPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(
                getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        if (MainApp.isUsingMockLocation()) {
            ((BaseActivity) getActivity()).showMockLocationDialog();
        } else if (hasLocationPermission && hasLocationBackgroundPermission) {
            // When no provider is enabled, showEnableGpsDialog shows the settings dialog and
            // returns false, so nothing is sent and the banner stays.
            if (showEnableGpsDialog()) {
                TrackLocationManager.INSTANCE.sendRequestResponse(
                        TrackLocationManager.RequestAnswer.ACCEPTED
                );
                mBannerStatus = BannerStatus.NoBanner;
                showHideBanner(false);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !hasLocationBackgroundPermission
                && requestPermission) {

            PermissionDisclaimer.INSTANCE.requestPermission(
                    getActivity(),
                    Arrays.asList(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ), REQUEST_LOCATION_PERMISION,
                    PermissionType.TRACK_LOCATION, this
            );
        } else if (requestPermission) {
            PermissionDisclaimer.INSTANCE.requestPermission(
                    getActivity(),
                    Collections.singletonList(
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    ), REQUEST_LOCATION_PERMISION,
                    PermissionType.TRACK_LOCATION, this
            );
        }
    }

    /**
     * Sets the tab title, clears event notifications, refreshes the spinner, the input override
     * and the floating button, then starts a fresh banner check.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.tab_conversation);
        }

        EventNotificationManager.INSTANCE.clearEventNotification();

        // The spinner shows only while a load is running and nothing is on screen yet; a reload
        // over existing rows leaves it hidden.
        if (LoaderManager.getInstance(this).hasRunningLoaders() && mAdapter.isEmpty()) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }

        // The newest conversation becomes the RECENTS input override and gets an early wake-up.
        // With no conversation, only the RECENTS override is cleared, so overrides from other
        // origins stay.
        String firstConversationAddress = getMostRecentTarget();
        if (!TextUtils.isEmpty(firstConversationAddress)) {
            MainApp.getInstance().startEarlyWakeupOfTarget(firstConversationAddress);
            InputManager.getInstance().setOverriddenAddress(new OverriddenAddress(
                    firstConversationAddress, OverriddenOrigin.RECENTS));
        } else {
            InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.RECENTS);
        }

        showHideFab(isValidAdapter());

        // A new task instance is created on each resume.
        new LoadBanner().execute();
    }

    /**
     * Dismissing the snackbar raises a manual dismiss event, and the snackbar callback then
     * commits pending deletions; leaving the screen therefore finalises any deletion still waiting
     * for undo.
     */
    @Override
    public void onPause() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
        super.onPause();
    }

    /**
     * Undoes the wake-up and the RECENTS override that onResume and onLoadFinished set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        MainApp.getInstance().stopEarlyWakeupOfTarget();
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.RECENTS);
    }

    /**
     * The scroll listener is removed only if the view was created, since mRecycler is set in
     * onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LoaderManager.getInstance(this).destroyLoader(LOADER_CONVERSATIONS);
        if (mRecycler != null) {
            mRecycler.removeOnScrollListener(mScrollListener);
        }
    }

    /**
     * Pairs with the registration in onViewCreated, so the preference listener stops before the
     * banner view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * In the background it re-fetches the subscription account when the stored error language
     * differs from the device language, so the error text can be shown in the current language; on
     * completion it picks which banner to show. It holds the application object weakly and skips
     * its work once that reference is gone.
     */
    private class LoadBanner extends AsyncTaskWrapper<Void, Void, Void> {
        private final WeakReference<MainApp> activityReference;

        LoadBanner() {
            activityReference = new WeakReference<>(MainApp.getInstance());
        }

        @Override
        protected Void doInBackground(Void... params) {
            MainApp activity = activityReference.get();
            if (activity != null) {

                // A null default means that no error language is stored, and then no re-fetch
                // happens.
                final String NO_ERROR_LANGUAGE = null;
                SharedPreferences appContext = PreferenceManager.getDefaultSharedPreferences(activity);
                String serverLanguage = appContext.getString(
                        "preference_account_error_language",
                        NO_ERROR_LANGUAGE
                );

                // Retrieve error message according to device locale
                try {
                    // For example, a stored language of "en" on a device set to "fr" triggers the
                    // re-fetch, while "fr" on both sides, or no stored language at all, does not.
                    if (serverLanguage != null
                            && !serverLanguage.equals(Locale.getDefault().getLanguage())
                    ) {
                        SubscriptionLoginRetrieval subscriptionLoginRetrieval =
                                new SubscriptionLoginRetrieval();
                        subscriptionLoginRetrieval.getSubAccount(activity,
                                AccountHelper.getNIIAccount(activity));
                    }

                } catch (IOException e) {
                    OLog.d(TAG, "IOException " + e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MainApp activity = activityReference.get();
            if (activity == null) {
                return;
            }

            // The subscription error banner takes priority. Next comes the tracking banner, for a
            // pending request or for one never requested while the feature is on. Otherwise the
            // banner is hidden.
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(activity);
            int trackLocationState = preferences.getInt(
                    "preference_track_location_response",
                    0
            );
            boolean handleTrackLocationHint = trackLocationState ==
                    TrackLocationManager.RequestAnswer.NOT_REQUESTED.getValue()
                    && MainApp.isTrackLocationFeatureOn();

            final TextView textView = mBanner.findViewById(R.id.textview_banner);
            if (AccountUtils.hasSubscriptionError(activity)) {
                textView.setText(AccountUtils.getAccountErrorMessage(activity));
                mBannerStatus = BannerStatus.SubscriptionPending;
                showHideBanner(true);
            } else if (trackLocationState ==
                    TrackLocationManager.RequestAnswer.PENDING.getValue() || handleTrackLocationHint
            ) {
                showTrackLocationBanner(activity);
            } else {
                mBannerStatus = BannerStatus.NoBanner;
                showHideBanner(false);
            }
        }

        /**
         * Fills the banner with the tracking-request text and relabels both buttons before marking
         * the state as TrackLocation.
         */
        private void showTrackLocationBanner(MainApp activity) {
            String companyName = TrackLocationManager.INSTANCE.getCompanyName(activity);
            ((TextView) mBanner.findViewById(R.id.textview_banner)).setText(
                    activity.getResources().getString(
                            R.string.description_track_location_dialog,
                            companyName
                    )
            );
            ((Button) mBanner.findViewById(R.id.button_hide)).setText(
                    activity.getResources().getString(
                            R.string.learn_more_button_dialog
                    )
            );
            ((Button) mBanner.findViewById(R.id.button_how)).setText(
                    activity.getResources().getString(
                            R.string.allow_button_dialog
                    )
            );
            mBannerStatus = BannerStatus.TrackLocation;
            showHideBanner(true);
        }
    }

    /**
     * Only the first result decides between the granted and denied paths. For example, if fine and
     * background location are requested together and only fine is granted, the granted path runs,
     * and checkTrackLocationConditions(false) sees background access still missing and asks for
     * nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            switch (requestCode) {
                case REQUEST_LOCATION_PERMISION:
                    // A granted first result still opens the settings dialog when the platform
                    // reports that the user chose not to be asked again.
                    if (PermissionManager.isNeverAskAgainChecked(getActivity(),
                            permissions)) {
                        showLocationPermissionDialog(getActivity());
                    } else {
                        checkTrackLocationConditions(false);
                    }
                    break;

                case REQUEST_WRITE_CONTACTS_PERMISSION:
                    // The contact is added only when every requested permission was granted and an
                    // address is waiting; the address is then cleared so it is not added twice.
                    if (getActivity() != null
                            && PermissionManager.verifyPermissions(grantResults)
                            && mAddress2Add != null
                    ) {
                        ContactUtils.addContact(getActivity(), mAddress2Add);
                        mAddress2Add = null;
                    }

                default:
                    break;
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISION && (
                PermissionManager.isLocationNeverAskAgainChecked(
                        getActivity()
                ) ||
                        PermissionManager.isLocationBackgroundNeverAskAgainChecked(
                                getActivity()
                        )
        )) {
            // A denial leads to the settings dialog only when fine or background location can no
            // longer be requested; an ordinary denial does nothing.
            showLocationPermissionDialog(getActivity());
        }
    }

    /**
     * Shows the spinner, hides the empty view and refreshes the options menu before handing back
     * the loader that reads the recent list.
     */
    @Override
    public Loader<List<NamedListItem>> onCreateLoader(int id, Bundle args) {

        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        return new RecentListLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<NamedListItem>> loader,
                               List<NamedListItem> newData) {
        // Entries waiting for deletion are stripped from the fresh data so they do not reappear.
        // An entry missing from the data is already gone from storage and leaves the pending list.
        // allDeleted becomes true only when the last pending entry is missing: with pending [A, B]
        // and new data holding A but not B, A is removed from the data, B is dropped and
        // allDeleted is true.
        List<RecentEntry> invalidEntries = new ArrayList<>(mConversationsToRemove.size());
        boolean allDeleted = false;
        for (int k = 0; k < mConversationsToRemove.size(); k++) {
            RecentEntry candidate = mConversationsToRemove.get(k);
            // Removes marked conversations from new data, or invalidates them if they are gone
            if (!newData.remove(candidate)) {
                invalidEntries.add(candidate);
                if (k == mConversationsToRemove.size() - 1) {
                    allDeleted = true;
                }
            }
        }

        mConversationsToRemove.removeAll(invalidEntries);
        if (allDeleted && mSnackbar != null) {
            // Dismiss snackbar to let loader report real data after committing all deletions
            mSnackbar.dismiss();
        }

        // During a swipe, or without an activity, the data is not applied. The list scrolls to the
        // top instead and mNeedsUpdate asks for a reload once the swipe ends.
        if (!mUpdateLocked && getActivity() != null) {
            mProgressBar.setVisibility(View.GONE);
            mData = newData;

            // The row count is captured before setData. A profile page is requested here only when
            // rows were already showing, so a first load relies on the scroll listener's layout
            // pass instead.
            int currentEntriesCount = mAdapter.getItemCount();
            mAdapter.setData(mData);

            if (currentEntriesCount > 0) {
                int rangeStart = mLastProfileRequestedPosition;
                int rangeEnd = mLastProfileRequestedPosition + ProfileUtils
                        .getProfileRequestValue();
                if (rangeEnd <= mAdapter.getItemCount()) {
                    mLastProfileRequestedPosition = rangeEnd;
                } else {
                    mLastProfileRequestedPosition = mAdapter.getItemCount();
                }

                List<Profile> rangeProfiles = new ArrayList<>();
                // The window runs from the position before advancing to the advanced position, so
                // only items of this page are asked for; only valid PTT addresses are turned into
                // Profile requests.
                List<NamedListItem> items = (List<NamedListItem>) mAdapter.getRangeItem(
                        rangeStart, mLastProfileRequestedPosition);
                for (NamedListItem namedListItem : items) {
                    if (namedListItem instanceof Entry) {
                        Entry entry = (Entry) namedListItem;
                        if (PttUtils.isValidPttAddress(entry.getAddress())) {
                            rangeProfiles.add(new Profile(entry.getAddress()));
                        }
                    }
                }

                mProfileViewModel.requestProfiles(rangeProfiles);
            }

            // Refreshes the options menu, since whether the search item is shown depends on the
            // list being empty.
            getActivity().invalidateOptionsMenu();
            String mostRecentTarget = getMostRecentTarget();
            if (!TextUtils.isEmpty(mostRecentTarget)) {
                MainApp.getInstance().startEarlyWakeupOfTarget(mostRecentTarget);
                InputManager.getInstance().setOverriddenAddress(
                        new OverriddenAddress(mostRecentTarget, OverriddenOrigin.RECENTS));
            } else {
                InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.RECENTS);
            }

            mEmptyView.setVisibility(newData.isEmpty() ? View.VISIBLE : View.GONE);
            // The floating button stays visible with rows present, or when the empty view has no
            // call button of its own.
            showHideFab(!(newData.isEmpty()) || mEmptyButton == null);
            mNeedsUpdate = false;
        } else {
            scrollToPosition(0);
            mNeedsUpdate = true;
        }
    }

    /**
     * The loader's data is no longer valid, so the rows are cleared and the spinner shows until
     * new data arrives.
     */
    @Override
    public void onLoaderReset(Loader<List<NamedListItem>> loader) {
        mProgressBar.setVisibility(View.VISIBLE);
        mAdapter.clear();
    }

    /**
     * Needs the view to exist, because mRecycler is only set in onViewCreated.
     */
    public void scrollToPosition(int positon) {
        mRecycler.scrollToPosition(positon);
    }

    /**
     * Allows swipes towards either side but no dragging, paints a delete background behind the
     * row, and locks list updates while a swipe is in progress.
     */
    private class ItemTouchCallback extends ItemTouchHelper.SimpleCallback {
        private Paint mPaint = new Paint();
        private Bitmap mIcon;

        ItemTouchCallback() {
            super(0, ItemTouchHelper.START | ItemTouchHelper.END);
            // The icon is decoded once, when the callback is built in onViewCreated, and reused on
            // every draw.
            mIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_delete);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder viewHolder1) {
            return false; // Drag not supported
        }

        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
            // only recent entries can be swiped away
            if (viewHolder.getItemViewType() != 2) {
                return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int dir) {
            // The swiped row goes through the same undoable deletion as the context-menu delete
            // action.
            confirmConversationDeletion(viewHolder.getAdapterPosition());
        }

        /**
         * Paints a coloured strip over the part of the row uncovered by the swipe and a square
         * icon one third of the row height in size, inset by that same amount from the edge the
         * row leaves. For a row from top 0 to bottom 90 with left 0, swiping right gives a strip
         * from 0 to dX and an icon in the box 30 to 60 on both axes.
         */
        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                int actionState, boolean isCurrentlyActive) {
            if (getContext() == null || actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                        actionState, isCurrentlyActive);
                return;
            }

            View vItem = viewHolder.itemView;
            float height = ((float) vItem.getBottom() - vItem.getTop()) / 3;

            mPaint.setColor(ContextCompat.getColor(getContext(),
                    R.color.dialer_digit_color));

            RectF actionRect;
            RectF iconRect;
            if (dX > 0) {
                actionRect = new RectF(vItem.getLeft(), vItem.getTop(), dX, vItem.getBottom());
                iconRect = new RectF(vItem.getLeft() + height, vItem.getTop() + height,
                        vItem.getLeft() + 2 * height, vItem.getBottom() - height);
            } else {
                actionRect = new RectF(vItem.getRight() + dX, vItem.getTop(), vItem.getRight(),
                        vItem.getBottom());
                iconRect = new RectF(vItem.getRight() - 2 * height, vItem.getTop() + height,
                        vItem.getRight() - height, vItem.getBottom() - height);
            }

            c.drawRect(actionRect, mPaint);
            c.drawBitmap(mIcon, null, iconRect, mPaint);

            // The row itself is drawn last, so it appears over the background and icon drawn
            // above.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any swipe or drag state locks updates; returning to idle unlocks them. A load
            // deferred during the swipe is replayed by marking the loader's content as changed,
            // and requireNonNull throws if the loader no longer exists.
            mUpdateLocked = actionState != ItemTouchHelper.ACTION_STATE_IDLE;
            if (getActivity() != null && !mUpdateLocked && mNeedsUpdate) {
                Loader<List<NamedListItem>> loader =
                        LoaderManager.getInstance(ConversationListFragment.this)
                                .getLoader(LOADER_CONVERSATIONS);
                Objects.requireNonNull(loader).onContentChanged();
            }
        }
    }


    /**
     * Looks the conversation up by address and deletes what it finds; it is called from the
     * background thread in doDeleteConversations.
     */
    private void deleteConversation(Context context, String address) {
        ConversationDAO conversationDAO = new ConversationDAO();
        conversationDAO.deleteConversation(context, conversationDAO.getConversation(context, address));
    }

    /**
     * The Runnable's field copies the pending list when the Runnable is built on the calling
     * thread, and the shared list is cleared right after start, so the background thread works
     * only on its own copy. Notifications are refreshed once every entry has been deleted.
     */
    private void doDeleteConversations() {
        final Context context = MainApp.getInstance().getApplicationContext();
        final Thread thread = new Thread(new Runnable() {
            private final List<RecentEntry> mLocalConversationsToRemove =
                    new ArrayList<>(mConversationsToRemove);

            @Override
            public void run() {
                for (RecentEntry entry : mLocalConversationsToRemove) {
                    deleteConversation(context, entry.getAddress());
                }
                EventNotificationManager.INSTANCE.updateNotification(false);
            }
        });
        thread.start();
        mConversationsToRemove.clear();
    }

    /**
     * Hides the row and adds the entry to the pending list; storage is changed only when the
     * snackbar closes. Input stays disabled until then. The floating button is checked against
     * more than one row because this row is about to disappear: with one row left, it hides unless
     * the empty view lacks a call button.
     */
    private void confirmConversationDeletion(final int entryID) {
        RecentEntry entry = (RecentEntry) mAdapter.getItem(entryID);
        InputManager.getInstance().setEnabled(false);
        showHideFab(mAdapter.getItemCount() > 1 || mEmptyButton == null);
        mConversationsToRemove.add(entry);

        mSnackbar = Snackbar.make(mRecycler, R.string.deleted, BaseTransientBottomBar.LENGTH_LONG)
                .setAction(R.string.undo, view -> {
                    mConversationsToRemove.remove(entry);
                    if (mUpdateLocked || getActivity() == null) {
                        mNeedsUpdate = true;
                    } else {
                        mAdapter.undoRemovedItem();
                        showHideFab(mAdapter.getItemCount() > 0 || mEmptyButton == null);
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Timeout, a dismiss() call and the undo action commit the pending list
                        // and re-enable input. Other events, such as a new snackbar replacing this
                        // one, leave the list pending, so it keeps growing until a later snackbar
                        // commits it all at once.
                        if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT
                                || event == Snackbar.Callback.DISMISS_EVENT_MANUAL
                                || event == Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            mAdapter.clearUndo();
                            doDeleteConversations();
                            InputManager.getInstance().setEnabled(true);
                        }
                    }
                });

        mSnackbar.show();
        mAdapter.notifyItemRemoved(entryID);
        // An open context menu refers to row positions that the removal has just shifted, so it is
        // closed.
        if (mCurrentContextMenu != null) {
            mCurrentContextMenu.close();
            mCurrentContextMenu = null;
        }
    }

    /**
     * Builds the long-press menu from the row's address type. Only item types 2 and 0 get address
     * actions, and only type 2 gets the remove item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {

        ContextMenuRecyclerView.RecyclerViewContextMenuInfo info =
                (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo;
        if (info == null) {
            return;
        }

        // Only one context menu is tracked, so an older one still open is closed first.
        if (mCurrentContextMenu != null) {
            mCurrentContextMenu.close();
        }
        mCurrentContextMenu = menu;
        mRecycler.setOnTouchListener(null);
        NamedListItem item = mAdapter.getItem(info.getPosition());

        switch (item.getItemType()) {
            case 2:
            case 0:
                Entry entry = (Entry) item;
                // A row counts as a saved contact when it has a lookup URI, which decides between
                // viewing the group and adding it as a contact.
                boolean isContact = (entry.getLookupUri() != null);

                AddressType addressType = PttUtils.getAddressType(entry.getAddress());
                switch (addressType) {
                    case TalkGroup:
                        menu.setHeaderTitle(entry.getDisplayName());
                        menu.add(0, MENU_ITEM_PTT_GROUP, 0,
                                getString(R.string.Omega_PTT_group));
                        if (isContact) {
                            menu.add(0, MENU_ITEM_VIEW_GROUP, 0,
                                    getString(R.string.group_view));
                        } else {
                            menu.add(0, MENU_ITEM_ADD_CONTACTS, 0,
                                    getString(R.string.add_contact));
                        }

                        // The first character of the address is dropped before it is compared,
                        // ignoring case, with the account's talk group id; joinGroup puts a "#"
                        // back in front. For example, "#1234" is compared as "1234".
                        String ndmAccTgId = PttUtils.getNdmAccountTgId();
                        String address = entry.getAddress().substring(1);
                        if (!address.equalsIgnoreCase(ndmAccTgId)) {
                            menu.add(0, MENU_ITEM_JOIN_GROUP, 0, R.string.menu_joinAggregate);
                        }
                        break;

                    case Crowd:
                        menu.add(0, MENU_ITEM_CALL_CROWD, 0,
                                getString(R.string.start_crowd_call));
                        menu.add(0, MENU_ITEM_VIEW_CROWD, 0,
                                getString(R.string.view_crowd));
                        menu.setHeaderTitle(entry.getDisplayName());
                        break;

                    case Private:
                        // When communication is restricted, the whitelist check runs in the
                        // background and updates mIsTargetWhitelisted whenever its result arrives,
                        // which may be after the menu is already showing.
                        ContactRepository whitelistRepository = new ContactRepository(MainApp.getInstance());
                        if (MainApp.isCompanyCommunicationRestricted() && PttUtils.isValidPttAddress(entry.getAddress())) {
                            whitelistRepository.checkIsWhitelisted(entry.getAddress())
                                    .observe(this, isWhitelisted ->
                                            mIsTargetWhitelisted = isWhitelisted);
                        }

                        menu.setHeaderTitle(entry.getDisplayName());
                        menu.add(0, MENU_ITEM_DIRECT_CALL, 0,
                                getString(R.string.Omega_PTT));
                        menu.add(0, MENU_ITEM_SEND_ALERT, 0,
                                getString(R.string.Omage_Alert));
                        menu.add(0, MENU_ITEM_VIEW_PROFILE_CONTEXT, 0,
                                getString(R.string.menu_view_profile));

                        // Adding the contact to a group is offered only when this device can make
                        // crowd calls.
                        if (CapabilityManager.getInstance(getContext()).isSelfCrowdCallCapable()) {
                            menu.add(0, MENU_ITEM_ADD_CONTACT_TO_GROUP, 0,
                                    getString(R.string.add_to_group_overflow_menu));
                        }
                        break;
                }
                break;
        }

        if (item.getItemType() == 2) {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.recentCalls_removeFromRecentList);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position comes from the menu info that ContextMenuRecyclerView attached to the
        // item; without it, the selection goes to the default handling.
        super.onContextItemSelected(menuItem);
        boolean handled = true;

        ContextMenuRecyclerView.RecyclerViewContextMenuInfo info =
                (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuItem.getMenuInfo();
        if (info != null) {
            int position = info.getPosition();
            Entry entry = (Entry) mAdapter.getItem(position);
            String address = entry.getAddress();
            switch (menuItem.getItemId()) {
                case MENU_ITEM_DIRECT_CALL:
                case MENU_ITEM_CALL_CROWD:  // handled the same as a direct call
                    PttUtils.openConversation(getActivity(), address);
                    break;

                case MENU_ITEM_SEND_ALERT:
                    PttUtils.handleTrySendAlert(getActivity(), getFragmentManager(),
                            address, mIsTargetWhitelisted);
                    break;

                case MENU_ITEM_DELETE:
                    confirmConversationDeletion(position);
                    break;

                case MENU_ITEM_PTT_GROUP:
                    PttUtils.openGroupConversation(getActivity(), address);
                    break;

                case MENU_ITEM_VIEW_PROFILE_CONTEXT:
                    showProfileScreen(address);
                    break;

                case MENU_ITEM_VIEW_GROUP:
                    Uri lookupUri = entry.getLookupUri();
                    startActivity(new Intent(Intent.ACTION_VIEW, lookupUri));
                    break;

                case MENU_ITEM_JOIN_GROUP:
                    joinGroup(address);
                    break;

                case MENU_ITEM_VIEW_CROWD:
                    doViewCrowd(address);
                    break;

                case MENU_ITEM_ADD_CONTACT_TO_GROUP:
                    addToCrowd(entry);
                    break;

                default:
                    handled = false;
                    break;
            }

            // Items handled above return true; any other id falls back to the default handling.
            return handled || super.onContextItemSelected(menuItem);
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * With a context and no subscription error, the add-to-crowd screen opens with the row's
     * address and name. Otherwise a subscription-pending dialog is shown, provided a fragment
     * manager is available.
     */
    private void addToCrowd(Entry entry) {
        if (getContext() != null
                && !AccountUtils.hasSubscriptionError(getContext())) {

            AnalyticsWrapper.logAddToCrowdOpened(
                    EventSource.AddToCrowdSource.Recent);

            Intent addToCrowdIntent = new Intent(getContext(), AddToCrowdActivity.class);
            addToCrowdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addToCrowdIntent.putExtra("address", entry.getAddress());
            addToCrowdIntent.putExtra("name", entry.getDisplayName());
            startActivity(addToCrowdIntent);
        } else if (getFragmentManager() != null) {
            new SubscriptionPendingDialog().show(getFragmentManager(), null);
        }
    }

    private void joinGroup(String numberToJoin) {
        // The join is skipped once the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        String groupAddress = "#" + numberToJoin;
        PttUtils.joinGroup(getActivity().getBaseContext(), groupAddress);
    }

    /**
     * Opens the conversation screen for this crowd with its member list shown, using the
     * application context and a new-task flag.
     */
    private void doViewCrowd(String crowdServerId) {
        Context context = MainApp.getInstance().getApplicationContext();
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("address", crowdServerId);
        intent.putExtra("show_member_list_crowd", true);
        startActivity(intent);
    }

    /**
     * Delegates to the adapter; an empty or null result means there is no conversation to target.
     */
    public String getMostRecentTarget() {
        return mAdapter.findFirstConversation();
    }

    @Override
    public void onEntryClicked(Entry entry) {
        PttUtils.openConversation(getActivity(), entry.getAddress());
    }

    /**
     * Selection uses the ENTRY_LIST origin, kept apart from the RECENTS origin set on resume, so
     * clearing one leaves the other in place.
     */
    @Override
    public void onEntrySelected(Entry entry) {
        if (entry != null) {
            InputManager.getInstance().setOverriddenAddress(
                    new OverriddenAddress(entry.getAddress(), OverriddenOrigin.ENTRY_LIST));
        } else {
            InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
        }
    }

    /**
     * Logs the dialer opening, then starts the conversation screen, telling it which fragment to
     * launch.
     */
    @Override
    public void onFloatingActionButtonClicked() {
        AnalyticsWrapper.logDialerOpenedAction(
                AnalyticsWrapper.DialerOpenedAction.FLOATING_BUTTON);

        Intent intent = new Intent(getContext(), ConversationActivity.class);
        intent.putExtra("fragment_to_launch",
                "dialer_fragment");

        startActivity(intent);
    }

    @Override
    public int getFloatingActionButtonDescription() {
        return R.string.activity_label_dialer;
    }

    @Override
    public int getFloatingActionButtonIcon() {
        return R.drawable.ic_menu_dialer;
    }

    /**
     * Visibility switches immediately, then the banner slides to 0 when shown or upwards by its
     * own height when hidden, at full opacity, over CONFIG_SHORT_ANIM_TIME.
     */
    private void showHideBanner(boolean show) {
        mBanner.setVisibility(show ? View.VISIBLE : View.GONE);
        mBanner.animate().translationY(show ? 0 : -mBanner.getHeight()).alpha(1);
        mBanner.animate().setDuration(CONFIG_SHORT_ANIM_TIME);
    }

    private void showProfileScreen(String number) {
        if (getContext() == null) {
            return;
        }

        AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
        Intent addContactIntent = new Intent(getContext(), ProfileActivity.class);
        addContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addContactIntent.putExtra("address", number);
        getContext().startActivity(addContactIntent);
    }

    /**
     * Returns true when GPS or network location is enabled. Otherwise it offers a dialog that
     * opens the location source settings, and returns false.
     */
    private boolean showEnableGpsDialog() {
        LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);

        boolean hasGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gotLocationProviders = hasGps || hasNetwork;

        if (!gotLocationProviders) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.gps_error_title)
                    .setMessage(R.string.gps_error_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(
                            R.string.permission_denied_go_to_settings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS
                                    );
                                    startActivity(intent);
                                }
                            }
                    ).show();
        }

        return gotLocationProviders;
    }

    /**
     * Assumes the host activity is MainActivity, which owns the floating button.
     */
    private void showHideFab(boolean showFab) {
        ((MainActivity) getActivity()).getFloatingActionButton()
                .setVisibility(ViewUtilsKt.toVisibility(showFab));
    }

    /**
     * False both before the adapter exists and while it holds no rows.
     */
    public boolean isValidAdapter() {
        return mAdapter != null && !mAdapter.isEmpty();
    }

    /**
     * Skips null, which is the case when no load has been applied yet and mData is still unset.
     */
    private void updateAdapterData(List<NamedListItem> data) {
        if (data != null) {
            mAdapter.setData(data);
        }
    }

    private void restoreRecyclerVisivility() {
        mRecycler.setVisibility(View.VISIBLE);
        mGroupEmptySearch.setVisibility(View.GONE);
    }

    /**
     * Shown when location access can no longer be requested from the app; its positive button
     * opens this app's details page in system settings.
     */
    private void showLocationPermissionDialog(final Activity fragmentActivity) {
        AlertDialog.Builder builder = PermissionManager.getPermissionDeniedDialog(
                getActivity(), R.string.permission_denied_message_location_background
        );

        builder.setPositiveButton(R.string.permission_denied_go_to_settings,
                (dialog, which) -> {
                    if (fragmentActivity != null) {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        );

                        // The "package:" URI tells the settings screen which app's details to
                        // show.
                        intent.setData(Uri.parse("package:" + fragmentActivity.getPackageName()));
                        fragmentActivity.startActivity(intent);
                    }
                }
        );

        builder.setNegativeButton(R.string.cancel_label,
                (dialog, which) -> dialog.dismiss()
        );

        builder.create().show();
    }

    /**
     * From Android N on, the activity is recreated after a configuration change unless it is in
     * multi-window mode; on older releases nothing further is done.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FragmentActivity fragmentActivity = requireActivity();
            if (fragmentActivity.isInMultiWindowMode()) {
                return;
            } else {
                fragmentActivity.recreate();
            }
        }
    }
}
