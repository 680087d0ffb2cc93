/*
 * Body of an Anko async block that loads one stored live location by id, then prepares the map
 * fragment on the UI thread. With a session number, the fragment becomes an active live map.
 * setupActiveLiveMap runs, the dispatch layer is told to deliver live and own location changes to
 * the fragment's locationHandler, and periodic location requests start. Without a session number,
 * the stored record goes to setupInactiveLiveMap. The fragment's googleMap, sessionId,
 * locationHandler and request runnable are shared state that these steps read or set.
 */
package com.motorola.ptt.conversation.location.ui

import android.content.Context

import com.motorola.ptt.database.dao.LiveLocationDao
import com.motorola.ptt.model.livelocation.LiveLocation

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LiveMapContentFragmentOnViewCreatedClosure(
        private val liveLocationId: Long,
        private val context: Context,
        private val fragment: LiveMapContentFragment
) : (AnkoAsyncContext<LiveMapContentFragment>) -> Unit {

        override operator fun invoke(
                asyncContext: AnkoAsyncContext<LiveMapContentFragment>
        ) {
                // The database lookup runs on the async thread, and all view and map work is moved
                // to the UI thread below.
                val liveLocationDao = LiveLocationDao()
                // A null result leaves the fragment untouched: no camera move, no session, no
                // listeners and no requests.
                val liveLocation: LiveLocation? =
                        liveLocationDao.selectLiveLocation(liveLocationId, context)

                // The block captures liveLocation, so the UI thread works with the record loaded
                // here and does no database access of its own.
                asyncContext.uiThread {
                        if (liveLocation != null) {
                                val latLng = LatLng(liveLocation.latitude, liveLocation.longitude)
                                // Zoom level 16 centres the camera closely on the stored position;
                                // nothing moves while googleMap is still null.
                                fragment.googleMap?.moveCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                                latLng, 16f
                                        )
                                )
                                // A missing session number is stored as an empty string, which the
                                // check below treats the same as no session.
                                fragment.sessionId = liveLocation.sessionNumber ?: ""
                                // Without a session number the stored location is shown as an
                                // inactive map, and no listeners or requests are started.
                                if (!fragment.sessionId.isNullOrEmpty()) {
                                        // sessionId is read again through let because it is a
                                        // mutable property, so the compiler cannot smart cast it
                                        // after the isNullOrEmpty check.
                                        fragment.sessionId?.let { sessionId ->
                                                fragment.setupActiveLiveMap(context, sessionId)
                                        }
                                        // Message codes 1 and 2 must match the cases in the
                                        // location handler: 1 is a session update and 2 is an
                                        // own-location update.
                                        fragment.dispatchCommandsInterface.registerForLiveLocationChanges(
                                                fragment.locationHandler,
                                                1,
                                                null
                                        )
                                        // Both registrations pass null as the third argument and
                                        // point at the same handler, which tells the two update
                                        // kinds apart by message code.
                                        fragment.dispatchCommandsInterface.registerForSelfLocationChanges(
                                                fragment.locationHandler,
                                                2,
                                                null
                                        )
                                        // The first location request is delayed by one timer
                                        // interval; after that the runnable reschedules itself.
                                        fragment.locationHandler.postDelayed(
                                                fragment.liveLocationRequestRunnable,
                                                fragment.liveLocationRequestTimer
                                        )
                                } else {
                                        // The inactive map receives the whole stored record, not
                                        // just the point used for the camera.
                                        fragment.setupInactiveLiveMap(liveLocation)
                                }
                        }
                }
        }
}
