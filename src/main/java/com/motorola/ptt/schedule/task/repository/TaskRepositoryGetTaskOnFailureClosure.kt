/*
 * Turns a failed task-details request into an error code and publishes it as EventTasksDetails on
 * the UI thread.
 */
package com.motorola.ptt.schedule.task.repository

import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.MonitoringDetailsRxEvent
import com.motorola.ptt.util.NetworkUtils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.net.SocketTimeoutException

/**
 * t is the failure of the task request, captured when the closure is built.
 */
internal class TaskRepositoryGetTaskOnFailureClosure(private val t: Throwable) : (AnkoAsyncContext<TaskRepositoryGetTaskClosure>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<TaskRepositoryGetTaskClosure>) {
        // -3 means timeout, -2 means a server-side failure while online, and -1 means no
        // connection. The timeout check comes first so it wins even when online.
        val errorCode = when {
            // Example: a SocketTimeoutException gives -3 whether online or not; another exception
            // while online gives -2, and while offline gives -1.
            t is SocketTimeoutException -> -3
            NetworkUtils.hasInternetConnection() -> -2
            else -> -1
        }

        // The event is published on the UI thread, so subscribers may update views directly.
        asyncContext.uiThread {
            RxBus.publish(MonitoringDetailsRxEvent.EventTasksDetails(errorCode))
        }
    }
}
