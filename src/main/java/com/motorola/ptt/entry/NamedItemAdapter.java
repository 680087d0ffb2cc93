/*
 * Shows a RecyclerView list of named items (entries, recent entries and section headers), each
 * with its own view holder, and supports name search and a single-step undo of a removal. mEntries
 * is the displayed list, and mCacheEntries is the source the filter searches. After setData or
 * clear, both point at the same list until a filter publishes a new one. A caller signals a
 * removal by notifying it, not by editing the list. The adapter's own observer then takes the item
 * out and keeps it for undoRemovedItem. Clicks and focus changes on non-section rows go to the
 * EntrySelectedListener.
 */
package com.motorola.ptt.entry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.ui.ItemViewHolder;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;
import com.motorola.ptt.entry.ui.RecentViewHolder;
import com.motorola.ptt.entry.ui.SectionViewHolder;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NamedItemAdapter<T extends NamedListItem> extends RecyclerView.Adapter<NamedItemViewHolder> implements Filterable {

    protected final EntrySelectedListener mEntrySelectedListener;
    protected List<T> mEntries;
    private final boolean mContactsClickable;
    /**
     * Starts as an empty list, so filtering before setData yields nothing.
     */
    private List<T> mCacheEntries = new ArrayList<>();
    /**
     * One-shot focus target, consumed by the first bind of that position.
     */
    private int mFocusedPosition = RecyclerView.NO_POSITION;
    /**
     * Position and item of the last removal; NO_POSITION and null mean there is nothing to undo.
     */
    private int mRemovedItemPosition = RecyclerView.NO_POSITION;
    private T mRemovedItem;

    public NamedItemAdapter(EntrySelectedListener entrySelectedListener) {
        this(entrySelectedListener, true);
    }

    public NamedItemAdapter(EntrySelectedListener entrySelectedListener, boolean contactsClickable) {
        mEntrySelectedListener = entrySelectedListener;
        mContactsClickable = contactsClickable;
        //on a removal notification, remove the item from the list and
        //keep it so the removal can be undone
        registerAdapterDataObserver(
            new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    mRemovedItemPosition = positionStart;
                    // Only the item at positionStart is taken out, whatever itemCount is.
                    mRemovedItem = mEntries.remove(positionStart);
                    notifyDataSetChanged();
                    // When both fields point at one list the item is already gone from it. A
                    // second remove would then take out another item whose name is equal.
                    if (mCacheEntries != mEntries) {
                        mCacheEntries.remove(mRemovedItem);
                    }
                }
            }
        );
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type picks the holder class and layout in onCreateViewHolder.
        return mEntries.get(position).getItemType();
    }

    @NonNull
    @Override
    public NamedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        NamedItemViewHolder viewHolder = null;
        switch (viewType) {
            case NamedListItem.LIST_ITEM:
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.entry_list_item, parent, false);
                view.setFocusable(true);
                viewHolder = new ItemViewHolder(view, parent, mContactsClickable);
            }
            break;

            case NamedListItem.LIST_SECTION:
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.section_list_item, parent, false);
                // Headers are not focusable, so focus moves only between item and recent rows.
                view.setFocusable(false);
                viewHolder = new SectionViewHolder(view, parent);
            }
            break;

            case NamedListItem.LIST_RECENT:
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.entry_list_item, parent, false);
                view.setFocusable(true);
                viewHolder = new RecentViewHolder(view, parent, mContactsClickable);
            }
            break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NamedItemViewHolder holder, int position) {
        NamedListItem item = mEntries.get(position);
        holder.bind(item);

        // The target is reset once its row binds, so later rebinds of that row do not take focus
        // again.
        if(mFocusedPosition == position){
            holder.itemView.requestFocus();
            mFocusedPosition = RecyclerView.NO_POSITION;
        }
        // Non-section rows are cast to Entry for the listener; losing focus reports null.
        if(item.getItemType() != NamedListItem.LIST_SECTION) {
            holder.itemView.setOnClickListener(
                v -> mEntrySelectedListener.onEntryClicked((Entry)item));
            holder.itemView.setOnFocusChangeListener((v, hasFocus) ->
                    mEntrySelectedListener.onEntrySelected(hasFocus ? (Entry)item : null));
        }
    }

    @Override
    public int getItemCount() {
        return (mEntries == null) ? 0 : mEntries.size();
    }

    /**
     * Scans in order and skips sections; returns the first position whose address matches, or -1.
     */
    public int getItemPositionForAddress(String address) {
        int itemPosition = -1;
        for (int i = 0; i < mEntries.size(); i++) {
            NamedListItem item = mEntries.get(i);
            if (item.getItemType() != NamedListItem.LIST_SECTION &&
                    ((Entry) item).getAddress().equals(address)) {
                return i;
            }
        }
        return itemPosition;
    }

    public void setFocusedPosition(int position) {
        mFocusedPosition = position;
    }

    /**
     * Empties the displayed list in place, then points the cache at it. A separately held
     * unfiltered list is therefore dropped from search too.
     */
    public void clear() {
        if(mEntries != null) {
            mEntries.clear();
            clearUndo();
            notifyDataSetChanged();
            cloneEntries();
        }
    }

    /**
     * Keeps the caller's list itself, so later removals, undo and clear change that list.
     */
    public void setData(List<T> entries) {
        mEntries = entries;
        clearUndo();
        notifyDataSetChanged();
        cloneEntries();
    }

    /**
     * Returns false when no data has been set, while getItemCount gives 0 in that case.
     */
    public boolean isEmpty() {
        return (mEntries != null && mEntries.isEmpty());
    }

    public NamedListItem getItem(int position) {
        if(mEntries != null && position < mEntries.size()) {
            return mEntries.get(position);
        }
        return null;
    }

    public void undoRemovedItem() {
        // Reinserts at the position recorded in the list that was shown at removal time. A
        // separate cache gets the item appended at its end.
        if(mRemovedItem != null && mRemovedItemPosition != RecyclerView.NO_POSITION){
            mEntries.add(mRemovedItemPosition, mRemovedItem);
            notifyItemInserted(mRemovedItemPosition);
            if (mCacheEntries != mEntries) {
                mCacheEntries.add(mRemovedItem);
            }
            clearUndo();
        }
    }

    public void clearUndo()  {
        mRemovedItemPosition = RecyclerView.NO_POSITION;
        mRemovedItem = null;
    }

    /**
     * toIndex is exclusive. With 10 items, (3, 9) returns items 3 to 8, while (3, 10) or any
     * larger toIndex returns the whole list, ignoring fromIndex.
     */
    public List<T> getRangeItem(int fromIndex, int toIndex) {
        if(toIndex >= mEntries.size()) {
            //return all list
            return mEntries;
        }

        return mEntries.subList(fromIndex, toIndex);
    }

    /**
     * Copies the reference, not the items. After this the filter searches whatever is currently
     * shown, even a list that is already filtered.
     */
    public void cloneEntries() {
        mCacheEntries = mEntries;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String searchString = charSequence.toString();
                List<Entry> filteredList = new ArrayList<>();

                // An empty query restores every cached item, sections included. A non-empty query
                // drops all sections and keeps entries whose normalized lowercase display name
                // contains the normalized lowercase query, so "ann" matches "Joanne".
                if (searchString.isEmpty()) {
                    filteredList.clear();
                    filteredList.addAll((List<Entry>) mCacheEntries);
                } else {
                    for (int i = 0; i < mCacheEntries.size(); i++) {
                        if (mCacheEntries.get(i).getItemType() == NamedListItem.LIST_SECTION) {
                            continue;
                        }
                        // Section headers are skipped above, so every remaining cached item is an
                        // Entry.
                        Entry item = (Entry) mCacheEntries.get(i);
                        String name = StringUtils.getNormalizedString(
                                item.getDisplayName().toLowerCase(Locale.getDefault()));
                        searchString =
                                StringUtils.getNormalizedString(
                                        searchString.toLowerCase(Locale.getDefault()));

                        if (name.contains(searchString)) {
                            filteredList.add(item);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only the displayed list is replaced, so later filters still start from the
                // cached source.
                mEntries = (List<T>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }
}
