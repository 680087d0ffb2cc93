package com.motorola.ptt.contacts

import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.contacts.repository.ContactRepository
import com.motorola.ptt.contacts.view.EditContactActivity
import com.motorola.ptt.contacts.view.ShowContactActivity
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.crowd.Crowd
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.entry.Entry
import com.motorola.ptt.entry.NamedItemAdapter
import com.motorola.ptt.entry.NamedListItem
import com.motorola.ptt.entry.ui.EntryListAdapter
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.waitFor
import com.motorola.ptt.start.ShadowFirebaseCrashlytics
import java.util.Date
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The main screen's lists, adding, editing and deleting a PTT contact, and the list rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowFirebaseCrashlytics::class])
class ContactJobsTest {
    /**
     * JUnit finds rules through public members, so the Kotlin property needs the get: target; its
     * server is what setUp signs in against.
     */
    @get:Rule
    val stand = StandInServerRule()
    /**
     * Reassigned by setUp before every test, so it is never read uninitialised.
     */
    private lateinit var contacts: DeviceContacts
    private val app get() = MainApp.getInstance()

    @Before
    fun setUp() {
        contacts = signedInWithContacts(stand.server())
    }

    /**
     * The comparison is exact, with order and the bracketed section headers included; the failure
     * message carries the rows shown at timeout.
     */
    private fun waitForRows(main: com.motorola.ptt.MainActivity, rows: List<String>) =
        waitFor("rows $rows, shown ${main.listRows()}") { main.listRows() == rows }

    /** Recents, contacts, talkgroups and crowds, each list from its loader. */
    @Test
    fun mainScreenListsRecentsContactsTalkgroupsAndCrowds() {
        // Only the two PTT numbers appear under list 1 and only "#7" under list 7, while the plain
        // phone number "+551133334444" appears in neither.
        contacts.add("Bruna Alves", "55*100*9")
        contacts.add("Ana Souza", "55*100*1")
        contacts.add("Dentist", "+551133334444")
        contacts.add("Team Seven", "#7")
        val crowd = Crowd().apply { alias = "Night shift"; address = "c0ffee01"; ownerAddress = "55*100*2"; version = 1 }
        // The crowd is stored with its owner and one other member, and its alias "Night shift" is
        // the row expected under list 8.
        CrowdDAO().addCrowd(app, crowd, setOf("55*100*2", "55*100*1"))
        // A single incoming call for 55*100*1 gives recents one conversation, which is shown by
        // its contact name "Ana Souza" rather than by the address.
        ConversationEventDAO().addEvent(app, "55*100*1", ConversationEvent().apply {
            timestamp = System.currentTimeMillis(); type = ConversationEvent.EventType.Call
            direction = ConversationEvent.EventDirection.Incoming
        })

        val main = mainScreenWithList(0)
        val recents = main.findViewById<RecyclerView>(R.id.recents_recycler)
        waitFor("the recent conversation") { (recents.adapter?.itemCount ?: 0) > 0 }
        // Measures and lays out the list at a fixed size so its rows are bound into child views
        // before texts() reads them.
        recents.measure(0, 0); recents.layout(0, 0, 1000, 2000)
        assertTrue(recents.texts().toString(), recents.texts().contains("Ana Souza"))

        main.replaceListFragment(1, false)
        waitForRows(main, listOf("[A]", "Ana Souza", "[B]", "Bruna Alves"))
        main.replaceListFragment(7, false)
        waitForRows(main, listOf("[T]", "Team Seven"))
        main.replaceListFragment(8, false)
        // Runs the main looper's pending tasks so work posted by the crowd list can proceed before
        // the poll.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        waitForRows(main, listOf("[N]", "Night shift"))
    }

    /**
     * With the last-caller section shown, a stored profile names an unnamed row, and a recents
     * search skips the section headers and keeps the match.
     */
    @Test
    fun recentsSearchSkipsSectionHeaders() {
        // With the dedicated PTT key set to the last caller, the recents carry section headers
        // that the search below has to skip.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("preference_dedicated_ptt1", "preference_dedicated_last_caller").commit()
        contacts.add("Ana Souza", "55*100*1")
        contacts.add("Bruna Alves", "55*100*9")
        // Runs the insert on its own thread and blocks on get(), so the profile is stored before
        // the screen loads.
        Executors.newSingleThreadExecutor().submit { AppDatabase.getInstance(app).profileDao().insert(Profile("55*100*5", "Caio", Date())) }.get()
        // 55*100*5 has a profile but no contact, so it is the unnamed row that the profile has to
        // name.
        listOf("55*100*1", "55*100*9", "55*100*5").forEach { address ->
            ConversationEventDAO().addEvent(app, address, ConversationEvent().apply {
                timestamp = System.currentTimeMillis(); type = ConversationEvent.EventType.Call
                direction = ConversationEvent.EventDirection.Incoming
            })
        }
        try {
            val recents = mainScreenWithList(0).findViewById<RecyclerView>(R.id.recents_recycler)
            val adapter = recents.adapter as NamedItemAdapter<*>
            // The profile name is expected with a leading "~", as the entry holds it.
            waitFor("the unnamed row named from its profile") {
                (0 until adapter.itemCount).any { (adapter.getItem(it) as? Entry)?.profileName == "~Caio" }
            }
            (recents.adapter as android.widget.Filterable).filter.filter("souza")
            waitFor("only the match, shown ${recents.texts()}") {
                // Lays out again on each poll, since the filtered results change which children
                // exist.
                recents.measure(0, 0); recents.layout(0, 0, 1000, 2000)
                recents.texts().contains("Ana Souza") && !recents.texts().contains("Bruna Alves")
            }
        } finally {
            // Clearing the shared table keeps later tests' rows from being named from this
            // profile.
            Executors.newSingleThreadExecutor().submit { AppDatabase.getInstance(app).profileDao().clearTable() }.get()
        }
    }

    /** Scrolling the recents down asks for the profiles of the rows it reveals: a stored profile names the last row. */
    @Test
    fun recentsScrolledDownGetProfilesOfLaterRows() {
        // three pages of profile requests (20 rows each), more than the screen's own layout passes ask for
        val addresses = (1..60).map { "55*200*$it" }
        // All 60 profiles are stored and awaited before any screen asks for them.
        Executors.newSingleThreadExecutor().submit {
            addresses.forEach { AppDatabase.getInstance(app).profileDao().insert(Profile(it, "User $it", Date())) }
        }.get()
        addresses.forEachIndexed { i, address ->
            ConversationEventDAO().addEvent(app, address, ConversationEvent().apply {
                // Each address is one second older than the one before, so 55*200*1 is newest and
                // 55*200*60 is oldest, at index 59 in a newest-first list.
                timestamp = System.currentTimeMillis() - i * 1000L; type = ConversationEvent.EventType.Call
                direction = ConversationEvent.EventDirection.Incoming
            })
        }
        try {
            val recents = mainScreenWithList(0).findViewById<RecyclerView>(R.id.recents_recycler)
            waitFor("the conversations") { recents.adapter?.itemCount == 60 }
            // Three scrolls of 1000 pixels each reach the rows past the first pages.
            repeat(3) { recents.scrollBy(0, 1000) }
            val last = (recents.adapter as NamedItemAdapter<*>).getItem(59) as Entry
            // Polls the same Entry object fetched above, so the name has to be set on that object
            // and not on a replacement.
            waitFor("the last row named from its profile") { last.profileName == "~User 55*200*60" }
        } finally {
            // the database outlives the test; later tests' rows are not to be named from these
            Executors.newSingleThreadExecutor().submit { AppDatabase.getInstance(app).profileDao().clearTable() }.get()
        }
    }

    /** The sections: one per first letter, accents folded; a search keeps matching rows under their sections. */
    @Test
    fun contactListSectionsAndSearch() {
        // "Élio" falls under [E] with "Eva" and sorts ahead of it, which shows the accent folding.
        contacts.add("Élio Prado", "55*100*7")
        contacts.add("Eva Lima", "55*100*8")
        contacts.add("Zeca", "55*100*6")
        // the same number twice in one contact is one row
        contacts.add("Zilda", "55*100*5", "55*100*5")
        val main = mainScreenWithList(1)
        waitForRows(main, listOf("[E]", "Élio Prado", "Eva Lima", "[Z]", "Zeca", "Zilda"))

        val adapter = main.findViewById<ListView>(android.R.id.list).adapter as EntryListAdapter
        // Each assertion follows filter() with no wait, so this adapter's filtering takes effect
        // at once.
        adapter.filter("ze")
        assertEquals(listOf("[Z]", "Zeca"), main.listRows())
        // A fragment of a number matches too, and the matching row keeps its [E] header.
        adapter.filter("100*8")
        assertEquals(listOf("[E]", "Eva Lima"), main.listRows())
        // An empty query restores all six rows: two headers and four contacts.
        adapter.filter("")
        assertEquals(6, main.listRows().size)
    }

    /** A contact added and edited in EditContactActivity, shown by ShowContactActivity, deleted from the list. */
    @Test
    fun contactIsAddedEditedShownAndDeleted() {
        // as the contact badge opens it for an unknown number
        val add = Robolectric.buildActivity(EditContactActivity::class.java,
            Intent(app, EditContactActivity::class.java).putExtra("address", "55*100*1")).setup().get()
        // An address extra with no stored contact opens the screen as a new contact.
        assertEquals(app.getString(R.string.new_contact_title), add.title)
        field(add, R.id.item_name).setText("Ana Souza")
        field(add, R.id.item_email).setText("ana@acme.example")
        // The screen finishes at once, but the provider write lands later, so the stored number is
        // polled.
        shadowOf(add).clickMenuItem(R.id.menu_save)
        assertTrue(add.isFinishing)
        waitFor("the contact stored") { contacts.numbers("Ana Souza").contains("55*100*1") }

        val show = Robolectric.buildActivity(ShowContactActivity::class.java,
            Intent(app, ShowContactActivity::class.java).putExtra("address", "55*100*1")).setup().get()
        assertEquals("Ana Souza", show.findViewById<TextView>(R.id.text_view_contact_name).text.toString())
        assertEquals("ana@acme.example", show.findViewById<TextView>(R.id.text_view_contact_email).text.toString())
        shadowOf(show).clickMenuItem(R.id.menu_edit_contact)
        // The edit screen is built from the intent that the show screen started.
        val edit = Robolectric.buildActivity(EditContactActivity::class.java, started(show)).setup().get()
        assertEquals(app.getString(R.string.contacts_edit_contact), edit.title)
        field(edit, R.id.item_name).setText("Ana S. Lima")
        // The old number 55*100*1 is replaced, so the edited contact is looked up by its new name
        // and new number.
        field(edit, R.id.item_ufmi).setText("55*100*11")
        shadowOf(edit).clickMenuItem(R.id.menu_save)
        waitFor("the contact changed") { contacts.numbers("Ana S. Lima").contains("55*100*11") }

        val main = mainScreenWithList(1)
        waitForRows(main, listOf("[A]", "Ana S. Lima"))
        contextItem(main, 1, R.id.menu_delete_contact)
        // Button -1 is DialogInterface.BUTTON_POSITIVE, the confirmation of the delete.
        ShadowDialog.getLatestDialog().let { (it as androidx.appcompat.app.AlertDialog).getButton(-1).performClick() }
        waitForRows(main, listOf())
        assertEquals(listOf<String>(), contacts.numbers("Ana S. Lima"))
    }

    /** A stored contact saved with an e-mail it lacked is replaced before the save returns: no second copy remains. */
    @Test
    fun contactGivenAMissingFieldIsReplacedAtOnce() {
        contacts.add("Ana Souza", "55*100*1")
        // The save and the check run back to back while holding the lock on contacts, with no
        // polling, so the replacement must be complete when saveContact returns.
        synchronized(contacts) {
            ContactRepository(app).saveContact("Ana Souza", "55*100*1", "", "ana@acme.example")
            // The empty phone argument is stored as a second, empty number row, giving
            // ["55*100*1", ""].
            assertEquals(listOf("55*100*1", ""), contacts.numbers("Ana Souza"))
        }
    }

    /** The edit screen refuses a malformed PTT number or a blank name and stays open. */
    @Test
    fun editScreenRefusesBadFields() {
        val add = Robolectric.buildActivity(EditContactActivity::class.java).setup().get()
        // "12345" fails PTT validation and the name is left blank, so both errors checked below
        // must appear from a single save.
        field(add, R.id.item_ufmi).setText("12345")
        shadowOf(add).clickMenuItem(R.id.menu_save)
        assertTrue(!add.isFinishing)
        assertEquals(app.getString(R.string.ptt_validation_failed), layout(add, R.id.item_ufmi).error)
        assertEquals(app.getString(R.string.empty_name_warning), layout(add, R.id.item_name).error)
        // With a null name, numbers returns every phone row, so nothing at all was stored.
        assertEquals(listOf<String>(), contacts.numbers(null))
    }

    /**
     * Each item is an included layout that reuses the same inner ids, so the lookup goes through
     * the item's own view first.
     */
    private fun field(activity: android.app.Activity, item: Int) =
        activity.findViewById<View>(item).findViewById<EditText>(R.id.edit_text_description)

    private fun layout(activity: android.app.Activity, item: Int) =
        activity.findViewById<View>(item).findViewById<TextInputLayout>(R.id.input_layout_description)

}

/** The phone numbers stored for the contact of this name (all numbers for null). */
fun DeviceContacts.numbers(name: String?): List<String> {
    // A null name drops the selection and its argument, so every phone row is returned; query may
    // return null, hence the !!.
    val cursor = MainApp.getInstance().contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
        if (name == null) null else ContactsContract.Data.DISPLAY_NAME + " = ?", name?.let { arrayOf(it) }, null)!!
    // Rows come back in the provider's default order, which the list assertions rely on; use
    // closes the cursor.
    return cursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
}
