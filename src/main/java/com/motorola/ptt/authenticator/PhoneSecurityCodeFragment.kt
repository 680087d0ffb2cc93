/*
 * Runs the screen where the user confirms a phone number with a six-digit SMS code, typed by hand
 * or filled in from an SMS Retriever broadcast. On view creation it wires the buttons, starts the
 * retriever, registers the SMS receiver and starts a five-minute countdown shown on the resend
 * button. A code from either path goes through checkChallengeCode, which validates it, shows
 * progress, arms the request timeout and sends it through the view model in a coroutine. The
 * response either navigates to the set-password screen or makes Next clickable again. The receiver
 * is unregistered in onDestroyView, and the coroutine scope is cancelled in onDestroy.
 */
package com.motorola.ptt.authenticator

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.viewmodel.PhoneSecurityCodeViewModel
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Coroutines come from MainScope, so every launch here runs on the main thread and can update
 * views directly.
 */
class PhoneSecurityCodeFragment : BaseAuthenticatorFragment(), CoroutineScope by MainScope(), SmsReceiver.OnSmsReceiver {
    companion object {
        /**
         * 300_000 ms is 5 minutes, so the resend button starts counting down from 05:00.
         */
        const val  CHALLENGE_CODE_TIMEOUT = 300_000L // 5 minutes
    }

    /**
     * Non-null only while registered, so the null checks stop a double registration and a double
     * unregister.
     */
    private var smsReceiver: BroadcastReceiver? = null
    /**
     * Kept so the countdown can be cancelled when a code arrives, on an error, or on the
     * wrong-number link.
     */
    private var challengeCodeCountdown: CountDownTimer? = null
    var phone: String? = null
    var viewModel: PhoneSecurityCodeViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_security_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).setSupportActionBar(this.view?.findViewById<View>(R.id.tool_bar) as Toolbar)
        (activity as AppCompatActivity).supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.simp_login_challenge_title)
        }
        viewModel = ViewModelProvider(this).get(PhoneSecurityCodeViewModel::class.java)
        phone = arguments?.getString("phone")
        this.view?.findViewById<TextView>(R.id.text_view_username)?.text = phone
        this.view?.findViewById<TextView>(R.id.text_view_wrong_username)?.text = getString(R.string.simp_login_sms_wrong_number)
        this.view?.findViewById<TextView>(R.id.text_view_title)?.text = getString(R.string.simp_login_sms_confirmation)
        this.view?.findViewById<TextView>(R.id.text_view_description)?.text = getString(R.string.simp_login_enter_code)
        this.view?.findViewById<Button>(R.id.btn_resend)?.isEnabled = false
        // Next is enabled at exactly six characters, whatever they are; "12a456" enables it, but
        // checkChallengeCode rejects it.
        requireView().findViewById<TextInputEditText>(R.id.edit_text_security_code).addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                this@PhoneSecurityCodeFragment.view?.findViewById<Button>(R.id.btn_next)?.let {
                    it.isEnabled = !s.isNullOrBlank() && s.length == 6
                }
            }
        })
        // Making Next unclickable blocks a second submit while a request is in flight; the failure
        // paths make it clickable again.
        requireView().findViewById<View>(R.id.btn_next).setSafeOnClickListener {
            if (checkWifiSettings()) {
                val challengeCode =
                    this@PhoneSecurityCodeFragment.view?.findViewById<TextInputEditText>(R.id.edit_text_security_code)?.text.toString()
                this@PhoneSecurityCodeFragment.view?.findViewById<Button>(R.id.btn_next)?.isClickable = false
                checkChallengeCode(challengeCode)
            }
        }
        // The countdown is cancelled before leaving so its ticks no longer write to this view; the
        // phone goes back under the key "phone".
        requireView().findViewById<View>(R.id.text_view_wrong_username).setSafeOnClickListener {
            challengeCodeCountdown?.cancel()
            Navigation.createNavigateOnClickListener(R.id.action_phoneSecurityCodeFragment_to_signUpPhoneFragment,
                bundleOf(Pair("phone",phone)))
                .onClick(this@PhoneSecurityCodeFragment.view?.findViewById(R.id.text_view_wrong_username))
            this@PhoneSecurityCodeFragment.view?.findViewById<TextView>(R.id.text_view_wrong_username)?.isClickable = false
        }
        // Resend clears the old code, needs connectivity, shows progress, arms a 60-second
        // REQUEST_TIMEOUT message and disables itself before the launched block runs.
        requireView().findViewById<View>(R.id.btn_resend).setSafeOnClickListener {
            this@PhoneSecurityCodeFragment.view?.findViewById<TextInputEditText>(R.id.edit_text_security_code)?.setText("")
            if (!checkWifiSettings()) {
                OLog.d("BaseAuthenticatorFragment", "Internet is not connected")
                return@setSafeOnClickListener
            }
            (activity as AuthenticatorActivity).showProgressDialog()
            handlerTimeout.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60_000L)
            this@PhoneSecurityCodeFragment.view?.findViewById<Button>(R.id.btn_resend)?.isEnabled = false
            launch(block = PhoneSecurityCodeFragmentOnViewCreatedClosure(this@PhoneSecurityCodeFragment))
        }
        // The retriever is started before the receiver is registered; registerSmsReceiver also
        // restarts the countdown.
        startSMSRetriever()
        registerSmsReceiver()
    }

    /**
     * Automatic path: it stops the countdown, re-enables resend, shows the code and submits it
     * without a tap on Next.
     */
    override fun onChallengeCodeReceived(challengeCode: String) {
        resetResendButton()
        view?.findViewById<TextInputEditText>(R.id.edit_text_security_code)?.setText(challengeCode)
        checkChallengeCode(challengeCode)
    }

    /**
     * On a receiver error the countdown stops and resend is enabled at once, so the user can ask
     * for a new code.
     */
    override fun onChallengeCodeError(error: SmsReceiver.SmsReceiverError) {
        // TODO Implement errors handling
        resetResendButton()
    }

    /**
     * The receiver is registered on the activity, so it is removed here to stop callbacks into a
     * fragment whose view is gone.
     */
    override fun onDestroyView() {
        unregisterSmsReceiver()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cancelling the scope stops any pending sendChallengeCode coroutine, so it cannot touch
        // the activity after destruction.
        cancel()
        super.onDestroy()
    }

    private fun checkChallengeCode(challengeCode: String) {
        // Both rules must hold: "123456" is sent, while "12345" and "12 456" show the wrong-code
        // alert.
        val regex = Regex("[0-9]+")
        if (regex.matches(challengeCode) && challengeCode.length == 6) {
            (activity as AuthenticatorActivity).showProgressDialog()
            handlerTimeout.sendEmptyMessageDelayed(REQUEST_TIMEOUT, 60_000L)
            sendChallengeCode(challengeCode)
            // Once a code is submitted, the fragment stops listening for further SMS broadcasts.
            unregisterSmsReceiver()
        } else {
            showAlert(getString(R.string.simp_login_challenge_wrong), null)
            view?.findViewById<Button>(R.id.btn_next)?.isClickable = true
        }
    }

    private fun sendChallengeCode(challengeCode: String) {
        launch {
            // The result is null when viewModel is null or when the call returns null; both fall
            // into the retry branch below.
            val response = viewModel?.sendChallengeCode(phone, challengeCode, languageCode)
            (activity as AuthenticatorActivity).dismissProgressDialog()
            // An answer arrived, so the pending timeout message is withdrawn.
            handlerTimeout.removeMessages(REQUEST_TIMEOUT)
            // A null response means no answer came back at all, so the generic retry alert is
            // shown and Next is made clickable again.
            if (response == null) {
                showAlert(getString(R.string.simp_login_try_again), null)
                view?.findViewById<Button>(R.id.btn_next)?.isClickable = true
            }else if(processResponseCode(response)){
                Navigation.createNavigateOnClickListener(R.id.action_phoneSecurityCodeFragment_to_setPasswordFragment,
                    bundleOf(Pair("challengeCode", challengeCode), Pair("phone", phone)))
                    .onClick(view?.findViewById(R.id.btn_next))
            }else{
                view?.findViewById<Button>(R.id.btn_next)?.isClickable = true
            }
        }
    }

    /**
     * SmsRetriever.SEND_PERMISSION limits delivery to senders holding that permission. The timer
     * restarts on every call, even if the receiver already exists.
     */
    internal fun registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = SmsReceiver(this)
            val intentFilter = IntentFilter()
            intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
            activity?.registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
        }
        startTimer()
    }

    private fun resetResendButton() {
        pauseTimer()
        view?.findViewById<Button>(R.id.btn_resend)?.apply {
            setText(R.string.simp_login_retry_get_challenge_code)
            isEnabled = true
        }
    }

    internal fun startTimer(){
        // The timer ticks once per second for the full five minutes.
        challengeCodeCountdown = object : CountDownTimer(CHALLENGE_CODE_TIMEOUT, 1_000) {
            override fun onTick(millisUntilFinished: Long) {
                updateCountDownText(millisUntilFinished)
            }
            // When the timer reaches zero, resend shows its retry label and becomes usable.
            override fun onFinish() {
                view?.findViewById<Button>(R.id.btn_resend)?.apply {
                    setText(R.string.simp_login_retry_get_challenge_code)
                    isEnabled = true
                }
            }
        }
        challengeCodeCountdown!!.start()
        // Resend stays disabled while the countdown runs.
        view?.findViewById<Button>(R.id.btn_resend)?.isEnabled = false
    }

    private fun pauseTimer(){
        challengeCodeCountdown?.cancel()
    }

    /**
     * Integer division truncates: 299_400 ms gives 299 s, then 4 min 59 s, shown as "04:59".
     */
    private fun updateCountDownText(millisUntilFinished: Long){
        val seconds = (millisUntilFinished / 1000).toInt()
        val minutes = (seconds / 60)
        val second = (seconds % 60)

        val timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, second)
        view?.findViewById<Button>(R.id.btn_resend)?.setText(timeLeftFormatted)
    }

    private fun unregisterSmsReceiver() {
        // The field is cleared after unregistering, so later calls from onDestroyView or
        // checkChallengeCode do nothing.
        smsReceiver?.let {
            activity?.unregisterReceiver(it)
            smsReceiver = null
        }
    }

    /**
     * Nothing happens when no context is attached; the success and failure listeners take no
     * action.
     */
    internal fun startSMSRetriever() {
        context?.run {
            val task: Task<Void> = SmsRetriever.getClient(this).startSmsRetriever()

            task.addOnSuccessListener {
                // Successfully started retriever, subscribe on com.google.android.gms.auth.api.phone.SMS_RETRIEVED
            }

            task.addOnFailureListener {
                // Failed to start retriever

            }
        }
    }
}
