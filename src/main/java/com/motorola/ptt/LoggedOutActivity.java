/*
 * Shows one alert dialog chosen by an integer in the launching intent, and ends the activity when
 * that dialog closes. onCreate copies the title, message and type extras into fields and calls
 * showDialog, which makes the framework call onCreateDialog. Each case builds a dialog whose
 * buttons start other activities or write default shared preferences. Every dialog built there
 * gets this activity as its dismiss listener, so closing it by any route calls finish. A
 * preference listener, registered in onCreate and unregistered in onDestroy, also finishes the
 * activity when the headset-plugged flag becomes false.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.authenticator.LoginFragment;
import com.motorola.ptt.dialogs.ui.ThemeDialogButton;
import com.motorola.ptt.settings.ui.ChangePasswordActivity;
import com.motorola.ptt.settings.ui.OneTouchSettingsActivity;
import com.motorola.ptt.settings.ui.SettingsActivity;
import com.motorola.ptt.subscription.HowToSubscribeActivity;
import com.motorola.ptt.util.AccountUtils;

public class LoggedOutActivity extends BaseActivity implements DialogInterface.OnDismissListener
{
    /**
     * Intent extra keys read in onCreate. DLG_TYPE carries one of the ID_ constants below; title
     * and message are strings used by most, but not all, dialog cases.
     */
    public static final String DLG_TYPE = "dlg_type";
    public static final String DLG_TITLE = "dlg_title";
    public static final String DLG_MESSAGE = "dlg_message";

    /**
     * Used when the intent has no type extra. No case in onCreateDialog matches it, so nothing is
     * built. onDestroy's greater-than test depends on every real id being zero or above.
     */
    public static final int ID_NO_DIALOG = -1;
    public static final int ID_LOGGED_OUT_DIALOG = 0;
    public static final int ID_NOT_AUTHORIZED_DIALOG = 1;
    public static final int ID_SIM_BLOCKED_DIALOG = 2;
    public static final int ID_DIG_BLOCKED_DIALOG = 3;
    public static final int ID_CHANGE_PASSWORD_DIALOG = 4;
    public static final int ID_SUBSCRIPTION_EXPIRED_DIALOG = 5;
    public static final int ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG = 6;
    public static final int ID_LOGIN_TIMEOUT_FAILURE = 7;
    public static final int ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG = 8;
    public static final int ID_SUBSCRIPTION_PENDING_DIALOG = 9;
    public static final int ID_HEADSET_SHORTCUT_DIALOG = 10;
    public static final int ID_ACCOUNT_REMOVED = 11;
    public static final int ID_BILLING_ISSUE = 12;

    /**
     * Start as empty strings so setTitle and setMessage still get a string when the launching
     * intent leaves these extras out.
     */
    private String mTitle = "";
    private String mMessage = "";

    /**
     * Remembered so onDestroy can remove the managed dialog that showDialog created for this id.
     */
    private int mDialogId = ID_NO_DIALOG;

    /**
     * Kept in a field because default SharedPreferences does not hold strong references to its
     * listeners. An anonymous listener passed inline could be collected and stop firing. It
     * applies whichever dialog type is showing, not only the headset one.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
                {
                    // Any other key is ignored, including the keys this activity writes itself.
                    if ("preference_headset_is_plugged".equals(key))
                    {
                        final boolean headsetIsPlugged = sharedPreferences.getBoolean(
                                "preference_headset_is_plugged"
                                , false);
                        // A removed key also calls back with this key; getBoolean then returns the
                        // false default, so removal closes the activity the same way an unplug
                        // does.
                        if (!headsetIsPlugged)
                        {
                            finish();
                        }
                    }

                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before the dialog is shown, so an unplug while it is on screen closes it.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        // Turns off the entry animation. finish does the same for the exit, so only the dialog
        // appears to come and go.
        overridePendingTransition(0, 0);

        Intent intent = getIntent();

        // The hasExtra checks keep the empty defaults when an extra is absent.
        if (intent.hasExtra(DLG_TITLE))
        {
            mTitle = intent.getStringExtra(DLG_TITLE);
        }

        if (intent.hasExtra(DLG_MESSAGE))
        {
            mMessage = intent.getStringExtra(DLG_MESSAGE);
        }

        // A missing type gives ID_NO_DIALOG, for which no dialog is built.
        mDialogId = intent.getIntExtra(DLG_TYPE, ID_NO_DIALOG);
        // Uses the activity's managed-dialog mechanism: the first call for an id goes through
        // onCreateDialog, and the result is kept under that id.
        showDialog(mDialogId);
    }

    /**
     * Fires however the dialog closes: a button, the back key, or a touch outside where that is
     * allowed. The isFinishing test skips a second finish when one has already run, as in the
     * headset buttons or the preference listener.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (!isFinishing())
        {
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Only a real id, which is zero or above, has a managed dialog to remove. Resetting the
        // field makes a repeated call a no-op.
        if (mDialogId > ID_NO_DIALOG)
        {
            removeDialog(mDialogId);
            mDialogId = ID_NO_DIALOG;
        }
        // Matches the registration in onCreate, so the listener does not outlive the activity.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
    }

    /**
     * Every way out goes through here: onDismiss, the preference listener and the headset buttons.
     * So the exit animation is always suppressed.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Returns null for any id without a case, ID_NO_DIALOG included; no dismiss listener is
     * attached then. Most cases use mTitle and mMessage. The subscription pending, account removed
     * and billing issue cases use fixed resources instead.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {

        AlertDialog dialog = null;

        switch (id)
        {
            case ID_LOGGED_OUT_DIALOG:
            {
                // Logged out dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The dialog then closes and onDismiss finishes this activity,
                                // leaving settings on top.
                                Intent intent = new Intent(LoggedOutActivity.this, SettingsActivity.class);
                                startActivity(intent);
                            }
                        }
                );

                dialog = builder.create();
                break;
            }

            case ID_NOT_AUTHORIZED_DIALOG:
            {

                // Not authorized dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // With a current account, records a wrong-credential login attempt
                                // and passes the account name and true to getAutoLoginIntent.
                                // Without one, it passes null and false.
                                Account activeAccount = AccountHelper
                                        .getCurrentAccount(MainApp.getInstance());

                                if (activeAccount != null)
                                {
                                    MainApp.getInstance().saveLoginAttemptState(LoginFragment.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL);
                                }

                                final String defaultAccount = activeAccount != null ? activeAccount.name : null;

                                // Invoke login dialog
                                Intent authIntent = NdmAccount.getAutoLoginIntent(defaultAccount,
                                        "com.motorola.ptt",
                                        activeAccount != null);
                                authIntent.putExtra("EXTRA_AUTO_LOGIN", false);
                                startActivity(authIntent);

                            }
                        }
                );

                // Not cancelable, so the back key cannot close it and the user has to press OK and
                // go to the login flow.
                builder.setCancelable(false);
                dialog = builder.create();

                break;
            }

            case ID_SIM_BLOCKED_DIALOG:
            {

                // Final so the click listener below can use it.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Only the OK button clears this flag. The dialog stays
                                // cancelable, so closing it with back leaves the flag as it was.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("show_blocked_sim_dialog", false);
                                editor.apply();
                            }
                        }
                );

                dialog = builder.create();

                break;
            }

            // Both ids share one plain dialog. The null listener means OK only closes it, and
            // onDismiss then finishes the activity.
            case ID_DIG_BLOCKED_DIALOG:
            case ID_SUBSCRIPTION_LOGIN_ERROR_DIALOG:
            {

                // DIG blocked or subscription login error dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label, null);
                dialog = builder.create();

                break;
            }

            case ID_CHANGE_PASSWORD_DIALOG:
            {

                // Change password dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                // A null listener, so Not now only closes the dialog.
                builder.setNegativeButton(R.string.not_now_label, null);
                builder.setPositiveButton(R.string.yes_label,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                changePassword();
                            }
                        }
                );

                dialog = builder.create();
                // With cancel and outside touch both off, the user must pick one of the two
                // buttons.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                // Written when the dialog is built, before any button is pressed, so it is true
                // whichever answer the user gives.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(
                        "preference_change_password_dialog",
                        true);
                editor.apply();

                break;
            }

            case LoggedOutActivity.ID_SUBSCRIPTION_EXPIRED_DIALOG:
            {

                // Subscription Expired dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                builder.setPositiveButton(R.string.ok_label,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Runs in order: remove the account, update the migration status
                                // if migration applies, clear local user data, then open the
                                // welcome screen. The dialog cannot be cancelled, so OK is the
                                // only way out.
                                AccountHelper.removeAccount(LoggedOutActivity.this);

                                if (MainApp.isMigrationConsidered())
                                {
                                    MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP);
                                }

                                AccountHelper.clearLocalUserData(LoggedOutActivity.this);

                                Intent welcomeIntent = new Intent(LoggedOutActivity.this, WelcomeActivity.class);
                                startActivity(welcomeIntent);
                            }
                        }
                );

                dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                break;
            }

            case LoggedOutActivity.ID_LOGIN_TIMEOUT_FAILURE:
            case LoggedOutActivity.ID_LOGIN_CONNECTIVITY_ISSUE_DIALOG:
            {
                // Login timeout failure or connectivity issue
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(mTitle);
                builder.setMessage(mMessage);
                // Only an OK button that closes the dialog. Cancel and outside touch are off, so
                // the user has to acknowledge it.
                builder.setPositiveButton(R.string.ok_label, null);
                dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                break;
            }

            case LoggedOutActivity.ID_SUBSCRIPTION_PENDING_DIALOG:
            {
                // Subscription pending dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Ignores the title and message extras; the message comes from AccountUtils for
                // this context.
                builder.setTitle(R.string.suspended_account_error_title);
                builder.setMessage(AccountUtils.getAccountErrorMessage(this));
                builder.setNegativeButton(R.string.dismiss_label, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismiss logs only the analytics event. Both buttons close the dialog,
                        // and onDismiss then finishes the activity.
                        AnalyticsWrapper.logSubscriptionPendingAction(
                                AnalyticsWrapper.SubscriptionPendingAction.DIALOG_DISMISS);
                    }
                });
                builder.setPositiveButton(R.string.how_label, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AnalyticsWrapper.logSubscriptionPendingAction(
                                AnalyticsWrapper.SubscriptionPendingAction.DIALOG_HOW);
                        startActivity(new Intent(LoggedOutActivity.this, HowToSubscribeActivity.class));
                    }
                });
                dialog = builder.create();
                break;
            }

            case LoggedOutActivity.ID_HEADSET_SHORTCUT_DIALOG:
            {
                // A custom layout with its own buttons replaces the AlertDialog buttons. It is
                // inflated with no parent because the dialog adds it as its view.
                View v = LayoutInflater.from(this).inflate(R.layout.dialog_headset_shortcut, null);
                ThemeDialogButton buttonDismiss = (ThemeDialogButton)v.findViewById(R.id.button_dismiss);

                ThemeDialogButton buttonConfigure = (ThemeDialogButton)v.findViewById(R.id.button_configure);
                TextView  dialogDescription = (TextView)v.findViewById(R.id.textview_one_touch_shortcut_description);

                final Intent buttonShortcutIntent = new Intent(this, OneTouchSettingsActivity.class);

                final CheckBox checkBoxNeverShowAgain = (CheckBox)v.findViewById(R.id.checkbox_never_show_again);

                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(this);

                // The app name is filled into the description's format string.
                String headsetDialogText =
                        getString(R.string.shortcut_dialog_description, getString(R.string.app_name));

                dialogDescription.setText(headsetDialogText);


                buttonDismiss.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The stored value is the inverse of the checkbox. Ticking never show
                        // again stores false, and leaving it clear stores true.
                        boolean isChecked = !checkBoxNeverShowAgain.isChecked();
                        prefs
                                .edit()
                                .putBoolean(
                                        "preference_show_shortcut_dialog",
                                        isChecked)
                                .apply();
                        // Finishes directly, because these custom buttons do not close the dialog
                        // themselves.
                        finish();
                    }
                });

                buttonConfigure.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        boolean isChecked = !checkBoxNeverShowAgain.isChecked();
                        prefs
                                .edit()
                                .putBoolean(
                                        "preference_show_shortcut_dialog",
                                        isChecked)
                                .apply();
                        buttonShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(buttonShortcutIntent);
                        finish();
                    }
                });

                // The dialog is created empty and gets the inflated view afterwards.
                dialog = new AlertDialog.Builder(this).create();
                dialog.setView(v);
                // Unlike the other cases, this one shows the dialog inside onCreateDialog, before
                // the dismiss listener below is attached.
                dialog.show();
                break;
            }
            case ID_ACCOUNT_REMOVED:
            case ID_BILLING_ISSUE:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.carrier_account_removed_title);
                // Both ids share the title; the message is picked by id.
                builder.setMessage(id == ID_ACCOUNT_REMOVED ? R.string.carrier_account_removed_message :
                        R.string.account_billing_issue_message);
                // The explicit dismiss leads to onDismiss, which finishes the activity.
                builder.setNegativeButton(R.string.dismiss_label, (di, i) -> di.dismiss());
                builder.setPositiveButton(R.string.how_label,
                        (di, i) -> startActivity(new Intent(this, HowToSubscribeActivity.class)));
                dialog = builder.create();
                break;
            }
        }
        // Null only when the id matched no case.
        if (dialog != null)
        {
            dialog.setOnDismissListener(this);
        }

        return dialog;
    }

    /**
     * Started from the Yes button of the change password dialog; that dialog then closes and this
     * activity finishes.
     */
    private void changePassword()
    {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        intent.putExtra("newAccount", true);
        startActivity(intent);
    }

    /**
     * MainApp.handleKey sees each key first, and default handling runs only when it returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return MainApp.handleKey(this, keyCode, event)
                || super.onKeyDown(keyCode, event);
    }
}
