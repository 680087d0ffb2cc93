/*
 * Shows one full-duplex call to the address passed in the intent, from ringing through connected
 * to ended. Call-state changes reach it through a connection listener registered with the main
 * service, and updateUiForDispatchCallState maps each state to status text and to a control
 * fragment (answer or in-call). It also starts the elapsed-time timer, the proximity wake lock and
 * audio-quality reporting. Button presses come back through the listener interface, and lead to
 * answerCall or endCall. endCall finishes the screen after a short delay. The pause flag, the
 * audio route and the call state together decide whether the proximity lock is held.
 */
package com.motorola.ptt.fd.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.audio.AudioQuality;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.iden.PrivateCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.calls.CallNotificationManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.SplitScreenUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.util.Timer;
import java.util.TimerTask;

public class FullDuplexActivity extends BaseActivity implements FullDuplexAnswerListener {
    private static final String TAG = FullDuplexActivity.class.getSimpleName();

    /**
     * Message code under which audio-quality reports are registered, and which mHandler checks to
     * pick them out.
     */
    private static final int AUDIO_QUALITY_SCORE = 0x00;

    private AudioManager mAudioManager;

    private TextView mStatusText;
    private TextView mCallQualityText;
    private TextView mTitleText;
    private TextView mSubtitleText;

    private ImageView mContactImage;
    private ImageView mContactHalo;

    private View mContactAvatar;

    private PowerManager.WakeLock mProximityWakeLock;

    private boolean mIsPaused;

    private AbstractFullDuplexControlFragment mControlFrame;

    private Timer mCallTimer;

    private String mAddress = null;

    private LoadContactTask mLoadContactTask;
    /**
     * Runs the capability check that decides whether quality reporting is turned on; it is kept so
     * that a later run can cancel the earlier one.
     */
    private AsyncTaskWrapper<Void, Void, AudioQuality> mCallQualityTask;
    /**
     * True only while the last state handled was FULL_DUPLEX; the volume keys use it to choose
     * between stopping the tone and changing the call volume.
     */
    private boolean mInCall = false;

    /**
     * Receives the quality reports registered in registerCallQuality on the main looper, so the UI
     * can be updated directly; a report with no result is logged and dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AUDIO_QUALITY_SCORE) {
                AsyncResult asyncResult = (AsyncResult) msg.obj;
                if (asyncResult == null) {
                    OLog.e(TAG,
                            "handleMessage, AsyncResult in Message is null for Call Quality Indicator");
                    return;
                }

                AudioQuality audioQuality = (AudioQuality) asyncResult.result;

                updateUiForCallQuality(audioQuality);
            }
        }
    };

    /**
     * Runs whenever the audio route changes: moving to the earpiece takes the proximity lock, and
     * any other route, such as the speaker, lets it go so the screen stays usable.
     */
    private final AudioModeManager.ModeChangeListener mAudioRouteListener = () -> {
        if (canAcquireProximityWakeLock()) {
            acquireProximityWakeLock();
        } else {
            releaseProximityWakeLock();
        }
    };

    private final MainService.IDispatchConnectionListener mDispatchConnectionListener = new MainService.IDispatchConnectionListener() {
        @Override
        public boolean canHandleConnection(DispatchConnection connection) {
            // Claims only private-call connections that are full duplex, so the other call types
            // are left to other screens.
            return connection instanceof PrivateCallConnection
                    && ((PrivateCallConnection) connection).isFullDuplex();
        }

        @Override
        public void onDispatchStateChanged(DispatchCall.State dialogueEState) {
            if (!isFinishing()) {
                updateUiForDispatchCallState(dialogueEState);
            }
        }

        @Override
        public void onDispatchDisconnect(DispatchConnection connection) {
            // Passes false because the far side or the network has already ended the call, so no
            // hang-up is sent.
            endCall(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_duplex_activity);

        // Lets the call screen turn the display on and show above the lock screen, for example
        // when a call rings on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mStatusText = findViewById(R.id.status_text);
        mTitleText = findViewById(R.id.title_text);
        mSubtitleText = findViewById(R.id.subtitle_text);
        mContactAvatar = findViewById(R.id.contact_avatar);

        mContactImage = mContactAvatar.findViewById(R.id.contact_image);

        if (mContactImage != null) {
            // Shows a placeholder avatar from an empty profile until the contact lookup or the
            // profile request supplies a real one.
            ProfileUtils.loadImage(new Profile(), mContactImage);
        }

        mCallQualityText = findViewById(R.id.call_quality_text);

        mContactHalo = mContactAvatar.findViewById(R.id.contact_halo);

        Bundle extras = getIntent().getExtras();

        // Without extras mAddress stays null, and every later lookup and registration by address
        // uses that null.
        if (extras != null) {
            mAddress = extras.getString("address");

            // Shows the raw address first; LoadContactTask replaces it with the contact name if
            // one is found.
            mTitleText.setText(mAddress);

            boolean hasContactsPermission = PermissionManager.hasPermissions(this,
                    Manifest.permission.READ_CONTACTS);

            mLoadContactTask = new LoadContactTask(this, hasContactsPermission);

            mLoadContactTask.execute(mAddress);
        }

        final PowerManager powMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (powMgr != null) {
            mProximityWakeLock = powMgr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    TAG);
        }

        // Turning reference counting off means the several acquire calls (resume, ringing,
        // connected, route change) are all undone by one release.
        mProximityWakeLock.setReferenceCounted(false);

        MainService.MainServiceBinder msb = getMainServiceBinder();

        if (msb != null) {
            // Registered under mAddress and removed in onDestroy under the same key, so mAddress
            // must not change between the two.
            msb.addDispatchConnectionListener(mAddress, mDispatchConnectionListener);
        }

        // Draws the screen for whatever state the call is already in, because the listener only
        // reports later changes.
        updateUiForDispatchCallState(PttUtils.getCallState(mAddress, false));

        ProfileViewModel profileViewModel = new ViewModelProvider(this)
                .get(ProfileViewModel.class);

        profileViewModel.requestProfile(new Profile(mAddress));

        // Both this observer and LoadContactTask write into mContactImage, so the avatar shown is
        // the one from whichever loads last.
        profileViewModel.getProfileResult().observe(this, profile -> {
            if (mContactImage != null) {
                ProfileUtils.loadImage(profile, mContactImage);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        overridePendingTransition(R.anim.slide_bottom_in, R.anim.hold);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsPaused = true;

        AudioModeManager.getInstance().unregisterListener(mAudioRouteListener);

        // Paired with the acquire in onResume; because of the pause flag, the route listener
        // cannot take the lock again while paused.
        releaseProximityWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsPaused = false;

        final DispatchCall.State state = PttUtils.getCallState(mAddress, false);

        // Retakes the proximity lock released in onPause, but only for outgoing ringing and a
        // connected call; an incoming RINGING call keeps the screen on so it can be answered.
        if (state == DispatchCall.State.REMOTE_RINGING || state == DispatchCall.State.FULL_DUPLEX) {
            acquireProximityWakeLock();
        }

        AudioModeManager.getInstance().registerListener(mAudioRouteListener);

        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);

        setContactVisibilityFrom(getResources().getConfiguration());
    }

    @Override
    public void finish() {
        super.finish();

        // Stops the contact lookup so its result is not applied to a screen that is closing.
        if (mLoadContactTask != null) {
            mLoadContactTask.cancel();
        }

        overridePendingTransition(R.anim.hold, R.anim.slide_bottom_out);
    }

    @Override
    protected void onDestroy() {
        MainService.MainServiceBinder msb = getMainServiceBinder();

        if (msb != null) {
            msb.removeDispatchConnectionListener(mAddress, mDispatchConnectionListener);
        }

        // Timer and quality registration are also cleaned up in endCall; repeating them here
        // covers a destroy that comes without endCall.
        stopTimer();

        unregisterAudioQualityScore();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Do not do anything. Back pressed events should be ignored
    }

    private class LoadContactTask extends ContactLoadTask {

        LoadContactTask(Context context, boolean canSearchContact) {
            super(context, canSearchContact);
        }

        @Override
        protected void onPostExecute(Contact contact) {
            Profile profile = new Profile();

            profile.setUfmi(mAddress);

            // The name shows only if the contact has a non-empty name. Otherwise the title keeps
            // the raw address and the subtitle stays unchanged, but the avatar still loads.
            if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                profile.setName(contact.getDisplayName());

                mTitleText.setText(contact.getName());
                mSubtitleText.setText(contact.getUfmi());
            }

            ProfileUtils.loadImage(profile, mContactImage, ProfileUtils.AvatarSize.FULL_DUPLEX);
        }
    }

    public void updateUiForCallQuality(AudioQuality audioQuality) {
        int stringId;
        int colorId;

        // POOR and FAIR get their own colour and text. GOOD, UNKNOWN and any other value share the
        // good styling, so a call with no score yet looks good.
        switch (audioQuality) {
            case POOR:
                colorId = R.color.audio_quality_poor;
                stringId = R.string.audio_quality_poor;
                break;
            case FAIR:
                colorId = R.color.audio_quality_fair;
                stringId = R.string.audio_quality_fair;
                break;
            default:
            case UNKNOWN:
            case GOOD:
                colorId = R.color.audio_quality_good;
                stringId = R.string.audio_quality_good;
                break;
        }

        mCallQualityText.setVisibility(View.VISIBLE);

        // Re-applies the small-screen rule, since making the quality text visible changes how much
        // space the avatar has.
        setContactVisibilityFrom(this.getResources().getConfiguration());

        mCallQualityText.setText(getString(R.string.call_quality_message, getString(stringId)));

        if (mContactHalo != null) {
            // SRC_ATOP tints only the halo's drawn pixels with the quality colour and leaves the
            // transparent area clear.
            mContactHalo.setColorFilter(ContextCompat.getColor(this, colorId),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void registerAudioQualityScore() {
        // Cancels any earlier check, because every FULL_DUPLEX update calls this method again.
        if (mCallQualityTask != null) {
            mCallQualityTask.cancel();
        }

        mCallQualityTask = new AsyncTaskWrapper<Void, Void, AudioQuality>() {
            @Override
            protected AudioQuality doInBackground(Void... args) {
                CapabilityManager capMgr = CapabilityManager.getInstance(FullDuplexActivity.this);

                boolean hasSelfCapability = capMgr.isSelfFdAudioQualityCapable();
                boolean hasTargetCapability = capMgr.isTargetFdAudioQualityCapable(mAddress);

                // If both sides support quality scoring, reporting is registered and GOOD is
                // shown. If only this device does, reporting is still registered and UNKNOWN is
                // shown. If this device lacks it, null means nothing is registered or shown.
                if (hasSelfCapability && hasTargetCapability) {
                    registerCallQuality();
                    return AudioQuality.GOOD;
                } else if (hasSelfCapability) {
                    registerCallQuality();
                    return AudioQuality.UNKNOWN;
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
                MainApp app = MainApp.getInstance();
                Dispatch dispatch = app.getIpDispatch();
                dispatch.registerForListenerAudioQualityScore(mHandler, AUDIO_QUALITY_SCORE, null);
            }
        }.execute();
    }

    private void unregisterAudioQualityScore() {
        if (mCallQualityTask != null) {
            mCallQualityTask.cancel();
        }

        MainApp app = MainApp.getInstance();
        Dispatch dispatch = app.getIpDispatch();
        // Unregisters even if registration never happened.
        dispatch.unregisterForListenerAudioQualityScore(mHandler);
    }

    private void updateUiForDispatchCallState(DispatchCall.State state) {
        AbstractFullDuplexControlFragment newFrag = null;
        boolean animate = false;

        // Reset on every state and set again only in FULL_DUPLEX, so leaving the call state
        // switches the volume keys back to stopping the tone.
        mInCall = false;

        switch (state) {
            case CONNECTING:
                mStatusText.setText(R.string.fd_connecting);
                break;
            case RINGING:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // With auto-answer on, the call is accepted at once and no answer pane is shown;
                // the FULL_DUPLEX state that follows brings in the control pane.
                if (prefs.getBoolean("preference_auto_fd_call_enabled", false)) {
                    answerCall();
                } else {
                    mStatusText.setText(R.string.fd_ringing);

                    // The fragment is replaced only when the type changes, so a repeated state
                    // report does not rebuild the pane.
                    if (!isCurrentControlFragmentOfType(FullDuplexAnswerFragment.class)) {
                        newFrag = new FullDuplexAnswerFragment();
                    }
                }
                break;
            case REMOTE_RINGING:
                mStatusText.setText(R.string.fd_ringing);

                if (!isCurrentControlFragmentOfType(FullDuplexControlFragment.class)) {
                    newFrag = new FullDuplexControlFragment();
                }
                acquireProximityWakeLock();
                break;
            case FULL_DUPLEX:
                CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();

                MainService.MainServiceBinder msb = MainApp.getInstance().getMainServiceBinder();

                if (msb != null) {
                    int channel = msb.getCurrentCallChannel();
                    // Logs whether the call was set up over the peer-to-peer transport.
                    AnalyticsWrapper.logFDCallEstablished(channel == OslConstants.TRANSPORT_TYPE_P2P);
                }

                if (!isCurrentControlFragmentOfType(FullDuplexControlFragment.class)) {
                    newFrag = new FullDuplexControlFragment();
                    // Only the move into the in-call pane is animated; ringing panes appear
                    // without a transition.
                    animate = true;
                }

                startTimer();

                acquireProximityWakeLock();

                registerAudioQualityScore();

                mInCall = true;
                break;
            case IDLE_OR_DISCONNECTED:
                // Waits three seconds and then checks again, so a call that becomes active for
                // this address in the meantime keeps the screen open.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (!PttUtils.isDispatchCallActive(mAddress)) {
                        finish();
                    }
                }, 3000L);
                break;
            default:
                break;
        }

        if (newFrag != null) {
            newFrag.setFullDuplexControlListener(this);
            setControlFrame(newFrag, animate);
        }
    }

    private boolean isCurrentControlFragmentOfType(Class fd) {
        // Compares exact classes, so a subclass of the given type does not count as a match.
        return mControlFrame != null && mControlFrame.getClass() == fd;
    }

    private void startTimer() {
        if (mCallTimer == null) {
            // Runs on the Timer's own thread, so the text is set through runOnUiThread. If there
            // is no connection, the last count is shown again.
            TimerTask updateTask = new TimerTask() {
                private long mSeconds = 0;

                @Override
                public void run() {
                    MainApp app = MainApp.getInstance();
                    Dispatch service = app.getIpDispatch();
                    DispatchCall foregroundDC = service.getForegroundDispatchCall();
                    DispatchConnection conn = foregroundDC.getConnection();
                    if (conn != null) {
                        // Elapsed time comes from the connection's start time, not from counting
                        // ticks; a call started 65,000 ms ago gives 65 seconds, shown as 01:05.
                        mSeconds = (System.currentTimeMillis() - conn.getStartCallTime()) / 1000;
                    }

                    runOnUiThread(() -> mStatusText.setText(DateUtils.formatElapsedTime(mSeconds)));
                }
            };

            mCallTimer = new Timer();
            // The first tick comes after one second, so the label is set to zero straight away
            // below.
            mCallTimer.schedule(updateTask, 1000, 1000);

            mStatusText.setText(DateUtils.formatElapsedTime(0));
        }
    }

    private void stopTimer() {
        if (mCallTimer != null) {
            mCallTimer.cancel();
            mCallTimer = null;
        }
    }

    private void answerCall() {
        CallNotificationManager.INSTANCE.clearPendingFullDuplexNotification();
        Dispatch service = MainApp.getInstance().getIpDispatch();
        // If accepting fails, the error is only logged and the answer pane stays up, so the user
        // can try again.
        try {
            OLog.customerKpi("FULL_DUPLEX_ACCEPT", Dispatch.Technology.OMICRON);
            service.acceptFullDuplex();
        } catch (DispatchCallStateException e) {
            OLog.e(TAG, "Can't accept full duplex call.");
        }
    }

    private void endCall(boolean hangUp) {
        stopTimer();

        unregisterAudioQualityScore();

        if (mControlFrame != null && mControlFrame.isAdded()) {
            // Disables the pane's buttons so that a second tap cannot hang up again during the
            // one-second delay before closing.
            mControlFrame.setButtonsEnabled(false);
        }

        mStatusText.setText(R.string.fd_endcall);

        if (hangUp) {
            hangUp();
        }

        // Delays finishing by one second so the call-ended text stays visible.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000L);

        releaseProximityWakeLock();
    }

    private void setControlFrame(AbstractFullDuplexControlFragment controlFrame, boolean animate) {
        if (mControlFrame != controlFrame) {
            mControlFrame = controlFrame;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.control_layout, controlFrame);

            if (animate) {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }

            // Allows state loss because call-state callbacks can arrive after the activity has
            // saved its state, where a normal commit would throw.
            transaction.commitAllowingStateLoss();
        }
    }

    private void hangUp() {
        final MainService.MainServiceBinder msb = getMainServiceBinder();

        if (msb != null) {
            msb.hangup();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handleKey = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            handleKey = true;
        }

        // Outside a call, a volume key only stops the tone. During a call, it moves the voice-call
        // volume by one step, kept within 0 and the stream maximum, passes the value to the native
        // layer and saves it. For example, at volume 0 a down press leaves it at 0.
        if (handleKey) {
            if (!mInCall) {
                NDMAudioManager.getInstance().stopTone();
            } else {
                int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    volume = Math.max(0, volume - 1);
                } else {
                    volume = Math.min(mAudioManager.getStreamMaxVolume(
                            AudioManager.STREAM_VOICE_CALL), volume + 1);
                }

                NdmRil.mNdmClient.setNativeVolume(volume);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                prefs.edit().putInt("preference_fd_volume", volume).apply();
            }
        }

        // Volume keys are not consumed here, so they still go on to the control pane and then to
        // the default handling.
        return (mControlFrame != null && mControlFrame.onKeyDown(keyCode))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAnswerClicked() {
        answerCall();
    }

    @Override
    public void onHangUpClicked() {
        endCall(true);
    }

    private MainService.MainServiceBinder getMainServiceBinder() {
        final MainApp a = MainApp.getInstance();

        return a.getMainServiceBinder();
    }

    private boolean canAcquireProximityWakeLock() {
        // The lock is wanted only while the screen is in front and audio plays through the
        // earpiece.
        return !mIsPaused
                && NDMAudioManager.getInstance().getActivePath() == MDTAudioSystem.DEVICE_OUT_EARPIECE;
    }

    private void acquireProximityWakeLock() {
        // Acquire proximity sensor if that's where the audio is coming from.

        if (mProximityWakeLock != null && canAcquireProximityWakeLock()) {
            mProximityWakeLock.acquire();
        }
    }

    private void releaseProximityWakeLock() {
        if (mProximityWakeLock != null) {
            mProximityWakeLock.release(1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContactVisibilityFrom(newConfig);
    }

    public void setContactVisibilityFrom(final Configuration newConfig) {
        SplitScreenUtils.hideImageOnSmallScreen(mContactHalo, newConfig);
        SplitScreenUtils.hideImageOnSmallScreen(mContactImage, newConfig);
    }
}
