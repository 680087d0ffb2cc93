/*
 * Tells a deactivated user the app is off and offers to activate it again. Activate sets the
 * account flag and notifies the host only when the mandatory permissions are already granted.
 * Cancel finishes the host activity. The host must implement OnActivationListener, which is
 * checked when the fragment attaches.
 */
package com.motorola.ptt.logout.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.permission.PermissionManager;

import java.util.Objects;

public class ActivationDialog extends DialogFragment {
    private OnActivationListener mListener;

    public interface OnActivationListener{
        void onActivated();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the callback fails right away with a message naming
            // the context, instead of failing later on click.
            mListener = (OnActivationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnActivationListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.deactivated_dialog_title,getString(R.string.app_name)));
        builder.setMessage(getString(R.string.deactivated_dialog_message,getString(R.string.app_name)));
        builder.setPositiveButton(R.string.activate,new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Without the permissions the flag stays unchanged and the host is not notified.
                if(PermissionManager.hasMandatoryPermissions(getActivity(), 100)) {
                    NdmAccount.setNdmEnabled(true);
                    if (mListener != null)
                        mListener.onActivated();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // The activity can be null if the fragment has already detached.
                if(getActivity() != null)
                    getActivity().finish();
            }
        });
        return builder.create();
    }

}
