/*
 * Hosts the push-to-talk button and a blinking ring behind it, turning touches and key presses
 * into press and release calls on DispatchControlBarListener. Call-state updates relabel the
 * button, put the cancel-call button on the left for every active state, and run the ring only
 * while talking or listening. Audio quality updates recolor both the button stroke and the ring
 * gradient. Subclasses call super.updateUiForDispatchCallState, then adjust their own buttons.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;

/**
 * Base class for control bars that hold the dispatch (push-to-talk) button.
 */

public abstract class DispatchControlBar<T extends DispatchControlBarListener> extends TwoButtonsControlBar<T> {

    /**
     * Ring behind the push-to-talk button; its background is swapped by call state and recolored
     * by audio quality.
     */
    private AppCompatImageView mButtonDispatchAnimation;
    private Animation blink;
    /**
     * Argument key read in onViewCreated; when true the push-to-talk button takes focus as soon as
     * the view exists.
     */
    protected static final String REQUEST_FOCUS_WHEN_CREATED = "requestFocusOnCreate";
    private DispatchButton mDispatchButton;
    /**
     * Starts false, is set on each idle state and is cleared by the next CONNECTING, so focus
     * moves to the button once per call started from idle.
     */
    private boolean mButtonAutoFocus;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_dispatch);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButtonDispatchAnimation = view.findViewById(R.id.buttom_dispatch_animation);
        mDispatchButton = view.findViewById(R.id.ptt_button);
        mDispatchButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.WHITE));

        if (getArguments() != null) {
            if (getArguments().getBoolean(REQUEST_FOCUS_WHEN_CREATED)) {
                requestFocusOnDispatchButton();
            }
        }

        // Moving the D-pad during an active call releases the button first, so navigating away
        // does not leave push-to-talk held; these keys return false so focus still moves.
        mDispatchButton.setOnKeyListener((v, keyCodeArg, event) -> {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (PttUtils.isDispatchCallActive(mAddress)) {
                        processEvent(KeyEvent.ACTION_UP);
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                    if (PttUtils.isDispatchCallActive(mAddress)) {
                        processEvent(KeyEvent.ACTION_UP);
                    }
                    return false;

                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // KeyEvent and MotionEvent use the same values for down and up, so key actions
                    // go straight to processEvent, and a handled press or release is consumed.
                    return processEvent(event.getAction());
                default:
                    return false;
            }
        });

        mDispatchButton.setOnTouchListener((view1, event) -> {
            int action = event.getAction();
            // A cancelled touch counts as a release so an interrupted gesture does not leave the
            // button held; returning false lets the view's own touch handling run too.
            processEvent(action == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_UP : action);
            return false;
        });
    }

    /**
     * Down logs analytics and reports a press, up reports a release; any other action returns
     * false so the key listener does not consume it.
     */
    private boolean processEvent(int action) {
        boolean result = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                AnalyticsWrapper.logPttPressedEvent(EventSource.PttSource.Screen);
                mListener.onDispatchButtonTouchDown();
                break;

            case MotionEvent.ACTION_UP:
                mListener.onDispatchButtonTouchUp();
                break;

            default:
                result = false;
        }

        return result;
    }


    /**
     * Sets the ring background for the state before showing it; the blink repeats until
     * stopAnimation clears it.
     */
    private void startAnimation(DispatchCall.State dispatchState) {
        if (blink == null) {
            blink = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        }
        updateBackgroundStatus(dispatchState);
        blink.setRepeatCount(Animation.INFINITE);
        mButtonDispatchAnimation.setAnimation(blink);
        mButtonDispatchAnimation.setVisibility(View.VISIBLE);
    }

    private void stopAnimation() {
        mButtonDispatchAnimation.clearAnimation();
        mButtonDispatchAnimation.setVisibility(View.GONE);
    }

    private void updateBackgroundStatus(DispatchCall.State state) {
        switch (state) {
            case TALKING:
                mButtonDispatchAnimation.setBackgroundResource(R.drawable.background_dispatch_quality);
                break;
            case LISTENING:
                mButtonDispatchAnimation.setBackgroundResource(R.drawable.background_dispatch_default);
                break;
            default:
                break;
        }
    }

    /**
     * @param dispatchState the new {@link DispatchCall.State}
     */
    @Override
    public void updateUiForDispatchCallState(DispatchCall.State dispatchState) {
        // The base class runs last, after the button and the left button are updated.
        mDispatchButton.dispatchCallStateChanged(dispatchState);
        switch (dispatchState) {
            case CONNECTING: {
                // Focus moves only on the first CONNECTING after an idle state; a call starting
                // before any idle state keeps the current focus.
                if (mButtonAutoFocus) {
                    requestFocusOnDispatchButton();
                    mButtonAutoFocus = false;
                }
                // falls through to show the cancel button
            }
            case LISTENING:
            case TALKING:
            case FULL_DUPLEX:
            case RINGING:
            case LISTEN_INHIBIT:
            case TALK_INHIBIT:
            case REMOTE_RINGING:

                setCancelCallButton();

                // Other active states show the cancel button without the ring.
                if (dispatchState == DispatchCall.State.TALKING || dispatchState == DispatchCall.State.LISTENING) {
                    startAnimation(dispatchState);
                } else {
                    stopAnimation();
                }
                break;
            case IDLE_OR_DISCONNECTED:
                // Re-arms auto focus for the next call; the left cancel button stays until a
                // subclass replaces it.
                mButtonAutoFocus = true;
                stopAnimation();
            default:
        }

        super.updateUiForDispatchCallState(dispatchState);
    }

    public void updateUiForCallQuality(AudioQuality audioQuality) {
        // Skipped while no view exists, since the views are looked up only in onViewCreated.
        if (getView() != null) {
            audioCallQualityChanged(audioQuality);
            mDispatchButton.audioCallQualityChanged(audioQuality);
        }
    }

    /**
     * Recolors the stroke and gradient of the dispatch animation background
     * according to the audio quality.
     */
    public void audioCallQualityChanged(AudioQuality audioQuality) {
        Context context = requireContext();

        float strokeWidth = getResources().getDimension(R.dimen.controlbar_ptt_button_stroke_width);
        Drawable background = mButtonDispatchAnimation.getBackground();

        // Only a GradientDrawable background is recolored, as a gradient from the stroke color to
        // the matching end color; the stroke width is truncated to whole pixels.
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;

            int strokeColorId;
            int backgroundColorId;

            switch (audioQuality) {
                case FAIR:
                    strokeColorId = R.color.audio_quality_fair;
                    backgroundColorId = R.color.audio_quality_fair_end;
                    break;
                case POOR:
                    strokeColorId = R.color.audio_quality_poor;
                    backgroundColorId = R.color.audio_quality_poor_end;
                    break;
                default:
                    strokeColorId = R.color.audio_quality_good;
                    backgroundColorId = R.color.audio_quality_good_end;
            }

            int strokeColor = ContextCompat.getColor(context, strokeColorId);
            int backgroundColor = ContextCompat.getColor(context, backgroundColorId);

            int[] colorsList = new int[2];
            colorsList[0] = strokeColor;
            colorsList[1] = backgroundColor;

            gradientDrawable.setStroke((int) strokeWidth, strokeColor);
            gradientDrawable.setColors(colorsList);

        }
    }

    protected void setCancelCallButton() {
        setLeftButton(R.drawable.ic_button_bar_cancel, R.string.talkback_cancel_btn,
                view -> mListener.onCancelCall());
    }

    /**
     * Public so subclasses can return focus here, as CrowdControlBar does when it hides its
     * message button.
     */
    public void requestFocusOnDispatchButton() {
        mDispatchButton.requestFocus();
    }
}
