package com.motorola.ptt.servers

import android.util.Base64
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.authenticator.SignUpRepository
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.logout.ui.LockedLogoutActivity
import com.motorola.ptt.settings.repository.ChangePasswordRepository
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The sign-in services as the app uses them: an account made by sign-up logs in with its
 * password, a changed password replaces the old one, an unpaid account is refused and marked,
 * the locked logout takes only the company's PIN.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class AccountServicesTest {

    @get:Rule
    val stand = StandInServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /** The subscription look-up of a login, the password in Base64 as the app stores it. */
    private fun lookUp(name: String, password: String) = SubscriptionLoginRetrieval().getSubAccount(
        app, name + ";" + Base64.encodeToString(password.toByteArray(), Base64.DEFAULT))

    /** Bruno's dispatch account as the login leaves it. */
    private fun signInBruno() {
        AccountHelper.newAccount(app, "5511990000002", "Acme#2024b")
        AccountHelper.updateAccount(app, "Acme#2024b",
            "5511990000002;Acme#2024b;acme-bu-1;localhost:" + stand.server().port() + ";0", null, null)
        MainApp.getInstance().ipDispatch.setDispatchId("55*100*2")
    }

    @Test
    fun signedUpAccountLogsInWithItsPassword() {
        val name = "new.user@mail.example"
        assertTrue(runBlocking { SignUpRepository(app).sendUserName(name, false, "en") }!!.isSuccess())
        val code = stand.server().challengeCode(name)
        val retrieval = SimplifiedLoginRetrieval()
        assertEquals("CHALLENGE_CODE_INVALID",
            retrieval.registerOmicronUser(app, name, "en", "000000x", null, 2).errorCode)
        assertTrue(retrieval.registerOmicronUser(app, name, "en", code, null, 2).isSuccess())
        assertTrue(retrieval.registerOmicronUser(app, name, "en", code, "Fresh#2024", 3).isSuccess())

        val account = lookUp(name, "Fresh#2024")
        assertEquals("ACTIVE", account.Status)
        assertTrue(account.UFMI!!.startsWith("55*300*"))
        assertEquals("CREDENTIAL_INVALID", lookUp(name, "Fresh#2025").errorCode)
    }

    @Test
    fun changedPasswordReplacesTheOldOne() {
        val server = "localhost:" + stand.server().port()
        val repository = ChangePasswordRepository()
        assertEquals(Pair(false, R.string.wrong_old_password),
            repository.changePassword("NotMine#1", "Bruno#2025z", "5511990000002", "acme-bu-1", server))
        assertEquals(Pair(true, R.string.password_changed),
            repository.changePassword("Acme#2024b", "Bruno#2025z", "5511990000002", "acme-bu-1", server))

        assertEquals("CREDENTIAL_INVALID", lookUp("5511990000002", "Acme#2024b").errorCode)
        assertEquals("ACTIVE", lookUp("5511990000002", "Bruno#2025z").Status)
    }

    @Test
    fun unpaidAccountIsRefusedAndMarked() {
        assertEquals("PAYMENT_PENDING", lookUp("5511990000005", "Elisa#2024").errorCode)
        assertEquals("naturalPersonBillingIssue", PreferenceManager.getDefaultSharedPreferences(app)
            .getString("preference_subscription_status", null))
    }

    @Test
    fun lockedLogoutTakesOnlyTheCompanyPin() {
        signInBruno()
        val activity = Robolectric.buildActivity(LockedLogoutActivity::class.java).setup().get()
        val layout = activity.findViewById<TextInputLayout>(R.id.input_layout_password)
        fun enter(pin: String) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            layout.error = "?"
            activity.findViewById<EditText>(R.id.edit_text_password).setText(pin)
            activity.findViewById<Button>(R.id.btn_logout).performClick()
            val end = System.currentTimeMillis() + 10000
            while (layout.error == "?" && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }

        enter("1357")
        assertEquals(app.getString(R.string.locked_logout_invalid_password), layout.error)
        enter("2468")
        assertNull(layout.error)
        assertTrue(stand.server().requests().contains("POST /portal/locked-logout/validate-pin"))
    }
}
