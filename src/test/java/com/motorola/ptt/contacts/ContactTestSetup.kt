package com.motorola.ptt.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.ContextMenu
import android.view.View
import android.widget.AdapterView
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.entry.Entry
import com.motorola.ptt.entry.NamedListItem
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount
import com.motorola.ptt.settings.forgetOldApplication
import com.motorola.ptt.settings.signInBruno
import com.motorola.ptt.capabilities.CapabilitiesIndex
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.settings.waitFor
import java.math.BigInteger
import org.robolectric.Robolectric
import standin.signalling.SignallingServer
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer

/** Test helper: Bruno (55*100*2) signed in at the back-end stand-in, the device contacts in place. */
fun signedInWithContacts(server: StandInServer): DeviceContacts {
    // Clears state left by an earlier test in the same process.
    forgetOldApplication()
    val app = MainApp.getInstance()
    // initializeApp throws if a default app already exists, so the instances are cleared first.
    FirebaseApp.clearInstancesForTest()
    FirebaseApp.initializeApp(app)
    signInBruno(server)
    // what the login stores for the XMPP account (its JID node names the user to the crowd server)
    com.motorola.ptt.accounts.AccountHelper.setXmppAccount(app, "55*100*2@ptt.example;Acme#2024b;localhost;5222")
    XmppAccount.initialize(app)
    // Marks the welcome and the terms as done, so neither comes before the main screen.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("preferences_welcome_complete", true)
        .putBoolean("preference_new_terms_and_condition", true).commit()
    // Contacts provider access needs these, and Robolectric grants none by default.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO)
    // Installed last, after the sign-in.
    return DeviceContacts.install()
}

/** Logged in to the signalling stand-in as the app attaches (dispatch service in service). */
fun attachToSignalling() {
    val app = MainApp.getInstance()
    SignallingServer.getInstance().reset()
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("preference_config_reg_initial_complete", "true").commit()
    // One bit per capability, at its ordinal: only Omicron and CrowdCall are set.
    CapabilityManager.getInstance(app).setSelfCapabilities(BigInteger.ONE.shiftLeft(CapabilitiesIndex.Omicron.ordinal)
        .or(BigInteger.ONE.shiftLeft(CapabilitiesIndex.CrowdCall.ordinal)))
    app.attach()
    // A state of 0 is taken as in service.
    waitFor("in service") { app.ipDispatch.getDispatchServiceState(Dispatch.Technology.OMICRON).state == 0 }
}

/** Logs out, so that later tests in this process find no session of this one. */
fun detachFromSignalling() {
    val app = MainApp.getInstance()
    app.detach()
    // Waits for the XMPP link to drop before the server is reset.
    waitFor("logged out") { !app.ipDispatch.isXmppConnected }
    SignallingServer.getInstance().reset()
}

/** The main screen, launched as the launcher does, showing the drawer list [action] (MainActivity's drawer ids). */
fun mainScreenWithList(action: Int): MainActivity {
    val app = MainApp.getInstance()
    val main = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    main.replaceListFragment(action, false)
    // Runs the main looper so the fragment transaction commits before the caller reads the list.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    return main
}

/** The rows of the list shown in the main screen: "[X]" for a section, else the entry's name. */
fun Activity.listRows(): List<String> {
    // "no list" turns up in waitFor messages, where an exception would not.
    val list = findViewById<ListView>(android.R.id.list) ?: return listOf("no list")
    return (0 until list.adapter.count).map {
        val item = list.adapter.getItem(it) as NamedListItem
        // Section headers are NamedListItems but not Entries.
        if (item is Entry) item.displayName else "[" + item.name + "]"
    }
}

/**
 * Only visible, non-empty texts, depth first in child order.
 */
fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap {
    when (val child = getChildAt(it)) {
        is ViewGroup -> child.texts()
        is TextView -> if (child.visibility == View.VISIBLE && child.text.isNotEmpty()) listOf(child.text.toString()) else listOf()
        else -> listOf()
    }
}

/**
 * Null when nothing was started; each call takes one intent off the queue.
 */
fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/** The context menu the current list fragment builds for row [position] (as a long press opens it). */
fun contextMenu(main: MainActivity, position: Int): android.view.Menu {
    val list = main.findViewById<ListView>(android.R.id.list)
    val fragment = main.supportFragmentManager.findFragmentById(com.motorola.ptt.R.id.content_frame)!!
    val menu = org.robolectric.fakes.RoboMenu(main)
    // Methods declared by ContextMenu, the header setters, return the proxy for chaining; Menu
    // methods go to the RoboMenu.
    val contextMenu = java.lang.reflect.Proxy.newProxyInstance(ContextMenu::class.java.classLoader,
        arrayOf(ContextMenu::class.java)) { proxy, method, args ->
        if (method.declaringClass == ContextMenu::class.java) proxy else method.invoke(menu, *(args ?: arrayOf()))
    } as ContextMenu
    fragment.onCreateContextMenu(contextMenu, list, AdapterView.AdapterContextMenuInfo(null, position, 0))
    return menu
}

/** Picks [item] of row [position]'s context menu in the current list fragment. */
fun contextItem(main: MainActivity, position: Int, item: Int) {
    // The menu is built first, as a long press would build it, before one of its items is picked.
    contextMenu(main, position)
    val fragment = main.supportFragmentManager.findFragmentById(com.motorola.ptt.R.id.content_frame)!!
    fragment.onContextItemSelected(object : org.robolectric.fakes.RoboMenuItem(item) {
        // The picked item carries row position as its menu info, as a real context menu item
        // would.
        override fun getMenuInfo() = AdapterView.AdapterContextMenuInfo(null, position, 0)
    })
    // Runs the work the pick posted, such as a confirm dialog, before the caller goes on.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}
