/*
 * Home-screen widget that switches the dispatch account on and off and shows one of three layouts:
 * off, waiting or on. Each tap sends SWITCHWIDGET_ACTION_CLICK back to this provider. If the
 * account, login state and permissions allow it, an off widget enables the account, shows the
 * waiting layout, queues a 30-second timeout and registers mHandler for dispatch state changes; an
 * on widget disables the account. Whichever comes first, the timeout or a state change,
 * unregisters the handler and settles the status. A status-change broadcast or an update re-reads
 * the state from the IP dispatch.
 */
package com.motorola.ptt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.authenticator.LoginFragment;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.permission.PermissionManager;

public final class SwitchWidget extends AppWidgetProvider {

    public static final String TAG = "SwitchWidget";

    public static final int STATUS_OFF = 0;

    public static final int STATUS_ON = 1;

    public static final int STATUS_WAIT = 2;

    public static final String SWITCHWIDGET_ACTION_CLICK =
        "com.motorola.ptt.ACTION_SWITCHWIDGET_CLICK";

    public static final String SWITCHWIDGET_ACTION_STATUSCHANGE =
        "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE";

    /**
     * Message codes handled by mHandler.
     */
    private static final int LOGIN_TIMEOUT = 100;

    private static final int SERVICE_STATE_CHANGED = 101;

    /**
     * Static, because the system creates a new provider instance for each broadcast. mHandler and
     * its pending messages belong only to the instance that called setEnabled.
     */
    private static int mStatus = STATUS_OFF;

    /**
     * Either message ends the wait: the handler unregisters itself and, if the status is still
     * WAIT, falls back to OFF before the message is handled.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainApp mainApp = MainApp.getInstance();
            Dispatch ipDispatch = mainApp.getIpDispatch();
            if (ipDispatch != null) {
                ipDispatch.unregisterForDispatchServiceStateChanged(this);
            }

            if (mStatus == STATUS_WAIT) {
                mStatus = STATUS_OFF;
                updateWidget(MainApp.getInstance());
            }
            // Example: with no state change within 30 seconds, LOGIN_TIMEOUT shows a toast and
            // disables the account. A state change cancels the timeout and sets ON only when the
            // state is 0.
            switch (msg.what) {
                case LOGIN_TIMEOUT:
                    Toast.makeText(MainApp.getInstance(),
                        R.string.switch_widget_timeout_info,
                        Toast.LENGTH_SHORT).show();
                    setDisabled(MainApp.getInstance());
                    break;
                case SERVICE_STATE_CHANGED:
                    removeMessages(LOGIN_TIMEOUT);
                    AsyncResult ar = (AsyncResult)msg.obj;
                    // With no result, the status stays at the value set above, which is OFF if the
                    // widget was waiting.
                    if (ar == null) {
                        return;
                    }
                    DispatchServiceState dispatchServiceState =
                                (DispatchServiceState)ar.result;
                    int dispatchTechnology =
                            dispatchServiceState.getDispatchTechnology();
                    boolean forceOutgoingCalls =
                            MainApp.getInstance()
                                    .shouldForceOutgoingOmicronCalls();
                    mStatus = dispatchServiceState.getState() == 0
                            ? STATUS_ON
                            : STATUS_OFF;
                    updateWidget(MainApp.getInstance());
                    // The wrong-password toast appears only with state 1 and reason 1, and with
                    // technology 5 when outgoing calls are forced or technology 3 when they are
                    // not. For example, no forcing, technology 3, state 1 and reason 1 shows it,
                    // while technology 5 in that case does not.
                    boolean isPasswordOnlyTech =
                            (forceOutgoingCalls
                                    && dispatchTechnology == 5)
                                    || (!forceOutgoingCalls
                                            && dispatchTechnology == 3);
                    boolean isLoginFailState =
                            dispatchServiceState.getState() == 1;
                    boolean causeIsInvalidCredentials =
                            dispatchServiceState.getOutOfServiceReason() == 1;
                    if (isPasswordOnlyTech && isLoginFailState
                            && causeIsInvalidCredentials) {
                        Toast.makeText(
                                MainApp.getInstance(),
                                R.string.login_activity_loginfail_text_pwonly,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
        int[] appWidgetIds) {
        OLog.v(TAG, "onUpdate");
        mStatus = getMainServiceStatus();
        updateWidget(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as updates to onUpdate;
        // the two custom actions are handled below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(SWITCHWIDGET_ACTION_CLICK)) {
            OLog.v(TAG, "onReceive.Click");

            // Any of these conditions opens MainActivity instead of switching. NEW_TASK is needed
            // because a receiver context is not an activity.
            boolean widgetActionNotAllowed = NdmAccount.getCurrentNdmAccount() == null
                    || hasWrongCredential(context)
                    || !PermissionManager.hasMandatoryPermissions(context);

            if (widgetActionNotAllowed) {
                Intent startIntent = new Intent(context, MainActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
                return;
            }
            switch (mStatus) {
                case STATUS_OFF:
                    setEnabled(context);
                    break;
                // Taps while waiting change nothing, but they are still logged to analytics below.
                case STATUS_WAIT:
                    break;
                case STATUS_ON:
                    setDisabled(context);
                    break;
                default:
                    break;

            }
            AnalyticsWrapper.logWidgetPressed();
        } else if (action.equals(SWITCHWIDGET_ACTION_STATUSCHANGE)) {
            OLog.v(TAG, "onReceive.change");
            mStatus = getMainServiceStatus();
            updateWidget(context);
        }
    }
    private void setEnabled(final Context context) {
        NdmAccount.setNdmEnabled(true);
        mStatus = STATUS_WAIT;
        updateWidget(context);
        // The timeout is queued before registration, so with a null dispatch the widget still
        // returns to OFF after 30 seconds, and the timeout also disables the account.
        mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 30000);
        MainApp mainApp = MainApp.getInstance();
        Dispatch ipDispatch = mainApp.getIpDispatch();
        if (ipDispatch != null) {
            ipDispatch.registerForDispatchServiceStateChanged(
                    mHandler, SERVICE_STATE_CHANGED, null);
        }
    }

    @Override
    public void onEnabled(Context context) {
        AnalyticsWrapper.logWidgetUsed();
    }

    private void setDisabled(final Context context) {
        NdmAccount.setNdmEnabled(false);
        mStatus = STATUS_OFF;
        updateWidget(context);
    }

    private boolean hasWrongCredential(Context context) {
        SharedPreferences preference =
                PreferenceManager.getDefaultSharedPreferences(context);
        int loginStatus =
                preference.getInt("preference_login_attempt_status", LoginFragment.LOGIN_ATTEMPT_STATE_SUCCESS);

        return loginStatus == LoginFragment.LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL;
    }

    private int getMainServiceStatus() {
        // Stays OFF when there is no IP dispatch; a state of 0 is the only value that gives ON.
        int serviceStatus = STATUS_OFF;
        MainApp mainApp = MainApp.getInstance();
        Dispatch ipDispatch = mainApp.getIpDispatch();

        if (ipDispatch != null) {
            DispatchServiceState dispatchServiceState = ipDispatch
                    .getDispatchServiceState();
            serviceStatus = (dispatchServiceState.getState() == 0) ?
                            STATUS_ON : STATUS_OFF;
        }

        return serviceStatus;
    }

    private void updateWidget(final Context context) {
        OLog.v(TAG, "updateWidget");
        // Any status outside the three known values keeps the waiting layout.
        int layoutId = R.layout.switch_widget_layout_wait;
        switch (mStatus) {
            case STATUS_OFF:
                layoutId = R.layout.switch_widget_layout_off;
                break;
            case STATUS_WAIT:
                layoutId = R.layout.switch_widget_layout_wait;
                break;
            case STATUS_ON:
                layoutId = R.layout.switch_widget_layout_on;
                break;
            default:
                break;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        // The intent names this class, so the tap comes back to onReceive. Request code 0 and no
        // flags mean every widget shares one PendingIntent.
        Intent intent = new Intent(SWITCHWIDGET_ACTION_CLICK);
        intent.setClass(context, SwitchWidget.class);
        views.setOnClickPendingIntent(R.id.widgetly, PendingIntent.getBroadcast(
                context, 0, intent, 0));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName applies the same views to every placed instance of this
        // widget.
        manager.updateAppWidget(new ComponentName(context, getClass()), views);
    }
}
