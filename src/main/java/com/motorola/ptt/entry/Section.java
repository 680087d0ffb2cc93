/*
 * A header row that has a name but no entry data.
 */
package com.motorola.ptt.entry;

public final class Section extends NamedListItem {
    public Section(String name) {
        super(NamedListItem.LIST_SECTION, name);
    }
}
