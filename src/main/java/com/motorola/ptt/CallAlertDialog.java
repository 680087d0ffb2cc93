/*
 * Builds a confirmation dialog that names the contact for the address, or shows the address itself
 * when the lookup yields nothing. When the user confirms, it sends the call alert through the main
 * service binder.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.util.ContactUtils;

/**
 * Asks the user to confirm a call alert to the given address; on confirmation the alert is sent
 * through the main service (MainServiceBinder.dialCallAlert). Shown by
 * PttUtils.showCallAlertDialog.
 */
public class CallAlertDialog extends AlertDialog {

    public CallAlertDialog(Context context, final String address) {
        super(context);
        String name = ContactUtils.getContactName(context, address);
        setTitle(R.string.alert_label);
        setMessage(context.getString(R.string.call_alert_confirmation,
                TextUtils.isEmpty(name) ? address : name));
        setButton(BUTTON_POSITIVE, context.getString(R.string.call_alert_send),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The binder is null while the service is not bound; the tap then sends
                        // nothing, though the button still closes the dialog.
                        MainService.MainServiceBinder binder = MainApp.getInstance().getMainServiceBinder();
                        if (binder != null) {
                            binder.dialCallAlert(address);
                        }
                    }
                });
        // With a null listener, Cancel only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel_label),
                (DialogInterface.OnClickListener) null);
    }
}
