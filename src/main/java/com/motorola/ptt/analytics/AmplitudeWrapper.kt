package com.motorola.ptt.analytics

import android.app.Application
import com.amplitude.api.Amplitude
import com.motorola.ptt.R
import org.json.JSONObject

/**
 * The app's access to the Amplitude analytics client: initialised once from MainApp with the
 * app's API key; [AnalyticsWrapper] sends every event through it.
 */
object AmplitudeWrapper {

    /**
     * Call once at start-up, before the first logEvent, so the shared client has its API key.
     */
    @JvmStatic
    fun init(application: Application) {
        Amplitude.getInstance().initialize(application, application.getString(R.string.amplitude_api_key))
    }

    @JvmStatic
    fun logEvent(event: String, properties: JSONObject) {
        Amplitude.getInstance().logEvent(event, properties)
    }
}
