/*
 * Builds the flat list a share picker shows from two entry lists, recents and others, optionally
 * narrowed by a search string. The constructor builds the unfiltered list at once, and each later
 * createList call replaces both the list and the found count. Section headers are added only while
 * the recents part is non-empty, so with no recents the others appear without a header.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

final class ShareListData {
    private ArrayList<NamedListItem> mFilteredList;
    /**
     * Counts entries, not section headers: for 2 recents and 3 others unfiltered, the list holds 7
     * items and this is 5.
     */
    private int mFoundItemsCount = 0;

    private final List<Entry> mRecents;
    private final List<Entry> mOthers;

    ShareListData(Context context, List<Entry> recents, List<Entry> others) {
        mRecents = recents;
        mOthers = others;
        mFilteredList = new ArrayList<>();
        createList(context, null);

    }

    void createList(Context c, String str) {
        boolean hasRecentsItems = !mRecents.isEmpty();

        mFilteredList = new ArrayList<>();
        mFoundItemsCount = 0;

        // With a search string, hasRecentsItems comes from the filtered recents, so a search
        // matching no recent also drops the others header.
        if (str != null) {
            List<Entry> recents = filterList(mRecents, str);
            hasRecentsItems = !recents.isEmpty();
            mountList(c, hasRecentsItems, recents, R.string.share_recents);
        } else {
            mountList(c, hasRecentsItems, mRecents, R.string.share_recents);
        }

        // The others part is skipped when empty, and under a search also when nothing in it
        // matches.
        if (!mOthers.isEmpty()) {
            if (str != null) {
                List<Entry> others = filterList(mOthers, str);
                if (!others.isEmpty()) {
                    mountList(c, hasRecentsItems, others, R.string.share_others);
                }
            } else {
                mountList(c, hasRecentsItems, mOthers, R.string.share_others);
            }
        }
    }

    private void mountList(Context c, boolean hasRecentsItems, List<Entry> entries, int sectionTitle) {
        if (hasRecentsItems) {
            mFilteredList.add(new Section(c.getString(sectionTitle)));
        }
        mFoundItemsCount += entries.size();
        mFilteredList.addAll(entries);

    }

    private List<Entry> filterList(List<Entry> list, String constraint) {
        List<Entry> tempList = new ArrayList<>();
        for (Entry item : list) {
            // A null name becomes empty and names are lowercased before normalizing, while the
            // constraint and the address are compared as given, so the address match is
            // case-sensitive.
            String name = StringUtils.getNormalizedString(item.getName() == null ? "" : item.getName().toLowerCase());
            if (name.contains(constraint) || item.getAddress().contains(constraint)) {
                tempList.add(item);
            }
        }
        return tempList;
    }

    ArrayList<NamedListItem> getFilteredList() {
        return mFilteredList;
    }

    int getFoundItemsCount() {
        return mFoundItemsCount;
    }

    boolean isEmpty() {
        return mFilteredList == null || mFilteredList.isEmpty();
    }

}
