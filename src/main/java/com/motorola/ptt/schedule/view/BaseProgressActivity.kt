/*
 * Opens an external map app centred on a given coordinate. launchMapIntent builds a view intent
 * through getMapIntent and starts it. Any exception, such as having no app that handles the
 * intent, is logged and swallowed, so the activity keeps running.
 */
package com.motorola.ptt.schedule.view

import android.content.Intent
import android.net.Uri
import com.google.android.gms.maps.model.LatLng
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.frameworks.logger.OLog

open class BaseProgressActivity: BaseActivity(){
    companion object {
        const val TAG = "BaseProgressActivity"
    }

    fun launchMapIntent(workdayLocation: LatLng) {
        try {
            val mapIntent = getMapIntent(workdayLocation)
            OLog.d(TAG, "Start map intent")
            startActivity(mapIntent)
        } catch (ex: Exception) {
            OLog.e(TAG, "Error on start map ${ex.message}")
        }
    }

    private fun getMapIntent(location: LatLng): Intent{
        // The coordinate appears twice, as the map centre and as the q query, so latitude 1.5 and
        // longitude 2.5 give geo:1.5,2.5?q=1.5,2.5.
        val locString =
            "geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}"
        val uri = Uri.parse(locString)
        return Intent(Intent.ACTION_VIEW, uri)
    }
}
