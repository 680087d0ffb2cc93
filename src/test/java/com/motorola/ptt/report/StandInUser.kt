package com.motorola.ptt.report

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.motorola.ptt.MainApp
import com.motorola.ptt.accounts.AccountHelper
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.server.StandInServer

/**
 * Test helpers of reports, monitoring, notifications and backup: a user of the back-end stand-in's
 * data file signed in as the login leaves the app (account, token, dispatch id, accepted terms),
 * on Wi-Fi; the view-model factory that lifecycle keeps statically is dropped, since it would
 * hand the previous test's application to this test's view models.
 */
fun signIn(server: StandInServer, username: String) {
    // The device clock at the real time (Robolectric's starts in 1970): "today" is today.
    android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    val app = MainApp.getInstance()
    val user = server.list("users").map { it.asJsonObject }.first { it["username"].asString == username }
    val password = user["password"].asString
    AccountHelper.newAccount(app, username, password)
    AccountHelper.updateAccount(app, password, "$username;$password;acme-bu-1;localhost:${server.port()};0", null, null)
    app.ipDispatch.setDispatchId(user["ufmi"].asString)
    AccountHelper.setAuthToken(app, server.tokenFor(username))
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("preferences_welcome_complete", true)
        .putBoolean("preference_new_terms_and_condition", true)
        .putBoolean("service_enabled", true)
        .commit()
    val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    // On a device FirebaseApp starts with the process from the project's options; none here.
    FirebaseApp.clearInstancesForTest()
    FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
        .setApplicationId("1:0:android:0").setApiKey("none").setProjectId("none").build())
}

/** A request to the stand-in as another of its users would send it (e.g. an employee's report). */
fun sendAs(server: StandInServer, username: String, method: String, path: String, json: String): Int {
    val connection = URL(server.baseUrl() + path).openConnection() as HttpsURLConnection
    connection.requestMethod = method
    connection.doOutput = true
    connection.setRequestProperty("Authorization", "Bearer " + server.tokenFor(username))
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(json.toByteArray()) }
    return connection.responseCode.also { connection.disconnect() }
}

/** Runs the main looper until [done] holds (answers come back on other threads). */
fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** Clicks a view whose listener drops clicks within a second of the last one. */
fun clickLater(view: android.view.View) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
    view.performClick()
}

/**
 * Picks [action] in the main screen's drawer as a user does (drawer open, item tapped, drawer
 * closing with its slide) and gives the fragment of type [T] that the screen then shows.
 */
inline fun <reified T : androidx.fragment.app.Fragment> openFromDrawer(
    main: com.motorola.ptt.MainActivity, action: com.motorola.ptt.ui.NavigationDrawerManager.DrawerAction
): T {
    val drawer = main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(com.motorola.ptt.R.id.drawer_layout)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
    drawer.openDrawer(androidx.core.view.GravityCompat.START, false)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
    main.findViewById<com.google.android.material.navigation.NavigationView>(com.motorola.ptt.R.id.navigation_view)
        .menu.performIdentifierAction(action.id, 0)
    // The frames of the closing slide (Robolectric draws none itself).
    repeat(60) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))
        drawer.computeScroll()
    }
    shadowOf(Looper.getMainLooper()).idle()
    return main.supportFragmentManager.fragments.filterIsInstance<T>().single()
}
