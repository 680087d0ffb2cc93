/*
 * Shows one point of sale on a map with its title and description, and lets the user confirm or
 * cancel it. onCreate parses the PointOfSale from a JSON intent extra, and the map, labels and
 * marker are set up only when that parse yields a value. Confirming returns the object as JSON
 * under the same extra key with RESULT_OK. The cancel icon, the back button and the toolbar up
 * arrow all end with RESULT_CANCELED. The lifecycle overrides reach the MapView only through
 * mapView, which repeats the null check that gated the map's setup.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.management.model.GeoLocation
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.util.let
import com.motorola.ptt.util.setSafeOnClickListener

class PointOfSaleDetailsActivity : BaseActivity() {

    /**
     * Stays null when the extra is missing or cannot be parsed; mapView and the map setup both
     * depend on it.
     */
    private var pointOfSale: PointOfSale? = null
    private var googleMap: GoogleMap? = null

    /**
     * Guards the marker update in setMarkerOn, which runs from the map-ready callback.
     */
    private val mLock = Any()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_of_sale_details)

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.choose_location_label)
        }

        intent?.extras?.let {
            try {
                pointOfSale = Gson().fromJson(it.getString("extra_point_of_sale_value"), PointOfSale::class.java)
            } catch (e: Exception) {
                OLog.d(TAG, "It was not possible to parse Point of Sale json")
                pointOfSale = null
            }
        }

        findViewById<ImageView>(R.id.image_view_cancel).setSafeOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<Button>(R.id.btn_choose_location).setSafeOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra("extra_point_of_sale_value", Gson().toJson(pointOfSale))
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

        pointOfSale?.let { pos ->
            MapsInitializer.initialize(this)
            // The MapView needs onCreate forwarded before any other use; passing null means no
            // saved map state is restored.
            findViewById<MapView>(R.id.map_view).onCreate(null)
            findViewById<MapView>(R.id.map_view).isClickable = false
            findViewById<MapView>(R.id.map_view).getMapAsync { map ->
                googleMap = map
                // Runs only once the map is ready, so googleMap is assigned before the marker is
                // placed.
                setMarkerOn(pos.address?.location)
            }

            findViewById<TextView>(R.id.text_view_location_title).text = pointOfSale?.title
            findViewById<TextView>(R.id.text_view_location_description).text = pointOfSale?.description
        }
    }

    override fun onStart() {
        super.onStart()
        mapView()?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView()?.onResume()
    }

    override fun onPause() {
        // On teardown the map is told before super, the reverse of the order used in onStart and
        // onResume.
        mapView()?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView()?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView()?.onDestroy()
        super.onDestroy()
    }

    /**
     * Returns null when no point of sale was loaded, because the MapView then never received
     * onCreate, so it gets no other lifecycle calls either.
     */
    private fun mapView(): MapView? =
        if (pointOfSale != null) findViewById<MapView>(R.id.map_view) else null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Marks the result as cancelled before the default back handling finishes the activity, so
        // the selector sees a cancel.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    private fun setMarkerOn(location: GeoLocation?) {
        synchronized(mLock) {
            // The lambda takes the map and the location as non-null types. Clearing the map first
            // leaves exactly one marker, and the camera then centres on it.
            Pair(googleMap, location).let { map: GoogleMap, location: GeoLocation ->
                val latLng = LatLng(location.latitude, location.longitude)
                map.clear()
                map.addMarker(MarkerOptions().position(latLng))
                map.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            }
        }
    }

    companion object {
        const val TAG = "PointOfSaleDetailsActivity"
    }
}
