/*
 * Shows a received push message's data map as a short toast, using the message captured at
 * construction and the Context passed in when the closure is invoked.
 */
package com.motorola.ptt.firebase

import android.content.Context
import android.widget.Toast
import com.google.firebase.messaging.RemoteMessage

internal class PushNotificationServiceOnMessageReceivedClosure(
    private val remoteMessage: RemoteMessage
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        Toast.makeText(
            context,
            remoteMessage
                .data
                .toString(), Toast.LENGTH_SHORT
        ).show()
    }
}
