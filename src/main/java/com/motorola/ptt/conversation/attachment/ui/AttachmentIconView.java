/*
 * Compound view that inflates an icon-plus-label layout into itself and makes itself clickable and
 * focusable. When built from XML it takes the label text, content description, icon drawable and a
 * tinted icon background from styled attributes. When built in code it hides the label.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;

public final class AttachmentIconView extends LinearLayout {

    public AttachmentIconView(Context context) {
        super(context);
        init(context, null);
    }

    public AttachmentIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AttachmentIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_attachment_icon, this);
        setClickable(true);
        setFocusable(true);
        TextView label = findViewById(R.id.attachment_label);
        ImageView icon = findViewById(R.id.attachment_icon);
        if (attrs != null) {
            TypedArray aArray = context.obtainStyledAttributes(attrs, R
                    .styleable.AttachmentIconView);
            // Attributes are read by position in the AttachmentIconView styleable: 2 is the label,
            // 0 the background color and 1 the icon. Reordering that declaration changes what each
            // index reads.
            String attachmentLabel = aArray.getString(2);
            label.setText(attachmentLabel);
            setContentDescription(attachmentLabel);

            // Set the icon & the tinted color of the background
            int backgroundColor = aArray.getColor(0,
                    ContextCompat.getColor(context, R.color.theme_color));

            icon.setImageDrawable(aArray.getDrawable(1));
            //noinspection ConstantConditions
            icon.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);

            // The TypedArray must be recycled after the last read, and no reads may follow this
            // line.
            aArray.recycle();
        } else {
            label.setVisibility(View.GONE);
        }
    }

}
