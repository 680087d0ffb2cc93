/*
 * Wraps the app-wide Firebase Remote Config instance and exposes its values as typed properties.
 * Construction applies a one-hour minimum fetch interval and the bundled XML defaults, then starts
 * an asynchronous fetch-and-activate. When that fetch activates new values, this repository is
 * handed to RemoteConfigEntries along with the application instance. Getters read the instance on
 * every access, so callers see the defaults until a fetch is activated.
 */
package com.motorola.ptt.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog

class FirebaseRemoteConfigRepository {

	companion object {
		const val TAG = "FirebaseRemoteConfigRepository"
	}

	/**
	 * Set by the completion listener and read by the success listener. It stays false when nothing
	 * new was activated or the result could not be read.
	 */
	private var taskResult: Boolean = false

	/**
	 * A 3600-second interval means a repeated fetch within one hour is answered from cached
	 * values.
	 */
	private val standardConfigSettings: FirebaseRemoteConfigSettings =
		FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(3600).build()

	val instance: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
		.also {
			it.setConfigSettingsAsync(standardConfigSettings)
			it.setDefaultsAsync(R.xml.remote_config_defaults)
		}

	init {
		instance.fetchAndActivate()
			.addOnCompleteListener { task: Task<*> ->
				if (task.isSuccessful) {
					OLog.d("$TAG", "Config params updated: ${task.result}")
				} else {
					OLog.e("$TAG", "Failed to fetch Firebase RemoteConfig")
				}

				try {
					// task.result throws when the fetch failed, so the catch sets taskResult to
					// false and the listener does not crash.
					val result = task.result
					taskResult = result as Boolean
				} catch (e: Exception) {
					taskResult = false
				}
			}
			.addOnSuccessListener {
				// RemoteConfigEntries is set up again only when the fetch activated new values. A
				// successful fetch with nothing new only logs.
				if (taskResult) {
					OLog.d("$TAG", "Set new fetch on shared prefs.")
					MainApp.getInstance().apply {
						RemoteConfigEntries(
							context = this,
							remoteConfigs = this@FirebaseRemoteConfigRepository
						).setupRemoteConfigEntries()
					}
				}
				OLog.d("$TAG", "Task completed successfully")
			}
			.addOnFailureListener {
				OLog.e("$TAG", "Failure when trying to fetch FRC")
			}
	}

	/**
	 * Like every property below, the getter returns the instance's current value for its key.
	 * Before a fetch is activated, that value comes from the XML defaults.
	 */
	var ntpUrl: String = "time.google.com"
		get() = instance.getString("ntp_url")

	var hasMetrics: Boolean = true
		get() = instance.getBoolean("metrics_enabled")

	var fetchQuestions: Long = 0L
		get() = instance.getLong("fetch_questions")

	/**
	 * The getter returns the JSON as a raw string, and callers must parse it.
	 */
	var specificDevices: String = """{"use_new_recorder":["a21s","a51"],"create_account_option":["defy"]}"""
		get() = instance.getString("specific_devices")

	var hasAlertConfirmation: Boolean = true
		get() = instance.getBoolean("alert_confirmation_enabled")

	var hasFullDuplexConfirmation: Boolean = true
		get() = instance.getBoolean("fullduplex_confirmation_enabled")

	var createAccountUrl = "signup.example"
		get() = instance.getString("create_account_url")

	var testConnectionUrl = "http://connectivity.example/ping"
		get() = instance.getString("test_connection_url")

	var surveyConfigs = """{"enable_survey_new":false, "enable_search":true,"enable_filter":true,"enable_crop_image":false, "show_scan_button":true,"enable_sync":true,"delay_question_time":350, "page_size": 100L}"""
		get() = instance.getString("survey_configs")

	var taskConfigs = """{"enable_location_directions":true,"enable_sync":true}"""
		get() = instance.getString("task_configs")

	var scheduleConfigs = """{"enable_clock_warning":true,"enable_goals":true,"enable_sync":true}"""
		get() = instance.getString("schedule_configs")

	var cyrusConfig = """{"keycodes":[208,286,280]}"""
		get() = instance.getString("cyrus")

	var bluetoothSupportedDevices = """{"aina":["APTT"],"plantronics":["RG RSM", "H4 Kodiak"],"dellking":["DellKing PTT Kodiak","DellKing PTT Mic"],"others":[]}"""
		get() = instance.getString("bluetooth_devices")

	var hasBackupFeature: Boolean = false
		get() = instance.getBoolean("backup_enabled")

	var hasAutoBackupFeature: Boolean = false
		get() = instance.getBoolean("auto_backup_enabled")
}
