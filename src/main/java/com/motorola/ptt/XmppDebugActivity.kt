/*
 * A debug screen with two buttons. One builds a NotificationIq addressed to the device's own JID
 * and hands it to the XMPP command interface. The other flips the
 * "preference_subscription_pending" boolean in the default shared preferences. Each button has a
 * checkbox that defers its action by 10 s through one Handler. Sending happens only while XMPP is
 * connected; otherwise a service-restricted toast is shown.
 */
package com.motorola.ptt

import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.NotificationIq
import org.jetbrains.anko.doAsync

class XmppDebugActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xmpp_debug_activity_layout)
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Computed once in onCreate, so if the dispatch id changes later, every send from this
        // screen still targets the old JID.
        val ownId =
            DispatchNumberUtils.getJidFromUfmi(MainApp.getInstance().ipDispatch.dispatchId)
        // The no-argument Handler binds to the calling thread's Looper, here the main thread, so
        // delayed actions run where toasts and preference edits are allowed.
        val handler = Handler()

        findViewById<Button>(R.id.btn_sendNotificationIq).setOnClickListener {
            if (findViewById<CheckBox>(R.id.checkbox_notificationIqDelay).isChecked) {
                Toast.makeText(this, "A NotificationIq will be sent in 10s", Toast.LENGTH_SHORT)
                    .show()
                handler.postDelayed({ sendIqMessage(ownId) }, 10000)
            } else {
                sendIqMessage(ownId)
            }
        }

        findViewById<Button>(R.id.btn_changeSuspendedAccountState).setOnClickListener {
            // The state is read at click time, so a delayed toggle writes the value decided then.
            // For example, false at the click becomes true written 10 s later, even if the
            // preference changed in between.
            val currentState = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("preference_subscription_pending", false)
            if (findViewById<CheckBox>(R.id.checkbox_changeSuspendedStateDelay).isChecked) {
                Toast.makeText(
                    this,
                    "Account Subscription Pending state will be changed in 10s",
                    Toast.LENGTH_SHORT
                )
                    .show()
                handler.postDelayed({ changeSubscriptionPendingState(!currentState) }, 10000)
            } else {
                changeSubscriptionPendingState(!currentState)
            }
        }
    }

    /**
     * Fills a SET-type IQ with a fixed sender and notification type, addressed to jid. It sends
     * the IQ only if the dispatch phone reports an XMPP connection.
     */
    private fun sendIqMessage(jid: String) {
        val iq = NotificationIq().apply {
            from = "admin.xmpp.example"
            notificationType = "generic_disconnect_reason"
            to = jid
            type = IQ.Type.SET
        }

        // The cast throws ClassCastException if ipDispatch is any other implementation.
        val dispatch = MainApp.getInstance().ipDispatch as IdenDispatchPhone

        if (dispatch.isXmppConnected) {
            val ril = dispatch.getDispatchCommandsInterface(
                Dispatch.Technology.OMICRON
            ) as XmppRil
            // The send runs on an Anko background thread. The toast below appears at once and does
            // not reflect whether the send succeeded.
            doAsync {
                ril.sendGenericIq(iq)
            }
            Toast.makeText(this, "Iq: ${iq.toXML()} sent", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.message_service_restricted), Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun changeSubscriptionPendingState(state: Boolean) {
        // apply() updates the in-memory preferences immediately, so the next click reads the new
        // value even before the disk write finishes.
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putBoolean("preference_subscription_pending", state)
            .apply()
        Toast.makeText(this, "Subscription Pending state set to $state", Toast.LENGTH_SHORT).show()
    }
}
