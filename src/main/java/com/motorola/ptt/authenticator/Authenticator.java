/*
 * Lets the Android account framework drive the app's login. Each request that needs the user goes
 * through loginIntentBundle, which wraps the login intent and the caller's response object in a
 * KEY_INTENT bundle. getAuthToken instead answers directly from the stored password when one
 * exists. Only the token type in AUTHTOKEN_TYPE is served; editProperties is refused and
 * hasFeatures reports no features.
 */
package com.motorola.ptt.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * The account authenticator of the app's account type (R.string.account_type), returned by
 * AuthenticationService. Adding an account, or confirming or updating its credentials, opens the
 * login screen; the auth token of type "com.motorola.ptt" is the account's password.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private static final String TAG = "Authenticator";
    /**
     * confirmCredentials always passes this type, while addAccount and updateCredentials pass
     * along whatever type the caller asked for.
     */
    private static final String AUTHTOKEN_TYPE = "com.motorola.ptt";

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        OLog.v(TAG, "addAccount");
        // No account exists yet, so the username is null and confirmation mode is off.
        return loginIntentBundle(response, null, authTokenType, false);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        OLog.v(TAG, "confirmCredentials");
        return loginIntentBundle(response, account.name, AUTHTOKEN_TYPE, true);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing account properties is not offered; the exception goes back to the AccountManager
        // caller.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // Any other type, null included, gets an error bundle instead of a login screen.
        if (!AUTHTOKEN_TYPE.equals(authTokenType)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        String password = AccountManager.get(mContext).getPassword(account);
        if (password != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            // The type comes from the app's resource rather than from account.type.
            result.putString(AccountManager.KEY_ACCOUNT_TYPE,
                    mContext.getString(R.string.account_type));
            // The stored password itself is returned as the token, with no server call.
            result.putString(AccountManager.KEY_AUTHTOKEN, password);
            return result;
        }

        // Without a stored password the user logs in again.
        return loginIntentBundle(response, account.name, authTokenType, false);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return AUTHTOKEN_TYPE.equals(authTokenType) ? mContext.getString(R.string.app_name) : null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // Every feature request is answered false, even an empty list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        OLog.v(TAG, "updateCredentials");
        return loginIntentBundle(response, account.name, authTokenType, false);
    }

    private Bundle loginIntentBundle(AccountAuthenticatorResponse response, String username,
            String authTokenType, boolean confirmCredentials) {
        Intent intent = NdmAccount.getAutoLoginIntent(username, authTokenType, confirmCredentials);
        // Attaching the response lets the screen that opens send its result back to the waiting
        // AccountManager caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        // KEY_INTENT tells AccountManager to start this intent instead of treating the bundle as a
        // finished result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
