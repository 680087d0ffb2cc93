/*
 * Draws a button on a theme-colored oval and recomputes its padding at every layout so its content
 * sits in the upper part. The background is rebuilt on each focus change and whenever
 * setStrokeColor is called.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;

public class SemiCircleButton extends AppCompatButton {
    private int mStrokeColor = R.color.theme_color;

    public SemiCircleButton(Context context) {
        super(context);
        create();
    }

    public SemiCircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public SemiCircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create();
    }

    private void create() {
        setFocusable(true);
        setOnFocusChangeListener((view, hasFocus) -> refreshDrawable());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Resources resources = getResources();
        // The top padding is the extra height of the bar with a PTT button over the plain bar. The
        // bottom padding is half the measured height; for example, 101 px gives 50 px because of
        // integer division.
        int top_pad = (int) ((resources.getDimension(R.dimen.controlbar_with_ptt_button_height) -
                resources.getDimension(R.dimen.controlbar_height)));
        int bottom_pad = (int) ((float) (getMeasuredHeight() / 2));

        setPadding(0, top_pad, 0, bottom_pad);
    }

    private Drawable getBackgroundDrawable() {
        // A new oval is built on each call and is always filled with theme_color.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(ContextCompat.getColor(getContext(), R.color.theme_color));
        return shape;
    }

    public void refreshDrawable() {

        setBackgroundDrawable(getBackgroundDrawable());

    }

    /**
     * Stores the value and rebuilds the background.
     */
    protected void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        refreshDrawable();
    }

}
