/*
 * Shows entries produced by a loader that a subclass supplies, grouped under section headers, with
 * a search action that filters the rows in place. onCreate creates the indexed adapter, and
 * onViewCreated wires the list's selection and focus listeners and finds the empty-state and
 * search views. onCreateLoader shows the progress bar and returns getNewLoader, and onLoadFinished
 * turns the entries into header and entry rows and hands them to the adapter. While an entry row
 * is selected, its address is published to InputManager as an override from the ENTRY_LIST origin.
 * Losing focus, having nothing selected or stopping the fragment clears it. The host activity is
 * cast to MainActivity for its floating action button, which is shown or hidden as the results
 * change.
 */
package com.motorola.ptt.entry.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.StringUtils;
import com.motorola.ptt.util.ViewUtilsKt;

import java.util.ArrayList;
import java.util.List;

public abstract class EntryListFragment extends ListFragment implements
        View.OnCreateContextMenuListener, LoaderManager.LoaderCallbacks<List<Entry>> {

    /**
     * Loader id that onDestroy destroys through this fragment's LoaderManager.
     */
    protected static final int LOADER_ENTRIES = 0;

    /**
     * Created in onCreate. Because it implements SectionIndexer, it also supplies the sections for
     * the list's fast scroll.
     */
    protected IndexedEntryListAdapter mEntryListAdapter;

    protected ProgressBar mProgressBar;

    protected View        mEmptyView;

    protected ImageView   mEmptyImage;
    protected TextView    mEmptyTextTitle;
    protected TextView    mEmptyTextDescription;
    protected TextView    mSearchHeader;
    protected Button      mEmptyButton;
    protected Button      mImportContactsButton;

    /**
     * Null until the search action is first expanded, which is why several callers check it before
     * use.
     */
    protected SearchView  mSearchView;
    protected ImageView   mEmptySearchImage;
    protected TextView    mEmptySearchTitle;

    /**
     * Set in onAttach only when the host context implements SearchListener, and cleared in
     * onDetach. The search action tells it when searching starts and stops.
     */
    protected SearchListener mSearchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEntryListAdapter = new IndexedEntryListAdapter(getContext());
        setListAdapter(mEntryListAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Required for onCreateOptionsMenu to add the search action. onLoadFinished turns it off
        // when no entries arrive.
        setHasOptionsMenu(true);
        final ListView listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setOnCreateContextMenuListener(this);
        listView.setItemsCanFocus(true);
        // An empty view that is already set is kept. Otherwise the view with id empty is used.
        if (listView.getEmptyView() == null) {
            listView.setEmptyView(view.findViewById(R.id.empty));
        }

        // Moving the selection with keys publishes the selected entry's address, and losing the
        // selection clears it.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                assignOverridenAddress(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
            }
        });

        // On gaining focus the list selects position 1. When entries are present, onLoadFinished
        // puts a disabled header at position 0, so the first entry sits at position 1.
        listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
                } else {
                    listView.requestFocus();
                    listView.setSelection(1);

                    assignOverridenAddress(listView.getSelectedItemPosition());
                }
            }
        });

        mEmptyView = view.findViewById(R.id.empty);
        mProgressBar = view.findViewById(R.id.progressBar);
        mEmptyImage = view.findViewById(R.id.empty_image);
        mEmptyTextTitle = view.findViewById(R.id.empty_text_title);
        mEmptyTextDescription = view.findViewById(R.id.empty_text_description);
        mEmptyButton = view.findViewById(R.id.add_button);
        mImportContactsButton = view.findViewById(R.id.import_contacts_button);
        mSearchHeader = view.findViewById(R.id.search_header);
        mEmptySearchImage = view.findViewById(R.id.empty_search_image);
        mEmptySearchTitle = view.findViewById(R.id.title_empty_search);
    }

    @Override
    public void onResume() {
        super.onResume();

        final ListView listView = getListView();
        // Returning to the fragment publishes the address of the row that is still selected, since
        // onStop cleared the override.
        assignOverridenAddress(listView.getSelectedItemPosition());

        FloatingActionButton fab = ((MainActivity) getActivity()).getFloatingActionButton();
        if (fab != null) {
            // The button is shown when there are rows, when the layout has no add button, or when
            // no activity is attached.
            fab.setVisibility(ViewUtilsKt.toVisibility(
                    mEntryListAdapter.getCount() != 0 || mEmptyButton == null || getActivity() == null));
        }

        // A non-empty query means the list shows search results, so the normal empty state stays
        // hidden.
        if (mSearchView != null && mSearchView.getQuery() != null && !mSearchView.getQuery().toString().equals("")) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Negative positions, such as ListView.INVALID_POSITION, and header rows publish nothing, so
     * any earlier override stays in place.
     */
    private void assignOverridenAddress(int position) {
        if (position >= 0) {
            NamedListItem item = mEntryListAdapter.getItem(position);

            if (item instanceof Entry) {
                final String address = ((Entry) item).getAddress();
                InputManager.getInstance().setOverriddenAddress(
                        new OverriddenAddress(address, OverriddenOrigin.ENTRY_LIST));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The listener is taken before super.onAttach runs.
        if (context instanceof SearchListener) {
            mSearchListener = (SearchListener) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        mSearchListener = null;
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears this fragment's override, so the address no longer applies once the fragment is
        // stopped.
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ENTRY_LIST);
    }

    @Override
    public void onListItemClick(ListView l, View v, int i, long id) {
        super.onListItemClick(l, v, i, id);

        NamedListItem item = mEntryListAdapter.getItem(i);

        // Header rows are disabled, so a click normally comes from an entry, whose address opens a
        // conversation through PttUtils.openConversation.
        if (item instanceof Entry) {
            final String address = ((Entry) item).getAddress();
            PttUtils.openConversation(getActivity(), address, PttUtils.DEFAULT, false);
        }
    }

    /**
     * Subclasses return the loader for their entries. onCreateLoader calls this each time a loader
     * is created.
     */
    protected abstract Loader<List<Entry>> getNewLoader();

    @Override
    public Loader<List<Entry>> onCreateLoader(int id, Bundle args) {
        // The progress bar stays visible and the empty state hidden until onLoadFinished hides the
        // progress bar.
        mProgressBar.setVisibility(View.VISIBLE);
        View listViewEmptyView = getListView().getEmptyView();
        if (listViewEmptyView != null) {
            listViewEmptyView.setVisibility(View.GONE);
        } else {
            // No empty view on the list: hide every view referenced by the activity's empty group
            Activity activity = getActivity();
            if (activity != null) {
                Group group = activity.findViewById(R.id.empty);
                // A Group holds only view ids, so each referenced view is looked up and hidden one
                // at a time.
                int[] ids = group.getReferencedIds();
                for (int idView : ids) {
                    activity.findViewById(idView).setVisibility(View.GONE);
                }
            }
        }

        if (getActivity() != null) {
            // Makes the activity rebuild its options menu, so onCreateOptionsMenu runs again while
            // options are enabled.
            getActivity().invalidateOptionsMenu();
        }
        return getNewLoader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the entries loader when the fragment is destroyed.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ENTRIES);
    }

    @Override
    public void onLoadFinished(Loader<List<Entry>> loader, List<Entry> entries) {
        // Begin handling the results by displaying them

        mProgressBar.setVisibility(View.GONE);

        List<NamedListItem> namedItens = new ArrayList<>(entries.size() + 27);

        // Starting from null gives the first entry a header of its own. A new header is added
        // whenever the normalized index differs from the previous entry's. Entries with indexes X,
        // X, Y become [Section X, e1, e2, Section Y, e3], and an index that reappears after a
        // different one gets a second header.
        String lastHeader = null;
        for (Entry entry : entries) {
            String headerText = StringUtils.getNormalizedIndex(entry.getDisplayName());
            if (!headerText.equals(lastHeader)) {
                namedItens.add(new Section(headerText));
                lastHeader = headerText;
            }
            namedItens.add(entry);
        }
        // Read before setItems, so focusing the list and selecting the first entry happen only
        // when the list was empty before this load, not on every reload.
        boolean isEmpty = (mEntryListAdapter.getCount() == 0);
        mEntryListAdapter.setItems(namedItens);
        // The header's count covers entries only, since getSearchItemsCount subtracts header rows.
        updateSearchHeader();
        if (mSearchView != null && !mSearchView.hasFocus() && isEmpty) {
            getListView().requestFocus();
            getListView().setSelection(1);
        }

        FloatingActionButton fab = ((MainActivity)getActivity()).getFloatingActionButton();
        // With no entries, the search menu is removed and the button is shown only when the layout
        // has no add button. Otherwise both are shown.
        if (entries.size() == 0 && getActivity() != null) {
            setHasOptionsMenu(false);
            fab.setVisibility(ViewUtilsKt.toVisibility(mEmptyButton == null));
        } else {
            setHasOptionsMenu(true);
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Entry>> loader) {
        // The old data is gone, so the list empties and progress shows until the next load
        // finishes.
        mProgressBar.setVisibility(View.VISIBLE);
        mEntryListAdapter.clear();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Expanding and collapsing the search action switch the screen between its normal empty
        // state and the search results.
        inflater.inflate(R.menu.search_menu, menu);

        final FloatingActionButton fab = ((MainActivity)getActivity()).getFloatingActionButton();
        menu.findItem(R.id.search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Leaving search clears the query and hides the search-only views. It then tells the
            // listener and shows the normal empty view only if no rows remain. Finally it removes
            // the query listener, so later text changes no longer filter.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (mEmptyTextDescription != null) {
                    mEmptyTextDescription.setVisibility(View.VISIBLE);
                }
                if (mEmptyImage != null) {
                    mEmptyImage.setVisibility(View.VISIBLE);
                }
                if (mSearchView != null) {
                    // Setting the empty query goes through the query listener while it is still
                    // attached. Its filter("") puts back every row before the listener is removed
                    // below.
                    mSearchView.setQuery("", false);
                    mSearchView.clearFocus();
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
                    mSearchView.setOnQueryTextListener(null);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The SearchView is fetched again on each expansion and gets a new query listener.
                mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
                mSearchView.setQueryHint(getString(R.string.share_search_hint));
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Every text change refilters from the complete list, and an empty string
                        // brings every row back.
                        mEntryListAdapter.filter(newText);
                        // With no matches, the not-found title is shown, and the normal empty view
                        // and the result header are hidden.
                        if (mEntryListAdapter.getCount() == 0 && getActivity() != null) {
                            fab.setVisibility(ViewUtilsKt.toVisibility(mEmptyButton == null));
                            if (mEmptySearchImage != null) {
                                mEmptySearchImage.setVisibility(View.GONE);
                                mEmptySearchImage.setImageResource(R.drawable.empty_search);
                            }
                            mEmptySearchTitle.setVisibility(View.VISIBLE);
                            mEmptySearchTitle.setText(R.string.empty_search);
                            mEmptyView.setVisibility(View.GONE);
                            mSearchHeader.setVisibility(View.GONE);
                        } else {
                            fab.setVisibility(View.VISIBLE);
                            if (mEmptySearchImage != null) {
                                mEmptySearchImage.setVisibility(View.GONE);
                            }
                            mEmptySearchTitle.setVisibility(View.GONE);
                            // The result header is shown only when rows remain.
                            if (!mEntryListAdapter.isEmpty()) {
                                mSearchHeader.setVisibility(View.VISIBLE);
                            }
                        }
                        updateSearchHeader();
                        // Returning false leaves the SearchView to apply its default handling.
                        return false;
                    }
                });
                // Entering search shows the result header and hides the normal empty-state title,
                // description and image.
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

    /**
     * The number of non-header rows both picks the plural form and fills the count into the text.
     */
    protected void updateSearchHeader() {
        mSearchHeader.setText(getResources().getQuantityString(
                R.plurals.search_found_count,
                mEntryListAdapter.getSearchItemsCount(),
                mEntryListAdapter.getSearchItemsCount()));
    }
}
