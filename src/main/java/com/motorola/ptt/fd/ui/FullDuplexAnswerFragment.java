package com.motorola.ptt.fd.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ViewUtils;

public final class FullDuplexAnswerFragment extends
        AbstractFullDuplexControlFragment<FullDuplexAnswerListener> {

    private ImageButton mAnswerButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_full_duplex_answer, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAnswerButton = view.findViewById(R.id.answer_call_button);
        // Gives the answer button the initial focus so key navigation starts on it.
        mAnswerButton.requestFocus();
        mAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAnswerClicked();
            }
        });
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        // Enables or disables both buttons together.
        ViewUtils.setViewEnabledAnimated(enabled, mHangUpButton, mAnswerButton);
    }

    @Override
    protected void onHangUpClicked() {
        // A hang-up from this pane rejects an unanswered call, so it is logged as a rejection.
        OLog.customerKpi("FULL_DUPLEX_REJECT", Dispatch.Technology.OMICRON);
        super.onHangUpClicked();
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        boolean handled = false;

        // The call key answers the call here, where the base class would only consume it.
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            mListener.onAnswerClicked();
            handled = true;
        }

        return handled;
    }
}
