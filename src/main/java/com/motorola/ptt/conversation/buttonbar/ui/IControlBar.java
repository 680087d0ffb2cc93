/*
 * Control bar contract: a conversation dispatcher that accepts a listener of the bar's own type T.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import com.motorola.ptt.callmanager.IConversationDispatcher;

public interface IControlBar<T> extends IConversationDispatcher {
    /**
     * Sets control bar listener
     */
    void setControlBarListener(T controlBarListener);
}
