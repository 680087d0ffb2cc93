package com.motorola.ptt.settings.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * One option row of the chooser screens: a radio button followed by the option's text
 * (android:text). Tapping the row checks the button. Selection is handled by the screens
 * themselves, which keep only one row checked.
 */
public class TextualRadioButton extends LinearLayout {
    private final AppCompatRadioButton mRadioButton;
    private CompoundButton.OnCheckedChangeListener mListener;

    public TextualRadioButton(Context context) {
        this(context, null);
    }

    public TextualRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);

        mRadioButton = new AppCompatRadioButton(context);
        TextView textView = new TextView(context);
        // These paddings are raw pixels, not dp, so the row's spacing changes with screen density.
        textView.setPadding(16, 24, 16, 24);
        addView(mRadioButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the text take the rest of the row after the button.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // Only android:text is read from the XML. Without it the text stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        textView.setText(a.getText(0));
        a.recycle();

        // A tap only ever checks and never unchecks. Clearing the other rows is up to the screens.
        setOnClickListener(v -> mRadioButton.setChecked(true));
    }

    /**
     * A listener set directly on this button is replaced by mListener on the next setRawChecked.
     */
    public CompoundButton getCompoundButton() {
        return mRadioButton;
    }

    /** Checks or unchecks the button; the listener is told of the change. */
    public void setChecked(boolean checked) {
        mRadioButton.setChecked(checked);
    }

    /** Checks or unchecks the button without telling the listener, e.g. to show a stored choice. */
    public void setRawChecked(boolean checked) {
        // The listener comes back from mListener, so it has to be set through this class, not on
        // getCompoundButton().
        mRadioButton.setOnCheckedChangeListener(null);
        mRadioButton.setChecked(checked);
        mRadioButton.setOnCheckedChangeListener(mListener);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
        mRadioButton.setOnCheckedChangeListener(listener);
    }
}
