/*
 * Keeps one shared instance that drives push-to-talk audio: a dispatch-mode state machine, output
 * routing among earpiece, speaker, wired headset and Bluetooth SCO, tone and vibration alerts, the
 * playback queue and recorder, volume with boost, and audio dump folders. setDispatchMode moves
 * between idle, hangtime, talk, listen and the full-duplex states, and talk and listen are entered
 * only from hangtime. Talk and listen are held back while a tone plays; onToneComplete later
 * applies a held dispatch mode or audio environment and reroutes. A broadcast receiver tracks
 * headset and Bluetooth state and handles tuning intents, then calls updateSpeaker, which reads
 * the shared routing flags.
 */
package com.motorola.ptt.frameworks.audio;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Listens to its own TonePlayer so it learns when a tone ends; onToneStatus also forwards each
 * status to an optional outer listener set through setOnToneStatusListener.
 */
public class NDMAudioManager implements IAudioManager,
                                        MDTAudioSystem.OnToneStatusListener{

    private static final String TAG = NDMAudioManager.class.getSimpleName();

    public static final int AUDIO_BOOST_STEPS = 3;
    /**
     * Gain per boost step passed to setAudioBoost: a level two steps above the stream maximum
     * gives 2 * 3 = 6.
     */
    private static final int AUDIO_BOOST_STEP_GAIN = 3;

    /**
     * Alert modes returned by getVibeMode and switched on in startTone; the values only need to be
     * distinct from each other.
     */
    private static final int VIBE_ONLY = 1;
    private static final int VIBE_AND_TONE = 2;
    private static final int TONE_ONLY = 0;
    private static final int SILENCE = 3;

    /**
     * Milliseconds AudioModePollingThread sleeps between checks of the system audio mode.
     */
    private static final int AUDIO_POLL_SLEEP_TIMER = 250;

    /**
     * Android vibrator patterns alternate off and on times in milliseconds, starting with off: the
     * long one vibrates 500 ms twice with 1500 ms gaps, the short one vibrates 500 ms once and
     * then waits 2000 ms.
     */
    private static final long[] mVibePatternLong = new long[] { 0, 500, 1500, 500, 1500 };
    private static final long[] mVibePatternShort = new long[] { 0, 500, 2000 };
    /**
     * Milliseconds VibratorThread sleeps after handing its pattern to the Vibrator.
     */
    private static final int PAUSE_LENGTH = 1200;

    private static NDMAudioManager sInstance = null;
    /**
     * Static so the static getDispatchMode can read it; written only by the constructor and the
     * handle methods, each setting one of the MDTAudioSystem dispatch mode values.
     */
    private static int mDispatchMode;
    private ToneGenerator mRingbackToneGenerator;
    /**
     * Set by startRingbackTone and cleared by stopRingbackTone; while true, updateSpeaker takes
     * its routing branch even when dispatch is idle.
     */
    private boolean mIsRingbackTonePlaying = false;
    private ConfigurationUpdateClient.ResultListener mResultListener = null;
    private MDTAudioSystem.OnToneStatusListener mOnToneStatusListener = null;
    private boolean mIsHeadsetPlugged = false;

    VibratorThread mVibratorThread = null;
    Vibrator mVibrator = null;
    private long[] mCurrentVibePattern = mVibePatternShort;
    /**
     * Starts at 3 but the constructor overwrites it with the stored preference; the level may
     * exceed the stream maximum, the excess being boost steps.
     */
    private static int mCurrentVolumeLevel = 3;
    /**
     * Repeat index given to Vibrator.vibrate: 0 loops the whole pattern, used for the FD ringer,
     * while -1 plays it once.
     */
    private int mVibRepeat;
    /**
     * Set when focus is lost to a ringing phone outside full duplex; the next focus gain then
     * restores only the speakerphone setting.
     */
    private boolean mPausedByRinging = false;
    /**
     * True only when hangtime from idle switched the system into communication mode itself;
     * handleDispatchIdle then switches back, and isMicAvailable treats the mic as free.
     */
    private boolean talkAllowed = false;
    /**
     * Marks that a communication mode set here still has to be undone; clearAudioMode does nothing
     * while it is false.
     */
    private boolean mClearAudioMode = false;

    private final String KEY_PTT_VOLUME = "preference_ptt_volume";
    private String tuning_mode = null;
    private String file_name = null;
    public boolean isRingerMuted = false;
    /**
     * Bluetooth headset state used for routing, where 1 means connected; seeded in the constructor
     * and then taken from the broadcast extra.
     */
    private int mBluetoothHeadsetStatus = 0;
    /**
     * Environment and Bluetooth wish saved when a full-duplex call starts, read back by
     * handleDispatchIdle when it ends.
     */
    private int mPreviousEnvMode = 0;
    private boolean mPreviousUserWantBTOn = true;

    /**
     * Route last applied by updateSpeaker; comparing against it keeps the same route from being
     * applied twice.
     */
    private final int FORCE_ROUTE_NONE = 0;
    private final int FORCE_ROUTE_SPEAKER = 1;
    private final int FORCE_ROUTE_SCO = 2;
    private final int FORCE_ROUTE_WIRED_HEADSET = 3;

    private int mCurVoiceSpkStatus = FORCE_ROUTE_NONE;
    private boolean mUserWantBTOn = true;

    /**
     * Last buffer size given to audioQueueCreate, reused when audioQueueWrite has to rebuild a
     * released queue.
     */
    private int mAudioTrackBufferSizeMsec = 0;

    /**
     * Started by clearAudioMode while the system is in call or ringtone mode; it polls every 250
     * ms until that mode ends, then calls clearAudioMode again so communication mode can be left
     * once dispatch is idle.
     */
    private final class AudioModePollingThread extends Thread {
        public void run() {
            if (mAudioManager != null) {
                while (mAudioManager.getMode() == AudioManager.MODE_IN_CALL
                        || mAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
                    try {
                        OLog.v(TAG, "still in IN_CALL mode");
                        Thread.sleep(AUDIO_POLL_SLEEP_TIMER);
                    } catch (Exception ex) {
                        OLog.e(TAG, ex.getMessage());
                    }
                }
                clearAudioMode();
            }
        }
    }

    /**
     * Taken from the static field in NdmRil at construction, so the client present at that moment
     * is used for the object's lifetime.
     */
    private final NdmClient mNdmClient = NdmRil.mNdmClient;
    /**
     * Set only on the internal-storage dump path and read by handleDispatchIdle to scan the
     * finished dump; the cap and counter limit that scan.
     */
    private String currentDumpDir = null;
    private final int MAX_RECUR_DUMP_FILES = 110;
    private int recurDumpCnt = 0;
    /**
     * Marks that full-duplex setup changed the environment or routing, so handleDispatchIdle
     * restores them when the call ends.
     */
    private boolean isFDCall = false;
    /**
     * True when a full-duplex ringback or ringing started from a non-idle dispatch mode; the
     * environment is then not toggled for the call.
     */
    private boolean mIsUpgradeFDCall = false;
    /**
     * Set when startRingbackTone switched into communication mode, so hangtime reached from
     * ringback switches back.
     */
    private boolean audioModeChange = false;
    private int mAudioBoostSteps = 0;

    private int mAudioEnvMode;
    private final TonePlayer mTonePlayer;
    private final Context mContext;
    private final AudioManager mAudioManager;
    private final NotificationManager mNotificationManager;
    private boolean mIsTonePlaying;
    private boolean mIsPttStarted;
    /**
     * Tone id currently playing, or -1 when none; onToneStatus completes a tone only when its id
     * matches this value.
     */
    private int mOngoingTone;
    /**
     * Dispatch mode and environment held back while a tone plays; -1 means nothing is held.
     */
    private int mPendingDispatchMode;
    private int mPendingAudioEnv;
    private AudioQueue mAudioQueue;
    private IAudioRecorder mAudioRecorder;
    private final AudioEqCoeffsData mAudioEqData;
    private final SharedPreferences mSharedPreferences;
    private int mAudioDumpMode;
    private BluetoothManager mBluetoothManager;

    /**
     * Builds the tone player and system services, registers the receiver with both the system and
     * the local broadcast manager, seeds the stored volume on first run, and resets the two tuning
     * preferences to false on every start before publishing the instance.
     */
    private NDMAudioManager(Context context) {
        mDispatchMode = MDTAudioSystem.MODE_DISPATCH_IDLE;
        mAudioEnvMode = MDTAudioSystem.AUDIO_ENV_HIGH;
        mTonePlayer = new TonePlayer(context, this);
        OLog.v(TAG, "Start get system audiomananger...");
        mContext = context;
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mNotificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        mTonePlayer.setOnToneStatusListener(this);

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        iFilter.addAction("com.motorola.ptt.framework.audio.INTENT_PLAY_TONES");
        iFilter.addAction("com.motorola.ptt.framework.audio.INTENT_SET_VOICE_VOLUME");
        iFilter.addAction("com.motorola.ptt.framework.audio.INTENT_TOGGLE_SPEAKER");
        iFilter.addAction("com.motorola.ptt.framework.audio.INTENT_ENABLE_AUTO_TUNING");
        iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        iFilter.addAction("com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES");

        // Each broadcast, whatever its action, ends with updateSpeaker and a reload of
        // AudioSettings, so state changed in any branch is applied at once.
        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle b = intent.getExtras();
                if (action != null) {
                    OLog.v(TAG, "onReceive(): action = " + action);
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // The state extra must be exactly 1 to count as plugged; a missing extra
                        // reads as 0, which counts as unplugged.
                        mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
                        OLog.v(TAG, "Headset " + (mIsHeadsetPlugged ? "Plugged!" : "Unplugged!"));
                        MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
                        PttHeadphoneStateManager.INSTANCE.updateHeadphoneState(
                                mIsHeadsetPlugged ? PttHeadphoneStateManager.PttHeadphoneState.PLUGGED : PttHeadphoneStateManager.PttHeadphoneState.UNPLUGGED);
                    } else if (action.equals(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED) || action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        // Bluetooth is wanted only when the EQ data does not disable it and the
                        // extra reports 1; a missing extra reads as 0, which turns Bluetooth
                        // routing off.
                        mBluetoothHeadsetStatus = intent.getIntExtra(BluetoothManager.BLUETOOTH_STATUS_EXTRA, 0);
                        mUserWantBTOn = (isBluetoothDisabled() || (mBluetoothHeadsetStatus != 1)) ? false : true;
                        MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
                        OLog.v(TAG, "mBluetoothHeadsetStatus = " + mBluetoothHeadsetStatus);
                    } else if (action.equals("com.motorola.ptt.framework.audio.INTENT_PLAY_TONES")) {
                        // Tuning intents are ignored unless the auto-tuning preference is on, and
                        // the constructor resets it to false at each start.
                        if (mSharedPreferences.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                            if (b != null) {
                                if (b.containsKey("TONE_NAME")) {
                                    // The name is upper-cased and its index in
                                    // MDTAudioSystem.TONE_NAME_ARRAY is the tone id; ALL runs
                                    // ToneTuningThread instead of a single tone.
                                    String toneName = b.getString("TONE_NAME").toUpperCase();
                                    if (toneName.equals("ALL")) {
                                        new ToneTuningThread().start();
                                    } else {
                                        int toneID = Arrays.asList(MDTAudioSystem.TONE_NAME_ARRAY).indexOf(toneName);
                                        if (toneID == -1) {
                                            OLog.v(TAG, "tone name does not exist. ");
                                            NDMAudioManager.this.showDialog("extra_dialog_type", DialogActivity.DialogType.FILE_NAME_NOT_EXIST.ordinal());
                                        } else {
                                            PttTonePlayer.startTone(toneID);
                                        }
                                    }
                                }
                            } else {
                                OLog.v(TAG, "adb command must have at least an extra named TONE_NAME.");
                            }
                        }
                    } else if (action.equals("com.motorola.ptt.framework.audio.INTENT_TOGGLE_SPEAKER")) {
                        if (mSharedPreferences.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                            MainApp.getInstance().mAudioModeManager.toggleAudioMode();
                        }
                    } else if (action.equals("com.motorola.ptt.framework.audio.INTENT_ENABLE_AUTO_TUNING")) {
                        if (mSharedPreferences.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                            if (b != null) {
                                // If ENABLE_AUTO_TUNING is absent the flag stays false, so tuning
                                // is not switched and no path is set.
                                boolean enablelAutotuning = false;
                                if (b.containsKey("ENABLE_AUTO_TUNING")) {
                                    enablelAutotuning = b.getBoolean("ENABLE_AUTO_TUNING");
                                    MDTAudioSystem.getInstance().setAutoTuningEnabled(enablelAutotuning);
                                }
                                if (enablelAutotuning) {
                                    // tuning_mode and file_name are fields, so a MODE or file name
                                    // from an earlier intent still applies when this one omits it.
                                    if (b.containsKey("MODE")) {
                                        tuning_mode = b.getString("MODE");
                                    }
                                    String dir_name = null;
                                    // Default folder is /auto_tuning; a DIR_NAME without a leading
                                    // slash gets one, so logs becomes /logs.
                                    String path = "/auto_tuning";
                                    if (b.containsKey("DIR_NAME")) {
                                        dir_name = b.getString("DIR_NAME");
                                        if (dir_name != null && !dir_name.substring(0, 1).equals("/")) {
                                            dir_name = "/" + dir_name;
                                        }
                                        path = dir_name;
                                    }
                                    if (b.containsKey("FILE_NAME")) {
                                        file_name = b.getString("FILE_NAME");
                                    } else {
                                        // Without FILE_NAME the name follows MODE: rec gives
                                        // outgoing_call, play gives incoming_call; for any other
                                        // MODE, or none, file_name keeps its earlier value and an
                                        // error is logged.
                                        if (tuning_mode != null) {
                                            if (tuning_mode.equalsIgnoreCase("rec")) {
                                                file_name = "outgoing_call";
                                            } else if (tuning_mode.equalsIgnoreCase("play")) {
                                                file_name = "incoming_call";
                                            } else {
                                                OLog.e(TAG, "typo of MODE option: " + tuning_mode + ", should be \"rec\" or \"play\"");
                                            }
                                        } else {
                                            OLog.e(TAG, "MODE input is missing. This is a must-have option.");
                                        }
                                    }
                                    // A .. segment in either value blocks setAutoTuningPath;
                                    // a/../b is refused, while a..b passes because only whole
                                    // segments are compared.
                                    if (hasParentSegment(path) || hasParentSegment(file_name)) {
                                        OLog.e(TAG, "DIR_NAME and FILE_NAME must not refer to a parent directory.");
                                    } else {
                                        MDTAudioSystem.getInstance().setAutoTuningPath(path, file_name);
                                    }
                                }
                            }
                        }
                    } else {
                        // Reloads tone tuning and EQ values from their sources, again only while
                        // the auto-tuning preference is on.
                        if ("com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES".equals(action) && mSharedPreferences.getBoolean("preference_audio_auto_tuning_enabled", false)) {
                            //reload tone tuning and EQ parameters
                            PttTonePlayer.loadToneTuningData();
                            PttTonePlayer.loadEQValues();
                        }
                    }
                }
                updateSpeaker();
                AudioSettings.getInstance().loadSettingsFromFile();
            }
        };
        context.registerReceiver(mBroadcastReceiver, iFilter);

        IntentFilter iBTFilter = new IntentFilter(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, iBTFilter);

        mIsTonePlaying = false;
        mIsPttStarted = false;
        mOngoingTone = -1;
        mPendingDispatchMode = -1;
        mPendingAudioEnv = -1;
        mAudioQueue = null;
        mAudioRecorder = null;
        mAudioEqData = new AudioEqCoeffsData(context);
        // Default PTT volume is two below the voice-call stream maximum, so a maximum of 7 gives
        // 5.
        int defaultVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Only the first run writes the default; later starts keep the user's stored level.
        if (!mSharedPreferences.contains(KEY_PTT_VOLUME)) {
            editor.putInt(KEY_PTT_VOLUME, defaultVolume);
            editor.apply();
        }
        // Passing false stores the level and sends it to native code but leaves the system stream
        // volume alone until a call applies it.
        setCurrentVolumeLevel(mSharedPreferences.getInt(KEY_PTT_VOLUME, defaultVolume), false);

        mAudioDumpMode = MDTAudioSystem.AUDIO_DUMP_MODE_NONE;
        mNdmClient.setNativeVolume(mCurrentVolumeLevel);

        editor.putBoolean("preference_audio_auto_tuning_enabled", false);
        editor.putBoolean("preference_auto_fd_call_enabled", false);
        editor.apply();

        sInstance = this;
        mBluetoothManager = BluetoothManager.getInstance(context);
        // Seeds the Bluetooth status as 1 or 0 from the current connection, before any broadcast
        // can report it.
        mBluetoothHeadsetStatus = mBluetoothManager.isBluetoothHeasetConnected() ? 1 : 0;
        mNdmClient.setNativeAppPath(context.getFilesDir().toString());
    }

    /**
     * Splits on / and reports whether any segment is exactly ..; null gives false, ../x gives true
     * and x/y gives false.
     */
    private static boolean hasParentSegment(String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split("/")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses an output route and applies it only when it differs from the last one and no phone
     * call is off-hook. With no ringback, no tone and idle dispatch it only clears a forced route
     * outside call and communication modes. Otherwise a wired headset wins, then a wanted
     * Bluetooth headset, then the speaker in the high environment or for the two received-call
     * tones, else no forced route. Every call ends by telling the EQ data the active path.
     */
    public void updateSpeaker() {
        OLog.v(TAG, "Tone" + (mIsTonePlaying ? " is" : " Not") + " Playing, " + ((mDispatchMode != MDTAudioSystem.MODE_DISPATCH_IDLE) ? " Is" : " Not") + " In Dispatch calling.");
        int umtsAudioState = MainApp.getInstance().mAudioModeManager.getUMTSCallState();
        if (!mIsRingbackTonePlaying && !mIsTonePlaying && (mDispatchMode == MDTAudioSystem.MODE_DISPATCH_IDLE)) {
            if ((mAudioManager.getMode() != AudioManager.MODE_IN_CALL) &&
                (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)) {
                OLog.v(TAG, "Setting Speaker when not in voice call, speaker route = " + FORCE_ROUTE_NONE);
                // Speaker and SCO are turned off only when a route was forced before, and never
                // while a phone call is off-hook, leaving that call's routing as it is.
                if (mCurVoiceSpkStatus != FORCE_ROUTE_NONE && (umtsAudioState != TelephonyManager.CALL_STATE_OFFHOOK)) {
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setBluetoothScoOn(false);
                }
                // Recorded as none even when the off-hook check skipped the reset, so the next
                // tone's route differs and is applied again.
                mCurVoiceSpkStatus = FORCE_ROUTE_NONE;
            }
        } else {
            int speakerRoute = FORCE_ROUTE_NONE;
            // Low environment with no headsets leaves the route at none, except for the two
            // received-call tones, which force the speaker.
            if (mIsHeadsetPlugged) {
                speakerRoute = FORCE_ROUTE_WIRED_HEADSET;
            } else if ((mBluetoothHeadsetStatus == 1) && mUserWantBTOn) {
                speakerRoute = FORCE_ROUTE_SCO;
            } else {
                if (mAudioEnvMode == MDTAudioSystem.AUDIO_ENV_HIGH) {
                    speakerRoute = FORCE_ROUTE_SPEAKER;
                }

                // these tones are always routed to the speaker
                if(mOngoingTone == MDTAudioSystem.TONE_PC_RCVD || mOngoingTone == MDTAudioSystem.TONE_GC_RCVD){
                    speakerRoute = FORCE_ROUTE_SPEAKER;
                }
            }

            OLog.v(TAG, "Setting Speaker during tone playing or active omega call. SpeakerRoute = " + speakerRoute);
            OLog.v(TAG, "    previous speaker option = " + mCurVoiceSpkStatus);
            // mCurVoiceSpkStatus changes only inside this check, so while a phone call is off-hook
            // the wanted route stays unapplied and is tried again on a later call.
            if (mCurVoiceSpkStatus != speakerRoute && (umtsAudioState != TelephonyManager.CALL_STATE_OFFHOOK)){
                switch (speakerRoute){
                    case FORCE_ROUTE_NONE:
                    // Earpiece and wired headset both need speaker and SCO off and Bluetooth audio
                    // disconnected; the system then picks the device.
                    case FORCE_ROUTE_WIRED_HEADSET:
                        mBluetoothManager.disconnectAudio();
                        mAudioManager.setBluetoothScoOn(false);
                        mAudioManager.setSpeakerphoneOn(false);
                        // In full duplex the native client is told the speakerphone state as well,
                        // in step with the system setting.
                        if (mDispatchMode == MDTAudioSystem.MODE_FULL_DUPLEX) {
                            mNdmClient.FDSetSpeakerphoneState(false);
                        }
                        // Each switch blocks the calling thread: 100 ms here and for the speaker,
                        // 50 ms before SCO, and 1000 ms more when moving from SCO to the speaker.
                        SystemClock.sleep(100);
                        break;
                    case FORCE_ROUTE_SPEAKER:
                        if(mCurVoiceSpkStatus == FORCE_ROUTE_SCO) {
                            // wait before leaving SCO for the speaker
                            SystemClock.sleep(1000);
                        }
                        mAudioManager.setSpeakerphoneOn(true);
                        if (mDispatchMode == MDTAudioSystem.MODE_FULL_DUPLEX) {
                            mNdmClient.FDSetSpeakerphoneState(true);
                        }
                        SystemClock.sleep(100);
                        break;
                    case FORCE_ROUTE_SCO:
                        mAudioManager.setSpeakerphoneOn(false);
                        if (mDispatchMode == MDTAudioSystem.MODE_FULL_DUPLEX) {
                            mNdmClient.FDSetSpeakerphoneState(false);
                        }
                        OLog.w(TAG, "Sleep 50 ms before Setting sco on.");
                        SystemClock.sleep(50);
                        mAudioManager.setBluetoothScoOn(true);
                        mBluetoothManager.connectAudio();
                        break;
                }
                mCurVoiceSpkStatus = speakerRoute;
                // Volume is reapplied after a route change except in the three full-duplex modes,
                // where handleFullDuplex sets the stream from preference_fd_volume instead.
                if ((mDispatchMode != MDTAudioSystem.MODE_FULL_DUPLEX) &&
                    (mDispatchMode != MDTAudioSystem.MODE_FD_RINGING) &&
                    (mDispatchMode != MDTAudioSystem.MODE_FD_RINGBACK)) {
                    //reset volume for this audio path
                    applyVolume(getCurrentVolumeLevel());
                }
            }
        }
        if(mAudioEqData != null)
        mAudioEqData.updateActiveAudioAccessory(getActivePath());
    }

    /**
     * Creates the instance on first use from the application context; the constructor itself also
     * assigns sInstance.
     */
    public static NDMAudioManager getInstance(){
        if (sInstance == null){
            sInstance = new NDMAudioManager(MainApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    //Overall handling logic
    public int setDispatchMode(int mode) {
        switch(mode){
            case MDTAudioSystem.MODE_DISPATCH_IDLE:
                OLog.v(TAG, "AM-DISPATCH-Idle-I-1");
                break;

            case MDTAudioSystem.MODE_DISPATCH_TALK:
                OLog.v(TAG, "AM-DISPATCH-Talk-I-1");
                break;

            case MDTAudioSystem.MODE_DISPATCH_LISTEN:
                OLog.v(TAG, "AM-DISPATCH-Listen-I-1");
                break;

            case MDTAudioSystem.MODE_DISPATCH_HANGTIME:
                OLog.v(TAG, "AM-DISPATCH-HangTime-I-1");
                break;

            case MDTAudioSystem.MODE_FULL_DUPLEX:
                OLog.v(TAG, "AM-FULL-DUPLEX-I-1");
                break;

            case MDTAudioSystem.MODE_FD_RINGBACK:
                OLog.v(TAG, "AM-FD-RINGBACK-I-1");
                break;

            case MDTAudioSystem.MODE_FD_RINGING:
                OLog.v(TAG, "AM-FD-RINGING-I-1");
                break;

            default:
                OLog.w(TAG, "Illegal value: setDispatchMode: " + mode);
                return -1;
        }

        // Talk and listen wait while a tone plays: the mode is stored and onToneComplete sends it
        // here again. Any other mode runs at once and drops a stored one, so an IDLE arriving
        // before the tone ends cancels a held LISTEN.
        if ((mIsTonePlaying) && ((mode == MDTAudioSystem.MODE_DISPATCH_LISTEN) || (mode == MDTAudioSystem.MODE_DISPATCH_TALK))){
            mPendingDispatchMode = mode;
            OLog.v(TAG, "setDispatchMode() pending, mode=" + mode);
            return 0;
        }
        mPendingDispatchMode = -1;

        switch (mode) {
            case MDTAudioSystem.MODE_DISPATCH_IDLE:
                handleDispatchIdle();
                break;
            case MDTAudioSystem.MODE_DISPATCH_TALK:
                handleDispatchTalk();
                break;
            case MDTAudioSystem.MODE_DISPATCH_LISTEN:
                handleDispatchListen();
                break;
            case MDTAudioSystem.MODE_DISPATCH_HANGTIME:
                handleDispatchHangtime();
                break;
            case MDTAudioSystem.MODE_FULL_DUPLEX:
                handleFullDuplex();
                break;
            case MDTAudioSystem.MODE_FD_RINGBACK:
                handleFDRingback();
                break;
            case MDTAudioSystem.MODE_FD_RINGING:
                handleFDRinging();
                break;
            default:
                break;
        }

        switch(mode){
            case MDTAudioSystem.MODE_DISPATCH_IDLE:
                OLog.v(TAG, "AM-DISPATCH-Idle-O-1");
                break;

            case MDTAudioSystem.MODE_DISPATCH_TALK:
                OLog.v(TAG, "AM-DISPATCH-Talk-O-1");
                break;

            case MDTAudioSystem.MODE_DISPATCH_LISTEN:
                OLog.v(TAG, "AM-DISPATCH-Listen-O-1");
                break;

            case MDTAudioSystem.MODE_DISPATCH_HANGTIME:
                OLog.v(TAG, "AM-DISPATCH-HangTime-O-1");
                break;

            case MDTAudioSystem.MODE_FULL_DUPLEX:
                OLog.v(TAG, "AM-FULL-DUPLEX-O-1");
                break;

            case MDTAudioSystem.MODE_FD_RINGBACK:
                OLog.v(TAG, "AM-FD-RINGBACK-O-1");
                break;

            case MDTAudioSystem.MODE_FD_RINGING:
                OLog.v(TAG, "AM-FD-RINGING-O-1");
                break;

            default:
                break;
        }

        return 0;
    }

    public int setAudioEnv(int envMode) {
        OLog.v(TAG, "enter setAudioEnv() with envMode = " + envMode);
        // During a momentary tone the request is stored without checking and applied by
        // onToneComplete, which drops values other than high and low.
        if (mIsTonePlaying &&
            (mOngoingTone >= MDTAudioSystem.START_OF_MOMENTARY_TONE) && (mOngoingTone <= MDTAudioSystem.END_OF_MOMENTARY_TONE)) {
            mPendingAudioEnv = envMode;
            return 0;
        }

        // Only low and high are accepted; any other value returns -1 and leaves the environment
        // unchanged, while a valid one reroutes through updateSpeaker.
        if ((envMode == MDTAudioSystem.AUDIO_ENV_LOW) ||
            (envMode == MDTAudioSystem.AUDIO_ENV_HIGH)) {
            mAudioEnvMode = envMode;
        } else {
            OLog.e(TAG, "Invalid envMode: " + envMode);
            return -1;
        }

        updateSpeaker();
        return 0;
    }

    public int getAudioEnv() {
        return mAudioEnvMode;
    }

    /**
     * Silent ringer gives SILENCE; vibrate gives vibration and tone if the ring stream volume is
     * above 0, else vibration only; normal gives both when the app preference is on or the system
     * vibrate-when-ringing setting is 1, else tone only. A missing system setting falls back to
     * tone only.
     */
    public int getVibeMode(){
        int selectedVibeMode = 0;
        int ringerMode = mAudioManager.getRingerMode();
        switch(ringerMode){
            case AudioManager.RINGER_MODE_SILENT:
                selectedVibeMode = SILENCE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                    selectedVibeMode = VIBE_AND_TONE;
                } else {
                    selectedVibeMode = VIBE_ONLY;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                int vibe_on_call = 0;
                if (mSharedPreferences.getBoolean("preferences_vibrate_on_call", false)) {
                    vibe_on_call = 1;
                } else {
                    try {
                        vibe_on_call = Settings.System.getInt(mContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING);
                    } catch (Settings.SettingNotFoundException ex) {
                        OLog.e(TAG, "Setting not Found", ex);
                        selectedVibeMode = TONE_ONLY;
                        break;
                    }
                }
                if (vibe_on_call == 1) {
                    selectedVibeMode = VIBE_AND_TONE;
                } else {
                    selectedVibeMode = TONE_ONLY;
                }
                break;
            default:
                selectedVibeMode = TONE_ONLY;
                break;
        }
        return selectedVibeMode;
    }

    /**
     * Stops voice-note playback for every tone except the voice-note record tone, then acts by
     * alert mode. Repeating tones and any id above 26 use the long vibration, the two
     * received-call tones the short one; only the FD ringer loops its vibration.
     */
    public int startTone(int tone){
        OLog.v(TAG, "startTone, tone = " + tone);
        int status = 0;

        if (tone != MDTAudioSystem.TONE_VN_RECORD){
            VoiceNotePlayer.getInstance().stop();
        }

        int vibeMode = getVibeMode();
        switch(vibeMode){
            case TONE_ONLY:
                status = playTone(tone);
                break;
            case VIBE_ONLY:
                mVibRepeat = (tone == MDTAudioSystem.TONE_FD_RINGER) ? 0 : -1;
                // In vibrate-only mode these tones vibrate without sound, while any other tone
                // still plays as sound.
                if ((tone >= MDTAudioSystem.START_OF_REPEATING_TONE) && (tone <= MDTAudioSystem.END_OF_REPEATING_TONE) ||
                    (tone > 26)){
                    mCurrentVibePattern = mVibePatternLong;
                    startVibrator();
                } else if ((tone == MDTAudioSystem.TONE_GC_RCVD) || (tone == MDTAudioSystem.TONE_PC_RCVD)) {
                    mCurrentVibePattern = mVibePatternShort;
                    startVibrator();
                } else {
                    status = playTone(tone);
                }
                break;
            case VIBE_AND_TONE:
                mVibRepeat = (tone == MDTAudioSystem.TONE_FD_RINGER) ? 0 : -1;
                if ((tone >= MDTAudioSystem.START_OF_REPEATING_TONE) && (tone <= MDTAudioSystem.END_OF_REPEATING_TONE) ||
                    (tone > 26)){
                    mCurrentVibePattern = mVibePatternLong;
                    startVibrator();
                } else if ((tone == MDTAudioSystem.TONE_GC_RCVD) || (tone == MDTAudioSystem.TONE_PC_RCVD)) {
                    mCurrentVibePattern = mVibePatternShort;
                    startVibrator();
                }
                // In this mode the tone always plays, whether or not a vibration was started for
                // it.
                status = playTone(tone);
                break;
            case SILENCE:
                // In silent mode only momentary tones below TONE_GC_RCVD or above TONE_PC_RCVD,
                // the FD ringer and the talk-prohibit tone still sound; any other tone returns 0
                // without sound.
                if ((tone >= MDTAudioSystem.START_OF_MOMENTARY_TONE) && (tone < MDTAudioSystem.TONE_GC_RCVD) || (tone > MDTAudioSystem.TONE_PC_RCVD) && (tone <= MDTAudioSystem.END_OF_MOMENTARY_TONE) ||
                    (tone == MDTAudioSystem.TONE_FD_RINGER) || (tone == MDTAudioSystem.TONE_TALK_PROHIBIT)){
                    status = playTone(tone);
                }
                break;
            default:
                OLog.e(TAG, "invalid vibe mode");
        }
        return status;
    }

    public int playTone(int tone){
        // tones 0-11, 12-25 and 26 are played as tone types 0, 1 and 2
        int toneType = -1;
        // Ids outside the three ranges return -1 before any state changes, so an unsupported tone
        // leaves routing and queue playback as they were.
        if ((tone >= MDTAudioSystem.START_OF_MOMENTARY_TONE) && (tone <= MDTAudioSystem.END_OF_MOMENTARY_TONE)){
            toneType = MDTAudioSystem.TYPE_TONE_MOMENTARY;
        } else if ((tone >= MDTAudioSystem.START_OF_REPEATING_TONE) && (tone <= MDTAudioSystem.END_OF_REPEATING_TONE)){
            toneType = MDTAudioSystem.TYPE_TONE_REPEATING;
        } else if ((tone >= MDTAudioSystem.START_OF_CONTINUOUS_TONE) && (tone <= MDTAudioSystem.TONE_TALK_PROHIBIT)){
            toneType = MDTAudioSystem.TYPE_TONE_CONTINUOUS;
        } else {
            OLog.e(TAG, "Unsupport tone playing! id = " + tone);
            return -1;
        }

        if (mTonePlayer != null){
            OLog.v(TAG, "calling TonePlayer to play tone " + tone);
            // The tone is marked active and queued voice playback paused before routing;
            // onToneComplete clears the flag and re-enables playback in listen mode.
            mIsTonePlaying = true;
            if (mAudioQueue != null) {
                mAudioQueue.enablePlaying(false);
            }

            mOngoingTone = tone;
            // Routing runs before play so updateSpeaker already sees the tone as active and picks
            // its output.
            updateSpeaker();
            mTonePlayer.play(mContext, tone, toneType);
        } else {
            OLog.e(TAG, "TonePlayer is null!");
            return -1;
        }
        return 0;
    }

    /**
     * Reads the pattern and repeat index when run executes, not when the thread is made, so
     * startTone's latest choice is the one used.
     */
    private class VibratorThread extends Thread {

        public void run() {
            mVibrator.vibrate(mCurrentVibePattern, mVibRepeat);
            SystemClock.sleep(PAUSE_LENGTH);
        }
    }

    /**
     * The first call creates and starts the thread and fetches the Vibrator; while the field stays
     * set, later calls invoke run directly, so the vibrate call and the 1200 ms sleep happen on
     * the caller's thread.
     */
    private void startVibrator() {
        if (mVibratorThread == null) {
            mVibratorThread = new VibratorThread();
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            mVibratorThread.start();
        } else {
            mVibratorThread.run();
        }
    }

    /**
     * Clearing the field makes the next startVibrator create a new thread; callers check mVibrator
     * for null first because cancel needs it.
     */
    private void stopVibrator() {
        if (mVibratorThread != null) {
            mVibratorThread = null;
        }
        mVibrator.cancel();
    }

    /**
     * Stops the player and any vibration, then runs the same completion path as a finished tone,
     * so held modes and environments are applied; returns -1 only when there is no player.
     */
    public int stopTone(){
        OLog.v(TAG, "stopTone()");
        if (mTonePlayer == null) {
            return -1;
        }
        mTonePlayer.stop();

        if (mVibrator != null) {
            stopVibrator();
        }
        mOngoingTone = -1;
        onToneComplete();
        return 0;
    }

    /**
     * Follows the priority of updateSpeaker but without the received-call tone override, so in the
     * low environment those tones play on the speaker while this reports the earpiece.
     */
    public int getActivePath() {
        //If a wired headset is plugged, use it
        //else if BT is connected and wanted, use BT
        //else if speaker is selected, use speaker
        //else use Earpiece
        int activePath = MDTAudioSystem.DEVICE_OUT_EARPIECE;

        if (mIsHeadsetPlugged) {
            activePath = MDTAudioSystem.DEVICE_OUT_WIRED_HEADSET;
        } else if ((mBluetoothHeadsetStatus == 1) && mUserWantBTOn){
            activePath = MDTAudioSystem.DEVICE_OUT_BLUETOOTH_SCO;
        } else if (mAudioEnvMode == MDTAudioSystem.AUDIO_ENV_HIGH) {
            activePath = MDTAudioSystem.DEVICE_OUT_SPEAKER;
        }
        OLog.v(TAG, "Active path = " + activePath);

        return activePath;
    }

    //Handling Dispatch States
    private void handleDispatchIdle(){
        // Tears down the call: releases the recorder, stops vibration, frees the queue unless
        // PttUtils still reports an active dispatch call, leaves communication mode if this class
        // entered it, and finishes any audio dump by scanning its files.
        mIsUpgradeFDCall = false;
        if (mAudioRecorder != null){
            mAudioRecorder.release();
            mAudioRecorder = null;
        }

        if (mVibrator != null) {
            stopVibrator();
        }

        if (mAudioQueue != null && !PttUtils.isDispatchCallActive()){
            OLog.v(TAG, "Destroy Audio Queue");
            mAudioQueue.release();
            mAudioQueue = null;
        }

        // talkAllowed is true only when hangtime set communication mode here, so a mode set by
        // someone else is not reverted.
        if (talkAllowed == true) {
            if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setParameters("voip=off");
                mClearAudioMode = false;
            }
        }

        // Only the internal-storage dump path sets currentDumpDir, so an external dump folder is
        // not scanned here; the counter is reset for the next scan.
        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            MDTAudioSystem.getInstance().freeAudioDumpDir();
            if (currentDumpDir != null) {
               File dumpFile = new File(currentDumpDir);
               mediaScanRecursive(dumpFile);
               recurDumpCnt = 0;
            }
        }

        // Focus is abandoned now in normal mode; otherwise mClearAudioMode is set so
        // clearAudioMode can finish the job later.
        if (mAudioManager.getMode() == AudioManager.MODE_NORMAL) {
            OLog.v(TAG, "abandonAudioFocus() called in IDLE!");
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        } else {
            mClearAudioMode = true;
        }

        // After a full-duplex call it waits 200 ms, then restores the saved state: the Bluetooth
        // wish becomes mUserWantBTOn or mPreviousUserWantBTOn, so false and true gives true, and
        // the environment is toggled back when it differs from the saved one.
        if(isFDCall){
            SystemClock.sleep(200);
            mUserWantBTOn = !(!mUserWantBTOn && !mPreviousUserWantBTOn);
            if (mPreviousEnvMode != getAudioEnv()) {
                MainApp.getInstance().mAudioModeManager.toggleAudioMode();
            }
            MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
            isFDCall = false;
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }

        // Idle is set before updateSpeaker so routing takes its idle branch.
        mDispatchMode = MDTAudioSystem.MODE_DISPATCH_IDLE;
        mIsPttStarted = false;
        talkAllowed = false;

        OLog.v(TAG, "DispatchMode transit to IDLE");
        updateSpeaker();
    }

    /**
     * Accepted only from hangtime: starts dump 0 when dumping is on and enables recording; from
     * any other mode it logs and leaves the state unchanged.
     */
    private void handleDispatchTalk(){
        if (mDispatchMode == MDTAudioSystem.MODE_DISPATCH_HANGTIME){
            if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
                MDTAudioSystem.getInstance().startAudioDump(0);
            }

            if (mAudioRecorder != null){
                mAudioRecorder.enableRecording(true);
            }
            mDispatchMode = MDTAudioSystem.MODE_DISPATCH_TALK;
            mIsPttStarted = true;

            OLog.v(TAG, "DispatchMode transit to DISPATCH_TALK");
        } else {
            OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
        }
    }

    /**
     * Accepted only from hangtime: starts dump 1 when dumping is on and enables queue playback;
     * from any other mode it logs and leaves the state unchanged.
     */
    private void handleDispatchListen(){
        if (mDispatchMode == MDTAudioSystem.MODE_DISPATCH_HANGTIME){
            if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
                MDTAudioSystem.getInstance().startAudioDump(1);
            }

            if (mAudioQueue != null){
                mAudioQueue.enablePlaying(true);
            }
            mDispatchMode = MDTAudioSystem.MODE_DISPATCH_LISTEN;
            mIsPttStarted = true;

            OLog.v(TAG, "DispatchMode transit to DISPATCH_LISTEN");
        } else {
            OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
        }
    }

    /**
     * Hangtime sits between transmissions. From idle it takes transient voice-call focus and,
     * unless already in communication mode, enters it and sets talkAllowed. From listen or full
     * duplex it waits for jitter packets to drain when no voice note plays. From FD ringback it
     * undoes a mode switch made by startRingbackTone. Recording and playback are paused, and
     * routing is updated only when coming from idle.
     */
    private void handleDispatchHangtime(){
        boolean isNeedSpeakerUpdate = true;
        switch(mDispatchMode){
            case MDTAudioSystem.MODE_DISPATCH_IDLE: // idle
                OLog.v(TAG, "requestAudioFocus() called in HANGTIME!");
                // A new dump folder is chosen for each call that starts from idle.
                cleanUpAudioDumpDirectory();
                mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    talkAllowed = false;
                } else {
                    talkAllowed = true;
                    // disableSetAudioMode skips only setMode; voip=on and mClearAudioMode are
                    // still set.
                    if(!MainApp.getInstance().disableSetAudioMode())
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    mAudioManager.setParameters("voip=on");
                    mClearAudioMode = true;
                }
                break;

            case MDTAudioSystem.MODE_DISPATCH_LISTEN: // listen
            case MDTAudioSystem.MODE_FULL_DUPLEX: // full duplex
                // Full duplex reaches this wait as well, then falls through to skip the routing
                // update.
                if (VoiceNotePlayer.getInstance().getStatus() == VoiceNotePlayer.Status.STOPPED) {
                    MDTAudioSystem.getInstance().waitJitterPacketsOut();
                }
                // fall through
            case MDTAudioSystem.MODE_DISPATCH_TALK: // talk
            case MDTAudioSystem.MODE_DISPATCH_HANGTIME: // hangtime
                isNeedSpeakerUpdate = false;
                break;

            case MDTAudioSystem.MODE_FD_RINGBACK: // FD ringback
                if (audioModeChange) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mAudioManager.setParameters("voip=off");
                    audioModeChange = false;
                }
                isNeedSpeakerUpdate = false;
                break;

            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
                return;
        }

        if (mAudioRecorder != null){
            mAudioRecorder.enableRecording(false);
        }
        if (mAudioQueue != null){
            mAudioQueue.enablePlaying(false);
        }

        mDispatchMode = MDTAudioSystem.MODE_DISPATCH_HANGTIME;
        OLog.v(TAG, "DispatchMode transit to DISPATCH_HANGTIME");

        if (isNeedSpeakerUpdate){
            updateSpeaker();
        }
    }

    /**
     * Entering from ringing without an upgrade saves the environment and toggles it when high. It
     * then picks a fresh dump folder, starts dump 2, enables both directions, updates the EQ path
     * and sets the voice stream to preference_fd_volume, defaulting to two below the maximum.
     */
    private void handleFullDuplex(){

        if(mDispatchMode == MDTAudioSystem.MODE_FD_RINGING) {
            mPreviousEnvMode = getAudioEnv();
            if(!mIsUpgradeFDCall){
                if(mPreviousEnvMode == MDTAudioSystem.AUDIO_ENV_HIGH){
                    MainApp.getInstance().mAudioModeManager.toggleAudioMode();
                }
            }
        }
        // Set for every full-duplex call so handleDispatchIdle restores the saved environment and
        // Bluetooth wish.
        isFDCall = true;

        cleanUpAudioDumpDirectory();

        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            MDTAudioSystem.getInstance().startAudioDump(2);
        }

        if (mAudioRecorder != null){
            mAudioRecorder.enableRecording(true);
        }
        if (mAudioQueue != null){
            mAudioQueue.enablePlaying(true);
        }

        if (mAudioEqData != null) {
            mAudioEqData.updateActiveAudioAccessory(getActivePath());
        }

        // Special care for FD
        int defaultVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2;
        // Full duplex uses its own stored volume and a single setStreamVolume call, not the PTT
        // level or applyVolume.
        int fdVolume = mSharedPreferences.getInt("preference_fd_volume", defaultVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, fdVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        mDispatchMode = MDTAudioSystem.MODE_FULL_DUPLEX;
        OLog.v(TAG, "DispatchMode transit to FULL_DUPLEX");
    }

    /**
     * Any non-idle start marks an upgrade. The Bluetooth wish saved is true when no headset is
     * connected, so connected with the wish off saves false. A fresh call in the high environment
     * toggles once and sets isFDCall so idle can toggle back.
     */
    private void handleFDRingback(){
        mIsUpgradeFDCall = !(mDispatchMode == MDTAudioSystem.MODE_DISPATCH_IDLE);
        mPreviousEnvMode = getAudioEnv();
        mPreviousUserWantBTOn = !isBluetoothConnected() || mUserWantBTOn;
        if (!mIsUpgradeFDCall)
        {
            if(mPreviousEnvMode == MDTAudioSystem.AUDIO_ENV_HIGH){
                MainApp.getInstance().mAudioModeManager.toggleAudioMode();
                isFDCall = true;
            }
        }
        mDispatchMode = MDTAudioSystem.MODE_FD_RINGBACK;
    }

    /**
     * From idle it takes transient ring-stream focus; from any other mode it marks an upgrade,
     * which handleFullDuplex reads to skip the environment toggle.
     */
    private void handleFDRinging(){
        if (mDispatchMode != MDTAudioSystem.MODE_DISPATCH_IDLE) {
            mIsUpgradeFDCall = true;
        } else {
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_RING,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        mDispatchMode = MDTAudioSystem.MODE_FD_RINGING;
    }

    public void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener l){
        mOnToneStatusListener = l;
    }

    /**
     * Only a success status for the tone currently tracked runs completion, so a late report for
     * an earlier tone does not end a newer one; every status reaches the outer listener when one
     * is set.
     */
    public void onToneStatus(int status, int tone){
        if (status == MDTAudioSystem.STATUS_TONE_PLAYING_SUCCESS){
            OLog.v(TAG, "Tone (tone: " + tone + ") Completed!");
            if (mOngoingTone == tone){
                mOngoingTone = -1;
                onToneComplete();
            }
        }

        if (mOnToneStatusListener != null){
            mOnToneStatusListener.onToneStatus(status, tone);
        }
    }

    /**
     * Undoes playTone: clears the flag and re-enables queue playback in listen mode, applies a
     * stored high or low environment and refreshes the mode manager, reroutes, then replays a held
     * dispatch mode. When idle with a connected, enabled and wanted Bluetooth headset, SCO audio
     * is dropped and the route marked none so the next tone reconnects it.
     */
    protected void onToneComplete(){
        mIsTonePlaying = false;

        if ((mAudioQueue != null) && (mDispatchMode == MDTAudioSystem.MODE_DISPATCH_LISTEN)){
            mAudioQueue.enablePlaying(true);
        }

        if ((mPendingAudioEnv == MDTAudioSystem.AUDIO_ENV_HIGH) ||
                    (mPendingAudioEnv == MDTAudioSystem.AUDIO_ENV_LOW)){
            setAudioEnv(mPendingAudioEnv);
            MainApp.getInstance().mAudioModeManager.updateAudioModeChange();
            mPendingAudioEnv = -1;
        }

        updateSpeaker();

        if (mPendingDispatchMode >= 0){
            OLog.v(TAG, "onToneComplete(), set pending mode= " + mPendingDispatchMode);
            // mIsTonePlaying is already false here, so this call runs the handler instead of
            // holding the mode again, and it resets mPendingDispatchMode.
            setDispatchMode(mPendingDispatchMode);
        }
        OLog.v("OMICRON_INT_KPI", "NDM_AUDIO_MANAGER_TONE_COMPLETE");
        if (isBluetoothConnected() && !isBluetoothDisabled() && getUserWantBT() && (mDispatchMode == MDTAudioSystem.MODE_DISPATCH_IDLE)) {
            mBluetoothManager.disconnectAudio();
            mCurVoiceSpkStatus = FORCE_ROUTE_NONE;
        }
    }

    //public functions
    @Override
    public void amrInit() {
        OLog.v(TAG, "amrInit");
    }

    @Override
    public void loadToneTuningData() {
        if (mTonePlayer == null) {
            return;
        }
        mTonePlayer.loadToneTuningData();
    }

    @Override
    public void loadEQValues() {
        if (mAudioEqData == null) {
            return;
        }
        mAudioEqData.loadEQValues();
    }

    public boolean isPTTOngoing(){
        return mIsPttStarted;
    }

    /**
     * Reuses the queue when the buffer size matches and replaces it when the size differs. The
     * size is recorded only when a queue is built, which is the value audioQueueWrite uses to
     * rebuild.
     */
    @Override
    public void audioQueueCreate(int audioTrackbufferSizeMsec) {
        OLog.v(TAG, "audioQueueCreate");
        if ((mAudioQueue != null) && (mAudioQueue.mAudioTrackbufferSizeMsec != audioTrackbufferSizeMsec)){
            mAudioQueue.release();
            mAudioQueue = null;
        }

        if (mAudioQueue == null) {
            mAudioQueue = new AudioQueue(mContext, audioTrackbufferSizeMsec);
            mAudioTrackBufferSizeMsec = audioTrackbufferSizeMsec;
        }
    }

    @Override
    public void audioQueueDestroy() {
    }

    @Override
    public void audioQueueStart() {
        OLog.v(TAG, "audioQueueStart");
        if (mAudioQueue != null) {
            mAudioQueue.play();
        }
    }

    @Override
    public void audioQueueStop() {
        OLog.v(TAG, "audioQueueStop");
        if (mAudioQueue != null) {
            mAudioQueue.stop();
        }
    }

    @Override
    public void audioQueueWrite(short[] buffer, int length) {
        if(mAudioQueue == null){
            OLog.v(TAG, "AudioQueueWrite creating audioqueue");
            audioQueueCreate(mAudioTrackBufferSizeMsec);
            audioQueueStart();
            if ((mOngoingTone == -1) && (mDispatchMode == MDTAudioSystem.MODE_DISPATCH_LISTEN)){
                mAudioQueue.enablePlaying(true);
            }
        }
        mAudioQueue.write(buffer, length);
    }

    /**
     * A recorder with another sampling rate is released and rebuilt. If AudioRecorder throws
     * IllegalStateException the field stays null, and start and stop then do nothing.
     */
    private synchronized void audioRecordCreate(int samplingRate, int samplesPerBuffer, boolean needRefresh) {
        if ((mAudioRecorder != null) && (samplingRate != mAudioRecorder.getSamplingRate())){
            mAudioRecorder.release();
            mAudioRecorder = null;
        }

        if (mAudioRecorder == null) {
            try {
                mAudioRecorder =
                    new AudioRecorder(mContext, MDTAudioSystem.getInstance(), samplingRate, samplesPerBuffer, needRefresh);
            } catch (java.lang.IllegalStateException e) {
                OLog.e(TAG, "mAudioRecorder failed to be intialized.");
            }
        }
    }

    @Override
    public void audioRecordCreate(int samplingRate, int samplesPerBuffer) {
        audioRecordCreate(samplingRate, samplesPerBuffer, false);
    }

    @Override
    public void audioRecordDestroy() {
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    /**
     * Shares the instance lock with the private audioRecordCreate, so a start waits while a
     * recorder is being rebuilt.
     */
    @Override
    public synchronized void audioRecordStart(int samplesPerBuffer) {
        if (mAudioRecorder != null) {
            mAudioRecorder.startRecording(samplesPerBuffer);
        }
    }

    @Override
    public void audioRecordStop() {
        if (mAudioRecorder != null) {
            mAudioRecorder.stopRecording();
        }
    }


    /**
     * Returns at once unless MainApp reports the server as enabled. The listener is built once and
     * kept, then registered with the shared client on each check before the update starts;
     * DATA_SAVED reloads EQ values and tone tuning, other results are only logged.
     */
    public void checkConfigurationUpdate(){

        if (!MainApp.isOmegaServerEnabled()) return;

        OLog.i(TAG, "Checking for audio configuration update");
        if (mResultListener == null){
            mResultListener = new ConfigurationUpdateClient.ResultListener(){
                public void onResult(ConfigurationUpdateClient client, int resultId) {

                    switch (resultId){
                        case ConfigurationUpdateClient.NETWORK_ERROR:
                        case ConfigurationUpdateClient.NETWORK_TIMEOUT:
                        case ConfigurationUpdateClient.DATA_CORRUPTED:
                        case ConfigurationUpdateClient.NO_UPDATE:
                            {
                                OLog.v(TAG, "onResult, resultId = "+resultId);
                                break;
                            }
                        case ConfigurationUpdateClient.DATA_SAVED:
                            {
                                OLog.v(TAG, "Apply downloaded audio tuning data...");
                                MDTAudioSystem.getInstance().loadEQValues();
                                loadToneTuningData();
                                break;
                            }
                        default:
                        {
                            break;
                        }
                    }
                }
            };
        }

        ConfigurationUpdateClient client = ConfigurationUpdateClient.getInstance();
        String serverUrl = mContext.getResources().getString(R.string.audio_tuning_path);
        client.setContext(mContext);
        client.setServerUrl(serverUrl);
        client.addResultListener(mResultListener);

        client.startUpdate();
    }

    public boolean istHeadsetPlugged() {
        return mIsHeadsetPlugged;
    }

    /**
     * The mic counts as busy only in a mode other than normal or ringtone that this class did not
     * set, such as a phone call or a communication mode already active when hangtime began.
     */
    public boolean isMicAvailable() {
        boolean isMicAvailable = true;
        int audioMode = mAudioManager.getMode();
        if (!talkAllowed && (audioMode != AudioManager.MODE_NORMAL) && (audioMode != AudioManager.MODE_RINGTONE)) {
            isMicAvailable = false;
            OLog.v(TAG, "mic not available");
        }
        return isMicAvailable;
    }

    //Audio Focus
    final AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        // On focus gain after a pause caused by a ringing phone only the speakerphone setting is
        // restored from the environment; any other gain runs full routing. Losses are only logged,
        // apart from marking that pause.
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    OLog.v(TAG, "received AUDIOFOCUS_GAIN");
                    if(mPausedByRinging) {
                        mAudioManager.setSpeakerphoneOn(getAudioEnv() == MDTAudioSystem.AUDIO_ENV_HIGH);
                        mPausedByRinging = false;
                    } else {
                        updateSpeaker();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT");
                    if ((MainApp.getInstance().mAudioModeManager.getUMTSCallState() == TelephonyManager.CALL_STATE_RINGING
                        && mDispatchMode != MDTAudioSystem.MODE_FULL_DUPLEX)) {
                        mPausedByRinging = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:

                    OLog.v(TAG, "Received AUDIOFOCUS_LOSS");

                    break;
                default:
                    OLog.e(TAG, "Unknown audio focus change code");
            }
        }
    };


    public static int getDispatchMode() {
        return mDispatchMode;
    }

    public int getAudioDumpSetting() {
        return mAudioDumpMode;
    }

    /**
     * Stores the mode and sends it to native code. Free space is available blocks times block size
     * over 1048576, so 512 blocks of 1024 bytes is 0.5 MB; below 1 MB a dialog warns while dumping
     * stays on.
     */
    public void setAudioDumpSetting(Integer value) {
        OLog.v(TAG, "setAudioDumpSetting " + value);
        mAudioDumpMode = value;

        MDTAudioSystem.getInstance().setAudioDumpModeNative(mAudioDumpMode);

        // check for storage space if audio dump is enabled
        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            String basePath = DeviceProfile.getStoragePath();
            StatFs statFs = new StatFs(basePath);
            double availableMemInMB = (double)statFs.getAvailableBlocksLong() * (double)statFs.getBlockSizeLong() / 1048576.0;
            OLog.v(TAG, "Available space  at " + basePath + " = " + availableMemInMB + " MB.");
            if(availableMemInMB < 1){
                showDialog("extra_dialog_type", DialogActivity.DialogType.AUDIO_DUMP_INSUFFICIENT_MEMORY.ordinal());
            }
        }
    }

    /**
     * With external storage the new folder goes under ndm_log there and currentDumpDir is left
     * unchanged. On internal storage, once ndm_log holds 10 or more entries the oldest
     * timestamp-named folder is deleted first, skipping names that do not parse as
     * yyyy-MM-dd_HHmmss. The new folder is named by the current time.
     */
    private void cleanUpAudioDumpDirectory() {
        if (mAudioDumpMode != MDTAudioSystem.AUDIO_DUMP_MODE_NONE) {
            MDTAudioSystem mts = MDTAudioSystem.getInstance();
            String extStorage = mts.getExtStoragePath();
            if(extStorage != null) {
                Calendar mCalendar = Calendar.getInstance();
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                mts.setAudioDumpDir(extStorage + File.separator + "ndm_log", mDateFormat.format(mCalendar.getTime()));
            } else {
                String intStorage = mts.getIntStoragePath() + File.separator + "ndm_log";
                Calendar mCalendar = Calendar.getInstance();
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                File dir = new File(intStorage);
                File[] files = dir.listFiles();
                if(files != null && files.length >= 10) {
                    List<Date> mDateList = new ArrayList<Date>();
                    for(File f : files) {
                        try {
                            Date d = mDateFormat.parse(f.getName());
                            mDateList.add(d);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Ascending order puts the oldest timestamp at index 0.
                    Collections.sort(mDateList, new Comparator<Date>(){
                        public int compare(Date d1, Date d2) {
                            return d1.compareTo(d2);
                        }
                    });
                    // Formatting the parsed date with the same pattern gives back the folder's
                    // name, so this points at the oldest folder.
                    File oldestDir = new File(intStorage + File.separator + mDateFormat.format(mDateList.get(0)));
                    OLog.v(TAG, "Deleting audio dir = " + oldestDir);
                    deleteRecursive(oldestDir);
                }
                currentDumpDir = intStorage + "/" + mDateFormat.format(mCalendar.getTime());
                mts.setAudioDumpDir(intStorage, mDateFormat.format(mCalendar.getTime()));
            }
        }
    }

    /**
     * Descends into directories while fewer than 110 files have been scanned and requests a media
     * scan for each file; the count is checked only on entering a directory, so the last one
     * entered can push it past 110.
     */
    private void mediaScanRecursive(File dumpFile) {
        if (dumpFile.isDirectory() && recurDumpCnt < MAX_RECUR_DUMP_FILES){
            for (File dumpFileIndex : dumpFile.listFiles())
                mediaScanRecursive(dumpFileIndex);
        }
        if (!dumpFile.isDirectory()) {
            MediaUtils.requestMediaScan(mContext, dumpFile);
            recurDumpCnt++;
        }
    }

    /**
     * Children are deleted first because File.delete removes a directory only when it is empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();

    }


    /**
     * NEW_TASK lets the activity start from a non-activity context such as the application context
     * getInstance passes.
     */
    @Override
    public void showDialog(String type, int error_code) {
        Intent TestDlg = new Intent(mContext, DialogActivity.class);
        TestDlg.putExtra(type, error_code);
        TestDlg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(TestDlg);
    }

    /**
     * From API 23 the ring stream is muted only while no interruption filter is active, and the
     * flag takes what the system then reports; older versions use setStreamMute and set the flag
     * directly. Nothing happens while already muted.
     */
    public void muteRinger() {
        if (!isRingerMuted) {
            if (Build.VERSION.SDK_INT >= 23) {
                if(mNotificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                    isRingerMuted = mAudioManager.isStreamMute(AudioManager.STREAM_RING);
                }
            } else {
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, true);
                isRingerMuted = true;
            }

        }
    }

    /**
     * Mirrors muteRinger; while an interruption filter is active nothing changes and the flag
     * stays set, so a later call tries again.
     */
    public void unmuteRinger() {
        if (isRingerMuted) {
            if (Build.VERSION.SDK_INT >= 23) {
                if(mNotificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                    isRingerMuted = mAudioManager.isStreamMute(AudioManager.STREAM_RING);
                }
            } else {
                mAudioManager.setStreamMute(AudioManager.STREAM_RING, false);
                isRingerMuted = false;
            }

        }
    }

    /**
     * Acts only while mClearAudioMode is set. In communication mode with idle dispatch it returns
     * to normal, turns voip off and abandons focus; during a phone call or ringing it starts a
     * poller that calls back here when that ends. In any other case the flag stays set.
     */
    public void clearAudioMode(){
        OLog.v(TAG, "mClearAudioMode = " + mClearAudioMode + " AudioManagerMode = " + mAudioManager.getMode());
        if(mClearAudioMode) {
            if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION && mDispatchMode == MDTAudioSystem.MODE_DISPATCH_IDLE) {
                // leave voip mode once dispatch is idle
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.setParameters("voip=off");
                mClearAudioMode = false;
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
            } else if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL || mAudioManager.getMode() == AudioManager.MODE_RINGTONE) {
                // wait until the call or ringing mode ends, then retry
                new AudioModePollingThread().start();
            }
        }
    }

    /**
     * Turning the wish off drops SCO at once; turning it on only sets the flag, and the route
     * follows on the next updateSpeaker.
     */
    public void userWantBT(boolean onOrOff) {
        if (!onOrOff) {
            mBluetoothManager.disconnectAudio();
            mAudioManager.setBluetoothScoOn(false);
        }
        mUserWantBTOn = onOrOff;
    }

    public boolean isBluetoothDisabled() {
        return mAudioEqData.isBluetoothDisabled();
    }

    public boolean isBluetoothConnected() {
        return mBluetoothManager.isBluetoothHeasetConnected();
    }

    public boolean getUserWantBT() {
        return mUserWantBTOn;
    }

    public void muteMicrophone(boolean on) {
        mNdmClient.muteDuplexMicrophone(on);
    }

    /**
     * Boost counts as disabled when either the EQ data says so or the configuration client is in
     * its dev tuning mode.
     */
    public boolean isVolBoostDisabled(){
        ConfigurationUpdateClient client = ConfigurationUpdateClient.getInstance();
        return mAudioEqData.isVolBoostDisabled() || client.getDevTuningMode();
    }

    public void setCurrentVolumeLevel(int volumeLevel) {
        setCurrentVolumeLevel(volumeLevel, true);
    }

    /**
     * Stores the level, sends it to native code, then splits it into stream level and boost steps
     * of 3 each: maximum 7 and level 9 gives 2 steps and a boost of 6. With the flag false a level
     * above the maximum reuses the earlier step count, and one at or below clears the count
     * without calling setAudioBoost; the stream is set only with the flag true outside idle.
     */
    private void setCurrentVolumeLevel(int volumeLevel, boolean shouldAdjustStreamLevel) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_PTT_VOLUME, volumeLevel);
        editor.apply();
        mNdmClient.setNativeVolume(volumeLevel);
        int maxLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (volumeLevel > maxLevel) {
            if (shouldAdjustStreamLevel) {
                mAudioBoostSteps = volumeLevel - maxLevel;
            }
            MDTAudioSystem.getInstance().setAudioBoost(mAudioBoostSteps * AUDIO_BOOST_STEP_GAIN);
        } else {
            mAudioBoostSteps = 0;
            if (shouldAdjustStreamLevel) {
                MDTAudioSystem.getInstance().setAudioBoost(mAudioBoostSteps);
            }
        }
        if ((mDispatchMode != MDTAudioSystem.MODE_DISPATCH_IDLE) && shouldAdjustStreamLevel) {
            applyVolume(volumeLevel);
        }
        mCurrentVolumeLevel = volumeLevel;
        OLog.v(TAG, "setCurrentVolume to " + mCurrentVolumeLevel + ". Adjust stream level: " + shouldAdjustStreamLevel);
    }

    /**
     * From API 23 it walks the voice-call stream one level at a time, current level included, so 2
     * to 5 sets 2, 3, 4, 5; older versions set the target directly.
     */
    private void applyVolume(int volumeLevel) {
        if (Build.VERSION.SDK_INT >= 23) {
            int oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (volumeLevel > oldVolume) {
                for (int i = oldVolume; i <= volumeLevel; i++) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            } else {
                for (int i = oldVolume; i >= volumeLevel; i--) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public int getCurrentVolumeLevel() {
        OLog.v(TAG, "mCurrentVolumeLevel is " + mCurrentVolumeLevel);
        return mCurrentVolumeLevel;
    }

    /**
     * Only a level above the stream maximum is lowered, to the maximum, which also resets the
     * boost steps and the boost.
     */
    public void disableAudioBoost() {
        final int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (mCurrentVolumeLevel > maxVolume) {
            setCurrentVolumeLevel(maxVolume);
        }
    }

    /**
     * During a call it stores the system voice-call volume plus the boost steps without touching
     * the stream; at the stream maximum it does nothing. Stream 4 of 7 with 2 steps stores 6,
     * which is within the maximum and so clears the step count.
     */
    public void syncVolumeLevel() {
        if (mDispatchMode != MDTAudioSystem.MODE_DISPATCH_IDLE) {
            final int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            final int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (currentVolume < maxVolume) {
                setCurrentVolumeLevel(currentVolume + mAudioBoostSteps,false);
            }
        }
    }

    /**
     * Enters communication mode only when not already in it, noting that in audioModeChange so
     * hangtime from ringback can undo it. It then takes transient voice-call focus and plays
     * ringback at maximum volume on a new ToneGenerator; the flag set first makes updateSpeaker
     * route for it even while dispatch is idle.
     */
    @Override
    public int startRingbackTone() {
        mIsRingbackTonePlaying = true;

        if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setParameters("voip=on");
            audioModeChange = true;
        }

        // Acquire audio focus
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Start ringback tone
        mRingbackToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        mRingbackToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);

        return 0;
    }

    /**
     * Stops and releases the generator only while the flag is set, so a second call does nothing;
     * audio mode and focus are left to the hangtime and idle handlers.
     */
    @Override
    public int stopRingbackTone() {
        OLog.v(TAG, "+stopRingbackTone");

        if (mIsRingbackTonePlaying) {
            mIsRingbackTonePlaying = false;

            // Stop ring back tone
            mRingbackToneGenerator.stopTone();
            mRingbackToneGenerator.release();
        }

        OLog.v(TAG, "-stopRingbackTone");
        return 0;
    }
}
