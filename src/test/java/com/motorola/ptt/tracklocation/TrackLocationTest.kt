/*
 * Runs location tracking end to end against the server that StandInServerRule provides, signing in
 * before each test. Each test delivers push payloads through PushNotificationService and feeds
 * locations to TrackLocationManager. It then checks the requests the server received and the user
 * record it keeps. The three tests cover accepting a request on its details screen, throttling
 * reports to the pushed frequency, and holding a frequency change until the service status allows
 * it.
 */
package com.motorola.ptt.tracklocation

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.motorola.ptt.MainService
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.RemoteMessage
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.firebase.PushNotificationService
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.signInBruno
import org.junit.Rule
import com.motorola.ptt.settings.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.google.android.gms.location.FusedLocationProviderClient
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowMDTAudioSystem::class, ShadowToneAudioManager::class])
class TrackLocationTest {
    @get:Rule
    val stand = StandInServerRule()
    /**
     * The signed-in user's ufmi; it selects that user's record and forms the permission path.
     */
    private val me = "55*100*2"
    /**
     * These are getters, so MainApp and its preferences are looked up on each use rather than once
     * when the test object is built.
     */
    private val app get() = MainApp.getInstance()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = signInBruno(stand.server())

    /**
     * Reads the server's current copy of the signed-in user, so each call sees fields written
     * since the last one; first throws if that user is absent.
     */
    private fun bruno() = stand.server().list("users").map { it.asJsonObject }.first { it["ufmi"].asString == me }

    private fun push(json: String) {
        // setupService creates the service before onMessageReceived runs, and the message's
        // payload extra carries the JSON under test.
        val service = Robolectric.setupService(PushNotificationService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "YOUR_FCM_SENDER_ID")
            putString("payload", json)
        }))
    }

    /**
     * Only latitude varies, so reports are told apart by latitude; timing comes from the explicit
     * timestamps passed to onLocationChanged, not from the fixed time field.
     */
    private fun location(lat: Double) = Location("fused").apply { latitude = lat; longitude = -46.6; time = 1000 }

    /** The company's request is posted, accepted on its screen, and the answer sent. */
    @Test
    fun companyRequestIsAcceptedAndTheAnswerSent() {
        push("""{"features":[{"name":"Map View","enabled":true}],"company":"ACME"}""")
        // The request is pending right after the push, before any screen is opened.
        assertTrue(TrackLocationManager.isPending())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // The Intent saved in the latest notification's PendingIntent is what a tap would open; it
        // builds the details screen below.
        val tap = shadowOf(notifications.last().contentIntent).savedIntent

        // Location permissions and GPS are in place before the details screen is created and Allow
        // is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val details = Robolectric.buildActivity(TrackLocationDetailsActivity::class.java, tap).setup().get()
        details.findViewById<Button>(R.id.btn_allow_track_location).performClick()

        assertTrue(details.isFinishing)
        waitFor("the answer sent") { stand.server().requests().contains("PUT /portal/track-location/$me/permission") }
        assertEquals("ACCEPTED", bruno()["trackLocationPermission"].asString)
        // The flag is read with a default of true, so it passes only once false is stored
        // explicitly, after the answer has gone out.
        waitFor("the answer marked as sent") { !prefs.getBoolean("preference_should_send_confirmation_to_server", true) }
        assertEquals(TrackLocationManager.RequestAnswer.ACCEPTED.value, prefs.getInt("preference_track_location_response", 0))
    }

    /** Reports go out at most once per window of the frequency the server set, and only while tracking. */
    @Test
    fun locationReportsKeepTheServersWindow() {
        // A fix before tracking starts is never reported, and it opens no window: the first
        // tracked fix, at the same 1,000,000, is still sent.
        TrackLocationManager.onLocationChanged(location(1.0), 1_000_000)
        val service = Robolectric.buildService(MainService::class.java).create().get()
        // Binding to MainService is answered by the service built here, so startMainService()
        // finds a running service under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MainService::class.java),
            service.onBind(Intent(app, MainService::class.java)))
        app.startMainService()
        shadowOf(Looper.getMainLooper()).idle()
        push("""{"operation":"start-location","frequency":60000}""")
        assertTrue(TrackLocationManager.isTracking())

        // With frequency 60000, the fix at 1,000,000 is sent. The fix at 1,059,999 comes 59,999 ms
        // later, inside the window, and is dropped. The fix at 1,060,000 comes exactly 60,000
        // later and is sent, so -23.5 and -23.7 reach the server.
        TrackLocationManager.onLocationChanged(location(-23.5), 1_000_000)
        TrackLocationManager.onLocationChanged(location(-23.6), 1_059_999)
        TrackLocationManager.onLocationChanged(location(-23.7), 1_060_000)
        waitFor("two reports") { bruno()["trackedLocations"]?.asJsonArray?.size() == 2 }
        // Sorted because the two reports may be stored in either order; ascending puts -23.7
        // first.
        assertEquals(listOf(-23.7, -23.5), bruno()["trackedLocations"].asJsonArray.map { it.asJsonObject["latitude"].asDouble }.sorted())

        push("""{"operation":"end-location"}""")
        TrackLocationManager.onLocationChanged(location(-23.8), 2_000_000)
        // With nothing expected to arrive there is no condition to wait for, so a fixed pause
        // gives a stray report time to land before the count is checked.
        Thread.sleep(300)
        assertEquals(2, bruno()["trackedLocations"].asJsonArray.size())
    }

    /** A new frequency while out of service starts no location updates; they start once back in service. */
    @Test
    fun newFrequencyOutOfServiceWaitsForTheService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val calls = mutableListOf<String>()
        // A dynamic proxy serves as the client: every call only records its method name and
        // returns null.
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) {
            _, method, _ -> calls += method.name; null } as FusedLocationProviderClient
        // Tracking is accepted, so only the service status can hold updates back.
        TrackLocationManager.updateTrackingStatus(
            TrackLocationManager.RequestStatus.TRACKING, TrackLocationManager.RequestAnswer.ACCEPTED)
        TrackLocationManager.setServiceStatusEnabled(app, false)
        TrackLocationManager.updateFrequency(app, 60000, client)
        // Out of service, the new frequency only removes updates and requests none.
        assertEquals(listOf("removeLocationUpdates"), calls)

        TrackLocationManager.setServiceStatusEnabled(app, true)
        // Enabling the service alone issues requestLocationUpdates, with no further call to
        // updateFrequency.
        assertEquals("requestLocationUpdates", calls.last())
    }
}
