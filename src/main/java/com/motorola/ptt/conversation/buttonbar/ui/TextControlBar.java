/*
 * A two-button bar that inflates a layout with a text line and fills it from a string resource id
 * passed in the fragment arguments.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.ptt.R;

public abstract class TextControlBar<T extends ControlBarListener> extends TwoButtonsControlBar<T> {

    /**
     * Argument key for the string resource id shown in the bar.
     */
    protected static final String ARGUMENT_TEXT = "text";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_with_text);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView text = view.findViewById(R.id.control_bar_text);

        if (getArguments() != null) {
            // A missing key reads as 0, which leaves the layout's own text unchanged.
            int resId = getArguments().getInt(ARGUMENT_TEXT, 0);
            if (resId != 0) {
                text.setText(resId);
            }
        }
    }

}
