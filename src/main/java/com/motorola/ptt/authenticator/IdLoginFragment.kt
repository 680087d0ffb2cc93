/*
 * Runs the ID-and-password login screen: the login button is enabled only while both fields are
 * non-blank, and pressing it sends the credentials through viewModel inside a coroutine. Before
 * the request it shows a progress dialog and posts a 60-second LOGIN_TIMEOUT message. A successful
 * result sets up the account and attaches the app, while an error result shows the error and
 * clears the dialog and timeout. Coroutines run in a MainScope whose children are cancelled when
 * the view is destroyed.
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
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * ID Login
 */

class IdLoginFragment : LoginFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "IdLoginFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_id_login, container, false)
    }

    /**
     * Only the children are cancelled, so the scope's Job stays active and a recreated view can
     * launch again; a pending login result is dropped rather than delivered to a dead view.
     */
    override fun onDestroyView() {
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        changeServerEnvironmentShortcut(view.findViewById(R.id.image_view_logo))
        setupEditTextIdListener()
        setupEditTextPasswordListener()

        // The create-account link may be absent from the layout, so the lookup is nullable and the
        // block is skipped when it is missing.
        view.findViewById<TextView?>(R.id.text_view_new_account)?.apply {
            visibility = MainApp.hasCreateAccount().toVisibility()
            setSafeOnClickListener { openCreateAccountUrl() }
        }

        view.findViewById<View>(R.id.btn_login).setSafeOnClickListener {
            val id = view.findViewById<TextInputEditText>(R.id.edit_text_id)
                .text.toString()
            val password = view.findViewById<TextInputEditText>(R.id.edit_text_password)
                .text.toString()
            // These inherited fields are set before the Wi-Fi check, so they hold the latest input
            // even when no request is sent.
            currentUsername = id
            currentPassword = password
            currentNavigationAction = R.id.action_idLoginFragment_to_setupActivity
            currentNavigationView = view.findViewById(R.id.btn_login)

            if (checkWifiSettings()) {
                (activity as AuthenticatorActivity).showProgressDialog()
                hideInputMethod()
                // The timeout is armed before the request. Only the error branch removes it, so a
                // success or a null result leaves it pending.
                handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 60000L)
                val _password = Base64.encodeToString(password.toByteArray(), Base64.DEFAULT)
                // The credential string is the id, then ";", then the Base64 text of the
                // password's bytes.
                val authInfo = "${id};${_password}"
                numAttempts++;
                loginInProgress = true
                launch {
                    val register: SubscriptionLoginRetrieval.SubscriptionLoginResult? =
                        viewModel?.sendAccount(authInfo)
                    // A null result skips both branches, so the progress dialog stays up until the
                    // timeout message is handled.
                    register?.let { reg ->
                        if (reg.Status != null && reg.Status != "ERROR") {
                            setDispatchId(reg, reg)
                            (activity?.application as MainApp).saveLoginAttemptState(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                            checkAccount(id, password)
                            setAccountHelper(reg, id, password)
                            NdmAccount.updateNdmEnabledPreference(true)
                            NdmSettings.getInstance(context).refresh()
                            checkOmegaAccountActivator()
                            MainApp.getInstance().attach()
                            handleMigration()
                        } else {
                            // The username is read again from the field when the response arrives,
                            // so it can differ from id if the user edited the field while waiting.
                            handleAuthenticationError(
                                username = view.findViewById<TextInputEditText>(R.id.edit_text_id)
                                    .text.toString(),
                                status = reg
                            )
                            (activity as AuthenticatorActivity).dismissProgressDialog()
                            handler.removeMessages(LOGIN_TIMEOUT)
                        }
                    }
                }

            } else {
                OLog.d(TAG, "Internet is not connected")
            }
        }

        // The email and phone switch buttons are shown and wired only for this one manifest
        // package; for every other package they keep their layout visibility.
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            view.findViewById<Button>(R.id.btn_switch_email_login).visibility =
                View.VISIBLE
            view.findViewById<Button>(R.id.btn_switch_phone_login).visibility =
                View.VISIBLE

            handleSwitchButton(
                R.id.action_idLoginFragment_to_emailLoginFragment,
                view.findViewById(R.id.btn_switch_email_login)
            )
            handleSwitchButton(
                R.id.action_idLoginFragment_to_phoneLoginFragment,
                view.findViewById(R.id.btn_switch_phone_login)
            )


        }

        // The callback is always enabled and tied to the view lifecycle, so back presses are
        // consumed. The activity finishes only when isAfterWelcome() is true; otherwise back does
        // nothing.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isAfterWelcome()) {
                        activity?.finish()
                    }
                }
            }
        )
    }

    private fun setupEditTextIdListener() =
        requireView().findViewById<TextInputEditText>(R.id.edit_text_id).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(p0: Editable?) = Unit

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            // The two watchers mirror each other: each checks its own new text together with the
            // other field's current text, so typing in either field re-evaluates the button.
            override fun onTextChanged(statedId: CharSequence?, p1: Int, p2: Int, p3: Int) {
                requireView().findViewById<Button>(R.id.btn_login).apply {
                    isEnabled =
                        statedId?.isNotBlank() == true && requireView().findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()
                            .isNotBlank()
                }
            }

        })

    private fun setupEditTextPasswordListener() =
        requireView().findViewById<TextInputEditText>(R.id.edit_text_password).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(p0: Editable?) = Unit

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            override fun onTextChanged(statedPassword: CharSequence?, p1: Int, p2: Int, p3: Int) {
                requireView().findViewById<Button>(R.id.btn_login).apply {
                    isEnabled =
                        statedPassword?.isNotBlank() == true && requireView().findViewById<TextInputEditText>(R.id.edit_text_id).text.toString()
                            .isNotBlank()
                }
            }

        })

}
