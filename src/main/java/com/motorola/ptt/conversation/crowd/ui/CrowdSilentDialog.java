/*
 * Asks the user to confirm turning off crowd calls. Confirming first notifies the callback, then
 * stores the crowd preference as false and calls the dispatch layer's maskServices for incoming
 * crowd calls. Cancel only closes the dialog, and PTT key presses are consumed while it is shown.
 */
package com.motorola.ptt.conversation.crowd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.util.PttUtils;

import java.util.Objects;

public final class CrowdSilentDialog extends DialogFragment {

    /**
     * Optional; while it is null the positive button skips the callback but still turns the
     * feature off.
     */
    private Callback mListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        return new AlertDialog.Builder(Objects.requireNonNull(activity))
                .setTitle(R.string.warn_silence_crowd_title)
                .setMessage(R.string.warn_silence_crowd_message)
                .setPositiveButton(R.string.disable_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null) {
                            mListener.onActivate();
                        }
                        // The preference is written with apply, in the background, after the
                        // callback has run; the dispatch masking call follows on the same click.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("preferences_crowd", false).apply();
                        MainApp.getInstance().getIpDispatch().maskServices(ServiceMask.INCOMING_CROWD_CALL, false, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE);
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
        void onActivate();
    }
}
