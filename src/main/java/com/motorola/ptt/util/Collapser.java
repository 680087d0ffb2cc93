package com.motorola.ptt.util;

import java.util.List;

/**
 * Merges duplicate entries of a list in place, such as the same phone number listed twice for a
 * contact.
 */
public final class Collapser {

    /** An entry that can tell whether another one duplicates it and absorb it. */
    public interface Collapsible<T> {
        /** Absorbs the other entry into this one; returns whether it did. */
        boolean collapseWith(T other);

        boolean shouldCollapseWith(T other);
    }

    private Collapser() {
    }

    /**
     * Each entry absorbs the later entries that duplicate it, which then leave the list; the first
     * of a group keeps its place, so the order of the kept entries is unchanged.
     */
    public static <T extends Collapsible<T>> void collapseList(List<T> list) {
        // The size is read again on each pass because entries are removed. With n entries there
        // are up to n*(n-1)/2 comparisons.
        for (int i = 0; i < list.size(); i++) {
            T kept = list.get(i);
            // j does not advance after a removal, because the next entry has moved into j.
            for (int j = i + 1; j < list.size(); ) {
                T other = list.get(j);
                // For example, [a, b, a2] where a2 duplicates a gives [a, b], with a holding a2.
                // If collapseWith returns false, the entry stays.
                if (kept.shouldCollapseWith(other) && kept.collapseWith(other)) {
                    list.remove(j);
                } else {
                    j++;
                }
            }
        }
    }
}
