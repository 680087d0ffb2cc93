/*
 * Receives attachment button taps forwarded by ContentTopBarFragment.
 */
package com.motorola.ptt.conversation.ui;

public interface ContentTopBarListener {
    void onAttachmentButtonClicked();
}
