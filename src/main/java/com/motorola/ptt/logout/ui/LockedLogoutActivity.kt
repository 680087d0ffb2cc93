/*
 * Screen where the user enters a password to log out. Tapping the logout button shows a progress
 * bar, disables the button and passes the typed text to LockedLogoutViewModel.checkPassword. The
 * observer on passwordFeedbackMediator undoes both, sets or clears the field error, and opens a
 * result dialog. On success, logout runs once the user confirms. On failure, one of two error
 * dialogs is chosen by network state, and each result is sent to AnalyticsWrapper.
 */
package com.motorola.ptt.logout.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.logout.LogoutManager
import com.motorola.ptt.logout.viewmodel.LockedLogoutViewModel
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.setSafeOnClickListener
import androidx.lifecycle.ViewModelProvider

class LockedLogoutActivity : BaseActivity() {

    private var lockedLogoutViewModel: LockedLogoutViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_locked_logout)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        setTitle(R.string.locked_logout_activity_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // ViewModelProvider returns the same view model across activity recreation, so the
        // mediator and repository outlive a rotation.
        lockedLogoutViewModel = ViewModelProvider(this).get(LockedLogoutViewModel::class.java)

        // Runs on the main thread for each value the mediator emits, and only while the activity
        // is at least started.
        lockedLogoutViewModel?.passwordFeedbackMediator?.observe(this) { logoutIsSuccessful ->
            findViewById<ProgressBar>(R.id.locked_logout_progress).visibility = View.GONE
            findViewById<Button>(R.id.btn_logout).isEnabled = true

            if (!logoutIsSuccessful) {
                findViewById<TextInputLayout>(R.id.input_layout_password).error =
                    getString(R.string.locked_logout_invalid_password)
            } else {
                findViewById<TextInputLayout>(R.id.input_layout_password).error =
                    null
            }

            showLogoutFeedbackDialog(logoutIsSuccessful)
        }

        findViewById<Button>(R.id.btn_logout).setSafeOnClickListener {
            findViewById<ProgressBar>(R.id.locked_logout_progress).visibility = View.VISIBLE
            // Stays disabled until the observer receives a result, which blocks repeat taps while
            // a request is running.
            findViewById<Button>(R.id.btn_logout).isEnabled = false
            // An empty field still sends a request; only the server's answer decides validity.
            val password = findViewById<TextInputEditText>(R.id.edit_text_password).text.toString()
            lockedLogoutViewModel?.checkPassword(password)
        }
    }

    private fun showLogoutFeedbackDialog(logoutIsSuccessful: Boolean) {
        OLog.d(TAG, "Showing logout feedback dialog. Logout success: $logoutIsSuccessful")

        // Starts as UNSUCCESSFUL and is overwritten by the branch taken, so each call logs exactly
        // one case: SUCCESSFUL, NO_INTERNET, or UNSUCCESSFUL for a failure while connected.
        var llc: AnalyticsWrapper.LockedLogoutCase = AnalyticsWrapper.LockedLogoutCase.UNSUCCESSFUL

        if (logoutIsSuccessful) {
            llc = AnalyticsWrapper.LockedLogoutCase.SUCCESSFUL
            val appName = getString(R.string.app_name)
            BaseDialog(this).apply {
                setTitle(R.string.locked_logout_successful_dialog_title)
                setDescription(
                    getString(R.string.locked_logout_successful_dialog_description, appName),
                )
                setPositiveButton(R.string.ok_label) {
                    // Logout happens only when this positive button is pressed, not when the
                    // result arrives.
                    LogoutManager.performLogout(this@LockedLogoutActivity)
                }
                setCancelable(false)
            }.showDialog()
        } else {
            // Network state is read when the result arrives, not when the request was sent. A
            // false result with no connection is reported as a connectivity problem rather than a
            // wrong password.
            val networkIsAvailable: Boolean = NetworkUtils.isNetworkConnected(this)
            if (!networkIsAvailable) {
                llc = AnalyticsWrapper.LockedLogoutCase.NO_INTERNET
                BaseDialog(this).apply {
                    setTitle(R.string.locked_logout_failed_dialog_title)
                    setDescription(R.string.dialog_locked_logout_no_internet)
                    setPositiveButton(R.string.ok_label)
                    setCancelable(false)
                }.showDialog()
            } else {
                BaseDialog(this).apply {
                    setTitle(R.string.locked_logout_failed_dialog_title)
                    setDescription(R.string.locked_logout_failed_dialog_description)
                    setPositiveButton(R.string.ok_label)
                    setCancelable(false)
                }.showDialog()
            }
        }

        AnalyticsWrapper.logLockedLogoutFeedback(llc)
    }

    companion object {

        private const val TAG = "LockedLogoutActivity"
    }
}
