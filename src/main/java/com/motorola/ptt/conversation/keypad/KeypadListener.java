package com.motorola.ptt.conversation.keypad;

import com.motorola.ptt.analytics.EventSource;

/**
 * Receives keypad edits from KeypadFragment. It is called on every text change except the
 * hidden-settings and logging unlock codes.
 */
public interface KeypadListener {
    /**
     * Number was changed by keypad typing. A valid ptt address is passed already translated to a dispatch address.
     */
    void onNumberChanged(String num, EventSource.AddressTypeSource addressType);
}
