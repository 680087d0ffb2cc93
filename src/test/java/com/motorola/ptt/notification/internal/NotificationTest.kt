package com.motorola.ptt.notification.internal

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.firebase.PushNotificationService
import com.motorola.ptt.notification.internal.view.NotificationFragment
import com.motorola.ptt.report.LocalServer
import com.motorola.ptt.report.LocalServer.Companion.waitFor
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf

/** Job 55: read, mark as read and delete in-app notifications; a new one arrives by push. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class NotificationTest {
    private val app: MainApp = RuntimeEnvironment.getApplication() as MainApp
    private val server = LocalServer.fresh()


    private fun item(id: Long, name: String, status: String): String {
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(System.currentTimeMillis())
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis())
        return """{"id":$id,"type":"TASK_PENDING","status":"$status","notificationDate":"$now","eventDate":"$today","ufmi":"12*34*5","name":"$name"}"""
    }

    private fun RecyclerView.texts(): List<String> {
        measure(0, 0); layout(0, 0, 1000, 4000)
        return (0 until childCount).map { getChildAt(it) }.map {
            val header = it.findViewById<TextView>(R.id.text_view_header)
            if (header.visibility == android.view.View.VISIBLE) "#" + header.text else it.findViewById<TextView>(R.id.text_view_description).text.toString()
        }
    }

    @Test
    fun job55ReadsMarksDeletesAndReceivesNotifications() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("preference_workday_server_address", server.url)
            .putBoolean("service_enabled", true)
            .commit()
        server.on("GET", "/notification") {
            LocalServer.Reply(200, """{"notificationsCount":2,"notifications":[${item(1, "Ann", "NOT_VISUALIZED")},${item(2, "Bob", "VISUALIZED")}]}""")
        }
        server.on("PUT", "/notification/dismiss") { LocalServer.Reply(200, "{}") }
        server.on("DELETE", "/notification") { LocalServer.Reply(200, "{}") }

        // The intent of the in-app notification: the main screen opens on the notification list.
        val host = Robolectric.buildActivity(com.motorola.ptt.MainActivity::class.java,
            android.content.Intent(app, com.motorola.ptt.MainActivity::class.java).putExtra("extra_show_notification", true)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = host.supportFragmentManager.fragments.filterIsInstance<NotificationFragment>().single()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_notifications)
        waitFor { list.adapter!!.itemCount == 3 }
        val texts = list.texts()
        assertEquals("#" + app.getString(R.string.today), texts[0])
        assertTrue(texts[1], texts[1].startsWith("Ann") && texts[2].startsWith("Bob"))

        // Long press on Ann's notification, then "mark as read" in the sheet.
        list.getChildAt(1).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        fun sheet() = fragment.childFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        sheet().requireView().findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
            .getChildAt(0).performClick()
        waitFor { server.requestsTo("/notification/dismiss").isNotEmpty() }
        assertEquals("""{"notifications":[1]}""", String(server.requestsTo("/notification/dismiss").single().body))

        // Delete Bob's notification: it leaves the list at once and goes to the server once the
        // undo bar times out.
        list.getChildAt(2).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        sheet().requireView().findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
            .let { it.getChildAt(it.childCount - 1) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, list.adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { server.requestsTo("/notification").any { it.method == "DELETE" } }
        assertEquals("notifications=[2]", java.net.URLDecoder.decode(server.requests.last { it.method == "DELETE" }.query, "UTF-8"))

        // A new notification by push is posted and the screen reloads its list.
        val gets = server.requests.count { it.method == "GET" }
        val service = Robolectric.setupService(PushNotificationService::class.java)
        val message = RemoteMessage(Bundle().apply {
            putString("from", "YOUR_FCM_SENDER_ID")
            putString("data", """{"operation":"create-notification","data":[${item(3, "Cy", "NOT_VISUALIZED")}]}""")
        })
        Thread { service.onMessageReceived(message) }.apply { start(); join() }
        waitFor { server.requests.count { it.method == "GET" } > gets }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getCharSequence("android.title").toString().startsWith("Cy") })
    }
}
