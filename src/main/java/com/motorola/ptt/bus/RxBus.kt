/*
 * Holds one shared PublishSubject: publish logs each event and passes it to all current
 * subscribers, and listen filters that stream by class.
 */
package com.motorola.ptt.bus

import com.motorola.ptt.frameworks.logger.OLog
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {

    const val TAG = "RxBus"
    /**
     * A PublishSubject keeps no history, so a listener misses events published before it
     * subscribed.
     */
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        OLog.d(TAG, "Publishing event: $event")
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
