package com.motorola.ptt.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.motorola.ptt.MainApp
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.capabilities.CapabilitiesIndex
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount
import androidx.preference.PreferenceManager
import java.math.BigInteger
import standin.signalling.SignallingServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.server.StandInServer

/** Test helper: runs the main looper until [condition] holds (background threads answer meanwhile). */
fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
    // The deadline is on the wall clock. idle() runs only the tasks already due and never moves
    // Robolectric's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The 20 ms sleep gives background threads real time to answer. At the 20000 ms default
        // that is at most about 1000 rounds.
        Thread.sleep(20)
    }
    // fail() throws AssertionError, so a caller never carries on after a timeout.
    fail("Timed out waiting for $what")
}

/**
 * Test helper: AndroidViewModelFactory keeps the first Application in a static field, while
 * Robolectric makes a new Application for each test; cleared so view models get the current one.
 */
fun forgetOldApplication() {
    // This uses reflection on a private static field, so the receiver is null. If the field is
    // renamed, this throws NoSuchFieldException.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}

/** Test helper: Bruno (55*100*2 at the back-end stand-in) signed in as the login leaves him, on Wi-Fi. */
fun signInBruno(server: StandInServer) {
    val app = MainApp.getInstance()
    AccountHelper.newAccount(app, "5511990000002", "Acme#2024b")
    AccountHelper.updateAccount(app, "Acme#2024b", "5511990000002;Acme#2024b;acme-bu-1;localhost:8443;0", null, null)
    app.ipDispatch.setDispatchId("55*100*2")
    AccountHelper.setAuthToken(app, server.tokenFor("5511990000002"))
    val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // The active network is given the Wi-Fi transport type for code that checks how the device is
    // connected.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
}

/** Test helper: logs Bruno in to the signalling stand-in as the app attaches, so XMPP is connected. */
fun connectXmpp() {
    val app = MainApp.getInstance()
    SignallingServer.getInstance().reset()
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
    AccountHelper.setXmppAccount(app, "55*100*2@ptt.example;Acme#2024b;localhost;5222")
    XmppAccount.initialize(app)
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("preference_config_reg_initial_complete", "true").commit()
    // Exactly one capability bit is set: 1 shifted left by the ordinal. For example, ordinal 3
    // gives 8.
    CapabilityManager.getInstance(app).setSelfCapabilities(BigInteger.ONE.shiftLeft(CapabilitiesIndex.Omicron.ordinal))
    app.attach()
    // This uses the default 20 s timeout.
    waitFor("XMPP connected") { app.ipDispatch.isXmppConnected }
}
