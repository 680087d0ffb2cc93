package com.motorola.ptt.schedule

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import com.motorola.ptt.database.AppDatabase
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the schedule tests share: the app's settings for a company with the workday and task
 * features, the portal and trade addresses pointed at a [RequestRecorder] on this machine (no
 * server answers there, so every request ends as a network failure), and waiting for the app's
 * background work.
 */
object ScheduleTestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun configure(recorder: RequestRecorder) {
        // This must come before any view model is made in the test.
        forgetEarlierApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("preference_work_day_status", 1)
            .putInt("preference_task_status", 1)
            .putLong("preference_employee_id", 77L)
            .putString("preference_workday_server_address", recorder.url)
            .putString("preference_trade_server_address", recorder.url)
            // The connectivity probe reaches nothing either: the device counts as offline.
            .putString("preference_test_connection_url", recorder.url + "ping")
            .commit()
    }

    /**
     * Robolectric makes a new application for every test, but lifecycle's shared
     * AndroidViewModelFactory keeps the first one it saw: view models made later would read an
     * earlier test's settings (and send to its address). The tests let the factory start anew.
     */
    private fun forgetEarlierApplication() {
        val field = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        field.isAccessible = true
        // The static is cleared, so the next getInstance builds a factory around the current
        // application.
        field.set(null, null)
    }

    val db: AppDatabase get() = AppDatabase.getInstance(app)

    /** Drops the app's database singleton, so the next test starts with its own file. */
    fun closeDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as AppDatabase?)?.close()
        // Cleared after close(), so getInstance opens a new one.
        field.set(null, null)
    }

    /** Runs the main looper and waits (up to [timeoutMs]) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Background results are posted to the main looper, so it runs each round before the
            // check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        // One last check after the timeout still counts a condition met at the very end. Callers
        // assert on the Boolean.
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    /** Room refuses the main thread: the tests read and write the app's database off it. */
    fun <T> background(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching carries a failure of the worker thread back, and join() makes sure result is
        // set before it is read.
        Thread { result = runCatching(block) }.apply { start(); join() }
        // Rethrows on the calling thread whatever the block threw.
        return result!!.getOrThrow()
    }

    /** Lays a list out at a phone size, so its rows exist to be read and tapped. */
    fun <T : android.view.View> T.laidOut(): T = apply {
        val spec = { size: Int -> android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY) }
        measure(spec(1080), spec(1920))
        layout(0, 0, 1080, 1920)
    }

    /**
     * A tap as a user makes it: the app drops taps closer than a second to the last one
     * (SafeClickListener), so the clock moves on first.
     */
    fun android.view.View.tap() {
        // 1500 ms clears the one-second window that SafeClickListener keeps.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500))
        performClick()
        // Runs what the click posted, such as starting a screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A camera app on the device (the photo steps look for one), with the app allowed to use it. */
    fun installCameraApp() {
        // FileProvider keeps the folders it hands files from in a static cache, which would still
        // name an earlier test's folders.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as java.util.HashMap<*, *>).clear() }
        // The app's file provider (from the manifest) answers for its files, as on a device.
        org.robolectric.Robolectric.buildContentProvider(androidx.core.content.FileProvider::class.java).create(
            android.content.pm.ProviderInfo().apply {
                // This must equal the authority the app hands its photo files under, or the
                // provider cannot give them out.
                authority = "com.motorola.ptt.file.provider"
                grantUriPermissions = true
                exported = false
            })
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // This lets the image-capture intent resolve to an activity. The names are arbitrary.
        shadowOf(app.packageManager).addResolveInfoForIntent(android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" }
            })
    }

    /** What the camera app does: a JPEG picture goes into the file the app handed it. */
    fun takePicture(file: java.io.File) {
        // A blank 40x30 image is enough, since its content is never read.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file)
    }

    /** The newest file in the app's pictures folder: where the camera was asked to write. */
    fun newestPictureFile(): java.io.File = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!
        .listFiles()!!.maxByOrNull { it.lastModified() }!!

    /**
     * Gives the stored value of whatever type, or null when the key is absent.
     */
    fun pref(key: String): Any? = PreferenceManager.getDefaultSharedPreferences(app).all[key]
}

/**
 * Records the HTTP requests the app sends to this machine; a request that the test gave an answer
 * for ([answer]: method and start of the path) gets it, any other one sees its connection closed
 * unanswered.
 */
class RequestRecorder : AutoCloseable {
    class Request(val method: String, val path: String, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val answers = CopyOnWriteArrayList<Triple<String, String, Pair<Int, String>>>()

    fun answer(method: String, pathStart: String, code: Int, body: String) {
        /**
         * Adding at the front lets a later answer for the same method and prefix win, since lookup
         * takes the first match.
         */
        answers.add(0, Triple(method, pathStart, code to body))
    }
    /**
     * Port 0 lets the system pick a free port.
     */
    private val socket = ServerSocket(0)
    /**
     * The trailing slash lets callers append paths such as "ping".
     */
    val url = "http://127.0.0.1:${socket.localPort}/"

    private val thread = Thread {
        while (!socket.isClosed) {
            // accept() throws once close() shuts the socket, and that ends the loop.
            val client = try { socket.accept() } catch (e: Exception) { break }
            // Each connection gets its own daemon thread, so one slow client holds up no other and
            // no thread keeps the JVM alive.
            Thread { record(client) }.apply { isDaemon = true; start() }
        }
    }.apply { isDaemon = true; start() }

    private fun record(client: java.net.Socket) = try {
        client.use {
            // A client that connects and sends nothing ends after 5 s in the exception caught
            // below.
            it.soTimeout = 5000
            val reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
            // This is null when the client closed without sending anything.
            val requestLine = reader.readLine()
            if (requestLine != null) {
                var length = 0
                while (true) {
                    val header = reader.readLine() ?: break
                    if (header.isEmpty()) break
                    if (header.startsWith("Content-Length:", ignoreCase = true)) {
                        // A request without Content-Length is recorded with an empty body.
                        length = header.substringAfter(':').trim().toInt()
                    }
                }
                val body = CharArray(length)
                var read = 0
                while (read < length) {
                    val n = reader.read(body, read, length - read)
                    // If the stream ends early, whatever arrived is kept.
                    if (n < 0) break
                    read += n
                }
                // The request line is "METHOD path HTTP/1.1", and the path keeps its query string.
                val (method, path) = requestLine.split(" ")
                requests.add(Request(method, path, String(body, 0, read)))
                // With no matching answer nothing is written, and use() closes the connection, so
                // the app sees a network failure.
                answers.firstOrNull { it.first == method && path.startsWith(it.second) }?.third?.let { (code, text) ->
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    it.getOutputStream().apply {
                        // The reason phrase is arbitrary. Content-Length and Connection: close let
                        // the client read exactly the body and stop.
                        write(("HTTP/1.1 $code X\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
                            "Connection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
                        write(bytes)
                        flush()
                    }
                }
            }
        }
    } catch (e: Exception) {
        // the app gave up on the connection
    }

    /**
     * The query is dropped, for short failure messages.
     */
    fun paths() = requests.map { "${it.method} ${it.path.substringBefore('?')}" }

    /**
     * pathPart may match anywhere, the query string included.
     */
    fun find(method: String, pathPart: String) = requests.firstOrNull { it.method == method && pathPart in it.path }

    override fun close() = socket.close()
}
