package com.motorola.ptt.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.motorola.ptt.R;

/** Opens the user's e-mail or SMS app with an invitation to the service ready to send. */
public final class InvitationUtils {

    private InvitationUtils() {
    }

    public static void openEmailApp(Context context, String subject, String text) {
        // ACTION_SENDTO with a bare "mailto:" offers only e-mail apps, and leaves the recipient
        // for the user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent);
    }

    /** The SMS app with the text and no recipient, for the user to pick one. */
    public static void openSmsApp(Context context, String text) {
        openSmsApp(context, null, text);
    }

    public static void openSmsApp(Context context, String number, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + (number == null ? "" : Uri.encode(number))));
        intent.putExtra("sms_body", text);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as the application, throws
        // without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.invitation_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
