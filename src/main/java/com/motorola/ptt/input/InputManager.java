/*
 * Routes hardware PTT and alert key presses from dedicated, headset, accessory and custom sources
 * to one of three outcomes: opening a conversation screen, opening the recents screen, or passing
 * the event to registered listeners. A key down is taken only while the manager is enabled and no
 * other button is held. The held action is recorded so that only the matching PTT key up is
 * forwarded, and that key up clears it. Overridden addresses sit in a priority queue ordered by
 * origin, and the head takes precedence over the address chosen in preferences. All of this state
 * lives on a lazily created singleton.
 */
package com.motorola.ptt.input;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.DeviceInputEvent.Action;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

public final class InputManager {

    private final static String TAG = "InputManager";
    /**
     * Created on the first getInstance call and reused afterwards, so the listener list and
     * override queue are shared by every caller.
     */
    private static InputManager sInstance = null;

    /**
     * When false, onKeyDown ignores every press, but onKeyUp still runs, so a key that was held
     * before disabling can still be released.
     */
    private boolean mEnabled = true;
    /**
     * Action of the key currently held, or null. While it is non-null, every further key down is
     * dropped until onKeyUp clears it. It is set even when the press had no effect, for example
     * PTT2 on the dedicated source.
     */
    private Action mPressedButton = null;

    private final Context mContext;
    /**
     * Iteration happens inside synchronized(mListeners) blocks, because the synchronized wrapper
     * only guards single calls, not index loops.
     */
    private final List<InputEventListener> mListeners = Collections.synchronizedList(new ArrayList<InputEventListener>());
    /**
     * Holds at most one entry per origin (see setOverriddenAddress). The head is the entry with
     * the highest origin priority.
     */
    private final PriorityBlockingQueue<OverriddenAddress> mOverriddenAddresses;

    private InputManager() {
        // The application context is used so that no activity is held, and so that activities must
        // be started with FLAG_ACTIVITY_NEW_TASK.
        mContext = MainApp.getInstance().getApplicationContext();
        mOverriddenAddresses = new PriorityBlockingQueue<>(2, new Comparator<OverriddenAddress>() {
            @Override
            public int compare(OverriddenAddress overriddenAddress1, OverriddenAddress overriddenAddress2) {
                int priority1 = overriddenAddress1.getOrigin().getPriority();
                int priority2 = overriddenAddress2.getOrigin().getPriority();
                // The arguments are reversed to give descending order. For ALERT (2) against
                // ENTRY_LIST (1), Integer.compare(1, 2) returns -1, so ALERT is placed first.
                // RECENTS and EVENT_DETAILS (both 0) come last. The initial capacity of 2 only
                // sizes the array, which grows as needed.
                return Integer.compare(priority2, priority1);
            }
        });
    }

    @NonNull
    public static InputManager getInstance() {
        if (sInstance == null) {
            sInstance = new InputManager();
        }
        return sInstance;
    }

    public void onKeyDown(@NonNull DeviceInputEvent inputEvent) {
        // Analytics and wake-up are skipped as well, so a second button pressed while one is held
        // leaves no trace.
        if (!isEnabled() || (mPressedButton != null)) {
            return;
        }
        // Every accepted press is logged before dispatch, whatever the handler then does with it.
        AnalyticsWrapper.logDeviceEvent(inputEvent.getAction(), inputEvent.getSource());
        switch (inputEvent.getSource()) {
            case SOURCE_DEDICATED:
                handleDedicatedButtons(inputEvent);
                // Only dedicated and headset presses wake the screen. Accessory and custom presses
                // do not.
                handleWakeLock();
                break;
            case SOURCE_HEADSET:
                handleHeadsetEvent(inputEvent);
                handleWakeLock();
                break;
            case SOURCE_ACCESSORY:
                handleAccessoryButtons(inputEvent);
                break;
            case SOURCE_CUSTOM:
                handleCustomButtons(inputEvent);
                break;
        }

        // store the pressed action to correctly match the key up later
        mPressedButton = inputEvent.getAction();
    }

    /**
     * Key ups are not gated by mEnabled or by the source. They only compare the action with the
     * held one.
     */
    public void onKeyUp(@NonNull DeviceInputEvent inputEvent) {
        Action action = inputEvent.getAction();
        switch (action) {
            case ACTION_PTT1:
            case ACTION_PTT2:
                // PTT1 and PTT2 share one path, and onPttUp ignores a key up whose action differs
                // from the held action.
                onPttUp(inputEvent);
                break;
            case ACTION_ALERT:
                // The alert key up clears the held button, if it is the alert, without notifying
                // the listeners. Only PTT key ups get forwarded.
                if (mPressedButton == Action.ACTION_ALERT) {
                    mPressedButton = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * For PTT1, three outcomes are tried in order: open the resolved conversation, open recents,
     * or forward to listeners. The last happens only when a conversation is active, so a press
     * with nothing to open is dropped otherwise. ALERT is always forwarded.
     */
    private void handleDedicatedButtons(@NonNull DeviceInputEvent inputEvent) {
        Action action = inputEvent.getAction();
        switch (action) {
            case ACTION_PTT1:
                String dedicatedAddress = getRequiredAddressForDedicated();
                if (mustOpenConversation(dedicatedAddress)) {
                    startConversationActivity(dedicatedAddress);
                    logOneTouchPttUsed();
                } else if (mustOpenRecents()) {
                    openRecents();
                    logOneTouchPttUsed();
                } else {
                    // Outside an active conversation the press is dropped here. Listeners are not
                    // asked.
                    if (ConversationControllerFactory.getInstance().isConversationActive()) {
                        triggerOnKeyDownListener(inputEvent);
                    }
                }
                break;
            case ACTION_ALERT:
                triggerOnKeyDownListener(inputEvent);
                break;
            default:
                break; // ACTION_PTT2 not handled.
        }
    }

    /**
     * The action is not inspected here, so a headset ALERT follows the same open-or-forward path
     * as a PTT press.
     */
    private void handleHeadsetEvent(@NonNull DeviceInputEvent inputEvent) {
        String headsetAddress = getRequiredAddressForHeadset();
        if (mustOpenConversation(headsetAddress)) {
            startConversationActivity(headsetAddress);
            logHeadsetPttUsed();
        } else if (mustOpenRecentsHeadset()) {
            openRecents();
            logHeadsetPttUsed();
        } else {
            if (ConversationControllerFactory.getInstance().isConversationActive()) {
                triggerOnKeyDownListener(inputEvent);
            }
        }
    }

    /**
     * The preference defaults mirror those used by mustOpenRecents, so an unset preference is
     * logged as recents.
     */
    private void logOneTouchPttUsed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String pttPreference = sharedPreferences.getString("preference_dedicated_ptt1",
                "preference_dedicated_recents");
        String securityLevel = sharedPreferences.getString("preference_locked_level",
                "preference_locked_level_semi_locked");
        // Don't log while an overridden address is set, unless the Dedicated PTT button is disabled.
        if (mOverriddenAddresses.isEmpty() || pttPreference.equals("preference_dedicated_disabled")) {
            AnalyticsWrapper.logOneTouchPttUsed(EventSource.ButtonShortcutsSecurityLevelSource.getByStringConstant(securityLevel),
                    EventSource.ButtonShortcutsPreferenceSource.getByStringConstant(pttPreference));
        }
    }

    private void logHeadsetPttUsed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String pttPreference = sharedPreferences.getString("preference_headset_ptt1",
                "preference_headset_recents");
        String securityLevel = sharedPreferences.getString("preference_locked_level",
                "preference_locked_level_semi_locked");
        // The same override rule as logOneTouchPttUsed, checked against the headset's disabled
        // value.
        if (mOverriddenAddresses.isEmpty() || pttPreference.equals("preference_headset_disabled")) {
            AnalyticsWrapper.logHeadsetPttUsed(EventSource.ButtonShortcutsSecurityLevelSource.getByStringConstant(securityLevel),
                    EventSource.ButtonShortcutsPreferenceSource.getByStringConstant(pttPreference));
        }
    }

    /**
     * Requires a non-empty address, that address's conversation not already visible, and no
     * conversation active. If any of these fails, the caller falls back to recents or to the
     * listeners.
     */
    private boolean mustOpenConversation(@Nullable String address) {
        ConversationControllerFactory controllerFactory = ConversationControllerFactory.getInstance();
        return !TextUtils.isEmpty(address) && !controllerFactory.isConversationVisible(address) && !controllerFactory.isConversationActive();
    }

    private boolean mustOpenRecents() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String preference = sharedPreferences.getString("preference_dedicated_ptt1",
                "preference_dedicated_recents");
        // An unset preference counts as recents. An active dispatch call always blocks recents.
        boolean recentsDisplayed = preference.equals("preference_dedicated_recents") && !PttUtils.isDispatchCallActive();
        // Don't open the Recents when the PAL screen is on and a conversation is active
        return recentsDisplayed && (!PowerManagerUtils.isScreenOn() || !ConversationControllerFactory.getInstance().isConversationActive());
    }

    private boolean mustOpenRecentsHeadset() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The headset default is recents here but disabled in getRequiredAddressForHeadset, so an
        // unset headset preference opens no conversation but may open recents.
        String preference = sharedPreferences.getString("preference_headset_ptt1", "preference_headset_recents");
        boolean recentsDisplayed = preference.equals("preference_headset_recents") && !PttUtils.isDispatchCallActive();
        // Don't open the Recents when the PAL screen is on and a conversation is active
        return recentsDisplayed && (!PowerManagerUtils.isScreenOn() || !ConversationControllerFactory.getInstance().isConversationActive());
    }

    private void openRecents() {
        Intent mainIntent = new Intent(mContext, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity at the top of its
        // task, which receives the intent through onNewIntent instead of a new instance being
        // created.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra("show_recents", true);
        mContext.startActivity(mainIntent);
    }

    // Returns the address used to open the Conversation activity when a dedicated button is pressed.
    @Nullable
    private String getRequiredAddressForDedicated() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String pttButtonPreference = sharedPreferences.getString("preference_dedicated_ptt1",
                "preference_dedicated_recents");
        String requiredAddress = null;
        // The switch has no default branch, so an unrecognised preference value leaves the address
        // null.
        switch (pttButtonPreference) {
            case "preference_dedicated_disabled":
            case "preference_dedicated_recents":
                // No address is used for these PTT preferences.
                break;
            case "preference_dedicated_last_caller":
                requiredAddress = getLastCallerAddress();
                break;
            case "preference_dedicated_contacts":
            case "preference_dedicated_group":
            case "preference_dedicated_talkgroup":
                // The contact, group or talkgroup target is stored under the mapped key
                // "preference_dedicated_ptt1_address".
                requiredAddress = sharedPreferences.getString(getAddressPrefKey("preference_dedicated_ptt1"), null);
                break;
        }
        // Try to find a valid address to open the Conversation activity
        if (!mOverriddenAddresses.isEmpty()) {
            // The Alert or last opened group has precedence over the selected preference
            requiredAddress = getOverriddenAddress();
        } else if (ConversationControllerFactory.getInstance().isConversationActive()) {
            // If the dispatch call is happening, we must not open the Conversation activity
            requiredAddress = null;
        }
        return requiredAddress;
    }

    /**
     * Returns the address used to open the Conversation activity when an accessory button is pressed.
     *
     * @return The address to be used to start the Conversation activity or null if
     * the Conversation activity must not be started.
     */
    @Nullable
    private String getRequiredAddressForAccessory() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Only the last-caller responder setting yields an address of its own. The basic default
        // yields none.
        String responderPreference = sharedPreferences.getString("preference_voice_responder_ptt1",
                "preference_ptt_voice_responder_basic");
        String lastCallerAddress = responderPreference.equals("preference_ptt_voice_responder_last_caller")
                ? getLastCallerAddress()
                : null;
        // ALERT has the highest priority and only one entry per origin is kept, so an ALERT entry,
        // if present, is always the head. Other origins are ignored here, and the lock level is
        // not consulted.
        OverriddenAddress overriddenAddress = mOverriddenAddresses.peek();
        if (overriddenAddress != null && overriddenAddress.getOrigin() == OverriddenOrigin.ALERT) {
            // An Alert is active, use its address.
            return overriddenAddress.getAddress();
        } else if (lastCallerAddress != null) {
            return lastCallerAddress;
        }
        return null;
    }

    // Returns the address used to open the Conversation activity when a headset button is pressed.
    @Nullable
    private String getRequiredAddressForHeadset() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // When unset, the headset button is treated as disabled, which still lets a queued
        // override through below.
        String pttButtonPreference = sharedPreferences.getString("preference_headset_ptt1",
                "preference_headset_disabled");
        String requiredAddress = null;
        // "preference_headset_recents" has no case, so it falls through with a null address, just
        // like disabled.
        switch (pttButtonPreference) {
            case "preference_headset_disabled":
                // No address is used for this headset preference.
                break;
            case "preference_headset_last_caller":
                requiredAddress = getLastCallerAddress();
                break;
            case "preference_headset_contacts":
            case "preference_headset_group":
            case "preference_headset_talkgroup":
                // The key resolves to "preference_headset_ptt1_address".
                requiredAddress = sharedPreferences.getString(getAddressPrefKey("preference_headset_ptt1"), null);
                break;
        }
        // Try to find a valid address to open the Conversation activity
        if (!mOverriddenAddresses.isEmpty()) {
            // The Alert or last opened group has precedence over the selected preference
            requiredAddress = getOverriddenAddress();
        } else if (ConversationControllerFactory.getInstance().isConversationActive()) {
            // If the dispatch call is happening, we must not open the Conversation activity
            requiredAddress = null;
        }
        return requiredAddress;
    }

    @Nullable
    private String getLastCallerAddress() {
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conversation = conversationDAO.getLastCaller(mContext);
        // Returns null when there is no last caller or its address is empty, so callers only need
        // a null check.
        return conversation != null && !TextUtils.isEmpty(conversation.getAddress()) ? conversation.getAddress() : null;
    }

    private void handleAccessoryButtons(@NonNull DeviceInputEvent inputEvent) {
        Action action = inputEvent.getAction();
        switch (action) {
            // Unlike the dedicated path, a press with nothing to open is forwarded whenever the
            // app is in the foreground, whether or not a conversation is active.
            case ACTION_PTT1:
                String dedicatedAddress = getRequiredAddressForAccessory();
                if (mustOpenConversation(dedicatedAddress)) {
                    startConversationActivity(dedicatedAddress);
                } else {
                    // Send the PTT DOWN event only when the app is in foreground
                    if (MainApp.getInstance().isAppInForeground()) {
                        triggerOnKeyDownListener(inputEvent);
                    }
                }
                break;
            case ACTION_PTT2:
                // PTT2 always targets this one configured address. The dedicated and headset
                // handlers do not handle PTT2.
                String secondaryAddress = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("preference_secondary_ptt_address", null);
                if (TextUtils.isEmpty(secondaryAddress)) {
                    // Emit error tone and show error message since the secondary PTT address isn't configured.
                    PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
                    PttErrorMessage.showErrorMessageFromApp(mContext, PttErrorType.MESSAGE_SECONDARY_PTT_NOT_CONFIGURED);
                } else {
                    // Forward the event if this address is already active.
                    if (secondaryAddress.equals(ConversationControllerFactory.getInstance().getCurrentActiveAddress())) {
                        triggerOnKeyDownListener(inputEvent);
                    } else {
                        // Start the secondary call if there isn't a dispatch call active.
                        if (!PttUtils.isDispatchCallActive()) {
                            startConversationActivity(secondaryAddress);
                        } else {
                            // Emit error tone and show error message since there is an active dispatch call.
                            PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
                            PttErrorMessage.showErrorMessageFromApp(mContext, PttErrorType.MESSAGE_ALREADY_IN_PTT_CALL);
                        }
                    }
                }
                break;
            case ACTION_ALERT:
                triggerOnKeyDownListener(inputEvent);
                break;
        }
    }

    /**
     * PTT1 opens the overridden conversation when it is allowed and not already visible. Otherwise
     * the press is forwarded unconditionally. PTT2 from this source does nothing.
     */
    private void handleCustomButtons(@NonNull DeviceInputEvent inputEvent) {
        Action action = inputEvent.getAction();
        switch (action) {
            case ACTION_PTT1:
                // This may be null when the queue is empty or the lock rules hide the head.
                String overriddenAddress = getOverriddenAddress();
                if (overriddenAddress != null
                        && !ConversationControllerFactory.getInstance().isConversationVisible(overriddenAddress)) {
                    startConversationActivity(overriddenAddress);
                } else {
                    triggerOnKeyDownListener(inputEvent);
                }
                break;
            case ACTION_ALERT:
                triggerOnKeyDownListener(inputEvent);
                break;
        }
    }

    /**
     * The listeners are notified starting from the last registered listener, and go back on the queue until
     * a listener consumes the event or there are no more listeners.
     */
    private void triggerOnKeyDownListener(@NonNull DeviceInputEvent inputEvent) {
        // Dismiss the InCall alert upon any input.
        dismissCallAlert();
        synchronized (mListeners) {
            // Goes from the last registered listener backwards and stops at the first listener
            // that returns true. With listeners [A, B, C], C is asked first, and A is reached only
            // if both C and B decline.
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                if (mListeners.get(i).onKeyDown(inputEvent)) {
                    break;
                }
            }
        }
    }

    private void startConversationActivity(@NonNull String address) {
        // Dismiss the InCall alert upon any input.
        dismissCallAlert();
        Intent intent = new Intent(mContext, ConversationActivity.class);
        // Required because mContext is the application context, not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("address", address);
        // Computed at launch time, so a later change of lock state is not reflected in this extra.
        intent.putExtra("CAN_START_CALL", canStartCall());
        mContext.startActivity(intent);
    }

    /**
     * True while a PTT1 or PTT2 key down is recorded. Calling equals on the constant tolerates a
     * null mPressedButton.
     */
    public boolean isDispatchButtonDown() {
        return Action.ACTION_PTT1.equals(mPressedButton) || Action.ACTION_PTT2.equals(mPressedButton);
    }

    private void onPttUp(@NonNull DeviceInputEvent inputEvent) {
        // A mismatched key up, such as PTT2 released while PTT1 is held, is ignored and leaves
        // PTT1 recorded as held.
        if (inputEvent.getAction() == mPressedButton) {
            // The held state is cleared before the listeners run, so listeners see
            // isDispatchButtonDown as false during onKeyUp.
            mPressedButton = null;
            // notify the listeners starting from the last registered listener,
            // and go back until a Listener consumes the event
            synchronized (mListeners) {
                for (int i = mListeners.size() - 1; i >= 0; i--) {
                    if (mListeners.get(i).onKeyUp(inputEvent)) {
                        break;
                    }
                }
            }
        }
    }

    private void dismissCallAlert() {
        // A local broadcast reaches only receivers registered through LocalBroadcastManager in
        // this process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.motorola.ptt.DISMISS_INCALL_ALERT"));
    }

    @Nullable
    private String getOverriddenAddress() {
        OverriddenAddress overriddenAddress = mOverriddenAddresses.isEmpty() ? null : mOverriddenAddresses.peek();
        String address = null;
        if (overriddenAddress != null) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            // The head's address is returned if the lock level is unlocked, the origin is ALERT,
            // or the keyguard is not restricting input. Otherwise, or when no KeyguardManager is
            // available, the result is null. For example, a RECENTS override on a locked device at
            // the default semi-locked level gives null.
            if (keyguardManager != null && (matchLockSetting("preference_locked_level_unlocked")
                    || overriddenAddress.getOrigin() == OverriddenOrigin.ALERT
                    || !keyguardManager.inKeyguardRestrictedInputMode())) {
                address = overriddenAddress.getAddress();
            }
        }
        return address;
    }

    public void setOverriddenAddress(@NonNull OverriddenAddress overriddenAddress) {
        boolean alreadyInQueue = false;
        // At most one entry is kept per origin. An existing entry gets the new address in place,
        // and the passed object itself is not stored. Mutating the entry is valid because queue
        // order depends only on the final origin.
        for (OverriddenAddress address : mOverriddenAddresses) {
            if (address.getOrigin() == overriddenAddress.getOrigin()) {
                address.setAddress(overriddenAddress.getAddress());
                alreadyInQueue = true;
                break;
            }
        }
        if (!alreadyInQueue) {
            mOverriddenAddresses.put(overriddenAddress);
        }
    }

    public void clearOverriddenAddressFrom(@NonNull OverriddenOrigin overriddenOrigin) {
        // Removes every entry with the given origin. Clearing an origin that is absent does
        // nothing.
        Iterator<OverriddenAddress> iterator = mOverriddenAddresses.iterator();
        while (iterator.hasNext()) {
            OverriddenAddress address = iterator.next();
            if (address.getOrigin() == overriddenOrigin) {
                iterator.remove();
            }
        }
    }

    public void registerInputEventListener(@NonNull InputEventListener listener) {
        synchronized (mListeners) {
            // A duplicate registration is ignored and keeps the listener's original position, so
            // it does not move to the front of the notification order.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterInputEventListener(@NonNull InputEventListener listener) {
        synchronized (mListeners) {
            // Removing a listener that is not registered has no effect.
            mListeners.remove(listener);
        }
    }

    // Maps PTT preferences to addresses preferences
    private static final Map<String, String> sAddressPrefKeyMap;

    public static String getAddressPrefKey(@NonNull String pref) {
        // Returns null for any key without a mapping, for example "preference_headset_ptt2".
        return sAddressPrefKeyMap.get(pref);
    }

    public boolean hasDedicatedPttButton() {
        boolean hasDedicatedPttButton = false;
        // The platform key is probed only when this resource flag is set. Otherwise only the
        // stored preference decides.
        if (mContext.getResources().getBoolean(R.bool.use_native_ptt_key)) {
            try {
                Class<?> keyEventClass = Class.forName(KeyEvent.class.getName());
                // The field is looked up by name at run time, so platforms without KEYCODE_PTT
                // throw here. The exception is caught and the code falls back to the preference.
                Field pttField = keyEventClass.getField("KEYCODE_PTT");
                // This reads the static field, so no instance is passed. A value of -1 counts as
                // having no button.
                hasDedicatedPttButton = pttField.getInt(null) != -1;
            } catch (Exception e) {
                OLog.d(TAG, "Couldn't find PTT key by searching for KEYCODE_PTT");
            }
        }
        if (!hasDedicatedPttButton) {
            // The fallback applies both when the probe fails and when it finds no key. It defaults
            // to false.
            hasDedicatedPttButton = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("preference_has_dedicated_ptt_button", false);
        }
        return hasDedicatedPttButton;
    }

    public boolean canHandleKeyDown() {
        // True if any override is queued or any listener is registered. It ignores mEnabled and
        // any held button.
        return !mOverriddenAddresses.isEmpty() || !mListeners.isEmpty();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Indicates whether a call can be started: it can't when the lock level is set to Locked
     * and the device is locked.
     *
     * @return True if can start, false otherwise.
     */
    private boolean canStartCall() {
        // It returns false only when the level is Locked and the keyguard restricts input, or when
        // no KeyguardManager is available. At the default semi-locked level, a call can start even
        // on a locked device.
        boolean lockedLevel = matchLockSetting("preference_locked_level_locked");
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && (!lockedLevel || !keyguardManager.inKeyguardRestrictedInputMode());
    }

    private boolean matchLockSetting(String setting) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing lock-level preference is treated as semi-locked, which matches neither the
        // unlocked nor the locked checks.
        return sharedPreferences.getString("preference_locked_level",
                "preference_locked_level_semi_locked").equals(setting);
    }

    private void handleWakeLock() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
            // ON_AFTER_RELEASE keeps it on for a while after release, so the lock is released
            // immediately.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    TAG);
            wakeLock.acquire();
            wakeLock.release();
        }
    }

    static {
        // Only these three preferences have address keys. getAddressPrefKey returns null for any
        // other preference.
        sAddressPrefKeyMap = new HashMap<>();
        sAddressPrefKeyMap.put("preference_dedicated_ptt1", "preference_dedicated_ptt1_address");
        sAddressPrefKeyMap.put("preference_dedicated_ptt2", "preference_dedicated_ptt2_address");
        sAddressPrefKeyMap.put("preference_headset_ptt1", "preference_headset_ptt1_address");
    }

}
