/*
 * Feeds share-target list data to the entry list, showing its filtered list and rebuilding that
 * list for each search string.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;

import com.motorola.ptt.entry.ui.EntryListAdapter;
import com.motorola.ptt.util.StringUtils;

final class ShareContentAdapter extends EntryListAdapter {

    private ShareListData mShareListData;

    ShareContentAdapter(Context context) {
        super(context, false);
    }

    int getFoundItemsCount() {
        return mShareListData.getFoundItemsCount();
    }

    public void setData(ShareListData listData) {
        mShareListData = listData;
        setItems(listData.getFilteredList());
    }

    @Override
    public void filter(String str) {
        // Does nothing until setData has run; the query is lowercased, trimmed and normalized
        // before the list data rebuilds its filtered list, and the view is then refreshed.
        if (mShareListData != null) {
            String filterText = str.toLowerCase().trim();
            filterText = StringUtils.getNormalizedString(filterText);
            mShareListData.createList(mContext, filterText);
            setItems(mShareListData.getFilteredList());
            notifyDataSetChanged();
        }
    }
}
