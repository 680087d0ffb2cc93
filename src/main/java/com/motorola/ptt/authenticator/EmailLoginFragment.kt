/*
 * Runs the email-and-password sign-in screen. The login button is enabled only while the email
 * field matches the platform email pattern and the password is non-blank. A click stores the
 * credentials and navigation target in inherited fields, shows a progress dialog and arms a
 * timeout message. It then sends the account through the view model in a coroutine on this
 * fragment's main scope, and either handles the error or runs the account setup steps.
 * onDestroyView cancels any pending request, so a late reply never reaches a destroyed view.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope() gives each instance its own main-thread scope, so code after
 * sendAccount in the click handler can touch views directly.
 */
class EmailLoginFragment : LoginFragment(), CoroutineScope by MainScope() {
    companion object {
        const val TAG = "EmailLoginFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_email_login, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        changeServerEnvironmentShortcut(requireView().findViewById(R.id.image_view_logo))
        setupEditTextEmailListener()
        setupEditTextPasswordListener()
        requireView().findViewById<TextView>(R.id.text_view_new_account)?.apply {
            visibility = MainApp.hasCreateAccount().toVisibility()

            setSafeOnClickListener {
                openCreateAccountUrl()
            }
        }

        requireView().findViewById<View>(R.id.btn_login).setSafeOnClickListener {
            val username = requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString()
            val password = requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()

            // These fields are set before the Wi-Fi check, so they hold the latest attempt even
            // when the request is not sent.
            currentUsername = username
            currentPassword = password
            currentNavigationAction = R.id.action_emailLoginFragment_to_setupActivity
            currentNavigationView = requireView().findViewById(R.id.btn_login)

            // The dialog, timeout and request all depend on checkWifiSettings returning true;
            // otherwise the click only logs.
            if (checkWifiSettings()) {
                (activity as AuthenticatorActivity).showProgressDialog()
                hideInputMethod()
                // Posts LOGIN_TIMEOUT to fire after 60 000 ms; only the error branch below removes
                // it.
                handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 60000L)

                val base64pwd: String = Base64.encodeToString(password.toByteArray(), 0)
                val params = "$username;$base64pwd"
                this@EmailLoginFragment.numAttempts = this@EmailLoginFragment.numAttempts + 1
                this@EmailLoginFragment.loginInProgress = true

                launch {
                    // If viewModel or the result is null, the let block is skipped, and the dialog
                    // and timeout stay as set above.
                    viewModel?.sendAccount(params)?.let { accountResult ->
                        if (accountResult.Status == null || "ERROR" == accountResult.Status) {
                            // A failed result with no errorCode skips error handling and only
                            // closes the dialog and cancels the timeout.
                            if (accountResult.errorCode != null) {
                                handleAuthenticationError(
                                    R.id.action_emailLoginFragment_to_signUpEmailFragment,
                                    "email",
                                    requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString(),
                                    accountResult
                                )
                            }
                            (activity as AuthenticatorActivity).dismissProgressDialog()
                            handler.removeMessages(LOGIN_TIMEOUT)
                        } else {
                            // On success these steps run in this order: the attempt state is saved
                            // before the account is checked and stored, then NDM is enabled and
                            // refreshed before the app attaches and migration runs.
                            setDispatchId(accountResult, accountResult)
                            (activity?.application as MainApp).saveLoginAttemptState(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                            checkAccount(username, password)
                            setAccountHelper(accountResult, username, password)
                            NdmAccount.updateNdmEnabledPreference(true)
                            NdmSettings.getInstance(context).refresh()
                            checkOmegaAccountActivator()
                            MainApp.getInstance().attach()
                            handleMigration()
                        }
                    }
                }
            } else {
                OLog.d(TAG, "Internet is not connected")
            }
        }

        // Switches for mototalk only
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            // Both switch buttons are made visible only for the mototalk package.
            requireView().findViewById<Button>(R.id.btn_switch_to_phone_login).visibility = View.VISIBLE
            handleSwitchButton(R.id.action_emailLoginFragment_to_phoneLoginFragment,
                requireView().findViewById(R.id.btn_switch_to_phone_login)
            )

            requireView().findViewById<Button>(R.id.btn_switch_to_id_login).visibility = View.VISIBLE
            handleSwitchButton(R.id.action_emailLoginFragment_to_idLoginFragment,
                requireView().findViewById(R.id.btn_switch_to_id_login)
            )
        }

        // A lambda, so the forgot-password handler reads the email field when it is tapped rather
        // than its current value.
        val getEmail = {
            requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString()
        }

        val forgotPasswordBtn: TextView = requireView().findViewById(R.id.text_view_recover_account)
        handleForgotPasswordClick(R.id.action_emailLoginFragment_to_signUpEmailFragment, "email", getEmail, forgotPasswordBtn)

        // The callback is enabled from creation, so every back press is consumed here; when
        // isAfterWelcome is false the press does nothing.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back finishes the activity only when shown after the welcome screen
                if (isAfterWelcome()) {
                    activity?.finish()
                }
            }
        }

        // Binding to viewLifecycleOwner removes the callback with the view, so recreating the view
        // does not stack callbacks.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    override fun onDestroyView() {
        // cancelChildren, unlike cancel, keeps the scope usable if the view is created again. It
        // also stops a pending request, whose requireView calls would throw once the view is gone.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    private fun setupEditTextEmailListener() {
        val emailEditText = requireView().findViewById<TextInputEditText>(R.id.edit_text_email)
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                requireView().findViewById<Button>(R.id.btn_login).isEnabled =
                    !s.isNullOrBlank() && android.util.Patterns.EMAIL_ADDRESS.matcher(s)
                        .matches() && requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()
                        .isNotBlank()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setupEditTextPasswordListener() {
        val passwordEditText = requireView().findViewById<TextInputEditText>(R.id.edit_text_password)
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This mirrors the email watcher, with the roles swapped: the new password text
                // must be non-blank and the email field must match the pattern.
                requireView().findViewById<Button>(R.id.btn_login).isEnabled = !s.isNullOrBlank() &&
                        android.util.Patterns.EMAIL_ADDRESS.matcher(
                            requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString()
                        )
                            .matches() && requireView().findViewById<TextInputEditText>(R.id.edit_text_email).text.toString()
                        .isNotBlank()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
