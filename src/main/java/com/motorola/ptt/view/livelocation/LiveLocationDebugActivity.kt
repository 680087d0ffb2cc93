/*
 * Provides a debug screen whose buttons each build one XMPP location packet with fixed test values
 * and hand it to the dispatch phone's XMPP RIL for sending. The phone, RIL, own JID and shared
 * session id are resolved once when the activity is constructed, and each send method reuses them.
 * Every handler takes the same path: check that XMPP is connected, fill the packet, send it on a
 * background thread, and show its XML in a toast. When XMPP is down, nothing is built or sent and
 * a service-restricted toast appears instead.
 */
package com.motorola.ptt.view.livelocation

import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationIQ
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationAckIq
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationMessageTarget
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationNotificationIQ
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorLocationMessage
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.OriginatorRequestLocationIq
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq
import org.jetbrains.anko.doAsync

/**
 * Has no state beyond the construction-time fields, so pressing a button twice sends two identical
 * packets.
 */
class LiveLocationDebugActivity : BaseActivity() {
    /**
     * The cast runs during construction, so the activity fails to instantiate if the app's
     * dispatch object is not an IdenDispatchPhone.
     */
    private val idenDispatchPhone = MainApp.getInstance().ipDispatch as IdenDispatchPhone
    /**
     * The JID is resolved once here, so a later change of dispatch id is not seen until the
     * activity is recreated.
     */
    private val jid = DispatchNumberUtils.getJidFromUfmi(MainApp.getInstance().ipDispatch.getDispatchId())
    /**
     * Shared by the start, ack, end-message, request and location-message packets so that they all
     * refer to the same test session.
     */
    private val sessionId = "1"
    /**
     * The OMICRON technology is expected to yield an XmppRil, and every send in this class goes
     * through this instance.
     */
    private val xmppRil = idenDispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil
    /**
     * Used as the plain-text location by the start IQ and the originator location message.
     */
    private val location = "45.0,90.0"
    /**
     * Used as the encoded location by the notification IQ and by the entry in the end-location
     * IQ's list.
     */
    private var locationBase64 = "LTIyLjgxMjIzMTUsLTQ3LjA2MTM4ODU= "

    /**
     * Only wires one click listener per packet type; no packet is sent until its button is
     * pressed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_live_location_debug)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        setSupportActionBar(toolbar)
        // Shows the up arrow in the toolbar set as the action bar just above.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btn_startLocationIq).setOnClickListener{
            sendStartLocationIq()
        }

        findViewById<Button>(R.id.btn_locationNotificationIq).setOnClickListener{
            sendLocationNotificationIQ()
        }

        findViewById<Button>(R.id.btn_locationAckIq).setOnClickListener{
            sendLocationAckIq()
        }

        findViewById<Button>(R.id.btn_endLocationIq).setOnClickListener{
            sendEndLocationIQ()
        }

        findViewById<Button>(R.id.btn_endLocationMessage).setOnClickListener{
            sendEndLocationMessage()
        }

        findViewById<Button>(R.id.btn_locationRequestIqTarget).setOnClickListener{
            sendTargetLocationRequestIq()
        }

        findViewById<Button>(R.id.btn_locationRequestIqOriginator).setOnClickListener{
            sendRequestLocationIQOriginator()
        }

        findViewById<Button>(R.id.btn_LocationMessageTarget).setOnClickListener{
            sendLocationMessageTarget()
        }

        findViewById<Button>(R.id.btn_LocationMessageOriginator).setOnClickListener{
            sendOriginatorLocationMessage()
        }
    }

    /**
     * Uses a dedicated RIL method instead of sendGenericIq, so the RIL decides how this IQ is
     * sent.
     */
    private fun sendStartLocationIq(){
        if (idenDispatchPhone.isXmppConnected()){
            val iq = StartLocationIq()
            iq.location = location
            iq.duration = 180
            // The target is built from a fixed UFMI, so the request goes to that test subscriber
            // and not to this device.
            iq.target = DispatchNumberUtils.getJidFromUfmi("100*200*3000")
            iq.from = DispatchNumberUtils.getJidFromUfmi(
                MainApp.getInstance().ipDispatch.dispatchId)
            // The id is fixed at 1, so repeated presses produce IQs with the same id.
            iq.id = 1L

            // The network send runs off the main thread, while the toast below is shown right
            // away, so it reports that the packet was queued, not that it was delivered.
            doAsync {
                xmppRil.sendStartLocationIq(iq)
            }

            Toast.makeText(this, "Start Location IQ " + iq.toXML() + " sent", Toast.LENGTH_SHORT).show()
        } else {
            // Reached whenever isXmppConnected() is false; no packet is created on this path.
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets the packet's from and to so that it looks like a server notification addressed to this
     * device's own JID, and sends it through the generic IQ path.
     */
    private fun sendLocationNotificationIQ(){
        if (idenDispatchPhone.isXmppConnected()){
            val iq = LocationNotificationIQ()
            iq.from = "location.ptt.example"
            iq.to = jid
            iq.latestLocation = locationBase64
            // Both server dates are zero here, unlike the end-location IQ, which carries fixed
            // non-zero values.
            iq.serverCurrentDate = 0
            iq.serverReceivingDate = 0
            iq.duration = 300
            iq.sid = "123"
            iq.originator = "1*10*100@ptt.example"

            doAsync {
                xmppRil.sendGenericIq(iq)
            }

            Toast.makeText(this, "Iq: " + iq.toXML() + " sent", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds an acknowledgement for the shared session id and sends it as a generic IQ addressed
     * to this device.
     */
    private fun sendLocationAckIq(){
        if (idenDispatchPhone.isXmppConnected()){
            val iq = LocationAckIq()
            iq.from = "location.ptt.example"
            iq.to = jid
            iq.serverCurrentDate = 0
            iq.serverReceivingDate = 0
            iq.sessionId = sessionId
            iq.target = "1*10*100@ptt.example"

            doAsync {
                xmppRil.sendGenericIq(iq)
            }

            Toast.makeText(this, "Iq: " + iq.toXML() + " sent", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Unlike the other packets, uses its own session id string rather than the shared sessionId,
     * so it does not refer to the same session.
     */
    private fun sendEndLocationIQ(){
        if (idenDispatchPhone.isXmppConnected()){
            val iq = EndLocationIQ()
            iq.from = "location.ptt.example"
            iq.to = jid
            iq.serverCurrentDate = 1553525644744
            iq.serverReceivingDate = 1553525644744
            iq.sid = "b1880077-1eca-49ab-a3ab-896c7433db1a"
            iq.originator = "100*200*3001@ptt.example"

            // Holds exactly one entry, for the same UFMI as the originator, with fixed coordinates
            // and the encoded location.
            val list = ArrayList<LocationByUfmi>()
            list.add(LocationByUfmi("100*200*3001@ptt.example", 30.0, -37.0,
                    locationBase64, null, 1553525542893, false))

            iq.locationList = list

            doAsync {
                xmppRil.sendGenericIq(iq)
            }

            Toast.makeText(this, "Iq: " + iq.toXML() + " sent", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Carries only the shared session id, and is sent through the RIL's dedicated
     * end-location-message method.
     */
    private fun sendEndLocationMessage(){
        if (idenDispatchPhone.isXmppConnected()){
            val message = EndLocationMessage()
            message.sessionId = sessionId

            doAsync {
                xmppRil.sendEndLocationMessage(message)
            }

            Toast.makeText(this, "End location message sent: " + message.toXML(),
                    Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only the session id is set on this IQ before it goes to the RIL's dedicated method.
     */
    private fun sendTargetLocationRequestIq(){
        if (idenDispatchPhone.isXmppConnected()){
            val iq = TargetLocationRequestIq()
            iq.sessionId = sessionId

            doAsync {
                xmppRil.sendTargetLocationRequestIq(iq)
            }

            Toast.makeText(this, "Location Request IQ " + iq.toXML() + " sent", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This packet type names its session field sid, but it receives the same shared value as the
     * sessionId fields elsewhere.
     */
    private fun sendRequestLocationIQOriginator(){
        if (idenDispatchPhone.isXmppConnected()){
            val iq = OriginatorRequestLocationIq()
            iq.from = "location.ptt.example"
            iq.to = jid
            iq.sid = sessionId

            doAsync {
                xmppRil.sendGenericIq(iq)
            }

            Toast.makeText(this, "Iq: " + iq.toXML() + " sent", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Both originator and target are this device's own JID, so the message is addressed to itself,
     * with a current location of "0" and zero dates.
     */
    private fun sendLocationMessageTarget(){
        if (idenDispatchPhone.isXmppConnected()){
            val target = LocationMessageTarget()
            target.sid = sessionId
            target.currentLocation = "0"
            target.serverCurrentDate = 0
            target.serverReceivingDate = 0
            target.originator = jid
            target.target = jid

            doAsync {
                xmppRil.sendLocationMessageTarget(target)
            }

            Toast.makeText(this, "Location message target " + target.toXML() +
                    " sent.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted),
                    Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Pairs the shared session id with the plain-text location and sends through the RIL's
     * originator-message method, then shows the XML.
     */
    private fun sendOriginatorLocationMessage(){
        if (idenDispatchPhone.isXmppConnected()){
            val message = OriginatorLocationMessage()
            message.sessionId = sessionId
            message.currentLocation = location

            doAsync {
                xmppRil.sendOriginatorLocationMessage(message)
            }

            Toast.makeText(this, "Location Message (Originator) " +
                    "sent: " + message.toXML(), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, resources.getString(R.string.message_service_restricted), Toast.LENGTH_SHORT).show()
        }
    }
}
