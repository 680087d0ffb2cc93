/*
 * Hosts the incoming call alert dialog for the address in the launch intent. The screen closes
 * when that dialog is dismissed or when CallAlertReceiver relays the alert timeout as a local
 * broadcast. Each new intent replaces any alert already on screen with one for the new address,
 * and an intent without an address just closes the screen.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Screen of an incoming call alert: hosts IncomingCallAlertDialog for the "address" extra and
 * closes with it, or when the alert times out (CallAlertReceiver).
 */
public class CallAlertBackgroundActivity extends BaseActivity {
    private static final String DIALOG_TAG = "incoming_call_alert";

    /**
     * Registered for the local dismiss broadcast from onCreate to onDestroy, so a timeout closes
     * the screen whatever the dialog is doing.
     */
    private final BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDismissReceiver,
                new IntentFilter(CallAlertReceiver.ACTION_DISMISS_INCALL_ALERT));
        // After a recreation the fragment manager restores the dialog itself, so only a fresh
        // start shows it here.
        if (savedInstanceState == null) {
            showAlert(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showAlert(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDismissReceiver);
        super.onDestroy();
    }

    private void showAlert(Intent intent) {
        String address = intent != null ? intent.getStringExtra("address") : null;
        if (address == null) {
            finish();
            return;
        }
        // The old dialog's listener is cleared before it is dismissed. Otherwise its dismissal
        // would call finish() and close the screen that is about to host the new alert.
        Fragment previous = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (previous instanceof IncomingCallAlertDialog) {
            ((IncomingCallAlertDialog) previous).setOnDismissListener(null);
            ((IncomingCallAlertDialog) previous).dismissAllowingStateLoss();
        }
        IncomingCallAlertDialog dialog = IncomingCallAlertDialog.newInstance(address);
        dialog.setOnDismissListener(d -> finish());
        dialog.show(getSupportFragmentManager(), DIALOG_TAG);
    }
}
