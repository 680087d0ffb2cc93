/*
 * Text-only control bar that shows the crowd-inactive message, using the base listener type since
 * it has no buttons to report.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.os.Bundle;

import com.motorola.ptt.R;

public final class CrowdNotAvailableControlBar extends TextControlBar<ControlBarListener> {

    public static CrowdNotAvailableControlBar newInstance() {
        Bundle args = new Bundle();

        CrowdNotAvailableControlBar fragment = new CrowdNotAvailableControlBar();
        args.putInt("text", R.string.crowd_inactive);
        fragment.setArguments(args);
        return fragment;
    }
}
