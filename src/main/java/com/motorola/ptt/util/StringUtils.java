package com.motorola.ptt.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers for searching and indexing names (accents dropped so "José" matches "jose"),
 * note fields and the comma-separated member lists of crowds.
 */
public final class StringUtils {

    /**
     * NFD splits "é" into "e" plus a combining acute; removing the marks then leaves "e".
     */
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    private StringUtils() {
    }

    /** The text with its accents and other combining marks removed; null gives "". */
    public static String getNormalizedString(String text) {
        if (text == null) {
            return "";
        }
        return COMBINING_MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
    }

    /**
     * The list section a name falls under: its first letter without accents, upper-cased, or "#"
     * when the name is empty or does not start with a letter.
     */
    public static String getNormalizedIndex(String name) {
        // Trimmed before the check, so " ana" falls under "A" rather than "#".
        String normalized = getNormalizedString(name).trim();
        if (normalized.isEmpty() || !Character.isLetter(normalized.charAt(0))) {
            return "#";
        }
        return normalized.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /** The text trimmed, with each run of blanks and line breaks inside it made one space. */
    public static String getStringWithoutEmptySpaces(String text) {
        if (text == null) {
            return "";
        }
        return SPACES.matcher(text.trim()).replaceAll(" ");
    }

    /** "a, b,,c" gives [a, b, c]: items trimmed, empty ones left out; null gives an empty list. */
    public static List<String> cslToList(String csl) {
        List<String> list = new ArrayList<>();
        if (csl == null) {
            return list;
        }
        // split drops trailing empty items, and the empty check skips the others, so "" and ","
        // both give an empty list.
        for (String item : csl.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }
}
