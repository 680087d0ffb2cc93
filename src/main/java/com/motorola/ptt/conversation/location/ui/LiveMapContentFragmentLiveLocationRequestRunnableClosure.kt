/*
 * Keeps asking for the live locations of the fragment's session: each run sends a
 * TargetLocationRequestIq carrying the session id, then reposts itself on the fragment's location
 * handler. The loop stops once the fragment marks live location as ended.
 */
package com.motorola.ptt.conversation.location.ui

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.TargetLocationRequestIq

class LiveMapContentFragmentLiveLocationRequestRunnableClosure(
        private val fragment: LiveMapContentFragment
): Runnable {

    override fun run() {
        if (!fragment.isLiveLocationEnded) {
            val xmppRil = fragment.dispatchCommandsInterface as XmppRil
            val location = TargetLocationRequestIq()
            location.sessionId = fragment.sessionId
            xmppRil.sendTargetLocationRequestIq(location)
            // The delay is liveLocationRequestTimer, so one request is sent per interval until the
            // flag above is set.
            fragment.locationHandler.postDelayed(this, fragment.liveLocationRequestTimer)
            fragment.updateStatusConnection()
        }
    }
}
