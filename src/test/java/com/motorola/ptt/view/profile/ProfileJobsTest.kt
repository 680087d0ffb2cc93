package com.motorola.ptt.view.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.media.MediaProcessor
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.profile.ProfileProcessorTask
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.connectXmpp
import com.motorola.ptt.settings.forgetOldApplication
import com.motorola.ptt.settings.signInBruno
import com.motorola.ptt.settings.waitFor
import java.io.File
import java.util.concurrent.Executors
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowFileImageDecoder::class])
class ProfileJobsTest {
    /**
     * JUnit needs a public field or method for a rule, and a Kotlin property's backing field is
     * private, so the annotation targets the getter.
     */
    @get:Rule
    val stand = StandInServerRule()
    /**
     * Own dispatch id, used in the server's profile paths and in Room look-ups.
     */
    private val me = "55*100*2"
    /**
     * Custom getters are evaluated on each access, so app and dao follow the application instance
     * current at that moment rather than one captured at construction.
     */
    private val app get() = MainApp.getInstance()
    private val dao get() = AppDatabase.getInstance(app).profileDao()

    @Before
    fun setUp() {
        forgetOldApplication()
        // Every test starts signed in against this test's server instance.
        signInBruno(stand.server())
    }

    /**
     * Room rejects queries on the main thread, so the look-up runs on a new single-thread executor
     * and get() blocks until it returns. The result is null when no row matches.
     */
    private fun stored(ufmi: String) = Executors.newSingleThreadExecutor().submit<ProfileView?> { dao.selectProfile(ufmi) }.get()

    /**
     * Children exist only after measure and layout; each laid-out row's textview_info text is read
     * in child order.
     */
    private fun RecyclerView.texts(): List<String> {
        measure(0, 0); layout(0, 0, 1000, 1000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.textview_info).text.toString() }
    }

    /** Another user's profile, fetched from the public-profile server and stored, is shown. */
    @Test
    fun otherUsersProfileIsFetchedStoredAndShown() {
        connectXmpp()
        // The address extra names another user, so the screen fetches that profile and keeps the
        // edit items hidden.
        val activity = Robolectric.buildActivity(ProfileActivity::class.java,
            Intent(app, ProfileActivity::class.java).putExtra("address", "55*100*1")).setup().get()

        // The name on screen appears only after the fetch, so the test waits for it before
        // checking the server log and Room.
        waitFor("the profile name") { activity.findViewById<TextView>(R.id.textView_username).text == "Ana Souza" }
        assertTrue(stand.server().requests().contains("GET /publicprofile/profile"))
        assertEquals("Ana Souza", stored("55*100*1")!!.profile.name)
        // The phone shown carries a leading plus that the stored number is given on display.
        assertEquals(listOf("+5511990000001"), activity.findViewById<RecyclerView>(R.id.recyclerView_phone).texts())
        assertEquals(listOf("ana.souza@acme.example"), activity.findViewById<RecyclerView>(R.id.recyclerView_email).texts())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.group_edit_profile_items).visibility)
    }

    /** My phone edited in its screen is kept in Room and sent to the public-profile server. */
    @Test
    fun myEditedPhoneIsStoredAndSent() {
        connectXmpp()
        // The screen asks the server for my profile and stores it; it shows what is stored.
        Robolectric.buildActivity(MyProfileActivity::class.java).setup()
        // The first screen is built only to fetch and store the profile. A second one is built
        // after the row exists, so it starts from stored data.
        waitFor("my profile stored") { stored(me) != null }
        val activity = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        waitFor("my profile shown") { activity.findViewById<TextView>(R.id.textView_username).text == "Bruno Lima" }

        activity.findViewById<View>(R.id.imageView_phone_chevron).performClick()
        // The chevron click must start the phone editor for a result; reading
        // nextStartedActivityForResult consumes that start.
        val edit = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EditPhoneProfileActivity::class.java.name, edit.intent.component!!.className)
        val editScreen = Robolectric.buildActivity(EditPhoneProfileActivity::class.java, edit.intent).setup().get()
        editScreen.findViewById<EditText>(R.id.second_field_edit).setText("5550101")
        // The confirm menu item sets the editor's result. Robolectric does not pass results
        // between activities built separately, so the next line hands the code and intent back by
        // hand.
        shadowOf(editScreen).clickMenuItem(R.id.menu_confirm_edit)
        shadowOf(activity).receiveResult(edit.intent, shadowOf(editScreen).resultCode, shadowOf(editScreen).resultIntent)

        waitFor("the profile sent") { stand.server().requests().contains("PUT /publicprofile/profile/$me") }
        // The phone field formats what is typed (555-0101).
        val kept = stand.server().list("users").map { it.asJsonObject }.first { it["ufmi"].asString == me }
        // Dashes are stripped before comparing, so 555-0101 as formatted by the field matches the
        // 5550101 typed.
        assertTrue(kept.toString(), kept["profile"].toString().replace("-", "").contains("5550101"))
        waitFor("the phone stored") { stored(me)!!.phones.any { it.number.replace("-", "") == "5550101" } }
    }

    /** My photo: a picture picked from the gallery is cropped square in the preview, kept as mine and sent. */
    @Test
    fun myPickedPhotoIsCroppedKeptAndSent() {
        connectXmpp()
        Robolectric.buildActivity(MyProfileActivity::class.java).setup()
        waitFor("my profile stored") { stored(me) != null }
        val activity = Robolectric.buildActivity(MyProfileActivity::class.java).setup().get()
        waitFor("my profile shown") { activity.findViewById<TextView>(R.id.textView_username).text == "Bruno Lima" }
        // An 80 by 40 PNG is written to app storage so the gallery result below can point at a
        // real file.
        val picked = File(app.filesDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        activity.findViewById<View>(R.id.profile_image).performClick()
        // Tapping the photo shows a chooser dialog; choose_photo starts the gallery request whose
        // result is faked next.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.choose_photo).performClick()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        // The gallery result is faked with the file's Uri as its data.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The preview is started for a result only after the picked file is handled, so the test
        // waits before taking it.
        waitFor("the preview opened") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val previewRequest = shadowOf(activity).nextStartedActivityForResult
        val preview = Robolectric.buildActivity(ImagePreviewActivity::class.java, previewRequest.intent).setup().get()
        // The crop screen's progress bar turning INVISIBLE marks the picture as loaded.
        waitFor("the picture loaded") { preview.findViewById<View>(R.id.progressbar_crop_image).visibility == View.INVISIBLE }
        preview.findViewById<View>(R.id.btn_done_picture).performClick()
        // The crop finishes asynchronously; a finishing preview has set its result, which is then
        // handed back to the profile screen.
        waitFor("the crop done") { preview.isFinishing }
        shadowOf(activity).receiveResult(previewRequest.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        val kept = BitmapFactory.decodeFile(stored(me)!!.profile.getImagePath(app))
        // A square crop of the 80 by 40 picture takes its shorter side, giving 40 by 40.
        assertEquals(listOf(40, 40), listOf(kept.width, kept.height))
        waitFor("the profile sent") { stand.server().requests().contains("PUT /publicprofile/profile/$me") }
        // The full image is fetched back through the app repository's OkHttp client; body!! fails
        // the test if the reply has no body.
        val served = BaseRepository(app).client.newCall(okhttp3.Request.Builder()
            .url(stand.server().baseUrl() + "publicprofile/image/$me/full").build()).execute().body!!.bytes()
        // The server's copy must also be 40 wide, so the cropped picture is the one sent.
        assertEquals(40, BitmapFactory.decodeByteArray(served, 0, served.size).width)
    }

    /** The task that makes a picked picture my profile photo tells its listener once it is done. */
    @Test
    fun profilePhotoTaskNotifiesItsListener() {
        // An 8 by 8 PNG is enough for the task to process.
        val picked = File(app.filesDir, "mine.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        var completed = false
        val listener = object : ProfileProcessorTask.ProfileMediaProcessor {
            override fun notifyProcessCompleted() { completed = true }
            // Errors are ignored, so a failing task leaves completed false and the wait below
            // never succeeds.
            override fun notifyProcessError(error: MediaProcessor.MediaError) = Unit
        }
        // The listener is set before execute, so the completion cannot be missed.
        ProfileProcessorTask(app, Uri.fromFile(picked)).apply { setMediaProcessListener(listener) }.execute()
        waitFor("the completion") { completed }
    }

    /** The edit screens' rules: the PTT number must be n*n*n, the name not blank; e-mails and phones are taken as typed, a lone second one moving up. */
    @Test
    fun editScreensCheckTheirFields() {
        val ptt = Robolectric.buildActivity(EditPTTProfileActivity::class.java,
            Intent(app, EditPTTProfileActivity::class.java)).setup().get()
        // Digits without asterisks are refused and the screen stays open; a value of the form
        // n*n*n closes it and is returned as the second field.
        ptt.findViewById<EditText>(R.id.second_field_edit).setText("12345")
        shadowOf(ptt).clickMenuItem(R.id.menu_confirm_edit)
        assertFalse(ptt.isFinishing)
        ptt.findViewById<EditText>(R.id.second_field_edit).setText("100*200*9")
        shadowOf(ptt).clickMenuItem(R.id.menu_confirm_edit)
        assertTrue(ptt.isFinishing)
        assertEquals("100*200*9", shadowOf(ptt).resultIntent.getStringExtra("extra_edit_profile_field2"))

        val about = Robolectric.buildActivity(EditAboutProfileActivity::class.java).setup().get()
        // A name of spaces only counts as blank and is refused.
        about.findViewById<EditText>(R.id.first_field_edit).setText("   ")
        shadowOf(about).clickMenuItem(R.id.menu_confirm_edit)
        assertFalse(about.isFinishing)

        val email = Robolectric.buildActivity(EditEmailProfileActivity::class.java).setup().get()
        // The e-mail is not checked: text typed into the second field alone comes back as the
        // first field, with an empty second one.
        email.findViewById<EditText>(R.id.second_field_edit).setText("not an address")
        shadowOf(email).clickMenuItem(R.id.menu_confirm_edit)
        assertEquals(Activity.RESULT_OK, shadowOf(email).resultCode)
        assertEquals("not an address", shadowOf(email).resultIntent.getStringExtra("extra_edit_profile_field1"))
        assertEquals("", shadowOf(email).resultIntent.getStringExtra("extra_edit_profile_field2"))
    }
}
