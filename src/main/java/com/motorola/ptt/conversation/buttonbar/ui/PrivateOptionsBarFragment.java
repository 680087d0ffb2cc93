/*
 * Shows a floating dialog that fans a column of round buttons up from an anchor view: a cancel
 * button always, plus a voice note button when the user's own capabilities allow it. onCreateView
 * builds the buttons and a thin connector line. onStart or setAnchorView then places the window so
 * its bottom lines up with the anchor's bottom and runs the open animation. Leaving by cancel
 * button, back, touch outside or PTT key goes through close(), which animates the buttons down,
 * dismisses when that animation ends, and reports Closing then Closed. The bar listener is called
 * directly on clicks and animation ends, so setBarListener has to be called before the dialog is
 * shown.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PrivateOptionsBarFragment extends DialogFragment {
    /**
     * Buttons in the order they were added; index 0 is the cancel button, which stays at the
     * bottom while later ones are lifted above it.
     */
    private List<ImageButton> mButtonsList;
    private PrivateControlBarListener mListener;
    /**
     * The current open or close animation, kept so that a new one can start from the value where
     * this one stopped.
     */
    private ValueAnimator mAnimator;
    private View mAnchorView;
    private View mConnectorView;
    private OnDismissListener mOnDismissListener;

    public interface OnDismissListener {
        void onDismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mButtonsList = new ArrayList<>();
        setStyle(STYLE_NO_FRAME, R.style.PrivateConversationOptionsDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built in code; RelativeLayout lets every button align to the parent bottom
        // and then be lifted by its bottom margin.
        RelativeLayout layout = new RelativeLayout(getContext());

        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final CapabilityManager capabilityManager = CapabilityManager.getInstance(MainApp.getInstance());
        addButton(layout, R.drawable.ic_minus,
                R.string.talkback_cancel_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });
        // The cancel button gets focus first, so key navigation starts at the bottom of the
        // column.
        mButtonsList.get(0).requestFocus();
        if (capabilityManager.isSelfVoiceNoteCapable()) {
            addButton(layout,
                    R.drawable.button_voicenote,
                    R.string.talkback_vn_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The close animation starts before the listener hears that voice note
                            // was chosen.
                            close();
                            mListener.onVoiceNoteClicked();
                        }
                    });
        }

        // A 1 dp vertical line behind the buttons; its height starts at 0 and grows with the open
        // animation. Inserting it at child index 0 draws it beneath every button.
        mConnectorView = new View(getContext());
        mConnectorView.setBackgroundColor(Color.DKGRAY);
        if (getActivity() != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) ViewUtils.getPixelsFromDp(getActivity(), 1),
                    0);
            params.bottomMargin = (int) ViewUtils.getPixelsFromDp(getActivity(), 10);
            params.topMargin = (int) ViewUtils.getPixelsFromDp(getActivity(), 10);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mConnectorView.setLayoutParams(params);
            mConnectorView.setFocusable(false);
            layout.addView(mConnectorView, 0);
        }

        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog's cancel, such as from the back key, and outside touches go to close(), so
        // leaving is always animated rather than immediate.
        Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()), getTheme()) {
            @Override
            public void cancel() {
                close();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // ACTION_OUTSIDE arrives only because setDialogPosition sets
                // FLAG_WATCH_OUTSIDE_TOUCH.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    close();
                }
                return super.onTouchEvent(event);
            }
        };
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (getActivity() != null) {
                    // A push-to-talk key is passed on to the activity so talking still starts
                    // while the menu is open, and the menu closes. Any other key returns false and
                    // gets the dialog's default handling.
                    if (PttUtils.isPttKeycode(keyCode, getActivity())) {
                        getActivity().onKeyDown(keyCode, event);
                        close();
                        handled = true;
                    }
                }

                return handled;
            }
        });
        return dialog;
    }

    /**
     * May be called before or after the dialog exists; when it does not exist yet, onStart does
     * the positioning.
     */
    public void setAnchorView(View view) {
        mAnchorView = view;
        if (getDialog() != null) {
            setDialogPosition();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start positions the window again and replays the open animation.
        if (mAnchorView != null) {
            setDialogPosition();
        }
    }

    void setBarListener(PrivateControlBarListener listener) {
        mListener = listener;
    }

    private void setDialogPosition() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            int[] dialogLocation = new int[2];
            mAnchorView.getLocationOnScreen(dialogLocation);
            int dialogX = dialogLocation[0];
            int dialogY = dialogLocation[1];

            Window window = getDialog().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            // Not touch modal lets touches outside the window reach the windows behind it; watch
            // outside still delivers ACTION_OUTSIDE to this window, which closes the menu.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

            // The height is the fully fanned-out column height rather than the measured content,
            // so the window already has room for the open buttons.
            int height = measureHeight();
            window.getDecorView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.setLayout(window.getDecorView().getMeasuredWidth(), height);

            // With TOP|START gravity, x and y are offsets from the screen's top-left corner. For
            // example, an anchor at y 1500 with height 48 and a column of 120 gives y 1428, so the
            // window bottom sits at 1548, the anchor's bottom.
            window.setGravity(Gravity.TOP | Gravity.START);

            layoutParams.x = dialogX;
            layoutParams.y = dialogY - height + mAnchorView.getMeasuredHeight();

            window.setAttributes(layoutParams);

            setButtonsPositionAnimated(false);

        }
    }

    @SuppressWarnings("Range")
    private int measureHeight() {
        int controlBarActionButtonSize =
                (int) getResources().getDimension(R.dimen.controlbar_action_button_size);
        return (mButtonsList.size() * controlBarActionButtonSize) + ((mButtonsList.size() - 1)
                * (controlBarActionButtonSize / 2));
    }

    /**
     * Animates a value from 0, collapsed, to 1, open, or back to 0 when animateOut is set. Does
     * nothing once the fragment is no longer added.
     */
    private void setButtonsPositionAnimated(final boolean animateOut) {
        if (isAdded()) {
            float startValue = 0f, endValue = animateOut ? 0f : 1f;
            long duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
            // A previous animator supplies the start value, and the duration is cut by the part
            // already played: 200 ms with a fraction of 0.25 played leaves 150 ms. If it is still
            // running, cancel() runs its end listener, so its status is reported, and an out
            // animation dismisses, before the new one starts.
            if (mAnimator != null) {
                startValue = (float) mAnimator.getAnimatedValue();
                if (mAnimator.getAnimatedFraction() < 1) {
                    duration -= duration * mAnimator.getAnimatedFraction();
                }
                mAnimator.cancel();
            } else if (animateOut) {
                // With no earlier animation, closing starts from fully open.
                startValue = 1f;
            }

            mAnimator = ValueAnimator.ofFloat(startValue, endValue);
            mAnimator.setDuration(duration);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (isAdded()) {
                        float value = (float) valueAnimator.getAnimatedValue();
                        // The loop stops at index 1, so button 0 keeps a zero margin. Button i is
                        // lifted by 1.5 * size * i scaled by the value; with size 48, button 1
                        // reaches 72 px when fully open and 36 px halfway.
                        for (int i = mButtonsList.size() - 1; i > 0; i--) {
                            ImageButton btn = mButtonsList.get(i);
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams) btn.getLayoutParams();
                            int controlBarButtonSize = (int) getResources().getDimension(R.dimen.controlbar_action_button_size);
                            layoutParams.bottomMargin = (controlBarButtonSize + (controlBarButtonSize / 2)) * i;
                            layoutParams.bottomMargin *= value;
                            btn.setLayoutParams(layoutParams);
                        }

                        ViewGroup.LayoutParams layoutParams = mConnectorView.getLayoutParams();
                        // The connector grows in step with the buttons, reaching the full column
                        // height at value 1.
                        layoutParams.height = (int) (value * measureHeight());
                        mConnectorView.setLayoutParams(layoutParams);
                    }
                }
            });
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The dialog is dismissed only after animating out; then Closed or Opened is
                    // reported to match the direction.
                    if (getDialog() != null) {
                        if (animateOut) {
                            getDialog().dismiss();
                        }
                    }
                    mListener.optionsMenuStatusChanged(animateOut ?
                            PrivateControlBarListener.OptionsMenuStatus.Closed :
                            PrivateControlBarListener.OptionsMenuStatus.Opened);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mAnimator.start();
        }
    }

    private void addButton(RelativeLayout layout, @DrawableRes int drawableRes,
            @StringRes int contentDescription, View.OnClickListener onClickListener) {
        // Each button is a square of controlbar_action_button_size aligned to the parent bottom.
        // Layout index 0 draws it beneath earlier views, while the list records creation order for
        // the animation.
        int buttonInsets = (int) getResources().getDimension(R.dimen.controlbar_button_padding);

        ImageButton btn = new ImageButton(getContext());
        btn.setImageResource(drawableRes);
        btn.setContentDescription(getString(contentDescription));
        btn.setOnClickListener(onClickListener);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setBackgroundResource(R.drawable.highlight_circle_background);
        btn.setPadding(buttonInsets, buttonInsets, buttonInsets, buttonInsets);

        int controlBarActionButtonSize =
                (int) getResources().getDimension(R.dimen.controlbar_action_button_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                controlBarActionButtonSize, controlBarActionButtonSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        btn.setLayoutParams(params);
        layout.addView(btn, 0);
        mButtonsList.add(btn);
    }

    /**
     * Closed follows later from the end of the animation; Closing is reported right away.
     */
    private void close() {
        setButtonsPositionAnimated(true);
        mListener.optionsMenuStatusChanged(PrivateControlBarListener.OptionsMenuStatus.Closing);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // The dismiss listener is optional and is called after the dialog's own dismiss handling.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

}
