/*
 * Drives one conversation screen for a single target address. It places top-bar, content and
 * bottom control-bar fragments into a container held weakly, turns PTT key presses and releases
 * into dial and release requests on the main service binder, and pushes every dispatch call state
 * to the container and its fragments. When a call disconnects it can record an automatic voice
 * note, then send it, ask about it, or discard it according to stored preferences. start()
 * registers the dispatch connection, PTT event, player, broadcast, input and preference listeners,
 * and destroy() removes them. setAddress must run before start, because the connection listener is
 * keyed by the address and is skipped while it is null. Subclasses supply the fragments, address
 * validation and dialing.
 */
package com.motorola.ptt.callmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.DispatchControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PendingAccountControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.messaging.MessageControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.vn.VoiceNoteControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.vn.VoiceNoteControlBarListener;
import com.motorola.ptt.conversation.location.ui.LiveMapContentFragment;
import com.motorola.ptt.conversation.location.ui.MapContentFragment;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputEventListener;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.recorder.CallRecorderManager;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.BluetoothUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.vn.VoiceNoteData;
import com.motorola.ptt.vn.VoiceNotePlayer;
import com.motorola.ptt.vn.VoiceNoteRecorder;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Much of the state here is changed from listener callbacks as well as from UI calls, so the auto
 * voice note flags and mControlBarFragment can change between one user action and the next. The
 * instanceof checks on mControlBarFragment decide how PTT down and up behave.
 */
public abstract class AbstractCallController implements IConversationController,
        InputEventListener, PTTEventHandler {

    private static final String TAG = AbstractCallController.class
            .getSimpleName();

    /**
     * Fragment tags passed with the map content frames. Conversation content is always set with a
     * null tag.
     */
    private static final String MAP_FRAGMENT_TAG = "map_fragment";
    private static final String LIVE_MAP_FRAGMENT_TAG = "live_map_fragment";

    protected final Context mContext;

    /**
     * Held weakly so the controller never keeps the screen alive. Every use calls get() and checks
     * for null, and destroy() clears the reference so later callbacks skip all UI work.
     */
    protected WeakReference<IConversationContainer> mConversationContainer;

    /**
     * Key for the dispatch connection listener registration and the target for dialing and
     * sending. It stays null until setAddress is called.
     */
    private String mAddress;

    private MapContentFragment mMapFragment;
    private BroadcastReceiver mContentBroadcastReceiver;

    private String mTitle;

    private String mSubtitle;

    /**
     * When non-empty, updateTitle shows this text in the subtitle slot instead of mSubtitle.
     */
    private String mSubtitleOverride;

    private String mExtraInfo;

    /**
     * One-shot request to act as if the dedicated PTT button had been pressed. requestStartCall
     * and onBundleUpdated consume it.
     */
    private boolean mInitCallRequested;

    /**
     * Tracks manual recording from the voice note control bar only. The auto voice note flags
     * below are separate.
     */
    private boolean mIsRecording;

    /**
     * Cleared for every dispatch state except IDLE_OR_DISCONNECTED, and set to !isRecording by
     * updateUiForVnRecording. This keeps the screen from being dismissed in the middle of a call
     * or a recording.
     */
    private boolean mCanDismissConversationContainer = true;

    /**
     * PTT down and up requests go through this dispatcher, which calls back into this class as the
     * registered handler for both event types. It is started in start() and quit in destroy().
     */
    private final PttEventDispatcher mPttEventDispatcher;

    protected TopBarFragment mTopBarFragment;

    /**
     * The current bottom bar, replaced by the show*ControlBar methods, the preference listener and
     * getBottomFragment.
     */
    protected TwoButtonsControlBar<? extends ControlBarListener> mControlBarFragment;

    private ConversationContentFragment mConversationContentFragment;

    /**
     * Public auto voice note state. The two recording flags mark a private or crowd auto note in
     * progress. mIsTargetOffline comes from the last disconnect cause and selects which preference
     * key applies. mShouldUseAutoVoiceNote is copied from each disconnecting connection.
     */
    public boolean mIsPrivateAutoVoiceNoteRecording = false;
    public boolean mIsCrowdAutoVoiceNoteRecording = false;
    public boolean mIsTargetOffline = false;
    public boolean mShouldUseAutoVoiceNote = false;

    private final VoiceNotePlayer.VoiceNotePlayerListener mVoiceNoteListener;

    private final VoiceNoteRecorder.RecordingListener mTargetPrivateAutoVoiceNoteListener;

    private final VoiceNoteRecorder.RecordingListener mSourcePrivateAutoVoiceNoteListener;

    private final VoiceNoteRecorder.RecordingListener mCrowdAutoVoiceNoteListener;

    /**
     * Wall-clock milliseconds taken when CONNECTING is shown, or -1 when no setup time is pending.
     * The next TALKING state reports the elapsed time once and resets it.
     */
    private long mConnectingTimestamp;

    /**
     * Reacts only to the subscription-pending key and only while the container is alive. Pending
     * swaps in a pending-account bar. Not pending builds a fresh bottom fragment without
     * requesting audio focus. Registered in start() and unregistered in destroy().
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            (sharedPreferences, key) -> {
                if ("preference_subscription_pending".equals(key)) {
                    IConversationContainer container = mConversationContainer.get();
                    if (container != null) {
                        if (sharedPreferences.getBoolean("preference_subscription_pending", false)) {
                            mControlBarFragment = PendingAccountControlBar.newInstance();
                        } else {
                            mControlBarFragment = newBottomFragment(false);
                        }

                        container.setBottomFrame(mControlBarFragment);
                    }
                }
            };

    /**
     * Two preference keys decide the private auto note. On the source key (target online), -1
     * cancels, 1 records at once, and any other value, 0 included, asks first. On the target key
     * (target offline), 0 and 1 both record, and the ask-or-send choice is left to the target
     * listener once recording ends. Any other target value cancels. Example: target offline with
     * target preference 0 leads to recording, and onSuccess then shows the dialog.
     */
    private void startPrivateAutoVoiceNote() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        VoiceNoteRecorder voiceNoteRecorder = VoiceNoteRecorder.getInstance();
        // The value read here is used only on the offline path. The online path below overwrites
        // it with the source key.
        int preference = sharedPreferences.getInt("preference_target_auto_voice_note", 0);

        if (!mIsTargetOffline) {
            // The source listener is installed before any branch runs, so it is in place when
            // recording starts, whether at once or after the dialog's OK.
            voiceNoteRecorder.setRecordingListener(mSourcePrivateAutoVoiceNoteListener);
            preference = sharedPreferences.getInt("preference_source_auto_voice_note", 0);

            switch (preference) {
                case -1:
                    cancelAutoVoiceNote(null);
                    break;
                case 1:
                    startPrivateAutoVoiceNote(voiceNoteRecorder);
                    break;
                default:
                    showAutoVoiceNoteDialog(
                            () -> startPrivateAutoVoiceNote(voiceNoteRecorder),
                            () -> cancelAutoVoiceNote(null));
                    // While the dialog waits for an answer, the UI shows CONNECTING. OK then
                    // switches to TALKING, and cancel switches to idle.
                    updateUiForDispatchCallState(DispatchCall.State.CONNECTING);
            }
            return;
        }

        switch (preference) {
            case 0:
            case 1:
                voiceNoteRecorder.setRecordingListener(mTargetPrivateAutoVoiceNoteListener);
                startPrivateAutoVoiceNote(voiceNoteRecorder);
                break;
            default:
                cancelAutoVoiceNote(null);
        }
    }

    /**
     * Registered with the service per address in start() and removed by setAddress and destroy().
     */
    private final MainService.IDispatchConnectionListener mDispatchConnectionListener =
            new MainService.IDispatchConnectionListener() {
                @Override
                public boolean canHandleConnection(DispatchConnection connection) {
                    // Full-duplex private connections are declined. Every other connection,
                    // including any private connection that is not full duplex, is accepted.
                    if (connection instanceof PrivateCallConnection) {
                        return !((PrivateCallConnection) connection).isFullDuplex();
                    }
                    return true;
                }

                @Override
                public void onDispatchStateChanged(DispatchCall.State state) {
                    OLog.v(TAG, "onDispatchStateChanged, state = " + state);
                    updateUiForDispatchCallState(state);
                }

                @Override
                public void onDispatchDisconnect(DispatchConnection connection) {
                    // Stored before any branch, so the flag reflects the last disconnect even when
                    // an auto note is already running.
                    mShouldUseAutoVoiceNote = connection.shouldUseAutoVoiceNote();
                    // A disconnect that arrives while an auto note is recording stops and discards
                    // that note instead of starting another one.
                    if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
                        stopAutoVoiceNote();
                        return;
                    }

                    if (!mShouldUseAutoVoiceNote) {
                        OLog.v(TAG, "onDispatchDisconnect");
                        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                        return;
                    }
                    // Decides later whether startPrivateAutoVoiceNote and the dialog use the
                    // target or the source preference.
                    mIsTargetOffline = connection.getDisconnectCause().isTargetOffline();

                    // An auto note is started only with network and attachment. Otherwise the UI
                    // returns to idle.
                    if (NetworkUtils.isNetworkConnected(mContext)
                            && MainApp.getInstance().isAttached()) {
                        // The crowd case is checked first. If the recorder allows an auto note for
                        // this address, a crowd note is taken even on a private connection.
                        if (CallRecorderManager.canRecordAutoVoiceNote(mContext, mAddress)) {
                            startCrowdAutoVoiceNote();
                        } else if (connection instanceof PrivateCallConnection &&
                                !((PrivateCallConnection) connection).isFullDuplex()) {
                            startPrivateAutoVoiceNote();
                        } else {
                            OLog.v(TAG, "onDispatchDisconnect");
                            updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                        }
                    } else {
                        OLog.v(TAG, "onDispatchDisconnect");
                        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                    }
                }
            };

    /**
     * The constructor only builds the listeners. Nothing is registered until start(). mContext is
     * the application instance, so no activity context is held.
     */
    protected AbstractCallController(IConversationContainer container) {
        mConversationContainer = new WeakReference<>(container);
        mContext = MainApp.getInstance();
        mPttEventDispatcher = new PttEventDispatcher();

        // Holds the proximity wake lock while a voice note plays and releases it on pause or stop.
        // Playback failures and progress updates are ignored.
        mVoiceNoteListener = new VoiceNotePlayer.VoiceNotePlayerListener() {
            @Override
            public void onPlay(long messageId) {
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    container.setProximityWakeLock(true, false);
                }
            }

            @Override
            public void onPause(long messageId) {
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    container.setProximityWakeLock(false, false);
                }
            }

            @Override
            public void onStop(long messageId) {
                IConversationContainer container = mConversationContainer.get();
                if (container != null) {
                    container.setProximityWakeLock(false, false);
                }
            }

            @Override
            public void onFail(long messageId, VoiceNotePlayer.VoiceNotePlayerError error) {}

            @Override
            public void onUpdate(int percentage) {}
        };

        // Reads the target preference when recording finishes, so the value at that moment
        // decides. -1 deletes the file, 1 sends it, and 0 asks the user. For 0, the UI returns to
        // idle at once while mIsPrivateAutoVoiceNoteRecording stays true until the user picks send
        // or cancel.
        mTargetPrivateAutoVoiceNoteListener = new VoiceNoteRecorder.RecordingListener() {
            @Override
            public void onSuccess(VoiceNoteData voiceNoteData) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                int preference = sharedPreferences.getInt("preference_target_auto_voice_note", 0);

                switch (preference) {
                    case -1:
                        OLog.d(TAG, "Target auto voice note permission denied forever. (First time)");
                        cancelAutoVoiceNote(voiceNoteData.getFile());
                        break;
                    case 1:
                        sendPrivateAutoVoiceNote(voiceNoteData.getFile());
                        break;
                    case 0:
                        showAutoVoiceNoteDialog(() -> sendPrivateAutoVoiceNote(voiceNoteData.getFile()),
                                () -> cancelAutoVoiceNote(voiceNoteData.getFile()));
                        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                        break;
                }
            }

            // On failure the UI goes back to idle and the private flag is cleared. There is no
            // file to delete here.
            @Override
            public void onFail(VoiceNoteRecorder.RecordingError e) {
                OLog.e(TAG, "Auto voice note failed: \n" + e.toString());
                updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                mIsPrivateAutoVoiceNoteRecording = false;
            }
        };

        // Sends without asking, because the source preference or dialog was already settled before
        // recording began.
        mSourcePrivateAutoVoiceNoteListener = new VoiceNoteRecorder.RecordingListener() {
            @Override
            public void onSuccess(VoiceNoteData voiceNoteData) {
                sendPrivateAutoVoiceNote(voiceNoteData.getFile());
            }

            @Override
            public void onFail(VoiceNoteRecorder.RecordingError e) {
                OLog.e(TAG, "Auto voice note failed: \n" + e.toString());
                updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                mIsPrivateAutoVoiceNoteRecording = false;
            }
        };

        // Resets the UI and the crowd flag before sending, so the screen is idle even if the send
        // is skipped.
        mCrowdAutoVoiceNoteListener = new VoiceNoteRecorder.RecordingListener() {
            @Override
            public void onSuccess(VoiceNoteData voiceNoteData) {
                updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                mIsCrowdAutoVoiceNoteRecording = false;
                sendAutoVoiceNote(voiceNoteData.getFile());
            }

            @Override
            public void onFail(VoiceNoteRecorder.RecordingError e) {
                OLog.e(TAG, "Auto voice note failed: \n" + e.toString());
                updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
                mIsCrowdAutoVoiceNoteRecording = false;
            }
        };
    }

    /**
     * Does not install a listener, so the caller must set the matching one first. While recording,
     * the UI shows TALKING.
     */
    private void startPrivateAutoVoiceNote(VoiceNoteRecorder voiceNoteRecorder) {
        voiceNoteRecorder.startRecording(mContext, mAddress);
        mIsPrivateAutoVoiceNoteRecording = true;
        updateUiForDispatchCallState(DispatchCall.State.TALKING);
    }

    private void startCrowdAutoVoiceNote() {
        VoiceNoteRecorder voiceNoteRecorder = VoiceNoteRecorder.getInstance();
        voiceNoteRecorder.setRecordingListener(mCrowdAutoVoiceNoteListener);
        voiceNoteRecorder.startRecording(mContext, mAddress);
        mIsCrowdAutoVoiceNoteRecording = true;
        updateUiForDispatchCallState(DispatchCall.State.TALKING);
    }

    /**
     * Returns the UI to idle and clears the flag before handing the file to sendAutoVoiceNote.
     */
    private void sendPrivateAutoVoiceNote(File voiceNoteFile) {
        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
        mIsPrivateAutoVoiceNoteRecording = false;
        sendAutoVoiceNote(voiceNoteFile);
    }

    /**
     * A null file is only logged. A missing content manager or a file that no longer exists is
     * logged and dropped. Otherwise the six-argument send overload is used with true and 0L,
     * unlike the four-argument call in sendVoiceNote for manual notes.
     */
    private void sendAutoVoiceNote(File voiceNoteFile) {
        if (voiceNoteFile != null) {
            ContentManager contentManager = ContentManager.getInstance();
            if (contentManager == null) {
                OLog.e(TAG, "Failed to send voice note file because content manager is null");
                return;
            }

            if (!voiceNoteFile.exists()) {
                OLog.e(TAG, "Failed to send voice note file because file does not exist");
                return;
            }

            contentManager.sendVoiceNote(voiceNoteFile.getAbsolutePath(),
                    getAddress(), true, 0L, false, false);
        } else {
            OLog.d(TAG, "No auto voice note file to be sent");
        }
    }

    /**
     * Stops the recorder, then resets the UI and both flags. Passing null means no file is deleted
     * here.
     */
    private void stopAutoVoiceNote() {
        VoiceNoteRecorder.getInstance().stopRecording();
        cancelAutoVoiceNote(null);
    }

    /**
     * Clears both the private and crowd flags whichever note was running, then deletes the given
     * file when one is passed.
     */
    private void cancelAutoVoiceNote(File autoVoiceNoteFile) {
        OLog.d(TAG, "User decided not to send auto voice note");
        updateUiForDispatchCallState(DispatchCall.State.IDLE_OR_DISCONNECTED);
        mIsPrivateAutoVoiceNoteRecording = false;
        mIsCrowdAutoVoiceNoteRecording = false;
        deleteVoiceNote(autoVoiceNoteFile);
    }

    /**
     * The dialog can appear only when the container is a ConversationActivity. It is posted with
     * runOnUiThread, so callers on any thread can use it. With any other container neither
     * runnable ever runs.
     */
    private void showAutoVoiceNoteDialog(Runnable okClickListener, Runnable cancelListener) {
        IConversationContainer container = mConversationContainer.get();
        if (container instanceof ConversationActivity) {
            ConversationActivity conversationActivity = (ConversationActivity)container;
            conversationActivity.runOnUiThread(() ->
                    conversationActivity.showAutoVoiceNoteDialog(
                            mIsTargetOffline, okClickListener, cancelListener));
        } else {
            OLog.d(TAG, "Ptt disconnected, but not from ConversationActivity");
        }
    }

    /**
     * Registers this controller for both PTT down and up, so the dispatcher calls back into
     * onDispatchButtonDown and onDispatchButtonUp.
     */
    private void initPttEventDispatcher() {
        mPttEventDispatcher.start();
        mPttEventDispatcher.setEventHandler(PttEventDispatcher.EventType.MESSAGE_PTT_DOWN, this);
        mPttEventDispatcher.setEventHandler(PttEventDispatcher.EventType.MESSAGE_PTT_UP, this);
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    /**
     * A new address removes the listener keyed by the old one and resets cached fragments and
     * title data, and the subtitle defaults to the address. The listener for the new address is
     * not added here; start() does that. The same address only refreshes the title.
     */
    @Override
    public void setAddress(String address) {
        if (mAddress == null || !mAddress.equals(address)) {
            MainService.MainServiceBinder b = getMainServiceBinder();
            if (b != null) {
                b.removeDispatchConnectionListener(mAddress, mDispatchConnectionListener);
            }

            mAddress = address;

            // Nulling the cached fragments makes getContentFragment and getTopFragment build new
            // instances for the new address.
            mConversationContentFragment = null;
            mTopBarFragment = null;
            mTitle = null;
            mSubtitle = address;
            mExtraInfo = null;
        } else {
            updateTitle();
        }
    }

    @Override
    public TopBarFragment getTopFragment() {
        // Built lazily through the subclass and reused until setAddress clears it.
        if (mTopBarFragment == null) {
            mTopBarFragment = newTopBarFragment();
        }
        return mTopBarFragment;
    }

    /**
     * Always asks for audio focus if a new bar has to be built.
     */
    private TwoButtonsControlBar<? extends ControlBarListener> getBottomFragment() {
        return getBottomFragment(true);
    }

    /**
     * A subscription error builds a new pending-account bar on every call and replaces whatever
     * bar was cached. Otherwise the cached bar is returned, and requestAudioFocus matters only
     * when one is first created.
     */
    @Override
    public TwoButtonsControlBar<? extends ControlBarListener> getBottomFragment(final boolean requestAudioFocus) {

        if (AccountUtils.hasSubscriptionError(mContext)) {
            mControlBarFragment = PendingAccountControlBar.newInstance();
        } else if (mControlBarFragment == null) {
            mControlBarFragment = newBottomFragment(requestAudioFocus);
        }

        return mControlBarFragment;
    }

    protected abstract TopBarFragment newTopBarFragment();

    protected abstract TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(final boolean requestAudioFocus);

    @Override
    public ConversationContentFragment getContentFragment() {
        if (mConversationContentFragment == null) {
            mConversationContentFragment = ConversationContentFragment
                    .newInstance(getAddress());
        }
        return mConversationContentFragment;
    }

    /**
     * Defined by the subclass. A false result blocks dialing in onDispatchButtonDown.
     */
    protected abstract boolean isValidAddress();

    /**
     * On an invalid address this also shows the invalid-number message and plays the NACK tone,
     * then returns the result.
     */
    protected boolean validateAddressAndToast() {
        boolean b = isValidAddress();
        if (!b) {
            OLog.w(TAG, "invalid target address");
            PttErrorMessage.showErrorMessageFromApp(mContext,
                    PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
        }
        return b;
    }

    /**
     * The checks run in order. A press during an auto note stops that note and places no call.
     * Without a service, or while PTT is already pressed, nothing happens. A non-dismissible bar
     * also ignores the press. An invalid address or a busy microphone shows an error. The voice
     * note bar starts a manual recording. Only after all of these does it prepare the screen and
     * dial.
     */
    @Override
    public void onDispatchButtonDown(DeviceInputEvent.Source inputSource) {
        OLog.v(TAG, "onDispatchButtonDown, inputSource: " + inputSource.name());

        MainService.MainServiceBinder service = getMainServiceBinder();
        if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
            stopAutoVoiceNote();
        } else if (service == null) {
            OLog.e(TAG, "Unable to process PTT KeyDown Event");
        } else if (!service.getIsPttPressed()) {
            //REQ: If bottom fragment is not dismissable
            //    PTT down should do nothing
            if (mControlBarFragment.isDismissible()) {

                //REQ: Need to validate the address we are
                //    trying to dial and not dial it
                if (!isValidAddress()) {
                    PttErrorMessage.showErrorMessageFromApp(mContext,
                            PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);

                    PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
                } else if (isMicrophoneInUse()) {
                    PttErrorMessage.showErrorMessageFromApp(mContext,
                            PttErrorType.MESSAGE_MICROPHONE_IS_BEING_USED);
                } else if (isVoiceNoteControlBarShown()) {
                    if (!mIsRecording) {
                        // The cast holds because isVoiceNoteControlBarShown just confirmed the
                        // type.
                        VoiceNoteControlBar controlBar = (VoiceNoteControlBar) mControlBarFragment;
                        controlBar.startRecord();
                    }
                } else {
                    // Stops any voice note playback before dialing.
                    VoiceNotePlayer.getInstance().stop();

                    IConversationContainer container = mConversationContainer.get();
                    if (container != null) {
                        // The frames are set up only the first time, while no content fragment
                        // exists. The dial is logged to analytics only if the conversation is not
                        // already on screen.
                        if (mConversationContentFragment == null) {
                            if (!isVisible()) {
                                AnalyticsWrapper
                                        .logActionDialed(EventSource.ActionSource.PTT);
                            }
                            container.setContentFrame(getContentFragment(), null);
                            container.setTopFrame(getTopFragment());

                            container.setProximityWakeLock(true, false);
                        }
                    }

                    // Pick the technology the call would use, to check its service state if dialing fails
                    boolean omegaEnabled = MainApp.isOmegaAllowed();

                    // If Omega is not allowed, OMICRON is used whatever the target is. If it is
                    // allowed, OMICRON is chosen when the service reports an Omicron call for this
                    // address, and NDM otherwise.
                    Dispatch.Technology callTech =
                            (service.isOmicronCall(mContext, mAddress) || !omegaEnabled) ?
                                Dispatch.Technology.OMICRON : Dispatch.Technology.NDM;

                    // A successful dial shows the dispatch bar. If dialing fails while the chosen
                    // technology is out of service, a private auto note is offered, but only with
                    // network and attachment. A failure while that technology is in service does
                    // nothing more.
                    if (dial(inputSource)) {
                        showDispatchControlBar();
                    } else if (!service.isInService(callTech)) {
                        OLog.e(TAG, "Unable to process PTT KeyDown Event");
                        if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
                            stopAutoVoiceNote();
                        } else if (NetworkUtils.isNetworkConnected(mContext)
                                && MainApp.getInstance().isAttached()) {
                            startPrivateAutoVoiceNote();
                        }
                    }
                }
            }
        }
    }

    protected abstract boolean dial(DeviceInputEvent.Source inputSource);

    protected void onCallSetupUpdated(long time) {
    }

    protected void onFloorEstablished(boolean floor) {
    }

    /**
     * True for accessory and dedicated buttons. The result is passed to processPttKeyEvent on
     * release.
     */
    protected boolean isDedicatedOrAccessory(DeviceInputEvent.Source inputSource) {
        return inputSource.equals(DeviceInputEvent.Source.SOURCE_ACCESSORY) ||
                inputSource.equals(DeviceInputEvent.Source.SOURCE_DEDICATED);
    }

    /**
     * With the voice note bar showing, release only stops a manual recording that is running.
     * Otherwise the release goes to the service, and any auto note being recorded is stopped and
     * discarded.
     */
    @Override
    public void onDispatchButtonUp(DeviceInputEvent.Source inputSource) {
        OLog.v(TAG, "onDispatchButtonUp, inputSource: " + inputSource.name());

        if (isVoiceNoteControlBarShown()) {
            if (mIsRecording) {
                VoiceNoteControlBar controlBar = (VoiceNoteControlBar) mControlBarFragment;
                controlBar.stopRecord();
            }
        } else {
            MainService.MainServiceBinder service = getMainServiceBinder();

            if (service != null && !service.processPttKeyEvent(
                    1,
                    isDedicatedOrAccessory(inputSource),
                    null, false)) {
                OLog.w(TAG, "Unable to process PTT KeyUp Event");
            }

            if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
                stopAutoVoiceNote();
            }
        }
    }

    /**
     * Returns true only with a service, no active telephony call, a dispatch mode other than
     * listen, and an unavailable microphone. Without a service it returns false and dialing may
     * proceed.
     */
    private boolean isMicrophoneInUse() {
        MainService.MainServiceBinder service = getMainServiceBinder();
        return service != null && !service.isTelephonyCallActive()
                && NDMAudioManager.getDispatchMode() != MDTAudioSystem.MODE_DISPATCH_LISTEN
                && !MDTAudioSystem.getInstance().isMicAvailable();
    }

    /**
     * Stops and discards any auto note before asking the service to hang up.
     */
    protected void endCall() {
        if (mIsPrivateAutoVoiceNoteRecording || mIsCrowdAutoVoiceNoteRecording) {
            stopAutoVoiceNote();
        }
        MainService.MainServiceBinder service = getMainServiceBinder();

        if (service != null) {
            service.hangup();
        }
    }

    @Override
    public boolean canDismissConversationContainer() {
        return mCanDismissConversationContainer;
    }

    /**
     * True only when the bottom bar has a view that is shown and the fragment is resumed.
     */
    @Override
    public boolean isActive() {
        return (mControlBarFragment != null && mControlBarFragment.getView() != null
                && mControlBarFragment.getView().isShown()
                && mControlBarFragment.isResumed());
    }

    /**
     * Same test applied to the content fragment. The show methods use it to log a dial to
     * analytics only when the conversation was not already on screen.
     */
    @Override
    public boolean isVisible() {
        return (mConversationContentFragment != null && mConversationContentFragment
                .getView() != null
                && mConversationContentFragment.getView()
                .isShown() && mConversationContentFragment.isResumed());
    }

    private boolean isVoiceNoteControlBarShown() {
        return mControlBarFragment instanceof VoiceNoteControlBar;
    }

    /**
     * Stops the screen from being dismissed while recording and forwards the flag to the container
     * and to each fragment that has a view. The getters build the top and content fragments if
     * they are missing.
     */
    @Override
    public void updateUiForVnRecording(final boolean isRecording) {
        mCanDismissConversationContainer = !isRecording;

        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.updateUiForVnRecording(isRecording);
        }

        if (getTopFragment().getView() != null) {
            getTopFragment().updateUiForVnRecording(isRecording);
        }

        if (getContentFragment().getView() != null) {
            getContentFragment().updateUiForVnRecording(isRecording);
        }

        if (getBottomFragment() != null && getBottomFragment().getView() != null) {
            getBottomFragment().updateUiForVnRecording(isRecording);
        }
    }

    /**
     * Only IDLE_OR_DISCONNECTED lets the container be dismissed. Each state sets the wake lock
     * flags, then the container is updated directly and each fragment is updated on its activity's
     * UI thread when it has a view and an activity. Example: CONNECTING at 1000 ms and TALKING at
     * 1350 ms report onCallSetupUpdated(350). LISTENING in between does not reset the timestamp,
     * so the full time since CONNECTING is still reported.
     */
    @Override
    public void updateUiForDispatchCallState(DispatchCall.State newState) {
        boolean canGoEarlyWakeup = false;
        boolean canSetPartialWakeLock = false;
        mCanDismissConversationContainer = false;
        boolean externalPttPressed =
                MainApp.getInstance().getMainServiceBinder().isExternalPttPressed();

        switch (newState) {
            case IDLE_OR_DISCONNECTED:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_IDLE_OR_DISCONNECTED");
                mCanDismissConversationContainer = true;
                mConnectingTimestamp = -1;
                break;
            case CONNECTING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_CONNECTING");
                // A partial wake lock needs an external PTT button held and a paired PTT Bluetooth
                // device. LISTENING below needs only the pairing, and it also enables the
                // early-wakeup argument.
                canSetPartialWakeLock = externalPttPressed && BluetoothUtils.isPttDevicePaired();
                mConnectingTimestamp = System.currentTimeMillis();
                VoiceNotePlayer.getInstance().stop();
                // Entering CONNECTING makes sure the dispatch bar is shown.
                showDispatchControlBar();
                break;
            case LISTENING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_LISTENING");
                canSetPartialWakeLock = BluetoothUtils.isPttDevicePaired();
                onFloorEstablished(false);
                canGoEarlyWakeup = true;
                break;
            case TALKING:
                OLog.v("OMICRON_INT_KPI", "UI_SHOWS_TALKING");
                canSetPartialWakeLock = externalPttPressed && BluetoothUtils.isPttDevicePaired();
                // The -1 guard makes sure setup time is reported once per CONNECTING, so a later
                // TALKING in the same call skips this step.
                if (mConnectingTimestamp != -1) {
                    onCallSetupUpdated(System.currentTimeMillis() - mConnectingTimestamp);
                    mConnectingTimestamp = -1;
                }
                onFloorEstablished(true);
                break;
        }

        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.setProximityWakeLock(canGoEarlyWakeup, canSetPartialWakeLock);
            container.updateUiForDispatchCallState(newState);
        }

        TopBarFragment f = getTopFragment();
        if (f != null) {
            FragmentActivity activity = f.getActivity();

            if (f.getView() != null && activity != null) {
                activity.runOnUiThread(() -> f.updateUiForDispatchCallState(newState));
            }
        }

        ConversationContentFragment c = getContentFragment();
        if (c != null) {
            FragmentActivity activity = c.getActivity();

            if (c.getView() != null && activity != null) {
                // The lambda calls getContentFragment again when it runs, so it updates whichever
                // fragment is current by then, not necessarily c. The bottom-bar lambda below does
                // the same.
                activity.runOnUiThread(() -> getContentFragment().updateUiForDispatchCallState(newState));
            }
        }

        TwoButtonsControlBar<?> b = getBottomFragment();
        if (b != null) {
            FragmentActivity activity = b.getActivity();

            if (b.getView() != null && activity != null) {
                activity.runOnUiThread(() -> getBottomFragment().updateUiForDispatchCallState(newState));
            }
        }

        updateTitle();
    }

    /**
     * Skipped when the content fragment has no view yet.
     */
    protected void updateUiForPttRecording(RecordingInfo info) {
        ConversationContentFragment contentFragment = getContentFragment();
        if (contentFragment.getView() != null) {
            contentFragment.updateUiForPttRecording(info);
        }
    }


    @Override
    public void onResume() {
        updateTitle();
    }

    /**
     * Stores all three values and refreshes at once. The two-argument overload clears extraInfo.
     */
    protected void setTitle(String title, String subtitle, String extraInfo) {
        mTitle = title;
        mSubtitle = subtitle;
        mExtraInfo = extraInfo;

        updateTitle();
    }

    void setTitle(String title, String subtitle) {
        setTitle(title, subtitle, null);
    }

    /**
     * Passing null or an empty string returns the title to its normal subtitle.
     */
    protected void setSubtitleOverride(String s) {
        mSubtitleOverride = s;
        updateTitle();
    }

    protected void setSubtitleOverride() {
        setSubtitleOverride(null);
    }

    protected MainService.MainServiceBinder getMainServiceBinder() {
        return MainApp.getInstance().getMainServiceBinder();
    }

    /**
     * With a non-empty override, the subtitle slot shows the override and the title slot shows
     * mTitle, or mSubtitle when mTitle is empty. Example: title empty, subtitle A, override O
     * gives (A, O), while title T with no override gives (T, subtitle). Nothing happens once the
     * container is gone.
     */
    private void updateTitle() {
        IConversationContainer container = mConversationContainer.get();

        if (container != null) {
            if (!TextUtils.isEmpty(mSubtitleOverride)) {
                OLog.d(TAG, mSubtitleOverride);

                if (TextUtils.isEmpty(mTitle)) {
                    container.setTitle(mSubtitle, mSubtitleOverride, mExtraInfo, false);
                } else {
                    container.setTitle(mTitle, mSubtitleOverride, mExtraInfo, false);
                }
            } else {
                container.setTitle(mTitle, mSubtitle, mExtraInfo, false);
            }
        }
    }

    /**
     * NO_CONNECTION shows a service-restricted message and SERVICE_DISABLED shows the app-off
     * dialog. Other errors, or a container that is gone, show nothing.
     */
    protected void handleCapabilityError(
            CapabilityManager.TargetCapabilitiesUpdateError error) {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            switch (error) {
                case NO_CONNECTION:
                    container.showErrorMessage(R.string.message_service_restricted);
                    break;
                case SERVICE_DISABLED:
                    container.showAppIsOffDialog();
            }
        }
    }

    /**
     * Builds and installs a new bar, with audio focus, whenever the current one is not a
     * DispatchControlBar, including when it is null. The new bar is stored even if the container
     * is gone.
     */
    protected void showDispatchControlBar() {
        if (!(mControlBarFragment instanceof DispatchControlBar)) {
            mControlBarFragment = newBottomFragment(true);
            IConversationContainer container = mConversationContainer
                    .get();
            if (container != null) {
                container.setBottomFrame(mControlBarFragment);
            }
        }
    }

    /**
     * Sending runs on a new background thread, and the screen switches back to conversation
     * content without waiting for it. Cancel restores the dispatch bar. Installing the bar also
     * sets the top and content frames and refreshes the options menu.
     */
    protected void showMessageControlBar() {
        MessageControlBar controlBar = MessageControlBar
                .newInstance(getAddress());
        controlBar
                .setControlBarListener(new MessageControlBarListener() {
                    @Override
                    public void onSend(final String text) {
                        // If no content manager exists, the text is not sent and nothing is
                        // reported.
                        Thread thread = new Thread(() -> {
                            ContentManager contentManager = ContentManager
                                    .getInstance();
                            if (contentManager != null) {
                                contentManager
                                        .sendMessage(text,
                                                getAddress(),
                                                false);
                            }
                        });
                        thread.start();

                        showContentFrame();
                    }

                    @Override
                    public void onCancel() {
                        showDispatchControlBar();
                    }
                });

        mControlBarFragment = controlBar;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            if (!isVisible()) {
                AnalyticsWrapper
                        .logActionDialed(EventSource.ActionSource.Message);
            }
            container.setBottomFrame(mControlBarFragment);
            container.setTopFrame(getTopFragment());
            container.setContentFrame(getContentFragment(),
                    null);
            container.updateOptionsMenu();
        }
    }

    /**
     * Starting a recording is refused while any PTT call is not idle. In that case the stored
     * mIsRecording is returned unchanged. The recorder listener is set again on each start, so
     * success leads to the confirmation bar and failure to an error message followed by the
     * dispatch bar.
     */
    protected void showVoiceNoteControlBar() {
        final VoiceNoteControlBar controlBar = new VoiceNoteControlBar();
        if (!isVisible()) {
            AnalyticsWrapper
                    .logActionDialed(EventSource.ActionSource.VoiceNote);
        }
        controlBar.setControlBarListener(new VoiceNoteControlBarListener() {
            @Override
            public boolean onStartRecording() {
                if (PttUtils.getCallState(null)
                        != DispatchCall.State.IDLE_OR_DISCONNECTED) {
                    PttErrorMessage.showErrorMessageFromApp(
                            mContext, PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                } else {
                    VoiceNotePlayer.getInstance().stop();
                    VoiceNoteRecorder.getInstance().setRecordingListener(
                        new VoiceNoteRecorder.RecordingListener() {
                            @Override
                            public void onSuccess(VoiceNoteData record) {
                                showVoiceNoteConfirmation(record);
                            }

                            @Override
                            public void onFail(VoiceNoteRecorder.RecordingError error) {
                                IConversationContainer container =
                                        mConversationContainer.get();
                                if (container != null) {
                                    // Error types not listed show no message but still go back to
                                    // the dispatch bar.
                                    switch (error) {
                                        case MICROPHONE_BUSY:
                                            container.showErrorMessage(
                                                    R.string.error_microphone_is_being_used);
                                            break;
                                        case INSUFFICIENT_SPACE:
                                            container.showErrorMessage(R.string.vn_nospace);
                                            break;
                                        case EMPTY_FILE:
                                            container.showErrorMessage(R.string.vn_emptyfile);
                                            break;
                                        case CANT_WRITE_FILE:
                                            container.showErrorMessage(R.string.vn_crfailed);
                                            break;
                                    }
                                }
                                showDispatchControlBar();
                            }
                        });

                    // The recorder's result becomes mIsRecording, which also drives how PTT down
                    // and up act while this bar is shown.
                    mIsRecording = VoiceNoteRecorder.getInstance().startRecording(
                            mContext, getAddress());
                    updateUiForVnRecording(mIsRecording);
                }
                return mIsRecording;
            }

            @Override
            public void onStopRecording() {
                VoiceNoteRecorder.getInstance().stopRecording();
                mIsRecording = false;
                updateUiForVnRecording(false);
            }

            @Override
            public void onCancelVoiceNote() {
                showDispatchControlBar();
            }
        });

        mControlBarFragment = controlBar;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.setBottomFrame(mControlBarFragment);
            container.setTopFrame(getTopFragment());
            container.setContentFrame(getContentFragment(), null);
        }
    }

    /**
     * Replaces the bottom bar with a send confirmation, handing this controller and the recording
     * to AbstractCallControllerClosure as its listener.
     */
    private void showVoiceNoteConfirmation(final VoiceNoteData voiceNoteData) {
        final ConfirmationControlBar controlBar = ConfirmationControlBar
                .newInstance(R.string.vn_sendvn, false);

        controlBar.setControlBarListener(new AbstractCallControllerClosure(this, voiceNoteData));

        mControlBarFragment = controlBar;
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.setBottomFrame(mControlBarFragment);
        }
    }

    /**
     * Sends a manual note through the four-argument overload. It is skipped when there is no
     * content manager. The file must be non-null, since its path is read directly.
     */
    final void sendVoiceNote(File voiceNoteFile) {
        ContentManager contentManager = ContentManager.getInstance();
        if (contentManager != null) {
            contentManager.sendVoiceNote(voiceNoteFile.getAbsolutePath(),
                    getAddress(), false, false);
        }
    }

    /**
     * A null or missing file logs an error. Otherwise the result of delete() decides which line is
     * logged.
     */
    final void deleteVoiceNote(File voiceNoteFile) {
        if (voiceNoteFile != null && voiceNoteFile.exists()) {
            if (voiceNoteFile.delete()) {
                OLog.d(TAG, "Canceled voice note. Voice note file deleted.");
            } else {
                OLog.e(TAG, "Canceled voice note. File failed to be deleted");
            }
        } else {
            OLog.e(TAG, "Canceled voice note. File failed to be deleted");
        }
    }

    /**
     * Fixed answers for the crowd permission queries. Subclasses can override them, since they are
     * not final.
     */
    @Override
    public boolean getCrowdIsCommunicationAllowed() {
        return true;
    }

    @Override
    public boolean getCrowdIsEnterpriseCommunicationAllowed() {
        return true;
    }

    @Override
    public boolean getCrowdIsEnterprise() {
        return false;
    }

    @Override
    public boolean getCrowdIsEnterprisePttFeatureEnabled() {
        return true;
    }

    @Override
    public boolean getCrowdIsExitNotRestricted() {
        return true;
    }

    @Override
    public boolean isVoiceNoteRecording() {
        return mIsRecording;
    }

    /**
     * Registration order: the connection listener (skipped without a service or address), the PTT
     * dispatcher, the player listener, the local broadcast receiver, input events and the
     * preference listener. The receiver is created and registered only when none exists. The other
     * registrations run on every call.
     */
    @Override
    public void start() {
        MainService.MainServiceBinder service = getMainServiceBinder();

        if (service != null && mAddress != null) {
            service.addDispatchConnectionListener(
                    mAddress, mDispatchConnectionListener);
        } else {
            OLog.e(TAG, "Error to add dispatch connection listener at start.");
        }

        initPttEventDispatcher();

        if (mVoiceNoteListener != null) {
            VoiceNotePlayer.getInstance().addListener(mVoiceNoteListener);
        }

        if (mContentBroadcastReceiver == null) {
            mContentBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Map requests read a LatLng from "location". Live map requests read an id
                    // defaulting to -1 and an originator address. Conversation requests restore
                    // the content frame.
                    if(intent.getAction() != null){
                        switch (intent.getAction()) {
                        case "show_map_fragment":
                            LatLng pointToShow =
                                    intent.getParcelableExtra("location");
                            setMapFragment(pointToShow);
                            break;
                        case "show_conversation_fragment":
                            showContentFrame();
                            break;
                        case "show_live_map_fragment":
                            Long liveLocationId = intent.getLongExtra(
                                    "live_map_live_location_id", -1);
                            String originatorAddress = intent.getStringExtra("address");
                            setLiveMapFragment(liveLocationId, originatorAddress);
                            break;
                        default:
                            break;
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("show_map_fragment");
            intentFilter.addAction("show_live_map_fragment");
            intentFilter.addAction("show_conversation_fragment");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mContentBroadcastReceiver, intentFilter);
        }

        InputManager inputManager = InputManager.getInstance();
        inputManager.registerInputEventListener(this);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        sharedPreferences.registerOnSharedPreferenceChangeListener(
                mOnSharedPreferenceChangeListener);
    }

    /**
     * Releases only an on-screen PTT press, since external buttons are excluded. It uses a custom
     * source and goes through the dispatcher like any other release.
     */
    @Override
    public void stop() {
        //if the user is still holding the on-screen ptt, release it
        final MainService.MainServiceBinder binder = MainApp.getInstance()
                .getMainServiceBinder();

        if ((binder != null)
                && binder.getIsPttPressed()
                && !binder.isExternalPttPressed()) {

            sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
        }
    }

    /**
     * The container reference is cleared first, so any callback arriving during or after teardown
     * skips UI work. Everything start() registered is then removed, and the PTT dispatcher is
     * cleared and quit.
     */
    @Override
    public void destroy() {
        VoiceNotePlayer.getInstance().stop();
        mConversationContainer.clear();

        MainService.MainServiceBinder binder = getMainServiceBinder();
        if (binder != null && mAddress != null) {
            binder.removeDispatchConnectionListener(mAddress, mDispatchConnectionListener);
        }

        if (mContentBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
                mContentBroadcastReceiver);
            mContentBroadcastReceiver = null;
        }

        if (mVoiceNoteListener != null) {
            VoiceNotePlayer.getInstance().removeListener(
                    mVoiceNoteListener);
        }

        mMapFragment = null;
        InputManager inputManager = InputManager.getInstance();
        inputManager.unregisterInputEventListener(this);
        mPttEventDispatcher.clearEventHandlers();
        mPttEventDispatcher.quit();

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        sharedPreferences.unregisterOnSharedPreferenceChangeListener(
                mOnSharedPreferenceChangeListener);
    }


    /**
     * A null point clears both mMapFragment and the content frame. mMapFragment is what
     * isMapFragmentVisible and showContentFrame test.
     */
    protected void setMapFragment(LatLng pointToShow) {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            if (pointToShow != null) {
                mMapFragment = MapContentFragment.newInstance(pointToShow);
                container.setContentFrame(mMapFragment, MAP_FRAGMENT_TAG);
            } else {
                mMapFragment = null;
                container.setContentFrame(null, null);
            }
        }
    }

    /**
     * The live map is not kept in mMapFragment, so isMapFragmentVisible stays false while it is
     * shown.
     */
    private void setLiveMapFragment(Long liveLocationId, String originatorAddress) {
        IConversationContainer container = mConversationContainer.get();
        if (container != null) {
            container.setContentFrame(
                    LiveMapContentFragment.newInstance(
                            liveLocationId, originatorAddress), LIVE_MAP_FRAGMENT_TAG);
        }
    }

    @Override
    public void onBackStackEntryChanged(String name) {
    }

    @Override
    public void startEarlyWakeup() {
    }

    /**
     * Acts only once per request. The request is cleared whether or not the dispatch button was
     * still held.
     */
    protected void requestStartCall() {
        if (mInitCallRequested) {
            InputManager inputManager = InputManager.getInstance();
            if (inputManager.isDispatchButtonDown()) {
                sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_DEDICATED);
            }
            mInitCallRequested = false;
        }
    }

    protected boolean isMapFragmentVisible(){
        return mMapFragment != null;
    }

    /**
     * Any static map is removed first, then conversation content and the top bar are set again.
     */
    protected void showContentFrame() {
        IConversationContainer container = mConversationContainer.get();
        if(container != null){
            if (mMapFragment != null) {
                setMapFragment(null);
            }
            container.setContentFrame(getContentFragment(), null);
            container.setTopFrame(getTopFragment());
        }
    }

    /**
     * Shows the dispatch bar when the options extra is set. Unlike requestStartCall, the pending
     * call request is cleared only when the dispatch button is actually down, so otherwise it
     * stays armed.
     */
    @Override
    public void onBundleUpdated() {
        IConversationContainer container = mConversationContainer.get();
        final Bundle extras = container.getExtras();
        if (extras.getBoolean("extra_conversation_options", false)) {
            showDispatchControlBar();
        }

        InputManager inputManager = InputManager.getInstance();
        if (mInitCallRequested && inputManager.isDispatchButtonDown()) {
            sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_DEDICATED);
            mInitCallRequested = false;
        }
    }

    @Override
    public int getMenuResource() {
        return 0;
    }

    /**
     * PTT1 and PTT2 presses are consumed even when the container cannot start a call. Other
     * actions return false so other listeners can handle them.
     */
    @Override
    public boolean onKeyDown(DeviceInputEvent deviceInputEvent) {
        boolean result = true;

        switch (deviceInputEvent.getAction()) {
            case ACTION_PTT1:
            case ACTION_PTT2:
                IConversationContainer container = mConversationContainer.get();
                if (container != null && container.canStartCall()) {
                    sendDispatchButtonDownEvent(deviceInputEvent.getSource());
                }
                break;

            default:
                result = false;
        }

        return result;
    }

    /**
     * Release is forwarded without the canStartCall check, so a press that was ignored still sends
     * an up event.
     */
    @Override
    public boolean onKeyUp(DeviceInputEvent deviceInputEvent) {

        boolean result = true;

        switch (deviceInputEvent.getAction()) {
            case ACTION_PTT1:
            case ACTION_PTT2:
                sendDispatchButtonUpEvent(deviceInputEvent.getSource());
                break;

            default:
                result = false;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        return false;
    }

    @Override
    public void setInitCallRequested(boolean value) {
        mInitCallRequested = value;
    }

    /**
     * Down and up always go through the dispatcher instead of calling onDispatchButtonDown or
     * onDispatchButtonUp directly, so they reach this class only through its registered handlers.
     */
    protected void sendDispatchButtonDownEvent(DeviceInputEvent.Source eventSource) {
        mPttEventDispatcher.dispatchPttDownEvent(eventSource);
    }

    protected void sendDispatchButtonUpEvent(DeviceInputEvent.Source eventSource) {
        mPttEventDispatcher.dispatchPttUpEvent(eventSource);
    }
}
