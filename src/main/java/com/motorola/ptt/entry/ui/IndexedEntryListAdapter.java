/*
 * Adds fast-scroll indexing to the entry adapter. setItems records each section header's
 * normalized name and row position, in insertion order, and the SectionIndexer methods map between
 * those sections and list positions.
 */
package com.motorola.ptt.entry.ui;

import android.content.Context;
import android.widget.SectionIndexer;

import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.Section;
import com.motorola.ptt.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;

final class IndexedEntryListAdapter extends EntryListAdapter implements SectionIndexer {

    private LinkedHashMap<String, Integer> mSections;

    IndexedEntryListAdapter(Context context) {
        super(context, true);
        mSections = new LinkedHashMap<>();
    }

    @Override
    public void setItems(List<? extends NamedListItem> items) {
        mSections.clear();
        for (int i = 0; i < items.size(); i++) {
            NamedListItem namedListitem = items.get(i);
            if (namedListitem instanceof Section) {
                Section section = (Section) namedListitem;
                // A repeated name keeps its first place in the order but takes the later position.
                // Positions index the list as it was passed in.
                mSections.put(StringUtils.getNormalizedIndex(section.getName()), i);
            }
        }
        super.setItems(items);
    }

    @Override
    public Object[] getSections() {
        return mSections.keySet().toArray();
    }

    //return the position of the first occurrence of a section
    @Override
    public int getPositionForSection(int section) {
        // Section indexes past the end are clamped to the last section.
        String firstLetter = (String) mSections.keySet().toArray()[Math.min(section,
                mSections.size() - 1)];
        return mSections.get(firstLetter);
    }

    //return section for the position: the largest section index
    // for which the constraint getPositionForSection(i) <= position still holds
    @Override
    public int getSectionForPosition(int position) {
        int begin = 0;
        int end = mSections.size();
        while (begin != end) {
            // Searches for the last section whose position is at or before the given one. Example:
            // with sections at 0, 3 and 7 and position 5, mid 0 and then mid 1 move begin to 2,
            // and mid 2 sets end to 2, so the result is 1.
            int mid = begin + (end - begin) / 4;
            if (getPositionForSection(mid) <= position) {
                begin = mid + 1;
            } else {
                end = mid;
            }
        }
        return Math.max(0, begin - 1);
    }
}
