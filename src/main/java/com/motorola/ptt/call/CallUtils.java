/*
 * Looks up the display label for the stored record-PTT preference by pairing a resource array of
 * int values with a parallel array of labels, matched by index.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;

import com.motorola.ptt.R;

public final class CallUtils {
    /**
     * Default preference value.
     */
    public static final long RECORD_DEFAULT_VALUE = 0L;

    /**
     * Get preferred ptt label based on current preference.
     *
     * @param context used for reading resource and preferences
     * @return label
     */
    public static String getPreferredPttLabel(Context context) {
        LongSparseArray<String> preferedValues = new LongSparseArray<>();

        final int[] pttValues = context.getResources().getIntArray(
                R.array.preferences_record_ptt_values);
        final String[] pttLabels = context.getResources().getStringArray(
                R.array.preferences_record_ptt_labels);

        // Pairs by index, so the labels array needs at least as many entries as the values array
        // or this throws ArrayIndexOutOfBoundsException. A repeated value keeps the later label.
        for (int i = 0; i < pttValues.length; i++) {
            preferedValues.put(pttValues[i], pttLabels[i]);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long preferenceValue = sp.getLong("preference_record_ptt", RECORD_DEFAULT_VALUE);
        // An unset preference reads as RECORD_DEFAULT_VALUE (0). A stored value with no matching
        // entry returns null.
        return preferedValues.get(preferenceValue);
    }
}
