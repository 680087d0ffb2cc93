/*
 * Lets the user send the conversation partner either one position fix or a timed live share, using
 * the newest position reported by any enabled location provider. onCreate wires the two buttons,
 * asks CapabilityManager about the target and starts location updates once permission is held.
 * Every fix goes through showLocation, which stores it in currentLocation and refreshes the
 * buttons through updateButtons. sendCurrentLocation and requestLocation both read currentLocation
 * and finish the activity right after handing off the send. requestLocation also picks the session
 * id and sends on a background thread.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.Capabilities
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.contentdata.ContentManager
import com.motorola.ptt.conversation.ConversationDAO
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.permission.PermissionManager
import org.jetbrains.anko.doAsync
import java.util.UUID

/**
 * Shares the user's location with the conversation of the "address" extra: the current position
 * once (a location event), or live for a chosen time (LiveLocationBottomSheetDialog calls
 * requestLocation). A live share joins the conversation's active session, ending the user's own
 * earlier share in it, or starts a new session. "extra_open_directly_live_location" opens the
 * duration choice at once.
 */
class ShareLocationActivity : BaseActivity() {

    /**
     * Public, so code outside this activity can store the target's capabilities here. While it is
     * null, updateButtons treats the target as able to receive a live share.
     */
    var targetCapabilities: Capabilities? = null

    /**
     * Stays empty when the intent has no "address" extra, and is passed as it is to both send
     * paths.
     */
    private var address: String = ""
    private var currentLocation: Location? = null
    /**
     * Lazy, so the system service is looked up on first use, once the activity has a context.
     */
    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    /**
     * Only new fixes matter here. Status and provider on/off changes are ignored, so a provider
     * turning off leaves the last shown position in place.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            showLocation(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_location)
        setSupportActionBar(findViewById(R.id.tool_bar_share_location))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        address = intent?.getStringExtra("address") ?: ""

        findViewById<Button>(R.id.button_send_location).setOnClickListener { sendCurrentLocation() }
        findViewById<Button>(R.id.button_share_live_location).setOnClickListener { showLiveLocationOptions() }

        // The callback is wrapped in runOnUiThread, so updateButtons touches views on the UI
        // thread whatever thread reports the capabilities.
        CapabilityManager.getInstance(this).updateTargetCapabilities(
            address,
            TargetCapabilitiesListener(this, Runnable { runOnUiThread { updateButtons() } })
        )

        // Updates start here only if permission is already held. The same request code links a
        // later grant to onRequestPermissionsResult.
        if (PermissionManager.hasLocationPermissions(this, REQUEST_LOCATION_PERMISSION)) {
            startLocationUpdates()
        }

        // Skipped when the activity is recreated (savedInstanceState is non-null), because the
        // fragment manager restores a dialog that was showing, and showing it again would stack a
        // second copy.
        if (savedInstanceState == null && intent?.getBooleanExtra("extra_open_directly_live_location", false) == true) {
            showLiveLocationOptions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Updates start only when this activity's own request came back with every permission
        // granted.
        if (requestCode == REQUEST_LOCATION_PERMISSION && PermissionManager.verifyPermissions(*grantResults)) {
            startLocationUpdates()
        }
    }

    override fun onDestroy() {
        // Unregisters the listener from every provider, so the location service stops calling into
        // a destroyed activity.
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // getProviders(true) lists only enabled providers. With none enabled, nothing is shown and
        // no updates are requested.
        val providers = locationManager.getProviders(true)
        // Shows the most recent cached fix at once, chosen by fix time: a GPS fix at time 1000 and
        // a network fix at 2000 gives the network one. Providers with no cached fix are dropped
        // first.
        providers.mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { showLocation(it) }
        // A zero interval and zero distance ask for every fix. Delivery on the main looper lets
        // showLocation update views directly.
        providers.forEach {
            locationManager.requestLocationUpdates(it, 0L, 0f, locationListener, Looper.getMainLooper())
        }
    }

    private fun showLocation(location: Location) {
        currentLocation = location
        findViewById<TextView>(R.id.text_view_current_location).text =
            getString(R.string.share_location_current, location.latitude, location.longitude)
        updateButtons()
    }

    /**
     * The live share needs the target's live location capability; both need a position.
     */
    private fun updateButtons() {
        val hasLocation = currentLocation != null
        findViewById<Button>(R.id.button_send_location).isEnabled = hasLocation
        findViewById<Button>(R.id.button_share_live_location).isEnabled =
            hasLocation && targetCapabilities?.isLiveLocationCapable != false
    }

    private fun sendCurrentLocation() {
        // Guards against a missing position: shows the toast and returns without sending or
        // finishing.
        val location = currentLocation ?: return noLocation()
        LocationAttachmentHandler().sendLocation(LatLng(location.latitude, location.longitude), address)
        finish()
    }

    private fun showLiveLocationOptions() {
        LiveLocationBottomSheetDialog().show(supportFragmentManager, LiveLocationBottomSheetDialog.TAG)
    }

    /**
     * Starts a live share of [minutes] minutes (0: nothing chosen, nothing sent).
     */
    fun requestLocation(minutes: Int) {
        // Checked before the position, so a choice of 0 shows no toast either.
        if (minutes <= 0) return
        val location = currentLocation ?: return noLocation()
        val myAddress = MainApp.getInstance().ipDispatch.dispatchId
        val conversationEventDAO = ConversationEventDAO()
        val conversation = ConversationDAO().getConversation(this, address, true)
        // Empty string when there is no conversation for the address or no active session in it.
        val activeSession = conversation?.let { conversationEventDAO.getActiveCurrentSession(this, it.id) } ?: ""
        // Reusing the active session keeps the live share in the conversation's current session;
        // otherwise a random UUID starts a new one. Example: active "s1" gives session "s1", and
        // the task below runs with "s1"; "" gives a new UUID and no task.
        val session = if (activeSession.isNotEmpty()) activeSession else UUID.randomUUID().toString()
        // The timestamp is the moment of sending, not the fix time of the location.
        val liveLocation = LiveLocation(location.latitude, location.longitude, System.currentTimeMillis(), minutes, session)
        // Copied so the background block uses the address as it is at this moment.
        val targetAddress = address
        // When there is a task, it runs before the send in the same background block, so it
        // completes first. The activity finishes without waiting for either.
        doAsync {
            if (activeSession.isNotEmpty()) {
                RequestLocationTask(conversationEventDAO, myAddress, this@ShareLocationActivity, activeSession).invoke(this)
            }
            OLog.d(TAG, "Sharing live location for $minutes minutes in session $session")
            ContentManager.getInstance().sendLiveLocation(targetAddress, myAddress, liveLocation)
        }
        finish()
    }

    private fun noLocation() {
        Toast.makeText(this, R.string.share_location_unavailable, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val TAG = "ShareLocationActivity"
        private const val REQUEST_LOCATION_PERMISSION = 41
    }
}
