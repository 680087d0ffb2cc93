package com.motorola.ptt.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.motorola.ptt.R;

/**
 * Tells the user that the app was upgraded and the upgrade completes after a restart of the phone.
 * Takes the same "dlg_title" and "dlg_message" extras as LoggedOutActivity and closes with the
 * dialog.
 */
public class UpgradeAlertActivity extends AppCompatActivity
        implements DialogInterface.OnDismissListener {

    public static final String DLG_TITLE = "dlg_title";
    public static final String DLG_MESSAGE = "dlg_message";

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mDialog = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra(DLG_TITLE))
                .setMessage(intent.getStringExtra(DLG_MESSAGE))
                .setPositiveButton(R.string.ok_label, null)
                .setCancelable(false)
                .create();
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The check prevents a second finish when the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            // The listener is removed first, so dismissing here does not call finish again.
            // Dismissing also keeps the dialog's window from leaking.
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
