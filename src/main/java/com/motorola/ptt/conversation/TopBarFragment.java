/*
 * Runs a conversation's top bar: a voice-call volume seek bar, an audio-route button and an
 * optional row of action buttons supplied by a subclass. Their enabled state follows the dispatch
 * call state, the active audio path, the container's padlock, the subscription status and
 * voice-note recording. The layout is inflated in onCreateView and listeners are wired in
 * onViewCreated. onResume refreshes the volume and route and registers for route changes, which
 * onPause undoes; the preference listener lives from onCreate to onDestroy. Seek bar positions
 * above the stream maximum are boost levels, guarded by a one-time warning dialog.
 */
package com.motorola.ptt.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.IConversationDispatcher;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.util.Objects;

/**
 * TopBarFragment controls and updates the "top bar" portions of a conversation and
 * allows interaction with the TopBarFragment Child fragment to modify the view.
 */
public class TopBarFragment extends Fragment implements IConversationDispatcher {
    private static final String TAG = "TopBarFragment";
    /**
     * Argument key read into mAddress, which is the address used to look up the call state.
     */
    protected static final String TARGET_ADDRESS = "target_address";
    /**
     * One seek bar position per D-pad press or increaseVolume/decreaseVolume call.
     */
    private static final int VOLUME_INCREMENT = 1;

    /**
     * Supplies the active output path and the current volume level; set in onCreate only when a
     * context is available.
     */
    private NDMAudioManager mNdmAudioManager;
    /**
     * Set only when the host context implements IConversationContainer; while null, padlock checks
     * are skipped.
     */
    protected IConversationContainer mConversationContainer;
    private ImageButton mAudioRouteButton;
    /**
     * Children of the subclass button row; stays null when getButtonLayout returns 0, and every
     * use checks for null.
     */
    private View[] mButtons;
    private SeekBar mVolumeSeekBar;
    /**
     * Maximum of the voice-call stream; seek bar positions above it are boost levels. Stays 0 if
     * AudioManager is unavailable.
     */
    private int mMaxVolume;
    /**
     * Loaded from the preference in updateVolumeBar and cleared once the user accepts the warning
     * dialog.
     */
    private boolean mShouldShowVolumeWarning;
    /**
     * Last value given to setControlsEnabled, combined with the route checks so a route change
     * cannot re-enable controls the call state turned off.
     */
    private boolean mControlsEnabled = true;
    /**
     * D-pad edit mode, toggled by center/enter and cleared on focus loss; while false, left does
     * nothing and right moves focus to the route button.
     */
    private boolean mAllowVolumeChange;
    protected String mAddress;

    /**
     * Registered in onResume and unregistered in onPause, so the icon only tracks route changes
     * while the fragment is resumed.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener = new AudioModeManager.ModeChangeListener() {
        @Override
        public void onAudioModeChange() {
            updateAudioRouteButton();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no context, none of the setup below runs.
        if (getContext() != null) {
            AudioManager audioManager =
                    (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            mNdmAudioManager = NDMAudioManager.getInstance();
            if (audioManager != null) {
                mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            }
            if (getArguments() != null){
                mAddress = getArguments().getString(TARGET_ADDRESS);
            }
            // Unregistered in onDestroy, so the listener outlives view recreation.
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IConversationContainer) {
            mConversationContainer = (IConversationContainer) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_top_bar, container, false);
        // 0 means the subclass has no button row.
        if(getButtonLayout() != 0) {
            final LinearLayout buttonLayout = layout.findViewById(R.id.buttons_layout);
            // With a non-null root, View.inflate attaches the row to buttonLayout and returns
            // buttonLayout itself, so child 0 is the inflated row when buttons_layout has no
            // children of its own.
            final LinearLayout linearLayout = (LinearLayout) View.inflate(layout.getContext(), getButtonLayout(), buttonLayout);
            final LinearLayout layoutWithButtons = (LinearLayout) linearLayout.getChildAt(0);
            // The array's runtime type is ImageButton[], so storing a child that is not an
            // ImageButton throws ArrayStoreException.
            mButtons = new ImageButton[layoutWithButtons.getChildCount()];
            for(int i = 0; i < mButtons.length; i++) {
                mButtons[i] = layoutWithButtons.getChildAt(i);
            }
        }
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVolumeSeekBar = (SeekBar) view.findViewById(R.id.volume_seek);

        //If volume boost is disabled we use the max volume we get from android.
        //Otherwise we use 3 more positions that should be extra volume.
        if (mNdmAudioManager.isVolBoostDisabled()) {
            mVolumeSeekBar.setMax(mMaxVolume);
        } else {
            mVolumeSeekBar.setMax(mMaxVolume + 3);
        }

        mVolumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekBarListener());

        mAudioRouteButton = (ImageButton) view.findViewById(R.id.audio_route_button);
        mAudioRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                // Casts the host to BaseActivity to get the analytics holder; null when detached.
                AnalyticsWrapper.VolumeBarHolders volumeBarHolder = (activity != null)
                        ? ((BaseActivity) activity).getActionFragment()
                        : null;
                final AudioModeManager audioModeManager = AudioModeManager.getInstance();
                // Without Bluetooth there are only two routes to toggle between; with Bluetooth
                // the user picks one from a popup menu.
                if (!mNdmAudioManager.isBluetoothConnected()) {
                    audioModeManager.toggleAudioMode();
                } else {
                    showAudioRouteMenu(audioModeManager);
                }
                AnalyticsWrapper.logAudioRouteClickedAction(volumeBarHolder);
            }
        });

        mVolumeSeekBar.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the first key-down counts; repeats and key-ups return false so default
                // handling sees them.
                if (event.getAction() != KeyEvent.ACTION_DOWN
                        || event.getRepeatCount() != 0) {
                    return false;
                }

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (mAllowVolumeChange) {
                            decreaseVolume();
                        }
                        // Consumed even outside edit mode, so the SeekBar's own arrow handling
                        // never moves the level.
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (mAllowVolumeChange) {
                            increaseVolume();
                        } else {
                            mAudioRouteButton.requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // The selected state is the visual cue that edit mode is on.
                        mAllowVolumeChange = !mAllowVolumeChange;
                        mVolumeSeekBar.setSelected(!mVolumeSeekBar.isSelected());
                        return true;
                    default:
                        return false;
                }
            }
        });

        mVolumeSeekBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the bar ends edit mode so later arrows start in navigation mode.
                if (!hasFocus) {
                    mAllowVolumeChange = false;
                    mVolumeSeekBar.setSelected(false);
                }
            }
        });

        if(mButtons != null) {
            // Only needed when a button row exists; onResume repeats this sync through
            // updateUiForScreenLocked.
            updateUiForDispatchCallState(PttUtils.getCallState(mAddress));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Volume is read before updateAudioRouteButton sets the enabled states for the current
        // path.
        updateVolumeBar();
        updateAudioRouteButton();
        AudioModeManager.getInstance().registerListener(mAudioRouteListener);
        updateUiForScreenLocked();
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioModeManager.getInstance().unregisterListener(mAudioRouteListener);
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        // The subclass can veto first. TALKING disables everything; CONNECTING disables while PTT
        // is pressed; other states keep the veto's result.
        boolean enable = canEnableButtons();
        if (enable) {
             switch (state) {
                case TALKING:
                    enable = false;
                    break;
                case CONNECTING:
                    enable = !MainApp.getInstance().getMainServiceBinder().getIsPttPressed();
                    break;
                default:
                    break;

            }
        }
        // One flag drives both the button row and the volume/route controls.
        setButtonsEnabled(enable);
        setControlsEnabled(enable);
    }

    /**
     * A shown padlock forces the button disabled whatever enable says; animate picks the animated
     * or instant transition.
     */
    protected void setButtonEnabled(boolean enable, ImageButton button, boolean animate) {
        if(button != null) {
            if((mConversationContainer != null) && mConversationContainer.shouldShowPadlock()){
                enable = false;
            }
            if(animate) {
                ViewUtils.setViewEnabledAnimated(enable, button);
            } else {
                ViewUtils.setViewEnabled(enable, button);
            }
        }
    }

    /**
     * Returns early when detached and otherwise applies the change on the UI thread. Buttons end
     * up enabled only if enable is true, no padlock is shown and there is no subscription error;
     * enable true with a subscription error still disables them.
     */
    private void setButtonsEnabled(final boolean enable) {
        Activity lifecycleActivity = getActivity();
        if(lifecycleActivity == null){
            return;
        }
        lifecycleActivity.runOnUiThread(
                () -> {
                    if(mButtons != null) {
                        boolean isEnabled = enable;
                        boolean hasSubscriptionError = false;
                        if(mConversationContainer != null){
                            isEnabled &= !mConversationContainer.shouldShowPadlock();
                        }
                        if (getContext() != null){
                            hasSubscriptionError = AccountUtils.hasSubscriptionError(getContext());
                        }
                        ViewUtils.setViewEnabledAnimated(isEnabled && !hasSubscriptionError, mButtons);
                    }
                }
        );
    }

    @Override
    public void updateUiForVnRecording(boolean recording) {
        // Recording disables controls and buttons; stopping re-enables them without rechecking the
        // call state.
        boolean enable = !recording;
        setControlsEnabled(enable);
        setButtonsEnabled(enable);
    }

    /**
     * With a headset on, returns true without touching the bar because of the short-circuit;
     * otherwise returns whether adjustVolume moved it.
     */
    public boolean increaseVolume() {
        // do not change android volume if headset is connected
        return PttHeadphoneStateManager.INSTANCE.isHeadsetOn() || adjustVolume(+VOLUME_INCREMENT);
    }

    public boolean decreaseVolume() {
        // do not change android volume if headset is connected
        return PttHeadphoneStateManager.INSTANCE.isHeadsetOn() || adjustVolume(-VOLUME_INCREMENT);
    }


    private void updateVolumeBar() {
        // Defaults to true, so the warning appears until the user accepts it once.
        mShouldShowVolumeWarning = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("preference_vol_boost_warning", true);
        // Syncs before reading, so the bar reflects the level the audio manager currently holds.
        NDMAudioManager.getInstance().syncVolumeLevel();
        int level = mNdmAudioManager.getCurrentVolumeLevel();
        mVolumeSeekBar.setProgress(level);
        // Secondary progress marks the normal range: with maximum 7 and level 9, progress is 9 and
        // secondary is 7.
        mVolumeSeekBar.setSecondaryProgress(Math.min(mMaxVolume, level));
    }

    private boolean adjustVolume(int increment) {
        boolean result = false;
        // A disabled bar (Bluetooth path or controls off) refuses the change and reports false.
        // incrementProgressBy clamps to the bar's range and fires onProgressChanged, which writes
        // the new level.
        if (mVolumeSeekBar.isEnabled()) {
            mVolumeSeekBar.incrementProgressBy(increment);
            result = true;
        }
        return result;
    }

    public void setControlsEnabled(boolean enable) {
        // Stored so updateAudioRouteButton can reapply the same flag when the route changes.
        mControlsEnabled = enable;
        setVolumeBarEnabled(mControlsEnabled && canChangeVolume());
        ViewUtils.setViewEnabledAnimated(mControlsEnabled && canChangeAudioRoute(), mAudioRouteButton);
    }

    private void updateAudioRouteButton() {
        // An unknown path is logged and leaves the previous icon in place.
        int activePath = mNdmAudioManager.getActivePath();
        // 0: earpiece, 1: speakerphone, 2: headset, 3: bluetooth
        switch (activePath){
            case MDTAudioSystem.DEVICE_OUT_BLUETOOTH_SCO:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_ptt_bluetooth_connected);
                break;
            case MDTAudioSystem.DEVICE_OUT_SPEAKER:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_speaker_on);
                break;
            case MDTAudioSystem.DEVICE_OUT_WIRED_HEADSET:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_headset);
                break;
            case MDTAudioSystem.DEVICE_OUT_EARPIECE:
                mAudioRouteButton.setImageResource(R.drawable.ic_menu_speaker_off);
                break;
            default:
                OLog.e(TAG, "Unknown active path " + activePath);
                break;
        }
        // Route changes reapply the enable rules without animation, unlike setControlsEnabled.
        setVolumeBarEnabled(mControlsEnabled && canChangeVolume());
        ViewUtils.setViewEnabled(mControlsEnabled && canChangeAudioRoute(), mAudioRouteButton);
    }

    private boolean canChangeAudioRoute() {
        // The route is locked while a wired headset is the active output.
        return mNdmAudioManager.getActivePath() != MDTAudioSystem.DEVICE_OUT_WIRED_HEADSET;
    }

    private boolean canChangeVolume() {
        // Volume is locked while Bluetooth SCO is the active output.
        return mNdmAudioManager.getActivePath() != MDTAudioSystem.DEVICE_OUT_BLUETOOTH_SCO;
    }

    private void setVolumeBarEnabled(boolean enable) {
        // Acts only on a real change, tinting the track light gray when disabled and clearing the
        // tint when enabled.
        boolean enableChange = mVolumeSeekBar.isEnabled() != enable;
        if (enableChange) {
            mVolumeSeekBar.setEnabled(enable);
            if (enable) {
                mVolumeSeekBar.getProgressDrawable().setColorFilter(null);
            } else {
                mVolumeSeekBar.getProgressDrawable().setColorFilter(Color.LTGRAY,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showAudioRouteMenu(final AudioModeManager audioModeManager) {
        PopupMenu popMenu = new PopupMenu(getContext(), mAudioRouteButton);
        popMenu.inflate(R.menu.speaker_mode_menu);
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The chosen menu item id is passed straight to AudioModeManager as the route
                // request.
                audioModeManager.audioRouteChange(item.getItemId());
                return true;
            }
        });
        popMenu.show();
    }

    public void updateUiForScreenLocked() {
        // Guards against calls while detached, when getActivity and the views may be missing.
        if (isAdded()) {
            updateUiForDispatchCallState(PttUtils.getCallState(mAddress));
        }
    }

    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener(){
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Only the attach button follows the pending flag, set directly without the
                    // padlock or call-state checks; the loop stops at the first match.
                    if ("preference_subscription_pending".equals(key)) {
                        Boolean isPending =
                                sharedPreferences.getBoolean("preference_subscription_pending", false);

                        if(mButtons != null) {
                            for (View v : mButtons) {
                                if (v.getId() == R.id.attach_button) {
                                    ViewUtils.setViewEnabledAnimated(!isPending,
                                            v);
                                    return;
                                }
                            }
                        }
                    }
                }
            };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        super.onDestroy();
    }

    /**
     * Subclass hook; returning false keeps buttons and controls disabled whatever the call state.
     */
    protected boolean canEnableButtons() {
        return true;
    }

    /**
     * Subclass hook giving the button row layout resource; 0 means no row and leaves mButtons
     * null.
     */
    protected int getButtonLayout() {
        return 0;
    }

    private class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Activity activity = getActivity();

            // The analytics holder is looked up only for user-made changes; programmatic changes
            // pass null.
            AnalyticsWrapper.VolumeBarHolders volumeBarHolder = (activity != null && fromUser)
                    ? ((BaseActivity) activity).getActionFragment()
                    : null;

            //If the user has enabled the extra volume we show a warning the first time he goes into the warning
            //levels, after that we just change the levels without giving any warning.
            if (mShouldShowVolumeWarning && progress > mMaxVolume) {
                // Skips the dialog while the activity is finishing, so the level is not applied
                // either.
                if (activity != null && !activity.isFinishing()) {
                    showVolumeWarning(volumeBarHolder);
                }
            } else if (progress != mNdmAudioManager.getCurrentVolumeLevel()) {
                if (progress > mMaxVolume) {
                    seekBar.setSecondaryProgress(mMaxVolume);
                } else {
                    seekBar.setSecondaryProgress(progress);
                }
                mNdmAudioManager.setCurrentVolumeLevel(progress);

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Logs whether the released position lies in the boost range.
            int progress = seekBar.getProgress();
            FragmentActivity activity = getActivity();
            AnalyticsWrapper.VolumeBarHolders volumeBarHolder = (activity != null)
                    ? ((BaseActivity) activity).getActionFragment()
                    : null;

            if (progress > mMaxVolume) {
                AnalyticsWrapper.logVolumeBarSelectedAction(volumeBarHolder, true);
            } else {
                AnalyticsWrapper.logVolumeBarSelectedAction(volumeBarHolder, false);
            }
        }

        private void showVolumeWarning(AnalyticsWrapper.VolumeBarHolders volumeBarHolder) {
            // The requested boost position is captured before the bar is reset.
            final int progress = mVolumeSeekBar.getProgress();
            // The bar stays disabled while the dialog is open and is re-enabled by the dismiss
            // listener.
            mVolumeSeekBar.setEnabled(false);

            //We set the progress in its original level so the user can actually see that his
            //selection has been cancelled.
            mVolumeSeekBar.setProgress(mMaxVolume);

            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.high_volume_warning_title)
                    .setMessage(R.string.high_volume_warning)
                    .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Persisted so later updateVolumeBar calls read false.
                            PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                                    .putBoolean("preference_vol_boost_warning", false)
                                    .apply();
                            mShouldShowVolumeWarning = false;
                            // The flag is cleared first so this re-entry into onProgressChanged
                            // applies the boost level instead of reopening the dialog.
                            mVolumeSeekBar.setProgress(progress);
                            AnalyticsWrapper.logVolumeBarSelectedAction(volumeBarHolder, true);
                        }
                    })
                    .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsWrapper.logVolumeBarSelectedAction(volumeBarHolder, false);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs after either button or a back-press dismissal, so the bar never
                            // stays disabled.
                            mVolumeSeekBar.setEnabled(true);
                        }
                    })
                    .show();
        }
    }
}
