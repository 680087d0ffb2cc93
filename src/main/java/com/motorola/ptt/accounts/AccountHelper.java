/*
 * Stores this app's credentials and per-service data on the first Android account of the app's
 * configured type, and clears that state on sign-out or SIM change. The three service entries are
 * account user data, XOR-ed with the SHA-1 digest of the account password and then Base64-encoded.
 * The password must therefore exist before an entry is written, and the same password must still
 * be there to read it back. updateAccount reads the old entries, sets the new password, then
 * rewrites them. validateSubscriberId compares the SIM serial with a stored one and, on a change,
 * blanks the stored credentials and prompts a new sign-in.
 */
package com.motorola.ptt.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.R;
import com.motorola.ptt.SwitchWidget;
import com.motorola.ptt.authenticator.LoginFragment;
import com.motorola.ptt.capabilities.CapabilitiesDao;
import com.motorola.ptt.cdr.OmegaCdrManager;
import com.motorola.ptt.contacts.discovery.LastSentContacts;
import com.motorola.ptt.contacts.discovery.NewContactDAO;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.notification.service.ServiceNotificationManager;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.util.AsyncTaskWrapper;
import com.motorola.ptt.util.TelephonyUtils;

import java.security.MessageDigest;
import java.util.Objects;

public class AccountHelper {

    private static final String TAG = "AccountHelper";

    /**
     * Keys of the three user-data entries holding encoded service data; they are read and written
     * only through get and set.
     */
    private static final String NDM_DATA = "ndm-data";
    private static final String XMPP_DATA = "xmpp-data";
    private static final String NII_DATA = "nii-data";
    /**
     * Auth-token type under which the token is stored and peeked; revalidation also uses it to
     * find the token it invalidates.
     */
    private static final String JWT_DATA = "jwt-data";

    /**
     * These getters return the decoded entry or null; get lists the cases that yield null.
     */
    public static String getNdmAccount(Context context) {
        return get(context, NDM_DATA);
    }

    public static String getXmppAccount(Context context) {
        return get(context, XMPP_DATA);
    }

    public static String getNIIAccount(Context context) {
        return get(context, NII_DATA);
    }

    /**
     * set writes nothing when there is no account or no password, but the refresh still runs, so
     * NdmSettings rereads whatever is currently stored.
     */
    public static void setNdmAccount(Context context, String data) {
        set(context, NDM_DATA, data);
        NdmSettings.getInstance(context).refresh();
    }

    public static void setXmppAccount(Context context, String data) {
        set(context, XMPP_DATA, data);
    }

    public static void setNIIAccount(Context context, String data) {
        set(context, NII_DATA, data);
    }

    /**
     * Returns the decoded value for key, or null when there is no account, no password, no entry
     * under the key (an empty string counts as none), or reading the account throws
     * SecurityException. The password is the decoding key, so data written under an earlier
     * password decodes to different bytes.
     */
    private static String get(Context context, String key) {
        try {
            AccountManager am = AccountManager.get(context);
            Account account = getCurrentAccount(context);
            if (account != null) {
                String data = am.getUserData(account, key);
                String pass = am.getPassword(account);
                if (pass == null) {
                    return null;
                }

                // Revalidation blanks the entries with "", and this check turns that into null.
                if (!TextUtils.isEmpty(data)) {
                    return decrypt(data, pass);
                }
            }
        } catch (SecurityException e) {
            OLog.e(TAG, "Unable to load account for key: " + key, e);
        }
        return null;
    }

    /**
     * Drops the value without notice when there is no account or it has no password, since the
     * password is the encoding key. value must be non-null, because encrypt calls getBytes on it.
     */
    private static void set(Context context, String key, String value) {

        AccountManager am = AccountManager.get(context);

        Account account = getCurrentAccount(context);
        if (account != null && am.getPassword(account) != null) {
            am.setUserData(account, key, encrypt(value, am.getPassword(account)));
        }
    }

    /**
     * Runs encode and then Base64 with flags 0 (DEFAULT), so the text may contain line breaks;
     * decrypt decodes with the same flags. Both convert between String and bytes in the platform
     * default charset.
     */
    public static String encrypt(String data, String key) {
        return Base64.encodeToString(encode(data.getBytes(), key.getBytes()), 0);
    }

    /**
     * XOR is its own inverse, so encode applied to the decoded bytes with the same key restores
     * the original bytes. requireNonNull turns a failed digest (encode returning null) into a
     * NullPointerException rather than a wrong string.
     */
    public static String decrypt(String data, String key) {
        return new String(
                Objects.requireNonNull(encode(Base64.decode(data, 0), key.getBytes())));
    }

    /**
     * XORs each data byte with the 20-byte SHA-1 digest of key, repeating the digest as often as
     * needed, so the result has the same length as data. Returns null if the digest cannot be
     * computed.
     */
    private static byte[] encode(byte[] data, byte[] key) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(key);
            digest = md.digest();
        } catch (Exception e) {
            return null;
        }

        byte[] result = new byte[data.length];
        // j cycles through 0..19: with 25 data bytes, bytes 0-19 use digest[0..19] and bytes 20-24
        // wrap back to digest[0..4].
        for (int i = 0, j = 0; i != data.length; i++) {
            result[i] = (byte) (data[i] ^ digest[j++]);
            if (j == digest.length) {
                j = 0;
            }
        }

        return result;
    }

    /**
     * Takes the first account of the configured type in the order AccountManager returns them.
     * Every getter and setter here acts on that account, so with several accounts of this type
     * only the first is used.
     */
    public static Account getCurrentAccount(Context context) {
        AccountManager au = AccountManager.get(context);
        Account[] accounts = au.getAccountsByType(getAccountType(context));
        if (accounts.length == 0) {
            return null;
        }
        return accounts[0];
    }

    /**
     * Exact, case-sensitive match on the account name; returns null when no account matches.
     */
    public static Account getAccount(Context context, String username) {
        AccountManager au = AccountManager.get(context);
        for (Account account : au.getAccountsByType(getAccountType(context))) {
            if (account.name.equals(username)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Read from resources on each call. Lookups and newAccount all use it, so an account created
     * here is what getCurrentAccount later finds.
     */
    public static String getAccountType(Context context) {
        return context.getResources().getString(R.string.account_type);
    }

    /**
     * The boolean result of addAccountExplicitly is not checked, so the Account object is returned
     * even when nothing was added, for example when the name already exists. No user data is
     * attached here; the setters add it later.
     */
    public static Account newAccount(Context context, String username, String password) {
        try {
            Account account = new Account(username, getAccountType(context));
            AccountManager am = AccountManager.get(context);

            am.addAccountExplicitly(account, password, null);
            return account;

        } catch (SecurityException e) {
            OLog.e(TAG, "Failed to add new account", e);
            return null;
        }
    }

    //Update the account data with new pass and userdata
    public static void updateAccount(Context context, String newPass, String userData, String ndmUserInfo, String nii) {
        // A null argument means keep the current value. Current values are read here, before the
        // password changes, because only the old password decodes them.
        if (userData == null) {
            userData = getNdmAccount(context);
        }

        if (ndmUserInfo == null) {
            ndmUserInfo = getXmppAccount(context);
        }

        if (nii == null) {
            nii = getNIIAccount(context);
        }

        AccountManager am = AccountManager.get(context);
        // From here on, set encodes with newPass, so the values read above are rewritten under the
        // new key. An empty value leaves that entry as it is.
        am.setPassword(getCurrentAccount(context), newPass);
        if (!TextUtils.isEmpty(userData)) {
            // setNdmAccount also refreshes NdmSettings after writing.
            setNdmAccount(context, userData);
        }

        if (!TextUtils.isEmpty(ndmUserInfo)) {
            setXmppAccount(context, ndmUserInfo);
        }

        if (!TextUtils.isEmpty(nii)) {
            setNIIAccount(context, nii);
        }
    }

    /**
     * Stores the token in the AccountManager under JWT_DATA; does nothing when there is no
     * account.
     */
    public static void setAuthToken(Context context, String token) {
        Account account = getCurrentAccount(context);
        if (account != null) {
            AccountManager am = AccountManager.get(context);
            am.setAuthToken(account, JWT_DATA, token);
        }
    }

    /**
     * Returns the stored token, null when none was stored, or "" when there is no account, so
     * callers must handle both null and empty.
     */
    public static String getAuthToken(Context context) {
        Account account = getCurrentAccount(context);
        if (account != null) {
            AccountManager am = AccountManager.get(context);
            return am.peekAuthToken(account, JWT_DATA);
        }

        return "";
    }

    /**
     * Checks the SIM serial number. Empty or null serial: nothing happens. No stored serial: store
     * it and restart activation, leaving the account alone. Different stored serial: store the new
     * one, set the blocked-SIM dialog flag, and revalidate if NDM data exists. Same serial:
     * nothing.
     */
    public static void validateSubscriberId(Context context) {
        String currentSubscriberId = TelephonyUtils.getSimSerialNumber(context);
        boolean revalidateAccount = false;

        if (TextUtils.isEmpty(currentSubscriberId))
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String subscriberId = preferences.getString("preference_subscriber_id1", "");

        if (TextUtils.isEmpty(subscriberId)) {
            // If we have no current subscriber ID, save the current one and restart Omega activation.
            SharedPreferences.Editor editor = preferences.edit();
            // Recording the serial here means the next call takes the equal-serial path and does
            // nothing.
            editor.putString("preference_subscriber_id1", currentSubscriberId);
            editor.apply();

            OmegaAccountActivator activator = MainApp.getInstance().mOmegaAccountActivator;
            if (activator != null) {
                activator.cleanup();
                activator.activate();
            }

            return;
        } else if (!subscriberId.equals(currentSubscriberId)) {
            SharedPreferences.Editor editor = preferences.edit();
            // The new serial is saved before revalidation, so the next call sees no difference and
            // revalidation runs once per change.
            editor.putString("preference_subscriber_id1", currentSubscriberId);
            editor.putBoolean("show_blocked_sim_dialog", true);
            editor.apply();
            revalidateAccount = true;
        }

        // getNdmAccount returns null when no NDM data is stored, so such a device only has its
        // stored serial updated.
        if (revalidateAccount && getNdmAccount(context) != null)
            revalidateNdmAccount(context);
    }

    /**
     * Wipes local state for the signed-in user but keeps the backup settings, the accepted
     * legal-info version and, when MainApp asks for it, the welcome-complete flag. Those values
     * are read first, every preference is cleared, and they are then written back through editor,
     * which was created before the clear.
     */
    public static void clearLocalUserData(Context context) {
        ProfileUtils.removeAllProfilePictures(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String versionLegalInfoAccepted = pref.getString("VERSION_LEGAL_INFO_ACCEPTED", null);
        boolean autoBackup = pref.getBoolean("preference_backup_remote", false);
        boolean backup = pref.getBoolean("preference_auto_backup_remote", false);


        LastSentContacts.getInstance().clear();

        boolean welcomeCompleteStatus = false;
        if (MainApp.getKeepWelcomeAndTCStatus()) {
            versionLegalInfoAccepted = pref.getString("VERSION_LEGAL_INFO_ACCEPTED", null);
            if (editor != null) {
                welcomeCompleteStatus = pref.getBoolean("preferences_welcome_complete", false);
            }
        }

        // This clear uses its own editor and is applied before editor's changes, so the values put
        // into editor below survive it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
        context.getSharedPreferences("NDM_CONFIG", Context.MODE_PRIVATE).edit().clear().apply();

        context.getSharedPreferences("_configration_update_preferences", Context.MODE_PRIVATE).edit().clear().apply();

        // Rewrites default values from settings_hidden into the now-empty preferences; readAgain
        // true makes them apply even if defaults were set before.
        PreferenceManager.setDefaultValues(context, R.xml.settings_hidden, true);

        if (MainApp.getKeepWelcomeAndTCStatus()) {
            XmppAccount.initialize(context);
            if (editor != null) {
                editor.putBoolean("preferences_welcome_complete", welcomeCompleteStatus);
            }
            // The keep flag is one-shot. Resetting it means the next clear wipes the welcome
            // status too.
            MainApp.setKeepWelcomeAndTCStatus(false);
        }

        if (editor != null) {
            editor.putBoolean("preference_backup_remote", autoBackup);
            editor.putBoolean("preference_auto_backup_remote", backup);
        }
        if (editor != null) {
            // Applied after setDefaultValues, so these restored values replace any defaults
            // written for the same keys.
            editor.putString("VERSION_LEGAL_INFO_ACCEPTED", versionLegalInfoAccepted);
            editor.apply();
        }

        // A further apply on the same editor that removes the mandatory-setup key.
        if (editor != null)
            editor.remove("preference_mandatory_setup_screen").apply();

        // The casts require getIpDispatch to return an IdenDispatchPhone and its NDM commands
        // interface to be an NdmRil; anything else throws ClassCastException.
        NdmRil commands = (NdmRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                .getDispatchCommandsInterface(Dispatch.Technology.NDM);
        if (commands != null) {
            OLog.d(TAG, "Clearing NDM's copy of our UFMI");
            commands.clearOwnUfmi();
        }
        // Clean up the Omega activator
        OmegaAccountActivator activator = MainApp.getInstance().mOmegaAccountActivator;
        if (activator != null) {
            activator.cleanup();
        }

        // Remove drafts and cached files.
        ContentManager contentManager = ContentManager.getInstance();
        // Drafts and cached files are skipped when getInstance returns null.
        if (contentManager != null) {
            contentManager.clearDrafts();
            contentManager.clearCacheFiles();
        }

        // Remove banked CDRs.
        OmegaCdrManager.getInstance().clearPendingData();

        // Disable audio boost.
        NDMAudioManager.getInstance().disableAudioBoost();

        // Explicit broadcast addressed to SwitchWidget, so only that receiver gets the
        // status-change action after the reset.
        Intent widget = new Intent("com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE");
        widget.setClass(context, SwitchWidget.class);
        context.sendBroadcast(widget);
    }

    /**
     * Forces a new sign-in while keeping the account. It disables NDM, drops the cached token,
     * replaces the password, blanks all three entries, and resets the activator and settings. It
     * then records the wrong-credential state, posts a notification and, in the foreground, opens
     * settings.
     */
    private static void revalidateNdmAccount(Context context) {
        Account account = getCurrentAccount(context);

        if (account != null) {
            AccountManager mgr = AccountManager.get(context);

            NdmAccount.setNdmEnabled(false);
            // invalidateAuthToken takes the account type and the token peeked from this account,
            // removing it from the AccountManager cache.
            mgr.invalidateAuthToken(getAccountType(context), mgr.peekAuthToken(account, JWT_DATA));
            String pass = "f9193jpwero34t4mzd94";
            // The password is replaced with a fixed value; the entries blanked next make get
            // return null for all three keys.
            mgr.setPassword(account, pass);

            mgr.setUserData(account, NDM_DATA, "");
            mgr.setUserData(account, XMPP_DATA, "");
            mgr.setUserData(account, NII_DATA, "");

            XmppAccount.initialize(context);

            // Only the blocked-SIM activation error is cleared; any other error is left in place.
            // getOmegaActivationError must not return null here.
            if (MainApp.getOmegaActivationError().equals("OMEGA_SIM_BLOCKED")) {
                MainApp.setOmegaActivationError("");
            }

            OmegaAccountActivator activator = MainApp.getInstance().mOmegaAccountActivator;
            if (activator != null) {
                activator.cleanup();
            }

            // Refreshed after the entries are blanked, so NdmSettings reads the empty state.
            NdmSettings.getInstance(context).refresh();

            MainApp.getInstance().saveLoginAttemptState(LoginFragment.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
            ServiceNotificationManager.INSTANCE.clearNotification();
            // Tapping the notification opens the sign-in intent built by
            // getRevalidateCredentialsIntent.
            NotificationBoss.getInstance().notify(NotificationBoss.NotificationType.REVALIDATE_CREDS,
                    getRevalidateCredentialsIntent(context));

            // If we are currently in foreground, launch the settings activity
            Context appContext = MainApp.getInstance();
            // The activity is started from the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (MainApp.getInstance().isAppInForeground()) {
                Intent settings = new Intent(appContext, SettingsActivity.class);
                // *DO NOT* open settings in the same task
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(settings);
            }
        }
    }

    /**
     * Builds the intent behind the revalidation notification: an auto-login intent for the current
     * account's name, with auto-login then switched off through the extra. requireNonNull throws
     * if no account exists. revalidateNdmAccount calls this only after finding one.
     */
    private static Intent getRevalidateCredentialsIntent(Context context) {
        Account account = Objects.requireNonNull(getCurrentAccount(context));
        final Intent intentToAddAccount = NdmAccount.getAutoLoginIntent(
                account.name,
                "com.motorola.ptt",
                true);
        // change mode to standard
        intentToAddAccount.putExtra("EXTRA_AUTO_LOGIN", false);
        intentToAddAccount.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intentToAddAccount;
    }

    /**
     * The database wipe runs on a background task and is not awaited, so it may still be running
     * when the account removal starts or ends.
     */
    public static void removeAccount(Context context) {
        // Clear the account's database records first.
        cleanDatabaseAccountInfo(context);

        Account account = getCurrentAccount(context);

        if (account != null) {
            // Mark the login attempt state so the account gets refreshed
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt("preference_login_attempt_status",
                            LoginFragment.LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT).apply();

            // Removal is asynchronous; with a null callback no result is delivered, and the
            // Handler on the main looper is where AccountManager would post it.
            AccountManager.get(context).removeAccount(
                    account,
                    null,
                    new Handler(Looper.getMainLooper()));
        }
    }

    private static void cleanDatabaseAccountInfo(final Context context) {
        new CleanDatabaseAccountAsyncTask().execute(context);
    }

    /**
     * Clears each store in its own try/catch, so a failure is logged with that store's name and
     * the remaining clears still run. The pre- and post-execute hooks only call super.
     */
    private static class CleanDatabaseAccountAsyncTask extends AsyncTaskWrapper<Context, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Context... params) {
            // Only the first parameter is used; cleanDatabaseAccountInfo passes exactly one
            // context.
            Context context = params[0];

            try {
                OLog.i(TAG, "Drop capabilities");
                CapabilitiesDao capabilitiesDao = new CapabilitiesDao();
                // clearCapabilities returns a count, and the success line is logged only when it
                // is above zero.
                if (capabilitiesDao.clearCapabilities(context) > 0) {
                    OLog.i(TAG, "Account database information successfully deleted: IdenCapability.CONTENT_URI");
                }
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: IdenCapability.CONTENT_URI", e);
            }

            try {
                OLog.i(TAG, "Drop conversation");
                ConversationDAO conversationDAO = new ConversationDAO();
                conversationDAO.deleteAllConversations(context);
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: NdmContract.CONVERSATION_URI", e);
            }

            try {
                OLog.i(TAG, "Drop crowd");
                CrowdDAO crowdDAO = new CrowdDAO();
                crowdDAO.deleteAllCrowds(context);
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: NdmContract.CROWDS_URI", e);
            }

            try {
                OLog.i(TAG, "Drop new-contact");
                NewContactDAO newContactDAO = new NewContactDAO();
                newContactDAO.deleteAllNewContacts(context);
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: NdmContract.NEW_CONTACTS_URI", e);
            }

            // From here on each table is cleared through AppDatabase.getInstance, fetched again
            // for every block.
            try {
                OLog.i(TAG, "Drop email table");
                AppDatabase.getInstance(context).emailDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Email", e);
            }

            try {
                OLog.i(TAG, "Drop phone table");
                AppDatabase.getInstance(context).phoneDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Phone", e);
            }

            try {
                OLog.i(TAG, "Drop ufmi table");
                AppDatabase.getInstance(context).ufmiDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Ufmi", e);
            }

            try {
                OLog.i(TAG, "Drop profile table");
                AppDatabase.getInstance(context).profileDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Profile", e);
            }

            try {
                OLog.i(TAG, "Drop workday table");
                AppDatabase.getInstance(context).workdayDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Workday", e);
            }

            try {
                OLog.i(TAG, "Drop task table");
                AppDatabase.getInstance(context).taskDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Task", e);
            }

            try {
                OLog.i(TAG, "Drop task location event table");
                AppDatabase.getInstance(context).taskLocationEventDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Task Location Event", e);
            }

            try {
                OLog.i(TAG, "Drop form table");
                AppDatabase.getInstance(context).formDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Form", e);
            }

            try {
                OLog.i(TAG, "Drop survey table");
                AppDatabase.getInstance(context).surveyDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Survey", e);
            }

            try {
                OLog.i(TAG, "Drop form question table");
                AppDatabase.getInstance(context).formQuestionDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Form Question", e);
            }

            try {
                OLog.i(TAG, "Drop form question option table");
                AppDatabase.getInstance(context).formQuestionOptionDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Form Question Option", e);
            }

            try {
                OLog.i(TAG, "Drop form new table");
                AppDatabase.getInstance(context).formNewDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Form New", e);
            }

            try {
                OLog.i(TAG, "Drop survey new table");
                AppDatabase.getInstance(context).surveyNewDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Survey New", e);
            }

            try {
                OLog.i(TAG, "Drop question new table");
                AppDatabase.getInstance(context).questionNewDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Question New", e);
            }

            try {
                OLog.i(TAG, "Drop theme item new table");
                AppDatabase.getInstance(context).themeItemNewDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Theme Item New", e);
            }

            try {
                OLog.i(TAG, "Drop question option new table");
                AppDatabase.getInstance(context).questionOptionNewDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Question Option New", e);
            }

            try {
                OLog.i(TAG, "Drop theme item table");
                AppDatabase.getInstance(context).themeItemDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Theme Item", e);
            }

            try {
                OLog.i(TAG, "Drop survey answer table");
                AppDatabase.getInstance(context).surveyItemDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Survey Answer", e);
            }

            try {
                OLog.i(TAG, "Drop internal notification table");
                AppDatabase.getInstance(context).internalNotificationDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Internal Notification", e);
            }

            try {
                OLog.i(TAG, "Drop absence table");
                AppDatabase.getInstance(context).absenceDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Absence", e);
            }

            try {
                OLog.i(TAG, "Drop user table");
                AppDatabase.getInstance(context).userDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: User", e);
            }

            try {
                OLog.i(TAG, "Drop contact info table");
                AppDatabase.getInstance(context).contactInfoDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: ContactInfo", e);
            }

            try {
                OLog.i(TAG, "Drop report template table");
                AppDatabase.getInstance(context).reportTemplateDao().clearTable();
            } catch (Exception e) {
                OLog.e(TAG, "Unable to clean account database information: Report Template", e);
            }

            // No result is produced; onPostExecute receives null and only calls super.
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
        }
    }
}
