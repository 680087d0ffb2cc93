/*
 * Asks the user to confirm deleting a crowd and reports a confirmed delete to the callback; cancel
 * only closes the dialog.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;

import java.util.Objects;

public final class DeleteCrowdDialog extends DialogFragment {

    private Callback mListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.crowd_delete)
                .setMessage(R.string.crowd_delete_confirm)
                .setNegativeButton(R.string.cancel_label, null)
                .setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null) {
                            mListener.onDelete();
                        }
                    }
                })
                .create();
    }

    /**
     * Stored only in a field, not in saved state, so a recreated dialog's delete button does
     * nothing until the listener is set again.
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    public interface Callback {
        void onDelete();
    }
}
