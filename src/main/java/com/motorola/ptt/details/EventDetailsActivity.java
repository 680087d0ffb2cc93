/*
 * Details screen for a run of conversation events. It loads the events for one address, from an
 * initial event up to an optional last event, lists them, and titles the toolbar with the contact
 * behind them. onCreate reads the address and events from the intent, registers a dispatch
 * listener for that address to drive the volume bar, and starts the loader; onDestroy undoes each
 * step. Contact data flows from loadContactInfo through a background lookup to updateUI and then
 * setSubtitle, which rebuilds the options menu. A content observer on the contact's lookup URI
 * repeats that flow when the contact changes.
 */
package com.motorola.ptt.details;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.contacts.view.ShowContactActivity;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.conversation.ui.ConversationListItemsLoader;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.util.ArrayList;
import java.util.List;

public class EventDetailsActivity extends BaseDetailsActivity
        implements LoaderManager.LoaderCallbacks<ConversationAdapterData> {

    private static final String TAG = "EventDetailsActivity";

    private static final int LOADER_EVENTS = 0;

    private static final int MENU_ITEM_PROFILE = 1;
    private static final int MENU_ITEM_DELETE = 2;

    private static final int RC_VIEW_CONTACT_PERMISSION = 1;

    private CallDetailsAdapter mEventsAdapter;

    /**
     * Static, and set to the shared VoiceNotePlayer instance. It is paused in onPause and reset in
     * onDestroy, and also reset when the event of the playing note is deleted.
     */
    private static VoiceNotePlayer sPlayer;

    private TextView mTextViewEmptyEvents;

    private TopBarFragment mVolumeBarFragment;
    private ConversationEvent mInitialEvent;
    private ConversationEvent mLastEvent;
    /**
     * Address whose contact fills the subtitle. Null stands for the local user, and a non-empty
     * value enables the profile menu item.
     */
    private String mOriginator;
    /**
     * Address handed to the profile screen and to the in-app contact view: the contact's UFMI when
     * a contact was found, otherwise the raw originator address.
     */
    private String mContactUfmi;
    /**
     * Becomes non-null once a contact with a lookup URI is found. It gates both registration and
     * unregistration of the observer, and it stops onResume from reloading.
     */
    private Uri mContactLookupUri;

    private ContentObserver mContentObserver;

    private MainService.IDispatchConnectionListener mIDispatchConnectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_detail);

        mVolumeBarFragment = new TopBarFragment();
        // commitAllowingStateLoss lets the fragment be attached even when state has already been
        // saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.volume_frame, mVolumeBarFragment)
                .commitAllowingStateLoss();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mAddress = extras.getString("address");
            // The initial event is used without null checks for the title, analytics, crowd
            // originator and loader, so the caller must supply it.
            mInitialEvent = extras.getParcelable("extra_initial_conversation_event");
            mLastEvent = extras.getParcelable("extra_last_conversation_event");
        }

        mIDispatchConnectionListener = new MainService.IDispatchConnectionListener() {
            @Override
            public void onDispatchStateChanged(DispatchCall.State state) {
                mVolumeBarFragment.updateUiForDispatchCallState(state);
            }

            @Override
            public void onDispatchDisconnect(DispatchConnection dispatchConnection) {
                mVolumeBarFragment.updateUiForDispatchCallState(
                    DispatchCall.State.IDLE_OR_DISCONNECTED);
            }

            @Override
            public boolean canHandleConnection(DispatchConnection connection) {
                return true;
            }
        };
        // The listener is keyed by mAddress, and onDestroy removes it with the same key, so
        // mAddress must not change in between.
        MainApp.getInstance().getMainServiceBinder().addDispatchConnectionListener(
                mAddress, mIDispatchConnectionListener);

        AnalyticsWrapper.logDetailsScreenOpened(mInitialEvent);

        setSupportActionBar(findViewById(R.id.toolbar));

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getBarTitle(mInitialEvent));
        }

        sPlayer = VoiceNotePlayer.getInstance();

        final RecyclerView recyclerView = findViewById(R.id.list);

        mEventsAdapter = new CallDetailsAdapter(this);
        recyclerView.setAdapter(mEventsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        final SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // Change animations are turned off so that notifyDataSetChanged rebinds rows without
        // cross-fading them.
        itemAnimator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mTextViewEmptyEvents = findViewById(R.id.textview_empty_details);

        // The handler runs on the main looper, so onChange and the UI updates it triggers happen
        // on the main thread.
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Unregistering first keeps only one registration at a time, because
                // loadContactInfo registers this observer again in updateUI when the contact still
                // has a lookup URI.
                getContentResolver().unregisterContentObserver(this);
                loadContactInfo();
            }
        };

        LoaderManager.getInstance(this).initLoader(LOADER_EVENTS, null, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                consumed = mVolumeBarFragment.increaseVolume();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                consumed = mVolumeBarFragment.decreaseVolume();
                break;
        }
        // Volume keys are consumed only when the volume bar fragment reports that it handled them;
        // all other keys go to the default handling.
        return consumed || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        sPlayer.pause();

        // Rebinds all rows after the shared player has been paused.
        mEventsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once a lookup URI is known, contact changes reach the screen through the content
        // observer instead of a reload on every resume.
        if (mContactLookupUri == null) {
            loadContactInfo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RC_VIEW_CONTACT_PERMISSION: {
                if (PermissionManager.verifyPermissions(grantResults)) {
                    // After a grant, contact data is reloaded if no lookup URI exists yet, and
                    // then the native contact view is tried. That view opens only when a lookup
                    // URI is already set.
                    if (mContactLookupUri == null) {
                        loadContactInfo();
                    }

                    showNativeContactDetail();
                } else {
                    OLog.v(TAG, "Contact permission has not been granted");
                    if (PermissionManager.isContactsNeverAskAgainChecked(this)) {
                        PermissionManager.showContactsWarning(this);
                    }
                }
            }
        }
    }

    private void loadContactInfo() {
        // For a crowd address the subtitle names the sender of the initial event; otherwise the
        // conversation address itself is the contact.
        if (PttUtils.isValidCrowdAddress(mAddress)) {
            mOriginator = mInitialEvent.getOriginatorAddress();
        } else {
            mOriginator = mAddress;
        }

        // A null originator means the local user. With contacts permission the "me" contact is
        // read in the background; without it the subtitle falls back to the contact_me label.
        if (mOriginator == null) {
            if (PermissionManager.hasContactsPermissions(this)) {
                new AsyncTaskWrapper<Void, Void, Contact>() {
                    @Override
                    protected Contact doInBackground(Void... params) {
                        return Contact.getMeContact(getApplicationContext());
                    }

                    @Override
                    protected void onPostExecute(Contact result) {
                        // UI updates are skipped when the task completes after the activity has
                        // started finishing.
                        if (!isFinishing()) {
                            updateUI(null, result);
                        }
                    }
                }.execute();
            } else {
                updateUI(null, null);
            }
        } else {
            new ContactLoadTask(this,
                    PermissionManager.hasContactsPermissions(this)) {
                @Override
                protected void onPostExecute(Contact contact) {
                    // Same finishing check as for the "me" contact.
                    if (!isFinishing()) {
                        updateUI(mOriginator, contact);
                    }
                }
            }.execute(mOriginator);
        }
    }

    /**
     * A null address marks the local user. With a contact, its lookup URI and UFMI are kept and
     * its display name is shown. When the URI is non-null, the observer is registered on it,
     * including descendant URIs.
     */
    private void updateUI(String address, Contact contact) {
        if (contact != null) {
            mContactLookupUri = contact.getLookupUri();
            mContactUfmi = contact.getUfmi();

            setSubtitle(address, contact.getDisplayName());

            if (mContactLookupUri != null) {
                getContentResolver().registerContentObserver(
                        mContactLookupUri,
                        true, mContentObserver);
            }
        } else {
            // With no contact found, the raw originator address is used both for the profile
            // screen and for the non-native contact view.
            mContactUfmi = address;

            setSubtitle(address, address);
        }
    }

    private void setSubtitle(String address, String displayName) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // A null or empty address shows contact_me whatever displayName holds; otherwise
            // displayName is shown. For example, a contact found for a crowd originator shows its
            // display name.
            ab.setSubtitle(TextUtils.isEmpty(address) ? getString(R.string.contact_me) : displayName);
        }

        // Rebuilds the options menu so that onCreateOptionsMenu can add the profile item now that
        // mOriginator is set.
        invalidateOptionsMenu();
    }

    @Override
    public Loader<ConversationAdapterData> onCreateLoader(int loaderId, Bundle bundle) {
        switch (loaderId) {
            case LOADER_EVENTS:
                // -1 is passed to the loader when no last event was given.
                long lastEventId = -1L;

                if (mLastEvent != null) {
                    lastEventId = mLastEvent.getId();
                }

                return new ConversationListItemsLoader(this,
                        mAddress, mInitialEvent.getId(), lastEventId);
            default:
                throw new IllegalArgumentException("An invalid id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<ConversationAdapterData> loader,
                               ConversationAdapterData conversationAdapterData) {
        switch (loader.getId()) {
            case LOADER_EVENTS:
                List<ConversationListItem> dataList = conversationAdapterData.getConversationListItems();
                List<ConversationEvent> eventList;

                // Only the item at index 1 supplies the events. With three items, the second
                // item's events are shown; with fewer than two items the list is empty.
                if (dataList.size() >= 2) {
                    eventList = dataList.get(1).getEvents();
                } else {
                    eventList = new ArrayList<>();
                }

                mEventsAdapter.setEvents(eventList);
                mEventsAdapter.notifyDataSetChanged();

                // The empty-state text is shown only when the adapter ends up with zero items.
                mTextViewEmptyEvents.setVisibility(
                        mEventsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<ConversationAdapterData> loader) {
    }

    private void showNativeContactDetail() {
        // Passes RC_VIEW_CONTACT_PERMISSION, the same code that onRequestPermissionsResult
        // handles.
        if (PermissionManager.hasContactsPermissions(this, RC_VIEW_CONTACT_PERMISSION)) {
            if (mContactLookupUri != null) {
                Intent intent;

                // When a contacts app exists, the lookup URI is opened there; otherwise the in-app
                // contact screen is shown for mContactUfmi.
                if (ContactUtils.hasContactApplication()) {
                    intent = new Intent(Intent.ACTION_VIEW, mContactLookupUri);
                } else {
                    AnalyticsWrapper.logShowContactOpenedAction(AnalyticsWrapper.ShowContactOpenedAction.CALL_BUBBLE);

                    intent = new Intent(this, ShowContactActivity.class);
                    intent.putExtra("address", mContactUfmi);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        } else {
            OLog.v(TAG, "Contact permission has not been granted");
        }
    }

    private void showProfileScreen() {
        AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);

        Intent intent = new Intent(this, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("address", mContactUfmi);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mEventsAdapter.destroy();

        // Unregisters only under the same condition that updateUI used to register.
        if (mContactLookupUri != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }

        sPlayer.reset();

        getLoaderManager().destroyLoader(LOADER_EVENTS);

        MainApp.getInstance().getMainServiceBinder().removeDispatchConnectionListener(
            mAddress, mIDispatchConnectionListener);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        boolean ret = false;

        if (id == MENU_ITEM_PROFILE) {
            showProfileScreen();
            ret = true;
        }
        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mOriginator is set by loadContactInfo. Before that, or for the local user, no profile
        // item is added.
        if (!TextUtils.isEmpty(mOriginator)) {
            menu.add(Menu.NONE, MENU_ITEM_PROFILE, Menu.NONE, R.string.menu_view_profile);
        }

        return true;
    }

    private ConversationEvent mSelectedConversationEvent = null;

    private void showDeleteConfirmation(final ConversationEvent conversationEvent) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.conversation_single_item_delete_confirm)
                .setPositiveButton(R.string.delete_entry, (dialog, which) -> {
                    final Context context = getApplicationContext();

                    // The shared player is reset when it holds this event's media, before the
                    // event is deleted.
                    if (sPlayer.getMediaId() == conversationEvent.getMediaId()) {
                        sPlayer.reset();
                    }

                    // Deletion runs on a new background thread using the application context
                    // captured above.
                    new Thread(() -> {
                        ConversationEventDAO dao = new ConversationEventDAO();
                        dao.deleteEvent(context, conversationEvent);
                    }).start();
                })
                .setNegativeButton(R.string.cancel_label, null)
                .show();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        // Each row carries its ConversationEvent as the view tag, and that event is kept until a
        // context item is chosen.
        mSelectedConversationEvent = (ConversationEvent) v.getTag();

        menu.setHeaderTitle(R.string.conversation_context_menu_header);
        menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.conversation_remove_from_list);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getItemId() == MENU_ITEM_DELETE && mSelectedConversationEvent != null) {
            showDeleteConfirmation(mSelectedConversationEvent);
            // Cleared after use so that a later menu cannot act on an earlier row's event.
            mSelectedConversationEvent = null;
            return true;
        }
        return false;
    }
}
