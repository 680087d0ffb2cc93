/*
 * Base view for centered control messages in a conversation: a message line and a time line on a
 * rounded, stroked bubble background. Each constructor inflates the layout and styles the
 * background. The base bind only sets the time, so subclasses call super.bind and then setText.
 * setText defers the message while the view has no width, and onLayout later reapplies the stored
 * resource and arguments through a posted runnable.
 */
package com.motorola.ptt.conversation.event.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.contactLoad.Contact;

@SuppressLint("ViewConstructor")
public abstract class ControlView extends EventView {

    private TextView mControlMessage;
    private TextView mControlTime;
    /**
     * Set by each constructor; getColor relies on it.
     */
    private Context mContext;

    /**
     * Resource id of a message still waiting for layout, with 0 meaning nothing is pending;
     * mFormatArgs holds its arguments.
     */
    private int mResId;
    private Object[] mFormatArgs;
    /**
     * Posted from onLayout. It applies the stored message only when one is pending, and setText
     * then clears the stored state.
     */
    private final Runnable mSetTextAction = new Runnable() {
        @Override
        public void run() {
            if (mResId > 0) {
                setText(mResId, mFormatArgs);
            }
        }
    };

    public ControlView(Context context) {
        super(context);
        mContext = context;
        onCreate();
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        onCreate();
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        onCreate();
    }

    @Override
    public void bind(ConversationAdapterData adapterData, ConversationListItem listItem,
                     Contact contact, RecordingInfo recordingInfo)
    {
        // The time comes from the newest event's timestamp; the message text is left to
        // subclasses.
        setTime(listItem.getNewestConversationEvent().getTimestamp());
    }

    private void onCreate() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_control, this);
        mControlMessage = findViewById(R.id.control_message);
        mControlTime = findViewById(R.id.control_time);
        setBubbleShapeAppearanceModelFor(findViewById(R.id.bubble_background));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Posting means the stored text is applied after this layout pass, when getWidth is no
        // longer 0; without a later layout change, a message deferred by setText would never be
        // shown.
        super.onLayout(changed, l, t, r, b);

        // If the layout of the view changed, then recalculate the text.
        if (changed && mResId != 0) {
            // We do it in a delayed action to make sure the view already has the width right.
            post(mSetTextAction);
        }
    }

    /**
     * Applies the message right away when the view has a width, and otherwise stores it. For
     * example, a setText call during bind before the first layout is stored, then applied by the
     * posted runnable once onLayout reports a change. A later call replaces any stored message.
     */
    protected void setText(int resId, Object... formatArgs) {
        // If the width of the view is not set yet, store it and use it later
        // when the view is laid out.
        if (getWidth() == 0) {
            mResId = resId;
            mFormatArgs = formatArgs;
            return;
        }

        // Once the message is there, just ignore the stored data.
        String text = getContext().getString(resId, formatArgs);
        mControlMessage.setText(text);
        mResId = 0;
        mFormatArgs = null;
    }

    private void setTime(Long timestamp) {
        String longMessageTime = DateUtils.formatDateTime(getContext(), timestamp, 1);
        mControlTime.setText(longMessageTime);
    }

    protected int getColor(int resource) {
        return ContextCompat.getColor(mContext, resource);
    }

    protected void setBubbleShapeAppearanceModelFor(final View bubbleLayout) {
        // The same dimension serves as both the corner radius and the inner padding of the bubble.
        float cornerSize = getResources()
                .getDimension(R.dimen.half_default_material_margin);
        int padding = (int) cornerSize;
        int strokeLargeWidth = 2;

        ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel.Builder()
                .setAllCorners(CornerFamily.ROUNDED, cornerSize)
                .build();

        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(shapeAppearanceModel);
        shapeDrawable.setPadding(padding, padding, padding, padding);
        shapeDrawable.setTint(getColor(R.color.background_neutral_bubble));
        // The border uses a fixed stroke width of 2 pixels.
        shapeDrawable.setStroke(strokeLargeWidth,
                getColor(R.color.bubble_item_shape_color));

        ViewCompat.setBackground(bubbleLayout,  shapeDrawable);
    }
}
