/*
 * Drives the screen where a user enters the six-digit security code sent to their email address.
 * onViewCreated reads the email from the fragment arguments, fills the labels, and wires three
 * controls: resend asks the view model to send the name again, next submits the email and code,
 * and the wrong-address label returns to the email entry screen. Network calls run as coroutines
 * in the fragment's own MainScope, and onDestroy cancels that scope.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.EmailSecurityCodeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope lets the click handlers call launch directly, so the code
 * after each suspended view model call runs on the main thread and can touch views.
 */
class EmailSecurityCodeFragment : BaseAuthenticatorFragment(), CoroutineScope by MainScope() {
    /**
     * Set in onViewCreated; while it is null the ?. calls yield null, and the handlers then treat
     * the request as failed and show the retry alert.
     */
    var viewModel: EmailSecurityCodeViewModel? = null
    /**
     * Taken from the "email" argument and may stay null when no such argument was passed.
     */
    var email: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_security_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity)
            .setSupportActionBar(requireView().findViewById(R.id.tool_bar))
        (activity as AppCompatActivity).supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.simp_login_challenge_title)
        }

        // ViewModelProvider(this) scopes the view model to this fragment rather than to the
        // activity.
        viewModel = ViewModelProvider(this).get(EmailSecurityCodeViewModel::class.java)

        email = arguments?.getString("email")

        requireView().findViewById<TextView>(R.id.text_view_username).text = email
        requireView().findViewById<TextView>(R.id.text_view_wrong_username).text =
            getString(R.string.wrong_address_label)
        requireView().findViewById<TextView>(R.id.text_view_title).text =
            getString(R.string.security_code_email_title)
        requireView().findViewById<TextView>(R.id.text_view_description).text =
            getString(R.string.security_code_email_description)

        requireView().findViewById<TextInputEditText>(R.id.edit_text_security_code)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                // The button is enabled only for exactly six characters that are not all
                // whitespace; digits are not checked here, so "12a456" enables it and the click
                // handler then rejects it.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<Button>(R.id.btn_next)
                        .isEnabled = s != null && !s.isBlank() && s.length == 6
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })


        requireView().findViewById<Button>(R.id.btn_resend).text =
            getString(R.string.simp_login_retry_get_challenge_code)
        requireView().findViewById<Button>(R.id.btn_resend).setOnClickListener {
            // A false result stops the resend before the progress dialog appears.
            if (!checkWifiSettings()) {
                return@setOnClickListener
            }
            (activity as AuthenticatorActivity).showProgressDialog()
            // The dialog is dismissed whatever the result; only a null response shows the retry
            // alert, and any other response is not inspected here.
            launch {
                val response = viewModel?.sendUserName(email.toString(), languageCode)
                (activity as AuthenticatorActivity).dismissProgressDialog()
                if (response == null) {
                    showAlert(getString(R.string.simp_login_try_again), null)
                    return@launch
                }
            }
        }

        requireView().findViewById<Button>(R.id.btn_next).setOnClickListener {
            if (!checkWifiSettings()) {
                return@setOnClickListener
            }
            val code =
                getView()?.findViewById<TextInputEditText>(R.id.edit_text_security_code)!!.text.toString()
            // Second check: all digits and exactly six long, so "123456" is sent while "12 456"
            // goes to the wrong-code alert.
            if (code.matches(Regex("[0-9]+")) && code.length == 6) {
                (activity as AuthenticatorActivity).showProgressDialog()
                // Next, resend and the wrong-address label are made unclickable while the request
                // runs, so another tap cannot start a second request or leave the screen midway;
                // they are restored once the response arrives.
                getView()?.findViewById<Button>(R.id.btn_next)?.isClickable = false
                getView()?.findViewById<Button>(R.id.btn_resend)?.isClickable = false
                getView()?.findViewById<TextView>(R.id.text_view_wrong_username)?.isClickable =
                    false
                launch {
                    val response = viewModel?.sendChallengeCode(email, code, languageCode)
                    (activity as AuthenticatorActivity).dismissProgressDialog()
                    // The view may already be gone once the request returns
                    getView()?.findViewById<Button>(R.id.btn_next)?.isClickable = true
                    getView()?.findViewById<Button>(R.id.btn_resend)?.isClickable = true
                    getView()?.findViewById<TextView>(R.id.text_view_wrong_username)?.isClickable =
                        true
                    if (response == null) {
                        showAlert(getString(R.string.simp_login_try_again), null)
                        return@launch
                    }

                    // The password screen is opened only when processResponseCode returns true,
                    // passing the entered code and the email as the "challengeCode" and "email"
                    // arguments.
                    if (processResponseCode(response)) {
                        Navigation.createNavigateOnClickListener(
                            R.id.action_emailSecurityCodeFragment_to_setPasswordFragment,
                            bundleOf("challengeCode" to code, "email" to email)
                        ).onClick(getView()?.findViewById<View>(R.id.btn_next))
                    }
                }
            } else {
                showAlert(getString(R.string.simp_login_challenge_wrong), null)
            }
        }

        // Going back passes the current email as the "email" argument of the email entry screen.
        requireView().findViewById<TextView>(R.id.text_view_wrong_username).setOnClickListener {
            Navigation.createNavigateOnClickListener(
                R.id.action_emailSecurityCodeFragment_to_signUpEmailFragment,
                bundleOf("email" to email)
            ).onClick(getView()?.findViewById<View>(R.id.text_view_wrong_username))
        }
    }

    /**
     * Cancels any coroutine launched from the click handlers that is still running when the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    companion object {
        const val TAG = "EmailSecurityCodeFragment"
    }

}
