/*
 * Phone-number sign-in screen built on LoginFragment. Edits to the phone and password fields
 * decide whether the login button is enabled. Pressing it either opens a hidden settings screen or
 * sends the credentials through the view model in a coroutine from the fragment's own MainScope,
 * whose children are cancelled when the view is torn down. A successful reply runs account setup
 * and attach steps, while an error reply clears the progress dialog and timeout and hands off to
 * the shared error handler. Back presses are intercepted for as long as the view exists.
 */
package com.motorola.ptt.authenticator

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.XmppConnectionSettingsActivity
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.authenticator.ui.IdentificationView
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.hiddensettings.HiddenSettingsUnlocker
import com.motorola.ptt.hiddensettings.ui.HiddenApnCheckDialogFragment
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class PhoneLoginFragment : LoginFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "PhoneLoginFragment"
        /**
         * Whole-string match of one or more digits, *, +, # or -; for example "12-34#" passes
         * while "12a" or an empty login fails.
         */
        val PTN_CHARS = """[0-9\*\+\#\-]+""".toRegex()
    }

    /**
     * Shared by the phone and password fields, so any edit in either re-runs isAValidLogin and
     * enables or disables the login button.
     */
    private val textWatcher = object: TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            requireView().findViewById<Button>(R.id.btn_login).isEnabled = isAValidLogin()
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        changeServerEnvironmentShortcut(view.findViewById(R.id.image_view_logo))
        view.apply {
            findViewById<IdentificationView>(R.id.identification_view_phone).addTextChangedListener(textWatcher)
            findViewById<EditText>(R.id.edit_text_password).addTextChangedListener(textWatcher)

            // Safe call because the new-account link may be absent from this layout; when present
            // it shows only if MainApp.hasCreateAccount() is true.
            findViewById<TextView>(R.id.text_view_new_account)?.run {
                visibility = MainApp.hasCreateAccount().toVisibility()
                setSafeOnClickListener { openCreateAccountUrl() }
            }

            findViewById<Button>(R.id.btn_login).setOnClickListener {
                // Username is the identification view's login with a leading "u"; the same
                // prefixed value goes into the request and into checkAccount and setAccountHelper.
                val username = "u" + requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login
                val password = requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()
                // Stored before branching, so these inherited fields hold the latest entry even
                // when the hidden-settings path is taken.
                currentUsername = username
                currentPassword = password
                currentNavigationAction = R.id.action_phoneLoginFragment_to_setupActivity
                currentNavigationView = requireView().findViewById(R.id.btn_login)
                // The same hidden settings code in both fields opens the matching settings screen
                if (requireView().findViewById<IdentificationView>(R.id.identification_view_phone).userId == password) {
                    checkHiddenSettingsOptions(requireView().findViewById<IdentificationView>(R.id.identification_view_phone).userId)
                } else {
                    // When checkWifiSettings() returns false, no progress dialog, timeout or
                    // request is started; only a debug log is written.
                    if (checkWifiSettings()) {
                        (activity as AuthenticatorActivity).showProgressDialog()
                        hideInputMethod()
                        // Posts LOGIN_TIMEOUT 60 seconds out; the error branch below removes it
                        // once an error reply arrives.
                        this@PhoneLoginFragment.handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 60000L)
                        val encodedPassword = Base64.encodeToString(password.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                        // Wire format is username, a semicolon, then the Base64 of the UTF-8
                        // password, e.g. password "abc" encodes to YWJj (plus the line break
                        // Base64.DEFAULT appends), giving "u<login>;YWJj".
                        val account = "$username;$encodedPassword"

                        // Both are set before the coroutine starts, so they already reflect this
                        // attempt while the request is pending.
                        numAttempts++
                        loginInProgress = true

                        // Runs on the main dispatcher from MainScope, so the UI calls after
                        // sendAccount need no thread switch; a null viewModel or null reply skips
                        // both branches, leaving the progress dialog up until the timeout message
                        // is handled.
                        launch {
                            val response = viewModel?.sendAccount(account)
                            response?.let {
                                // Any non-null Status other than the literal "ERROR" counts as
                                // success.
                                if (it.Status != null && it.Status != "ERROR") {
                                    // Success steps run in this order: dispatch ID, saved attempt
                                    // state, account checks, NdmAccount preference and NdmSettings
                                    // refresh, then attach and migration.
                                    setDispatchId(it, response)
                                    (activity?.application as MainApp).saveLoginAttemptState(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                                    checkAccount(username, password)
                                    setAccountHelper(it, username, password)
                                    NdmAccount.updateNdmEnabledPreference(true)
                                    NdmSettings.getInstance(this@PhoneLoginFragment.context).refresh()
                                    checkOmegaAccountActivator()
                                    MainApp.getInstance().attach()
                                    handleMigration()
                                } else {
                                    (activity as AuthenticatorActivity).dismissProgressDialog()
                                    this@PhoneLoginFragment.handler.removeMessages(LOGIN_TIMEOUT)

                                    // An error reply without errorCode only clears the dialog and
                                    // timeout, leaving the user on this screen with no further
                                    // message from here.
                                    if (response.errorCode != null) {
                                        handleAuthenticationError(R.id.action_phoneLoginFragment_to_signUpPhoneFragment, "phone", requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login, response)
                                    }
                                }
                            }
                        }
                    } else {
                        OLog.d(TAG, "Internet is not connected")
                    }
                }
            }

            // The email and ID switch buttons are made visible only when the manifest package
            // equals this exact value; otherwise they keep their layout visibility.
            if (MainApp.sManifestPackage == "com.motorola.mototalk") {
                findViewById<Button>(R.id.btn_switch_to_email_login).run {
                    visibility = View.VISIBLE
                    handleSwitchButton(R.id.action_phoneLoginFragment_to_emailLoginFragment, this)
                }

                findViewById<Button>(R.id.btn_switch_to_id_login).run {
                    visibility = View.VISIBLE
                    handleSwitchButton(R.id.action_phoneLoginFragment_to_idLoginFragment, this)
                }
            }

            // The login is passed as a lambda so the base class reads the field content when it
            // calls it, rather than the text present during setup.
            handleForgotPasswordClick(
                R.id.action_phoneLoginFragment_to_signUpPhoneFragment,
                "phone",
                { requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login } ,
                findViewById(R.id.text_view_recover_account))
        }

        // Enabled from creation, so it consumes the back presses that reach it; the activity
        // finishes only when isAfterWelcome() is true, otherwise back does nothing.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isAfterWelcome()) {
                    activity?.finish()
                }
            }
        }
        // Bound to viewLifecycleOwner so the callback is removed with the view and not stacked
        // again when the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    override fun onDestroyView() {
        // cancelChildren rather than cancel keeps the MainScope itself alive, so a recreated view
        // can launch a new request while any in-flight one is dropped.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    private fun checkHiddenSettingsOptions(userId: String) {
        // Maps the matched code to a screen; any other value opens nothing.
        when (userId) {
            "##33284#" -> startActivity(Intent(context, EndUserLoggingActivity::class.java))
            "##84626#" -> HiddenApnCheckDialogFragment().show(parentFragmentManager,null)
            "##6564#" -> {
                startXmppConnectionSettingsActivity()
            }
        }
    }

    /**
     * Used by isAValidLogin so the button enables for these codes even when the country code is
     * blank or the login fails PTN_CHARS.
     */
    private fun isHiddenSettingsOption(userId: String): Boolean =
        userId == "##33284#" ||
                userId == "##84626#" ||
                userId == "##6564#"

    private fun startXmppConnectionSettingsActivity() {
        // Does nothing when the fragment has no context.
        context?.let {
            val container = FrameLayout(it)
            val editText = EditText(it)
            editText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
            editText.setPadding(20, 40, 20, 40)
            container.addView(editText)

            val builder = AlertDialog.Builder(it)
            builder.setMessage("Password")
            builder.setCancelable(false)
            // The dialog cannot be dismissed by tapping outside; the settings activity starts,
            // with extra "atlogin" set to true, only when HiddenSettingsUnlocker accepts the typed
            // text, and the dialog closes either way.
            builder.setPositiveButton("OK") { dialog, _ ->
                if (HiddenSettingsUnlocker.checkPassword(editText.text.toString())) {
                    val dialogIntent = Intent(it, XmppConnectionSettingsActivity::class.java)
                    dialogIntent.putExtra("atlogin", true)
                    startActivity(dialogIntent)
                }
                dialog.cancel()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
            builder.setView(container)
            builder.create()
            builder.show()
        }
    }

    /**
     * True when country code, user ID and password are all non-blank and the full login matches
     * PTN_CHARS, or when both user ID and password are hidden-settings codes, which need not be
     * the same code for the button to enable.
     */
    private fun isAValidLogin(): Boolean {
        val countryCodeStr = requireView().findViewById<IdentificationView>(R.id.identification_view_phone).findViewById<EditText>(R.id.country_code).text.toString()
        val userIdStr = requireView().findViewById<IdentificationView>(R.id.identification_view_phone).userId
        val passwordStr = requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()

        return (countryCodeStr.isNotBlank()
                && userIdStr.isNotBlank()
                && passwordStr.isNotBlank()
                && requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login.matches(PTN_CHARS)) ||
            (isHiddenSettingsOption(userIdStr) && isHiddenSettingsOption(passwordStr))
    }
}
