/*
 * Top bar fragment for push-to-talk conversations that supplies ContentTopBarFragment with its
 * button layout and its content capability check.
 */
package com.motorola.ptt.conversation;

import android.os.Bundle;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;

public final class PttTopBarFragment extends ContentTopBarFragment {

    /**
     * The address goes into the fragment arguments under target_address, so it is kept when the
     * fragment is recreated.
     */
    public static PttTopBarFragment newInstance(String address) {
        Bundle args = new Bundle();
        args.putString("target_address", address);

        PttTopBarFragment fragment = new PttTopBarFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void updateCapabilities() {
        // Capability depends only on this device's own content support, not on the target address.
        mContentCapable = mCapabilityManager.isSelfContentCapable();
    }

    @Override
    protected int getButtonLayout() {
        return R.layout.view_ptt_top_buttons;
    }

}
