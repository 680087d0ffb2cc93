/*
 * Turns a dispatch technology code into its name, giving NDM or OMICRON for their ordinals and
 * UNKNOWN for any other value.
 */
package com.motorola.ptt.frameworks.dispatch;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/** Names of the dispatch technology codes (Dispatch.Technology ordinals) for the debug overlay. */
public final class DispatchManager {
    private DispatchManager() {
    }

    public static String dispatchTechnologyToString(int dispatchTechnology) {
        Dispatch.Technology[] all = Dispatch.Technology.values();
        // The two ordinals are checked before the array is indexed, so negative or too-large codes
        // never reach it.
        if (dispatchTechnology == Dispatch.Technology.NDM.ordinal()
                || dispatchTechnology == Dispatch.Technology.OMICRON.ordinal()) {
            return all[dispatchTechnology].name();
        }
        return Dispatch.Technology.UNKNOWN.name();
    }
}
