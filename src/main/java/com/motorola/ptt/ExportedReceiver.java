package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Watches the SIM card (registered by MainApp for SIM_STATE_CHANGED): once a SIM is loaded, the
 * account's stored SIM serial is checked, so that a changed SIM blocks the account until the user
 * logs in again (AccountHelper.validateSubscriberId).
 */
public class ExportedReceiver extends BroadcastReceiver {

    private static final String TAG = "ExportedReceiver";
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private static final String EXTRA_SIM_STATE = "ss";
    private static final String SIM_STATE_LOADED = "LOADED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (!ACTION_SIM_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        String simState = intent.getStringExtra(EXTRA_SIM_STATE);
        OLog.d(TAG, "SIM state changed: " + simState);

        // Only the LOADED state is checked, and only when an account exists. Every other SIM
        // state, or no account, does nothing.
        if (SIM_STATE_LOADED.equals(simState) && AccountHelper.getCurrentAccount(context) != null) {
            AccountHelper.validateSubscriberId(context);
        }
    }
}
