/*
 * Tells the user the crowd has no participants and offers to delete it. Confirming reports to the
 * callback, cancel only closes the dialog, and PTT keys are consumed while it is shown.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;
import com.motorola.ptt.util.PttUtils;

import java.util.Objects;

public final class EmptyCrowdDialog extends DialogFragment {

    private Callback mListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.crowd_confirmation)
                .setMessage(R.string.crowd_no_participants_message)
                .setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A null listener makes the delete button only close the dialog.
                        if (mListener != null) {
                            mListener.onDelete();
                        }
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returns true for PTT keys, marking them handled while the dialog is
                        // shown; other keys get default handling.
                        return PttUtils.isPttKeycode(keyCode, getContext());
                    }
                })
                .setNegativeButton(R.string.cancel_label, null)
                .setCancelable(false)
                .create();
    }

    /**
     * Stored only in a field, not in saved state, so a recreated dialog has no listener until it
     * is set again.
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    public interface Callback {
        void onDelete();
    }
}
