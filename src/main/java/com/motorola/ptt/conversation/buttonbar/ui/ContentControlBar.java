/*
 * Adds message and voice note buttons and a draft indicator to the dispatch control bar, driven by
 * the device's own capabilities. The bar registers with CapabilityManager in onCreate and
 * unregisters in onDestroy. Each capability change reruns updateCapabilities and both button
 * setters, which subclasses implement. The draft view is shown only in the idle state and only
 * when ContentManager exists and reports a message draft for this bar's address.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;

public abstract class ContentControlBar<T extends ContentControlBarListener> extends
        DispatchControlBar<T> implements CapabilityManager.ISelfCapabilitiesChangedListener {

    private static final String TAG = "ContentControlBar";

    protected CapabilityManager mCapabilityManager;

    protected boolean mVoiceNoteCapable;
    protected boolean mMessageCapable;
    private View mDraftView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCapabilityManager = CapabilityManager.getInstance(getContext());
        mCapabilityManager.addSelfCapabilitiesChangedListener(this);
        // Flags are filled before the view exists, so they are ready when subclasses build buttons
        // in onViewCreated.
        updateCapabilities();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDraftView = view.findViewById(R.id.draft_view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCapabilityManager.removeSelfCapabilitiesChangedListener(this);
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State dispatchState) {
        // The dispatch bar runs first and shows the cancel button in active states; subclasses
        // overriding this method then replace buttons after this returns.
        super.updateUiForDispatchCallState(dispatchState);
        if (dispatchState == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            ContentManager contentManager = ContentManager.getInstance();
            mDraftView.setVisibility((contentManager != null && contentManager.hasMessageDraft(mAddress)) ? View.VISIBLE : View.GONE);
        } else {
            mDraftView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelfCapabilitiesChanged() {
        updateCapabilities();
        setRightButton();
        setLeftButton();
    }

    /**
     * Refreshes mVoiceNoteCapable and mMessageCapable from the subclass's own capability checks.
     */
    protected abstract void updateCapabilities();
    protected abstract void setRightButton();
    protected abstract void setLeftButton();

    protected void setMessageButton() {
        setLeftButton(R.drawable.ic_buttom_bar_message, R.string.talkback_message_btn,
                v -> mListener.onMessageClicked());
    }

    protected void setVoiceNoteButton() {
        setRightButton(R.drawable.ic_button_bar_mic, R.string.talkback_vn_btn, v -> {
            AnalyticsWrapper.logVoiceNoteClick(AnalyticsWrapper.VoiceNoteClick.SINGLE);
            mListener.onVoiceNoteClicked();
        }, v -> {
            AnalyticsWrapper.logVoiceNoteClick(AnalyticsWrapper.VoiceNoteClick.LONG);
            return true;
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
