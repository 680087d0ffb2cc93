/*
 * Two callbacks through which call-state and voice-note recording changes reach both controllers
 * and containers.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

public interface IConversationDispatcher {

    void updateUiForDispatchCallState(DispatchCall.State callState);

    void updateUiForVnRecording(boolean isRecording);
}
