/*
 * Base fragment for a bar with a left and a right image button, typed by the listener its
 * subclasses call back into. The conversation address arrives in the fragment arguments and
 * survives recreation through saved state under one key. Subclasses inflate their layout through
 * createView. Once this class's onViewCreated has found both buttons, they configure them with
 * setLeftButton and setRightButton. Each start refreshes the bar from the dispatch call state for
 * the address, or resets it to idle when there is no address.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

public abstract class TwoButtonsControlBar<T extends ControlBarListener>
        extends Fragment
        implements IControlBar<T> {

    protected static final String ADDRESS = "address";

    protected ImageButton mLeftButton;

    protected ImageButton mRightButton;

    protected T mListener;

    protected String mAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so an address restored after recreation is used; if
        // both are absent mAddress stays null.
        if (savedInstanceState != null) {
            mAddress = savedInstanceState.getString(ADDRESS);
        } else if (getArguments() != null) {
            mAddress = getArguments().getString(ADDRESS);
        }
    }

    /**
     * Returns the view unattached, leaving it to the fragment manager to add.
     */
    protected View createView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every subclass layout needs both ids; the button helpers below use these fields, so they
        // only work after this call.
        mLeftButton = view.findViewById(R.id.left_button);
        mRightButton = view.findViewById(R.id.right_button);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no address there is no call to look up, so the bar is forced into the idle state
        // instead.
        if (mAddress != null) {
            DispatchCall.State callState = PttUtils.getCallState(mAddress);
            updateUiForDispatchCallState(callState);
        } else {
            cancelListeningMode();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ADDRESS, mAddress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setControlBarListener(T listener) {
        mListener = listener;
    }

    /**
     * Empty here, so the refresh in onStart and cancelListeningMode only has an effect where a
     * subclass overrides it.
     */
    @Override
    public void updateUiForDispatchCallState(DispatchCall.State callState) {
        //Do not Implement on this class
    }

    @Override
    public void updateUiForVnRecording(boolean isAvailable) {
        //Do not Implement on this class
    }

    protected void setLeftButtonVisible(boolean isEnabled) {
        mLeftButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    protected void setLeftButtonEnabled(boolean isEnabled) {
        ViewUtils.setViewEnabledAnimated(isEnabled, mLeftButton);
    }

    protected void setRightButtonEnabled(boolean isEnabled) {
        ViewUtils.setViewEnabledAnimated(isEnabled, mRightButton);
    }

    protected void setRightButtonVisible(boolean isEnabled) {
        mRightButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Always shows and enables the button after setting it, so one hidden earlier reappears;
     * getString requires an attached fragment.
     */
    protected void setLeftButton(
            int resId, int contentDescriptionId, View.OnClickListener listener) {
        mLeftButton.setImageResource(resId);
        mLeftButton.setContentDescription(getString(contentDescriptionId));
        mLeftButton.setOnClickListener(listener);
        setLeftButtonVisible(true);
        setLeftButtonEnabled(true);
    }

    protected void setRightButton(int resId,
                               int contentDescriptionId,
                               View.OnClickListener listener) {
        mRightButton.setImageResource(resId);
        mRightButton.setContentDescription(getString(contentDescriptionId));
        mRightButton.setOnClickListener(listener);
        setRightButtonVisible(true);
        setRightButtonEnabled(true);
    }

    protected void setRightButton(int resId,
                               int contentDescriptionId,
                               View.OnClickListener listenerSingle,
                               View.OnLongClickListener listenerLong) {
        // Sets the click handler through the three-argument overload first, then adds the
        // long-press handler on top.
        setRightButton(resId, contentDescriptionId, listenerSingle);
        mRightButton.setOnLongClickListener(listenerLong);
    }

    public void cancelListeningMode() {
        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
    }

    public boolean isDismissible() {
        return true;
    }
}
