/*
 * Shows the events of one conversation, chosen by the address passed to newInstance, in a
 * RecyclerView whose adapter is filled by a loader with ConversationAdapterData. An adapter
 * observer scrolls to the newest item when the item count grows. A scroll listener slides in a
 * time header for the first visible item and hides it three seconds after scrolling stops. A local
 * broadcast receiver turns download requests into background ContentManager calls. The observer,
 * loader and receiver are set up in onCreateView and torn down in onDestroyView, and the opening
 * is logged to analytics once per fragment across state restores.
 */
package com.motorola.ptt.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.IConversationDispatcher;
import com.motorola.ptt.contacts.model.WhitelistStatus;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ui.ConversationAdapter;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.conversation.ui.ConversationListItemsLoader;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.PttUtils;

import java.util.Objects;

/**
 * Fragment containing a conversation.
 * <p>
 * This fragment only deals with displaying of conversation contents.
 */
public class ConversationContentFragment extends Fragment
        implements IConversationDispatcher, LoaderManager.LoaderCallbacks<ConversationAdapterData> {

    private static final String TAG = "ConversationContentFragment";

    /**
     * Saved-state key that carries mNeverDisplayed across recreation, so the opening is logged
     * only once.
     */
    private static final String BUNDLE_NEVER_DISPLAYED = "NEVER_DISPLAYED";
    /**
     * Milliseconds the time header stays up after scrolling goes idle, before it slides out.
     */
    private static final long HIDE_TIMEOUT = 3000L;
    private static final int LOADER_EVENTS = 0;

    /**
     * True until onStart first logs the conversation opening.
     */
    private boolean mNeverDisplayed;
    private String mConversationAddress;
    private ConversationAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TimeHeaderView mTimeHeaderView;
    /**
     * Adapter item count seen at the previous onChanged, used to detect growth.
     */
    private int mItemCount;
    private Handler mTimeHeaderHandler;
    private Runnable mHideRunnable;
    private BroadcastReceiver mMediaDownloadReceiver;
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;

    /** Whether the conversation target may be contacted under the current communication restrictions. */
    public boolean mIsTargetWhitelisted = true;

    /**
     * The address travels in the arguments Bundle under "address", which onCreate reads back.
     * Arguments survive fragment recreation, which constructor parameters would not.
     */
    public static ConversationContentFragment newInstance(String conversationAddress) {
        final Bundle args = new Bundle();
        args.putString("address", conversationAddress);

        final ConversationContentFragment fragment = new ConversationContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True for a fresh fragment or for a saved state without the key. Example: first creation
        // gives true, onStart logs and clears it, onSaveInstanceState saves false, and the
        // recreated fragment skips logging.
        mNeverDisplayed = savedInstanceState == null
                || savedInstanceState.getBoolean(BUNDLE_NEVER_DISPLAYED, true);

        // Read the conversation address from the arguments, if present.
        if (getArguments() != null) {
            mConversationAddress = getArguments().getString("address", null);
        }

        // Main-looper handler, so the delayed hide runs on the UI thread where the views can be
        // touched.
        mTimeHeaderHandler = new Handler(Looper.getMainLooper());
        mHideRunnable = () -> hideTimeHeader();
        mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                int newItemCount = mAdapter.getItemCount();
                // Example: 10 items growing to 11 scrolls to position 10. A refresh that keeps 11
                // items leaves the scroll position alone, so the user is not pulled down while
                // reading older events.
                if (newItemCount > mItemCount) {
                    // Only scroll if the item count increased
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                }
                mItemCount = newItemCount;
            }
        };

        // Create and initialize the adapter that displays the conversation.
        mAdapter = new ConversationAdapter(this);
        // Declares stable item ids, which the RecyclerView uses to match items across data
        // changes.
        mAdapter.setHasStableIds(true);
        // Creates the events loader, or reconnects to an existing one with the same id; its
        // results arrive in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(LOADER_EVENTS, null, this);

        mMediaDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without an action are ignored. Only the file download action is acted
                // on, and its event, originator and crowd id extras are handed to downloadMedia.
                if (intent.getAction() == null) {
                    return;
                }

                switch (intent.getAction()) {
                    case "action_file_download":
                        ConversationEvent event = intent.getParcelableExtra(
                                "extra_conversation_event");
                        String candidate = intent.getStringExtra("extra_download_originator");
                        String address = intent.getStringExtra("extra_download_crowd_id");

                        downloadMedia(event, candidate, address);
                        break;
                }
            }
        };

      // The whitelist check runs only when company communication is restricted and the address is
      // a valid PTT address; otherwise mIsTargetWhitelisted stays true.
      if (
          MainApp.isCompanyCommunicationRestricted() &&
              PttUtils.isValidPttAddress(mConversationAddress)
      ) {
          ContactRepository contactRepository = new ContactRepository(MainApp.getInstance());
          LiveData<WhitelistStatus> isTargetWhitelistedLiveData =
              contactRepository.checkIsWhitelisted(mConversationAddress);
          // With the fragment as lifecycle owner, updates arrive only while it is at least
          // started, and the observer is removed when the fragment is destroyed.
          isTargetWhitelistedLiveData.observe(this, it -> {
              // The target is marked not whitelisted only when the status carries a string
              // resource and both outside and company restrictions are on. Every other status sets
              // it back to true.
              mIsTargetWhitelisted =
                  (
                      it.getStringResource() != null &&
                      MainApp.isOutsideCommunicationRestricted() &&
                      MainApp.isCompanyCommunicationRestricted()
                  ) ? false : true;
          });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Start listening for conversation events.
        mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
        // Restarts the loader that onDestroyView destroyed, so a view rebuilt from the back stack
        // gets data again. On first creation this reuses the loader started in onCreate.
        LoaderManager.getInstance(this).initLoader(LOADER_EVENTS, null, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_file_download");
        filter.addAction("action_request_storage_permission");

        // Registration is skipped without a host activity; the receiver is registered with each
        // view, so a view recreated from the back stack receives download broadcasts again after
        // onDestroyView unregistered it.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mMediaDownloadReceiver, filter);
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(
            View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTimeHeaderView = view.findViewById(R.id.time_header);

        // Stacking from the end anchors the list at the bottom, so a short conversation sits
        // against its newest events.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        linearLayoutManager.setStackFromEnd(true);

        mRecyclerView = view.findViewById(R.id.conversation_view);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration divider = new DividerItemDecoration(
                mRecyclerView.getContext(), linearLayoutManager.getOrientation());
        Drawable dividerDrawale = ContextCompat.getDrawable(
                requireActivity(), R.drawable.conversation_divider);
        // Throws a NullPointerException at once if the divider drawable cannot be resolved,
        // instead of passing null to the decoration.
        Objects.requireNonNull(dividerDrawale);
        divider.setDrawable(dividerDrawale);
        mRecyclerView.addItemDecoration(divider);

        mRecyclerView.setAdapter(mAdapter);

        // Add [OnScrollListener] to the [RecyclerView] to show time header.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only vertical movement updates the header. The timestamp comes from the newest
                // event of the first visible list item.
                if (dy != 0) {
                    int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    ConversationListItem item = mAdapter.getConversationItem(firstPosition);
                    long firstVisibleItemDate = item.getNewestConversationEvent().getTimestamp();

                    showTimeHeader(firstVisibleItemDate);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // When scrolling stops, a hide is scheduled after HIDE_TIMEOUT. A new scroll calls
                // showTimeHeader, which cancels it, so the header stays while the user keeps
                // scrolling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mTimeHeaderView.isShown()) {
                        mTimeHeaderHandler.postDelayed(mHideRunnable, HIDE_TIMEOUT);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().getWindow().setBackgroundDrawableResource(R.color.conversation_background_color);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_NEVER_DISPLAYED, mNeverDisplayed);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Logs the opening on the first start only; later starts, including those after a restore,
        // skip it.
        if(mNeverDisplayed) {
            AnalyticsWrapper.logConversationOpened(mConversationAddress);
            mNeverDisplayed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts with the header hidden, so a header that was showing when the
        // fragment left view does not come back with an old time.
        mTimeHeaderView.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // The scroll listener and any pending hide are dropped first, so neither touches views
        // that are about to be released.
        mRecyclerView.clearOnScrollListeners();
        mTimeHeaderHandler.removeCallbacks(mHideRunnable);

        // The observer scrolls mRecyclerView from this view, so it is detached before the view
        // goes; onCreateView registers it again.
        mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        // Stop listening for conversation events.
        LoaderManager.getInstance(this).destroyLoader(LOADER_EVENTS);
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    mMediaDownloadReceiver);
        }
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Loader<ConversationAdapterData> onCreateLoader(int code, Bundle data) {
        // LOADER_EVENTS is the only id handled; any other id throws.
        switch (code) {
            case LOADER_EVENTS:
                return new ConversationListItemsLoader(getActivity(), mConversationAddress);
        }
        throw new IllegalArgumentException("An invalid id was passed in.");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ConversationAdapterData> loader,
            ConversationAdapterData data) {
        if (loader.getId() == LOADER_EVENTS) {
            // The data is linked to the adapter before it is installed, so the adapter receives
            // data that already refers to it.
            data.setConversationAdapter(mAdapter);
            mAdapter.setData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<ConversationAdapterData> loader) {
    }

    public ConversationAdapter getAdapter() {
        return mAdapter;
    }

    public void updateUiForPttRecording(RecordingInfo callInfo) {
        mAdapter.setRecordingInfo(callInfo);
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State callState) {
        // Recording info is cleared only when the call goes idle or disconnects; other states keep
        // what updateUiForPttRecording set.
        if (callState == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            mAdapter.setRecordingInfo(null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateUiForVnRecording(boolean active) { }

    private void showTimeHeader(long timestamp) {
        // Slides the header in only when it is hidden, and the view turns visible as the animation
        // starts. The time is updated on every call, and any pending hide is cancelled.
        if (!mTimeHeaderView.isShown()) {
            Animation animation = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.slide_top_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mTimeHeaderView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            mTimeHeaderView.startAnimation(animation);
        }

        mTimeHeaderView.updateTime(timestamp);
        mTimeHeaderHandler.removeCallbacks(mHideRunnable);
    }

    private void hideTimeHeader() {
        // Slides out only a showing header and sets it to GONE when the animation ends, so isShown
        // stays true during the slide.
        if (mTimeHeaderView.isShown()) {
            Animation animation = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.slide_top_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mTimeHeaderView.setVisibility(View.GONE);
                }
            });

            mTimeHeaderView.startAnimation(animation);
        }
    }

    private void downloadMedia(
            final ConversationEvent event,
            final String candidate,
            final String address)
    {
        // The request runs on a new thread, so the broadcast receiver, which LocalBroadcastManager
        // calls on the main thread, does not wait on it. The request is skipped when no
        // ContentManager instance exists.
        new Thread(() -> {
            ContentManager manager = ContentManager.getInstance();
            if (manager != null) {
                manager.requestFile(event, candidate, address);
            }
        }).start();
    }
}
