/*
 * A voice-note bar that records while its button is held, whether by touch, Enter or D-pad center,
 * or the PTT1 device key. Each press path leads to startRecord, and each release, loss of focus or
 * stop leads to stopRecord. On success startRecord hides the cancel button and starts a timer that
 * updates the elapsed time every second. The timer fires on a background thread but does its work
 * on the UI thread, and it ends the recording on its own after about a minute. The device-key
 * listener is registered only between onStart and onStop.
 */
package com.motorola.ptt.conversation.buttonbar.ui.vn;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputEventListener;
import com.motorola.ptt.input.InputManager;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceNoteControlBar
        extends TwoButtonsControlBar<VoiceNoteControlBarListener>
        implements InputEventListener {

    private VoiceNoteButton mVoiceNoteButton;

    private Timer mRecorderTimer;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, R.layout.control_bar_voice_note);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVoiceNoteButton = view.findViewById(R.id.voice_note_button);
        mVoiceNoteButton.requestFocus();

        mVoiceNoteButton.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key actions pass straight into processEvent, which works because KeyEvent and
                // MotionEvent use the same values for down and up; repeats are ignored so a held
                // key does not restart recording.
                if (event.getRepeatCount() == 0 && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    return processEvent(event.getAction());
                }
                return false;
            }
        });

        mVoiceNoteButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus ends any recording, so it cannot keep running unseen.
                    stopRecord();
                }
            }
        });

        mVoiceNoteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                processEvent(event.getAction());
                // Returning false leaves the touch unconsumed, so the view's own press handling
                // still runs.
                return false;
            }
        });

        setCancelCallButton();
    }

    public void startRecord() {
        // Nothing changes unless the listener reports that recording actually began.
        if (mListener.onStartRecording()) {
            setLeftButtonVisible(false);
            mVoiceNoteButton.setRecording(true);
            startRecorderTimer();
        }
    }

    /**
     * Runs unconditionally, so the listener gets onStopRecording even when nothing was recording,
     * e.g. from onStop or loss of focus.
     */
    public void stopRecord() {
        stopRecorderTimer();
        mVoiceNoteButton.setRecording(false);
        mListener.onStopRecording();
    }

    private boolean processEvent(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecord();
                break;
            // Other actions, such as touch moves, are reported as unhandled.
            default:
                return false;
        }

        return true;
    }

    protected void setCancelCallButton() {
        setLeftButton(
                R.drawable.ic_confirmation_cancel,
                R.string.talkback_cancel_btn,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onCancelVoiceNote();
                    }
                });
    }


    private void startRecorderTimer() {
        mVoiceNoteButton.setRecordingTimeText(0);
        TimerTask timerTask = new TimerTask() {
            private int mTimer = 0;

            private volatile boolean mCanceled = false;

            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ticks count from 1 to 60. The tick after the display reaches 1:00,
                            // about 61 seconds in, stops the timer and the recording. It then
                            // calls cancel, which sets the flag so no stale time is drawn over the
                            // idle label.
                            if (mTimer < 60) {
                                mTimer += 1;
                            } else {
                                stopRecorderTimer();
                                mVoiceNoteButton.setRecording(false);
                                mListener.onStopRecording();
                                cancel();
                            }

                            if (!mCanceled) {
                                mVoiceNoteButton.setRecordingTimeText(mTimer);
                            }
                        }
                    });
                }
            }

            @Override
            public boolean cancel() {
                mCanceled = true;
                return super.cancel();
            }
        };

        // Any earlier timer is cancelled first, and a new Timer is created because a cancelled one
        // cannot schedule again; the first tick comes after one second, then one every second.
        stopRecorderTimer();
        mRecorderTimer = new Timer();
        mRecorderTimer.schedule(timerTask, 1000, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        InputManager.getInstance().registerInputEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Recording is stopped before unregistering, so nothing keeps recording after the fragment
        // leaves view.
        stopRecord();
        InputManager.getInstance().unregisterInputEventListener(this);
    }

    @Override
    public boolean onKeyDown(DeviceInputEvent deviceInputEvent) {
        if (deviceInputEvent.getAction() == DeviceInputEvent.Action.ACTION_PTT1) {
            startRecord();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyUp(DeviceInputEvent deviceInputEvent) {
        if (deviceInputEvent.getAction() == DeviceInputEvent.Action.ACTION_PTT1) {
            stopRecord();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The field keeps the cancelled Timer; cancelling it again has no effect, so this may be
     * called repeatedly.
     */
    private void stopRecorderTimer() {
        if (mRecorderTimer != null) {
            mRecorderTimer.cancel();
            mRecorderTimer.purge();
        }
    }
}
