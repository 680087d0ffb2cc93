package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Takes the service offline while another user of the device is in the foreground, and back
 * online when this user returns. Registered by MainApp for ACTION_USER_BACKGROUND and
 * ACTION_USER_FOREGROUND.
 */
public class SwitchUserReceiver extends BroadcastReceiver {

    private static final String TAG = "SwitchUserReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        MainApp app = MainApp.getInstance();
        // A missing app instance or an intent without an action is ignored.
        if (app == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_USER_BACKGROUND:
                OLog.i(TAG, "User switched out, going offline");
                // Switching out always goes offline, whatever the account state.
                app.detach();
                break;
            case Intent.ACTION_USER_FOREGROUND:
                // attach() itself keeps an account with an error offline.
                if (app.canBeOnline()) {
                    OLog.i(TAG, "User switched back, going online");
                    app.attach();
                }
                break;
            default:
                break;
        }
    }
}
