/*
 * Dispatch bar for a talkgroup whose right button asks the listener to join the group. The join
 * button is enabled only while the stored talkgroup address differs from this bar's address, and
 * it is checked again on view creation and on every call-state change.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.View;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;

public class TalkgroupControlBar
        extends DispatchControlBar<TalkgroupControlBarListener> {
    public static TalkgroupControlBar newInstance(String address, boolean requestFocusOnCreate) {
        Bundle args = new Bundle();
        args.putString("address", address);
        args.putBoolean("requestFocusOnCreate", requestFocusOnCreate);
        TalkgroupControlBar talkGroupControlBar = new TalkgroupControlBar();
        talkGroupControlBar.setArguments(args);
        return talkGroupControlBar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setJoinButton();
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);

        updateJoinButton();

        // Hide left button and request focus on dispatch button when returning to idle state
        if (state == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            setLeftButtonVisible(false);
            requestFocusOnDispatchButton();
        }
    }

    private void setJoinButton() {
        setRightButton(R.drawable.ic_action_tlkgroup_join,
                R.string.talkback_join_tg_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener set, the click does nothing.
                        if (mListener != null) {
                            mListener.onRequestJoinGroup();
                        }
                    }
                });
        updateJoinButton();
    }

    public void updateJoinButton() {
        // Skipped while there is no view, so calls before onViewCreated or after the view is
        // destroyed change nothing. Equal addresses mean this group is already joined, so the
        // button is disabled.
        if (getView() != null) {
            boolean canJoin = !PttUtils.getTalkGroupAddress(getContext()).equals(mAddress);
            setRightButtonEnabled(canJoin);
        }
    }
}
