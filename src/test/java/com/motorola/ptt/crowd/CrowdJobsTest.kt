/*
 * Exercises crowd creation, renaming, membership, deletion, leaving, silencing and the editor's
 * limits against the crowd server, signed in as 55*100*2 with three device contacts, one of them a
 * number the server refuses. Each test works through the screens as a user would, then waits until
 * the server's crowd list and CrowdDAO's local rows agree. The helpers share this setup:
 * createdCrowd makes a crowd through CrowdManager and returns it only once it exists in both
 * places, pick chooses a contact in the editor's suggestion field, and save presses the action
 * bar's save button. Local crowds are wiped before every test, and the signalling connection is
 * attached before each test and detached after it.
 */
package com.motorola.ptt.crowd

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.motorola.ptt.CrowdManagementActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.contacts.DeviceContacts
import com.motorola.ptt.contacts.attachToSignalling
import com.motorola.ptt.contacts.detachFromSignalling
import com.motorola.ptt.contacts.contextItem
import com.motorola.ptt.contacts.contextMenu
import com.motorola.ptt.contacts.listRows
import com.motorola.ptt.contacts.mainScreenWithList
import com.motorola.ptt.contacts.signedInWithContacts
import com.motorola.ptt.contacts.started
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.crowd.ui.AddToCrowdActivity
import com.motorola.ptt.crowd.ui.CrowdMemberContact
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.recorder.ShadowCallRecorderManager
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.waitFor
import com.motorola.ptt.start.ShadowFirebaseCrashlytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowToast
import standin.signalling.SignallingServer

/**
 * Crowds against the crowd server (back-end stand-in, which tells the signalling stand-in) as
 * Bruno (55*100*2) logged in to both; CrowdManager's rules and a server refusal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowFirebaseCrashlytics::class, ShadowMDTAudioSystem::class,
    ShadowToneAudioManager::class, ShadowCallRecorderManager::class])
/**
 * Runs under Robolectric with the listed shadows standing for the NDM client, crash reporting,
 * audio, tones and call recording.
 */
class CrowdJobsTest {
    @get:Rule
    val stand = StandInServerRule()
    private lateinit var contacts: DeviceContacts
    private val app get() = MainApp.getInstance()
    /**
     * A getter, so every access reads the server's list afresh; the waitFor conditions rely on
     * this to see changes.
     */
    private val serverCrowds get() = stand.server().list("crowds").map { it.asJsonObject }

    @Before
    fun setUp() {
        contacts = signedInWithContacts(stand.server())
        contacts.add("Ana Souza", "55*100*1")
        contacts.add("Carla Dias", "55*100*3")
        contacts.add("Stranger", "55*999*9")
        // Clears crowds left by an earlier test, so list rows and counts start from none.
        CrowdDAO().deleteAllCrowds(app)
        attachToSignalling()
    }

    @After
    fun logOut() = detachFromSignalling()

    private fun editor(intent: Intent) = Robolectric.buildActivity(CrowdManagementActivity::class.java, intent).setup().get()

    /** Types the number in the suggestion field and picks its suggestion, as a tap in the drop-down does. */
    private fun pick(editor: CrowdManagementActivity, number: String) {
        val field = editor.findViewById<android.widget.AutoCompleteTextView>(R.id.suggestion_contacts)
        // Scans the adapter's current items for the contact with this PTT number, giving its
        // position or null.
        val matching = { (0 until field.adapter.count).firstOrNull { (field.adapter.getItem(it) as CrowdMemberContact).pttNumber == number } }
        waitFor("the suggestion $number") {
            (field.adapter as android.widget.Filterable).filter.filter(number)
            matching() != null
        }
        // Calls the field's listener directly with a ListView that holds the same adapter, so the
        // listener finds the item at the matched position as after a real tap.
        field.onItemClickListener.onItemClick(ListView(editor).apply { adapter = field.adapter }, null, matching()!!, 0)
    }

    private fun save(editor: AppCompatActivity) =
        editor.supportActionBar!!.customView.findViewById<android.view.View>(R.id.action_save).performClick()

    private fun createdCrowd(alias: String, vararg members: String): Crowd {
        CrowdManager.getInstance().createCrowd(alias, members.toList())
        // The crowd id is known only from the server's "crowd-id", so the local row is awaited and
        // looked up by it after the server has the crowd.
        waitFor("crowd $alias at the server") { serverCrowds.any { it["alias"].asString == alias } }
        val id = serverCrowds.first { it["alias"].asString == alias }["crowd-id"].asString
        waitFor("crowd $alias stored") { CrowdDAO().getCrowd(app, id, true) != null }
        return CrowdDAO().getCrowd(app, id, true)
    }

    /**
     * Members come back as one comma-separated string; sorting makes comparisons independent of
     * the server's order.
     */
    private fun members(crowd: JsonObject) = crowd["members"].asString.split(",").sorted()

    /** The crowd list's add button, the editor, two contacts picked, saved: the server has it, the list shows it. */
    @Test
    fun crowdIsCreatedFromTheCrowdList() {
        val main = mainScreenWithList(8)
        // The floating button starts the editor, and started(main) returns the intent it launched.
        main.floatingActionButton.performClick()
        val editor = editor(started(main)!!)
        editor.findViewById<EditText>(R.id.crowd_name).setText("Night shift")
        pick(editor, "55*100*1")
        pick(editor, "55*100*3")
        save(editor)

        waitFor("the crowd at the server") { serverCrowds.size == 1 }
        assertEquals("Night shift", serverCrowds[0]["alias"].asString)
        // Two contacts were picked but three members are stored: the server's list also holds the
        // owner, 55*100*2.
        assertEquals(listOf("55*100*1", "55*100*2", "55*100*3"), members(serverCrowds[0]))
        // Saving finishes the editor and opens the new crowd's conversation, whose address extra
        // must equal the crowd's address.
        waitFor("the conversation opened") { editor.isFinishing }
        val crowd = CrowdDAO().getCrowd(app, serverCrowds[0]["crowd-id"].asString, true)
        assertEquals("55*100*2", crowd.ownerAddress)
        assertEquals(crowd.address, started(editor)!!.getStringExtra("address"))
        waitFor("the crowd listed") { main.listRows() == listOf("[N]", "Night shift") }
    }

    /** The owner renames the crowd from the list's menu, then adds a contact to it from the contact list. */
    @Test
    fun crowdIsRenamedAndAContactAdded() {
        val crowd = createdCrowd("Night shift", "55*100*1")
        val main = mainScreenWithList(8)
        waitFor("the crowd listed") { main.listRows() == listOf("[N]", "Night shift") }
        // Index 1 is the crowd's row, after the header at index 0.
        contextItem(main, 1, R.id.menu_edit_crowd)
        val editor = editor(started(main)!!)
        // The editor is ready once it shows the crowd's one existing member.
        waitFor("the members shown") { editor.findViewById<ListView>(R.id.list_selected_contacts).adapter.count == 1 }
        editor.findViewById<EditText>(R.id.crowd_name).setText("Day shift")
        save(editor)
        waitFor("renamed at the server") { serverCrowds[0]["alias"].asString == "Day shift" }
        waitFor("renamed here") { CrowdDAO().getCrowd(app, crowd.address, false).alias == "Day shift" }

        // Switches the main screen to the list where contacts appear, whose context menu offers
        // adding a contact to a crowd.
        main.replaceListFragment(1, false)
        waitFor("contacts listed") { main.listRows().contains("Carla Dias") }
        contextItem(main, main.listRows().indexOf("Carla Dias"), R.id.menu_add_contact_to_group)
        val picker = Robolectric.buildActivity(AddToCrowdActivity::class.java, started(main)).setup().get()
        val rows = picker.findViewById<RecyclerView>(R.id.entries_recycler_view)
        waitFor("the crowds offered") { (rows.adapter?.itemCount ?: 0) > 0 }
        // Robolectric does not lay views out by itself, so the RecyclerView is measured and laid
        // out by hand; without it there are no child rows to click.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.title)?.text == "Day shift" }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the member added at the server") { members(serverCrowds[0]) == listOf("55*100*1", "55*100*2", "55*100*3") }
        waitFor("the member added here") { CrowdDAO().getCrowd(app, crowd.address, true).crowdMembers.any { it.address == "55*100*3" } }
        // The picker closes by itself after the add succeeds.
        waitFor("the picker closed") { picker.isFinishing }
    }

    /** Auto voice notes switched on, then the crowd deleted from its conversation's menu. */
    @Test
    fun ownerSwitchesAutoVoiceNotesAndDeletesTheCrowd() {
        val crowd = createdCrowd("Night shift", "55*100*1")
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent(app, ConversationActivity::class.java).putExtra("address", crowd.address)).setup().get()
        // The owner's menu items depend on crowd data loaded after setup, so the menu is rebuilt
        // on each poll until the delete item appears.
        waitFor("the owner's menu") {
            conversation.invalidateOptionsMenu()
            shadowOf(conversation).optionsMenu?.findItem(R.id.delete_crowd) != null
        }
        shadowOf(conversation).clickMenuItem(R.id.auto_voice_note_permission)
        // The flag is stored as an int, 1 when on.
        waitFor("auto voice notes on") { CrowdDAO().getCrowd(app, crowd.address, false).autoVoiceNoteEnabled == 1 }

        shadowOf(conversation).clickMenuItem(R.id.delete_crowd)
        // Idling lets the confirmation dialog fragment be added; the newest one is last in the
        // list.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = conversation.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().last()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("deleted at the server") { serverCrowds.isEmpty() }
        waitFor("inactive here") { !CrowdDAO().isCrowdActive(app, crowd.address) }
    }

    /** A member leaves a crowd from the crowd list's menu; a member gets no edit or delete there. */
    @Test
    fun memberLeavesTheCrowd() {
        val crowd = createdCrowd("Night shift", "55*100*1")
        // Ana becomes the owner: Bruno is now a plain member
        (serverCrowds[0]).addProperty("owner", "55*100*1")
        CrowdDAO().getCrowd(app, crowd.address, false).apply { ownerAddress = "55*100*1"; CrowdDAO().updateCrowd(app, this, setOf(), setOf()) }
        val main = mainScreenWithList(8)
        waitFor("the crowd listed") { main.listRows() == listOf("[N]", "Night shift") }
        val menu = contextMenu(main, 1)
        // A plain member sees neither edit nor delete, only the leave item.
        assertFalse(menu.findItem(R.id.menu_edit_crowd).isVisible)
        assertFalse(menu.findItem(R.id.menu_delete_crowd).isVisible)
        assertTrue(menu.findItem(R.id.menu_remove_self_crowd).isVisible)

        contextItem(main, 1, R.id.menu_remove_self_crowd)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After leaving, only the other member remains at the server, and the crowd drops out of
        // the local list entirely.
        waitFor("left at the server") { members(serverCrowds[0]) == listOf("55*100*1") }
        waitFor("gone from the list") { main.listRows().isEmpty() }
    }

    /** Crowds silenced with the settings screen's switch: stored where the crowd screen and the dispatch layer read it. */
    @Test
    fun crowdsAreSilencedFromTheSettings() {
        // The settings fragment is found by the activity's own tag; the cast fails if it is not a
        // PreferenceFragmentCompat.
        val settings = Robolectric.buildActivity(com.motorola.ptt.settings.ui.SettingsActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentByTag(com.motorola.ptt.settings.ui.SettingsActivity.SETTINGS_FRAGMENT_TAG)
            as androidx.preference.PreferenceFragmentCompat
        val switch = settings.findPreference<androidx.preference.SwitchPreferenceCompat>("preferences_crowd")!!
        // Off at the start, so one click turns it on; idling lets the change be saved before the
        // stored value is read.
        assertFalse(switch.isChecked)
        switch.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(switch.isChecked)
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preferences_crowd", false))
    }

    /**
     * A member the server refuses (an unknown number: private fleet, code 04, which CrowdManager
     * hands on as the exception's cause): nothing is stored, the editor says why and stays.
     */
    @Test
    fun serverRefusalIsReported() {
        // An intent without extras opens the editor for a new crowd.
        val editor = editor(Intent(app, CrowdManagementActivity::class.java))
        editor.findViewById<EditText>(R.id.crowd_name).setText("Outsiders")
        pick(editor, "55*999*9")
        save(editor)
        // The refusal appears as a dialog whose message is the private fleet text, chosen from the
        // cause CrowdManager passes on.
        waitFor("the refusal shown") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.crowd_create_restriction_private_fleet),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        // Nothing reached the server's list or the local store, and the editor stays open for a
        // correction.
        assertTrue(serverCrowds.isEmpty())
        assertTrue(CrowdDAO().getActiveCrowds(app).isEmpty())
        assertFalse(editor.isFinishing)
    }

    /** The editor's limit: the server's size less the owner; at the limit the suggestion field closes. */
    @Test
    fun editorStopsAtTheMemberLimit() {
        // A maximum crowd size of 3 allows 3 - 1 = 2 members besides the owner; commit writes it
        // before the editor is built.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("preference_max_crowdcall_size", 3).commit()
        val editor = editor(Intent(app, CrowdManagementActivity::class.java))
        pick(editor, "55*100*1")
        // One member of two picked, so the field stays open.
        assertTrue(editor.findViewById<android.view.View>(R.id.suggestion_contacts).isEnabled)
        pick(editor, "55*100*3")
        // The second pick reaches the limit of 2, so the field is disabled and the toast names
        // that limit.
        assertFalse(editor.findViewById<android.view.View>(R.id.suggestion_contacts).isEnabled)
        assertEquals(app.getString(R.string.members_limit_message, 2), ShadowToast.getTextOfLatestToast())
    }

    /** AddToCrowdActivity offers only crowds the user owns, that lack the contact and are not full. */
    @Test
    fun addToCrowdOffersOnlyOwnedCrowdsWithRoom() {
        createdCrowd("Has Ana", "55*100*1")
        createdCrowd("Open", "55*100*3")
        // This crowd is handed to 55*100*3 locally, so 55*100*2 no longer owns it.
        val foreign = createdCrowd("Not mine", "55*100*3")
        CrowdDAO().updateCrowd(app, foreign.apply { ownerAddress = "55*100*3" }, setOf(), setOf())
        // The size limit is lowered only after the first three crowds exist; the last crowd then
        // holds its two members plus the owner, 3 of 3.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("preference_max_crowdcall_size", 3).commit()
        createdCrowd("Full", "55*100*3", "55*200*8")
        val picker = Robolectric.buildActivity(AddToCrowdActivity::class.java, Intent(app, AddToCrowdActivity::class.java)
            .putExtra("address", "55*100*1").putExtra("name", "Ana Souza")).setup().get()
        val rows = picker.findViewById<RecyclerView>(R.id.entries_recycler_view)
        // All four crowds must be offered before the rows are read.
        waitFor("the crowds offered") { (rows.adapter?.itemCount ?: 0) >= 4 }
        // A tall layout makes all four rows children at once; a shorter one could leave some rows
        // unbound.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        val state = (0 until rows.childCount).map { rows.getChildAt(it) }
            .filter { it.findViewById<android.widget.TextView>(R.id.subtitle) != null }
            .associate { it.findViewById<android.widget.TextView>(R.id.title).text.toString() to
                (if (it.isEnabled) "" else it.findViewById<android.widget.TextView>(R.id.subtitle).text.toString()) }
        // Worked through: the full crowd is at 3 of 3, the crowd made with 55*100*1 already holds
        // the contact, the reassigned crowd has another owner, and only the open crowd can take
        // 55*100*1.
        assertEquals(mapOf("Full" to app.getString(R.string.add_to_crowd_full),
            "Has Ana" to app.getString(R.string.add_to_crowd_already_added),
            "Not mine" to app.getString(R.string.add_to_crowd_not_owner), "Open" to ""), state)
    }
}
