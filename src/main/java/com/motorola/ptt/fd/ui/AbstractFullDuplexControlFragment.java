/*
 * Base for the panes that control a full-duplex call. It wires the shared hang-up button to a
 * listener that the hosting screen sets, and lets each subclass enable or disable its own buttons.
 * The listener must be set before any click arrives, because clicks go straight to it.
 */
package com.motorola.ptt.fd.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;

public abstract class AbstractFullDuplexControlFragment<T extends FullDuplexControlListener> extends
        Fragment {
    T mListener;

    ImageButton mHangUpButton;

    protected abstract void setButtonsEnabled(boolean enabled);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHangUpButton = view.findViewById(R.id.hangup_call_button);
        mHangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHangUpClicked();
            }
        });
    }

    protected void onHangUpClicked() {
        mListener.onHangUpClicked();
    }

    public void setFullDuplexControlListener(T listener) {
        mListener = listener;
    }

    /**
     * Consumes the call key without acting on it, so the host treats it as handled; subclasses can
     * override this to give the key an action.
     */
    public boolean onKeyDown(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CALL;
    }
}
