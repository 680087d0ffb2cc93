package com.motorola.ptt.frameworks.logger

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.core.status.Status
import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.StatisticsLogger
import com.motorola.ptt.call.ServerCallType
import com.motorola.ptt.cdr.OmegaCdr
import com.motorola.ptt.cdr.OmegaCdrManager
import com.motorola.ptt.settings.FakeHttpServer
import com.motorola.ptt.settings.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient
import org.robolectric.Shadows.shadowOf
import org.slf4j.LoggerFactory
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(ApacheHttpTestRunner::class)
@Config(shadows = [ShadowNdmClient::class])
class LogsAndStatisticsTest {
    private val app get() = MainApp.getInstance()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val server = FakeHttpServer()

    @After
    fun tearDown() = server.close()

    /** Job 64: end-user logging writes through the logback configuration it builds and uploads the log with its stanza. */
    @Test
    fun endUserLogIsWrittenAndUploadedAndAFailedUploadCanBeRetried() {
        prefs.edit().putString("preference_log_file_upload_enabled", "TRUE")
            .putString("preference_metrics_server_address", "http://127.0.0.1:1/").commit()
        val controller = Robolectric.buildActivity(EndUserLoggingActivity::class.java).setup()
        val activity = controller.get()
        // EndUserLogger reopens the screen with the upload's outcome; Android hands the intent to
        // the screen on top (singleTop).
        fun deliverOutcome() {
            waitFor("the upload outcome") { shadowOf(app).peekNextStartedActivity()?.hasExtra(EndUserLogger.LOG_SENDING_STATUS) == true }
            controller.newIntent(shadowOf(app).nextStartedActivity)
        }
        activity.findViewById<Button>(R.id.btn_eul_start).performClick()
        assertTrue(EndUserLogger.loggingEnabled)
        // The configuration parsed: no error status, and lines reach the log file.
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        assertTrue(context.statusManager.copyOfStatusList.none { it.level == Status.ERROR })
        EndUserLogger.logNative("ndm", "floor granted")
        val log = File(app.filesDir, "encrypted.log")
        assertTrue(log.readText().contains("ndm: floor granted"))

        // No server: the upload fails, can be retried, and the log stays.
        activity.findViewById<Button>(R.id.btn_eul_stop_send).performClick()
        deliverOutcome()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_eul_send_again).visibility)
        assertEquals(activity.getString(R.string.eul_status_retry), activity.findViewById<TextView>(R.id.text_view_eul_status).text)
        assertTrue(log.exists())

        prefs.edit().putString("preference_metrics_server_address", server.url).commit()
        server.answers["POST /"] = 200 to "Trouble Log Server Acknowledge!"
        activity.findViewById<Button>(R.id.btn_eul_send_again).performClick()
        deliverOutcome()
        assertEquals(activity.getString(R.string.eul_status_sent), activity.findViewById<TextView>(R.id.text_view_eul_status).text)
        val upload = server.requests.single().body
        assertTrue(upload.contains("<trouble-log-standard") && upload.contains("encrypted.log"))
    }

    /** Statistics records are kept in a file until the metrics server takes them. */
    @Test
    fun statisticsAreUploadedAndKeptWhileTheServerFails() {
        prefs.edit().putString("preference_metrics_server_address", server.url)
            .putLong("preference_last_metrics_dump", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5)).commit()
        // On Wi-Fi the records go out at once.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        val file = File(app.getDir("local_logs", Context.MODE_PRIVATE), "local_logs.txt")
        val logger = StatisticsLogger.getInstance()
        logger.update(StatisticsLogger.OP_ACTIVATION, null, null, null)
        waitFor("the record stored") { file.exists() && file.readText().contains("activation_rec") }

        server.answers["POST /"] = 500 to ""
        logger.checkToPushLogToServer()
        waitFor("the failed upload") { server.requests.size == 1 }
        Thread.sleep(300)
        assertTrue(file.readText().contains("activation_rec"))

        server.answers["POST /"] = 200 to "<stat-log><result value=\"OK\"/></stat-log>"
        logger.checkToPushLogToServer()
        waitFor("the record sent and removed") { server.requests.size == 2 && file.length() == 0L }
        assertTrue(server.requests[1].body.contains("activation_rec"))
    }

    /** A call's record is banked at its start and end, sent once ended, and kept while the CDR server fails. */
    @Test
    fun callRecordsAreBankedPerCallAndSent() {
        val cdrs = OmegaCdrManager.getInstance()
        val call = OmegaCdr().apply {
            createdTimestamp = System.currentTimeMillis(); startTimestamp = createdTimestamp
            initialCallType = ServerCallType.PRIVATE_CALL; direction = OmegaCdr.CdrDirection.Outgoing
            originatorAddress = "100*200*1"; targetAddress = "100*200*7"
        }
        cdrs.saveCdrData(call)
        prefs.edit().putString("preference_omega_cdr_server_address", server.url).commit()
        cdrs.sendPendingData()
        assertEquals(0, server.requests.size)

        val ended = OmegaCdr(call).apply { callDuration = 4200; setTerminationReason(3) }
        cdrs.saveCdrData(ended)
        server.answers["POST /"] = 503 to ""
        cdrs.sendPendingData()
        cdrs.sendPendingData()
        server.answers["POST /"] = 200 to "OK"
        cdrs.sendPendingData()
        assertEquals(3, server.requests.size)
        val report = server.requests.last().body
        assertTrue(report, report.contains("duration=\"4200\"") && report.contains("termination=\"3\"") && report.contains("target=\"100*200*7\""))
        cdrs.sendPendingData()
        assertEquals(3, server.requests.size)
    }
}
