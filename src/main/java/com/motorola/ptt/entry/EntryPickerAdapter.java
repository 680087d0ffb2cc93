/*
 * Adapter that keeps an unfiltered copy of the loaded entries and rebuilds the visible base list
 * from it on every search. setData refreshes both lists, and clear empties both. filter matches a
 * trimmed, lower-cased, normalised query against entry names, and for Private and TalkGroup also
 * against raw addresses.
 */
package com.motorola.ptt.entry;

import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EntryPickerAdapter extends NamedItemAdapter<Entry> {
    private AddressType mAddressType;
    /**
     * Master copy of every loaded entry; the base list mEntries holds only the rows currently
     * shown.
     */
    private List<Entry> mEntriesFilter = new ArrayList<>();

    public EntryPickerAdapter(EntrySelectedListener listener) {
        super(listener, false);
    }

    public void setData(List<Entry> entries, AddressType addressType) {
        mAddressType = addressType;
        mEntriesFilter.clear();
        // A null list leaves the copy empty while the base setData still receives null.
        if (entries != null)
            mEntriesFilter.addAll(entries);
        super.setData(entries);
    }

    @Override
    public void clear() {
        if (mEntries != null)
            mEntriesFilter.clear();

        super.clear();
    }

    public void filter(String text) {
        // Does nothing while the base list is null.
        if (mEntries != null) {
            mEntries.clear();

            // Empty text restores every entry from the copy.
            if (text.isEmpty()) {
                mEntries.addAll(mEntriesFilter);
            } else {
                // Lower-cased, trimmed, then normalised like the names, so " Ann " becomes "ann"
                // and matches a name such as "Joanne".
                text = text.toLowerCase().trim();
                text = StringUtils.getNormalizedString(text);
                switch (mAddressType) {
                    case Private:
                    case TalkGroup:
                        for (Entry entry : mEntriesFilter) {
                            String resultName = StringUtils.getNormalizedString(entry.getName().toLowerCase());
                            // Addresses are matched as stored, with no lower-casing or
                            // normalisation; typing "12" finds any address containing "12".
                            String resultAddress = entry.getAddress();
                            if (resultName.contains(text) || resultAddress.contains(text))
                                mEntries.add(entry);
                        }
                        break;

                    case Crowd:
                        for (Entry entry : mEntriesFilter) {
                            String result = StringUtils.getNormalizedString(entry.getName().toLowerCase());
                            if (result.contains(text))
                                mEntries.add(entry);
                        }
                        break;

                    default:
                        break;
                }
            }

            notifyDataSetChanged();
        }
    }

    boolean entryIsEmpty() {
        // Checks the filtered list, so this is true when a search matched nothing.
        return mEntries.isEmpty();
    }
}
