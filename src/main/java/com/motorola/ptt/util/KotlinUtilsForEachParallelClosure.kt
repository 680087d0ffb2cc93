/*
 * Pairs one item with the suspending action f so each item can be started as a separate task.
 * Invoking it suspends until f(item) returns, and an exception from f reaches the caller.
 */
package com.motorola.ptt.util

import kotlinx.coroutines.CoroutineScope

// Runs the suspending action for a single item inside its own coroutine
internal class KotlinUtilsForEachParallelClosure<T>(
    private val f: suspend (T) -> Any?,
    private val item: T
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is ignored; the item's result from f is discarded.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        f(item)
    }
}
