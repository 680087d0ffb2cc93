package com.motorola.ptt.contacts

import android.app.AlarmManager
import android.content.ContentResolver
import android.content.Intent
import android.provider.ContactsContract
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager
import com.motorola.ptt.contacts.discovery.ContactDiscoveryResponseListener
import com.motorola.ptt.contacts.discovery.NewContactDAO
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.contacts.repository.ContactRepository
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveredInfo
import com.motorola.ptt.frameworks.dispatch.internal.contactdiscover.ContactDiscoveryType
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.waitFor
import com.motorola.ptt.start.ShadowFirebaseCrashlytics
import com.motorola.ptt.sync.SyncAdapter
import com.motorola.ptt.sync.SyncService
import com.motorola.ptt.util.ContactUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog

/**
 * Company contacts import and whitelist, contact discovery (then the sync) and inviting a friend
 * against the back-end stand-in, and their rules.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowFirebaseCrashlytics::class,
    com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem::class])
class ContactServerJobsTest {
    @get:Rule
    val stand = StandInServerRule()
    private lateinit var contacts: DeviceContacts
    private val app get() = MainApp.getInstance()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        contacts = signedInWithContacts(stand.server())
    }

    private var attached = false

    @org.junit.After
    fun logOut() {
        if (attached) detachFromSignalling()
    }

    private fun positiveButtonOfBaseDialog() =
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_positive)

    /** The empty contact list's import button fetches the company's contacts and, confirmed, stores them. */
    @Test
    fun companyContactsAreImported() {
        MainApp.setCompanyId(7)
        attachToSignalling().also { attached = true }
        val main = mainScreenWithList(1)
        val button = main.findViewById<android.view.View>(R.id.import_contacts_button)
        waitFor("the import button") { button.isShown }
        button.performClick()
        waitFor("the import offer") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.btn_positive) != null }
        assertTrue(stand.server().requests().toString() + ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.description).text,
            stand.server().requests().contains("GET /company/contacts"))
        positiveButtonOfBaseDialog().performClick()
        waitFor("the contacts stored") {
            contacts.numbers("Ana Souza") == listOf("55*100*1", "+5511990000001") &&
                contacts.numbers("Carla Dias") == listOf("55*100*3", "+5511990000003")
        }
        waitFor("the list") { main.listRows().containsAll(listOf("Ana Souza", "Carla Dias")) }
    }

    /** A contact saved without a name completes the stored contact of its PTT number, which keeps its name. */
    @Test
    fun contactSavedWithoutNameKeepsTheStoredOne() {
        val ana = contacts.add("Ana Souza", "55*100*1")
        ContactRepository(app).saveContact("", "55*100*1", "+5511990000001", "ana@acme.example")
        waitFor("the stored contact replaced") { ContactUtils.getContactIdFromUfmi(app, "55*100*1") != ana }
        assertEquals(listOf("55*100*1", "+5511990000001"), contacts.numbers("Ana Souza"))
    }

    private fun status(repository: ContactRepository, address: String): WhitelistStatus? {
        var status: WhitelistStatus? = null
        repository.checkIsWhitelisted(address).observeForever { status = it }
        waitFor("a status for $address") { status != null && status != WhitelistStatus.UPDATING_WHITELIST }
        return status
    }

    /** The import and the whitelist statuses: updating until the crowd server's answer is stored, then by membership. */
    @Test
    fun whitelistIsFetchedAndChecked() {
        val repository = ContactRepository(app)
        ContactRepository.isUpdating.value = true
        var first: WhitelistStatus? = null
        repository.checkIsWhitelisted("55*100*1").observeForever { if (first == null) first = it }
        waitFor("the first status") { first != null }
        assertEquals(WhitelistStatus.UPDATING_WHITELIST, first)

        // no whitelist stored yet: every address may be called
        ContactRepository.isUpdating.value = false
        assertEquals(WhitelistStatus.WHITELISTED, status(repository, "55*200*8"))

        attachToSignalling().also { attached = true }
        repository.updateWhitelisted()
        waitFor("the whitelist stored") {
            java.util.concurrent.Executors.newSingleThreadExecutor().submit<Long> { repository.userDao.countWhitelistedUsers() }.get() > 0
        }
        assertTrue(stand.server().requests().contains("POST /queryMembers"))
        assertEquals(WhitelistStatus.WHITELISTED, status(repository, "55*100*3"))
        assertEquals(WhitelistStatus.NOT_WHITELISTED, status(repository, "55*200*8"))
    }

    /** A whitelist refresh without a connection ends at once, so checks answer from the stored whitelist. */
    @Test
    fun whitelistRefreshWithoutConnectionEnds() {
        val repository = ContactRepository(app)
        ContactRepository.isUpdating.value = true
        repository.updateWhitelisted()
        assertEquals(WhitelistStatus.WHITELISTED, status(repository, "55*200*8"))
    }

    /** A phonebook number of a PTT user gets that user's PTT number, marked new; the account's contacts sync is asked for. */
    @Test
    fun discoveryAddsPttNumbersAndRequestsTheSync() {
        val ana = contacts.add("Ana", "+5511990000001")
        contacts.add("Dentist", "+551133334444")
        ContactDiscoveryManager.getInstance().runContactDiscovery()

        waitFor("the PTT number added") { contacts.numbers("Ana").contains("55*100*1") }
        assertTrue(stand.server().requests().contains("POST /discovery/contact/load"))
        assertEquals(listOf("+551133334444"), contacts.numbers("Dentist"))
        // the sync is asked for last, after the new contacts are stored
        waitFor("the sync requested") {
            (ShadowContentResolver.getStatus(AccountHelper.getCurrentAccount(app), ContactsContract.AUTHORITY)?.syncRequests ?: 0) > 0
        }
        assertTrue(NewContactDAO().getAllNewContacts(app).contains(ana))

        // the sync the system then runs through the account's sync service: Carla, added since, is found
        val service = app.packageManager.queryIntentServices(Intent("android.content.SyncAdapter").setPackage(app.packageName), 0)
        assertEquals(SyncService::class.java.name, service.single().serviceInfo.name)
        contacts.add("Carla", "+5511990000003")
        SyncAdapter(app, true).onPerformSync(AccountHelper.getCurrentAccount(app), android.os.Bundle(),
            ContactsContract.AUTHORITY, null, android.content.SyncResult())
        waitFor("Carla's PTT number added") { contacts.numbers("Carla").contains("55*100*3") }
    }

    /** The 7-day schedule: a run records its time and sets the next alarm a week on; no new run before then. */
    @Test
    fun discoveryRunsWeekly() {
        contacts.add("Ana", "+5511990000001")
        val manager = ContactDiscoveryManager.getInstance()
        manager.runContactDiscovery()
        waitFor("the run recorded") { prefs.getLong("preference_contact_discovery_last_sync", 0) > 0 }
        val lastSync = prefs.getLong("preference_contact_discovery_last_sync", 0)

        val alarm = {
            shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.lastOrNull {
                it.operation != null && shadowOf(it.operation).savedIntent.action == "CONTACT_DISCOVERY_ALARM"
            }
        }
        val week = AlarmManager.INTERVAL_DAY * 7
        waitFor("the weekly alarm") { (alarm()?.triggerAtTime ?: 0) >= lastSync + week - 1000 }
        assertEquals(week, alarm()!!.interval)

        // attached or not, a week has not passed
        assertFalse(manager.shouldRunDiscovery(app))
        prefs.edit().putLong("preference_contact_discovery_last_sync", lastSync - week).commit()
        assertEquals(app.isAttached, manager.shouldRunDiscovery(app))
    }

    /** Discovery results are written in batches of 450 operations; stale discovered numbers are removed. */
    @Test
    fun discoveryResultsAreAppliedInBatches() {
        val infos = (1..451).map { n ->
            contacts.add("Person $n", "+55119%08d".format(n))
            ContactDiscoveredInfo(ContactDiscoveryType.PTN, "55*7*$n", "+55119%08d".format(n))
        }
        val stale = contacts.add("Old", "+5511777777777")
        contacts.addLabelled(stale, "55*7*999", app.getString(R.string.native_contact_omega_title))

        ContactDiscoveryResponseListener(app).onContactDiscoveryResponse(infos, null)

        assertEquals(listOf(450, 1), contacts.batches)
        assertEquals(listOf("+55119%08d".format(451), "55*7*451"), contacts.numbers("Person 451"))
        assertEquals(listOf("+5511777777777"), contacts.numbers("Old"))
    }

    /** A contact known by e-mail alone gets the PTT number discovered for that address. */
    @Test
    fun discoveryAddsPttNumberToContactWithOnlyAnEmail() {
        val ana = contacts.add("Ana")
        contacts.addRow(ana, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ana@acme.example")

        ContactDiscoveryResponseListener(app).onContactDiscoveryResponse(
            listOf(ContactDiscoveredInfo(ContactDiscoveryType.EMAIL, "55*100*1", "ana@acme.example")), null)

        assertEquals(listOf("55*100*1"), contacts.numbers("Ana"))
    }

    /** The drawer's invite entry offers e-mail and SMS, each opened with the invitation naming my PTT number. */
    @Test
    fun friendIsInvitedByEmailAndSms() {
        val main = mainScreenWithList(0)
        for ((choice, scheme) in listOf(0 to "mailto", 1 to "smsto")) {
            main.showInviteFriendsDialog()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            shadowOf(dialog.listView).performItemClick(choice)
            val sent = started(main)!!
            assertEquals(Intent.ACTION_SENDTO, sent.action)
            assertEquals(scheme, sent.data!!.scheme)
            val text = sent.getStringExtra(if (choice == 0) Intent.EXTRA_TEXT else "sms_body")!!
            assertTrue(text, text.contains("55*100*2"))
        }
    }
}
