/*
 * Robolectric tests for the hidden settings: the daily password check in HiddenSettingsUnlocker,
 * the keypad code that launches HiddenSettingsActivity, and the two debug screens it leads to.
 * Each test builds its activities with Robolectric, drives their views directly, and follows
 * navigation by reading the next started intent from the activity's shadow. The last test checks
 * that each choice reaches the live objects (OLog, AccountOverrides) and also shared preferences,
 * so a reload restores it.
 */
package com.motorola.ptt.hiddensettings

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.XmppConnectionSettingsActivity
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.conversation.keypad.ui.KeypadFragment
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.frameworks.logger.OLogSettingsActivity
import com.motorola.ptt.hiddensettings.ui.HiddenSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.motorola.ptt.settings.forgetOldApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class HiddenSettingsUnlockTest {
    /**
     * A getter rather than a stored value, so MainApp is looked up on every use instead of once
     * when the test object is built.
     */
    private val app get() = MainApp.getInstance()

    @org.junit.Before
    fun setUp() = forgetOldApplication()
    /**
     * Both instants are parsed in the JVM's default time zone and fall on different calendar days,
     * the second just past midnight, so a password built from the first day's digits has to fail
     * on the second.
     */
    private val day = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-03-15 10:30")!!
    private val nextDay = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-03-16 00:05")!!

    @Test
    fun passwordIsTheDayReadBackwardsAndExpiresWithTheDay() {
        // The accepted password is the first instant's yyyyMMdd digits in reverse order. The
        // forward digits and an empty string are refused, and the same reversed digits stop
        // working once the day changes, only minutes after midnight.
        assertTrue(HiddenSettingsUnlocker.checkPassword("51304202", day))
        assertFalse(HiddenSettingsUnlocker.checkPassword("20240315", day))
        assertFalse(HiddenSettingsUnlocker.checkPassword("", day))
        assertFalse(HiddenSettingsUnlocker.checkPassword("51304202", nextDay))
    }

    /** The keypad opens the hidden settings for their code only, and clears it. */
    @Test
    fun onlyTheSecretDialerCodeOpensTheHiddenSettings() {
        // OLogSettingsActivity only hosts the KeypadFragment here. commitNow adds the fragment
        // synchronously, so its digits field exists before findViewById.
        val host = Robolectric.buildActivity(OLogSettingsActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, KeypadFragment()).commitNow()
        val digits = host.findViewById<EditText>(R.id.digits)
        // Setting the text is enough to trigger the check, since no key presses are simulated. A
        // code differing by one digit must start nothing.
        digits.setText("##443335#")
        assertEquals(null, shadowOf(host).nextStartedActivity)
        digits.setText("##443336#")
        // The matching code starts HiddenSettingsActivity and then empties the field, so the code
        // is not left in the dialer.
        assertEquals(HiddenSettingsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertEquals("", digits.text.toString())
    }

    /** The hidden settings lead to the debug screens; the log level and the XMPP overrides are applied. */
    @Test
    fun hiddenSettingsOpenTheDebugScreensWhichApplyTheirSettings() {
        val hidden = Robolectric.buildActivity(HiddenSettingsActivity::class.java).setup().get()
        // The preference fragment sits in content_frame. Its preferences are clicked by key, and
        // each click is seen only as the intent it starts.
        val fragment = hidden.supportFragmentManager.findFragmentById(R.id.content_frame) as PreferenceFragmentCompat
        fragment.findPreference<Preference>("preference_olog_settings")!!.performClick()
        val ologIntent = shadowOf(hidden).nextStartedActivity
        assertEquals(OLogSettingsActivity::class.java.name, ologIntent.component!!.className)

        // The captured intent is passed back into buildActivity, so the debug screen starts just
        // as the click would start it.
        val olog = Robolectric.buildActivity(OLogSettingsActivity::class.java, ologIntent).setup().get()
        // Selects position 3 of the level spinner. The selection is delivered through the main
        // looper, which must be idled before the level is read back from default shared
        // preferences and from OLog.
        olog.findViewById<Spinner>(R.id.olog_level).setSelection(3)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_olog_dbg_level", -1))
        assertEquals(3, OLog.getLogLevel())

        fragment.findPreference<Preference>("preference_xmpp_connection_settings")!!.performClick()
        // The test adds the atlogin extra to the captured intent before building the XMPP screen.
        val xmppIntent = shadowOf(hidden).nextStartedActivity.putExtra("atlogin", true)
        val xmpp = Robolectric.buildActivity(XmppConnectionSettingsActivity::class.java, xmppIntent).setup().get()
        xmpp.findViewById<EditText>(R.id.xmpp_connection_settings_server_port).setText("5333")
        xmpp.findViewById<Button>(R.id.xmpp_connection_settings_apply).performClick()
        // Apply both stores the port in AccountOverrides and finishes the activity.
        assertEquals(5333, AccountOverrides.xmppPort)
        assertTrue(xmpp.isFinishing)
        // Zeroing the field and reloading from shared preferences shows that the port was
        // persisted, not only held in memory.
        AccountOverrides.xmppPort = 0
        AccountOverrides.loadFromSharedPrefs(app)
        assertEquals(5333, AccountOverrides.xmppPort)
    }
}
