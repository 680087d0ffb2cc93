/*
 * Shows the people taking part in a live-location share as markers on a Google map, one per joined
 * profile, fading markers whose location is stale or ended. Locations live in locationsMap, keyed
 * by the same address string used for profiles and markers. Any assignment or post to
 * locationsMutableLiveData triggers updatePositions, which moves or creates markers and may
 * reframe the camera. Data comes from setupActiveLiveMap (a whole session, loaded off the main
 * thread), setupInactiveLiveMap (one past location) or updateLiveLocationMap. Coordinates are
 * saved in onPause, and dispatch listeners and the pending request runnable are torn down in
 * onDestroyView.
 */
package com.motorola.ptt.conversation.location.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.database.dao.LiveLocationDao
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.viewmodel.ProfileViewModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.math.min

class LiveMapContentFragment : Fragment() {

    private var liveLocationId : Long? = null
    private var originatorAddress: String? = null

    internal lateinit var profileViewModel: ProfileViewModel

    private val idenDispatchPhone = MainApp.getInstance().ipDispatch as IdenDispatchPhone
    /**
     * Insertion-ordered and wrapped for thread safety, because background tasks add to it while
     * the main thread iterates; iteration must still hold its lock, as updatePositions and
     * animateCameraToMarkers do.
     */
    internal val joinedProfiles: MutableSet<Profile> = Collections.synchronizedSet(LinkedHashSet<Profile>())
    /**
     * Keyed by profile ufmi / phone number; reassigned wholesale by setupActiveLiveMap, so code
     * should read the property each time rather than keep a reference.
     */
    internal var locationsMap: MutableMap<String, LiveLocation> = LinkedHashMap()

    internal val locationsMutableLiveData: MutableLiveData<Map<String, LiveLocation>> = MutableLiveData()
    /**
     * Markers keyed like locationsMap, so updatePositions moves an existing marker instead of
     * adding a duplicate.
     */
    private val profileMarkers = mutableMapOf<String, Marker>()

    internal var googleMap: GoogleMap? = null

    /**
     * Cleared when the user drags the map or taps a marker, set again by the recenter button;
     * while false, updates move markers but leave the camera alone.
     */
    private var isCentered = true

    internal val myAddress: String = MainApp.getInstance().ipDispatch.dispatchId

    internal var liveLocationRequestTimer = LIVE_LOCATION_REQUEST_TIMER_DEFAULT
    /**
     * Milliseconds; a location older than this (60000 ms) is drawn as offline.
     */
    private var liveLocationOfflineTimer = (60 * 1000).toLong()
    internal val dispatchCommandsInterface =
        idenDispatchPhone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
    /**
     * Both TypedValues are filled from dimension resources in onViewCreated and read as floats for
     * marker alpha.
     */
    private val offlineMarkerOpacity = TypedValue()
    private val onlineMarkerOpacity = TypedValue()
    internal var isLiveLocationEnded = false

    /**
     * Placeholder until onCreateView replaces it with a quarter of the smaller screen dimension.
     */
    private var cameraPadding = 100


    internal lateinit var sessionId: String

    internal val liveLocationRequestRunnable =
        LiveMapContentFragmentLiveLocationRequestRunnableClosure(
            this
        )

    internal val locationHandler: Handler =
        LiveMapContentFragmentLocationHandlerClosure(this, Looper.getMainLooper())

    companion object {
        private const val LIVE_LOCATION_REQUEST_TIMER_DEFAULT: Long = 1000
        private const val CONTENT_LIVE_LOCATION_CHANGES = 1
        private const val CONTENT_SELF_LIVE_LOCATION_CHANGES = 2
        private const val MARKERS_MARGIN = 0.0025

        val TAG: String = LiveMapContentFragment::class.java.simpleName

        // Kept in the companion, so it is shared by all instances: set true in onCreateView and
        // false in onDestroyView.
        var visible = false

        /** Use this factory method to create a new instance of this fragment.  */
        @JvmStatic
        fun newInstance(liveLocationId: Long, originatorAddress: String) =
            LiveMapContentFragment().apply {
                // These two keys are the ones read back in onCreateView.
                arguments = Bundle().apply {
                    putLong("live_map_live_location_id", liveLocationId)
                    putString("address", originatorAddress)
                }
            }
    }

    fun getIdenDispatchPhone() : IdenDispatchPhone{
        return idenDispatchPhone
    }

    /**
     * Re-evaluates the online/offline opacity of every joined profile's marker.
     */
    internal fun updateStatusConnection() {
        for (joinedProfile in joinedProfiles) {
            updateStatusConnection(joinedProfile.ufmi)
        }
    }


    /**
     * Does nothing when no marker exists yet for this number, and only writes alpha when it
     * differs.
     */
    private fun updateMarker(phoneNumber: String, alpha: Float) {
        val marker = profileMarkers[phoneNumber]
        if (marker != null) {
            if (marker.alpha != alpha) {
                marker.alpha = alpha
            }
        }
    }


    /**
     * Checks run in order and the first match wins; only a location that passes all four gets
     * online opacity. Example: lastUpdated 90 s ago gives timeDiff 90000 > 60000, so the marker
     * goes offline even if the session is still open. Profiles without an entry in locationsMap
     * are skipped.
     */
    internal fun updateStatusConnection(phoneNumber: String) {
        val liveLocation = locationsMap[phoneNumber] ?: return

        var timeDiff = liveLocation.lastUpdated
        timeDiff = System.currentTimeMillis() - timeDiff

        val status = timeDiff > liveLocationOfflineTimer

        // -1 in duration or lastUpdated is how an ended share is marked; updateLiveLocationMap
        // writes lastUpdated = -1 on stop.
        if (liveLocation.duration == -1 || liveLocation.lastUpdated == -1L) { // Ended share location
            OLog.d(TAG, "Update Status Connection end sharing: $phoneNumber")
            updateMarker(phoneNumber, offlineMarkerOpacity.float)
        } else if (liveLocation.sessionNumber == null) { // session already ended
            OLog.d(TAG, "Update Status Connection Session ID Null: $phoneNumber")
            updateMarker(phoneNumber, offlineMarkerOpacity.float)
        } else if (status) { // time diff is beyond configured time
            OLog.d(TAG, "Update Status Connection Offline: $phoneNumber")
            updateMarker(phoneNumber, offlineMarkerOpacity.float)
        } else if (isLiveLocationEnded) {
            OLog.d(TAG, "Update Status Connection Live Location Ended: $phoneNumber")
            updateMarker(phoneNumber, offlineMarkerOpacity.float)
        } else {
            OLog.d(TAG, "Online: $phoneNumber")
            updateMarker(phoneNumber, onlineMarkerOpacity.float)
        }
    }


    /**
     * Only changes the map data; it does not post to locationsMutableLiveData, so markers move
     * only once something else triggers updatePositions.
     */
    internal fun updateLiveLocationMap(
        selfLiveLocation: LiveLocation,
        phoneNumber: String = myAddress,
        isSharing: Boolean = true
    ) {
        if (isSharing) {
            // An existing entry is updated in place so its sessionNumber and duration survive;
            // only coordinates and timestamp are copied.
            locationsMap[phoneNumber]?.let {
                it.latitude = selfLiveLocation.latitude
                it.longitude = selfLiveLocation.longitude
                it.lastUpdated = selfLiveLocation.lastUpdated
            } ?: run {
                locationsMap[phoneNumber] = selfLiveLocation
            }
        } else {
            //  visual information for stop sharing
            locationsMap[phoneNumber]?.let {
                it.lastUpdated = -1
                it.sessionNumber = null
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        visible = true
        val view = inflater.inflate(R.layout.fragment_live_map, container, false)
        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        originatorAddress = arguments?.getString("address")
        liveLocationId = arguments?.getLong("live_map_live_location_id")
        // Missing preference yields -1, which the next check turns into the 1000 ms default, as
        // does 0.
        liveLocationRequestTimer = PreferenceManager.getDefaultSharedPreferences(context)
            .getLong("preference_live_location_request_timer", -1)

        if (liveLocationRequestTimer < 1) {
            liveLocationRequestTimer = LIVE_LOCATION_REQUEST_TIMER_DEFAULT
        }

        // Add listener for live view
        locationsMutableLiveData.value = locationsMap
        // Bound to viewLifecycleOwner so updates stop after the view is destroyed.
        locationsMutableLiveData.observe(
            viewLifecycleOwner,
            { locations ->
                updatePositions()
            }
        )

        //Calculate padding for map bounds
       cameraPadding = min(
            resources.displayMetrics.widthPixels,
            resources.displayMetrics.heightPixels
        ).let {
           (it * 0.25).toInt()
        }

        // Worked example of the padding above: a 1080 x 2340 screen gives min 1080, times 0.25 =
        // 270 px.
        return view
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // resolveRefs true follows resource references so the TypedValue holds the final float
        // used for alpha.
        resources.getValue(R.dimen.live_location_alpha_offline, offlineMarkerOpacity, true)
        resources.getValue(R.dimen.live_location_alpha_online, onlineMarkerOpacity, true)

        // Layout setup
        setupLayoutElements(view)

        // Map setup
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.live_map_fragment) as SupportMapFragment?
        mapFragment?.getMapAsync { gMap ->
            gMap.setOnCameraMoveStartedListener { reason ->
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    isCentered = false
                }
            }
            gMap.setOnMarkerClickListener {
                AnalyticsWrapper.logLiveLocationMapMarkerClicked()
                isCentered = false
                false
            }
            // Stored only once the map is ready; until then updatePositions and the camera helpers
            // skip their map work.
            googleMap = gMap
            // if the fragment has a Live location Id, load the previous markers
            liveLocationId?.let { liveLocationId ->
                context?.let { context ->
                    googleMap?.setInfoWindowAdapter(LiveLocationInfoWindowAdapter(context,layoutInflater))
                    googleMap?.setOnInfoWindowClickListener { marker ->
                        AnalyticsWrapper.logLiveLocationInfoWindowClicked()
                        // Tags are set in updatePositions as Pair(profile, location at marker
                        // creation); the location part is not refreshed when the marker moves.
                        val associatedProfile = marker.tag as Pair<Profile, LiveLocation?>
                        // Tapping one's own info window does nothing; others open their
                        // conversation by address.
                        if ((associatedProfile.first.ufmi != myAddress)) {
                            val openProfileIntent =
                                Intent(context, ConversationActivity::class.java)
                            // Needed because the activity is started from a Context that may not
                            // be an Activity.
                            openProfileIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            openProfileIntent.putExtra("address", associatedProfile.first.ufmi)
                            context.startActivity(openProfileIntent)
                        }
                    }
                    // Runs the initial load for this live location id on a background thread.
                    doAsync(task = LiveMapContentFragmentOnViewCreatedClosure(liveLocationId, context, this))
                }
            }
        }
    }

    /**
     * While the share is still running, the current coordinates of every joined profile that has a
     * location are written to the database, one DAO call per location.
     */
    override fun onPause() {
        super.onPause()
        if (!isLiveLocationEnded) {
            val profileLocations =
                ArrayList<LiveLocation>()
            for (profile in joinedProfiles) {
                val profileLocation = locationsMap[profile.ufmi] ?: continue
                profileLocations.add(profileLocation)
            }
            context?.let { context ->
                profileLocations.forEach {
                    val liveLocationDao =
                        LiveLocationDao()
                    liveLocationDao.updateLiveLocationCoordinates(it, context)
                }
            }
        }
    }

    /**
     * Unregisters both dispatch listeners and drops any queued request runnable before the view
     * goes away, so neither fires against a destroyed view.
     */
    override fun onDestroyView() {
        dispatchCommandsInterface.unregisterForLiveLocationChanges()
        dispatchCommandsInterface.unregisterForSelfLocationChanges()
        locationHandler.removeCallbacks(
            liveLocationRequestRunnable
        )
        visible = false
        super.onDestroyView()
    }

    /**
     * Walks joined profiles under the set's lock; profiles with no location are skipped. Each
     * location is added to the bounds, then its marker is moved or, on first sight, created with a
     * generated profile bitmap and tagged for the info window. Nothing is drawn if the map or
     * context is not ready, but the bounds are still built.
     */
    private fun updatePositions() {
        val liveLocations = ArrayList<LiveLocation>()
        val boundsBuilder = LatLngBounds.builder()
        synchronized(joinedProfiles) {
            for (profile in joinedProfiles) {
                val liveLocation = locationsMap[profile.ufmi] ?: continue
                liveLocations.add(liveLocation)

                val latLng = LatLng(liveLocation.latitude, liveLocation.longitude)

                boundsBuilder.include(latLng)

                googleMap?.let { map ->
                    val foundMarker = profileMarkers[profile.ufmi]
                    if (foundMarker != null) {
                        foundMarker.position = latLng
                    } else {
                        context?.let { ctx ->
                            val marker = map.addMarker(
                                MarkerOptions()
                                    .position(latLng)
                                    .title(profile.name)
                                    .icon(
                                        BitmapDescriptorFactory.fromBitmap(
                                            LocationUtils.generateProfileBitmap(
                                                ctx,
                                                profile
                                            )!!
                                        )
                                    )
                            )!!
                            marker.tag = Pair(profile, locationsMap[profile.ufmi])
                            profileMarkers[profile.ufmi] = marker
                        }
                    }
                }
            }
        }

        // zoom the camera position accordingly
        if (isCentered) {
            // Skipped when the user has moved the map by hand, so live updates don't fight their
            // panning.
            animateCameraToMarkers(boundsBuilder)
        }
    }

    private fun setupLayoutElements(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Makes the root view focusable on API 26+ before requesting focus.
            view.focusable = View.FOCUSABLE
        }
        view.requestFocus()

        // this.view is already set here because this runs from onViewCreated.
        val recenterButton = this.view!!.findViewById<ImageButton>(R.id.btn_zoom_all)
        // Recentering rebuilds bounds from current locations and re-enables automatic camera
        // follow.
        recenterButton.setOnClickListener {
            isCentered = true

            val boundsBuilder = LatLngBounds.builder()
            for (profile in joinedProfiles) {
                val liveLocation = locationsMap[profile.ufmi] ?: continue
                val latLng = LatLng(liveLocation.latitude, liveLocation.longitude)
                boundsBuilder.include(latLng)
            }
            animateCameraToMarkers(boundsBuilder)
            AnalyticsWrapper.logRecenterButtonPressed()
        }
    }

    /**
     * Used to init data for active sessions
     */
    internal fun setupActiveLiveMap(
        context: Context,
        sessionNumber : String
    ) {

        // The whole session is loaded off the main thread and replaces locationsMap. For each
        // address the stored profile is added; a fallback Profile(address) is added only when no
        // profile was found, since add returns false (not null) for a duplicate.
        doAsync {
            locationsMap = ConversationEventDAO().selectLiveLocationsBySessionId(sessionNumber, context).toMutableMap()
            for (entry in locationsMap.entries) {
                val idDispatchProfile = profileViewModel.selectProfile(entry.key)
                var isAdded:Boolean? = null
                idDispatchProfile?.profile?.let {
                    isAdded= joinedProfiles.add(it)
                }
                if(isAdded==null){
                    joinedProfiles.add(Profile(entry.key))
                }
            }

            // The UI-thread closure runs only when one's own address is among the session's
            // locations.
            if (locationsMap.containsKey(myAddress)) {
                uiThread(
                    LiveMapContentFragmentSetupActiveLiveMapClosure(
                        this@LiveMapContentFragment,
                        context
                    )
                )
            }
        }
    }

    /**
     * Used to add past live locations to the map
     */
    internal fun setupInactiveLiveMap(liveLocation: LiveLocation) {
        // Stores the single past location under the originator's address before the background
        // profile lookup.
        if (originatorAddress != null) {
            locationsMap[originatorAddress!!] = liveLocation
            val address = originatorAddress!!
            doAsync {
                val selectedProfile =
                    profileViewModel.selectProfile(address)
                var isAdded: Boolean? = null
                selectedProfile?.profile?.let {
                    isAdded = joinedProfiles.add(it)
                }
                if (isAdded == null) {
                    joinedProfiles.add(Profile(address))
                }
                // postValue, not setValue, because this runs on a background thread; it triggers
                // updatePositions on the main thread.
                locationsMutableLiveData.postValue(locationsMap)
            }
        }
    }

    /**
     * The bounds are widened by MARKERS_MARGIN degrees on each side before animating, which gives
     * a single marker a non-empty area. Example: northeast (10.0, 20.0) and southwest (9.0, 19.0)
     * become (10.0025, 20.0025) and (8.9975, 18.9975).
     */
    private fun animateCameraToMarkers(boundsBuilder: LatLngBounds.Builder) {
        // The camera only moves when at least one joined profile has a location, because build()
        // on an empty builder is rejected by the Maps library with an exception.
        if (synchronized(joinedProfiles) { joinedProfiles.any { locationsMap.containsKey(it.ufmi) } }) {
            val bounds = boundsBuilder.build()
            val newLatNE = bounds.northeast.latitude + MARKERS_MARGIN
            val newLngNE = bounds.northeast.longitude + MARKERS_MARGIN
            val newNortheast = LatLng(newLatNE, newLngNE)

            val newLatSW = bounds.southwest.latitude - MARKERS_MARGIN
            val newLngSW = bounds.southwest.longitude - MARKERS_MARGIN
            val newSouthwest = LatLng(newLatSW, newLngSW)

            // The caller's builder is extended in place and built a second time with the margin
            // corners.
            boundsBuilder.include(newNortheast)
            boundsBuilder.include(newSouthwest)
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), cameraPadding)
            )
        }
    }
}
