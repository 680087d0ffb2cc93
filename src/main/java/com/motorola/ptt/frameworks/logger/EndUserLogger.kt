/*
 * Records a user-requested trouble log and uploads it to a metrics server. startLogging points
 * logback at a rolling file in the app's files directory and turns on native logging; logNative
 * then writes lines while enabled, and stopLogging turns it off. sendLog zips the log files, and a
 * background thread posts the zip with an XML stanza of device details. The object keeps its state
 * in shared fields: loggingState moves from DISABLED to STOPPED, STARTED, SENDING and back to
 * STOPPED, and status holds the result of the last upload.
 */
package com.motorola.ptt.frameworks.logger

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.preference.PreferenceManager
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran.JoranConfigurator
import ch.qos.logback.core.joran.spi.JoranException
import ch.qos.logback.core.util.StatusPrinter
import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient
import com.motorola.ptt.notification.eul.EulNotificationManager
import com.motorola.ptt.util.DeviceProfile
import com.motorola.ptt.util.UrlUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.http.HttpResponse
import org.apache.http.client.ResponseHandler
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.entity.mime.content.StringBody
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object EndUserLogger {

    private const val TAG = "EndUserLogger"
    private const val LOG_SUFFIX = ".log"
    /**
     * Prefix of the active log file and of its rolled archives (encrypted.log, encrypted.1.log,
     * encrypted.2.log); zipLogFiles packs only files with this prefix.
     */
    private const val ENC_LOG_NAME = "encrypted"
    private const val DEC_LOG_NAME = "decrypted"
    private const val STANZA_FILE = "stanza.xml"
    /**
     * Multipart field names under which the server receives the zip file and the stanza.
     */
    private const val SERVER_LOG_FIELD_NAME = "myFile"
    private const val SERVER_STANZA_FIELD_NAME = "xml"

    private const val INTENT_STOP_LOGGING_ALARM = "INTENT_STOP_LOGGING_ALARM"
    /**
     * 1000*60*60*24*2 = 172,800,000 ms, so the stop alarm fires two days after logging starts.
     */
    private const val DAY_IN_MILLIS = 1000 * 60 * 60 * 24 * 2 /* 2 days */
    private const val BLOCK_SIZE = 8192
    /**
     * Bound for the random zip file name, giving a non-negative int below Int.MAX_VALUE.
     */
    private const val RANDOM_GENERATOR_RANGE = Int.MAX_VALUE
    /**
     * Used as maxIndex of the rolling window, so there are at most two archives plus the active
     * file, each rolled at 15MB.
     */
    private const val MAX_NUM_OF_ARCHIVED_FILES = 2

    /**
     * Success is decided by finding this text anywhere in the response body.
     */
    private const val SERVER_RECEIPT = "Trouble Log Server Acknowledge!"

    /**
     * Result codes stored in status and passed to EndUserLoggingActivity under the
     * LOG_SENDING_STATUS extra.
     */
    const val LOG_REPORT_FAILS_NO_RETRY = 0
    const val LOG_REPORT_FAILS_SHOULD_RETRY = 1
    const val LOG_REPORT_SUCCESS = 2
    const val LOG_REPORT_STOPPED = 3

    private const val LOG_STATE_DISABLED = 0
    private const val LOG_STATE_LOGGING_STARTED = 1
    private const val LOG_STATE_LOGGING_STOPPED = 2
    private const val LOG_STATE_SENDING_LOG = 3

    /**
     * Levels handed to NdmClient.setEndUserLoggingNative; LOG_LEVEL_NONE is sent on stop.
     */
    private const val LOG_LEVEL_NONE = 0
    private const val LOG_LEVEL_ALL = 1
    private const val LOG_LEVEL_NO_AUDIO = 2

    const val LOG_SENDING_STATUS = "status"

    /**
     * Format used by logNative, giving "tag: msg".
     */
    const val LOG_FORMAT = "%s: %s"

    /**
     * Set by startLogging and written into the stanza after cleaning; they stay "N/A" until the
     * first start.
     */
    private var title = "N/A"
    private var description = "N/A"

    /**
     * Null until init runs, and every use goes through ?. so calls made before init do nothing
     * quietly.
     */
    private var context: Context? = null
    private var logDir: File? = null
    /**
     * The zip to upload; init gives a "temp" placeholder, and zipLogFiles swaps in the
     * random-named zip so the cleanup methods can delete it.
     */
    private var report: File? = null

    private var loggingState = LOG_STATE_DISABLED

    /**
     * Written by the response handler and the upload thread, and read by updateUIStatus's callers.
     */
    internal var status = LOG_REPORT_STOPPED
    private var logLevel = LOG_LEVEL_NONE

    /**
     * Checked by logNative for every line, so lines are dropped while logging is off.
     */
    @JvmStatic
    var loggingEnabled = false

    var log: Logger? = null

    /**
     * Sets status from the response body only; its return value is null and is ignored by
     * pushLogToServer.
     */
    class PushLogToServerResponseHandler : ResponseHandler<Any?> {

        override fun handleResponse(response: HttpResponse): Any? {
            val data = EntityUtils.toString(response.entity)

            // Any response without the receipt text, whatever its HTTP code, counts as a failure
            // that should not be retried.
            status = if (data.contains(SERVER_RECEIPT)) {
                LOG_REPORT_SUCCESS
            } else {
                LOG_REPORT_FAILS_NO_RETRY
            }

            OLog.d(TAG, "PushLogToServerResponseHandler(): $data Status: $status")

            return null
        }
    }

    /**
     * Called lazily by sendLog and startLogging only while loggingState is LOG_STATE_DISABLED, and
     * this object never sets that state again, so those paths run it once.
     */
    fun init() {
        context = MainApp.getInstance()
        logDir = context?.filesDir

        val stanzaFilePath = File(logDir, STANZA_FILE)
        report = File(logDir, "temp")
        log = LoggerFactory.getLogger(EndUserLogger::class.java)

        val filter = IntentFilter()
        filter.addAction(INTENT_STOP_LOGGING_ALARM)

        // Stops logging when the logging timeout alarm fires
        context?.registerReceiver(EndUserLoggerInitClosure(), filter)
    }

    /**
     * Builds logback XML in memory: a size-rolled file appender whose lines hold month-day time,
     * pid, tid, the first letter of the level and the message, with the root at INFO so
     * logNative's info calls get through.
     */
    private fun configureLogger() {
        val logback = StringBuilder()
            .append("<configuration>")
            .append("<conversionRule conversionWord=\"tid\" converterClass=\"com.motorola.ptt.frameworks.logger.ThreadIdConverter\" />")
            .append("<conversionRule conversionWord=\"pid\" converterClass=\"com.motorola.ptt.frameworks.logger.ProcessIdConverter\" />")
            .append("<appender name=\"file\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">")
            .append("<file>${logDir?.absolutePath}/$ENC_LOG_NAME$LOG_SUFFIX</file>")
            .append("<rollingPolicy class=\"ch.qos.logback.core.rolling.FixedWindowRollingPolicy\">")
            .append("<fileNamePattern>${logDir?.absolutePath}/$ENC_LOG_NAME.%i$LOG_SUFFIX</fileNamePattern>")
            .append("<minIndex>1</minIndex>")
            .append("<maxIndex>$MAX_NUM_OF_ARCHIVED_FILES</maxIndex>")
            .append("</rollingPolicy>")
            .append("<triggeringPolicy class=\"ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy\">")
            .append("<maxFileSize>15MB</maxFileSize>")
            .append("</triggeringPolicy>")
            .append("<encoder>")
            .append("<pattern>%date{MM-dd HH:mm:ss.SSS} %pid %tid %.-1level %msg%n</pattern>")
            .append("</encoder>")
            .append("</appender>")
            .append("<root level=\"INFO\">")
            .append("<appender-ref ref=\"file\" />")
            .append("</root>")
            .append("</configuration>")

        // The slf4j factory is cast to logback's LoggerContext, and reset drops earlier appenders
        // so that repeated starts don't stack them.
        val context = LoggerFactory.getILoggerFactory() as LoggerContext

        try {
            val configurator = JoranConfigurator()
            configurator.context = context
            context.reset()
            configurator.doConfigure(ByteArrayInputStream(logback.toString()
                .toByteArray(Charsets.UTF_8)))
        } catch (je: JoranException) {
            // If the XML fails to parse, the error is logged and the context stays reset.
            OLog.e(TAG, "init(): $je")
        }

        // Prints logback's internal status only when errors were recorded.
        StatusPrinter.printIfErrorsOccured(context)
    }

    /**
     * The preference is stored as a string; only "TRUE" in any case turns logging on, and a
     * missing value falls back to "FALSE".
     */
    private fun isLoggingEnabled(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString("preference_log_file_upload_enabled", "FALSE")
            .equals("TRUE", ignoreCase = true)
    }

    /**
     * Sets an exact wakeup alarm on elapsed realtime, which counts device sleep; the extra marks
     * the broadcast as a timeout.
     */
    private fun startLoggingTimer() {
        OLog.d(TAG, "startLoggingTimer()");

        val intent = Intent(INTENT_STOP_LOGGING_ALARM)
        intent.putExtra("extra_is_eul_timeout", true)

        // cancelLoggingTimer builds an Intent with the same action and request code 0;
        // PendingIntent matching ignores extras, so it finds this alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 0,
            intent, 0)

        val alarmManager: AlarmManager? =
            context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        alarmManager?.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + DAY_IN_MILLIS, pendingIntent)
    }

    /**
     * Cancels both the alarm and the PendingIntent itself.
     */
    private fun cancelLoggingTimer() {
        OLog.d(TAG, "cancelLoggingTimer()");

        val intent = Intent(INTENT_STOP_LOGGING_ALARM)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0)

        val alarmManager: AlarmManager? =
            context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    /**
     * If zipping throws, loggingState is reset to STOPPED, and that reset is what steers the
     * branch below away from uploading. Remote callers get only a log line, not a UI update.
     */
    @JvmStatic
    @JvmOverloads
    fun sendLog(isRemote: Boolean = false) {
        OLog.d(TAG, "sendLog() called. mLoggingState = $loggingState")

        if (loggingState == LOG_STATE_DISABLED) {
            init()
            loggingState = LOG_STATE_LOGGING_STOPPED
        }

        loggingState = LOG_STATE_SENDING_LOG

        try {
            zipLogFiles()
        } catch (ioe: IOException) {
            OLog.e(TAG, "Zipping: $ioe")
            loggingState = LOG_STATE_LOGGING_STOPPED
        }

        if (loggingState == LOG_STATE_SENDING_LOG) {
            pushLogToServer(isRemote)
        } else {
            if (!isRemote) {
                updateUIStatus(LOG_REPORT_FAILS_NO_RETRY)
            } else {
                OLog.e(TAG, "Fail to send log")
            }
        }
    }

    /**
     * Used before a new session: deletes every encrypted and decrypted log, the stanza file and
     * the current report zip.
     */
    private fun cleanUpLog(dir: File?) {
        dir?.list()?.forEach {
            val tempFile = File(dir, it)
            val fn = tempFile.name

            if (fn.startsWith(ENC_LOG_NAME) || fn.startsWith(DEC_LOG_NAME)
                || fn == STANZA_FILE) {
                tempFile.delete()
            }
        }

        report?.let {
            if(it.exists()) {
                it.delete()
            }
        }
    }

    /**
     * Runs after an upload: deletes decrypted files, the stanza and the zip, but keeps the
     * encrypted logs so they can be zipped and sent again.
     */
    private fun cleanUpDecryptedLog(dir: File?) {
        dir?.list()?.forEach {
            val tempFile = File(dir, it)
            val fn = tempFile.name

            if (fn.startsWith(DEC_LOG_NAME) || tempFile.name == STANZA_FILE) {
                tempFile.delete()
            }

        }

        report?.let {
            if(it.exists()) {
                it.delete()
            }
        }
    }

    /**
     * Runs the upload on a new thread. status starts as NO_RETRY, the response handler sets
     * SUCCESS or NO_RETRY, and any exception sets SHOULD_RETRY; if context is null no request is
     * made and NO_RETRY stays.
     */
    private fun pushLogToServer(isRemote: Boolean) {
        val thread = Thread {
            val stanza = generateStanza()

            status = LOG_REPORT_FAILS_NO_RETRY

            val httpClient: CloseableHttpClient = HttpClientBuilder
                .create()
                .build()

                try {
                    KeyStore.getInstance(KeyStore.getDefaultType()).load(null, null)

                    val builder = MultipartEntityBuilder
                        .create()
                        .apply {
                            setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            addPart(SERVER_STANZA_FIELD_NAME, StringBody(stanza, ContentType.TEXT_PLAIN))
                            val reportFile = report
                            // When the zip is missing, only the stanza part is sent.
                            if (reportFile != null && reportFile.exists()) {
                                addPart(SERVER_LOG_FIELD_NAME, FileBody(reportFile))
                            }
                        }

                    context?.let { context ->
                        val url = UrlUtils.getMetricsServerUrl(context)

                        val post = HttpPost(url).apply {
                            entity = builder.build()
                        }
                        httpClient.execute(post, PushLogToServerResponseHandler())
                    }

                } catch (e: Exception) {
                    status = LOG_REPORT_FAILS_SHOULD_RETRY
                    OLog.e(TAG, "pushLogToServer(): ${e.localizedMessage}")
                } finally {
                    try {
                        httpClient.close()
                    }
                    catch (e: IOException) {
                        OLog.e(TAG, e.toString())
                    }
                    // The UI update starts an activity from this background thread.
                    if(!isRemote) {
                        //Update UI status
                        updateUIStatus(status)
                    }

                    // Inside finally, so the state returns to STOPPED and the zip is deleted
                    // whether the upload succeeded or threw.
                    loggingState = LOG_STATE_LOGGING_STOPPED
                    cleanUpDecryptedLog(logDir)

                    OLog.d(TAG, "pushLogToServer() status: $status")
                }

        }
        thread.start()
    }

    /**
     * Opens EndUserLoggingActivity with the given code; FLAG_ACTIVITY_NEW_TASK is needed because
     * the application context is not an activity.
     */
    internal fun updateUIStatus(status: Int) {
        val res = context?.let {

            val intent = Intent(context, EndUserLoggingActivity::class.java)
            intent.putExtra(LOG_SENDING_STATUS, status)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent)
        }

        if (res == null) {
            // this.status refers to the object's field, not the parameter, and is forced to
            // NO_RETRY when there is no context.
            this.status = LOG_REPORT_FAILS_NO_RETRY
            OLog.e(TAG, "updateSendingStatus() fails due to null context. ")
        }
    }

    /**
     * Builds the trouble-log XML for the upload. A failed version lookup leaves app-ver empty, and
     * a missing account leaves svr-addr empty.
     */
    private fun generateStanza(): String {
        val dispatchId = MainApp.getInstance().ipDispatch.dispatchId
        val date = Calendar.getInstance(TimeZone.getDefault()).time
        val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault()).format(date)

        // The "ZZZ" pattern gives a numeric UTC offset such as "+0100".
        val tz = SimpleDateFormat("ZZZ", Locale.getDefault()).format(date)

        var appVostring = ""

        try {
            context?.let {
                appVostring = it.packageManager.getPackageInfo(it.packageName, 0).versionName
            }
        } catch (nnf: PackageManager.NameNotFoundException) {
            OLog.e(TAG, "generateStanza(): $nnf")
        }

        val account = NdmAccount.getCurrentNdmAccount()
        var serverAdd = ""
        if (account != null) {
            serverAdd = account.server
        }

        // In title and description, every character other than an ASCII letter, digit or
        // underscore becomes a space, so "No audio!" becomes "No audio ".
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<trouble-log-standard  ver=\"1\" mode=\"OP\">"
                + "<hw-model>" + DeviceProfile.getModel() + "</hw-model>"
                + "<manuf>" + DeviceProfile.getManufacturer() + "</manuf>"
                + "<os-platform>" + "ANDROID" + "</os-platform>"
                + "<os-ver>" + Build.VERSION.RELEASE + "</os-ver>"
                + "<app-ver>" + appVostring + "</app-ver>"
                + "<svr-addr>" + serverAdd + "</svr-addr>"
                + "<user-id>" + dispatchId + "</user-id>"
                + "<time-stamp>" + timeStamp + "</time-stamp>"
                + "<tz>" + tz + "</tz>"
                + "<title>" + title.replace("[^a-zA-Z0-9_]".toRegex(), " ") + "</title>"
                + "<description>" + description.replace("[^a-zA-Z0-9_]".toRegex(), " ") + "</description>"
                + "</trouble-log-standard>")

    }

    /**
     * Writes each encrypted* file in logDir into a new zip with a random name such as
     * "123456.zip". Exceptions go up to sendLog after the stream is closed.
     */
    private fun zipLogFiles() {
        val rand: Random = Random()
        val zipFile = File(logDir, Integer.toString(rand.nextInt(RANDOM_GENERATOR_RANGE)) + ".zip")
        // report is set before writing starts, so the cleanup methods also find a partly written
        // zip.
        report = zipFile
        val dest: OutputStream = FileOutputStream(zipFile)
        val out = ZipOutputStream(dest)
        zipFile.createNewFile()

        try {
            logDir?.listFiles()?.forEach {
                var data: BufferedInputStream? = null
                var fi: FileInputStream? = null
                val name = it.name

                if (name.startsWith(ENC_LOG_NAME)) {
                    try {
                        fi = FileInputStream(it)
                        data = BufferedInputStream(fi)

                        //zipping file
                        out.putNextEntry(ZipEntry(it.path.substring(logDir?.path
                            ?.length?.plus(1) ?: -1)))
                        // Copies in 8192-byte blocks into the current zip entry.
                        data.copyTo(out, BLOCK_SIZE)
                        data.close()

                    } finally {
                        fi?.close()
                    }
                }
            }
        } finally {
            out.close()
        }
    }

    /**
     * Note the argument order: description first, then title. Starts logging only when the
     * preference is on and the state is STOPPED, and returns true only in that case.
     */
    @JvmStatic
    fun startLogging(description: String, title: String): Boolean {
        var ret = false

        if (loggingState == LOG_STATE_DISABLED) {
            init()
            loggingState = LOG_STATE_LOGGING_STOPPED
        }

        if (isLoggingEnabled() && loggingState == LOG_STATE_LOGGING_STOPPED) {
            this.description = description
            this.title = title
            // Old logs are deleted before logback is reconfigured, so the new session starts with
            // fresh files.
            cleanUpLog(logDir)
            val txt = context?.resources?.getString(R.string.feedbacktype4)
            // Only a title equal to the feedbacktype4 string gets LOG_LEVEL_ALL; any other title
            // gets LOG_LEVEL_NO_AUDIO.
            logLevel = if (txt == title) LOG_LEVEL_ALL else LOG_LEVEL_NO_AUDIO
            configureLogger()
            NdmClient.setEndUserLoggingNative(logLevel)
            loggingEnabled = true
            loggingState = LOG_STATE_LOGGING_STARTED
            ret = true

            startLoggingTimer()
            context?.let { EulNotificationManager.createNotification(it.getString(R.string.eul_status_logging)) }

            OLog.d(TAG, "----- END USER LOGGING STARTED ----- ")
        }

        return ret
    }

    /**
     * Acts only from STARTED and returns true only then. The logback appender stays configured,
     * but logNative stops writing once loggingEnabled is false.
     */
    @JvmStatic
    fun stopLogging(): Boolean {
        var ret = false

        if (loggingState == LOG_STATE_LOGGING_STARTED) {
            cancelLoggingTimer()

            logLevel = LOG_LEVEL_NONE
            NdmClient.setEndUserLoggingNative(logLevel)
            loggingEnabled = false
            loggingState = LOG_STATE_LOGGING_STOPPED
            ret = true
            EulNotificationManager.clearNotification()
            OLog.d(TAG, "----- END USER LOGGING STOPPED ----- ")
        }

        return ret
    }

    /**
     * For example, tag "Net" and msg "up" are logged at INFO as "Net: up"; null arguments are
     * formatted as "null".
     */
    @JvmStatic
    fun logNative(tag: String?, msg: String?) {
        if(loggingEnabled) {
            log?.info(String.format(LOG_FORMAT, tag, msg))
        }
    }
}
