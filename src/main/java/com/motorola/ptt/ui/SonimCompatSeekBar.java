/*
 * A seek bar that drops drawable-state updates until its own constructor has finished running.
 * mInitialized stays false while the superclass constructor runs, because Java assigns it only
 * after super() returns.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public final class SonimCompatSeekBar extends AppCompatSeekBar {
    /**
     * Set to true as the last step of each constructor.
     */
    private boolean mInitialized;
    
    public SonimCompatSeekBar(Context context) {
        super(context);

        mInitialized = true;
    }

    public SonimCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mInitialized = true;
    }

    public SonimCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mInitialized = true;
    }

    // Ignore drawable state changes while the superclass constructor is still running.
    @Override
    public void drawableStateChanged() {
        if(mInitialized){
            super.drawableStateChanged();
        }
    }
}
