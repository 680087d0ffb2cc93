/*
 * Receives SMS Retriever broadcasts and reports to its listener either the first six-digit code in
 * the message or an error. Only the retrieved action is handled, and statuses other than success
 * and timeout are ignored.
 */
package com.motorola.ptt.authenticator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.regex.Pattern

class SmsReceiver(private val listener: OnSmsReceiver) : BroadcastReceiver() {

    enum class SmsReceiverError {
        TIMEOUT,
        CODE_NOT_MATCH
    }

    interface OnSmsReceiver {
        fun onChallengeCodeReceived(challengeCode: String)
        fun onChallengeCodeError(error: SmsReceiverError)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            // Assumes the broadcast carries extras; the !! throws if they are missing.
            val extras = intent.extras!!
            when ((extras.get(SmsRetriever.EXTRA_STATUS) as Status).statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val smsMsg: String = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                    // Finds the first run of six digits anywhere in the message; no word boundary
                    // is needed, so "code 1234567" yields "123456".
                    val pattern = Pattern.compile("\\d{6}")
                    val matcher = pattern.matcher(smsMsg)
                    if (matcher.find()) {
                        val matchingSMSCode = matcher.group(0)
                        listener.onChallengeCodeReceived(matchingSMSCode!!)
                    } else {
                        // A message without six consecutive digits is reported as CODE_NOT_MATCH.
                        listener.onChallengeCodeError(SmsReceiverError.CODE_NOT_MATCH)
                    }
                }
                CommonStatusCodes.TIMEOUT -> listener.onChallengeCodeError(SmsReceiverError.TIMEOUT)
            }
        }
    }
}
