/*
 * Shows a Yes/No alert asking the user to confirm removing themselves from a crowd, and passes a
 * Yes tap to the registered Callback. No only dismisses the dialog.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.motorola.ptt.R;

import java.util.Objects;

/**
 * A {@link DialogFragment} that prompts the user to confirm leaving a crowd.
 */
public final class LeaveCrowdDialog extends DialogFragment {

    /** The listener for callbacks. */
    private Callback mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity lifecycleActivity = getActivity();
        // Fails fast with a NullPointerException when the fragment is not attached to an activity,
        // because the builder needs that activity as its context.
        Objects.requireNonNull(lifecycleActivity);
        Context context = lifecycleActivity;

        return new AlertDialog.Builder(context)
                .setTitle(R.string.warn_remove_self_title)
                .setMessage(R.string.warn_remove_self_message)
                .setNegativeButton(R.string.no_label, null)
                .setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no listener was set through setListener, Yes simply closes the
                        // dialog.
                        if(mListener != null){
                            mListener.onLeave();
                        }
                    }
                })
                .create();
    }

    /**
     * The listener is held only in this field and is not written to the fragment's saved state, so
     * a fragment recreated by the system has no listener until this is called again.
     */
    public void setListener(Callback listener) {
        mListener = listener;
    }

    /**
     * Interface for {@link LeaveCrowdDialog} callbacks.
     */
    public interface Callback {
        /** Called when the user confirms leaving the crowd. */
        public void onLeave();
    }
}
