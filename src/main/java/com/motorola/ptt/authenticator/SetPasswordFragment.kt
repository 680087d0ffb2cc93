/*
 * Collects a new password and its confirmation, validates them, and submits the password through
 * the view model with the phone or email and challenge code taken from the fragment arguments. The
 * text watcher enables the next button only while both fields hold text. The click handler then
 * checks connectivity, length and equality in that order. The request runs in a main-scope
 * coroutine, bracketed by a progress dialog, a delayed timeout message and a disabled button, and
 * onDestroyView cancels it if still pending. When processResponseCode accepts the response, it
 * navigates to phone login if a phone was supplied and to email login otherwise.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation

import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.PhoneSecurityCodeViewModel.Companion.PHONE_FORMAT_REGEX
import com.motorola.ptt.authenticator.viewmodel.SetPasswordViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope runs launched blocks on the main dispatcher, so the coroutine can touch
 * views directly after sendPassword returns.
 */
class SetPasswordFragment : BaseAuthenticatorFragment(), CoroutineScope by MainScope() {

    internal var email: String? = null
    internal var phone: String? = null
    internal var challengeCode: String? = null
    internal var viewModel: SetPasswordViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_password, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        (activity as AppCompatActivity).apply {
            setSupportActionBar(requireView().findViewById(R.id.tool_bar))
            supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.title = getString(R.string.simp_login_challenge_title)
            }
        }

        viewModel = ViewModelProvider(this).get(SetPasswordViewModel::class.java)
        email = arguments?.getString("email")
        // Every PHONE_FORMAT_REGEX match is stripped, so formatting characters are removed before
        // the number is sent; a missing argument stays null.
        phone = arguments?.getString("phone")?.let {
            PHONE_FORMAT_REGEX.replace(it, "")
        }
        challengeCode = arguments?.getString("challengeCode")

        requireView().findViewById<EditText>(R.id.edit_text_password)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<EditText>(R.id.edit_text_confirm_password)
            .addTextChangedListener(textWatcher)

        requireView().findViewById<View>(R.id.btn_next).setSafeOnClickListener {
            // When checkWifiSettings returns false, nothing is submitted and only a debug line is
            // logged.
            if (checkWifiSettings()) {
                val newPassword = requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()
                // Length is checked before equality, so a too-short pair gets the length alert
                // even if the two entries also differ.
                if (isCorrectPasswordSize()) {
                    if (isEqualsPasswordAndConfirmation()) {
                        (activity as AuthenticatorActivity).showProgressDialog()

                        // The REQUEST_TIMEOUT message is delivered after 60 seconds unless the
                        // coroutine removes it first when the response arrives.
                        handlerTimeout.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60000L)
                        // Clicks stay blocked until the response returns and are re-enabled below,
                        // so a second tap cannot start another request meanwhile.
                        view?.findViewById<Button>(R.id.btn_next)?.isClickable = false
                        launch {
                            // A null or empty phone selects the email route and sends email as the
                            // identifier; for example, phone "" leads to emailLoginFragment.
                            val resource = if (phone.isNullOrEmpty()) {
                                Pair(R.id.action_setPasswordFragment_to_emailLoginFragment, email)
                            } else {
                                Pair(R.id.action_setPasswordFragment_to_phoneLoginFragment, phone)
                            }

                            // A null view model also yields a null response, which takes the
                            // try-again alert branch.
                            val response = viewModel?.sendPassword(resource.second, challengeCode, newPassword, languageCode)
                            (activity as AuthenticatorActivity).dismissProgressDialog()
                            view?.findViewById<Button>(R.id.btn_next)?.isClickable = true
                            handlerTimeout.removeMessages(REQUEST_TIMEOUT)

                            if (response == null) {
                                showAlert(getString(R.string.simp_login_try_again), null)
                            } else if (processResponseCode(response)) {
                                // A click listener is built and invoked at once, using the button
                                // view to locate the NavController for the chosen action.
                                Navigation.createNavigateOnClickListener(
                                    resource.first, bundleOf(
                                        "challengeCode" to challengeCode,
                                        "email" to email
                                    )
                                ).onClick(view?.findViewById<View>(R.id.btn_next))
                            }
                        }
                    } else {
                        showAlert(getString(R.string.password_not_match), null)
                    }
                } else {
                    showAlert(getString(R.string.simp_login_password_wrong_length_char), null)
                }
            } else {
                OLog.d(TAG, "Internet is not connected")
            }
        }
    }

    override fun onDestroyView() {
        // Only the children are cancelled, so an in-flight request stops delivering results to a
        // destroyed view while the scope stays usable.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    private fun isEqualsPasswordAndConfirmation(): Boolean {
        val password = requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()
        val confirmation = requireView().findViewById<EditText>(R.id.edit_text_confirm_password).text.toString()
        return password == confirmation
    }

    private fun isCorrectPasswordSize(): Boolean {
        val password = requireView().findViewById<EditText>(R.id.edit_text_password).text.length
        val confirm = requireView().findViewById<EditText>(R.id.edit_text_confirm_password).text.length
        // Both lengths must fall in 8..20 inclusive; for example, 8 characters passes and 21
        // fails.
        return password in 8..20 && confirm in 8..20
    }

    /**
     * Shared by both fields; requireView is only called inside callbacks, after the view exists.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        // For example, password "a" with an empty confirmation leaves the button disabled; length
        // limits are enforced only on click.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            requireView().findViewById<Button>(R.id.btn_next).isEnabled =
                requireView().findViewById<EditText>(R.id.edit_text_password).text.isNullOrEmpty()
                    .not()
                        && requireView().findViewById<EditText>(R.id.edit_text_confirm_password).text.isNullOrEmpty()
                    .not()
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    companion object {
        const val TAG = "SetPasswordFragment"
    }
}
