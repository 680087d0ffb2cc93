/*
 * Shows a login form with user ID, password, BUID and server fields, and keeps the login button
 * enabled only while all four are non-blank. A tap reads the fields and stores the credentials and
 * navigation target in state inherited from LoginFragment. Only if checkWifiSettings passes does
 * it show progress, count the attempt, record LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT up front and run
 * the account and NDM setup calls in order. It then schedules a LOGIN_TIMEOUT message on the
 * inherited handler. The help link opens the help URL through an ACTION_VIEW intent.
 */
package com.motorola.ptt.authenticator

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener

/**
 * Fragment to handle account login
 */
class GenericLoginFragment : LoginFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_generic_login,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        changeServerEnvironmentShortcut(requireView().findViewById(R.id.logo_image))
        // Every field gets the same watcher, so editing any one of them re-checks all four and the
        // button follows their combined state.
        setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_userid))
        setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_password))
        setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_buid))
        setupTextInputEditTextListener(requireView().findViewById(R.id.edit_text_server))

        val textHelp = requireView().findViewById<TextView>(R.id.text_view_help)
        // The help URL is resolved when the link is tapped, not when the view is created.
        textHelp.setOnClickListener {
            val url = HelpActivity.getUrl(view.context, HelpActivity.UrlType.HELP)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        }

        val loginButton: View = requireView().findViewById(R.id.btn_login)

        loginButton.setSafeOnClickListener {
            // The fields are read again at click time rather than cached, so the login always uses
            // the text shown at that moment.
            val name: String = requireView().findViewById<TextInputEditText>(R.id.edit_text_userid).text.toString()
            val pwd: String = requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()
            val buid: String = requireView().findViewById<TextInputEditText>(R.id.edit_text_buid).text.toString()
            val server: String = requireView().findViewById<TextInputEditText>(R.id.edit_text_server).text.toString()

            // These values are set before the Wi-Fi check, so they are recorded even when the
            // check fails and no attempt starts.
            currentUsername = name
            currentPassword = pwd
            currentNavigationAction = R.id.action_genericLoginFragment_to_setupActivity
            currentNavigationView = requireView().findViewById(R.id.btn_login)
            // When the check fails, the only effect is a debug log: no progress dialog, attempt
            // count, timeout message or setup calls.
            if (checkWifiSettings()) {
                (activity as AuthenticatorActivity).showProgressDialog()
                // numAttempts grows once per attempt that gets past the Wi-Fi check, not once per
                // tap.
                numAttempts++
                loginInProgress = true
                (activity?.application as MainApp).saveLoginAttemptState(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                // The account is checked before the helper stores name, password, BUID and server.
                // NDM is then marked enabled before NdmSettings is refreshed, and attach and
                // handleMigration run last. Keep this order when changing the sequence.
                checkAccount(name, pwd)
                setAccountHelper(name, pwd, buid, server)
                NdmAccount.updateNdmEnabledPreference(true)
                NdmSettings.getInstance(context).refresh()
                checkOmegaAccountActivator()
                MainApp.getInstance().attach()
                // The timeout message is posted only after this final setup call returns, so the
                // sixty-second window is counted from that point.
                handleMigration()
                // Login attempt times out after one minute
                handler.sendEmptyMessageDelayed(
                    LOGIN_TIMEOUT,
                    60000L
                )
            } else {
                OLog.d(TAG, "Internet is not connected")
            }
        }
    }

    /**
     * Validation helper for login button.
     */
    private fun setupTextInputEditTextListener(view: TextInputEditText) {

        // Only onTextChanged does any work; the other two callbacks are empty because the check
        // needs just the current text.
        view.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // On every keystroke the button and all four fields are looked up again.
                // isNotBlank treats empty and whitespace-only text as missing, so a user ID of "
                // " keeps the button disabled.
                val btnLogin = requireView().findViewById<Button>(R.id.btn_login)
                val isEnableLoginBtn = requireView().findViewById<TextInputEditText>(R.id.edit_text_userid)
                    .text
                    .toString()
                    .isNotBlank() &&
                    requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()
                        .isNotBlank() &&
                        requireView().findViewById<TextInputEditText>(R.id.edit_text_buid).text.toString()
                            .isNotBlank() &&
                            requireView().findViewById<TextInputEditText>(R.id.edit_text_server).text.toString()
                                .isNotBlank()
                btnLogin.isEnabled = isEnableLoginBtn
            }

        })
    }

    companion object {
        /**
         * Tag used for this fragment's log output.
         */
        const val TAG = "GenericLoginFragment"
        const val DEBUG_BUID = "tenant2"
        const val DEBUG_SERVER = "https://dig.tenant.example"
    }

}
