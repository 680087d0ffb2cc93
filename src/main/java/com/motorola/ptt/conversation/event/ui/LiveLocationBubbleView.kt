/*
 * Shows a live location share as a chat bubble with a small map and a marker drawn from the
 * originator's profile picture. bind reads the list item's newest conversation event into fields,
 * fills the "live until" text and an action label, and calls setMarkerOn. onContentCreated
 * prepares the MapView, and its async callback also calls setMarkerOn, so whichever of binding and
 * map readiness comes last places the marker. Taps on the bubble or map, and the enter key, send a
 * local broadcast to open the live map. The action label stops an outgoing share, or on an
 * incoming share opens the share-location screen.
 */
package com.motorola.ptt.conversation.event.ui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.EventStatus
import com.motorola.ptt.conversation.EventStatusDAO
import com.motorola.ptt.conversation.attachment.ui.ShareLocationActivity
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.conversation.ui.ConversationAdapterData
import com.motorola.ptt.conversation.ui.ConversationListItem
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.database.dao.LiveLocationDao
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.recorder.RecordingInfo
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import com.motorola.ptt.util.contactLoad.Contact

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LiveLocationBubbleView : MediaBubbleView<ConversationListItem>,
    View.OnClickListener {

    /**
     * Set in bind from the adapter's conversation and passed to ShareLocationActivity as its
     * "address" extra.
     */
    private var conversationAddress: String? = null
    /**
     * Sent with the map broadcast and used as the profile lookup key; setMarkerOn does nothing
     * while it is null.
     */
    private var originatorAddress: String? = null
    /**
     * Read once at construction; it is the sender in the end message and the address matched in
     * isSharingLiveLocation.
     */
    private var myAddress: String = MainApp.getInstance().ipDispatch.dispatchId
    /**
     * Null until the getMapAsync callback runs, so markers requested earlier are skipped and
     * placed later by that callback.
     */
    private var googleMap: GoogleMap? = null
    private var liveLocationId: Long? = null
    /**
     * Kept so the map callback can place the marker when bind ran before the map was ready.
     */
    private var latLng: LatLng? = null
    private var isWhiteListed : Boolean = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, isOutgoing: Boolean): super(context, isOutgoing)

    constructor(context: Context, isOutgoing: Boolean, isWhitelisted: Boolean) : super(context, isOutgoing) {
        this.isWhiteListed = isWhitelisted
    }

    /**
     * Does nothing while mDisableClick is set; otherwise it logs the event and broadcasts the live
     * location id and originator address.
     */
    private fun showMap() {
        if (!mDisableClick) {
            AnalyticsWrapper.logLiveLocationMapOpened()
            val intent = Intent("show_live_map_fragment")
            intent.putExtra("live_map_live_location_id", liveLocationId)
            intent.putExtra("address", originatorAddress)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    override fun onClick(v: View) {
        showMap()
    }

    override fun onEnterPressed() {
        showMap()
    }

    override fun canForward(): Boolean {
        return false
    }

    /**
     * Removes the stored live location before the base class handles the deletion;
     * stopLiveLocation ignores incoming events.
     */
    override fun onBubbleDeleted() {
        stopLiveLocation(true)
        super.onBubbleDeleted()
    }

    /**
     * Acts only on outgoing events. With isBubbleDeleted it just deletes the record; otherwise it
     * cancels a pending event, sends the end message, and updates the stored bundle for the
     * session.
     */
    private fun stopLiveLocation(isBubbleDeleted : Boolean = false) {
        if (mListItem.newestConversationEvent.direction == ConversationEvent.EventDirection.Outgoing) {
            val liveLocationDao = LiveLocationDao()
            val currentLiveLocation = mListItem.newestConversationEvent.liveLocation
            // The id is copied onto the location object so the DAO and end message refer to this
            // event's record.
            currentLiveLocation.liveLocationId = mListItem.newestConversationEvent.liveLocationId
            if(isBubbleDeleted){
                liveLocationDao.deleteLiveLocation(currentLiveLocation, context)
            } else {
                val locationUfmi = LocationByUfmi(mListItem.newestConversationEvent.liveLocation, myAddress, false)
                // Only a Pending status becomes Cancelled; any other status is left unchanged.
                if (mListItem.newestConversationEvent.globalStatus == EventStatus.Status.Pending) {
                    EventStatusDAO().updateStatus(context, mListItem.newestConversationEvent, EventStatus.Status.Cancelled)
                }
                LocationUtils.sendLiveLocationEndMessage(currentLiveLocation)

                val conversationDao = ConversationEventDAO()
                val locationBundle: ArrayList<LocationByUfmi> = arrayListOf(locationUfmi)
                // The one-item bundle is keyed by the session number of the location being
                // stopped.
                conversationDao.updateBundleLiveLocation(locationBundle, mListItem.newestConversationEvent.liveLocation.sessionNumber, context)
            }
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.view_bubble_content_live_location
    }

    /**
     * The MapView gets onCreate(null) with no saved state and is made non-clickable, while the
     * map's own click listener opens the live map.
     */
    override fun onContentCreated() {
        super.onContentCreated()
        mBubble.setOnClickListener(this)
        (findViewById(R.id.live_location_map) as MapView).apply {
            MapsInitializer.initialize(context)
            this.onCreate(null)
            this.isClickable = false

            this.getMapAsync { rootGoogleMap ->
                googleMap = rootGoogleMap
                googleMap?.setOnMapClickListener { showMap() }
                setMarkerOn(latLng)
            }
        }
    }

    override fun bind(adapterData: ConversationAdapterData?,
                      listItem: ConversationListItem?,
                      contact: Contact?,
                      recordingInfo: RecordingInfo?) {
        super.bind(adapterData, listItem, contact, recordingInfo)
        // The listener is set again on each bind and reads mIsOutgoing and the label at click
        // time.
        val actionView = findViewById(R.id.share_location_text) as TextView
        actionView.setSafeOnClickListener {
            when {
                mIsOutgoing -> {
                    AnalyticsWrapper.logStopLiveLocationAction(AnalyticsWrapper.StopLiveLocation.BUBBLE)
                    stopLiveLocation()
                }
                (findViewById(R.id.share_location_text) as TextView).text == context.getString(R.string.send_share_location) -> {
                    val intent = Intent(context, ShareLocationActivity::class.java)
                    intent.putExtra("address", conversationAddress)
                    intent.putExtra("extra_open_directly_live_location", true)
                    context.startActivity(intent)
                }
            }
        }

        val item = listItem
        val event = item?.newestConversationEvent
        val liveUntilTextView = findViewById(R.id.textView_live_until) as TextView
        if (event != null) {
            val liveLocation = event.liveLocation
            // The fields and end-time text are only updated when the event carries a live
            // location.
            liveLocation?.let { location ->
                liveLocationId = event.liveLocationId
                latLng = LatLng(location.latitude, location.longitude)
                originatorAddress = event.originatorAddress
                conversationAddress = adapterData?.conversation?.address
                setMarkerOn(latLng)

                val imageView = findViewById(R.id.imageView_live_until) as ImageView

                // Duration is in minutes
                val endDate = location.duration * 60000L + event.timestamp
                // Active means the location has a session number; the computed end time is shown
                // even if it has already passed, with the "tomorrow" string used when it falls on
                // the next day.
                if (isActiveLiveLocation()) {
                    liveUntilTextView.text =
                        context.resources.getString(R.string.live_location_live_until_bubble) +
                                " ${when {
                                    DateUtils.isTomorrow(endDate) -> {
                                        context.resources.getString(R.string.live_location_live_until_bubble_tomorrow)
                                    }
                                    else -> {
                                        DateUtils.formatDateTime(context, endDate, 1)
                                    }
                                }}"
                } else {
                    liveUntilTextView.text =
                        context.resources.getString(R.string.live_location_ended)
                }

                imageView.setColorFilter(getColor(R.color.theme_color))
                liveUntilTextView.setTextColor(getColor(R.color.bubble_theme_details_color))
            }
        }

        (findViewById(R.id.share_location_text) as TextView).let { textView ->
            if (isActiveLiveLocation()) {
                textView.visibility = View.VISIBLE
                val actionMessage = when {
                    mIsOutgoing -> context.getString(R.string.stop_share_location)
                    // This runs a database query on the calling thread during bind.
                    isSharingLiveLocation() -> context.getString(R.string.sharing_location)
                    else -> {
                        // Logged each time an incoming bubble is bound with the send offer.
                        AnalyticsWrapper.logShareLocationOnIncomingBubble()
                        context.getString(R.string.send_share_location)
                    }
                }
                textView.text = actionMessage
                textView.setTextColor(getColor(R.color.theme_dark))
                findViewById<View>(R.id.sharing_action_divider).visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
                findViewById<View>(R.id.sharing_action_divider).visibility = View.GONE
            }
        }

        // Incoming bubbles override the theme_dark color set above with theme_color.
        if (!mIsOutgoing) {
            (findViewById(R.id.share_location_text) as TextView).apply {
                setTextColor(getColor(R.color.theme_color))
            }
        }

        val shouldShowActionText = isActiveLiveLocation() && (isWhiteListed || mIsOutgoing)

        (findViewById(R.id.share_location_text) as TextView).visibility = shouldShowActionText.toVisibility()
        findViewById<View>(R.id.sharing_action_divider).visibility = shouldShowActionText.toVisibility()
    }

    /**
     * Guards the readiness check in setMarkerOn; the async marker work runs after the lock is
     * released.
     */
    private val mLock = Any()

    /**
     * Needs the map, a location and the originator address; if any is missing it returns and
     * relies on a later call from bind or the map callback.
     */
    private fun setMarkerOn(location: LatLng?) {
        synchronized(mLock) {
            val map = googleMap
            if (map != null && location != null && originatorAddress != null) {
                originatorAddress?.let { address ->
                    // The originator's profile is loaded off the UI thread to build the marker icon
                    doAsync {
                        // The profile is loaded off the UI thread because this is a database read.
                        val profileView = AppDatabase.getInstance(context).profileDao().selectProfile(address)
                        val profile = profileView?.profile
                        val markerOptions = MarkerOptions().position(location)
                        val bitmap = if (profile != null) {
                            LocationUtils.generateProfileBitmap(context, profile)
                        } else {
                            // Without a stored profile the icon is generated from a Profile built
                            // from the address alone.
                            LocationUtils.generateProfileBitmap(context, Profile(address))
                        }
                        val icon = BitmapDescriptorFactory.fromBitmap(bitmap!!)
                        // Activity is checked on the background thread: an active share draws at
                        // full opacity and an ended one at 0.45.
                        markerOptions.icon(icon).alpha(if (isActiveLiveLocation()) 1.0f else 0.45f)
                        uiThread {
                            // Clearing first keeps a single marker when bind and the map callback
                            // both place one; the camera moves without animation.
                            map.clear()
                            map.addMarker(markerOptions)
                            map.moveCamera(CameraUpdateFactory.newLatLng(location))
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the database holds a live location for the same session number sent from
     * myAddress.
     */
    private fun isSharingLiveLocation(): Boolean {
        val conversationEventDao = ConversationEventDAO()
        val liveLocation = mListItem?.newestConversationEvent?.liveLocation
        val locationBySessionAndAddress = conversationEventDao.selectLiveLocationBySessionIdAndAddress(liveLocation?.sessionNumber, myAddress, context)
        return locationBySessionAndAddress != null
    }

    /**
     * A missing live location or session number counts as inactive.
     */
    private fun isActiveLiveLocation(): Boolean {
        return (mListItem?.newestConversationEvent?.liveLocation?.sessionNumber != null)
    }

}
