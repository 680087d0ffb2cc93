package com.motorola.ptt.servers

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.authenticator.AuthenticatorActivity
import com.motorola.ptt.authenticator.ui.IdentificationView
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The phone login asks the sign-in server; its refusal is shown and no account is kept. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class LoginRefusalTest {

    /**
     * The annotation goes on the getter, because JUnit needs a public rule and the Kotlin backing
     * field is private.
     */
    @get:Rule
    val stand = StandInServerRule()

    /**
     * Logs in on the phone login screen (that of the simple-login builds) and returns the message
     * of the dialog the answer brings up.
     */
    private fun logIn(phone: String, password: String): String? {
        // The package name is set before the activity is built, so the activity takes the
        // simple-login path.
        MainApp.sManifestPackage = "com.motorola.mototalk"
        val activity = Robolectric.buildActivity(AuthenticatorActivity::class.java).setup().get()
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .navController.navigate(R.id.phoneLoginFragment)
        // Idling runs the navigation, so the phone login fragment's views exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<IdentificationView>(R.id.identification_view_phone).setLogin(phone)
        activity.findViewById<EditText>(R.id.edit_text_password).setText(password)
        activity.findViewById<Button>(R.id.btn_login).performClick()

        // The answer arrives on background work, so the loop pumps the main looper for up to 20
        // seconds and checks for a dialog after each pass.
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // If no dialog is showing, the latest one is not an AlertDialog, or it has no message
            // view, this yields null and polling continues.
            val message = (ShadowDialog.getLatestDialog() as? AlertDialog)
                ?.findViewById<TextView>(android.R.id.message)?.text
            if (!message.isNullOrEmpty()) {
                return message.toString()
            }
            Thread.sleep(20)
        }
        // Null means no message appeared in time, and the caller's assertEquals then fails on it.
        return null
    }

    @Test
    fun wrongPasswordIsRefusedAndShown() {
        // A wrong password brings up the first invalid-account message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_invalid_first_message),
            logIn("5511990000002", "NotMyPass1"))
        assertNull(AccountHelper.getCurrentAccount(RuntimeEnvironment.getApplication()))
        // Exactly one provisioning request, and nothing else, shows the refusal stopped the login
        // chain.
        assertEquals(listOf("POST /provisioning"), stand.server().requests())
    }

    @Test
    fun blockedAccountIsKeptOut() {
        // A blocked account brings up the suspended-account message instead.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.suspended_account_error_message),
            logIn("5511990000004", "Acme#2024d"))
        assertNull(AccountHelper.getCurrentAccount(RuntimeEnvironment.getApplication()))
        assertEquals(listOf("POST /provisioning"), stand.server().requests())
    }
}
