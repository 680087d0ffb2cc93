package com.motorola.ptt.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * [AsyncTaskWrapper] use a CoroutineScope to execute a task and return a [Result] on the main thread.
 *
 * @Param is the input value type.
 * @Progress is the progress type.
 * @Result is the return value type.
 */
abstract class AsyncTaskWrapper<Params, Progress, Result> {

  private var deferred: Deferred<Result>? = null
  private var isCoroutineLive = true

  /**
   * execute method that can be called to execute this task
   *
   * @param params variable number of input values used on background task.
   */
  fun execute(vararg params: Params): AsyncTaskWrapper<Params, Progress, Result> {
    // Each call starts a fresh scope and overwrites deferred, so calling execute twice leaves the
    // first job untracked by cancel().
    CoroutineScope(Dispatchers.Main).launch {
      onPreExecute()
      // Checked after onPreExecute, so a cancel() made there (or before the launch reaches this
      // point) skips both the background work and onPostExecute.
      if (isCoroutineLive) {
        // Only the background work leaves the main thread; the launch continues on Main, so
        // onPostExecute runs there.
        deferred = async(Dispatchers.Default) { doInBackground(*params) }
        onPostExecute(deferred?.await() as Result)
      }
    }
    return this
  }

  /**
   * Method to verify if background task is cancelled or not.
   */
  fun isCancelled(): Boolean {
    return deferred?.isCancelled ?: !isCoroutineLive
  }

  /**
   * [Progress] is a Progress type value
   */
  protected fun publishProgress(vararg progress: Progress) {
  }

  /**
   * Cancel async task.
   */
  fun cancel() {
    // Setting the flag stops a task whose background job has not been created yet.
    isCoroutineLive = false
    deferred?.cancel()
  }

  /**
   * Method invoked before [doInBackground] executes method.
   * It runs on the main thread.
   */
  protected open fun onPreExecute() {}

  /**
   * Main method for background task execution.
   *
   * @param params variable number of input values used in this background task.
   */
  protected abstract fun doInBackground(vararg params: Params): Result

  /**
   * Method invoked after the [doInBackground] task finishes execution run on main, can update UI.
   */
  @Suppress("UNUSED_PARAMETER")
  protected open fun onPostExecute(result: Result) {}

  /**
   * [Progress] is a Progress type value
   */
  protected open fun onProgressUpdate(vararg progress: Progress) {}
}
