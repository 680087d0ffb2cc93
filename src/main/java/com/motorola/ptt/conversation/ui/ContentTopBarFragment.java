/*
 * Base top bar for conversation screens that adds an attachment button and a popup attachment
 * picker. A capability listener is registered from onCreate to onDestroy, and the subclass's
 * updateCapabilities is expected to set mContentCapable, which controls whether the button shows.
 * Clicks go to mListener, so setListener must be called before the button can be tapped. The
 * picker is tracked by a fragment tag: it is re-anchored after view recreation and dismissed when
 * a dispatch call is active or starts connecting.
 */
package com.motorola.ptt.conversation.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.attachment.ui.AttachmentFragment;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;

public abstract class ContentTopBarFragment<T extends ContentTopBarListener> extends TopBarFragment implements
        CapabilityManager.ISelfCapabilitiesChangedListener {
    private static final String ATTACHMENT_FRAGMENT = "ATTACHMENT_FRAGMENT";

    /**
     * Read by refreshAttachmentButton: false hides the attachment button.
     */
    protected boolean mContentCapable;

    protected T mListener;
    protected CapabilityManager mCapabilityManager;
    protected ImageButton mAttachmentButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCapabilityManager = CapabilityManager.getInstance(getContext());
        mCapabilityManager.addSelfCapabilitiesChangedListener(this);
        // Runs before the view exists; refreshAttachmentButton in onViewCreated applies the result
        // to the button.
        updateCapabilities();
    }

    @Override
    public void onResume() {
        super.onResume();

        DispatchCall.State state = PttUtils.getCallState(mAddress);

        // An active call on resume closes any open attachment picker.
        if (state != DispatchCall.State.IDLE_OR_DISCONNECTED) {
            dismissAttachmentFragment();
        }
    }

    @Override
    @CallSuper
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAttachmentButton = view.findViewById(R.id.attach_button);

        if (mAttachmentButton != null) {
            mAttachmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAttachmentButtonClicked();
                }
            });
            refreshAttachmentButton();
        }

        if (getFragmentManager() != null) {
            final AttachmentFragment attachmentFragment = (AttachmentFragment) getFragmentManager()
                    .findFragmentByTag(ATTACHMENT_FRAGMENT);

            if (attachmentFragment != null) {
                // Re-anchor the existing attachment fragment to the new view; dismiss it if posting fails.
                if (!view.post(new Runnable() {
                    @Override
                    public void run() {
                        attachmentFragment.setAnchorView(view);
                    }
                })) {
                    attachmentFragment.dismiss();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCapabilityManager.removeSelfCapabilitiesChangedListener(this);
    }

    @Override
    public void updateUiForDispatchCallState(final DispatchCall.State state) {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Switches to the UI thread, since call-state updates may arrive on another thread.
        activity.runOnUiThread(() -> {
            super.updateUiForDispatchCallState(state);

            if (state == DispatchCall.State.CONNECTING) {
                dismissAttachmentFragment();
            }
        });
    }

    @Override
    public void updateUiForVnRecording(boolean recording) {
        super.updateUiForVnRecording(recording);

        boolean enabled = !recording;
        // The attachment button is disabled while a voice note is recording and enabled again
        // afterwards.
        setButtonEnabled(enabled, mAttachmentButton, true);
    }

    protected abstract void updateCapabilities();

    /**
     * Only opens while the fragment is resumed, anchored to this fragment's root view under the
     * shared tag.
     */
    public void showAttachmentFragment() {
        if (getFragmentManager() != null && isResumed()) {
            AttachmentFragment attachmentFragment = AttachmentFragment.newInstance(mAddress);
            attachmentFragment.setAnchorView(getView());
            attachmentFragment.show(getFragmentManager(), ATTACHMENT_FRAGMENT);
        }
    }

    private void dismissAttachmentFragment() {
        if (getFragmentManager() != null) {
            AttachmentFragment attachmentFragment = (AttachmentFragment) getFragmentManager()
                    .findFragmentByTag(ATTACHMENT_FRAGMENT);

            // Does nothing unless the fragment is resumed.
            if (attachmentFragment != null && isResumed()) {
                attachmentFragment.dismiss();
            }
        }
    }

    @Override
    public void onSelfCapabilitiesChanged() {
        updateCapabilities();
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The capability callback may arrive off the UI thread, so only the view change is posted
        // to it.
        activity.runOnUiThread(this::refreshAttachmentButton);
    }

    private void refreshAttachmentButton() {
        if (mAttachmentButton == null) {
            return;
        }
        if (!mContentCapable) {
            mAttachmentButton.setVisibility(View.GONE);
        } else {
            mAttachmentButton.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(T listener) {
        mListener = listener;
    }

}
