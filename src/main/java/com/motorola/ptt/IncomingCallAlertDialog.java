/*
 * Shows a non-cancelable dialog for an incoming call alert from one address, and plays a repeating
 * alert tone until a button, a phone call or a timer ends it. onCreate reads the address, routes
 * PTT input to it and requests the caller's profile image. onCreateDialog builds the buttons,
 * forwards PTT keys as local broadcasts and loads the contact name in the background. onStart
 * reads the tone preferences, arms a wake-up alarm and the tone timers, and starts listening for
 * phone calls. onStop undoes each of these. stopAlertRingtone uses the handler that
 * startAlertRingtone creates during onStart.
 */
package com.motorola.ptt;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.settings.ui.SettingsFragment;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;
import com.motorola.ptt.viewmodel.ProfileViewModel;

/**
 * The fragment instance is retained across activity recreation, so its fields (address, timers,
 * tone handler) survive a configuration change while the dialog is rebuilt.
 */
public final class IncomingCallAlertDialog extends DialogFragment {

    private static final String TAG = "CallAlertDialogImp";

    /**
     * Interval in milliseconds between tone replays: the tone restarts every 15 seconds until
     * stopAlertRingtone removes the pending runnable.
     */
    private static final int ALERT_TIME_REPEAT = 15000;
    /**
     * Alarm Manager
     */
    private AlarmManager mAlarmManager;

    /**
     * Telephony Manager
     */
    private TelephonyManager mTelephonyManager;

    /**
     * Audio Manager
     */
    private AudioManager mAudioManager;

    /**
     * PendingIntent of timeout for dialog alert
     */
    private PendingIntent mDialogTimerOutIntent = null;

    /**
     * PendingIntent of timeout for alert ringtone
     */
    private PendingIntent mRingtoneTimerOutIntent = null;

    /**
     * Handler for repeat ring tone play
     */
    private Handler mAlertRingtoneHandler;

    /**
     * Runnable for repeat ring tone play
     */
    private Runnable mAlertRingtoneRunnable;

    // ====================================================
    // Data
    // ====================================================

    /**
     * Ringtone id
     */
    private int mRingtoneId;

    /**
     * Max duration for alert
     */
    private int mAlertRingtoneTimeout = 60000;

    /**
     * Call number
     */
    private String mNumber;

    /**
     * Contact name
     */
    private String mName;

    /**
     * Extra dismiss callback supplied by the host; onDismiss forwards to it after the fragment's
     * own dismiss handling.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Photo view
     */
    private ImageView mPhotoView;

    public IncomingCallAlertDialog() {
        super();
        // Because the instance is retained, onDetach drops mOnDismissListener so that it does not
        // keep a reference to the activity being replaced.
        setRetainInstance(true);
    }

    /**
     * Only "address" is put into the arguments, so a fragment built here reads a null "name" in
     * onCreate.
     */
    public static IncomingCallAlertDialog newInstance(String address) {
        Bundle args = new Bundle();
        args.putString("address", address);
        IncomingCallAlertDialog fragment = new IncomingCallAlertDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnDismissListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Stores the listener for onDismiss and, if the dialog already exists, also sets it on the
     * dialog directly, so callers may call this before or after the dialog is created.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
        if (getDialog() != null) {
            getDialog().setOnDismissListener(mOnDismissListener);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        if (context != null) {
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (getArguments() != null) {
            mNumber = getArguments().getString("address");
            mName = getArguments().getString("name");

            // PTT input is aimed at the alerting address while the alert is showing; onStart sets
            // this again because onStop clears it.
            InputManager.getInstance().setOverriddenAddress(
                    new OverriddenAddress(mNumber, OverriddenOrigin.ALERT));
        }

        // The profile observer is bound to the fragment's lifecycle, so LiveData delivers results
        // only once the fragment is started; by then onCreateDialog has assigned mPhotoView.
        ProfileViewModel viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        viewModel.requestProfile(new Profile(mNumber, mName));
        viewModel.getProfileResult(true).observe(this, profile -> {
            if (getContext() != null && profile != null) {
                ProfileUtils.loadImage(profile, mPhotoView);
            }
        });

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        // With cancel disabled, the back key and outside touches cannot close the alert; only the
        // three buttons, dismissal on a phone call, or code outside this dialog can end it.
        this.setCancelable(false);

        builder.setPositiveButton(R.string.alert_dialog_open, (di, i) -> {
            // Unlike the other two buttons, this one does not call stopAlertRingtone itself; the
            // tone stops when the fragment's onStop runs after the dismissal.
            startDCCall();
            clearIncomingAlertNotification();
        });

        builder.setNeutralButton(R.string.fd_label, (di, i) -> {
            stopAlertRingtone();
            startFDCall();
            clearIncomingAlertNotification();
        });

        builder.setNegativeButton(
                R.string.dismiss_label,
                (di, i) -> {
                    stopAlertRingtone();
                    clearIncomingAlertNotification();

                });

        // A PTT key is consumed (returns true) so the dialog does not handle it. Only the first
        // event of a press, with repeat count 0, is broadcast, so holding the key sends one DOWN
        // action and releasing it sends one UP action.
        builder.setOnKeyListener(
                (di, i, event) -> {
                    boolean stopPropagation = false;

                    if (getContext() != null && PttUtils.isPttKeycode(i, getContext())) {
                        stopPropagation = true;

                        if (0 == event.getRepeatCount()) {
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent((
                                    event.getAction() == KeyEvent.ACTION_DOWN) ? "com.motorola.ptt.ACTION_PTT_DOWN"
                                    : "com.motorola.ptt.ACTION_PTT_UP"));
                        }
                    }

                    return stopPropagation;
                }
        );

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.call_alert_mt, null);

        builder.setView(contentView);

        builder.setTitle(R.string.alert_label);
        builder.setIcon(R.mipmap.ic_launcher_rounded);
        TextView caName = contentView.findViewById(R.id.ca_mt_name);
        mPhotoView = contentView.findViewById(R.id.picture_id);
        TextView caNumber = contentView.findViewById(R.id.ca_mt_infor);

        // The application context is captured when the task is built, so the background contact
        // lookup does not depend on the fragment still being attached.
        AsyncTaskWrapper<Void, Void, Contact> contactAsyncTaskWrapper = new AsyncTaskWrapper<Void, Void, Contact>() {
            private final Context mContext = requireContext().getApplicationContext();

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                // A placeholder picture is shown at once, on the main thread, while the lookup
                // runs.
                mPhotoView.setImageResource(R.drawable.ic_contact_picture_holo_light);
            }

            @Override
            protected Contact doInBackground(Void... args) {
                Contact contact = null;
                // Without READ_CONTACTS the contact stays null and the dialog falls back to
                // showing the raw number.
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contact = ContactLoadUtils.loadContact(mContext, mNumber);
                }

                // If the activity is gone or finishing, the task cancels itself; onPostExecute
                // also checks this before it touches any views.
                Activity lifecyleActivity = getActivity();
                if (lifecyleActivity == null || lifecyleActivity.isFinishing()) {
                    cancel();
                }
                return contact;
            }

            @Override
            protected void onPostExecute(Contact contact) {
                Activity lifecycleActivity = getActivity();
                Profile profile = new Profile();
                profile.setUfmi(mNumber);

                if (lifecycleActivity == null || lifecycleActivity.isFinishing()) {
                    return;
                }
                String displayName;
                // A contact with a non-empty name shows that name on the first line and the
                // number, after a space, on the second. If no such name is found, the number
                // itself becomes the name and the second line is hidden, so the number is not
                // shown twice.
                if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                    displayName = contact.getName();
                    profile.setName(displayName);
                    caNumber.setText(" " + mNumber);
                } else {
                    displayName = mNumber;
                    caNumber.setVisibility(View.GONE);
                }

                // The profile always carries the number and carries the name only when one was
                // found, so the avatar is loaded from whatever identity is known.
                ProfileUtils.loadImage(profile, mPhotoView, ProfileUtils.AvatarSize.FULL_DUPLEX);
                caName.setText(displayName);
            }
        };

        contactAsyncTaskWrapper.execute();
        // Runs on the inflated view before the dialog is created, so the size is already set when
        // the layout is first measured.
        adjustPhotoSize(mPhotoView);
        AlertDialog alertDialog = builder.create();
        // Tints the title icon with the theme color when the created dialog can already find the
        // icon view; if it returns null the icon keeps its own colors.
        ImageView icon = (ImageView) alertDialog.findViewById(android.R.id.icon);
        if (null != icon) {
            icon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.theme_color), PorterDuff.Mode.SRC_IN);
        }
        return alertDialog;
    }

    // ====================================================
    // Lifecycle callbacks
    // ====================================================

    @Override
    public void onStart() {
        super.onStart();
        // The device is kept fully awake while the alert is visible; onStop releases this only
        // when no other live dispatch call needs it.
        MainApp.requestWakeState(MainApp.WAKE_STATE_FULL);

        // Preferences are read before setTimer so that the tone id and the stop timeout used by
        // the ringtone reflect the current settings each time the dialog starts.
        getPreference();

        setTimer();

        InputManager.getInstance().setOverriddenAddress(
                new OverriddenAddress(mNumber, OverriddenOrigin.ALERT));

        // Phone State Listener
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        EventNotificationManager.INSTANCE.updateNotification(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each resource acquired in onStart is released here: alarms, the tone and its handlers,
        // the input override and the phone-state listener.
        cancelTimer();

        stopAlertRingtone();

        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ALERT);

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        DispatchConnection connection = MainApp
                .getInstance()
                .getIpDispatch()
                .getForegroundDispatchCall()
                .getConnection();

        // Sleep is requested only when there is no foreground dispatch connection, when it is not
        // alive, or when it is itself a call alert connection; a real active call keeps the wake
        // state it already had.
        if ((null == connection
                || !connection.isAlive())
                || connection instanceof CallAlertConnection) {
            MainApp.requestWakeState(MainApp.WAKE_STATE_SLEEP);
        }

        // clear the LED panel
        if (MainApp.getInstance().getMainServiceBinder() != null) {
            // The PTT LED is switched off only if the main service binder is available; otherwise
            // this step is skipped.
            MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
        }
    }

    @Override
    public void onDestroyView() {
        // Also cleared here in case the earlier callbacks did not run
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.ALERT);
        super.onDestroyView();
    }

    // ====================================================
    // Ringtone
    // ====================================================

    // Listener used to handle changes on the audio focus
    final AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            focusChange -> {
                // Focus changes are only logged; the tone keeps its replay schedule whether focus
                // is gained or lost.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        OLog.i(TAG, "PttMTCallAlert: received AUDIOFOCUS_GAIN");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT");
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        OLog.i(TAG, "PttMTCallAlert: Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        break;

                    default:
                        OLog.e(TAG, "PttMTCallAlert: Unknown audio focus change code");
                }
            };

    /**
     * An incoming or ongoing phone call ends the alert. dismissAllowingStateLoss is used because
     * this callback can arrive after the activity has saved its state, when a plain dismiss would
     * throw.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Received a current call state
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A phone call ends the alert
                    stopAlertRingtone();
                    dismissAllowingStateLoss();
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                default:
                    // do nothing
            }
        }
    };

    private void setTimer() {

        if (getContext() != null) {
            // Timeout to alert dialog
            Intent intentTimer =
                    new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT").setClass(getContext(),
                            CallAlertReceiver.class);

            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent every time, so
            // arming the alarm again replaces the earlier one rather than adding a second alarm.
            mDialogTimerOutIntent = PendingIntent.getBroadcast(getContext(), 0, intentTimer,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC_WAKEUP fires the dismiss broadcast even when the device is asleep, 900000 ms (15
            // minutes) after the dialog starts, independently of how long the tone plays.
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 900000,
                    mDialogTimerOutIntent);

            OLog.d(TAG, "mAlertRingtoneTimeout = " + mAlertRingtoneTimeout + "ms");

            // Ringtone
            startAlertRingtone();

            // Timeout to ringtone stop
            if (mAlertRingtoneTimeout > 0) {
                // This must follow startAlertRingtone, which creates mAlertRingtoneHandler. The
                // extra 500 ms lets the stop run after the full duration, for example 60000
                // becomes 60500 ms. A timeout of zero or less posts nothing, so the tone repeats
                // until the alert is stopped some other way.
                mAlertRingtoneHandler.postDelayed(this::stopAlertRingtone, mAlertRingtoneTimeout + 500);
            }
        }

    }

    /**
     * Cancel timer of dialog and ringer
     */
    private void cancelTimer() {
        if (mDialogTimerOutIntent != null) {
            mAlarmManager.cancel(mDialogTimerOutIntent);
        }
        if (mRingtoneTimerOutIntent != null) {
            mAlarmManager.cancel(mRingtoneTimerOutIntent);
        }
    }

    /**
     * Start alert ringtone and request the audio focus.
     */
    void startAlertRingtone() {
        // A fresh main-thread handler is created on every start. Both the replay loop and the stop
        // timeout posted by setTimer live on it, so one removeCallbacksAndMessages call cancels
        // both.
        mAlertRingtoneHandler = new Handler(Looper.getMainLooper());

        // Replay the tone every ALERT_TIME_REPEAT ms
        mAlertRingtoneRunnable = () -> {
            PttTonePlayer.startTone(mRingtoneId);
            mAlertRingtoneHandler.postDelayed(mAlertRingtoneRunnable, ALERT_TIME_REPEAT);
        };

        // The first play is posted immediately; each run then schedules the next one
        // ALERT_TIME_REPEAT ms later.
        mAlertRingtoneHandler.post(mAlertRingtoneRunnable);

        int streamType = AudioManager.STREAM_RING;
        String manufacturer = DeviceProfile.getManufacturer();

        // Motorola devices use the notification stream
        if (manufacturer.equalsIgnoreCase("motorola")) {
            streamType = AudioManager.STREAM_NOTIFICATION;
        }

        // Transient focus is requested on the ring stream, or on the notification stream when the
        // manufacturer string matches, and stopAlertRingtone abandons it.
        mAudioManager.requestAudioFocus(mAudioFocusListener,
                streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * Stop ringtone alert.
     */
    void stopAlertRingtone() {
        // A null token removes every pending runnable on this handler, including the replay loop
        // and the delayed stop posted by setTimer.
        mAlertRingtoneHandler.removeCallbacksAndMessages(null);

        if (mRingtoneTimerOutIntent != null) {
            mAlarmManager.cancel(mRingtoneTimerOutIntent);
        }

        // The shared tone player is stopped only when no dispatch call is active, so an active
        // call's tones are not cut off by closing the alert.
        if (!PttUtils.isDispatchCallActive()) {
            PttTonePlayer.stopTone();
        }
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
    }

    private void getPreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences == null) {
            return;
        }
        // The stored value is an offset into the alert tone styles, e.g. a stored 2 becomes
        // TONE_CA_STYLE_1 + 2. A missing value gives 0, which selects the first style.
        mRingtoneId = preferences.getInt("alerttoneId", 0);
        // Alert tones start at tone id 12
        mRingtoneId += PttTonePlayer.TONE_CA_STYLE_1;

        // A stored duration overrides the field's initial 60000 ms. That initial value stays in
        // effect only when no preferences object is returned.
        mAlertRingtoneTimeout = preferences.getInt("alertdurationId", SettingsFragment.DEFAULT_DURATION);
    }
    // ====================================================
    // Actions
    // ====================================================

    /**
     * Open the conversation with the caller
     */
    private void startDCCall() {
        // Opens the conversation with the caller's address; dismissing the dialog and clearing the
        // alert notification happen in the button handler.
        PttUtils.openConversation(getContext(), mNumber, 1, true);
    }

    /**
     * Start Full duplex call
     */
    void startFDCall() {
        MainApp.getInstance().getMainServiceBinder().dialPrivate(mNumber, true);
    }

    /**
     * Size the picture to a fraction of the screen size.
     *
     * @param photoView photo view reference
     */
    private void adjustPhotoSize(ImageView photoView) {

        if (getContext() == null) {
            return;
        }

        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            return;
        }

        // Takes 35% of the display width and 25% of the height, truncated to int, and uses the
        // smaller one for a square picture, e.g. 1080x1920 gives 378 and 480, so 378 px.
        int screenWidth = (int) (wm.getDefaultDisplay().getWidth() * 0.35);
        int screenHeight = (int) (wm.getDefaultDisplay().getHeight() * 0.25);
        int photoSizes = Math.min(screenWidth, screenHeight);

        ViewGroup.LayoutParams params = photoView.getLayoutParams();
        params.width = photoSizes;
        params.height = photoSizes;

        photoView.setLayoutParams(params);
    }

    private void clearIncomingAlertNotification() {
        if (getContext() != null) {
            // The application context is captured for the worker thread because the fragment may
            // be detached by the time the thread runs.
            Context context = getContext().getApplicationContext();
            new Thread(() -> {
                // Clears this caller's new events on a background thread, then refreshes the event
                // notification so that it no longer counts them.
                new ConversationEventDAO().clearNewEvents(context, mNumber);
                EventNotificationManager.INSTANCE.updateNotification(false);
            }).start();

        }
    }
}
