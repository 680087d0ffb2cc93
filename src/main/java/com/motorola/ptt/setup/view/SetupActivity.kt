/*
 * Runs account setup as a ViewPager2 with a mandatory profile page and, when the backup feature is
 * on, a backup download page. Each page change rewires the shared bottom bar: on the first page
 * the profile fragment's callbacks enable or disable next, and on the second page next becomes
 * skip. The preference_mandatory_setup_screen flag records whether setup must still be shown.
 * onPause and denied permissions set it true, startMainActivity sets it false, and onResume opens
 * MainActivity when it reads false. Missing mandatory permissions are requested on each resume
 * until a never-ask-again denial switches to a settings dialog.
 */
package com.motorola.ptt.setup.view

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.BasicStateAdapter
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.backup.view.DownloadBackupFragment
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.util.hideSoftInput
import com.motorola.ptt.util.setItemsColor
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.view.profile.MandatoryProfileFragment
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class SetupActivity : BaseActivity() {
    private var basicStateAdapter: BasicStateAdapter? = null
    private var mandatoryProfileFragment: MandatoryProfileFragment? = null
    /**
     * Only the enable and disable callbacks in enableOrDisableNextGroup write this flag. While it
     * is false, the first page's next listener ignores taps.
     */
    private var isEnableNextGroup = true
    /**
     * startMainActivity clears this flag, so the onPause caused by finish cannot write
     * preference_mandatory_setup_screen back to true after it was set to false.
     */
    private var shouldShowSetupActivity = true
    /**
     * Cleared after a never-ask-again denial. This stops onResume from requesting permissions
     * again and stops onPause from forcing the setup flag.
     */
    private var shouldShowMandatoryPermissions = true
    /**
     * Decides the preference_show_contacts value written when setup ends and whether contact
     * discovery runs.
     */
    private var isAfterLogin = false
    /**
     * Only handleMultiWindow sets this, and only to true. It never goes back to false.
     */
    private var isInMultiWindow = false

    private val backupFragmentChangeCallback: ViewPager2.OnPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            // Position 0 is always the profile page. Any other position can only be the backup
            // page, which exists only when the backup feature is on.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    updateWhenInFirstPage()
                } else {
                    updateWhenInSecondPage()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        findViewById<Toolbar?>(R.id.tool_bar)?.apply {
            title = getString(R.string.account_setup)
            setSupportActionBar(this)
        }

        // Determines if setup activity was launched after login
        if (intent != null && intent.extras != null) {
            // A missing is_after_login extra reads as false.
            isAfterLogin = intent.extras!!.getBoolean("is_after_login")
        }

        findViewById<ViewPager2?>(R.id.viewpager_backup)?.apply {
            basicStateAdapter = BasicStateAdapter(this@SetupActivity)
            mandatoryProfileFragment = MandatoryProfileFragment()
            basicStateAdapter?.addFragment(mandatoryProfileFragment!!)
            adapter = basicStateAdapter
            // A limit of 2 keeps both pages alive, so the profile fragment keeps its state while
            // the backup page is shown.
            offscreenPageLimit = 2
            registerOnPageChangeCallback(backupFragmentChangeCallback)

            // Without the backup feature the pager has a single page, no dots indicator binding
            // and no previous handler.
            if (MainApp.hasBackupFeature()) {
                basicStateAdapter?.addFragment(DownloadBackupFragment())

                this@SetupActivity.findViewById<DotsIndicator>(R.id.dots_indicator).setViewPager2(this)

                this@SetupActivity.findViewById<Group>(R.id.group_previous).setOnAllClickListener {
                    this@SetupActivity.findViewById<ViewPager2>(R.id.viewpager_backup).setCurrentItem(0)
                    basicStateAdapter?.notifyItemChanged(0)
                }
            }
        }
    }

    override fun onPause() {
        OLog.d(TAG, "Calling onPause()....")
        // Leaving while setup is still pending marks it as required again, so a later onResume
        // stays on this screen instead of jumping to MainActivity.
        if (shouldShowSetupActivity && shouldShowMandatoryPermissions) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                "preference_mandatory_setup_screen", true
            ).apply()
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )
        // An empty result array is ignored, so neither flag changes.
        if (grantResults.isNotEmpty()) {
            val allPermissionsGranted =
                grantResults.all { permission ->
                    permission == PackageManager.PERMISSION_GRANTED
                }

            if (allPermissionsGranted) {
                // A grant needs no action here. The next onResume finds the permissions present
                // and stops requesting them.
                if (requestCode == RC_MANDATORY_PERMISSIONS) {
                    OLog.v(TAG, "Mandatory permissions has now been granted.")
                }
            } else {
                if (requestCode == RC_MANDATORY_PERMISSIONS) {
                    // When never ask again is checked, the system no longer shows the prompt, so
                    // the user is sent to a dialog that links to settings instead.
                    if (PermissionManager.isMandatoryNeverAskAgainChecked(this)) {
                        showMandatoryPermissionsDialog()
                        shouldShowMandatoryPermissions = false
                    } else {
                        if (shouldShowSetupActivity) {
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                                "preference_mandatory_setup_screen", true
                            ).apply()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        OLog.d(TAG, "Calling onResume() ....")
        if (!PermissionManager.hasMandatoryPermissions(
                this
            )
        ) {
            // The request uses RC_MANDATORY_PERMISSIONS, the code that onRequestPermissionsResult
            // checks for.
            if (shouldShowMandatoryPermissions) {
                PermissionManager.hasMandatoryPermissions(this, RC_MANDATORY_PERMISSIONS)
            }
        }
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val showMandatoryScreen =
            sharedPreferences.getBoolean("preference_mandatory_setup_screen", true)
        // This is forced to true on every resume. startMainActivity later overwrites it with
        // isAfterLogin.
        sharedPreferences.edit().putBoolean(
            "preference_show_contacts", true
        ).apply()
        if (!showMandatoryScreen) {
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            // Setting the flags to 0 starts MainActivity with no launch flags before this screen
            // finishes.
            mainActivityIntent.flags = 0
            startActivity(mainActivityIntent)
            finish()
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        mandatoryProfileFragment = null
    }

    private fun showMandatoryPermissionsDialog() {
        val permissionsDeniedDialog = PermissionManager.getPermissionDeniedDialog(
            this, R.string.permission_denied_message_min
        )
        // The positive button opens this app's system details page, where the permissions can be
        // granted by hand.
        permissionsDeniedDialog.setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri
                .parse("package:" + application.packageName)
            intent.data = uri
            startActivity(intent)
        }

        val dialog = permissionsDeniedDialog.create()
        dialog.show()
    }

    private fun enableOrDisableNextGroup() {
        // The profile fragment chooses which lambda to call. Enable unlocks swiping, shows the
        // dots and colours next with primary_base. Disable locks swiping, hides the dots and
        // colours next with dialer_digit_color.
        mandatoryProfileFragment?.enableOrDisableNextGroup(
            enable = {
                isEnableNextGroup = true
                findViewById<ViewPager2>(R.id.viewpager_backup).isUserInputEnabled = true
                findViewById<DotsIndicator>(R.id.dots_indicator).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_next).setItemsColor(
                    ContextCompat.getColor(
                        this,
                        R.color.primary_base
                    )
                )
            }, disable = {
                isEnableNextGroup = false
                findViewById<ViewPager2>(R.id.viewpager_backup).isUserInputEnabled = false
                findViewById<DotsIndicator>(R.id.dots_indicator).visibility = View.GONE
                findViewById<Group>(R.id.group_next).setItemsColor(
                    ContextCompat.getColor(
                        this,
                        R.color.dialer_digit_color
                    )
                )
            })
    }

    private fun updateWhenInFirstPage() {
        findViewById<Group>(R.id.group_previous).visibility = View.GONE
        findViewById<Group>(R.id.group_next).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_view_next).text = getString(R.string.next_label)
        enableOrDisableNextGroup()

        // Each visit to page 0 replaces the listener, which drops the skip handler set on page 1.
        // With backup, next moves to page 1; without it, next saves the profile and leaves setup.
        findViewById<Group>(R.id.group_next).setOnAllClickListener {
            if (isEnableNextGroup) {
                if (MainApp.hasBackupFeature()) {
                    findViewById<ViewPager2>(R.id.viewpager_backup).setCurrentItem(1)
                    basicStateAdapter?.notifyItemChanged(1)
                } else {
                    mandatoryProfileFragment?.updateProfileIfNecessary()
                    startMainActivity()
                }
            }
        }
    }

    private fun updateWhenInSecondPage() {
        hideSoftInput(this@SetupActivity)
        // Any move to page 1, whether by swipe or by the next button, saves the profile here.
        mandatoryProfileFragment?.updateProfileIfNecessary()
        findViewById<Group>(R.id.group_previous).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_view_next).text = getString(R.string.skip_label)

        // On this page next acts as skip: it logs the skipped restore and ends setup.
        findViewById<Group>(R.id.group_next).setOnAllClickListener {
            AnalyticsWrapper.logRestoreBackupSkipped()
            startMainActivity()
        }
    }

    private fun turnOnService() {
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            // A missing key counts as enabled and is not written, so only an explicit false is
            // changed to true.
            if (!getBoolean("service_enabled", true)) {
                edit().putBoolean("service_enabled", true).apply()
            }
        }
    }

    private fun handleMultiWindow() {
        val intent = Intent(this, MainActivity::class.java)
        // isInMultiWindowMode needs API 24 (N), so older versions always take the plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode) {
            isInMultiWindow = isInMultiWindowMode
        }
        if (!isInMultiWindow) {
            intent.flags = 0
            startActivity(intent)
        } else {
            // In multi-window mode MainActivity starts in a new task, clears any existing one, and
            // passes a launch options bundle.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val options = ActivityOptionsCompat.makeBasic().toBundle()
            options?.putInt("android.activity.windowingMode", 3)
            options?.putInt("android:activity.splitScreenCreateMode", 0)
            startActivity(intent, options)
        }
    }

    fun startMainActivity() {
        // This is cleared first so that the onPause triggered by finish does not mark setup as
        // required again.
        shouldShowSetupActivity = false
        turnOnService()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        preferences.edit()
            .putBoolean("preference_mandatory_setup_screen", false).apply()
        // For example, with isAfterLogin false, show_contacts is stored as false and no contact
        // discovery runs.
        preferences.edit().putBoolean("preference_show_contacts", isAfterLogin)
            .apply()
        preferences.edit().putBoolean("preference_is_login_completed", true)
            .apply()
        handleMultiWindow()
        if (isAfterLogin) {
            ContactDiscoveryManager.getInstance().runContactDiscovery()
        }
        finish()
    }

    /**
     * Nothing in this class makes the divider visible again. updateWhenInFirstPage and
     * updateWhenInSecondPage restore next and previous, and the enable callback restores the dots.
     */
    fun hideBottomBar() {
        findViewById<Group>(R.id.group_previous).visibility = View.GONE
        findViewById<Group>(R.id.group_next).visibility = View.GONE
        findViewById<View>(R.id.view_divider).visibility = View.GONE
        findViewById<DotsIndicator>(R.id.dots_indicator).visibility = View.GONE
    }

    companion object {
        private const val TAG = "SetupActivity"

        private const val RC_MANDATORY_PERMISSIONS = 100
    }
}
