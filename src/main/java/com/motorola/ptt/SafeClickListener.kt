/*
 * Passes a click to onSafeClick only if at least defaultInterval ms have passed since the last
 * accepted click; with 1000, a click 600 ms later is dropped.
 */
package com.motorola.ptt

import android.os.SystemClock
import android.view.View

class SafeClickListener(
    private var defaultInterval  : Int = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {
    private var lastTimeClicked: Long = 0
    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeClick(v)
    }
}
