/*
 * Remote content record for a live location share, adding a session id, coordinates, timing, an
 * ended flag and the collected locations to the shared fields.
 */
package com.motorola.ptt.contentdata

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi

class LiveLocationContentRemoteData : AbstractContentRemoteData() {
    override val type: ContentTypes = ContentTypes.LIVE_LOCATION

    var liveLocationSession: String? = null
    var locationId: Long? = null
    var coordinates: String? = null
    var lastUpdated: Long? = null
    var duration: Int? = null
    var ended = false

    var locationList: ArrayList<LocationByUfmi> = ArrayList<LocationByUfmi>()

}
