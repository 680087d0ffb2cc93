/*
 * Backs a list of entries interleaved with section header rows, choosing one of three row layouts
 * from each item's type and letting callers narrow the rows with a text filter. Two lists are
 * kept: mCompleteListItems holds everything passed to setItems, and mItems holds what the list
 * shows. filter rebuilds mItems from the complete list, and setItems re-runs the last non-empty
 * filter so that new data arrives already narrowed. Row views are recycled, with a view holder
 * kept in each view's tag, and every mutating method calls notifyDataSetChanged after changing the
 * lists.
 */
package com.motorola.ptt.entry.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.RecentEntry;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntryListAdapter extends BaseAdapter {

    /**
     * Item type values that NamedListItem.getItemType is compared against. They must stay in the
     * range 0 to 2, because getViewTypeCount reports three types and ListView uses the type to
     * pick a recycle bin.
     */
    private static final int TYPE_LASTCALLER = 0;

    private static final int TYPE_SECTION    = 1;

    private static final int TYPE_RECENT    = 2;

    protected final Context mContext;

    private final LayoutInflater mLayoutInflater;

    /**
     * Held while clear, setItems and removeItem replace or change the lists. The change
     * notification runs after the lock is released.
     */
    private final Object mLock = new Object();

    private List<NamedListItem> mItems;

    /**
     * Unfiltered copy that filter reads from. removeItem does not touch it.
     */
    private List<NamedListItem> mCompleteListItems;

    /**
     * Last string passed to filter. When it is non-empty, setItems applies it again to new data.
     */
    private String mFilter;

    private final boolean mCanEditContacts;

    /**
     * Number of header rows left after the last filter pass. Only filter updates it.
     */
    private int mSectionCount;

    public EntryListAdapter(Context context) {
        this(context, true);
    }

    public EntryListAdapter(Context context, boolean canEditContacts) {
        // The application context is stored, while the inflater is built from the given context,
        // so rows use that context's theme.
        mContext = context.getApplicationContext();
        mLayoutInflater = LayoutInflater.from(context);
        mItems = new ArrayList<>();
        mCompleteListItems = new ArrayList<>();
        mCanEditContacts = canEditContacts;
    }

    public void clear() {
        synchronized (mLock) {
            mItems.clear();
            mCompleteListItems.clear();
        }
        notifyDataSetChanged();
    }

    public void setItems(List<? extends NamedListItem> items) {
        synchronized (mLock) {
            // Fresh lists are built, so later changes to the caller's list do not change what the
            // adapter shows.
            mItems = new ArrayList<>(items.size());
            mItems.addAll(items);
            mCompleteListItems = new ArrayList<>(items.size());
            mCompleteListItems.addAll(mItems);

            if (!TextUtils.isEmpty(mFilter)) {
                filter(mFilter);
            }
        }
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        synchronized (mLock) {
            // Only the visible list loses the row, so the next filter call, including an empty
            // one, restores it from the complete list.
            mItems.remove(position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getItemType();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected. areAllItemsEnabled returns false, so ListView
        // asks this for each row.
        return getItemViewType(position) != TYPE_SECTION;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Counts the rows that are not headers. It relies on mSectionCount, which only filter
     * recomputes.
     */
    protected int getSearchItemsCount() {
        return getCount() - mSectionCount;
    }

    @Override
    public NamedListItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A type outside the three constants matches no case, and the recycled view is returned
        // unchanged.
        switch(getItemViewType(position)) {
            case TYPE_SECTION:
                view = getSectionView(position, convertView, parent);
                break;
            case TYPE_LASTCALLER:
                view = getLastCallerView(position, convertView, parent);
                break;
            case TYPE_RECENT:
                view = getRecentView(position, convertView, parent);
                break;
        }
        return view;

    }

    private View getRecentView(int position, View convertView, ViewGroup parent) {
        View view;
        RecentViewHolder holder;
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.entry_list_item,
                    parent, false);
            holder = new RecentViewHolder(view, parent, mCanEditContacts);
            view.setTag(holder);
            // Recent rows use the same layout as entry rows but are made non-clickable.
            view.setClickable(false);
        } else {
            view = convertView;
            holder = (RecentViewHolder)view.getTag();
        }
        RecentEntry entry = (RecentEntry)getItem(position);
        if (entry != null) {
            holder.bind(entry);
        }

        return view;
    }

    private View getLastCallerView(int position, View convertView, ViewGroup parent) {
           View view;
           ItemViewHolder holder;
           if (convertView == null) {
               view = mLayoutInflater.inflate(R.layout.entry_list_item,
                       parent, false);
               holder = new ItemViewHolder(view, parent,mCanEditContacts);
               view.setTag(holder);
           } else {
               view = convertView;
               holder = (ItemViewHolder) view.getTag();
           }
           holder.bind((Entry) getItem(position));
           return view;
       }

    private View getSectionView(int position, View convertView, ViewGroup parent) {
        View view;
        SectionViewHolder holder;
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.section_list_item, parent, false);
            holder = new SectionViewHolder(view, parent);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SectionViewHolder) view.getTag();
        }
        holder.bind((Section) getItem(position));
        return view;
    }


    /**
     * An empty filter restores every row. Otherwise only matching entries and all headers are
     * copied, and then headers left without entries are pruned. Items of the recent type are not
     * copied while a filter is set.
     */
    public void filter(String filter) {
          mFilter = filter;

          mItems.clear();
          if (filter.isEmpty()) {
              mItems.addAll(mCompleteListItems);
          } else {
              // The query is lowercased, trimmed and normalized once. Each name gets the same
              // lowercasing and normalization, while the address is compared as stored.
              filter = StringUtils.getNormalizedString(filter.toLowerCase().trim());
              for (NamedListItem info : mCompleteListItems) {
                  int type = info.getItemType();
                  switch (type) {
                      case TYPE_LASTCALLER:
                          Entry entry = (Entry) info;
                          String address = entry.getAddress();
                          String name = entry.getName();
                          name = StringUtils.getNormalizedString(name.toLowerCase());
                          AddressType addressType = PttUtils.getAddressType(address);
                          // Crowd addresses match on the name only. Any other address type matches
                          // on the name or the address.
                          if (addressType == AddressType.Crowd) {
                              if (name.contains(filter)) {
                                  mItems.add(info);
                              }
                          } else if (name.contains(filter) || address.contains(filter)) {
                              mItems.add(info);
                          }
                          break;
                      // Every header is kept here and removed below if its section ended up empty.
                      case TYPE_SECTION:
                          mItems.add(info);
                          break;
                  }
              }
          }
          // A header is dropped when it is the last row or is directly followed by another header,
          // and i steps back so the row that moved into its place is checked. Example: [S1, e1,
          // S2, S3, e3, S4] keeps S1, drops S2 because S3 follows it, keeps S3 and drops the
          // trailing S4. That leaves [S1, e1, S3, e3] with mSectionCount 2.
          mSectionCount = 0;
          for (int i = 0; i < getCount(); i++) {
              if (getItemViewType(i) == TYPE_SECTION) {
                  mSectionCount ++;
                    if (i + 1 == getCount()) {
                        mItems.remove(i);
                        mSectionCount --;
                        i--;
                    } else if (getItemViewType(i + 1) == TYPE_SECTION) {
                        mItems.remove(i);
                        mSectionCount --;
                        i--;
                    }
                 }
              }
            notifyDataSetChanged();
      }

    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Returns the visible rows from begin up to end, with end cut down to the list size. A begin
     * beyond the size gives an empty list. The result is a subList view backed by mItems, not a
     * copy.
     */
    public List<NamedListItem> getRangeItem(int begin, int end) {
        int size = mItems.size();
        if (begin > size) {
            return Collections.emptyList();
        }

        if (end > size) {
            return mItems.subList(begin, size);
        }
        return mItems.subList(begin, end);
    }
}
