/*
 * Shows the phone sign-up screen and sends the entered login to the server before moving to the
 * security-code screen. A login passed in the "phone" argument is pre-filled without its
 * formatting. Continue is enabled only while both the country code and the user id are non-empty.
 * A click checks Wi-Fi, shows progress, arms a timeout and locks the buttons. It then launches a
 * main-thread coroutine that calls the view model, restores the UI and either alerts or navigates.
 * Coroutines still running are cancelled when the view is destroyed.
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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.ui.IdentificationView
import com.motorola.ptt.authenticator.viewmodel.PhoneSecurityCodeViewModel.Companion.PHONE_FORMAT_REGEX
import com.motorola.ptt.authenticator.viewmodel.SignUpPhoneViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Delegating to MainScope makes every launch run on the main thread, so the code after the
 * suspending request can touch views directly.
 */
class SignUpPhoneFragment : BaseAuthenticatorFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "SignUpPhoneFragment"
    }

    private var phone: String? = null
    /**
     * Stays null until onViewCreated; the request is made with ?., so a null model gives a null
     * response and the try-again alert.
     */
    var viewModel: SignUpPhoneViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sign_up_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar>(R.id.tool_bar)!!)
        (activity as AppCompatActivity).supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.login_signup)
        }

        // Scoped to this fragment, so the same view model is returned each time the view is
        // recreated while the fragment lives.
        viewModel = ViewModelProvider(this).get(SignUpPhoneViewModel::class.java)

        // The same "phone" key is used when navigating forward; PHONE_FORMAT_REGEX matches are
        // stripped before the login is set.
        phone = arguments?.getString("phone")
        if (phone != null) {
            view.findViewById<IdentificationView>(R.id.identification_view_username).run {
                setLogin(phone!!.replace(PHONE_FORMAT_REGEX, ""))
            }
        }

        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            view.findViewById<Button>(R.id.btn_change_type).visibility = View.VISIBLE
        }
        // The text watcher fires only on changes, so the state must also be computed here for a
        // pre-filled login; e.g. country code "1" with an empty user id leaves the button
        // disabled.
        view.findViewById<Button>(R.id.btn_continue).isEnabled = !(
                view.findViewById<IdentificationView>(R.id.identification_view_username)
                    .findViewById<EditText>(R.id.country_code).text.isNullOrEmpty() ||
                        view.findViewById<IdentificationView>(R.id.identification_view_username).userId.isNullOrEmpty())

        view.findViewById<IdentificationView>(R.id.identification_view_username)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    view.findViewById<Button>(R.id.btn_continue).isEnabled = !(
                            view.findViewById<IdentificationView>(R.id.identification_view_username)
                                .findViewById<EditText>(R.id.country_code).text.isNullOrEmpty() ||
                                    view.findViewById<IdentificationView>(R.id.identification_view_username).userId.isNullOrEmpty())
                }
            })

        view.findViewById<View>(R.id.btn_continue).setSafeOnClickListener {
            // Without Wi-Fi only a debug log is written, and the user sees nothing.
            if (checkWifiSettings()) {
                (activity as AuthenticatorActivity).showProgressDialog()
                // Timeout message 200 fires after 60 seconds without a response
                handlerTimeout.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60000L)
                // Locking both buttons stops a second request or a screen switch while one is
                // pending; they are unlocked when the coroutine resumes.
                view.findViewById<Button>(R.id.btn_continue)?.isClickable = false
                view.findViewById<Button>(R.id.btn_change_type)?.isClickable = false

                launch {
                    // The !! throws if the view has no login.
                    val response = viewModel?.sendUserName(
                        view.findViewById<IdentificationView>(R.id.identification_view_username)?.login!!, languageCode)
                    (activity as AuthenticatorActivity).dismissProgressDialog()
                    // Removing the pending message stops the timeout from firing after a response
                    // has already arrived.
                    handlerTimeout.removeMessages(REQUEST_TIMEOUT)
                    view.findViewById<Button>(R.id.btn_continue)?.isClickable = true
                    view.findViewById<Button>(R.id.btn_change_type)?.isClickable = true

                    // A null response covers an I/O failure in the repository and a missing view
                    // model.
                    if (response == null) {
                        showAlert(getString(R.string.simp_login_try_again), null)
                        return@launch
                    } else {
                        // Navigation happens only when processResponseCode returns true; otherwise
                        // the screen stays as it is.
                        if (processResponseCode(response)) {
                            // The listener is built and invoked at once, with the Continue button
                            // as the view used to find the NavController; the formatted login is
                            // passed on under "phone".
                            val navigateToPhoneCodeFragment: android.view.View.OnClickListener = Navigation.createNavigateOnClickListener(
                                R.id.action_signUpPhoneFragment_to_phoneSecurityCodeFragment, bundleOf("phone"
                                to view.findViewById<IdentificationView>(R.id.identification_view_username).getFormattedLogin()))
                            navigateToPhoneCodeFragment.onClick(view.findViewById<View>(R.id.btn_continue))
                            return@launch
                        }
                    }
                }
            } else OLog.d(TAG, "Internet is not connected")

        }

        view.findViewById<Button>(R.id.btn_change_type).setOnClickListener(Navigation.createNavigateOnClickListener(R.id.action_signUpPhoneFragment_to_signUpEmailFragment, null))

        view.findViewById<TextView>(R.id.text_view_new_account).apply {
            // The new-account link is shown only when MainApp.hasCreateAccount() is true.
            visibility = MainApp.hasCreateAccount().toVisibility()
            setSafeOnClickListener {
                openCreateAccountUrl()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resetStatusAndNavigationBarColor()
    }

    override fun onDestroyView() {
        // cancelChildren stops a pending request so it cannot update a destroyed view, while the
        // scope stays usable when the view is created again.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }
}
