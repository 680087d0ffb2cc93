/*
 * Pins StringUtils behaviour by example: accent stripping with null read as empty, the
 * one-character section index, whitespace collapsing, and comma-list splitting.
 */
package com.motorola.ptt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Name normalising for list search and section index, note cleaning, crowd member lists. */
public class StringUtilsTest {

    @Test
    public void namesLoseTheirAccentsForSearchAndIndex() {
        assertEquals("Jose Cagri Angstrom", StringUtils.getNormalizedString("José Çağri Ångström"));
        assertEquals("", StringUtils.getNormalizedString(null));
        // The index takes the first letter, stripped of its accent and upper-cased.
        assertEquals("E", StringUtils.getNormalizedIndex("émile"));
        // Input that does not begin with a letter, or is empty, falls under #.
        assertEquals("#", StringUtils.getNormalizedIndex("100*200*3"));
        assertEquals("#", StringUtils.getNormalizedIndex(""));
    }

    @Test
    public void notesAndMemberListsAreCleaned() {
        assertEquals("late bus again", StringUtils.getStringWithoutEmptySpaces("  late \n bus\t\tagain "));
        // Spaces after commas are trimmed, and the empty pieces left by the trailing commas are
        // dropped.
        assertEquals(Arrays.asList("100*200*3", "100*200*4"), StringUtils.cslToList("100*200*3, 100*200*4,,"));
        assertTrue(StringUtils.cslToList(null).isEmpty());
        assertEquals(Collections.singletonList("a"), StringUtils.cslToList("a"));
    }
}
