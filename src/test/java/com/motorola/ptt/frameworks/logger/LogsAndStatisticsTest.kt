/*
 * Tests three upload paths against the server of a StandInServerRule, signing in before each test:
 * end-user logs through their screen, statistics records kept in a local file, and call detail
 * records kept by OmegaCdrManager. Each test first points the upload address preference at a port
 * where nothing listens, so the upload fails and the data must be kept. It then clears or resets
 * that preference so the next upload reaches the rule's server, whose uploads() list must then
 * hold exactly one entry.
 */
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
import com.motorola.ptt.servers.StandInServerRule
import com.motorola.ptt.settings.signInBruno
import org.junit.Before
import org.junit.Rule
import com.motorola.ptt.settings.waitFor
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
    /**
     * Re-read on each use, so they always reflect the running application instance.
     */
    private val app get() = MainApp.getInstance()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The annotation goes on the getter so JUnit finds the rule on a Kotlin property.
     */
    @get:Rule
    val stand = StandInServerRule()

    @Before
    fun setUp() = signInBruno(stand.server())

    /** A metrics address where nothing answers. */
    private val deadServer = "https://localhost:1/metrics"

    /** End-user logging writes through the logback configuration it builds and uploads the log with its stanza. */
    @Test
    fun endUserLogIsWrittenAndUploadedAndAFailedUploadCanBeRetried() {
        // The upload switch is stored as the string "TRUE", not as a boolean preference.
        prefs.edit().putString("preference_log_file_upload_enabled", "TRUE")
            .putString("preference_metrics_server_address", deadServer).commit()
        val controller = Robolectric.buildActivity(EndUserLoggingActivity::class.java).setup()
        val activity = controller.get()
        // EndUserLogger reopens the screen with the upload's outcome; Android hands the intent to
        // the screen on top (singleTop).
        fun deliverOutcome() {
            // peekNextStartedActivity leaves the intent queued while waiting; nextStartedActivity
            // then takes it, so each call waits for a new outcome.
            waitFor("the upload outcome") { shadowOf(app).peekNextStartedActivity()?.hasExtra(EndUserLogger.LOG_SENDING_STATUS) == true }
            controller.newIntent(shadowOf(app).nextStartedActivity)
        }
        activity.findViewById<Button>(R.id.btn_eul_start).performClick()
        assertTrue(EndUserLogger.loggingEnabled)
        // The configuration parsed: no error status, and lines reach the log file.
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        // A configuration that failed to parse would leave an ERROR status in logback's status
        // list.
        assertTrue(context.statusManager.copyOfStatusList.none { it.level == Status.ERROR })
        EndUserLogger.logNative("ndm", "floor granted")
        val log = File(app.filesDir, "encrypted.log")
        assertTrue(log.readText().contains("ndm: floor granted"))

        // No server: the upload fails, can be retried, and the log stays.
        activity.findViewById<Button>(R.id.btn_eul_stop_send).performClick()
        // The stop-and-send click uploads to deadServer, so the outcome is a failure.
        deliverOutcome()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_eul_send_again).visibility)
        assertEquals(activity.getString(R.string.eul_status_retry), activity.findViewById<TextView>(R.id.text_view_eul_status).text)
        assertTrue(log.exists())

        // With the address removed, the retry goes to the rule's server.
        prefs.edit().remove("preference_metrics_server_address").commit()
        activity.findViewById<Button>(R.id.btn_eul_send_again).performClick()
        deliverOutcome()
        assertEquals(activity.getString(R.string.eul_status_sent), activity.findViewById<TextView>(R.id.text_view_eul_status).text)
        // single() fails on zero or several uploads, so the failed attempt never reached the
        // server and the retry arrived once.
        val upload = stand.server().uploads().single()
        // The upload text is passed as the failure message.
        assertTrue(upload, upload.startsWith("log ") && upload.contains("<trouble-log-standard") && upload.contains("<user-id>55*100*2</user-id>"))
    }

    /** Statistics records are kept in a file until the metrics server takes them. */
    @Test
    fun statisticsAreUploadedAndKeptWhileTheServerFails() {
        prefs.edit().putString("preference_metrics_server_address", deadServer).commit()
        val file = File(app.getDir("local_logs", Context.MODE_PRIVATE), "local_logs.txt")
        val logger = StatisticsLogger.getInstance()
        logger.update(StatisticsLogger.OP_ACTIVATION, null, null, null)
        // The record reaches the file asynchronously, so the test polls for it.
        waitFor("the record stored") { file.exists() && file.readText().contains("activation_rec") }

        logger.checkToPushLogToServer()
        // A failed push leaves nothing to poll for, hence a fixed wait before checking the record
        // is still in the file.
        Thread.sleep(1000)
        assertTrue(file.readText().contains("activation_rec"))

        prefs.edit().remove("preference_metrics_server_address").commit()
        logger.checkToPushLogToServer()
        // A successful push empties the file.
        waitFor("the record sent and removed") { file.length() == 0L }
        val upload = stand.server().uploads().single()
        assertTrue(upload, upload.startsWith("metrics ") && upload.contains("activation_rec"))
    }

    /** A call's record is banked at its start and end, sent once ended, and kept while the CDR server fails. */
    @Test
    fun callRecordsAreBankedPerCallAndSent() {
        val cdrs = OmegaCdrManager.getInstance()
        val call = OmegaCdr().apply {
            createdTimestamp = System.currentTimeMillis(); startTimestamp = createdTimestamp
            initialCallType = ServerCallType.PRIVATE_CALL; direction = OmegaCdr.CdrDirection.Outgoing
            originatorAddress = "55*100*2"; targetAddress = "55*100*1"
        }
        // Banks the record at call start; the send below uploads nothing while the call has not
        // ended.
        cdrs.saveCdrData(call)
        // The configuration registration gives the CDR server's address.
        val cdrServer = stand.server().baseUrl() + "cdr"
        prefs.edit().putString("preference_omega_cdr_server_address", cdrServer).commit()
        cdrs.sendPendingData()
        assertEquals(emptyList<String>(), stand.server().uploads())

        // Copies the started record and adds the end data, banked under the same call.
        val ended = OmegaCdr(call).apply { callDuration = 4200; setTerminationReason(3) }
        cdrs.saveCdrData(ended)
        // The ended record's first send fails against a port where nothing listens, and nothing
        // arrives.
        prefs.edit().putString("preference_omega_cdr_server_address", "https://localhost:1/cdr").commit()
        cdrs.sendPendingData()
        assertEquals(emptyList<String>(), stand.server().uploads())

        prefs.edit().putString("preference_omega_cdr_server_address", cdrServer).commit()
        cdrs.sendPendingData()
        // Sending twice with exactly one upload shows a sent record is removed and not sent again.
        cdrs.sendPendingData()
        val report = stand.server().uploads().single()
        assertTrue(report, report.contains("duration=\"4200\"") && report.contains("termination=\"3\"") && report.contains("target=\"55*100*1\""))
    }
}
