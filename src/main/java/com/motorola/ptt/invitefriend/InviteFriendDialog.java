/*
 * Shows a non-cancelable "operation not allowed" alert whose message is a string resource passed
 * in through the fragment arguments. When the invite-friends feature is on and the caller allows
 * it, the alert offers a send-invite button. That button opens a second chooser between email and
 * messaging, and each choice logs an analytics event and hands one prepared invitation text to
 * InvitationUtils. Instances should come from newInstance, because onCreateDialog requires the
 * arguments to be present.
 */
package com.motorola.ptt.invitefriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.util.InvitationUtils;

import java.util.Objects;

public final class InviteFriendDialog extends DialogFragment {
    private static final String TAG = "InviteFriendDialog";
    private static final String MESSAGE_ID = "message_id";
    private static final String SHOW_INVITE_BUTTON = "show_invite_button";

    /**
     * Shortcut that keeps the invite button allowed.
     */
    public static InviteFriendDialog newInstance(int messageId) {
        return newInstance(messageId, true);
    }

    /**
     * Values go into the argument Bundle rather than fields, so they survive when the framework
     * re-creates the fragment through its no-argument constructor.
     */
    public static InviteFriendDialog newInstance(int messageId, boolean showInviteButton) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_ID, messageId);
        args.putBoolean(SHOW_INVITE_BUTTON, showInviteButton);
        InviteFriendDialog fragment = new InviteFriendDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                .setTitle(R.string.operation_not_allowed)
                .setMessage(Objects.requireNonNull(getArguments()).getInt(MESSAGE_ID)).setCancelable(false);

        // Only an OK button is shown when the feature is off or the caller turned the button off;
        // a missing flag defaults to showing it.
        if (!MainApp.isInviteFriendsFeatureOn() || !(getArguments().getBoolean(SHOW_INVITE_BUTTON, true))) {
            builder.setPositiveButton(R.string.ok_label, null);
        } else {
            builder.setNegativeButton(R.string.cancel_label, null).setPositiveButton(R.string.send_invite,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showInviteFriendsChoiceMode();
                        }
                    });
        }

        return builder.create();
    }

    private void showInviteFriendsChoiceMode() {
        Activity activity = getActivity();

        // The order of this array matters: the click handler treats index 0 as email and every
        // other index as messaging.
        final String[] inviteButtonSource = {
                getString(R.string.email),
                getString(R.string.messaging),
        };
        // The invitation text is built once from the download string and the dispatch id, and both
        // choices send the same text.
        final String data = getString(R.string.invitation, getString(R.string.omega_server_download),
                MainApp.getInstance().ipDispatch.getDispatchId());

        // The chooser is built on the host activity, which the click handler also uses to launch
        // email or SMS.
        new AlertDialog.Builder(Objects.requireNonNull(activity))
                .setTitle(R.string.invite_title)
                .setItems(inviteButtonSource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.Email);
                            InvitationUtils.openEmailApp(activity, activity.getString(R.string.invite_subject), data);
                        } else {
                            AnalyticsWrapper.logInviteFriend(EventSource.InviteSource.SMS);
                            InvitationUtils.openSmsApp(activity, data);
                        }
                    }
                }).show();
    }
}
