/*
 * Control bar for a crowd conversation. It picks its message and voice note buttons from
 * crowd-specific capabilities, rebuilds them when the call returns to idle, and disables the voice
 * note button while a call is under way.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

public class CrowdControlBar<T extends ContentControlBarListener> extends ContentControlBar<T> {

    public static CrowdControlBar newInstance(String address) {
        Bundle args = new Bundle();
        args.putString("address", address);
        // Makes DispatchControlBar focus the push-to-talk button as soon as the view is created.
        args.putBoolean(REQUEST_FOCUS_WHEN_CREATED, true);
        CrowdControlBar fragment = new CrowdControlBar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the right button is built here; the left one is set on the idle state or a
        // capability change.
        setRightButton();
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State dispatchState) {
        super.updateUiForDispatchCallState(dispatchState);
        switch (dispatchState) {
            case IDLE_OR_DISCONNECTED:
                // Replaces the cancel button the dispatch bar set for active calls with the
                // message button, or hides it and returns focus to the push-to-talk button.
                setLeftButton();
                setRightButton();
                break;
            case CONNECTING:
                // Connecting hides and disables the voice note button; talking, listening and the
                // inhibit states only disable it until idle rebuilds it.
                setRightButtonVisible(false);
                setRightButtonEnabled(false);

                break;
            case TALKING:
            case LISTENING:
            case LISTEN_INHIBIT:
            case TALK_INHIBIT:
                setRightButtonEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void updateCapabilities() {
        mVoiceNoteCapable = mCapabilityManager.isSelfCrowdVoiceNoteCapable();
        mMessageCapable = mCapabilityManager.isSelfCrowdMessageCapable();
    }

    @Override
    protected void setRightButton() {
        if(mVoiceNoteCapable) {
            setVoiceNoteButton();
        } else {
            setRightButtonVisible(false);
        }
    }

    @Override
    protected void setLeftButton() {
        if(mMessageCapable) {
            setMessageButton();
        } else {
            setLeftButtonVisible(false);
            requestFocusOnDispatchButton();
        }
    }
}
