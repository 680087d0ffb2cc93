/*
 * Screen that lists entries of one address type (Private, Crowd or TalkGroup) and lets the user
 * search them and pick one. Subclasses supply the adapter and the address type, and onCreate
 * builds the list, toolbar and title from them. onStart starts the single loader, first asking for
 * contacts permission for Private and TalkGroup. Results pass through onLoadFinished into setData,
 * which fills the adapter and switches between the list and an empty message; the search box
 * filters the adapter in place. A callback waiting on the permission result is held in
 * mPermissionRunnable.
 */
package com.motorola.ptt.entry;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.entry.ui.CrowdListLoader;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.util.AddressType;

import java.util.List;

public abstract class AbstractEntryPickerActivity extends BaseActivity
        implements EntrySelectedListener,
                LoaderManager.LoaderCallbacks<List<Entry>> {

    private static final String TAG = EntryPickerActivity.class.getSimpleName();

    /**
     * Id of the only loader here; onStart checks for it so an existing loader is reused instead of
     * being initialised again.
     */
    private static final int LOADER_ENTRIES = 0;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the contacts permission
     * reply.
     */
    private static final int RC_CONTACTS_PERMISSION = 1;

    protected EntryPickerAdapter mAdapter;
    protected RecyclerView mRecyclerView;

    protected AddressType mAddressType;

    /**
     * Deferred loader start, stored by requestContactsPermission while the permission dialog is up
     * and cleared after every permission result.
     */
    private Runnable mPermissionRunnable;

    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_picker);

        // Must be set before anything else reads mAddressType: the title, hint and loader switches
        // all depend on it. It must not be null, since name() is called on it right away.
        mAddressType = getAddressType();
        OLog.v(TAG, "Initialized with type: " + mAddressType.name());

        mProgressBar = findViewById(R.id.entry_picker_progress_bar);
        mRecyclerView = findViewById(R.id.entries_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mAdapter = createAdapter();

        mRecyclerView.setAdapter(mAdapter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // A type with no case here keeps the toolbar's default title.
            switch (mAddressType) {
                case Private:
                    actionBar.setTitle(R.string.entry_picker_title_contact);
                    break;
                case Crowd:
                    actionBar.setTitle(R.string.entry_picker_title_group);
                    break;
                case TalkGroup:
                    actionBar.setTitle(R.string.entry_picker_title_talkgroup);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LoaderManager keeps loaders across configuration changes, so a new load starts only when
        // no loader exists yet.
        Loader<List<Entry>> loader = LoaderManager.getInstance(this).getLoader(LOADER_ENTRIES);
        if (loader == null) {
            switch (mAddressType) {
                case Private:
                case TalkGroup:
                    // Private and TalkGroup lists need READ_CONTACTS. The loader starts now if it
                    // is already granted, otherwise from onRequestPermissionsResult once the user
                    // grants it.
                    requestContactsPermission(() -> LoaderManager.getInstance(this)
                            .initLoader(LOADER_ENTRIES, null, this));
                    return;
                case Crowd:
                    // Crowd lists load without any permission check; any other type starts no
                    // loader.
                    LoaderManager.getInstance(this).initLoader(LOADER_ENTRIES, null, this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoaderManager.getInstance(this).destroyLoader(LOADER_ENTRIES);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because a single permission is requested. On a denial
        // where the system will no longer show a rationale, the contacts warning is shown instead.
        if (grantResults.length > 0 && requestCode == RC_CONTACTS_PERMISSION) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mPermissionRunnable != null) {
                    mPermissionRunnable.run();
                }
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                PermissionManager.showContactsWarning(this);
            }
        }
        // Cleared after every result, granted or not, so an old callback can never run on a later
        // reply.
        mPermissionRunnable = null;
    }

    @Override
    public void onEntrySelected(Entry entry) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int hintResourceId = 0;

        // Chooses the search hint string for the current address type.
        switch (mAddressType) {
            case Private:
                hintResourceId = R.string.search_edit_text_hint;
                break;

            case Crowd:
                hintResourceId = R.string.search_group_edit_text_hint;
                break;

            case TalkGroup:
                hintResourceId = R.string.search_talkgroup_edit_text_hint;
                break;

            default:
                break;
        }

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(hintResourceId));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            // Runs on every keystroke. The adapter is filtered first, then the type's empty
            // message is shown if nothing matched; for example, a query matching no name or
            // address shows the empty-list text for that type.
            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.filter(newText);

                TextView emptyTextView = findViewById(R.id.empty_text_title);

                if (mAdapter.entryIsEmpty()) {
                    String emptyMessage = null;
                    switch (mAddressType) {
                        case Private:
                            emptyMessage = getString(R.string.entry_picker_empty_list_contact);
                            break;
                        case Crowd:
                            emptyMessage = getString(R.string.entry_picker_empty_list_group);
                            break;
                        case TalkGroup:
                            emptyMessage = getString(R.string.entry_picker_empty_list_talkgroup);
                            break;
                        default:
                            break;
                    }

                    emptyTextView.setText(emptyMessage);
                    emptyTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                }

                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives loader results, and receives null while the contacts permission is pending. Null or
     * empty hides the progress bar and shows the type's empty message. Otherwise the list is
     * scrolled to the top and takes focus.
     */
    protected void setData(List<Entry> entries) {
        TextView emptyTextView = findViewById(R.id.empty_text_title);

        mProgressBar.setVisibility(View.GONE);
        // The adapter gets null as well; its own setData then leaves its unfiltered copy empty.
        mAdapter.setData(entries, mAddressType);

        if (entries == null || entries.isEmpty()) {
            String emptyMessage = null;
            switch (mAddressType) {
                case Private:
                    emptyMessage = getString(R.string.entry_picker_empty_list_contact);
                    break;
                case Crowd:
                    emptyMessage = getString(R.string.entry_picker_empty_list_group);
                    break;
                case TalkGroup:
                    emptyMessage = getString(R.string.entry_picker_empty_list_talkgroup);
                    break;
                default:
                    break;
            }
            emptyTextView.setText(emptyMessage);
            emptyTextView.setVisibility(View.VISIBLE);
        }
        else {
            emptyTextView.setVisibility(View.GONE);
            mRecyclerView.scrollToPosition(0);
            mRecyclerView.requestFocus();
        }
    }

    /**
     * onCreate calls getAddressType before any other use of the type, and createAdapter before the
     * list is shown.
     */
    protected abstract EntryPickerAdapter createAdapter();
    protected abstract AddressType getAddressType();

    @Override
    public Loader<List<Entry>> onCreateLoader(
            int id, Bundle args) {
        // Shown only when a new loader is created; setData hides it again when results arrive.
        mProgressBar.setVisibility(View.VISIBLE);
        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<List<Entry>> loader, List<Entry> data) {
        setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Entry>> loader) {
        // Drops entries that came from a loader being reset.
        mAdapter.clear();
    }

    /**
     * Each loader gets the application context, so it holds no reference to the activity. Any type
     * outside the switch yields null.
     */
    protected Loader<List<Entry>> createLoader() {
        GenericEntryLoader<List<Entry>> loader = null;

        switch (mAddressType) {
            case Private:
                loader = new ContactListLoader(getApplicationContext());
                break;

            case Crowd:
                loader = new CrowdListLoader(getApplicationContext());
                break;

            case TalkGroup:
                loader = new TalkgroupListLoader(getApplicationContext());
                break;

            default:
                break;
        }

        return loader;
    }

    /**
     * Declared again as abstract so that each concrete picker must handle clicks itself.
     */
    @Override
    public abstract void onEntryClicked(Entry entry);

    private void requestContactsPermission(final Runnable permissionRunnable) {
        // If already granted, the callback runs at once. Otherwise it is stored, the list is
        // emptied, and onRequestPermissionsResult runs it after a grant.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            permissionRunnable.run();
        } else {
            mPermissionRunnable = permissionRunnable;
            // Clears the list while the permission is being requested
            setData(null);
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_CONTACTS }, RC_CONTACTS_PERMISSION);
        }
    }
}
