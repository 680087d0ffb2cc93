// Stand-in for anko-commons (org.jetbrains.anko), which no registry serves: the async helpers the
// app calls, written from its callers. Work runs on a background executor, results come back on
// the main looper, and the receiver is held weakly so a finished screen is not kept alive.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private object BackgroundExecutor {
    var executor: ExecutorService = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())

    fun <T> submit(task: () -> T): Future<T> = executor.submit(task)
}

private fun onMain(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post(f)
}

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr) ?: throw thr
        }
    }
}

/** Runs [f] on the main thread with the receiver, unless it has been collected or has finished. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (ref is Activity && ref.isFinishing) return false
    onMain { f(ref) }
    return true
}

/** Runs [f] on the main thread with the receiver, or null once it has been collected. */
fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit) {
    val ref = weakRef.get()
    onMain { f(ref) }
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    onMain { f() }
}

fun Fragment.runOnUiThread(f: Context.() -> Unit) {
    activity?.let { ctx -> onMain { ctx.f() } }
}
