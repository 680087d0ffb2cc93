/*
 * Callbacks an entry list uses to report the selection or click of an entry.
 */
package com.motorola.ptt.entry;

public interface EntrySelectedListener {
    void onEntrySelected(Entry entry);
    void onEntryClicked(Entry entry);
}
