/*
 * Collects an email address for sign-up and enables the continue button only when the text matches
 * the platform email pattern. On continue, it checks connectivity, shows a progress dialog, arms a
 * timeout message and locks both buttons. It then asks the view model, in a coroutine, to send the
 * address with the language code. When that call returns, the dialog, timeout and locks are
 * undone. A null result shows a retry alert, and a result accepted by processResponseCode moves to
 * the security code step with the email. Coroutines run in the fragment's own MainScope, and their
 * children are cancelled when the view is destroyed.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.SignUpEmailViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class SignUpEmailFragment : BaseAuthenticatorFragment(),
    CoroutineScope by MainScope() {

    /**
     * Set in onViewCreated; if it were still null, sendUserName is skipped and the null result
     * leads to the retry alert.
     */
    private var viewModel: SignUpEmailViewModel? = null
    /**
     * Optional prefill taken from the "email" navigation argument.
     */
    private var argEmail: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_sign_up_email, container, false)

    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).apply {
            // The toolbar lives in this fragment's layout, so this only works once the view has
            // been inflated.
            setSupportActionBar(requireView().findViewById<Toolbar>(R.id.tool_bar)!!)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                title = this@SignUpEmailFragment.getString(R.string.login_signup)
            }
        }

        viewModel = ViewModelProvider(this).get(SignUpEmailViewModel::class.java)

        argEmail = arguments?.getString("email")
        argEmail?.let {
            requireView().findViewById<EditText>(R.id.edit_text_email).setText(it)
        }

        // The change-type button is made visible only for this manifest package; otherwise it
        // keeps its layout visibility.
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            requireView().findViewById<Button>(R.id.btn_change_type)
                .visibility = View.VISIBLE
        }

        requireView().findViewById<Button>(R.id.btn_continue).run {
            val inputText =
                requireView().findViewById<EditText>(R.id.edit_text_email).text.toString()
            isEnabled = if (inputText.isNotBlank()) {
                Patterns.EMAIL_ADDRESS.matcher(inputText).matches()
            } else {
                false
            }
        }
        requireView().findViewById<EditText>(R.id.edit_text_email)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Runs on every edit with the same rule as the initial check, so the button
                    // state always follows the current text.
                    requireView().findViewById<Button>(R.id.btn_continue)
                        .isEnabled = if (!s.isNullOrBlank()) {
                        Patterns.EMAIL_ADDRESS.matcher(s).matches()
                    } else {
                        false
                    }
                }
            })

        requireView().findViewById<View>(R.id.btn_continue).setSafeOnClickListener {
            // Without connectivity the tap only logs; no dialog or timeout is started.
            if (!checkWifiSettings()) {
                OLog.d(TAG, "Internet is not connected")
                return@setSafeOnClickListener
            }

            (activity as AuthenticatorActivity).showProgressDialog()
            // Timeout message 200 fires after 60 s unless the response arrives first
            handlerTimeout.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60000L)
            // Blocks repeat taps and switching input type while the request is pending.
            this@SignUpEmailFragment.view?.findViewById<Button>(R.id.btn_continue)?.isClickable = false
            this@SignUpEmailFragment.view?.findViewById<Button>(R.id.btn_change_type)?.isClickable = false

            // MainScope runs on the main dispatcher, so the view updates after the suspending call
            // need no thread switch.
            launch {
                val result = viewModel?.sendUserName(
                    requireView().findViewById<EditText>(R.id.edit_text_email).text.toString(),
                    languageCode
                )
                (activity as AuthenticatorActivity).dismissProgressDialog()
                // Removing the pending message keeps the timeout from firing after a response has
                // already arrived.
                handlerTimeout.removeMessages(REQUEST_TIMEOUT)
                // Goes through the nullable view because the view may be gone by the time the call
                // returns.
                this@SignUpEmailFragment.view?.findViewById<Button>(R.id.btn_continue)?.isClickable = true
                this@SignUpEmailFragment.view?.findViewById<Button>(R.id.btn_change_type)?.isClickable = true

                if (result == null) {
                    showAlert(getString(R.string.simp_login_try_again), null)
                    return@launch
                }
                if (processResponseCode(result)) {
                    // Passes the email as it reads at this moment under the "email" key, which
                    // this fragment also reads as its own prefill argument.
                    Navigation.createNavigateOnClickListener(
                        R.id.action_signUpEmailFragment_to_emailSecurityCodeFragment,
                        bundleOf("email" to requireView().findViewById<EditText>(R.id.edit_text_email).text.toString())
                    ).onClick(this@SignUpEmailFragment.view?.findViewById<View>(R.id.btn_continue))
                }
            }
        }

        requireView().findViewById<Button>(R.id.btn_change_type).setOnClickListener(
            Navigation.createNavigateOnClickListener(
                R.id.action_signUpEmailFragment_to_signUpPhoneFragment,
                null
            )
        )

        requireView().findViewById<TextView>(R.id.text_view_new_account).apply {
            visibility = MainApp.hasCreateAccount().toVisibility()
            setSafeOnClickListener {
                openCreateAccountUrl()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not just on first display.
        resetStatusAndNavigationBarColor()
    }

    override fun onDestroyView() {
        // Cancels in-flight requests so their continuations never touch a destroyed view; the
        // scope itself stays usable for a recreated view.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    companion object {
        const val TAG = "SignUpEmailFragment"
    }
}
