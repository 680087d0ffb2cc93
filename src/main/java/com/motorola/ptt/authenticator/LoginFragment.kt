/*
 * Runs the login screen of the push-to-talk authenticator: it stores account data, waits for the
 * dispatch service to report how the login ended, then returns the account to the caller and moves
 * on to setup. An attempt ends in onAuthenticationResult. That call comes from handler when a
 * service-state change or the LOGIN_TIMEOUT message arrives, or from a caller directly. The
 * handler is registered for state changes only between onResume and onPause.
 * onSharedPreferenceChangeListener is registered only between onViewCreated and onDestroyView. The
 * shared loginInProgress flag decides whether onDestroy removes a half-created account.
 */
package com.motorola.ptt.authenticator

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.accounts.OmegaAccountActivator
import com.motorola.ptt.authenticator.viewmodel.LoginViewModel
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.setup.view.SetupActivity
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval
import com.motorola.ptt.subscription.WebviewActivity
import com.motorola.ptt.tracklocation.TrackLocationDataService
import com.motorola.ptt.viewmodel.ProfileViewModel

import kotlin.text.Charsets

/**
 * Most methods are open and take their views, navigation actions and credentials as arguments,
 * while this class handles the outcome of an attempt and the move to setup.
 */
open class LoginFragment : BaseAuthenticatorFragment() {

    var viewModel: LoginViewModel? = null
    /**
     * Navigation action used by the preference listener once features are loaded, together with
     * currentNavigationView as the source; with no view set, the listener finishes the activity
     * without navigating.
     */
    var currentNavigationAction = 0
    var currentNavigationView: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered here and unregistered in onDestroyView, so feature-load changes reach only a
        // fragment that still has its view.
        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        pref.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        ipDispatch = MainApp.getInstance().ipDispatch

        // A stored status other than success means the previous attempt did not finish, so
        // leftover account data is cleared. With success stored, a disabled account closes the
        // screen instead. Example: status 1 with a current account clears its local data and keeps
        // the screen open.
        val loginAttemptStatus: Int =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("preference_login_attempt_status", LOGIN_ATTEMPT_STATE_SUCCESS)
        if (loginAttemptStatus != LOGIN_ATTEMPT_STATE_SUCCESS) {
            if (NdmAccount.getCurrentNdmAccount() != null) {
                AccountHelper.clearLocalUserData(context)
            }
        } else if (!NdmAccount.getNdmEnabled()) {
            val ctx: Context? = context
            ctx?.let {
                Toast.makeText(
                    it,
                    R.string.login_activity_loginfail_disabled,
                    Toast.LENGTH_SHORT,
                ).show()
            }
            finish()
        }
    }

    /**
     * Called on success: returns the account to the caller through the activity result, then
     * starts follow-up work: company name, restart timestamp, profile and features.
     */
    open fun finishLogin() {
        val intent: Intent = Intent()
        val password: String = currentPassword
        var authtokenType: String? = activity?.intent?.getStringExtra("authtokenType")
        if (authtokenType == null) {
            authtokenType = null
        }
        intent.putExtra("authAccount", currentUsername)
        intent.putExtra("accountType", AccountHelper.getAccountType(context))

        // The password goes back as the auth token only when the requested token type is exactly
        // "com.motorola.ptt"; any other type, or none, gives a result with just the account name
        // and type.
        if (authtokenType != null && "com.motorola.ptt" == authtokenType) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, password)
        }
        // resultBundle holds the same extras as the intent given to setResult.
        resultBundle = intent.extras
        val activity = this.activity as? Activity
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.let {
            val locationService = TrackLocationDataService(it.application)
            locationService.requestCompanyName()
        }

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        val currentTimestamp = System.currentTimeMillis().toLong()
        // Records the moment of this login as the last restart time.
        editor.putLong("preference_last_restart_timestamp", currentTimestamp).apply()

        // After this block service_enabled is false whatever it held before; the write is skipped
        // only when it is already false.
        val serviceEnabled: Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "service_enabled",
                true,
            )
        if (serviceEnabled) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                "service_enabled",
                false,
            ).apply()
        }

        // Features are fetched only once the profile result is delivered; the observer is attached
        // before getMyProfile(true) asks for the profile.
        val profileViewModel =
            ViewModelProvider(this).get(ProfileViewModel::class.java)
        profileViewModel.getMyProfileResult().observe(this) { _ ->
            val app = activity?.application
            app?.let {
                val repository = FeatureRepository(it)
                repository.getFeatures()
            }
        }
        profileViewModel.getMyProfile(true)
    }

    override fun onResume() {
        super.onResume()
        // Registration here is undone in onPause, so service-state messages arrive only while the
        // screen is resumed.
        val ipDispatch = ipDispatch
        if (ipDispatch != null) {
            ipDispatch.registerForDispatchServiceStateChanged(handler, SERVICE_STATE_CHANGED, null)
        }
        val context = context
        if (context != null) {
            val window = activity?.window
            // On API 26 and later, gives the status and navigation bars a white background with
            // light-bar flags; the colors only take effect once the translucent status flag is
            // cleared and the window draws the bar backgrounds.
            if (window != null && Build.VERSION.SDK_INT >= 26) {
                var systemUiVisibility: Int = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                if (Build.VERSION.SDK_INT >= 26) {
                    systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.getDecorView().setSystemUiVisibility(systemUiVisibility)
                window.setNavigationBarColor(ContextCompat.getColor(context, R.color.WHITE))
                window.setStatusBarColor(ContextCompat.getColor(context, R.color.WHITE))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val ipDispatch = ipDispatch
        if (ipDispatch != null) {
            ipDispatch.unregisterForDispatchServiceStateChanged(handler)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val listener = onSharedPreferenceChangeListener
        pref.unregisterOnSharedPreferenceChangeListener(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters here as well as in onPause.
        val ipDispatch = ipDispatch
        if (ipDispatch != null) {
            ipDispatch.unregisterForDispatchServiceStateChanged(handler)
        }

        // Dropping the queued timeout keeps it from calling onAuthenticationResult after the
        // fragment is gone.
        handler.removeMessages(LOGIN_TIMEOUT)

        // A flag still set means no result arrived. The account made for this attempt is removed
        // and the app detached, the same cleanup as a failed attempt in onAuthenticationResult.
        if (loginInProgress) {
            loginInProgress = false
            val currentAccount = AccountHelper.getCurrentAccount(context)
            if (currentAccount != null) {
                // The removeAccount overload that takes an activity exists from API 22; older
                // versions use the form without one.
                if (Build.VERSION.SDK_INT < 22) {
                    val accountManager = AccountManager.get(context)
                    val looper = Looper.getMainLooper()
                    accountManager.removeAccount(currentAccount, null, Handler(looper))
                } else {
                    val accountManager2 = AccountManager.get(context)
                    val activity = this.activity
                    val activity2 = activity as? Activity
                    val looper = Looper.getMainLooper()
                    accountManager2.removeAccount(
                        currentAccount,
                        activity2,
                        null,
                        Handler(looper),
                    )
                }

                if (MainApp.isMigrationConsidered()) {
                    MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP)
                }
            }
            // Detach runs even when no current account was found.
            MainApp.getInstance().detach()
        }
    }

    /**
     * Ends a login attempt: clears loginInProgress and the queued timeout, branches on the state
     * code, then always passes the code to MainApp.saveLoginAttemptState. It needs an attached
     * AuthenticatorActivity whose application is MainApp, since the casts throw otherwise.
     */
    open fun onAuthenticationResult(result: Int) {
        OLog.v(
            "LoginFragment",
            "onAuthenticationResult, result = $result",
        )
        loginInProgress = false
        // Read before the timeout is removed: true when no LOGIN_TIMEOUT is still queued. Example:
        // a result from the timeout message gives true and shows the timeout dialog. State 1 from
        // a service change while the timeout is queued gives false and no dialog.
        val timeoutTriggered: Boolean = !handler.hasMessages(LOGIN_TIMEOUT)
        handler.removeMessages(LOGIN_TIMEOUT)
        val app = activity?.application
        (app as MainApp).enableServiceEnabledListener(result == LOGIN_ATTEMPT_STATE_SUCCESS)

        val loginAttemptId = result
        when (loginAttemptId) {
            LOGIN_ATTEMPT_STATE_SUCCESS -> {
                finishLogin()
            }

            // Both failure states undo the attempt: the progress dialog is dismissed, the current
            // account removed, the app detached and the activator cleaned up.
            LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL, LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT -> {
                val activity = this.activity
                val authenticatorActivity = activity as AuthenticatorActivity
                authenticatorActivity.dismissProgressDialog()
                val currentAccount = AccountHelper.getCurrentAccount(this.context)
                if (currentAccount != null) {
                    val accountManager = AccountManager.get(this.context)
                    if (Build.VERSION.SDK_INT < 22) {
                        accountManager.removeAccount(
                            currentAccount,
                            null,
                            Handler(Looper.getMainLooper()),
                        )
                    } else {
                        accountManager.removeAccount(
                            currentAccount,
                            this.activity as Activity?,
                            null,
                            Handler(Looper.getMainLooper()),
                        )
                    }
                    if (MainApp.isMigrationConsidered()) {
                        MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_NEW_APP)
                    }
                }
                MainApp.getInstance().detach()

                if (result == LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT && timeoutTriggered) {
                    showTimeoutDialog()
                }

                MainApp.getInstance().mOmegaAccountActivator.cleanup()
            }
            LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE -> {
                // A connectivity issue only shows a dialog; the account is kept, and the state
                // code is still saved below.
                MainApp.showConnectivityErrorDialog(context)
            }
        }

        val application2 = activity?.application
        val mainApp = application2 as MainApp
        mainApp.saveLoginAttemptState(result)
    }

    /**
     * Toggles AccountOverrides.environment: staging becomes production, and production or default
     * becomes staging, each with a toast; any other value is only logged, and the result is always
     * false.
     */
    private fun changeServerEnvironmentShortcut(view: View?): Boolean {
        when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> {
                AccountOverrides.environment = AccountOverrides.Env.PRODUCTION
                val context: Context? = this.context
                context?.let {
                    Toast.makeText(it, "Changed to Production", Toast.LENGTH_SHORT).show()
                }
            }
            AccountOverrides.Env.PRODUCTION, AccountOverrides.Env.DEFAULT -> {
                AccountOverrides.environment = AccountOverrides.Env.STAGING
                val context: Context? = this.context
                context?.let {
                    Toast.makeText(it, "Changed to Staging", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                OLog.d("LoginFragment", "Unknown environment used")
            }
        }

        return false
    }

    open fun changeServerEnvironmentShortcut(logoImage: ImageView) {
    }

    /**
     * Creates an account only when none exists for username; an existing one is left untouched. If
     * creation fails the user gets a toast and the rest is skipped; below API 22 a new account
     * also has its subscriber id validated.
     */
    open fun checkAccount(username: String, password: String) {
        if (AccountHelper.getAccount(this.context, username) == null) {
            val newAccount = AccountHelper.newAccount(this.context, username, password)
            if (newAccount == null) {
                OLog.e("LoginFragment", "Failed to create new account.")
                val context: Context? = this.context
                context?.let {
                    Toast.makeText(it, R.string.fail_to_create_account, Toast.LENGTH_SHORT).show()
                }
                return
            }
            if (Build.VERSION.SDK_INT < 22) {
                AccountHelper.validateSubscriberId(this.context)
            }
        }
    }

    /**
     * Writes the credentials from the subscription login reply into the account record, and stores
     * the typed username with its encoded password as the NII account.
     */
    open fun setAccountHelper(
        status: SubscriptionLoginRetrieval.SubscriptionLoginResult,
        username: String,
        password: String,
    ) {
        // The account record is five fields joined by ';', with a trailing 0. For example, user
        // "a", password "b", BUID "c" and server "d" give "a;b;c;d;0". A password that contains
        // ';' is read back whole (NdmAccount); a ';' in another value would shift the fields.
        val accountObject: String =
            status.Username + ";" + status.Password + ";" + status.BUID + ";" + status.Server + ";0"

        // The password passed next to the record is the one the user typed, while the record
        // carries the values from status.
        AccountHelper.updateAccount(this.context, password, accountObject, null, null)
        // The NII value is the typed username, ';', and the UTF-8 password in Base64 with flags 0,
        // which keep the encoder's line terminator. Example: user "a" with password "b" gives
        // "a;Yg==" followed by that terminator.
        AccountHelper.setNIIAccount(
            this.context,
            username + ";" + Base64.encodeToString(password.toByteArray(Charsets.UTF_8), 0),
        )
    }

    /**
     * Same storage as the overload above, but the record is built from the given fields, and the
     * typed username is used for both the record and the NII value.
     */
    open fun setAccountHelper(username: String, password: String, buid: String, server: String) {
        val accountObject: String = "$username;$password;$buid;$server;0"

        AccountHelper.updateAccount(this.context, password, accountObject, null, null)
        AccountHelper.setNIIAccount(
            this.context,
            username + ";" + Base64.encodeToString(password.toByteArray(Charsets.UTF_8), 0),
        )
    }

    /**
     * Starts activation only when an activator exists; its completion reaches activationListener.
     */
    open fun checkOmegaAccountActivator() {
        val activator = MainApp.getInstance().mOmegaAccountActivator
        activator?.let {
            OLog.v("LoginFragment", "calling activate")
            it.activate(activationListener)
        }
    }

    /**
     * The provisioned flag saved on MainApp comes from sendAccountStatus, while the dispatch id
     * comes from status: its UFMI when status is provisioned, otherwise an empty string. handler
     * reads the saved flag to decide which dispatch technology counts.
     */
    open fun setDispatchId(
        sendAccountStatus: SubscriptionLoginRetrieval.SubscriptionLoginResult,
        status: SubscriptionLoginRetrieval.SubscriptionLoginResult,
    ) {
        MainApp.getInstance().setClientOmicronProvisioned(sendAccountStatus.omicronProvisioned)
        MainApp.getInstance().ipDispatch.setDispatchId(
            if (status.omicronProvisioned) {
                status.UFMI
            } else {
                ""
            },
        )
    }

    /**
     * Maps the server error code to a dialog; a missing or unlisted code falls back to the generic
     * login error dialog. numAttempts is only read here.
     */
    open fun handleAuthenticationError(
        action: Int? = null,
        arg: String? = null,
        username: String,
        status: SubscriptionLoginRetrieval.SubscriptionLoginResult,
    ) {
        val errorCode = status.errorCode
        errorCode?.let {
            when (it) {
                "CREDENTIAL_INVALID" -> {
                    // Example: with numAttempts 3 and both action and arg set, the forgot-password
                    // dialog appears. With numAttempts 2, or either argument null, the first
                    // invalid-credential alert is shown instead.
                    if (numAttempts >= 3 && action != null && arg != null) {
                        this.showForgotPasswordAlertDialog(action, arg, username)
                    } else {
                        showAlert(
                            this.getString(R.string.account_invalid_first_message),
                            getString(R.string.account_invalid_title),
                        )
                    }
                }

                "SERVICE_RESTRICTED" -> {
                    // API 22 and later get the contact-carrier message, older versions the
                    // verify-SIM message, each with the app name filled in.
                    showAlert(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            getString(
                                R.string.error_invalid_username_contact_carrier,
                                getString(R.string.app_name),
                            )
                        } else {
                            getString(
                                R.string.error_invalid_username_verify_sim_card_1,
                                getString(R.string.app_name),
                            )
                        },
                        getString(R.string.login_activity_invalid_account),
                    )
                }

                "CONTACT_CARRIER" -> {
                    // numAttempts 0 or 1 picks the verify message, and 2 or more picks the contact
                    // message.
                    val messageId = if (this.numAttempts < 2) {
                        R.string.login_activity_invalid_account_msg_verify
                    } else {
                        R.string.login_activity_invalid_account_msg_contact
                    }
                    val message: String = this.getString(messageId)
                    val title: String = this.getString(R.string.login_activity_invalid_account)
                    showAlert(message, title)
                }

                "ACCOUNT_SUSPENDED" -> {
                    val message: String = this.getString(R.string.suspended_account_error_message)
                    val title: String = this.getString(R.string.account_invalid_title)
                    showAlert(message, title)
                }

                "SUBSCRIPTION_PENDING" -> {
                    // Only this code passes the server's errorDetail on to its dialog.
                    val errorDetail: String = status.errorDetail
                    showAccountSuspendedDialog(errorDetail)
                }

                "PAYMENT_PENDING" -> {
                    val message: String = this.getString(R.string.account_billing_issue_message)
                    val title: String = this.getString(R.string.account_billing_issue_title)
                    showAlert(message, title)
                }

                else -> MainApp.showLoginErrorDialog(this.context)
            }
        } ?: run {
            MainApp.showLoginErrorDialog(this.context)
        }
    }

    /**
     * Nothing is shown without a context. In simple login mode the positive button navigates with
     * the username under paramName; otherwise it opens the password page in WebviewActivity.
     */
    private fun showForgotPasswordAlertDialog(navigationAction: Int, paramName: String, username: String) {
        this.context?.let { context ->
            AlertDialog.Builder(context).apply {
                setTitle(getString(R.string.account_invalid_title))
                setMessage(getString(R.string.account_invalid_third_message))
                setNegativeButton(R.string.cancel_label, null)
                setPositiveButton(R.string.set_password_label) { _, _ ->
                    if (MainApp.isSimpleLoginModeOn()) {
                        Navigation.createNavigateOnClickListener(
                            navigationAction,
                            bundleOf(paramName to username),
                        ).onClick(this@LoginFragment.getView())
                    } else {
                        val intent = Intent(context, WebviewActivity::class.java)
                        intent.putExtra("url-to-show", "https://store.example/users/password/new")
                        startActivity(intent)
                    }
                }
                create()
                show()
            }
        }
    }

    open fun handleSwitchButton(
        action: Int,
        view: Button,
    ) {
        // Clearing loginInProgress before navigating means onDestroy won't remove the account when
        // the user switches screens.
        view.setOnClickListener { _ ->
            loginInProgress = false
            val navigateAction = Navigation.createNavigateOnClickListener(action, null)
            navigateAction.onClick(view)
        }
    }

    open fun handleForgotPasswordClick(
        action: Int,
        arg: String,
        username: () -> String,
        view: TextView,
    ) {
        // username is a function, so its value is read when the view is clicked, not when the
        // listener is set.
        view.setOnClickListener { _ ->
            Navigation.createNavigateOnClickListener(
                action,
                bundleOf(arg to username()),
            ).onClick(view)
        }
    }

    /**
     * False when the get-started flag was never written.
     */
    fun isAfterWelcome(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("preferences_get_started_complete", false)
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and the
     * same instance must be passed to unregister. It acts only on changes to
     * "preference_features_loaded" while MainApp reports features loaded.
     */
    private val onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences?, key: String? ->
            if ("preference_features_loaded" == key) {
                val areLoaded: Boolean = MainApp.areFeaturesLoaded()
                if (areLoaded) {
                    try {
                        val activity = this.activity
                        val authenticatorActivity = activity as? AuthenticatorActivity
                        authenticatorActivity?.dismissProgressDialog()

                        // A context that isn't an Activity counts as not in multi-window mode, so
                        // the normal navigation path is taken.
                        var isInMultiWindowMode = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val ctx: Context? = this.context
                            val act = ctx as? Activity
                            isInMultiWindowMode = act != null && act.isInMultiWindowMode
                        }

                        if (!isInMultiWindowMode) {
                            // Passes is_after_login=true to the destination of
                            // currentNavigationAction.
                            val currentNavigationView: View? = this.currentNavigationView
                            currentNavigationView?.let {
                                Navigation.createNavigateOnClickListener(
                                    currentNavigationAction,
                                    bundleOf("is_after_login" to true),
                                ).onClick(it)
                            }
                        } else {
                            // In multi-window mode the setup screen is opened as a separate split-screen task
                            val intent = Intent(context, SetupActivity::class.java)
                            // NEW_TASK with MULTIPLE_TASK starts SetupActivity as a task of its
                            // own; the options bundle carries is_after_login and the window-mode
                            // keys.
                            intent.flags =
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.addCategory("android.intent.category.LAUNCHER")
                            val options = ActivityOptionsCompat.makeBasic()
                            val bundle: Bundle? = options.toBundle()
                            if (bundle != null) {
                                bundle.putBoolean("is_after_login", true)
                                bundle.putInt("android.activity.windowingMode", 3)
                                bundle.putInt("android:activity.splitScreenCreateMode", 0)
                            }
                            startActivity(intent, bundle)
                        }

                        // The activity finishes after either path, also when currentNavigationView
                        // is null; an exception before this point is logged and leaves the
                        // activity open.
                        val activity3 = this.activity
                        activity3?.finish()
                    } catch (e: Exception) {
                        OLog.d("LoginFragment", "Could not start setup: $e")
                    }
                }
            }
        }

    /**
     * Called by the activator: drops the queued LOGIN_TIMEOUT so it can't end the attempt, and at
     * once sends REQUEST_TIMEOUT to handlerTimeout.
     */
    private var activationListener: OmegaAccountActivator.OmegaAccountActivatorListener =
        OmegaAccountActivator.OmegaAccountActivatorListener { _ ->
            this.handler.removeMessages(LOGIN_TIMEOUT)
            handlerTimeout.sendEmptyMessage(REQUEST_TIMEOUT)
        }

    /**
     * Marks a login after migration only when migration is considered and still in progress;
     * otherwise it only logs.
     */
    open fun handleMigration() {
        if (MainApp.isMigrationConsidered() && MainApp.migrationInProgress()) {
            MainApp.setMigrationStatus(MainApp.SIMP_LOGIN_AFTER_MIGRATE)
        } else {
            OLog.d("LoginFragment", "Is not a migration case")
        }
    }

    /**
     * Credentials of the current attempt; finishLogin reports currentUsername as the account name
     * and may return currentPassword as the auth token.
     */
    var currentUsername: String = ""
    var currentPassword: String = ""
    /**
     * Set from MainApp in onViewCreated; while null, the lifecycle methods skip service-state
     * registration.
     */
    var ipDispatch: Dispatch? = null
    /**
     * Read by handleAuthenticationError to pick messages; this class only reads it.
     */
    var numAttempts = 0
    /**
     * True while an attempt awaits its result; onDestroy removes the current account if it is
     * still true.
     */
    var loginInProgress = false

    /**
     * Bound to the main looper, so results reached from here run on the UI thread.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val message = msg.what
            // LOGIN_TIMEOUT ends the attempt as out of service or timeout; any other code besides
            // SERVICE_STATE_CHANGED is ignored.
            if (message != SERVICE_STATE_CHANGED) {
                if (message == LOGIN_TIMEOUT) {
                    this@LoginFragment.onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                }
            } else {
                // The message object must be an AsyncResult holding a DispatchServiceState, as
                // registered in onResume; otherwise the casts throw.
                val asyncResult = msg.obj as AsyncResult
                val resultData = asyncResult.result as DispatchServiceState

                val omicronEnabled = MainApp.getInstance().isClientOmicronProvisioned
                val isWiFiOn = resultData.dispatchTechnology == 5
                val isPttOn = resultData.dispatchTechnology == 3

                // && binds tighter than ||, so a state counts only from technology 5 when the
                // client is provisioned, or from technology 3 when it is not. Example: a
                // provisioned client reporting technology 3 is ignored and keeps waiting for a
                // later change or the timeout.
                if (omicronEnabled && isWiFiOn || !omicronEnabled && isPttOn) {
                    when (resultData.state) {
                        0 -> { // in service
                            this@LoginFragment.onAuthenticationResult(LOGIN_ATTEMPT_STATE_SUCCESS)
                        }
                        1 -> { // out of service
                            // Only out-of-service reason 1 ends the attempt; other reasons and
                            // other states leave it waiting.
                            if (resultData.outOfServiceReason == 1) {
                                OLog.w("LoginFragment", "handleMessage, out of service because of bad credentials")
                                this@LoginFragment.onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "LoginFragment"
        const val EXTRA_SIMPLIFIED_LOGIN_STEP = "EXTRA_SIMPLIFIED_LOGIN_STEP"
        const val EXTRA_AUTO_LOGIN = "EXTRA_AUTO_LOGIN"
        /**
         * State codes passed to onAuthenticationResult and on to MainApp.saveLoginAttemptState;
         * onViewCreated treats any stored value other than 0 as an unfinished attempt.
         */
        const val LOGIN_ATTEMPT_STATE_SUCCESS = 0
        const val LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT = 1
        const val LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL = 2
        const val LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE = 3
        /**
         * Message codes for handler: service-state changes and the login timeout.
         */
        const val SERVICE_STATE_CHANGED = 100
        const val LOGIN_TIMEOUT = 101
    }
}
