/*
 * Details screen for one media event. It reads the conversation address and event from saved state
 * or, on first launch, from the intent, titles the toolbar from the event, and lists
 * MediaDetailsItem rows loaded in the background. onStart creates the loader only if none exists,
 * and only after READ_CONTACTS is checked. When the permission must be requested, the loader start
 * is parked in mPermissionRunnable and run from onRequestPermissionsResult. onCreateLoader shows
 * the progress bar, and onLoadFinished hides it and passes the items to the adapter.
 */
package com.motorola.ptt.details;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.conversation.ConversationEvent;

import java.util.List;

/* Details activity for Media events */
public final class MediaDetailsActivity extends BaseDetailsActivity
        implements LoaderManager.LoaderCallbacks<List<MediaDetailsItem>> {
    private static final int LOADER_MEDIA_DETAILS = 0;
    private static final int RC_CONTACTS_PERMISSION = 1;

    private final MediaDetailsAdapter mAdapter = new MediaDetailsAdapter();
    private ConversationEvent mConversationEvent;
    private String mConversationAddress;
    private ProgressBar mProgressBar;
    /**
     * Pending action waiting for a permission answer; null when nothing is pending.
     */
    private Runnable mPermissionRunnable;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_details_activity);

        // Saved state takes precedence, and because the base class saves all intent extras into
        // it, the same keys are found either way.
        Bundle bundle = savedInstanceState;

        if (bundle == null) {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            mConversationAddress = bundle.getString("address");
            // getBarTitle and onCreateLoader dereference this event, so one of the two bundles
            // must contain it.
            mConversationEvent = bundle.getParcelable("extra_conversation_event");
        }

        if (mConversationEvent != null) {
            AnalyticsWrapper.logDetailsScreenOpened(mConversationEvent);
        }

        setSupportActionBar(findViewById(R.id.toolbar));

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getBarTitle(mConversationEvent));
        }

        mProgressBar = findViewById(R.id.pb);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, setItems updates the list without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The existence check stops a loader that was already started from being initialised again
        // on every onStart.
        if (LoaderManager.getInstance(this).getLoader(LOADER_MEDIA_DETAILS) == null) {
            requestContactsPermission(new Runnable() {
                @Override
                public void run() {
                    LoaderManager.getInstance(MediaDetailsActivity.this)
                            .initLoader(LOADER_MEDIA_DETAILS, null, MediaDetailsActivity.this);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LoaderManager.getInstance(this).destroyLoader(LOADER_MEDIA_DETAILS);
    }

    @Override
    public Loader<List<MediaDetailsItem>> onCreateLoader(final int id, final Bundle args) {
        mProgressBar.setVisibility(View.VISIBLE);

        // The event's subtype is read as an EventMediaSubtype ordinal and must be within values().
        final ConversationEvent.EventMediaSubtype mediaSubtype =
                ConversationEvent.EventMediaSubtype.values()[mConversationEvent.getSubtype()];

        return new MediaDetailsListLoader(getApplicationContext(),
                mConversationAddress, mConversationEvent.getId(), mediaSubtype);
    }

    @Override
    public void onLoadFinished(final Loader<List<MediaDetailsItem>> loader,
                               final List<MediaDetailsItem> data) {
        mProgressBar.setVisibility(View.GONE);
        mAdapter.setItems(data);
    }

    @Override
    public void onLoaderReset(final Loader<List<MediaDetailsItem>> loader) {
        mAdapter.clear();
    }

    /**
     * Runs the action at once when READ_CONTACTS is granted; otherwise it stores the action and
     * asks, leaving the run to onRequestPermissionsResult.
     */
    private void requestContactsPermission(final Runnable runnable) {
        final int requestPermission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS);

        if (requestPermission == PackageManager.PERMISSION_GRANTED) {
            runnable.run();
        } else {
            mPermissionRunnable = runnable;
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.READ_CONTACTS}, RC_CONTACTS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is not inspected, so the stored action runs after any non-empty answer for
        // this code, granted or denied. An empty array, as for a cancelled request, skips the
        // action.
        if (grantResults.length > 0 && requestCode == RC_CONTACTS_PERMISSION) {
            if (mPermissionRunnable != null) {
                mPermissionRunnable.run();
            }
        }

        // Cleared after every result so that a pending action runs at most once.
        mPermissionRunnable = null;
    }
}
