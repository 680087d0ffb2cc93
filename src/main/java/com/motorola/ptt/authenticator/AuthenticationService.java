/*
 * Runs a bound Android service whose only job is to hand out the binder of an Authenticator
 * created with the service as its context; the other lifecycle callbacks only write verbose log
 * lines.
 */
package com.motorola.ptt.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.motorola.ptt.frameworks.logger.OLog;

public class AuthenticationService extends Service {
    private static final String TAG = "AuthenticationService";
    private Authenticator mAuthenticator;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        if (OLog.isLoggable(TAG, OLog.VERBOSE)) {
            OLog.v(TAG, "onCreate, AuthenticatorService started");
        }

        // Android calls onCreate before any onBind on the same service instance, so the
        // authenticator exists by the time a binder is requested.
        mAuthenticator = new Authenticator(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (OLog.isLoggable(TAG, OLog.VERBOSE)) {
            OLog.v(TAG, "onDestroy, AuthenticatorService stopped");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (OLog.isLoggable(TAG, OLog.VERBOSE)) {
            OLog.v(TAG, "onBind, returning the AccountAuthenticator binder for intent = " + intent);
        }

        return mAuthenticator.getIBinder();
    }
}
