package com.motorola.ptt.servers

import android.util.Base64
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.authenticator.SignUpRepository
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.settings.repository.ChangePasswordRepository
import com.motorola.ptt.subscription.SimplifiedLoginRetrieval
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The sign-in services as the app uses them: an account made by sign-up logs in with its
 * password, a changed password replaces the old one, an unpaid account is refused and marked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class AccountServicesTest {

    /**
     * JUnit needs a public rule, and a Kotlin property's backing field is private, so the
     * annotation goes on the generated getter.
     */
    @get:Rule
    val stand = StandInServerRule()

    private val app = RuntimeEnvironment.getApplication()

    /** The subscription look-up of a login, the password in Base64 as the app stores it. */
    private fun lookUp(name: String, password: String) = SubscriptionLoginRetrieval().getSubAccount(
        app, name + ";" + Base64.encodeToString(password.toByteArray(), Base64.DEFAULT))

    @Test
    fun signedUpAccountLogsInWithItsPassword() {
        val name = "new.user@mail.example"
        // runBlocking keeps the suspend call on the test thread; a null result fails the test at
        // the !!.
        assertTrue(runBlocking { SignUpRepository(app).sendUserName(name, false, "en") }!!.isSuccess())
        // The code comes straight from the server, so the test needs no mailbox.
        val code = stand.server().challengeCode(name)
        val retrieval = SimplifiedLoginRetrieval()
        // A wrong code is refused first, so the success that follows shows the check depends on
        // the code itself.
        assertEquals("CHALLENGE_CODE_INVALID",
            retrieval.registerOmicronUser(app, name, "en", "000000x", null, 2).errorCode)
        // The registration runs twice: first with the code and no password, then with the same
        // code and the new password.
        assertTrue(retrieval.registerOmicronUser(app, name, "en", code, null, 2).isSuccess())
        assertTrue(retrieval.registerOmicronUser(app, name, "en", code, "Fresh#2024", 3).isSuccess())

        val account = lookUp(name, "Fresh#2024")
        assertEquals("ACTIVE", account.Status)
        assertTrue(account.UFMI!!.startsWith("55*300*"))
        // A password that differs only in its last digit must be refused.
        assertEquals("CREDENTIAL_INVALID", lookUp(name, "Fresh#2025").errorCode)
    }

    @Test
    fun changedPasswordReplacesTheOldOne() {
        // The repository is given only host and port, with no scheme.
        val server = "localhost:" + stand.server().port()
        val repository = ChangePasswordRepository()
        // The result pairs a success flag with the message resource to show. A wrong old password
        // changes nothing.
        assertEquals(Pair(false, R.string.wrong_old_password),
            repository.changePassword("NotMine#1", "Bruno#2025z", "5511990000002", "acme-bu-1", server))
        assertEquals(Pair(true, R.string.password_changed),
            repository.changePassword("Acme#2024b", "Bruno#2025z", "5511990000002", "acme-bu-1", server))

        // After the change the old password is refused and the new one gives an active account.
        assertEquals("CREDENTIAL_INVALID", lookUp("5511990000002", "Acme#2024b").errorCode)
        assertEquals("ACTIVE", lookUp("5511990000002", "Bruno#2025z").Status)
    }

    @Test
    fun unpaidAccountIsRefusedAndMarked() {
        // Besides refusing the login, the look-up writes the account's billing state into the
        // app's settings.
        assertEquals("PAYMENT_PENDING", lookUp("5511990000005", "Elisa#2024").errorCode)
        assertEquals("naturalPersonBillingIssue", PreferenceManager.getDefaultSharedPreferences(app)
            .getString("preference_subscription_status", null))
    }
}
