package com.motorola.ptt.notification.internal

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.firebase.PushNotificationService
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import com.motorola.ptt.notification.internal.view.NotificationFragment
import com.motorola.ptt.report.sendAs
import com.motorola.ptt.report.signIn
import com.motorola.ptt.report.waitFor
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.start.ShadowFirebaseCrashlytics
import java.time.Duration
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

/** A new in-app notification arrives by push; the list is read, one marked read, one deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class, ShadowFirebaseCrashlytics::class])
class NotificationTest {
    @get:Rule
    val stand = StandInServerRule()
    private val app get() = MainApp.getInstance()
    /**
     * The signed-in manager's id, matched against each notification's recipient field.
     */
    private val ana = "55*100*1"

    /** Ana, a manager at the stand-in, whose data file holds one older notification (Bruno's delay yesterday). */
    @Before
    fun setUp() = signIn(stand.server(), "5511990000001")

    /**
     * Reads the server's list again on every call, so waitFor checks see status changes and
     * deletions.
     */
    private fun anasNotifications() = stand.server().list("notifications").map { it.asJsonObject }
        .filter { it["recipient"].asString == ana }

    private fun RecyclerView.texts(): List<String> {
        // The 4000-pixel height lets every row of the list be laid out as a child.
        measure(0, 0); layout(0, 0, 1000, 4000)
        return (0 until childCount).map { getChildAt(it) }.map {
            val header = it.findViewById<TextView>(R.id.text_view_header)
            // A row with a visible header becomes "#" plus the header text; any other row becomes
            // its description text.
            if (header.visibility == View.VISIBLE) "#" + header.text else it.findViewById<TextView>(R.id.text_view_description).text.toString()
        }
    }

    private fun NotificationFragment.sheetOption(row: View, last: Boolean) {
        row.performLongClick()
        // Idling lets the long press add the sheet before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The last dialog fragment is the sheet just opened.
        val sheet = childFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        val options = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        // last = false picks the first option and last = true the bottom one. The final idle runs
        // the click's effects.
        options.getChildAt(if (last) options.childCount - 1 else 0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun job55ReceivesReadsMarksAndDeletesNotifications() {
        // Bruno reports today's workday delayed: the server files a notification for his manager,
        // and its push reaches Ana's phone.
        assertEquals(200, sendAs(stand.server(), "5511990000002", "PUT", "portal/workday/502/workday-event",
            """{"operation":"delayWorkday","data":{"offset":30,"notes":"Bus strike"}}"""))
        // The newest entry for the recipient, taken as the one this PUT just filed.
        val fresh = anasNotifications().last()
        val service = Robolectric.setupService(PushNotificationService::class.java)
        val push = RemoteMessage(Bundle().apply {
            putString("from", "YOUR_FCM_SENDER_ID")
            // $fresh inserts the notification's JSON text into the push's data array.
            putString("data", """{"operation":"create-notification","data":[$fresh]}""")
        })
        // The push is handled on its own thread, and join waits until it is done.
        Thread { service.onMessageReceived(push) }.apply { start(); join() }
        // Picks the last posted notification whose title names the reporting employee.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .last { it.extras.getCharSequence("android.title").toString().contains("Bruno Lima") }

        // Its tap opens the main screen on the notification list: today's first, then the older one.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one NotificationFragment is attached.
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<NotificationFragment>().single()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications)
        waitFor("the list") { list.adapter!!.itemCount > 0 }
        val texts = list.texts()
        // Four rows: today's header, the new notification, the older header and the older
        // notification.
        assertEquals(texts.toString(), 4, texts.size)
        assertEquals(listOf("#" + app.getString(R.string.today), "#" + app.getString(R.string.older_label)), listOf(texts[0], texts[2]))
        assertTrue(texts[1], texts[1].contains("Bruno Lima"))

        // Today's is marked as read (long press, then the sheet's first option) at the server.
        fragment.sheetOption(list.getChildAt(1), last = false)
        // Rows are matched by id; the mark-read option should set the server's status to
        // VISUALIZED.
        waitFor("the dismissal") { anasNotifications().first { it["id"] == fresh["id"] }["status"].asString == "VISUALIZED" }

        // The older one is deleted: it leaves the list at once, and the server once the undo bar times out.
        fragment.sheetOption(list.getChildAt(3), last = true)
        // The count drops from 4 to 2 at once, so the older section's header leaves along with its
        // notification.
        assertEquals(2, list.adapter!!.itemCount)
        // Advancing the looper's clock by 5 seconds lets the undo bar time out, so the deletion is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("the deletion") { anasNotifications().none { it["id"].asLong == 1101L } }
        // Only the new notification remains for this recipient.
        assertEquals(listOf(fresh["id"]), anasNotifications().map { it["id"] })
    }

    /** The options sheet open when the screen is made again (a rotation) is closed, not a crash. */
    @Test
    fun optionsSheetClosesWhenTheScreenIsRecreated() {
        // The extra opens the notification list directly, without a push.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("extra_show_notification", true)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<NotificationFragment>().single()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications)
        waitFor("the list") { list.adapter!!.itemCount > 0 }
        // Called only for its layout, so that child 1 exists.
        list.texts()
        list.getChildAt(1).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one options sheet is open before the recreate.
        assertEquals(1, fragment.childFragmentManager.fragments.filterIsInstance<DialogFragment>().size)

        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The new activity's fragments hold no dialog fragment in their child managers.
        assertTrue(controller.get().supportFragmentManager.fragments
            .flatMap { it.childFragmentManager.fragments }.none { it is DialogFragment })
    }
}
