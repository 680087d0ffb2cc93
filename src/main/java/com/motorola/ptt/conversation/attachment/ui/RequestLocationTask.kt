/*
 * Background job that gathers this user's active live-location events for one session and hands
 * them back to the DAO as a bundle. It implements Function1 so it can be passed directly as an
 * Anko async body, and it ignores the async context it receives.
 */
package com.motorola.ptt.conversation.attachment.ui

import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi

import org.jetbrains.anko.AnkoAsyncContext

internal class RequestLocationTask(
    private val conversationEventDAO: ConversationEventDAO,
    private val myAddress: String?,
    private val activity: ShareLocationActivity,
    private val currentSession: String
) : Function1<AnkoAsyncContext<ShareLocationActivity>, Unit> {

    override fun invoke(p1: AnkoAsyncContext<ShareLocationActivity>) {
        // The DAO returns the active live locations for this address across all sessions, and the
        // loop below keeps only those for currentSession.
        val liveLocationEvents = conversationEventDAO.selectActiveLiveLocationsByAddress(myAddress, activity)
        val bundleLiveLocation = ArrayList<LocationByUfmi>()
        liveLocationEvents.forEach {
            // A null address becomes an empty string here.
            if (it.sessionNumber == currentSession) bundleLiveLocation.add(LocationByUfmi(it, myAddress.orEmpty(), true))
        }
        // Called even when no event matched, so the DAO receives an empty list in that case.
        conversationEventDAO.updateBundleLiveLocation(
            bundleLiveLocation,
            currentSession,
            activity
        )
    }
}
