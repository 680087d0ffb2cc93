/*
 * Adds crowd behaviour to the shared content top bar: a button that switches between the member
 * list and the conversation, and controls enabled by whether the crowd is active. The active flag
 * and the list-visible flag survive recreation through saved state, and the list flag starts from
 * the newInstance argument. onCrowdUpdated takes crowd changes and also shows or hides the
 * attachment button by whether communication is restricted. A click on the member-list button
 * flips the local flag and icon first, then tells the listener to toggle the list.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.ViewUtilsKt;

public class CrowdTopBarFragment extends ContentTopBarFragment<CrowdTopBarListener> implements CapabilityManager.ISelfCapabilitiesChangedListener {
    private static final String CROWD_ACTIVE_PARAM = "CROWD_ACTIVE_PARAM";
    protected static final String MEMBERS_LIST_VISIBLE = "MEMBERS_LIST_VISIBLE";
    private boolean mCrowdActive;
    private ImageButton mMembersListButton;
    private boolean mMembersListVisible;
    /**
     * Starts true, so the attachment button shows until a crowd update says otherwise; it is not
     * saved, so after recreation it is true again until onCrowdUpdated runs.
     */
    private boolean mIsCommunicationNotRestricted = true;

    public static CrowdTopBarFragment newInstance(String address, boolean showMemberList) {
        Bundle bdl = new Bundle();
        bdl.putString("target_address", address);
        bdl.putBoolean(MEMBERS_LIST_VISIBLE, showMemberList);
        CrowdTopBarFragment topBarFragment = new CrowdTopBarFragment();
        topBarFragment.setArguments(bdl);
        return topBarFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // Saved state takes precedence over arguments, so a toggled list state survives
        // recreation; on first creation mCrowdActive stays false until onCrowdUpdated.
        if (savedInstanceState != null) {
            mCrowdActive = savedInstanceState.getBoolean(CROWD_ACTIVE_PARAM);
            mMembersListVisible = savedInstanceState.getBoolean(MEMBERS_LIST_VISIBLE);
        } else if (getArguments() != null) {
            mMembersListVisible = getArguments().getBoolean(MEMBERS_LIST_VISIBLE);
        }

        return ret;
    }

    /**
     * Attachment button and other controls are enabled only while the crowd is active.
     */
    protected void updateUiForCrowdActive(boolean updateLayout) {
        setButtonEnabled(mCrowdActive, mAttachmentButton, updateLayout);
        setControlsEnabled(mCrowdActive);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CROWD_ACTIVE_PARAM, mCrowdActive);
        outState.putBoolean(MEMBERS_LIST_VISIBLE, mMembersListVisible);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMembersListButton = view.findViewById(R.id.member_list_button);
        if (mAttachmentButton != null) {
            mAttachmentButton.setVisibility(ViewUtilsKt.toVisibility(mIsCommunicationNotRestricted));
        }
        if (mMembersListButton != null) {
            mMembersListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtilsKt.hideSoftInput(getActivity());
                    // Flips the flag and icon before notifying the listener, so the button already
                    // shows the new state.
                    updateMemberListButton(!mMembersListVisible);
                    mListener.onToggleMemberList();
                }
            });
            // Matches the icon and description to the restored or initial flag.
            updateMemberListButton(mMembersListVisible);
        }
    }

    @Override
    public void updateUiForDispatchCallState(final DispatchCall.State callingState) {
        super.updateUiForDispatchCallState(callingState);
        if (mMembersListButton != null) {
            // Runs after the base update, so the member-list button ends up enabled whatever the
            // call state.
            setButtonEnabled(true, mMembersListButton, true);
        }
    }

    @Override
    protected boolean canEnableButtons() {
        return mCrowdActive;
    }

    @Override
    public void updateUiForVnRecording(boolean recording) {
        super.updateUiForVnRecording(recording);
        // Same as for call state: the member-list button is enabled after the base recording
        // update.
        setButtonEnabled(true, mMembersListButton, true);
    }

    @Override
    protected int getButtonLayout() {
        return R.layout.view_crowd_top_buttons;
    }

    @Override
    protected void updateCapabilities() {
        // Crowd content capability comes from the self crowd-content flag, not the general one.
        mContentCapable = mCapabilityManager.isSelfCrowdContentCapable();
    }

    /**
     * Needs the button found in onViewCreated. While the list is visible the icon and description
     * point to the conversation; otherwise they point to the members.
     */
    public void updateMemberListButton(boolean listVisible) {
        mMembersListVisible = listVisible;
        if (listVisible) {
            mMembersListButton.setContentDescription(getString(R.string.talkback_group_bubbles_btn));
            mMembersListButton.setImageResource(R.drawable.ic_menu_show_conversation);
        } else {
            mMembersListButton.setContentDescription(getString(R.string.talkback_group_members_btn));
            mMembersListButton.setImageResource(R.drawable.ic_menu_show_members);
        }
    }

    public void onCrowdUpdated(Crowd crowd) {
        mCrowdActive = crowd.isActive();
        mIsCommunicationNotRestricted = !crowd.isCommunicationRestricted();
        // Without a view only the flags are stored; canEnableButtons still reports the new active
        // state.
        if (getView() != null) {
            updateUiForCrowdActive(true);
        }
        if (mAttachmentButton != null) {
            mAttachmentButton.setVisibility(ViewUtilsKt.toVisibility(mIsCommunicationNotRestricted));
        }
    }
}
