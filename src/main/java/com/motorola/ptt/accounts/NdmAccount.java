package com.motorola.ptt.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dispatch (NDM) account of the current user: user, password, business unit, server and
 * talkgroup, kept in the account manager as "user;password;buid;server;talkgroup" (see
 * AccountHelper.getNdmAccount). It also holds whether the service is on ("service_enabled").
 */
public class NdmAccount {

    private static final String TAG = "NdmAccount";

    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";

    /**
     * Told whenever the service is switched on or off through setNdmEnabled.
     */
    public interface AccountStatusObserver {
        void notifyAccountStatusChanged(boolean newStatus);
    }

    private static Context sContext;
    private static final List<AccountStatusObserver> sObservers = new CopyOnWriteArrayList<>();

    private String mUser;
    private String mPassword;
    private String mBuid;
    private String mServer;
    private String mTalkgroup;

    private NdmAccount(String user, String password, String buid, String server,
            String talkgroup) {
        mUser = user;
        mPassword = password;
        mBuid = buid;
        mServer = server;
        mTalkgroup = talkgroup;
    }

    public static void Initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Null when there is no account or its NDM data is missing or has fewer than four fields.
     * A missing talkgroup reads as "0"; a password holding ';' is read back whole.
     */
    public static NdmAccount getCurrentNdmAccount() {
        if (sContext == null) {
            return null;
        }
        String data = AccountHelper.getNdmAccount(sContext);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String[] fields = data.split(";", -1);
        if (fields.length < 4) {
            OLog.w(TAG, "getCurrentNdmAccount, malformed account data");
            return null;
        }
        if (fields.length > 5) {
            // The password held ';': its parts lie between the user and buid, server, talkgroup.
            int buid = fields.length - 3;
            fields = new String[] {fields[0],
                    TextUtils.join(";", Arrays.copyOfRange(fields, 1, buid)),
                    fields[buid], fields[buid + 1], fields[buid + 2]};
        }
        String talkgroup = fields.length > 4 && !fields[4].isEmpty() ? fields[4] : "0";
        return new NdmAccount(fields[0], fields[1], fields[2], fields[3], talkgroup);
    }

    /**
     * The service is on unless it was switched off.
     */
    public static boolean getNdmEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(sContext)
                .getBoolean("service_enabled", true);
    }

    /**
     * Switches the service on or off. MainApp attaches or detaches on the change of
     * "service_enabled"; the observers are told on the main thread.
     */
    public static void setNdmEnabled(final boolean enabled) {
        OLog.d(TAG, "setNdmEnabled, enabled = " + enabled);
        updateNdmEnabledPreference(enabled);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccountStatusObserver observer : sObservers) {
                    observer.notifyAccountStatusChanged(enabled);
                }
            }
        });
    }

    /**
     * Only stores the value, without telling the observers.
     */
    public static void updateNdmEnabledPreference(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(sContext).edit()
                .putBoolean("service_enabled", enabled).apply();
    }

    public static void addNdmStatusObserver(AccountStatusObserver observer) {
        if (!sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    public static void removeNdmStatusObserver(AccountStatusObserver observer) {
        sObservers.remove(observer);
    }

    /**
     * The login screen. With a user name the login is for that account; confirmCredentials asks
     * the user to enter the password of an existing account again.
     */
    public static Intent getAutoLoginIntent(String username, String authTokenType,
            boolean confirmCredentials) {
        Intent intent = new Intent(sContext, AuthenticatorActivity.class);
        intent.putExtra(PARAM_USERNAME, username);
        intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(PARAM_CONFIRM_CREDENTIALS, confirmCredentials);
        return intent;
    }

    /**
     * Returns true when an account is set up. Otherwise, when login is asked for, opens the login
     * screen and, when asked, closes the caller.
     */
    public static boolean checkAccount(Activity activity, boolean startLogin,
            boolean finishActivity) {
        if (getCurrentNdmAccount() != null) {
            return true;
        }
        if (startLogin) {
            Intent loginIntent = getAutoLoginIntent(null, "com.motorola.ptt", false);
            loginIntent.putExtra("EXTRA_AUTO_LOGIN", false);
            activity.startActivity(loginIntent);
            if (finishActivity) {
                activity.finish();
            }
        }
        return false;
    }

    /**
     * Stores the talkgroup the user joins by default with the account.
     */
    public static void setTalkgroupId(String talkgroupId) {
        NdmAccount account = getCurrentNdmAccount();
        if (account == null) {
            OLog.w(TAG, "setTalkgroupId, no account");
            return;
        }
        account.mTalkgroup = talkgroupId;
        AccountHelper.setNdmAccount(sContext, account.toString());
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getBuid() {
        return mBuid;
    }

    public String getServer() {
        return mServer;
    }

    public String getTalkgroup() {
        return mTalkgroup;
    }

    /**
     * The stored form, "user;password;buid;server;talkgroup".
     */
    @Override
    public String toString() {
        return mUser + ";" + mPassword + ";" + mBuid + ";" + mServer + ";" + mTalkgroup;
    }
}
