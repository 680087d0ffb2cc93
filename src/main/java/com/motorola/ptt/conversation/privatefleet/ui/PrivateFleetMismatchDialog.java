/*
 * Non-cancelable alert telling the user of a private-fleet mismatch. It closes only through its
 * single "got it" button, which has no click handler. requireNonNull throws if the fragment has no
 * activity.
 */
package com.motorola.ptt.conversation.privatefleet.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;

import java.util.Objects;

public class PrivateFleetMismatchDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.sorry)
                .setMessage(R.string.private_fleet_mismatch_error)
                .setNegativeButton(R.string.got_it, null)
                .setCancelable(false)
                .create();
    }
}
