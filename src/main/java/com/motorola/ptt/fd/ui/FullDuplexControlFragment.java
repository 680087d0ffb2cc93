/*
 * Shows the controls for a full-duplex call: a hang-up button, an audio route button and a mute
 * toggle. The route button follows the output path that the audio manager reports. It is refreshed
 * in onResume and on each mode-change callback, and that listener is registered in onResume and
 * removed in onPause. Tapping the route button toggles the audio mode, or opens a popup of routes
 * when Bluetooth is connected. The mute state is kept in a field, sent to the microphone on each
 * tap and restored from the saved instance state when the fragment is recreated.
 */
package com.motorola.ptt.fd.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ViewUtils;

public final class FullDuplexControlFragment extends AbstractFullDuplexControlFragment<FullDuplexControlListener> {
    private static final String TAG = FullDuplexControlFragment.class.getSimpleName();

    private AudioModeManager mAudioModeManager;

    private ImageButton mAudioRouteButton;
    private ImageButton mMuteButton;

    private NDMAudioManager mNdmAudioManager;

    private static final String KEY_MUTED = "muted";

    /**
     * Defaults to unmuted, and onCreate restores it from the saved state when one exists, before
     * onViewCreated draws the mute button from it.
     */
    private boolean mMuted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAudioModeManager = AudioModeManager.getInstance();
        mNdmAudioManager = NDMAudioManager.getInstance();
        if (savedInstanceState != null) {
            mMuted = savedInstanceState.getBoolean(KEY_MUTED, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_MUTED, mMuted);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing before registering makes the icon match any route change that happened while
        // paused, because the listener was not registered then.
        updateAudioRouteButton();
        mAudioModeManager.registerListener(mAudioRouteListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume, so no mode-change callback updates the view while
        // the fragment is paused.
        mAudioModeManager.unregisterListener(mAudioRouteListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_full_duplex_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Gives initial focus to the hang-up button, which the superclass provides.
        mHangUpButton.requestFocus();

        mAudioRouteButton = view.findViewById(R.id.audio_route_button);
        mAudioRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With Bluetooth connected the user picks a route from a menu, otherwise the mode
                // manager toggles the mode. The icon is not changed here; it follows the
                // mode-change callback.
                if (mNdmAudioManager.isBluetoothConnected()) {
                    showAudioRouteMenu();
                } else {
                    mAudioModeManager.toggleAudioMode();
                }
            }
        });

        mMuteButton = view.findViewById(R.id.mute_button);
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            // Mute state is kept on the fragment and saved with its state, so a recreated view
            // shows the current mute state.
            @Override
            public void onClick(View v) {
                mMuted = !mMuted;
                mNdmAudioManager.muteMicrophone(mMuted);
                updateMuteButton();
            }
        });
        // Draws the restored mute state on the newly created view.
        updateMuteButton();
    }

    /**
     * The content description is the reverse of the icon: while muted the unmute string is used,
     * and while unmuted the mute string.
     */
    private void updateMuteButton() {
        if (mMuted) {
            mMuteButton.setImageResource(R.drawable.fd_mute);
            mMuteButton.setContentDescription(getString(R.string.talkback_fd_unmute_btn));
        } else {
            mMuteButton.setImageResource(R.drawable.fd_unmute);
            mMuteButton.setContentDescription(getString(R.string.talkback_fd_mute_btn));
        }
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        // Enables or disables all three controls together, but a later path change can set the
        // route button's enabled state again through updateAudioRouteButton.
        ViewUtils.setViewEnabledAnimated(enabled, mHangUpButton, mAudioRouteButton, mMuteButton);
    }

    /**
     * Built once as a field, so the same instance is passed to both registerListener and
     * unregisterListener.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener = new AudioModeManager.ModeChangeListener() {
        @Override
        public void onAudioModeChange() {
            updateAudioRouteButton();
        }
    };

    private void showAudioRouteMenu() {
        // getContext returns null once the fragment is detached, and the tap is then ignored.
        if (getContext() != null) {
            PopupMenu popup = new PopupMenu(getContext(), mAudioRouteButton, Gravity.CENTER);
            popup.inflate(R.menu.speaker_mode_menu);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The chosen item's id is passed unchanged as the route, and returning true
                    // marks the click as handled.
                    mAudioModeManager.audioRouteChange(item.getItemId());
                    return true;
                }
            });

            popup.show();
        }
    }

    /**
     * Maps the active output path to an icon. Only the wired headset path disables the button;
     * earpiece, speaker and Bluetooth keep it enabled.
     */
    private void updateAudioRouteButton() {
        int state = mNdmAudioManager.getActivePath();

        // Active paths: 0 earpiece, 1 speaker, 2 headset, 3 bluetooth
        switch (state) {
            case MDTAudioSystem.DEVICE_OUT_EARPIECE:
                mAudioRouteButton.setImageResource(R.drawable.fd_speaker_off);
                ViewUtils.setViewEnabledAnimated(true, mAudioRouteButton);
                break;

            case MDTAudioSystem.DEVICE_OUT_SPEAKER:
                mAudioRouteButton.setImageResource(R.drawable.fd_speaker_on);
                ViewUtils.setViewEnabledAnimated(true, mAudioRouteButton);
                break;

            case MDTAudioSystem.DEVICE_OUT_WIRED_HEADSET:
                mAudioRouteButton.setImageResource(R.drawable.fd_headset);
                ViewUtils.setViewEnabledAnimated(false, mAudioRouteButton);
                break;

            case MDTAudioSystem.DEVICE_OUT_BLUETOOTH_SCO:
                mAudioRouteButton.setImageResource(R.drawable.fd_bluetooth_connected);
                ViewUtils.setViewEnabledAnimated(true, mAudioRouteButton);
                break;

            // An unrecognised path is logged and leaves the icon and the enabled state unchanged.
            default:
                OLog.e(TAG, "Unknown active path " + state);
                break;
        }
    }
}
