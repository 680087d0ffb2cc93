/*
 * Dispatch bar callbacks plus a request to join the talkgroup.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

public interface TalkgroupControlBarListener extends DispatchControlBarListener {
    void onRequestJoinGroup();
}
