/*
 * Adds to the top bar callbacks the member-list toggle fired by the crowd top bar.
 */
package com.motorola.ptt.conversation.crowd.ui;

import com.motorola.ptt.conversation.ui.ContentTopBarListener;

public interface CrowdTopBarListener extends ContentTopBarListener {
    void onToggleMemberList();
}
