/*
 * Static helpers for push-to-talk features: checking and classifying dispatch addresses (private,
 * talkgroup, crowd), opening conversation screens and call-alert dialogs, reading the current
 * foreground dispatch call from MainApp's IP dispatch, and working out which hardware key acts as
 * the PTT key. The main UI entry points first run stopDueToDataRoaming, then check the address,
 * and only then start an activity or show a dialog. An invalid address shows an error message and
 * plays a NACK tone. The only mutable static state is the cached native PTT key code; everything
 * else is read fresh from MainApp, preferences or resources on each call.
 */
package com.motorola.ptt.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.motorola.ptt.CallAlertDialog;
import com.motorola.ptt.DialogActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainReceiver;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.PttTonePlayer;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.contacts.model.WhitelistStatus;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.dialogs.SubscriptionPendingDialog;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.InputManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PttUtils {
    /**
     * Bit flags for the options argument of openConversation, combined with bitwise OR:
     * SHOW_DISPATCH_BAR | SHOW_MESSAGE_BAR is 3, and DEFAULT (0) sets neither.
     */
    public static final int DEFAULT = 0x00;
    public static final int SHOW_DISPATCH_BAR = 0x01 << 0;
    public static final int SHOW_MESSAGE_BAR = 0x01 << 1;

    /**
     * Source-only marker showing that an int parameter carries the flag values above; it is
     * dropped at compile time and checks nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConversationOptions {
    }

    private static final String TAG = "PttUtils";
    /**
     * Cache for getNativePttKeyCode: 0 means not yet resolved, -1 means no usable PTT key, and any
     * other value is the resolved key code.
     */
    private static int sNativePttKeyCode = 0;

    /**
     * Opens the conversation with no option flags, passing true for forceBackToMainActivity.
     */
    public static boolean openConversation(final Context context,
                                           final String address) {
        return openConversation(context, address, DEFAULT, true);
    }

    /**
     * Returns true only if ConversationActivity was started. A false result means one of two
     * things: the roaming dialog was launched instead, or the address failed both the
     * private/talkgroup check and the crowd pattern, in which case an error is shown and a NACK
     * tone is played.
     */
    public static boolean openConversation(final Context context,
                                           final String address,
                                           @ConversationOptions final int options,
                                           final boolean forceBackToMainActivity) {
        if (!stopDueToDataRoaming(context)) {
            // Crowd addresses pass here even though isValidTargetAddress rejects them, so all
            // three address kinds can open a conversation.
            if (!isValidTargetAddress(address) && !PttUtils.isValidCrowdAddress(address)) {
                OLog.w(TAG, "openConversation, invalid target address");
                PttErrorMessage.showErrorMessageFromApp(
                        context, PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
                PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
                return false;
            }
            Intent intent = new Intent(context, ConversationActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because context may be an application or service
            // context rather than an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("address", address);
            intent.putExtra("extra_conversation_options", options);
            intent.putExtra(
                    "extra_force_back_to_main_activity",
                    forceBackToMainActivity);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Returns the foreground call's state when that call concerns the given address, otherwise
     * IDLE_OR_DISCONNECTED. A null address matches any call, and so does a foreground call whose
     * connection has no address. With filterFdCalls true, a matching full-duplex call is ignored.
     * For example, address "#5" with a full-duplex foreground call on "#5" gives
     * IDLE_OR_DISCONNECTED, but with filterFdCalls false it gives the call's real state.
     */
    public static DispatchCall.State getCallState(final String address,
                                                  final boolean filterFdCalls) {
        DispatchCall.State state = DispatchCall.State.IDLE_OR_DISCONNECTED;

        Dispatch rds = MainApp.getInstance().getIpDispatch();
        if (rds != null) {
            DispatchCall call = rds.getForegroundDispatchCall();
            if (call != null) {
                String addr = null;

                DispatchConnection dispatchConnection = call.getConnection();
                if (dispatchConnection != null) {
                    addr = dispatchConnection.getAddress();
                }

                if ((address == null) || (addr == null) ||
                        (address.equals(addr) &&
                                (!rds.getForegroundDispatchCall().isFullDuplex() || !filterFdCalls))) {
                    state = call.getState();
                }
            }
        }

        return state;
    }

    /**
     * Same check with full-duplex calls filtered out.
     */
    public static DispatchCall.State getCallState(String address) {
        return getCallState(address, true);
    }

    /**
     * Turns a bare group name into the '#' talkgroup form, so "12" becomes "#12"; an empty or null
     * name does nothing. The result still goes through openConversation's validation.
     */
    public static void openGroupConversation(Context context, String groupName) {
        if (!TextUtils.isEmpty(groupName)) {
            if (!groupName.startsWith("#")) {
                groupName = "#" + groupName;
            }
            openConversation(context, groupName);
        }
    }

    /**
     * Returns the shown CallAlertDialog, or null in three cases: roaming blocks it, the address is
     * invalid (error message plus NACK tone), or a dispatch call is already active (toast). Crowd
     * addresses are not accepted here.
     */
    public static Dialog showCallAlertDialog(Context context, String addr) {
        if (stopDueToDataRoaming(context)) {
            return null;
        }

        if (!isValidTargetAddress(addr)) {
            OLog.w(TAG, "showCallAlertDialog, invalid target address");
            PttErrorMessage.showErrorMessageFromApp(context,
                    PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
            PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
            return null;
        }

        // Uses the state-based check, so a call to any address blocks a new alert.
        if (isDispatchCallActive()) {
            OLog.w(TAG, "showCallAlertDialog, ignoring dial request because another call is active");
            Toast.makeText(context, R.string.error_user_already_in_call, Toast.LENGTH_SHORT).show();
            return null;
        }

        Dialog dialog = new CallAlertDialog(context, addr);
        dialog.show();
        return dialog;
    }

    /**
     * Picks one outcome in priority order: the restricted-communication dialog, then a call alert
     * if there is no subscription error, else the subscription-pending dialog. A null context does
     * nothing, and so does a subscription error with a null fragmentManager.
     */
    public static void handleTrySendAlert(final Context context,
                                          final FragmentManager fragmentManager,
                                          final String dispatchId,
                                          final WhitelistStatus status) {
        if (context != null) {
            if (isOutsideCommunicationRestricted(status)) {
                showCommunicationRestrictedDialog(context, status.getStringResource());
            } else if (!AccountUtils.hasSubscriptionError(context)) {
                showCallAlertDialog(context, dispatchId);
            } else if (fragmentManager != null) {
                new SubscriptionPendingDialog().show(fragmentManager, null);
            }
        }
    }

    /**
     * True only when both MainApp restriction flags are set and the status carries a message
     * resource; status must be non-null.
     */
    public static boolean isOutsideCommunicationRestricted(WhitelistStatus status) {
        return MainApp.isOutsideCommunicationRestricted()
                && MainApp.isCompanyCommunicationRestricted()
                && status.getStringResource() != null;
    }

    /**
     * Shows a dialog whose single OK button just dismisses it; the cast selects which
     * setPositiveButton overload the lambda targets.
     */
    public static void showCommunicationRestrictedDialog(final Context context,
                                                         final int messageRes) {
        final BaseDialog dialog = new BaseDialog(context);
        dialog.setDescription(messageRes);
        dialog.setTitle(R.string.operation_not_allowed);
        dialog.setPositiveButton(R.string.ok_label, (View.OnClickListener) view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Asks MainReceiver, through an explicit broadcast, to join a talkgroup. A bare name gets a
     * '#' prefix, and for an empty or null addr the broadcast is sent without an address extra.
     */
    public static void joinGroup(Context context, String addr) {
        Intent intent = new Intent("com.motorola.ptt.JOIN_TALKGROUP");
        intent.setClass(context, MainReceiver.class);
        if (!TextUtils.isEmpty(addr)) {
            if (!addr.startsWith("#")) {
                addr = "#" + addr;
            }
            intent.putExtra("address", addr);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Prefixes '#' to the integer read from NdmSettings, so 7 gives "#7".
     */
    public static String getTalkGroupAddress(Context context) {
        String tg = Integer.toString(NdmSettings.getInstance(context).getInt(5));
        return "#" + tg;
    }

    /**
     * Returns the current talker of a live group call as a full id. It returns null when there is
     * no dispatch, no foreground call, or the connection is not a live GroupCallConnection. A
     * talker id X with no urban part becomes ownUrban + "*" + X.
     */
    public static String getTgTalkerId() {
        Dispatch rds = MainApp.getInstance().getIpDispatch();
        if (rds != null) {
            DispatchCall call = rds.getForegroundDispatchCall();
            if (call != null) {
                DispatchConnection conn = call.getConnection();
                if (conn instanceof GroupCallConnection && conn.isAlive()) {
                    String groupUfmi = ((GroupCallConnection) conn).getTalkerId();
                    if (!DispatchNumberUtils.isUrbanPresent(groupUfmi)) {
                        String myUrban = DispatchNumberUtils.getOwnUrbanId();
                        groupUfmi = myUrban + '*' + groupUfmi;
                    }
                    return groupUfmi;
                }
            }
        }
        return null;
    }

    /**
     * True when address equals the address of the current non-idle foreground call; a null address
     * is always false.
     */
    public static boolean isDispatchCallActive(String address) {
        return address != null && address.equals(getCurrentCallAddress());
    }

    /**
     * Looks at the overall dispatch state rather than at one address: any state other than IDLE
     * counts as active, and a missing dispatch counts as inactive.
     */
    public static boolean isDispatchCallActive() {
        Dispatch rds = MainApp.getInstance().ipDispatch;
        return (rds != null)
                && (rds.getDispatchState() != Dispatch.DispatchState.IDLE);
    }

    /**
     * A key counts as the PTT key in two cases: it is the camera key on the one device matched by
     * isValidThirdDeviceKeyCode, or it equals the preferred key code. VOLUME_UP is accepted
     * whenever VOLUME_DOWN is preferred, because the preference never keeps VOLUME_UP. With a
     * dedicated PTT button the preference is null, so only the device-specific check can succeed.
     */
    public static boolean isPttKeycode(int keycode, Context context) {
        boolean validThirdDeviceKeyCode = isValidThirdDeviceKeyCode(keycode);
        if (!validThirdDeviceKeyCode) {
            String prefValue = PttUtils.getPreferredPttKeyCode(context);
            if (KeyEvent.KEYCODE_VOLUME_UP == keycode) {
                validThirdDeviceKeyCode = Integer.toString(KeyEvent.KEYCODE_VOLUME_DOWN).equals(prefValue);
            } else {
                validThirdDeviceKeyCode = Integer.toString(keycode).equals(prefValue);
            }
        }
        return validThirdDeviceKeyCode;
    }

    /**
     * Matches one manufacturer and model pair from Build, ignoring case, and only for
     * KEYCODE_CAMERA.
     */
    private static boolean isValidThirdDeviceKeyCode(int keycode) {
        return Build.MANUFACTURER.equalsIgnoreCase("BullittGroupLimited") &&
                Build.MODEL.equalsIgnoreCase("S30") &&
                keycode == KeyEvent.KEYCODE_CAMERA;
    }

    /**
     * Resolves KeyEvent.KEYCODE_PTT by reflection when the resource flag allows it, and caches the
     * result in sNativePttKeyCode. When the field is missing or the flag is off, the cached value
     * is -1, and later calls return it without trying again.
     */
    @Deprecated
    public static int getNativePttKeyCode(Context context) {
        if (sNativePttKeyCode != 0) {
            return sNativePttKeyCode;
        }

        Resources res = context.getResources();
        boolean mUseNativePttKey = res.getBoolean(R.bool.use_native_ptt_key);
        if (mUseNativePttKey) {
            int ptt_key_event = -1;
            try {
                Class<?> class_Type = Class.forName(KeyEvent.class.getName());
                Field fld = class_Type.getField("KEYCODE_PTT");
                ptt_key_event = fld.getInt(null);
            } catch (Exception e) {
                OLog.e(TAG, "getNativePttKeyCode, ptt key not available on this device");
            }

            sNativePttKeyCode = ptt_key_event;
        } else {
            sNativePttKeyCode = -1;
            OLog.e(TAG, "getNativePttKeyCode, ptt key is not available for use");
        }

        return sNativePttKeyCode;
    }

    /**
     * Returns null when the device has a dedicated PTT button; otherwise returns the stored key
     * code as a string, defaulting to VOLUME_DOWN. A stored VOLUME_UP is rewritten to VOLUME_DOWN
     * in both the result and preferences. apply() writes asynchronously, so the returned value
     * does not wait for the write.
     */
    public static String getPreferredPttKeyCode(Context context) {
        String prefValue = null;
        if (!InputManager.getInstance().hasDedicatedPttButton()) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String key = "preferences_ptt_key";
            prefValue = sPrefs.getString(key, String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN));

            //VOL UP not supported!
            if (prefValue.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
                prefValue = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
                SharedPreferences.Editor sEditor = sPrefs.edit();
                sEditor.putString(key, prefValue);
                sEditor.apply();
            }
        }

        return prefValue;
    }

    /**
     * Builds a value-to-label map from the two parallel resource arrays, which must line up index
     * by index, then looks up the preferred key code. Returns null when the code is not among the
     * values or there is no preference; the map is rebuilt on every call.
     */
    public static String getPreferredPttKeyName(Context context) {
        Map<String, String> keyNames = new HashMap<>();
        if (keyNames.isEmpty()) {
            String[] keyNameValues;
            String[] keyNameLabels;
            keyNameValues = context.getResources()
                    .getStringArray(R.array.preferences_ptt_key_values);
            keyNameLabels = context.getResources()
                    .getStringArray(R.array.preferences_ptt_key_labels);
            for (int i = 0; i < keyNameValues.length; i++) {
                keyNames.put(keyNameValues[i], keyNameLabels[i]);
            }
        }

        return keyNames.get(PttUtils.getPreferredPttKeyCode(context));
    }

    /**
     * Returns the label at the same index as keyCode in the values array, or "" if it is absent;
     * keyCode must be non-null. VOLUME_UP is first mapped to VOLUME_DOWN, as in
     * getPreferredPttKeyCode, so both give the volume-down label.
     */
    public static String getPttKeyNameFromKeyCode(Context context, String keyCode) {

        if (keyCode.equals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP))) {
            keyCode = String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN);
        }

        String[] keyNameValues;
        String[] keyNameLabels;
        keyNameValues = context.getResources()
                .getStringArray(R.array.preferences_ptt_key_values);
        keyNameLabels = context.getResources()
                .getStringArray(R.array.preferences_ptt_key_labels);

        int index = -1;
        for (int i = 0; i < keyNameValues.length; i++) {
            if (keyNameValues[i].equals(keyCode)) {
                index = i;
                break;
            }
        }

        if (-1 != index) {
            return keyNameLabels[index];
        } else {
            return "";
        }
    }

    /**
     * Returns "0" when there is no current account.
     */
    public static String getNdmAccountTgId() {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        return (account != null) ? account.getTalkgroup() : "0";
    }

    /**
     * Accepts only "#N" with N from 1 to 255, and only while the talkgroup feature is on. For
     * example, "#12" passes, "#0" and "#256" fail, and "#ab" or a bare "#" fails after the
     * NumberFormatException is logged.
     */
    public static boolean isValidGroupNumber(String number) {
        if (MainApp.isTalkGroupFeatureOn() && number != null && number.length() >= 1 &&
                number.charAt(0) == '#') {
            String numberString = number.substring(1);
            try {
                int tgNumber = Integer.parseInt(numberString);
                if (tgNumber > 0 && tgNumber < 256) {
                    return true;
                }
            } catch (NumberFormatException nf) {
                OLog.e(TAG, nf.getMessage());
            }
        }
        return false;
    }

    /**
     * Checks a private (non-group) address after amending it to dispatch-number form; null or
     * empty gives false.
     */
    public static boolean isValidPttAddress(String addr) {
        if (!TextUtils.isEmpty(addr)) {
            addr = DispatchNumberUtils.amendNumberToDispatchNumber(addr);
            return DispatchNumberUtils.isValidUfmi(addr);
        }
        return false;
    }

    /**
     * A '#' address is checked as a talkgroup, and is rejected outright when the talkgroup feature
     * is off. Any other non-empty address is amended and checked as a UFMI. Crowd addresses fail
     * here.
     */
    public static boolean isValidTargetAddress(String addr) {
        if (addr != null && addr.length() >= 1) {
            if (addr.charAt(0) == '#') {
                if (MainApp.isTalkGroupFeatureOn()) {
                    return isValidGroupNumber(addr);
                }
            } else {
                addr = DispatchNumberUtils.amendNumberToDispatchNumber(addr);
                return DispatchNumberUtils.isValidUfmi(addr);
            }
        }
        return false;
    }

    /**
     * Defaults to true, so data roaming is allowed until the user turns the preference off.
     */
    public static boolean isApplicationDataRoamingEnabled(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean("preferences_data_roaming_flag", true);
    }

    /**
     * Returns true when the caller should stop: MainApp reports data roaming and app-level data
     * roaming is turned off. In that case it also launches DialogActivity with the data-roaming
     * dialog type. The type is passed as an ordinal, so its value depends on DialogType's
     * declaration order.
     */
    public static boolean stopDueToDataRoaming(Context context) {
        boolean isRoaming = MainApp.getISSTDataRoaming() && !isApplicationDataRoamingEnabled(context);
        if (isRoaming) {
            Intent i = new Intent(context, DialogActivity.class);
            i.putExtra("extra_dialog_type", DialogActivity.DialogType.DATA_ROAMING_DISABLED.ordinal());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        return isRoaming;
    }

    /**
     * Matches the hyphenated 8-4-4-4-12 layout of a UUID string, ignoring case. Any letter a-z is
     * accepted, not only hex digits, and the pattern is compiled on every call.
     */
    public static boolean isValidCrowdAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            Pattern pattern = Pattern.compile("^[0-9a-z]{8}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{4}-[0-9a-z]{12}$",
                    Pattern.CASE_INSENSITIVE);
            return pattern.matcher(address).matches();
        }
        return false;
    }

    /**
     * Checks run in the order private, talkgroup, crowd, and the first match wins; the result is
     * Invalid if none match.
     */
    public static AddressType getAddressType(String destination) {
        AddressType type = AddressType.Invalid;
        if (isValidPttAddress(destination)) {
            type = AddressType.Private;
        } else if (isValidGroupNumber(destination)) {
            type = AddressType.TalkGroup;
        } else if (isValidCrowdAddress(destination)) {
            type = AddressType.Crowd;
        }
        return type;
    }

    /**
     * Returns the foreground call's connection address, or null when there is no dispatch, no
     * foreground call, the call is IDLE_OR_DISCONNECTED, or it has no connection.
     */
    public static String getCurrentCallAddress() {
        String address = null;
        Dispatch rds = MainApp.getInstance().getIpDispatch();
        if (rds != null) {
            DispatchCall call = rds.getForegroundDispatchCall();
            if (call != null) {
                DispatchConnection connection = call.getConnection();
                if (call.getState() != DispatchCall.State.IDLE_OR_DISCONNECTED && connection != null) {
                    address = connection.getAddress();
                }
            }
        }
        return address;
    }

    /**
     * Builds a quoted pattern from this device's own fleet: dispatch id "1*22*333" gives
     * "'1*22*_%'". In SQL LIKE terms, '_' needs at least one more character and '%' matches the
     * rest.
     */
    public static String getFleetMask() {
        String address = MainApp.getInstance().getIpDispatch().getDispatchId();
        return "'" + getFleet(address) + "*_%'";
    }

    /**
     * True when dispatchId is a valid private address and its fleet (everything before the last
     * '*') equals this device's fleet.
     */
    public static boolean isSameFleet(String dispatchId) {
        if (isValidPttAddress(dispatchId)) {
            return getFleet(MainApp.getInstance().getIpDispatch().getDispatchId()).equals(getFleet(dispatchId));
        }
        return false;
    }

    /**
     * Returns the text before the last '*', so "1*22*333" gives "1*22". The id must contain a '*':
     * otherwise lastIndexOf returns -1 and substring throws.
     */
    private static String getFleet(String dispatchId) {
        return dispatchId.substring(0, dispatchId.lastIndexOf('*'));
    }

}
