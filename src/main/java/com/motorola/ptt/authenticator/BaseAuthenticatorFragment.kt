package com.motorola.ptt.authenticator

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.motorola.ptt.DialogActivity
import com.motorola.ptt.LoggedOutActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.compat.SupportAccountAuthenticatorFragment
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.HowToSubscribeActivity
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import com.motorola.ptt.util.NetworkUtils
import java.util.Locale

/**
 * Base of the login and sign-up screens hosted by AuthenticatorActivity: the network check before
 * a request, the request timeout (message 200 of handlerTimeout), the answers of the sign-up
 * server and the alerts the screens show.
 */
open class BaseAuthenticatorFragment : SupportAccountAuthenticatorFragment() {

    /**
     * Message 200 ends a request that got no answer in time, or an activation that failed: the
     * progress dialog closes and the user is told to try again.
     */
    val handlerTimeout: Handler = object : Handler(Looper.getMainLooper()) {
        // Bound to the main looper, so the dialogs below are shown on the UI thread whichever
        // thread posted the message.
        override fun handleMessage(msg: Message) {
            if (msg.what == REQUEST_TIMEOUT) {
                OLog.w(TAG, "Request timed out")
                (activity as? AuthenticatorActivity)?.dismissProgressDialog()
                showTimeoutDialog()
            }
        }
    }

    /** The language the server writes its messages and codes in. */
    val languageCode: String
        get() = Locale.getDefault().language

    override fun onDestroy() {
        // Drops a pending timeout so it cannot fire after this screen is gone and report a failure
        // for a finished flow.
        handlerTimeout.removeMessages(REQUEST_TIMEOUT)
        super.onDestroy()
    }

    /**
     * True when a request can go out: a network is connected and, with the Wi-Fi only setting
     * on, it is Wi-Fi. Otherwise the no-connection dialog is shown.
     */
    fun checkWifiSettings(): Boolean {
        // A detached fragment reports no connection and shows no dialog.
        val ctx = context ?: return false
        val wifiOnly = PreferenceManager.getDefaultSharedPreferences(ctx)
            .getBoolean("preferences_wifi_only", false)
        // With Wi-Fi only on, a connected mobile network still counts as unavailable. With the
        // setting off, any connected network will do.
        val connected = NetworkUtils.isNetworkConnected(ctx) &&
            (!wifiOnly || NetworkUtils.getActiveNetworkType(ctx) == ConnectivityManager.TYPE_WIFI)
        if (!connected) {
            startActivity(DialogActivity.showNetworkUnavailableDialog(ctx))
        }
        return connected
    }

    /**
     * True when the sign-up server accepted the step; otherwise the user is told why.
     */
    fun processResponseCode(response: SimplifiedLoginRetrieval.SimplifiedLoginResult?): Boolean {
        // Null means no parsed answer came back, so the user is asked to try again.
        if (response == null) {
            showAlert(getString(R.string.simp_login_try_again), null)
            return false
        }
        if (response.isSuccess()) {
            return true
        }
        OLog.w(TAG, "Sign-up step refused: ${response.errorCode}")
        // Codes are matched exactly and shown in local wording. For any other code, the server's
        // own errorDetail is used, or the generic text when that is null.
        val message = when (response.errorCode) {
            "CHALLENGE_CODE_INVALID" -> getString(R.string.simp_login_challenge_wrong)
            "PASSWORD_INVALID" -> getString(R.string.simp_login_password_wrong_length_char)
            "USER_NOT_FOUND" -> getString(R.string.simp_login_user_not_found)
            "USER_ALREADY_EXISTS" -> getString(R.string.simp_login_user_exists)
            else -> response.errorDetail ?: getString(R.string.simp_login_try_again)
        }
        showAlert(message, null)
        return false
    }

    fun showAlert(message: String, title: String?) {
        // Detached fragment: the alert is silently skipped.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok_label, null)
            .show()
    }

    /**
     * The login timeout dialog of LoggedOutActivity.
     */
    fun showTimeoutDialog() {
        val ctx = context ?: return
        val intent = Intent(ctx, LoggedOutActivity::class.java)
        intent.putExtra(LoggedOutActivity.DLG_TYPE, LoggedOutActivity.ID_LOGIN_TIMEOUT_FAILURE)
        intent.putExtra(LoggedOutActivity.DLG_TITLE, getString(R.string.login_activity_timeout_title))
        intent.putExtra(LoggedOutActivity.DLG_MESSAGE, getString(R.string.login_activity_timeout))
        startActivity(intent)
    }

    /**
     * The subscription is not active yet: the server's message, and how to subscribe.
     */
    fun showAccountSuspendedDialog(errorDetail: String) {
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle(R.string.suspended_account_error_title)
            .setMessage(errorDetail)
            .setNegativeButton(R.string.dismiss_label, null)
            .setPositiveButton(R.string.how_label) { _, _ ->
                startActivity(Intent(ctx, HowToSubscribeActivity::class.java))
            }
            .show()
    }

    /**
     * Opens the account creation page in the browser; an address without a scheme gets https.
     */
    fun openCreateAccountUrl() {
        val createAccountUrl = MainApp.getCreateAccountUrl()
        val url = when {
            URLUtil.isValidUrl(createAccountUrl) -> createAccountUrl
            !createAccountUrl.contains(HTTP_PREFIX) &&
                URLUtil.isValidUrl("$HTTPS_PREFIX$createAccountUrl") -> "$HTTPS_PREFIX$createAccountUrl"
            else -> {
                OLog.w(TAG, "URL provided is not a valid URL: $createAccountUrl")
                return
            }
        }
        try {
            // Without an app to view the address, the launch fails; it is logged instead of
            // crashing the login screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            OLog.e(TAG, "Couldn't open URL: $url \n Error: $e")
        }
    }

    fun hideInputMethod() {
        val ctx = context ?: return
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * White status and navigation bars with dark icons, as on the login screens.
     */
    fun resetStatusAndNavigationBarColor() {
        val ctx = context ?: return
        val window = activity?.window ?: return
        // Below API 26 the bars are left unchanged, since light navigation bar icons need that
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The translucent flag must be cleared and bar backgrounds enabled, or the colours set
            // below are not drawn.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            window.navigationBarColor = ContextCompat.getColor(ctx, R.color.WHITE)
            window.statusBarColor = ContextCompat.getColor(ctx, R.color.WHITE)
        }
    }

    companion object {
        private const val TAG = "BaseAuthenticatorFragment"
        /**
         * The only message handlerTimeout acts on; subclasses post it, delayed, when a request
         * starts.
         */
        const val REQUEST_TIMEOUT = 200
        private const val HTTPS_PREFIX = "https://"
        private const val HTTP_PREFIX = "http://"
    }
}
