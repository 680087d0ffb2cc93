/*
 * A list row with a fixed type and a changeable name. The type chooses how the adapter draws the
 * row, and equality goes mainly by name.
 */
package com.motorola.ptt.entry;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NamedListItem {

    public static final int LIST_ITEM = 0;
    public static final int LIST_SECTION = 1;
    public static final int LIST_RECENT = 2;
    private final int mItemType;
    protected String mName;

    NamedListItem(@ListItemType int itemType, String name) {
        mItemType = itemType;
        mName = name;
    }

    @ListItemType
    public int getItemType() {
        return mItemType;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Equal when both names are null and the types match, or when the names are equal. In the
     * second case the type is ignored, so a Section and an entry with the same name compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NamedListItem) {
            NamedListItem namedItem = (NamedListItem) obj;
            return ((namedItem.getItemType() == getItemType()
                    && namedItem.getName() == null
                    && getName() == null)
                    || (namedItem.getName() != null
                    && namedItem.getName().equals(getName())));
        } else {
            return false;
        }
    }

    /**
     * Checked only by tools at the source level; any int is still accepted at runtime.
     */
    @IntDef({LIST_ITEM, LIST_SECTION, LIST_RECENT})
    @Retention(RetentionPolicy.SOURCE)
    @interface ListItemType {
    }
}
