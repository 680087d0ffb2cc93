/*
 * Runs a settings screen that stacks a profile header fragment over a preferences fragment and
 * keeps both in step with account status, mandatory permissions, Bluetooth broadcasts and dispatch
 * service state. onCreate builds the fragments and registers a Bluetooth receiver, which onDestroy
 * unregisters. onResume adds the account observer, refreshes the service switch, may redirect to a
 * force-upgrade screen, checks permissions and subscribes the handler to dispatch state changes.
 * onPause undoes the observer and the subscription. Service changes go through setServiceActive
 * into NdmAccount, and notifyAccountStatusChanged mirrors the status back into the
 * "service_enabled" switch and the registry screen.
 */
package com.motorola.ptt.settings.ui

import android.bluetooth.BluetoothA2dp
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.StatisticsLogger
import com.motorola.ptt.download.view.ForceUpgradeActivity
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.campaign.CampaignMessage
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.audio.BluetoothManager
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenServiceStateTracker
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.logout.LogoutManager
import com.motorola.ptt.logout.ui.LockedLogoutActivity
import com.motorola.ptt.logout.ui.OnLogoutListener
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.util.SerializationUtils
import java.io.IOException

class SettingsActivity: BaseSettingsActivity(), NdmAccount.AccountStatusObserver, OnLogoutListener {

    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the options menu has been created.
     */
    var helpMenu: MenuItem? = null

    /**
     * Created in onCreate; every use goes through a safe call because it is null before then.
     */
    private var settingsFragment: SettingsFragment? = null

    private var userProfileHeaderFragment: UserProfileHeaderFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        settingsFragment = SettingsFragment()

        // Each replaceFragment commits synchronously, so the header is attached before the
        // preferences fragment is added.
        userProfileHeaderFragment = UserProfileHeaderFragment().also {
            replaceFragment(R.id.content_fragment_profile_header, it, USER_PROFILE_HEADER_FRAGMENT_TAG)
        }


        settingsFragment?.let {
            replaceFragment(R.id.content_fragment_preferences, it, SETTINGS_FRAGMENT_TAG)
        }

        setupToolbar()

        // One receiver covers both A2DP connection changes and the app's own Bluetooth status
        // action; the registration is paired with unregisterReceiver in onDestroy.
        val intentFilter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).apply {
            addAction(BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED)
        }

        registerReceiver(bluetoothExternalDeviceReceiver, intentFilter)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request sent from checkMandatoryPermissions, which uses this code, is handled
        // here.
        if (requestCode == REQUEST_MANDATORY_PERMISSIONS) {
            // The verified result sets both the service state and Up navigation. When permissions
            // are denied with "never ask again", the system prompt cannot be shown again, so a
            // dialog offers the app's details page instead.
            PermissionManager.verifyPermissions(*grantResults.copyOf()).also { verified ->
                setServiceActive(verified)
                activateAppNavigation(verified)
                if (!verified && PermissionManager.isMandatoryNeverAskAgainChecked(this)) {
                    PermissionManager.getPermissionDeniedDialog(
                        this,
                        R.string.permission_denied_message_min
                    ).apply {
                        // Set up the buttons
                        setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The "package:" URI names this app for
                                // ACTION_APPLICATION_DETAILS_SETTINGS.
                                data = Uri.parse("package:" + application.packageName)
                            }.also { startActivity(it) }
                        }
                        setNegativeButton(R.string.cancel_label) { dialog, _ ->
                            dialog.dismiss()
                        }
                        create()
                        show()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.settings_menu, menu)
        helpMenu = menu?.findItem(R.id.menu_help)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_help -> {
                startHelpActivity()
                true
            }
            // The toolbar Up arrow behaves like the back key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        // Up navigation is shown only while mandatory permissions are held;
        // onRequestPermissionsResult sets it again after a prompt.
        val hasMandatoryPermissions = PermissionManager.hasMandatoryPermissions(this)
        activateAppNavigation(hasMandatoryPermissions)

        // Added here and removed in onPause, so account callbacks arrive only while the screen is
        // resumed.
        NdmAccount.addNdmStatusObserver(this)
        updatePushToTalkStatus()
        checkForceUpgradeMessage()
        settingsFragment?.apply {
            updateVoiceResponderPrefs()
            updateBatteryOptimizationState()
        }
        // Runs after updatePushToTalkStatus, so the switch shows the stored value before it may be
        // forced off.
        checkMandatoryPermissions()
        registerServiceStatusReceiver()
    }

    /**
     * Does nothing when ipDispatch is null. onPause stops the UI sand ping and unregisters the
     * handler.
     */
    private fun registerServiceStatusReceiver() {
        MainApp.getInstance().ipDispatch?.also {
            val curServiceState = it.dispatchServiceState
            // A sand ping is started only when the current state value is 0.
            if (curServiceState.state == 0) {
                it.startSandPing(SandPinger.SRC_UI_ACTIVE, SandPinger.DEFAULT_UI_ACTIVE_TIMER)
            }

            it.foregroundStateChanged(true)
            // State changes are delivered to handler as SERVICE_STATE_CHANGED messages.
            it.registerForDispatchServiceStateChanged(handler, MainApp.SERVICE_STATE_CHANGED,
                null)
        }
    }

    override fun onPause() {
        super.onPause()

        NdmAccount.removeNdmStatusObserver(this)
        MainApp.getInstance().ipDispatch?.also {
            it.stopSandPing(SandPinger.SRC_UI_ACTIVE)
            it.unregisterForDispatchServiceStateChanged(handler)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // MainApp.handleKey sees each key first; only keys it does not consume reach the default
        // handling.
        return MainApp.handleKey(this, keyCode, event) ||
                super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(bluetoothExternalDeviceReceiver)
    }

    override fun notifyAccountStatusChanged(newStatus: Boolean) {

        val ndmEnabledPreference = settingsFragment
            ?.findPreference<SwitchPreferenceCompat>("service_enabled")

        // Statistics are logged only when the switch value differs from newStatus, so repeated
        // calls with the same status log nothing. If the preference is not found, null !=
        // newStatus is true, so statistics are still logged while the assignment does nothing.
        if (ndmEnabledPreference?.isChecked != newStatus) {
            ndmEnabledPreference?.isChecked = newStatus
            StatisticsLogger.getInstance().apply {
                setServiceActivated(newStatus)
                update(StatisticsLogger.OP_ACTIVATION, null, null, null)
            }
        }

        ndmEnabledPreference?.setSummary(
            if (newStatus) R.string.preferences_enabled_summary
            else R.string.preferences_disabled_summary
        )

        // The registry screen is enabled only while the status is true.
        settingsFragment
            ?.findPreference<PreferenceScreen>("preferences_registry")
            ?.apply {
                isEnabled = newStatus
            }

        // Each true status, including the one from every onResume, checks again whether an account
        // is configured.
        if (newStatus) {
            displayAccountDialog()
        }
    }

    /**
     * Accounts capable of self-locking log out through LockedLogoutActivity; all others are logged
     * out directly.
     */
    override fun onRequestLogout() {
        if (CapabilityManager.getInstance(applicationContext).isSelfLockedAccountCapable) {
            startActivity(Intent(this, LockedLogoutActivity::class.java))
        } else {
            LogoutManager.performLogout(this)
        }
    }

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.tool_bar).also {
            setSupportActionBar(it)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                title = getString(R.string.activity_label_settings)
            }
        }
    }

    private fun startHelpActivity() {
        Intent(this, HelpActivity::class.java).also { startActivity(it) }
    }

    /**
     * Does nothing while the activation error is "OMEGA_SIM_BLOCKED". Otherwise it stores the
     * status and calls startMainService for both true and false. The subscriptions listener is
     * registered only when activating on API 22 or later, the level where subscription-change
     * listeners exist.
     */
    fun setServiceActive(active: Boolean) {
        if (MainApp.getOmegaActivationError() != "OMEGA_SIM_BLOCKED") {
            OLog.v(TAG, "setting NDM status: $active")
            NdmAccount.setNdmEnabled(active)
            MainApp.getInstance().startMainService()
            if (active && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                IdenServiceStateTracker.getInstance().registerSubscriptionsChangedListener(
                    applicationContext
                )
            }
        }
    }

    /**
     * Shows or hides the toolbar Up arrow.
     */
    private fun activateAppNavigation(activate: Boolean) {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(activate)
            setHomeButtonEnabled(activate)
        }
    }

    private fun replaceFragment(containerId: Int, fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction().apply {
            replace(containerId, fragment, tag)
            // The commit runs at once and does not throw if state was already saved, though such a
            // change can be lost on restore.
            commitNowAllowingStateLoss()
        }
    }

    private fun updatePushToTalkStatus() {

        // With no stored value the default is true, so the service reads as enabled.
        val result: Boolean = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
            "service_enabled",
            true
        )

        settingsFragment?.findPreference<SwitchPreferenceCompat>("service_enabled")
            ?.isChecked = result

        // Called even when the value has not changed, so the summary, registry enablement and
        // account check are refreshed on each resume.
        notifyAccountStatusChanged(result)
    }

    private fun displayAccountDialog() {

        // The dialog appears only when there is no current account.
        if (AccountHelper.getCurrentAccount(this) == null) {
            BaseDialog(this).apply {
                setTitle(R.string.account_not_configured_title)
                setMessage(R.string.account_not_configured)

                // If an account exists by the time Yes is pressed, the auto-login intent is built
                // with EXTRA_AUTO_LOGIN set to false, this activity's own launch intent is started
                // again and the activity finishes. If there is still no account, checkAccount runs
                // instead.
                setPositiveButton(R.string.yes_label) { _, _ ->

                    val intent = AccountHelper.getCurrentAccount(this@SettingsActivity)?.run {
                        NdmAccount.getAutoLoginIntent(name, "com.motorola.ptt", true).apply {
                            putExtra("EXTRA_AUTO_LOGIN", false)
                            startActivity(this@SettingsActivity.intent)
                            finish()
                        }
                    }

                    intent?: run {
                        NdmAccount.checkAccount(
                            this@SettingsActivity,
                            true,
                            true
                        )
                    }
                }

                // Declining only stores a disabled NDM status; the switch is not touched here.
                setNegativeButton(R.string.no_label) { _, _ ->
                    OLog.d(TAG, "setting NDM status: false")
                    NdmAccount.setNdmEnabled(false)
                }
            }.also { it.showDialog() }
        }
    }

    private fun checkForceUpgradeMessage() {

        // A stored force instruction sends the user to ForceUpgradeActivity on every resume, until the
        // preference is cleared.
        PreferenceManager.getDefaultSharedPreferences(this)
            .getString("preference_config_reg_force_instruction", null)
            ?.also {
            // Deserialization failures are logged and treated like a null result. A new
            // CampaignMessage with action "FORCE_UPGRADE" is used, so the redirect still happens.
            val campaignMessage: CampaignMessage? =
            try {
                SerializationUtils.fromString(
                    it
                ) as CampaignMessage?
            } catch (e: ClassNotFoundException) {
                OLog.e(
                    TAG,
                    "Unable to convert force upgrade information into object",
                    e
                )
                null
            } catch (e: IOException) {
                OLog.e(TAG, "Unable to parse force upgrade information", e)
                null
            }?: CampaignMessage().also {campaignMessage ->
                campaignMessage.action = "FORCE_UPGRADE"
            }

            // NEW_TASK is set on the upgrade activity's intent.
            Intent(this, ForceUpgradeActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .also {
                    it.putExtra("campaign_message", campaignMessage)
                }.also { startActivity(it) }
        }
    }

    /**
     * The two extras are one-shot. Each one is read, removed and written back with setIntent, so
     * later resumes do not act on it again.
     */
    private fun checkMandatoryPermissions() {
        var deactivate = false
        var askPermissions = false
        intent?.let {
            val extras = it.extras
            if (extras != null) {
                deactivate = extras.getBoolean(EXTRA_DEACTIVATE, false)
                askPermissions = extras.getBoolean(EXTRA_ASK_MANDATORY_PERMISSIONS, false)
                if (deactivate) {
                    it.removeExtra(EXTRA_DEACTIVATE)
                }
                if (askPermissions) {
                    it.removeExtra(EXTRA_ASK_MANDATORY_PERMISSIONS)
                }
            }

            // Writes the trimmed intent back, so later calls to getIntent no longer see the
            // removed extras.
            intent = it
        }

        val hasMandatoryPermissions = PermissionManager.hasMandatoryPermissions(this)
        // The service is forced off only if the switch is currently checked. For example, if
        // permissions are missing and the switch is on, it is disabled; if the switch is already
        // off, nothing happens.
        if ((hasMandatoryPermissions.not() || deactivate) && settingsFragment?.isServiceEnabledChecked() == true) {
            forceDisableNdmService()
        }

        if (askPermissions) {
            // Passes REQUEST_MANDATORY_PERMISSIONS, the code that onRequestPermissionsResult
            // checks for.
            PermissionManager.hasMandatoryPermissions(this, REQUEST_MANDATORY_PERMISSIONS)
        }
    }

    /**
     * Updates both the stored status and the switch, because setServiceActive does not touch the
     * UI.
     */
    private fun forceDisableNdmService() {
        OLog.v(TAG, "Force setting NDM status: false")
        setServiceActive(false)
        settingsFragment?.setServiceEnabledChecked(false)
    }

    /**
     * Both actions refresh the voice responder preferences; settingsFragment may be null, so the
     * call is made through a safe call.
     */
    private val bluetoothExternalDeviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothManager.ACTION_BLUETOOTH_STATUS_CHANGED -> {
                    settingsFragment?.updateVoiceResponderPrefs()
                }
            }
        }
    }

    fun onServiceStatusChanged() {
        userProfileHeaderFragment?.updateServiceStatus()
    }

    /**
     * Handles messages registered through registerServiceStatusReceiver. SERVICE_STATE_CHANGED
     * refreshes the profile header, and LOGOUT runs the direct logout.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MainApp.LOGOUT -> LogoutManager.performLogout(this@SettingsActivity)
                MainApp.SERVICE_STATE_CHANGED -> onServiceStatusChanged()
            }
        }
    }

    companion object {

        const val TAG = "SettingsActivity"

        const val SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT_TAG"

        const val USER_PROFILE_HEADER_FRAGMENT_TAG = "UserProfileHeaderFragment"

        /**
         * The request code shared by checkMandatoryPermissions and onRequestPermissionsResult.
         */
        const val REQUEST_MANDATORY_PERMISSIONS = 100

        /**
         * Launch-intent extras that are read once and then removed by checkMandatoryPermissions.
         */
        const val EXTRA_DEACTIVATE = "EXTRA_DEACTIVATE"
        const val EXTRA_ASK_MANDATORY_PERMISSIONS = "EXTRA_ASK_MANDATORY_PERMISSIONS"
    }
}
