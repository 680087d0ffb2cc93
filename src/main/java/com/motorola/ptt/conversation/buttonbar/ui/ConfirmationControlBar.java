/*
 * Shows a text prompt with accept and cancel buttons and reports the choice through
 * ConfirmationControlBarListener. Each click calls the listener and marks the bar answered. If the
 * fragment is destroyed before either click, onIgnore is sent instead.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.motorola.ptt.R;

public class ConfirmationControlBar extends TextControlBar<ConfirmationControlBarListener> {

    private static final String ARGUMENT_DISMISSIBLE = "argument_dismissible";
    private ConstraintLayout mRootConstraintLayout;
    /**
     * Stays true until a button is clicked; onDestroy reads it to decide whether to report
     * onIgnore.
     */
    private boolean mNoAnswer = true;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_confirmation);
    }

    public static ConfirmationControlBar newInstance(int textId) {
        // Bars made through this overload are dismissible.
        return newInstance(textId, true);
    }

    public static ConfirmationControlBar newInstance(int textId, boolean dismissible) {
        Bundle args = new Bundle();
        args.putInt("text", textId);
        args.putBoolean(ARGUMENT_DISMISSIBLE, dismissible);
        ConfirmationControlBar fragment = new ConfirmationControlBar();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootConstraintLayout = view.findViewById(R.id.rootConstraintLayout);

        setRightButton(R.drawable.ic_confirmation_check, R.string.talkback_send_btn, v -> {
            mListener.onAccept();
            mNoAnswer = false;
        });

        setLeftButton(R.drawable.ic_confirmation_cancel, R.string.talkback_cancel_btn, v -> {
            mListener.onCancel();
            mNoAnswer = false;
        });

        // Focus starts on the accept button, so a confirm key press accepts.
        mRightButton.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNoAnswer && mListener != null) {
            mListener.onIgnore();
        }
    }

    @Override
    public boolean isDismissible() {
        // Without arguments the bar counts as not dismissible.
        return getArguments() != null ? getArguments().getBoolean(ARGUMENT_DISMISSIBLE) : false;
    }
}
