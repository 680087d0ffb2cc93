/*
 * Checks Collapser.collapseList on items whose toString shows how many entries each survivor
 * absorbed, so one string comparison covers which entries remain, their order and every merge.
 */
package com.motorola.ptt.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rule MultipleTargetDialog relies on to list each PTT number of a contact once. */
public class CollapserTest {

    /** A number with its domain; entries without a domain never merge. */
    private static final class Item implements Collapser.Collapsible<Item> {
        final String number;
        final String domain;
        /**
         * Counts the item itself; collapseWith adds the other item's count, so a merged item
         * carries all earlier merges.
         */
        int merged = 1;

        Item(String number, String domain) {
            this.number = number;
            this.domain = domain;
        }

        @Override
        public boolean collapseWith(Item other) {
            merged += other.merged;
            return true;
        }

        @Override
        public boolean shouldCollapseWith(Item other) {
            return number.equals(other.number) && domain != null && domain.equals(other.domain);
        }

        @Override
        public String toString() {
            return number + "/" + domain + "x" + merged;
        }
    }

    @Test
    public void laterDuplicatesMergeIntoTheFirstAndOrderIsKept() {
        List<Item> list = new ArrayList<>(Arrays.asList(
                new Item("1*2*3", "a"), new Item("4*5*6", "a"), new Item("1*2*3", "a"),
                new Item("4*5*6", "b"), new Item("7*8*9", null), new Item("7*8*9", null),
                new Item("1*2*3", "a")));
        Collapser.collapseList(list);
        // The three 1*2*3/a entries end as one x3 in the first position, the same number under a
        // and b stays apart, and both null-domain entries stay.
        assertEquals("[1*2*3/ax3, 4*5*6/ax1, 4*5*6/bx1, 7*8*9/nullx1, 7*8*9/nullx1]", list.toString());
    }
}
