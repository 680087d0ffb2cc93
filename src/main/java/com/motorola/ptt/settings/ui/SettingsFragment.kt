/*
 * Builds and drives the app's settings screen from the R.xml.settings resource, binding each row
 * to values in the default SharedPreferences and to app services. onCreatePreferences inflates the
 * tree and wires the shortcut, PTT-key and battery rows. onViewCreated caches the categories and
 * registers a shared-preference listener that refreshes summaries or pushes changes to Dispatch,
 * the main service binder and NdmSettings. onResume re-runs every setup step and removes rows that
 * device capabilities or a locked account rule out. Dialog choices are written back to
 * SharedPreferences, which in turn fires that listener; the service switch, PTT and battery
 * preferences live in the companion object, so all instances of the fragment share them.
 */
package com.motorola.ptt.settings.ui

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.ListAdapter
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.MainService
import com.motorola.ptt.R
import com.motorola.ptt.about.AboutActivity
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.call.CallUtils
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.input.InputManager
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.settings.ContentTransferSettings
import com.motorola.ptt.util.AccountUtils
import com.motorola.ptt.util.AppUtils
import com.motorola.ptt.util.BluetoothUtils
import com.motorola.ptt.util.PttUtils
import java.util.concurrent.TimeUnit

class SettingsFragment : PreferenceFragmentCompat() {

    companion object {
        const val TAG = "SettingsFragment"

        const val URI_SCHEME = "package"
        /**
         * Default alert duration in milliseconds, used when "alertdurationId" is unset; 60000 ms
         * shows as 1 minute.
         */
        const val DEFAULT_DURATION = 60000
        /**
         * Milliseconds the service switch stays disabled after a click before the posted closure
         * runs.
         */
        const val DELAY_DURATION = 2000L

        /**
         * Positions in the PTT key chooser; they index both
         * R.array.preferences_ptt_key_no_native_labels and
         * R.array.preferences_ptt_key_no_native_values, so they must match the order of those
         * arrays.
         */
        const val PPT_VOLUME_ITEM_INDEX = 0
        const val PPT_CAMERA_ITEM_INDEX = 1
        const val PPT_SCREEN_ITEM_INDEX = 2

        /**
         * Held in the companion object rather than per instance, so a newer fragment overwrites
         * whatever an older one stored here.
         */
        private var pushToTalk: Preference? = null
        private var batteryOptimization: SwitchPreferenceCompat? = null
        private var secondaryPTTAddress: PreferenceScreen? = null

        /**
         * Internal so other classes in the module can reach the service switch; it is reassigned
         * by setupService on every resume.
         */
        internal var serviceEnabledSwitch: SwitchPreferenceCompat? = null

        /**
         * Returns a fragment with an empty argument bundle; this class reads no arguments.
         */
        @JvmStatic fun newInstance() = SettingsFragment().apply {
            arguments = Bundle().apply { }
        }
    }

    private var ringtonePreferences: Preference? = null
    private var ringtoneDurationPreferences: Preference? = null
    private var recordPref: Preference? = null
    private var talkGroupSilentPreference: Preference? = null
    private var logoutPreference: Preference? = null
    private var aboutPreference: Preference? = null
    private var crowdSilentPreference: Preference? = null
    private var helpPreference: Preference? = null
    private var wifiPreference: Preference? = null
    private var mobilePreference: Preference? = null
    private var roamingPreference: SwitchPreferenceCompat? = null
    private var wifiOnlyPreference: SwitchPreferenceCompat? = null
    private var pttVoiceRecorderPreference: Preference? = null
    private var rootPreferences: PreferenceScreen? = null
    private var callSoundVibrationCategory: PreferenceCategory? = null
    private var mediaDownloadCategory: PreferenceCategory? = null
    private var usabilityCategory: PreferenceCategory? = null
    /**
     * Assigned only in onViewCreated, so code that runs earlier sees null here and falls back to
     * its defaults.
     */
    private var sharedPreferences: SharedPreferences? = null
    private var ipDispatch: Dispatch? = null
    private var mainServiceBinder: MainService.MainServiceBinder? = null
    private var autoVoiceNotePref: Preference? = null
    private var chatBackup: Preference? = null

    /**
     * Talk group that is rejoined when talk group silence is turned off; it holds "#0" until
     * onResume builds "#" plus the NDM account id, e.g. id 12 gives "#12".
     */
    private var talkGroupIdInAccount: String = "#0"

    /**
     * Vetoes the service switch toggle whenever handleServiceChange returns false, so the switch
     * keeps its previous checked state.
     */
    private val onPreferenceChangeListener =
        Preference.OnPreferenceChangeListener { _, newValue ->
            val enabled = newValue as Boolean
            AnalyticsWrapper.logServiceClickedAction(enabled)
            handleServiceChange(enabled)
        }

    /**
     * Registered in onViewCreated and removed in onDestroyView; it reacts by key to writes from
     * this screen's dialogs as well as from elsewhere in the app.
     */
    private val sharedPrefsChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            key?.let {
                when (key) {
                    "alerttoneId" -> handleRingtoneChange(key)
                    "preferences_wifi_only" -> {
                        // Re-syncs the switch whenever the stored value changes by some path other
                        // than the switch itself.
                        sharedPreferences?.let { prefs ->
                            wifiOnlyPreference?.isChecked =
                                prefs.getBoolean("preferences_wifi_only", false)
                        }
                    }
                    "alertdurationId" -> handleRingtoneDurationChange(key)
                    "preferences_data_roaming_flag" -> {
                        sharedPreferences?.let { prefs ->
                            roamingPreference?.isChecked =
                                prefs.getBoolean("preferences_data_roaming_flag", false)
                        }
                    }
                    "preferences_talkgroup" -> handleSilenceTalkGroupChange(key)
                    "preferences_crowd" -> handleSilenceCrowdChange(key)
                    "preferences_ptt_key" -> updatePttButtonSummary()
                    "service_enabled" -> {
                        // Re-adds the switch to the root screen, undoing
                        // removeOptionsForLockedAccount, and enables it only when there is no
                        // subscription error and the account is not locked.
                        serviceEnabledSwitch?.isEnabled = canEnableServiceSwitch()
                        rootPreferences?.addPreference(serviceEnabledSwitch)
                    }
                    "preference_subscription_pending" -> {
                        activity?.also {
                            // The switch is enabled exactly when the account has no subscription
                            // error.
                            serviceEnabledSwitch?.also { serviceEnabledSwitch ->
                                serviceEnabledSwitch.isEnabled =
                                    !AccountUtils.hasSubscriptionError(requireActivity())
                            }
                        }
                    }
                    "preference_headset_is_plugged" -> {
                        // The stored headset state decides whether the shortcut row is shown.
                        handleShortcutsClick()
                    }
                }
            }
        }

    /**
     * Shared by the service switch and the help, about and logout rows; it always reports the
     * click as handled.
     */
    private val sharedPrefsClickListener =
        Preference.OnPreferenceClickListener { preference ->
            preference.key?.let { key ->
                when (key) {
                    "service_enabled" -> {
                        handleServiceClick()
                    }
                    "preference_help" -> {
                        handleHelpClick()
                    }
                    "preference_about" -> {
                        handleAboutClick()
                    }
                    "preference_log_out" -> {
                        handleLogoutClick()
                    }
                }
            }

            true
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Categories are cached here so the setup steps in onResume can remove rows from them.
        rootPreferences = findPreference("settings_screen")
        callSoundVibrationCategory =
            findPreference("preferences_cat_call_sound_vibration")
        mediaDownloadCategory = findPreference("preferences_cat_media_download")
        usabilityCategory = findPreference("preferences_cat_usability")

        // onCreatePreferences has already run by this point, so anything it read through this
        // field got defaults.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        this.sharedPreferences?.registerOnSharedPreferenceChangeListener(sharedPrefsChangeListener)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        // These steps need only the inflated tree; setupPttButtonClick still sees a null
        // sharedPreferences, so the PTT summary shows the volume label until onResume calls
        // updatePttButtonSummary.
        handleShortcutsClick()
        setupPttButtonClick()
        setupBatteryOptimizationChange()
    }

    override fun onResume() {
        super.onResume()

        // Dispatch, the service binder and the account talk group are refreshed first, because the
        // talk group and crowd listener handlers use them.
        this.ipDispatch = MainApp.getInstance().ipDispatch
        this.mainServiceBinder = MainApp.getInstance().mainServiceBinder
        this.talkGroupIdInAccount = ("#" + PttUtils.getNdmAccountTgId())

        setupService()
        setupRingtone()
        setupRingtoneDuration()
        setupRecordPtt()
        setupTalkGroup()
        setupCrowd()
        setupAbout()
        setupHelp()
        setupLogout()
        // Loads the media download options before setupMobileDownload and setupWifiDownload read
        // their selected text.
        this.activity?.also {
            MediaOptionsDownloadHelper.setAllOptionsMedia(it)
        }
        setupMobileDownload()
        setupWifiDownload()
        setupRoamingPtt()
        setupWifiOnly()
        updatePttButtonSummary()
        setupPttVoiceResponder()
        updateBatteryOptimizationState()
        setupAutoVoiceNote()
        setupChatBackup()

        // Runs last so every field it removes has already been looked up by the setup steps above.
        if (CapabilityManager.getInstance(activity).isSelfLockedAccountCapable()) {
            removeOptionsForLockedAccount()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated so the listener does not outlive the view.
        removeSharedPrefsListener()
    }

    /**
     * Unregisters from the default SharedPreferences; does nothing when the fragment has no
     * context.
     */
    fun removeSharedPrefsListener() {
        if (null != context) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .unregisterOnSharedPreferenceChangeListener(sharedPrefsChangeListener)
        }
    }

    /**
     * Looks up the service switch on each resume, attaches both listeners, and enables it
     * according to canEnableServiceSwitch.
     */
    private fun setupService() {
        serviceEnabledSwitch = findPreference<SwitchPreferenceCompat>("service_enabled")?.also { serviceEnabledSwitch ->
            serviceEnabledSwitch.onPreferenceChangeListener = onPreferenceChangeListener
            serviceEnabledSwitch.onPreferenceClickListener = sharedPrefsClickListener
            serviceEnabledSwitch.isEnabled = canEnableServiceSwitch()
        }
    }

    private fun setupRingtone() {

        ringtonePreferences = findPreference("preferences_ringtone")

        val alertToneId =
            sharedPreferences?.getInt("alerttoneId", 0)

        // A tone id of 0 shows the default label; any other id fills the ringtone format string,
        // e.g. 3 becomes that string filled with 3.
        ringtonePreferences?.summary = when (alertToneId != null && alertToneId == 0) {
                true -> getString(R.string.preferences_settings_default)
                false -> String.format(getString(R.string.preferences_ringtone_value), alertToneId)
            }
    }

    private fun setupRingtoneDuration() {
        ringtoneDurationPreferences = findPreference("preferences_ringtone_timeout")

        // Stored in milliseconds and shown in whole minutes, truncated: 150000 ms gives 2, and the
        // default 60000 ms gives 1 for the plural lookup.
        val ringToneDurationId =
            sharedPreferences?.getInt("alertdurationId", DEFAULT_DURATION)

        ringToneDurationId?.also {
            val minute = TimeUnit.MILLISECONDS.toMinutes(ringToneDurationId.toLong())
            ringtoneDurationPreferences?.summary = context?.resources?.getQuantityString(
                R.plurals.settings_minutes, minute.toInt(), minute)
        }
    }

    private fun setupRecordPtt() {
        recordPref = findPreference("preference_record_ptt")

        // Removes the record row when there is no context or the user lacks record-PTT capability;
        // otherwise the summary names the preferred PTT.
        if (context == null ||
                !CapabilityManager.getInstance(activity).isSelfRecordPttCapable()) {
            removePreferenceFrom(recordPref, callSoundVibrationCategory)
        } else {
            recordPref?.summary = CallUtils.getPreferredPttLabel(context)
        }
    }

    private fun setupTalkGroup() {
        talkGroupSilentPreference = findPreference("preferences_talkgroup")
        if (!MainApp.isTalkGroupFeatureOn()) {
            removePreferenceFrom(talkGroupSilentPreference, callSoundVibrationCategory)
        }
    }

    private fun setupCrowd() {
        crowdSilentPreference = findPreference("preferences_crowd")
        // Hides the crowd silence row when the user cannot make crowd calls.
        if (!CapabilityManager.getInstance(activity).isSelfCrowdCallCapable()) {
            removePreferenceFrom(crowdSilentPreference, callSoundVibrationCategory)
        }
    }

    private fun setupHelp() {
        helpPreference = findPreference("preference_help")
        helpPreference?.onPreferenceClickListener = sharedPrefsClickListener
    }

    private fun setupAbout() {
        aboutPreference = findPreference("preference_about")
        aboutPreference?.onPreferenceClickListener = sharedPrefsClickListener
    }

    private fun setupLogout() {
        logoutPreference = findPreference("preference_log_out")
        logoutPreference?.onPreferenceClickListener = sharedPrefsClickListener
    }

    /**
     * Runs before the new value is stored. It returns true only when the activity exists, there is
     * no subscription error and the mandatory permissions are granted. On failure the service is
     * set inactive and the switch disabled; on success the switch stays enabled only when the
     * service is being turned on. The host is cast to SettingsActivity.
     */
    private fun handleServiceChange(newValue: Boolean): Boolean {
        var result = false
        val canProceed =
            PermissionManager.hasMandatoryPermissions(activity, SettingsActivity.REQUEST_MANDATORY_PERMISSIONS)
        activity?.also {
            if (AccountUtils.hasSubscriptionError(requireActivity()) || !canProceed) {
                (it as SettingsActivity).setServiceActive(false)
                serviceEnabledSwitch?.isEnabled = false
            } else {
                (it as SettingsActivity).setServiceActive(newValue)
                serviceEnabledSwitch?.isEnabled = newValue
                result = true
            }
        }

        return result
    }

    private fun handleServiceClick() {
        // A blocked-SIM activation error unchecks the switch and shows the blocked-SIM dialog.
        if (MainApp.getOmegaActivationError() == "OMEGA_SIM_BLOCKED") {
            serviceEnabledSwitch?.isChecked = false
            MainApp.showSimBlockedDialog()
        }
        // disable button
        serviceEnabledSwitch?.isEnabled = false
        // In every case the switch stays disabled until the posted closure runs, DELAY_DURATION
        // (2000 ms) later.
        Handler().postDelayed(SettingsFragmentHandleServiceClickInlinedPostDelayedDefaultClosure(), DELAY_DURATION)
    }

    /**
     * Uses the same mapping as setupRingtone, rerun whenever "alerttoneId" changes.
     */
    private fun handleRingtoneChange(key: String) {
        val toneId = sharedPreferences?.getInt(key, 0)
        ringtonePreferences?.summary = when (toneId != null && toneId == 0) {
                true -> getString(R.string.preferences_settings_default)
                false -> String.format(getString(R.string.preferences_ringtone_value), toneId)
            }
    }

    /**
     * Uses the same conversion as setupRingtoneDuration, rerun whenever "alertdurationId" changes.
     */
    private fun handleRingtoneDurationChange(key: String) {
        val ringtoneDurationId = sharedPreferences?.getInt(key, DEFAULT_DURATION)
        ringtoneDurationId?.also {
            val minute = TimeUnit.MILLISECONDS.toMinutes(ringtoneDurationId.toLong())
            ringtoneDurationPreferences?.summary = context?.resources?.getQuantityString(
                R.plurals.settings_minutes, minute.toInt(), minute)
        }
    }

    /**
     * Passes the stored crowd flag to Dispatch to mask incoming crowd calls under the
     * crowd-feature source; does nothing when sharedPreferences or ipDispatch is null.
     */
    private fun handleSilenceCrowdChange(key: String) {
        val preferences = sharedPreferences?.getBoolean(key, false)
        preferences?.also {
            ipDispatch?.maskServices(ServiceMask.INCOMING_CROWD_CALL, it, ServiceMask.SOURCE_CROWD_CALL_FEATURE_ENABLE)
        }
    }

    /**
     * Turning silence on joins "#0" and turning it off rejoins talkGroupIdInAccount; the flag also
     * goes to Dispatch and to NdmSettings, which is refreshed after the update.
     */
    private fun handleSilenceTalkGroupChange(key: String) {
        val enabled = sharedPreferences?.getBoolean(key, false)

        enabled?.also {
            ipDispatch?.setTalkgroupSilentSetting(it)
            this.mainServiceBinder?.joinGroup(if (it) { "#0" }
                else talkGroupIdInAccount, true)
            NdmSettings.getInstance(activity).setTalkgroupSilent(it)
            NdmSettings.getInstance(activity).refresh()
        }
    }

    /**
     * Needs at least one image capability (self or crowd) and at least one file capability; image
     * support with both file flags false yields false.
     */
    private fun isFileAndImageCapable(): Boolean {
        val capabilityManager = CapabilityManager.getInstance(activity)
        return (capabilityManager.isSelfImageCapable() ||
                capabilityManager.isSelfCrowdImageCapable()) &&
                (capabilityManager.isSelfFileCapable() ||
                        capabilityManager.isSelfCrowdFileCapable())
    }

    /**
     * When capable, shows the selected mobile-data options and opens the option dialog on click;
     * otherwise removes the row from the media category.
     */
    private fun setupMobileDownload() {
        mobilePreference = findPreference("preferences_media_using_mobile_data")

        if (isFileAndImageCapable()) {
            activity?.also {
                mobilePreference?.summary =
                        MediaOptionsDownloadHelper.getOptionSelectedText(it, ContentTransferSettings.MOBILE)
            }
            mobilePreference?.setOnPreferenceClickListener {
                handleMobileDownloadClick()
                true
            }
        } else {
            removePreferenceFrom(mobilePreference, mediaDownloadCategory)
        }
    }

    /**
     * No-op when either argument is null.
     */
    private fun removePreferenceFrom(preference: Preference?, preferenceCategory: PreferenceCategory?) {
        preference?.also { pref ->
            preferenceCategory?.removePreference(pref)
        }
    }

    /**
     * Same flow as setupMobileDownload, using the Wi-Fi network type.
     */
    private fun setupWifiDownload() {
        wifiPreference = findPreference("preferences_media_using_wifi")

        if (isFileAndImageCapable()) {
            activity?.also {
                wifiPreference?.summary =
                        MediaOptionsDownloadHelper.getOptionSelectedText(it, ContentTransferSettings.WIFI)
            }
            wifiPreference?.setOnPreferenceClickListener {
                handleWifiDownloadClick()
                true
            }
        } else {
            removePreferenceFrom(wifiPreference, mediaDownloadCategory)
        }
    }

    /**
     * The initial checked state comes from storage and defaults to off; the change listener always
     * accepts the toggle after queuing the warning dialog.
     */
    private fun setupRoamingPtt() {
        roamingPreference = findPreference("preferences_data_roaming_flag")

        val ptt = sharedPreferences?.getBoolean("preferences_data_roaming_flag", false)
        roamingPreference?.isChecked = ptt ?: false

        roamingPreference?.setOnPreferenceChangeListener { _, _ ->
            handleRoamingPttChange()
            true
        }
    }

    private fun setupWifiOnly() {
        wifiOnlyPreference = findPreference("preferences_wifi_only")

        val ptt = sharedPreferences?.getBoolean("preferences_wifi_only", false)
        wifiOnlyPreference?.isChecked = ptt ?: false

        wifiOnlyPreference?.setOnPreferenceChangeListener { _, _ ->
            handleWifiOnlyChange()
            true
        }
    }

    private fun handleMobileDownloadClick() {
        mobilePreference?.also {
            prepareViewMediaDialog(R.string.preferences_using_mobile, ContentTransferSettings.MOBILE, it)
        }
    }

    /**
     * Builds the option list adapter over the shared MediaOptionsDownloadHelper.items for the
     * given network type and hands it to createDownloadDialog.
     */
    private fun prepareViewMediaDialog(resourceId: Int, networkType: Int, preference: Preference) {
        val adapter =
            SettingsFragmentPrepareViewMediaDialogAdapterClosure(this, networkType, requireActivity(), MediaOptionsDownloadHelper.items)

        createDownloadDialog(resourceId, adapter, networkType, preference)
    }

    private fun createDownloadDialog(
        resourceId: Int,
        adapter: ListAdapter,
        networkType: Int,
        preference: Preference
    ) {
        val builder = AlertDialog.Builder(requireContext())
        builder.apply {
            setTitle(resourceId)
            // The list gets no click listener of its own; item handling is left to the adapter.
            setAdapter(adapter, null)
            // Save writes every item's setting under its own key in one batch, then refreshes the
            // row summary for this network type.
            setPositiveButton(R.string.save_label) { _, _ ->
                val sharedPreferencesEditable = PreferenceManager
                    .getDefaultSharedPreferences(activity)
                    .edit()
                MediaOptionsDownloadHelper.items
                    .forEach { attr ->
                        sharedPreferencesEditable.putInt(attr.preferenceKey, attr.settings)
                }
                sharedPreferencesEditable.apply()
                preference.summary =
                        MediaOptionsDownloadHelper.getOptionSelectedText(requireContext(), networkType)
            }
            setNegativeButton(R.string.cancel_label, null)
            // Runs on every dismissal, after save or cancel, repeating the same setAllOptionsMedia
            // load that onResume uses.
            setOnDismissListener {
                MediaOptionsDownloadHelper.setAllOptionsMedia(requireContext())
            }
            show()
        }
    }

    fun handleWifiDownloadClick() {
        wifiPreference?.also {
            prepareViewMediaDialog(R.string.preferences_using_wifi, ContentTransferSettings.WIFI, it)
        }
    }

    /**
     * Called from the change listener, which runs before the switch takes its new value, so
     * isChecked still holds the old state. Unchecked means roaming PTT is being turned on and the
     * activation warning is shown; checked means it is being turned off.
     */
    fun handleRoamingPttChange() {
        roamingPreference?.also {
            when {
                it.isChecked.not() -> {
                    val ft = SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_ROAMING_PTT_ACTIVATED)
                    ft?.show(parentFragmentManager, null)
                }
                else -> {
                    val ft = SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_ROAMING_PTT_DEACTIVATED)
                    ft?.show(parentFragmentManager, null)
                }
            }
        }
    }

    /**
     * Also runs before the switch updates, so isChecked holds the old state. Turning wifi-only off
     * shows the mobile network warning. Turning it on reads the global Wi-Fi sleep policy and
     * warns unless it is WIFI_SLEEP_POLICY_NEVER; otherwise it only logs.
     */
    fun handleWifiOnlyChange() {
        wifiOnlyPreference?.also { wifiOnly ->
            context?.also { it ->
                when (wifiOnly.isChecked) {
                    true -> {
                        val ft = SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_MOBILE_NETWORK)
                        ft?.show(parentFragmentManager, null)
                    }
                    false -> {
                        val sleepPolicy = Settings.Global.getInt(
                            it.contentResolver, Settings.Global.WIFI_SLEEP_POLICY,
                            Settings.Global.WIFI_SLEEP_POLICY_DEFAULT
                        )

                        if (Settings.Global.WIFI_SLEEP_POLICY_NEVER != sleepPolicy) {
                            val ft = SettingsDialogFragment.newInstance(SettingsDialogFragment.WARN_WIFI_SLEEP_POLICY)
                            ft?.show(parentFragmentManager, null)
                        } else {
                            OLog.i(
                                TAG, " it was not possible to define only the wifi.\n" +
                                    "Verfify sleep policy $sleepPolicy"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the shortcut row when the device has a dedicated PTT button or the stored headset flag
     * is true; rerun whenever that flag changes.
     */
    fun handleShortcutsClick() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val headsetIsPlugged = sharedPref.getBoolean("preference_headset_is_plugged", false)
        val shortcutsPreference = findPreference<Preference>("button_shortcut")

        shortcutsPreference?.also {
            it.isVisible = InputManager.getInstance().hasDedicatedPttButton() || headsetIsPlugged
        }
    }

    /**
     * The chosen entry's value is stored through setPttButtonKeyFrom, which fires the listener
     * that refreshes the summary; the camera and screen choices also show a warning dialog.
     */
    fun handlePttButtonClick() {
        context?.also { context ->
            val builder = AlertDialog.Builder(context)
            builder.setTitle(getString(R.string.preferences_ptt_key_title))
                .setItems(
                    R.array.preferences_ptt_key_no_native_labels
                ) { _, which ->
                    when (which) {
                        PPT_VOLUME_ITEM_INDEX -> setPttButtonKeyFrom(PPT_VOLUME_ITEM_INDEX)
                        PPT_CAMERA_ITEM_INDEX -> {
                            setPttButtonKeyFrom(PPT_CAMERA_ITEM_INDEX)
                            inflateDialog(R.string.ptt_camera_button_warning_title,
                                    R.string.ptt_camera_button_warning_desc)
                        }
                        PPT_SCREEN_ITEM_INDEX -> {
                            setPttButtonKeyFrom(PPT_SCREEN_ITEM_INDEX)
                            inflateDialog(R.string.ptt_touch_button_warning_title,
                                    R.string.ptt_touch_button_warning_desc)
                        }
                    }
                }
                .show()
        }
    }

    /**
     * Works on API 23 and up only. If the app is already exempt from battery optimization, it
     * opens the system optimization list; otherwise it asks for confirmation and then requests the
     * exemption for this package.
     */
    fun handleBatteryOptimizationChange() {
        context?.also { context ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (AppUtils.isOptimizingBattery(context).not()) {
                    Intent().also { intent ->
                        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        startActivity(intent)
                    }
                } else {
                    val dialog = BaseDialog(context).apply {
                        setTitle(R.string.battery_opt_dlg_title)
                        setDescription(R.string.battery_opt_dlg_message)
                        setNegativeButton(R.string.cancel_label)
                        {
                            dialog, _ -> dialog.dismiss()
                        }
                        setPositiveButton(R.string.battery_opt_dlg_ok_btn)
                        {
                            dialog, _ ->
                            Intent().also { intent ->
                                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                // Builds package:<packageName> so the request targets this app.
                                intent.data = Uri.fromParts(URI_SCHEME, context.packageName, null)
                                startActivity(intent)
                            }
                            dialog.dismiss()
                        }
                        // Refreshes the row on dismiss; the positive button dismisses right after
                        // starting the system activity, so the onResume call picks up the final
                        // state when the user returns.
                        setOnDismissListener {
                            updateBatteryOptimizationState()
                        }
                        create()
                    }
                    dialog.showDialog()
                }
            }
        }
    }

    private fun handleAboutClick() {
        startActivity(Intent(activity, AboutActivity::class.java))
    }

    private fun handleHelpClick() {
        startActivity(Intent(activity, HelpActivity::class.java))
    }

    /**
     * Asks for confirmation in a non-cancelable dialog; the positive button hands logout to
     * SettingsActivity.onRequestLogout and does nothing if the host is some other activity type.
     */
    private fun handleLogoutClick() {
        val context = requireActivity()
        val dialog = BaseDialog(context).apply {
            setTitle(R.string.preferences_erase_data_and_logout)
            setDescriptionSpanned(HtmlCompat.fromHtml(resources.getString(R.string.preferences_erase_data_and_logout_dialog), HtmlCompat.FROM_HTML_MODE_LEGACY))
            setPositiveButton(R.string.talkback_send_btn)
            {
                _, _ -> (requireActivity() as? SettingsActivity)?.onRequestLogout()
            }
            setNegativeButton(R.string.cancel_label)
            { dialog, _ ->
                dialog.dismiss()
            }
            setCancelable(false)
            setNegativeColor(R.color.moto_btn_textcolor_disabled)
            setPositiveColor(R.color.erase_data_and_log_out)
        }
        dialog.showDialog()
    }

    /**
     * Removes the service switch only while it is checked; the talk group, crowd, wifi-only and
     * roaming rows are always removed. A later "service_enabled" change re-adds the switch.
     */
    private fun removeOptionsForLockedAccount() {
        serviceEnabledSwitch
                ?.takeIf { it.isChecked }
                ?.let { serviceCheck ->
                    rootPreferences?.removePreference(serviceCheck)
                }

        removePreferenceFrom(talkGroupSilentPreference, callSoundVibrationCategory)
        removePreferenceFrom(crowdSilentPreference, callSoundVibrationCategory)

        removePreferenceFrom(wifiOnlyPreference, mediaDownloadCategory)
        removePreferenceFrom(roamingPreference, mediaDownloadCategory)
    }

    /**
     * False on a subscription error or a locked account; true otherwise.
     */
    private fun canEnableServiceSwitch(): Boolean {
        return when {
            AccountUtils.hasSubscriptionError(requireContext()) -> false
            CapabilityManager.getInstance(context).isSelfLockedAccountCapable() -> false
            else -> true
        }
    }

    /**
     * Takes effect only after setupPttVoiceResponder has looked the row up in onResume; before
     * that the field is null and nothing changes.
     */
    fun updateVoiceResponderPrefs() {
        pttVoiceRecorderPreference?.isVisible = BluetoothUtils.isPttDevicePaired()
    }

    /**
     * Null when the switch has not been found yet.
     */
    fun isServiceEnabledChecked(): Boolean? = serviceEnabledSwitch?.isChecked
    fun setServiceEnabledChecked(value: Boolean) {
        serviceEnabledSwitch?.isChecked = value
    }

    /**
     * Sets the initial summary and routes clicks to the key chooser.
     */
    fun setupPttButtonClick() {
        pushToTalk = findPreference("preference_push_to_talk")
        pushToTalk?.also {
            it.summary = getPttPreferenceSummary()
            it.setOnPreferenceClickListener {
                handlePttButtonClick()
                true
            }
        }
    }

    /**
     * On API 23 and up the switch mirrors the current optimization state and clicks go to
     * handleBatteryOptimizationChange; below that, the row held in the field is removed from the
     * usability category.
     */
    private fun setupBatteryOptimizationChange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryOptimization = findPreference("preferences_battery_optimization")
            batteryOptimization?.also {
                updateBatteryOptimizationState()
                it.setOnPreferenceClickListener {
                    handleBatteryOptimizationChange()
                    true
                }
            }
        } else {
            removePreferenceFrom(batteryOptimization, usabilityCategory)
        }
    }

    private fun inflateDialog(
        @StringRes titleId: Int,
        @StringRes descId: Int
    ) {
        context?.also { context ->
            val dialog = BaseDialog(context).apply {
                setTitle(titleId)
                setDescription(descId)
                setPositiveButton(R.string.ok_label) { dialog, _ ->
                    dialog.dismiss()
                }
            }
            dialog.showDialog()
        }
    }

    /**
     * Checked means the system is optimizing this app's battery use; both summary strings are
     * formatted with the app name.
     */
    fun updateBatteryOptimizationState() {
        context?.also { context ->
            val isBatteryBeingOptimized = AppUtils.isOptimizingBattery(context)
            batteryOptimization?.also {
                it.isChecked = isBatteryBeingOptimized

                it.summary = getString(
                    if (isBatteryBeingOptimized) R.string.preferences_battery_optmization_summary_enabled
                    else R.string.preferences_battery_optmization_summary_disabled, getString(R.string.app_name)
                )
            }
        }
    }

    /**
     * itemIndex must be a valid index into the values array; the write is applied asynchronously
     * and triggers the listener's "preferences_ptt_key" branch.
     */
    fun setPttButtonKeyFrom(itemIndex: Int) {
        context?.also { context ->
            val pttArray =
                    context.resources.getStringArray(R.array.preferences_ptt_key_no_native_values)
            sharedPreferences
                ?.edit()
                ?.putString("preferences_ptt_key", pttArray[itemIndex])
                ?.apply()
        }
    }

    /**
     * Reads the stored key, defaulting to the first value, and finds its index in the values
     * array. Index 0 gives the volume text, 1 the camera warning title and 2 the touch warning
     * title. No match, an index above 2, or a null context or sharedPreferences gives the volume
     * text.
     */
    private fun getPttPreferenceSummary(): String {
        val content = getString(R.string.preferences_increase_volume)
        context?.also { context ->
            sharedPreferences?.also { sharedPref ->
                val pttArrayValues =
                        context.resources.getStringArray(R.array.preferences_ptt_key_no_native_values)
                val pttValue = sharedPref.getString("preferences_ptt_key", pttArrayValues[0])
                context.resources
                    .getStringArray(R.array.preferences_ptt_key_no_native_values)
                    .forEachIndexed { index, value ->
                        if (value == pttValue) {
                            when (index) {
                                PPT_VOLUME_ITEM_INDEX -> return content
                                PPT_CAMERA_ITEM_INDEX ->
                                    return context.getString(R.string.ptt_camera_button_warning_title)
                                PPT_SCREEN_ITEM_INDEX ->
                                    return context.getString(R.string.ptt_touch_button_warning_title)
                            }
                        }
                    }
            }
        }
        return content
    }

    private fun updatePttButtonSummary() {
        pushToTalk?.summary = getPttPreferenceSummary()
    }

    private fun setupAutoVoiceNote() {
        autoVoiceNotePref = findPreference("preference_send_auto_voice_note")

        // Each flag is on only when its stored int is exactly 1; a missing value or a null
        // sharedPreferences counts as off.
        val isSourceEnabled = sharedPreferences?.getInt(
            "preference_source_auto_voice_note", 0)
            .let { it == 1 }

        val isTargetEnabled = sharedPreferences?.getInt(
            "preference_target_auto_voice_note", 0)
            .let { it == 1 }

        // Both flags on, e.g. source 1 and target 1, gives the offline PTT summary; one flag on
        // names that side; neither gives the never text.
        autoVoiceNotePref?.summary = when {
            isSourceEnabled && isTargetEnabled -> {
                getString(R.string.preferences_settings_offline_ptt_summary)
            }
            isTargetEnabled -> {
                getString(R.string.preferences_settings_auto_voice_note_target_title)
            }
            isSourceEnabled -> {
                getString(R.string.preferences_settings_auto_voice_note_source_title)
            }
            else -> {
                getString(R.string.preferences_settings_never)
            }
        }
    }

    /**
     * The row keyed "preference_secondary_ptt_address" is shown only while a PTT Bluetooth device
     * is paired.
     */
    private fun setupPttVoiceResponder() {
        pttVoiceRecorderPreference = findPreference("preference_secondary_ptt_address")
        pttVoiceRecorderPreference?.also {
            it.isVisible = BluetoothUtils.isPttDevicePaired()
        }
    }

    /**
     * Shown only when the app has the backup feature; the click handler is attached either way and
     * opens BackupSettingsActivity.
     */
    private fun setupChatBackup() {
        chatBackup = findPreference("preference_backup_settings")
        chatBackup?.also {
            it.isVisible = MainApp.hasBackupFeature()
        }
        chatBackup?.also {
            it.setOnPreferenceClickListener {
                startActivity(
                    Intent(activity, BackupSettingsActivity::class.java))
                true
            }
        }
    }
}
