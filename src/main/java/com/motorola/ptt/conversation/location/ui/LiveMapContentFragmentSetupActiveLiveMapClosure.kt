/*
 * Prepares the stop control of a live map with an active session. It shows the stop button and, if
 * the user's own entry is found in locationsMap under myAddress, attaches a listener that ends
 * sharing. The listener sends the end message, writes the user's entry as not sharing into the
 * conversation bundle for that session, closes the screen and logs the action. The lambda
 * parameter is ignored; all state comes from the fragment and context captured at construction.
 */
package com.motorola.ptt.conversation.location.ui

import android.content.Context
import android.view.View
import android.widget.Button

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi

class LiveMapContentFragmentSetupActiveLiveMapClosure(
        private val fragment: LiveMapContentFragment,
        private val context: Context
) : (LiveMapContentFragment) -> Unit {
    override fun invoke(it: LiveMapContentFragment) {

        // The !! throws if the fragment has no view yet, so this must run after the view is
        // created.
        fragment.view?.findViewById<Button>(R.id.btn_stop)!!.visibility = View.VISIBLE
        // The location is captured once here, so a later click sends the entry that existed at
        // setup time, not a newer one.
        val currentLocation = fragment.locationsMap.get(fragment.myAddress)

        // The stop listener is attached only when the user's own location is already in
        // locationsMap, so the button can be visible yet do nothing.
        if (currentLocation != null) {
            fragment.view?.findViewById<Button>(R.id.btn_stop)!!.setOnClickListener { _ ->
                LocationUtils.sendLiveLocationEndMessage(
                        currentLocation
                )
                val myDispatchId = MainApp.getInstance().ipDispatch.dispatchId
                // The last argument false records the user's own entry as no longer sharing in the
                // stored bundle.
                val item = LocationByUfmi(currentLocation, myDispatchId, false)
                val conversationEventDAO = ConversationEventDAO()
                conversationEventDAO.updateBundleLiveLocation(
                        arrayListOf(item), currentLocation.sessionNumber, context
                )
                // Leaves the map screen after the end message is sent and the conversation bundle
                // is updated.
                fragment.fragmentManager?.popBackStack()
                AnalyticsWrapper.logStopLiveLocationAction(AnalyticsWrapper.StopLiveLocation.MAP_FRAGMENT)
            }
        }
    }
}
