/*
 * Supplies Google Maps info window content for live-location markers. getInfoWindow returns null
 * so the map keeps its default frame and asks getInfoContents for the inside. One inflated view is
 * reused for every marker, and both text fields are refilled on each call. Each marker's tag must
 * be a Pair of a Profile and a nullable LiveLocation, or the cast fails.
 */
package com.motorola.ptt.conversation.location.ui

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile

import java.util.Objects

class LiveLocationInfoWindowAdapter(private val context: Context,
                                    layoutInflater: LayoutInflater
): GoogleMap.InfoWindowAdapter {

    /**
     * This view is inflated once, with no parent, and shared by all markers.
     */
    private val contents: View = layoutInflater.inflate(R.layout.live_location_info_contents, null)

    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View {
        // requireNonNull throws a NullPointerException with this message when the marker has no
        // tag.
        @Suppress("UNCHECKED_CAST")
        val tag = Objects.requireNonNull(marker?.tag, "null cannot be cast to non-null type kotlin.Pair<com.motorola.ptt.model.profile.Profile, com.motorola.ptt.model.livelocation.LiveLocation?>") as Pair<Profile, LiveLocation?>
        val profile: Profile = tag.first

        // The dispatch's own ID gets a reference string; other profiles show their name, or their
        // ufmi when the name is null or blank.
        contents.findViewById<TextView>(R.id.textView_profile_name).text =
                if (profile.ufmi == MainApp.getInstance().ipDispatch.dispatchId)
                    context.resources.getString(R.string.profile_auto_reference)
                else
                    if (profile.name.isNullOrBlank()) profile.ufmi else profile.name

        // No LiveLocation leaves the field empty; a session number means the sharing is live and
        // shows the last update time, while a null one shows the ended text.
        contents.findViewById<TextView>(R.id.textView_live_until).text = tag.second?.let {
                    if (it.sessionNumber != null) {
                        val date = DateUtils.formatDateTime(context, it.lastUpdated, DateUtils.FORMAT_SHOW_TIME)
                        context.resources.getString(R.string.live_location_last_updated_info_window) + ": " + date
                    } else {
                        context.resources.getString(R.string.live_location_ended)
                    }
        } ?: ""

        return contents
    }

}
