/*
 * Drives the screen for a one-to-one push-to-talk conversation with a single address, on top of
 * the shared contact-based controller. It builds the bottom control bar and top bar, turns their
 * buttons, hardware keys and menu items into alerts, full-duplex calls, messages and voice notes,
 * and gates each action on address validity, fleet compatibility and an optional whitelist. The
 * subtitle is shared state: a repeating presence timer writes online or offline status into it,
 * and during a call the audio-quality score stream writes into it instead. Dispatch call state
 * changes start and stop these feeds, and start(), startEarlyWakeup() and destroy() register and
 * release the dispatch hooks, timer and listeners in matching pairs.
 */
package com.motorola.ptt.callmanager.privatecall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.callmanager.ContactBasedCallController;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.PermissionRequestHandler;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilitiesIndex;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contacts.model.WhitelistStatus;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.contacts.view.EditContactActivity;
import com.motorola.ptt.contacts.view.ShowContactActivity;
import com.motorola.ptt.conversation.PttTopBarFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.DispatchControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.PrivateControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.conversation.privatefleet.ui.PrivateFleetMismatchDialog;
import com.motorola.ptt.conversation.privatefleet.ui.PrivateFleetTargetErrorDialog;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;
import com.motorola.ptt.conversation.ui.ContentTopBarListener;
import com.motorola.ptt.crowd.ui.AddToCrowdActivity;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.invitefriend.InviteFriendDialog;
import com.motorola.ptt.presence.PresenceInfo;
import com.motorola.ptt.presence.PresenceListener;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.view.profile.ProfileActivity;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The constructor registers for service-state changes right away. destroy() must run to undo that
 * registration and release the call channel, timer and presence listener.
 */
public class PrivateCallController extends ContactBasedCallController {

    /**
     * Message code for dispatch service-state changes delivered to mHandler.
     */
    private static final int SERVICE_STATE_CHANGED = 1;

    /**
     * Message code for audio-quality scores delivered to mHandler; it only needs to differ from
     * SERVICE_STATE_CHANGED.
     */
    private static final int AUDIO_QUALITY_SCORE = 0;

    private static final String TAG = PrivateCallController.class.getSimpleName();

    /**
     * Read once from default preferences in the constructor with a default of true. Later
     * preference changes are not seen until a new controller is built.
     */
    private boolean mIsAlertConfirmationEnabled;

    /**
     * Read once in the constructor like the alert flag. It is passed into handleFullDuplexClick,
     * where it decides whether a confirmation bar is shown first.
     */
    private boolean mIsFullDuplexConfirmationEnabled;

    /**
     * The current audio-quality check. A new task replaces it on each TALKING state, and the
     * previous one is cancelled first.
     */
    private AsyncTaskWrapper<Void, Void, AudioQuality> mAudioQualityTask = null;

    /**
     * Set true on LISTENING, and on TALKING unless an automatic voice note is recording; cleared
     * on CONNECTING. On IDLE_OR_DISCONNECTED it decides whether the presence timer restarts with a
     * full-interval delay.
     */
    private boolean mIsCallEstablished;

    /**
     * Bound to the main looper, so both registered message streams reach the UI on the main thread
     * whatever thread posts them.
     */
    private final Handler mHandler;
    /**
     * A new Timer is made on every requestPresence call, because a cancelled Timer cannot be
     * scheduled again. The field is not nulled on cancel.
     */
    private Timer mPresenceTimer;
    /**
     * A null value means no listener is registered. registerPresenceListener uses that to avoid
     * adding a second one.
     */
    private PresenceListener mPresenceListener;
    /**
     * Presence shown after a call ends. It is cleared when the address changes so another target's
     * status is never shown.
     */
    private PresenceInfo mLastPresenceInfo;
    /**
     * Starts as UPDATING_WHITELIST and changes only through the observer set up in start() when
     * company communication is restricted. Until then, restricted actions show the "updating"
     * dialog.
     */
    private WhitelistStatus mIsTargetWhitelisted = WhitelistStatus.UPDATING_WHITELIST;
    /**
     * Created in start(), so checkIsWhitelisted can only be used after start() has run.
     */
    private ContactRepository mContactRepository = null;

    @SuppressWarnings("WeakerAccess")

    public PrivateCallController(final IConversationContainer fragment) {
        super(fragment);

        // The confirmation flags below come from the app's default shared preferences.
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        mIsAlertConfirmationEnabled = preferences.getBoolean(
                        "has_alert_confirmation", true);
        mIsFullDuplexConfirmationEnabled = preferences.getBoolean(
                "has_fd_confirmation", true);

        // Anonymous Handler subclass; it keeps a reference to this controller until it is
        // unregistered in destroy().
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SERVICE_STATE_CHANGED:
                        // Assumes the poster wraps a DispatchServiceState in an AsyncResult; any
                        // other payload would fail this cast.
                        DispatchServiceState state = (DispatchServiceState) ((AsyncResult) msg.obj).result;
                        // State 0 restarts presence polling at once, and state 1 stops polling and
                        // clears the subtitle. Any other state value is ignored here.
                        switch (state.getState()) {
                            case 0:
                                requestPresence();
                                break;
                            case 1:
                                cancelPresenceTimer();
                                setSubtitleOverride();
                                break;
                        }
                        break;
                    case AUDIO_QUALITY_SCORE:
                        AsyncResult asyncResult = (AsyncResult) msg.obj;
                        // A score message without a payload is logged and dropped rather than
                        // passed on as a null quality.
                        if (asyncResult == null) {
                            OLog.e(TAG, "handleMessage, AsyncResult in Message is null for Call Quality Indicator");
                            break;
                        }
                        // Scores pushed here after registration replace the initial estimate set
                        // by the audio-quality task's onPostExecute.
                        AudioQuality audioQuality = (AudioQuality) asyncResult.result;
                        updateUiForCallQuality(audioQuality);
                        break;
                    default:
                }

            }
        };

        // Pairs with unregisterForDispatchServiceStateChanged in destroy(); the same mHandler
        // instance is the key for both.
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
    }

    /**
     * Does nothing if a listener already exists. If the service binder is unavailable, the field
     * stays null, so a later requestPresence call will try again.
     */
    private void registerPresenceListener() {
        if (mPresenceListener == null) {
            MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
            if (mainServiceBinder != null) {
                mPresenceListener = new PresenceListener() {
                    @Override
                    public void onPresenceChanged(PresenceInfo presenceInfo) {
                        // Presence updates for every address arrive here, so only updates for the
                        // current target are used.
                        if (presenceInfo.getAddress().equals(getAddress())) {
                            // An unknown status stops polling but keeps whatever subtitle is
                            // shown.
                            if (presenceInfo.isUnknown()) {
                                cancelPresenceTimer();
                            } else {
                                MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
                                // While idle the new status is shown at once. During a call only
                                // the first status is stored, so presence never overwrites call
                                // subtitles; the stored value is shown when the call returns to
                                // idle.
                                if (mainServiceBinder != null
                                        && mainServiceBinder.getDispatchDetailState() == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                                    mLastPresenceInfo = presenceInfo;
                                    setSubtitleOverride(mLastPresenceInfo);
                                } else if (mLastPresenceInfo == null) {
                                    mLastPresenceInfo = presenceInfo;
                                }
                            }
                        }
                    }
                };
                mainServiceBinder.addPresenceListener(mPresenceListener);
            }
        }
    }

    /**
     * The field is cleared only when the binder is reachable. Otherwise it stays set, and
     * registerPresenceListener will not add a second listener.
     */
    private void unregisterPresenceListener() {
        MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
        if (mainServiceBinder != null) {
            mainServiceBinder.removePresenceListener(mPresenceListener);
            mPresenceListener = null;
        }
    }

    /**
     * Besides the base address change, it drops presence and any non-private control bar so both
     * are rebuilt for the new target.
     */
    @Override
    public void setAddress(final String address) {
        super.setAddress(address);
        mLastPresenceInfo = null;
        //since the private call controller grouped the initial background with the bottom frame
        //need to reset the bottom fragment once the address is changed
        if (!(mControlBarFragment instanceof PrivateControlBar)) {
            mControlBarFragment = null;
        }
    }

    /**
     * The base class gets the key first. An unhandled alert key starts the alert flow, and it is
     * reported as consumed even if validation in that flow later stops the alert.
     */
    @Override
    public boolean onKeyDown(DeviceInputEvent deviceInputEvent) {
        boolean result = super.onKeyDown(deviceInputEvent);

        if (!result && deviceInputEvent.getAction() == DeviceInputEvent.Action.ACTION_ALERT) {
            handleAlertClick(mIsAlertConfirmationEnabled);
            //Consume the alert key event
            result = true;
        }

        return result;
    }

    @SuppressWarnings({ "CheckResult", "Convert2Lambda" })

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);

        switch (state) {
            case IDLE_OR_DISCONNECTED:
                // Presence is restarted only after a call that actually connected and had a status
                // stored. The first poll is delayed a full interval, so the replacement status is
                // shown meanwhile.
                if (mIsCallEstablished && mLastPresenceInfo != null) {
                    resetPresenceTimer();
                    //replace the last presence with one that has no timestamp
                    mLastPresenceInfo =
                            new PresenceInfo(getAddress(), 0l, 0);
                }
                // With mLastPresenceInfo null this clears the subtitle. Otherwise it shows online,
                // or offline with a time span that is empty for a zero timestamp.
                setSubtitleOverride(mLastPresenceInfo);
                break;
            case CONNECTING:
                // A new attempt clears the established flag so an abandoned call does not later
                // restart presence with a delay.
                mIsCallEstablished = false;
                setSubtitleOverride();
                break;
            case TALKING:
                // A new task is started on every TALKING entry, replacing any earlier one.
                registerAudioQualityScore();
                // An automatic voice-note recording also enters TALKING but is not treated as an
                // established call.
                if (!mIsPrivateAutoVoiceNoteRecording)
                    mIsCallEstablished = true;
                requestRemoteRecording();
                break;
            case LISTENING:
                // Brings back the dispatch bar if a confirmation or other bar is showing when
                // audio starts arriving.
                if (!(mControlBarFragment instanceof PrivateControlBar)) {
                    showDispatchControlBar();
                }
                mIsCallEstablished = true;
                requestRemoteRecording();
            default:
                unregisterAudioQualityScore();
                break;
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void start() {
        super.start();

        mContactRepository = new ContactRepository(MainApp.getInstance());

        String address = getAddress();

        if (!TextUtils.isEmpty(address) && isValidAddress()) {

            requestPresence();

            preCheckTargetCapabilities();

            IConversationContainer fragment = mConversationContainer.get();
            if (fragment != null) {
                List<String> addresses = Collections.singletonList(address);
                // Asks the container to load the profile of this one address.
                fragment.requestProfiles(addresses);

                if (MainApp.isCompanyCommunicationRestricted()) {
                    // The observer is tied to the fragment's lifecycle. mIsTargetWhitelisted keeps
                    // its starting value until the first result arrives.
                    mContactRepository.checkIsWhitelisted(address).observe(fragment, isWhitelisted -> {
                        mIsTargetWhitelisted = isWhitelisted;
                    });
                }
            }

            Bundle extras = getExtras();
            // getExtras never returns null, so a missing option falls back to PttUtils.DEFAULT and
            // nothing extra happens.
            int option = extras.getInt("extra_conversation_options", PttUtils.DEFAULT);

            switch (option) {
                case PttUtils.SHOW_MESSAGE_BAR:
                    // Opening with the message option goes straight into the message flow, with
                    // its own validation, on a background thread.
                    handleMessageClick();
                    break;
                default:
                    //ignore it
                    break;
            }

        }
        requestStartCall();
    }

    /**
     * Returns Bundle.EMPTY when the container is gone or has no extras, so callers can read keys
     * without null checks.
     */
    private Bundle getExtras() {
        Bundle extras = null;
        IConversationContainer fragment = mConversationContainer.get();
        if (fragment != null) {
            extras = fragment.getExtras();
        }
        return extras == null ? Bundle.EMPTY : extras;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the remote-recording indicator, which may have changed while the screen was
        // not shown.
        requestRemoteRecording();
    }

    /**
     * Only a PrivateCallConnection reports whether the far end is recording. For any other
     * connection type the recording UI is left as it is.
     */
    private void requestRemoteRecording() {
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        DispatchCall call = dispatch.getForegroundDispatchCall();
        DispatchConnection connection = call.getConnection();
        if (connection instanceof PrivateCallConnection) {
            boolean isRemoteRecording = ((PrivateCallConnection) connection).isRemoteRecording();
            updateUiForPttRecording(new RecordingInfo(mContext, isRemoteRecording));
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void destroy() {
        super.destroy();

        if (mAudioQualityTask != null) {
            mAudioQualityTask.cancel();
        }

        cancelPresenceTimer();

        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.unregisterForDispatchServiceStateChanged(mHandler);
        ((IdenDispatchPhone)ipDispatch).closeCallChannel();
        unregisterPresenceListener();
        super.destroy();
    }

    @Override
    public void startEarlyWakeup() {
        super.startEarlyWakeup();

        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ((IdenDispatchPhone)ipDispatch).initCallChannel(getAddress());

        MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
        if(mainServiceBinder != null && mainServiceBinder.getDispatchDetailState() == DispatchCall.State.IDLE_OR_DISCONNECTED) {
            MainApp.getInstance().startEarlyWakeupOfTarget(getAddress());
        }
    }

    @Override
    public void onDispatchButtonDown(final DeviceInputEvent.Source deviceInputSource) {
        OLog.v(TAG, "onDispatchButtonDown, inputSource: " + deviceInputSource.name());
        if (!validateAddressAndToast() || !validateFleet()) {
            return;
        }
        // When outside communication is restricted and the target is not confirmed whitelisted,
        // the press opens a dialog instead of starting talk.
        if (PttUtils.isOutsideCommunicationRestricted(mIsTargetWhitelisted)) {
            showOutsideCommunicationDialog();
        } else {
            super.onDispatchButtonDown(deviceInputSource);
        }
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    public TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(boolean autoDial) {
        PrivateControlBar fragment = PrivateControlBar.newInstance(getAddress(), autoDial);
        fragment.setControlBarListener(new PrivateControlBarListener() {
            @Override
            public void onDispatchButtonTouchDown() {
                sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onDispatchButtonTouchUp() {
                sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onCancelCall() {
                endCall();
            }

            @Override
            public void onAlertClicked() {
                // Counts the alert as a dial action only when the conversation screen is not
                // visible; the alert event itself is always logged.
                if (!isVisible()) {
                    AnalyticsWrapper.logActionDialed(EventSource.ActionSource.Alert);
                }
                AnalyticsWrapper.logAlertEvent(EventSource.AlertSource.Screen);
                handleAlertClick(mIsAlertConfirmationEnabled);
            }

            @Override
            public void onMessageClicked() {
                handleMessageClick();
            }

            @Override
            public void onVoiceNoteClicked() {
                handleVoiceNoteClick();
            }

            @Override
            public void onFullDuplexClicked() {
                handleFullDuplexClick(mIsFullDuplexConfirmationEnabled);
            }

            @Override
            public void optionsMenuStatusChanged(OptionsMenuStatus status) {
                IConversationContainer fragment = mConversationContainer.get();
                if (fragment != null) {
                    switch (status) {
                        case Opening:
                            fragment.dimContent(false);
                            fragment.setUserInteractionEnabled(false);
                            break;
                        case Closing:
                            fragment.dimContent(true);
                            break;
                        case Closed:
                            fragment.setUserInteractionEnabled(true);
                    }
                }

            }
        });

        return fragment;
    }

    @SuppressWarnings("Convert2Lambda")
    @Override
    protected TopBarFragment newTopBarFragment() {
        ContentTopBarFragment fragment = PttTopBarFragment.newInstance(getAddress());

        fragment.setListener(new ContentTopBarListener() {
            @Override
            public void onAttachmentButtonClicked() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isValidAddress() && validateFleet()) {
                            if (PttUtils.isOutsideCommunicationRestricted(mIsTargetWhitelisted)) {
                                showOutsideCommunicationDialog();
                            } else if (mTopBarFragment != null){
                                ((ContentTopBarFragment)mTopBarFragment).showAttachmentFragment();
                            }
                        }
                    }
                }).start();
            }
        });

        return fragment;
    }

    /**
     * Validity is decided only by the PTT address format of the current address.
     */
    @Override
    protected boolean isValidAddress() {
        return PttUtils.isValidPttAddress(getAddress());
    }

    /**
     * Dev tuning mode takes priority over crowd capability. A return of 0 means no menu, which
     * covers an invalid address, and a valid one when neither condition holds.
     */
    @Override
    public int getMenuResource() {
        boolean isSelfCrowdCallCapable =
                CapabilityManager.getInstance(mContext).isSelfCrowdCallCapable();

        if (PttUtils.isValidPttAddress(getAddress())) {
            if (ConfigurationUpdateClient.getInstance().getDevTuningMode()) {
                return R.menu.private_view_contact_audio_tuning_overflow_menu;
            } else if (isSelfCrowdCallCapable) {
                return R.menu.private_view_contact_overflow_menu;
            }
        }

        return 0;
    }

    /**
     * Returns true for every id handled here; any other id goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(int itemId) {
        boolean result;

        switch (itemId) {

            case R.id.menu_alert:
                // The confirmation is skipped while a dispatch call is active, even when the
                // preference enables it.
                handleAlertClick(!PttUtils.isDispatchCallActive() && mIsAlertConfirmationEnabled);

                if (!isVisible()) {
                    AnalyticsWrapper.logActionDialed(EventSource.ActionSource.Alert);
                }
                AnalyticsWrapper.logAlertEvent(EventSource.AlertSource.Screen);

                result = true;
                break;
            case R.id.menu_fd:
                handleFullDuplexClick(mIsFullDuplexConfirmationEnabled);
                result = true;
                break;
            case R.id.menu_add_contact_to_group:
                addToCrowd();
                result = true;
                break;
            case R.id.menu_show_contact:
                showContact(mContext);
                result = true;
                break;
            case R.id.menu_add_contact: {
                IConversationContainer fragment = mConversationContainer.get();
                if (fragment != null) {
                    // Contacts permission is needed to check whether the address is already a
                    // contact. If granted, it opens the existing contact or starts adding one; a
                    // permanent denial shows an error, and a one-time denial does nothing.
                    fragment.requestPermission(Manifest.permission.READ_CONTACTS,
                            102,
                            new PermissionRequestHandler() {
                                @Override
                                public void onPermissionGranted() {
                                    if (ContactUtils.isValidUri(
                                            ContactUtils.getContactUri(
                                                    mContext,
                                                    getAddress()))) {
                                        showContact(mContext);
                                    } else {
                                        addContact();
                                    }
                                }

                                @Override
                                public void onPermissionDenied(boolean deniedForever) {
                                    if (deniedForever) {
                                        fragment.showErrorMessage(R.string.contacts_permission_denied);
                                    }
                                }
                            });
                }
                result = true;
                break;
            }
            case R.id.change_vocoder:
                switchVocoderType();
                result = true;
                break;
            case R.id.load_tuning_file_from_server:
                ConfigurationUpdateClient.getInstance().startUpdate();
                // Only starts the download; the toast appears before any result.
                Toast.makeText(mContext, "Download new tuning file from server!", Toast.LENGTH_SHORT).show();
                result = true;
                break;
            case com.motorola.ptt.R.id.menu_view_profile:
                showProfileScreen(getAddress());
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(itemId);
        }
        return result;
    }

    /**
     * Toggles the stored vocoder preference between its two values, with "2" as the default when
     * unset. Any stored value other than "2" takes the second branch. FloorStatus.DEFAULT_VOCODER
     * is also set, so the change applies in memory at once while apply() writes the preference in
     * the background.
     */
    private void switchVocoderType() {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        String vocoderTypeKey = "preference_omicron_vocoder_type";
        String vocoderType = preferences.getString(
                vocoderTypeKey,
                "2");
        SharedPreferences.Editor editor = preferences.edit();
        switch (vocoderType) {
            case "2":
                editor.putString(vocoderTypeKey, "1"); //switch to vselp
                FloorStatus.DEFAULT_VOCODER = 1;
                Toast.makeText(mContext, "Vocoder is now VSELP", Toast.LENGTH_SHORT).show();
                break;
            case "1":
            default:
                editor.putString(vocoderTypeKey, "2"); //switch to opus
                FloorStatus.DEFAULT_VOCODER = 2;
                Toast.makeText(mContext, "Vocoder is now OPUS", Toast.LENGTH_SHORT).show();
                break;
        }
        editor.apply();
    }

    /**
     * With a subscription error, only the pending-subscription dialog is shown. Otherwise the
     * crowd screen opens, with the display name added only when a contact is loaded.
     */
    private void addToCrowd() {
        if (!AccountUtils.hasSubscriptionError(mContext)) {

            AnalyticsWrapper.logAddToCrowdOpened(isVisible()
                    ? EventSource.AddToCrowdSource.Conversation
                    : EventSource.AddToCrowdSource.Dialer);

            Intent addToContactIntent = new Intent(mContext, AddToCrowdActivity.class);
            // NEW_TASK lets the activity start from a context that may not be an Activity; the
            // other intents here set it for the same reason.
            addToContactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            addToContactIntent.putExtra("address",
                    getAddress());
            if (mContact != null){
                addToContactIntent.putExtra("name",
                        mContact.getDisplayName());
            }
            mContext.startActivity(addToContactIntent);
        } else {
            IConversationContainer fragment = mConversationContainer.get();
            if (fragment != null) {
                fragment.showSubscriptionPendingErrorDialog();
            }
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private void handleAlertClick(final boolean showConfirmation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!validateAddressAndToast() || !validateFleet()) {
                    return;
                }
                if (PttUtils.isOutsideCommunicationRestricted(mIsTargetWhitelisted)) {
                    showOutsideCommunicationDialog();
                } else if (showConfirmation) {
                    ConfirmationControlBar confirm = ConfirmationControlBar.newInstance(R.string.send_alert_confirmation);
                    confirm.setControlBarListener(new ConfirmationControlBarListener() {
                        @Override
                        public void onAccept() {
                            sendAlert();
                            showDispatchControlBar();
                        }

                        @Override
                        public void onCancel() {
                            showDispatchControlBar();
                        }

                        @Override
                        public void onIgnore() {
                            /* Ignore */
                        }
                    });
                    // The confirmation is stored as the current bar so other code, such as the
                    // LISTENING handling, can tell a non-private bar is showing.
                    mControlBarFragment = confirm;
                    IConversationContainer fragment = mConversationContainer.get();
                    if (fragment != null) {
                        fragment.setBottomFrame(mControlBarFragment);
                    }
                } else {
                    sendAlert();
                }
            }
        }).start();
    }

    /**
     * Voice-note playback is stopped before the alert is dialed. Nothing happens at all when the
     * service binder is unavailable.
     */
    private void sendAlert() {
        MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
        if (mainServiceBinder != null) {
            VoiceNotePlayer.getInstance().stop();
            mainServiceBinder.dialCallAlert(getAddress());
            showContentFrame();
        }
    }

    @SuppressWarnings("Convert2Lambda")
    private void handleFullDuplexClick(final boolean showConfirmation) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!validateAddressAndToast() || !validateFleet()) {
                    return;
                }

                CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);

                if (PttUtils.isOutsideCommunicationRestricted(mIsTargetWhitelisted)) {
                    showOutsideCommunicationDialog();
                } else if (capabilityManager.isTargetFullDuplexCapable(getAddress())) {
                    fullDuplexClickAction(showConfirmation);
                } else if (!NetworkUtils.isInternetConnected()) {
                    mContext.startActivity(
                            DialogActivity.showNetworkUnavailableDialog(mContext));
                } else {
                    capabilityManager.updateTargetCapabilities(getAddress(),
                            new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                @Override
                                public void onCapabilitiesUpdate(Capabilities capabilities) {
                                    if (capabilities.isFullDuplexCapable()) {
                                        fullDuplexClickAction(showConfirmation);
                                    } else {
                                        IConversationContainer fragment = mConversationContainer.get();
                                        if (fragment != null) {
                                            InviteFriendDialog inviteFriendDialog =
                                                    InviteFriendDialog.newInstance(R.string.fd_invite);
                                            fragment.showDialog(inviteFriendDialog);
                                        }
                                        showDispatchControlBar();

                                    }
                                }

                                @Override
                                public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                                    handleCapabilityError(error);
                                }
                            });
                }
            }
        }).start();
    }

    @SuppressWarnings("Convert2Lambda")
    private void handleMessageClick() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!validateAddressAndToast() || !validateFleet()) {
                    return;
                }

                CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);

                if (PttUtils.isOutsideCommunicationRestricted(mIsTargetWhitelisted)) {
                    showOutsideCommunicationDialog();
                } else if (capabilityManager.isTargetMessageCapable(getAddress())) {
                    showMessageControlBar();
                    updateTitleWithContactInfo();
                } else if (!NetworkUtils.isInternetConnected()) {
                    mContext.startActivity(
                            DialogActivity.showNetworkUnavailableDialog(mContext));
                } else {
                    capabilityManager.updateTargetCapabilities(getAddress(),
                            new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                @Override
                                public void onCapabilitiesUpdate(Capabilities capabilities) {
                                    if (capabilities.isMessageCapable()) {
                                        IConversationContainer fragment = mConversationContainer.get();
                                        if (fragment != null) {
                                            fragment.updateOptionsMenu();
                                        }
                                        showMessageControlBar();
                                        updateTitleWithContactInfo();
                                    } else {
                                        IConversationContainer fragment = mConversationContainer.get();
                                        if (fragment != null) {
                                            InviteFriendDialog dialog;
                                            // The enterprise invite uses the two-argument factory
                                            // with false; the plain invite uses the one-argument
                                            // form.
                                            if (capabilities.isEnterpriseCapable()) {
                                                dialog = InviteFriendDialog.newInstance(
                                                        R.string.enterprise_invite, false);
                                            } else {
                                                dialog = InviteFriendDialog.newInstance(
                                                        R.string.message_invite);
                                            }
                                            fragment.showDialog(dialog);
                                        }
                                        showDispatchControlBar();
                                    }
                                }

                                @Override
                                public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                                    handleCapabilityError(error);
                                    // On a failed refresh the error is handled and the dispatch
                                    // bar is restored, so the screen does not stay on a pending
                                    // bar.
                                    showDispatchControlBar();
                                }
                            });

                }
            }
        }).start();
    }

    @SuppressWarnings("Convert2Lambda")
    private void handleVoiceNoteClick() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!validateAddressAndToast() || !validateFleet()) {
                    return;
                }

                CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);

                if (PttUtils.isOutsideCommunicationRestricted(mIsTargetWhitelisted)) {
                    showOutsideCommunicationDialog();
                } else if (capabilityManager.isTargetVNCapable(getAddress())) {
                    showVoiceNoteControlBar();
                    updateTitleWithContactInfo();
                } else if (!NetworkUtils.isInternetConnected()) {
                    mContext.startActivity(
                            DialogActivity.showNetworkUnavailableDialog(mContext));
                } else {
                    capabilityManager.updateTargetCapabilities(getAddress(),
                            new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                @Override
                                public void onCapabilitiesUpdate(Capabilities capabilities) {
                                    if (capabilities.isVoiceNoteCapable()) {
                                        showVoiceNoteControlBar();
                                        updateTitleWithContactInfo();
                                    } else {
                                        IConversationContainer fragment = mConversationContainer.get();
                                        if (fragment != null) {
                                            InviteFriendDialog dialog;
                                            if (capabilities.isEnterpriseCapable()) {
                                                dialog = InviteFriendDialog.newInstance(
                                                        R.string.enterprise_invite, false);
                                            } else {
                                                dialog = InviteFriendDialog.newInstance(
                                                        R.string.vn_invite);
                                            }
                                            fragment.showDialog(dialog);
                                        }
                                        showDispatchControlBar();
                                    }
                                }

                                @Override
                                public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                                    handleCapabilityError(error);
                                    showDispatchControlBar();
                                }
                            });

                }
            }
        }).start();
    }

    /**
     * The auto full-duplex preference skips any confirmation. Otherwise, with confirmation on, an
     * ongoing call first gets a button-up event to stop talking, and the prompt text switches to
     * the upgrade wording.
     */
    private void fullDuplexClickAction(boolean showConfirmation) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        if (preferences.getBoolean(
                "preference_auto_fd_call_enabled", false)) {
            performFullDuplexCall();
        } else if (showConfirmation) {
            boolean inCall = PttUtils.getCallState(getAddress())
                    != DispatchCall.State.IDLE_OR_DISCONNECTED;
            if (inCall) {
                sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }
            int confirmationString = inCall ? R.string.upgrade_fd_confirmation
                    : R.string.send_fd_confirmation;

            ConfirmationControlBar confirm = ConfirmationControlBar.newInstance(confirmationString);
            confirm.setControlBarListener(new ConfirmationControlBarListener() {
                @Override
                public void onAccept() {
                    performFullDuplexCall();
                    showDispatchControlBar();
                }

                @Override
                public void onCancel() {
                    showDispatchControlBar();
                }

                @Override
                public void onIgnore() {
                    /* Ignore */
                }
            });
            mControlBarFragment = confirm;
            IConversationContainer fragment = mConversationContainer.get();
            if (fragment != null) {
                fragment.setBottomFrame(mControlBarFragment);
            }
        } else {
            performFullDuplexCall();
        }
    }

    /**
     * Checks run in order: busy in another call, no network, then service disabled. Only if all
     * pass is a private call dialed with true as its second argument. The content frame is shown
     * whenever a container exists, even after an error.
     */
    private void performFullDuplexCall() {
        if (!isVisible()) {
            AnalyticsWrapper.logActionDialed(EventSource.ActionSource.FullDuplex);
        }
        String target = getAddress();
        IConversationContainer fragment = mConversationContainer.get();
        if (fragment != null) {
            boolean inCall = PttUtils.getCallState(target)
                    != DispatchCall.State.IDLE_OR_DISCONNECTED;
            // An active dispatch call on a different target blocks the request. A call with this
            // same target counts as an upgrade and goes ahead.
            if (PttUtils.isDispatchCallActive() && !inCall) {
                fragment.showErrorMessage(R.string.error_user_already_in_call);
            } else if (!NetworkUtils.isNetworkConnected(mContext)) {
                fragment.showErrorMessage(R.string.message_service_restricted);
            } else {
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                if (!preferences.getBoolean("service_enabled", false)) {
                    fragment.showAppIsOffDialog();
                } else {
                    Dispatch.Technology technology = MainApp.getInstance().getIpDispatch()
                            .getForegroundDispatchCall().getTechnology();
                    // The foreground call's technology is logged with the request before dialing.
                    OLog.customerKpi("UPGRADE_FULL_DUPLEX_REQUEST", technology);
                    MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
                    if (mainServiceBinder != null) {
                        mainServiceBinder.dialPrivate(target, true);
                    }
                }
            }
            showContentFrame();
        }
    }

    /**
     * Returns true only for the same fleet, or when the target is found not to be private-fleet
     * capable. A self private-fleet mismatch or no internet returns false after a dialog. Unknown
     * or invalid capabilities are refreshed while the calling thread blocks until a callback
     * arrives.
     */
    private boolean validateFleet() {
        final AtomicBoolean result = new AtomicBoolean(false);
        CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
        boolean isSelfPrivateFleetCapable =
                capabilityManager.isSelfPrivateFleetCapable();

        if (PttUtils.isSameFleet(getAddress())) {
            result.set(true);
        } else if (isSelfPrivateFleetCapable) {
            IConversationContainer fragment = mConversationContainer.get();
            if (fragment != null) {
                fragment.showDialog(new PrivateFleetMismatchDialog());
            }
        } else if (!NetworkUtils.isInternetConnected()) {
            mContext.startActivity(
                    DialogActivity.showNetworkUnavailableDialog(mContext));
        } else {
            // Cached capabilities that are still valid for the private-fleet index are used
            // without a network round trip.
            if (capabilityManager.areCapabilitiesValid(
                    capabilityManager.getCapabilitiesForAddress(getAddress()), CapabilitiesIndex.PrivateFleet)) {
                result.set(checkAndAlertPrivateFleetTarget());
            } else {
                // True means still waiting. Each callback sets it false before notifying, so a
                // callback that finishes before the wait begins is seen by the get() check and the
                // wait is skipped.
                final AtomicBoolean lock = new AtomicBoolean(true);
                capabilityManager.updateTargetCapabilities(getAddress(),
                        new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                            @Override
                            public void onCapabilitiesUpdate(Capabilities capabilities) {
                                result.set(checkAndAlertPrivateFleetTarget());
                                lock.set(false);
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }

                            @Override
                            public void onFail(CapabilityManager.TargetCapabilitiesUpdateError error) {
                                // A failed refresh leaves result false, so the action is stopped
                                // after the error is handled.
                                handleCapabilityError(error);
                                lock.set(false);
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        });
                // The check and the wait are made under the lock, so a notify cannot land between
                // them. An interrupt ends the wait with result still false.
                synchronized (lock) {
                    if (lock.get()) {
                        try {
                            lock.wait();
                        } catch ( InterruptedException ignored ) {}
                    }
                }
            }
        }
        return result.get();
    }

    /**
     * A target that is itself private-fleet capable cannot be reached from here: it shows an error
     * dialog and returns false. Every other target returns true.
     */
    private boolean checkAndAlertPrivateFleetTarget() {
        boolean result = false;
        CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
        if (capabilityManager.isTargetPrivateFleetCapable(getAddress())) {
            result = false;
            IConversationContainer fragment = mConversationContainer.get();
            if (fragment != null) {
                fragment.showDialog(new PrivateFleetTargetErrorDialog());
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Cancels any earlier task, then reads capabilities in the background. The score stream is
     * registered only if this device supports it and the task was not cancelled. The task then
     * returns GOOD when the target also supports it, UNKNOWN when it does not, and null when this
     * device lacks support, which leaves the UI unchanged.
     */
    private void registerAudioQualityScore() {
        if (mAudioQualityTask != null) {
            mAudioQualityTask.cancel();
        }
        mAudioQualityTask = new AsyncTaskWrapper<Void, Void, AudioQuality>() {
            @Override
            protected AudioQuality doInBackground(Void... params) {
                CapabilityManager capabilityManager =
                        CapabilityManager.getInstance(mContext);
                boolean isSelfCapable = capabilityManager.isSelfPcAudioQualityCapable();
                boolean isTargetCapable = capabilityManager.isTargetPcAudioQualityCapable(getAddress());

                // Checking isCancelled before registering stops a task replaced while it ran from
                // adding a handler registration.
                if (!isCancelled() && isSelfCapable) {
                    registerCallQuality();

                    if (isTargetCapable) {
                        return AudioQuality.GOOD;
                    } else {
                        return AudioQuality.UNKNOWN;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(AudioQuality audioQuality) {
                super.onPostExecute(audioQuality);

                if (audioQuality != null) {
                    updateUiForCallQuality(audioQuality);
                }
            }

            private void registerCallQuality() {
                Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
                ipDispatch.registerForListenerAudioQualityScore(mHandler, AUDIO_QUALITY_SCORE, null);
            }
        }.execute();
    }

    /**
     * Stops any pending task, clears the quality subtitle and removes the score registration. The
     * base updateUiForDispatchCallState then goes on to the next state.
     */
    private void unregisterAudioQualityScore() {
        if(mAudioQualityTask != null) {
            mAudioQualityTask.cancel();
        }
        setSubtitleOverride();
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        ipDispatch.unregisterForListenerAudioQualityScore(mHandler);
    }

    /**
     * The bar's indicator is updated only when a DispatchControlBar is showing. The subtitle
     * changes only for a non-empty text, so UNKNOWN leaves the current subtitle.
     */
    private void updateUiForCallQuality(AudioQuality audioQuality) {
        if (mControlBarFragment instanceof DispatchControlBar) {
            ((DispatchControlBar)mControlBarFragment).updateUiForCallQuality(audioQuality);
        }

        String subtitle = getAudioQualityText(audioQuality);
        if (!TextUtils.isEmpty(subtitle)) {
            setSubtitleOverride(subtitle);
        }
    }

    /**
     * Returns null for null or UNKNOWN. For example, GOOD selects audio_quality_good and formats
     * it into call_quality_message.
     */
    private String getAudioQualityText(AudioQuality audioQuality) {
        String subtitle = null;

        if (audioQuality != null && audioQuality != AudioQuality.UNKNOWN) {
            int qualityResource = 0;
            switch (audioQuality) {
                case POOR:
                    qualityResource = R.string.audio_quality_poor;
                    break;
                case FAIR:
                    qualityResource = R.string.audio_quality_fair;
                    break;
                case GOOD:
                    qualityResource = R.string.audio_quality_good;
                    break;
            }

            subtitle = mContext.getString(
                    R.string.call_quality_message,
                    mContext.getString(qualityResource));
        }

        return subtitle;
    }

    @SuppressWarnings({ "CheckResult", "Convert2Lambda" })
    private void preCheckTargetCapabilities() {
        final CapabilityManager capabilityManager = CapabilityManager.getInstance(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                capabilityManager.precheckUserCapability(getAddress());
            }
        }).start();
    }

    /**
     * Needs this device's presence capability. It cancels any running timer first so only one
     * polls, then sends the first request after delay ms and one every intervalMillis after that.
     * Each tick runs on the Timer's thread and clears the subtitle when there is no network or the
     * address is invalid.
     */
    private void requestPresence(long delay) {
        if(CapabilityManager.getInstance(mContext).isSelfPresenceCapable()) {
            final MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
            // Cancelling happens even when the binder is unavailable, so polling stops in that
            // case too.
            cancelPresenceTimer();

            if (mainServiceBinder != null) {
                registerPresenceListener();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The interval default is 300000 ms, which is five minutes.
                final long intervalMillis =
                        preferences.getLong("preference_presence_status_update_time",
                                300000L);

                mPresenceTimer = new Timer();
                mPresenceTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (MainApp.getInstance().isNetworkAvailable() && isValidAddress()) {
                            mainServiceBinder.requestPresence(getAddress());
                        } else {
                            setSubtitleOverride();
                        }
                    }
                }, delay, intervalMillis);
            }
        }
    }

    /**
     * Polls at once, with no initial delay.
     */
    private void requestPresence() {
        requestPresence(0);
    }

    /**
     * Restarts polling with the first request a full interval away; with the default, that is five
     * minutes after the call ends.
     */
    private void resetPresenceTimer(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        long intervalMillis  =
                        preferences.getLong("preference_presence_status_update_time",
                                300000L);

        requestPresence(intervalMillis);
    }

    /**
     * purge drops the cancelled tasks from the timer's queue. The field keeps the dead Timer until
     * requestPresence replaces it.
     */
    private void cancelPresenceTimer(){
        if ( mPresenceTimer != null ){
            mPresenceTimer.cancel();
            mPresenceTimer.purge();
        }
    }

    /**
     * Null clears the subtitle and online shows the online string. Anything else shows the offline
     * string with a lowercased relative time, or an empty span when the timestamp is 0.
     */
    private void setSubtitleOverride(PresenceInfo presenceInfo) {
        if (presenceInfo == null){
            setSubtitleOverride();
        } else if(presenceInfo.isOnline()){
            setSubtitleOverride(mContext.getString(R.string.status_online));
        } else {
            CharSequence relativeTimeSpan = presenceInfo.getTimestamp() != 0 ?
                    DateUtils.getRelativeTimeSpanString(presenceInfo.getTimestamp(), System.currentTimeMillis(), 0)
                    : "";
            setSubtitleOverride(mContext.getString(
                    R.string.presence_status_offline, relativeTimeSpan.toString().toLowerCase()));
        }
    }

    @Override
    public int getAutoVoiceNoteConfiguration() {
        return -1;
    }

    /**
     * Logs the profile view and opens the profile screen for the given address in a new task.
     */
    private void showProfileScreen(final String targetContact) {
        AnalyticsWrapper.logPublicProfileOpened(AnalyticsWrapper.PublicProfile.OTHER_PROFILE);
        final Intent intent = new Intent(mContext, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra( "address", targetContact );
        mContext.startActivity(intent);
    }

    /**
     * With a contacts app present, it opens that app's insert screen with the address as the phone
     * number. Otherwise the in-app editor opens with the address as both address and name.
     */
    private void addContact(){
        AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.ADD);

        Intent intent;

        if (ContactUtils.hasContactApplication()) {
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, getAddress());
        } else {
            AnalyticsWrapper.logEditContactOpenedAction(AnalyticsWrapper.EditContactOpenedAction.PRIVATE_MENU);
            intent = new Intent(mContext, EditContactActivity.class);
            intent.putExtra("address", getAddress());
            intent.putExtra("name", getAddress());
        }

         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         mContext.startActivity(intent);
    }


    /**
     * With a contacts app present, it opens the address's contact URI in that app; otherwise the
     * in-app contact screen opens. The VIEW action is logged on both paths.
     */
    private void showContact(Context context) {
        Intent intent;
        if (ContactUtils.hasContactApplication()) {
            Uri uri = ContactUtils.getContactUri(context, getAddress());
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else {
            AnalyticsWrapper.logShowContactOpenedAction(AnalyticsWrapper.ShowContactOpenedAction.PRIVATE_MENU);
            intent = new Intent(mContext, ShowContactActivity.class);
            intent.putExtra("address", getAddress());

        }
        AnalyticsWrapper.logProfileAddOrViewContactAction(AnalyticsWrapper.ProfileContactAction.VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * NOT_WHITELISTED shows the restriction dialog, and any other status, including one still
     * updating, shows the updating dialog. The type is passed as an enum ordinal, so
     * DialogActivity has to read it back with the same enum order.
     */
    private void showOutsideCommunicationDialog() {
        Intent intent = new Intent(mContext, DialogActivity.class);
        if (mIsTargetWhitelisted == WhitelistStatus.NOT_WHITELISTED) {
            intent.putExtra("extra_dialog_type",
                    DialogActivity.DialogType.OUTSIDE_COMMUNICATION_RESTRICTION.ordinal());
        } else {
            intent.putExtra("extra_dialog_type",
                    DialogActivity.DialogType.UPDATING_WHITELIST.ordinal());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
