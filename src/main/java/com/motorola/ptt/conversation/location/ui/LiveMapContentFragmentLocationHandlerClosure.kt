/*
 * Handles live-map messages on the given looper, reading each payload from the AsyncResult in
 * msg.obj. Message 1 carries remote live-location data: for the fragment's own session it either
 * ends tracking for every known participant or merges the reported positions into the fragment's
 * map. Message 2 carries the user's own location, which goes straight into the map. Message kinds
 * other than 1 and 2 are ignored.
 */
package com.motorola.ptt.conversation.location.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Button

import com.motorola.ptt.R
import com.motorola.ptt.contentdata.LiveLocationContentRemoteData
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile

import org.jetbrains.anko.doAsync

class LiveMapContentFragmentLocationHandlerClosure(
        private val fragment: LiveMapContentFragment,
        looper: Looper
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        val ar = msg.obj as AsyncResult?
        when (msg.what) {
            // live location update of the session
            1 -> {

                val liveLocationContentRemoteData =
                    ar?.result as LiveLocationContentRemoteData
                // An end notice only counts when its session matches; one for another session also
                // fails the check in the else branch, so it is dropped.
                if (liveLocationContentRemoteData.ended &&
                        liveLocationContentRemoteData.liveLocationSession == fragment.sessionId) {
                    fragment.isLiveLocationEnded = true
                    // Every tracked entry is marked stale with lastUpdated -1 and its session
                    // number cleared, then each key gets its connection status refreshed.
                    fragment.locationsMap.entries.forEach{
                        val liveLocation = fragment.locationsMap[it.key]
                        if (liveLocation != null) {
                            liveLocation!!.lastUpdated = -1
                            liveLocation!!.sessionNumber = null
                        }
                        fragment.updateStatusConnection(it.key)
                    }
                } else {
                    if (liveLocationContentRemoteData.liveLocationSession == fragment.sessionId) {
                        liveLocationContentRemoteData.locationList.forEach {
                            // Each reported location is processed on a background thread, so the
                            // profile lookup does not run on the handler thread.
                            doAsync {
                                val ufmi = DispatchNumberUtils.getUfmiFromJid(it.ufmi)
                                // Entries whose JID gives no ufmi are skipped, and so are entries
                                // for the user's own address.
                                if (ufmi != null) {
                                    if (ufmi != fragment.myAddress) {
                                        val profileViewModel = fragment.profileViewModel
                                        val profileView = profileViewModel.selectProfile(ufmi)
                                        // Uses the stored profile when one exists, otherwise a
                                        // bare Profile built from the ufmi.
                                        profileView?.profile?.let { profile ->
                                            fragment.joinedProfiles.add(profile)
                                        } ?: fragment.joinedProfiles.add(Profile(ufmi))
                                        // A missing latestLocationDate becomes Long.MIN_VALUE.
                                        val liveLocation = LiveLocation(
                                                it.latitude,
                                                it.longitude,
                                                it.latestLocationDate
                                                        ?: Long.MIN_VALUE, -1,
                                                fragment.sessionId
                                        )
                                        fragment.updateLiveLocationMap(
                                                liveLocation,
                                                ufmi,
                                                it.isSharing
                                        )
                                    }
                                }
                            }
                        }
                        // Runs once the async blocks are queued, without waiting for them to
                        // finish.
                        fragment.locationsMutableLiveData.postValue(fragment.locationsMap)
                    }
                }
            }
            // own location update
            2 -> {

                val liveLocation: LiveLocation =
                    ar?.result as LiveLocation

                // A negative duration hides the stop button.
                if (liveLocation.duration < 0) {
                    fragment.view?.findViewById<Button>(R.id.btn_stop)!!.visibility = View.GONE
                }
                // This single-argument overload handles the user's own location, while other
                // participants use the three-argument form.
                fragment.updateLiveLocationMap(liveLocation)
            }
        }
    }
}
