/*
 * Shows a request to track the device's location and records the user's answer. Deny sends DENIED
 * at once. Allow runs checkAllowConditions, which checks mock location, then runtime permissions,
 * then location providers, and sends ACCEPTED only when all three pass. Permission results feed
 * back into checkAllowConditions, or into a settings dialog when permissions were permanently
 * refused. A preferences listener, registered in onCreate and removed in onDestroy, makes both
 * buttons unclickable once the stored response becomes NOT_REQUESTED.
 */
package com.motorola.ptt.tracklocation

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.EulaDialog
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.permission.PermissionManager

class TrackLocationDetailsActivity : BaseActivity() {
    // Disables the answer buttons once the pending request has been reset
    private val onSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences, key: String? ->
            if ("preference_track_location_response" == key) {
                // A missing key reads as -1. The buttons are disabled only when the stored int
                // equals NOT_REQUESTED's value; they are never re-enabled here.
                if (sharedPreferences.getInt(
                        "preference_track_location_response",
                        -1
                    ) == TrackLocationManager.RequestAnswer.NOT_REQUESTED.value
                ) {
                    findViewById<Button>(R.id.btn_allow_track_location).isClickable = false
                    findViewById<Button>(R.id.btn_deny_track_location).isClickable = false
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_location_details)
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.title_track_location_dialog)
        }

        // Paired with the unregister call in onDestroy, so the listener stops touching this
        // activity's views once it is destroyed.
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        // The company name falls back to the generic string resource when the preference key has
        // never been set.
        val context: Context = MainApp.getInstance()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val companyName = prefs.getString(
            "preference_company_name",
            context.getString(R.string.generic_company_name)
        )
        // The company name fills two format arguments of the details string, and the app name
        // fills the third.
        findViewById<TextView>(R.id.text_view_track_location_details).text = getString(
            R.string.track_location_details,
            companyName,
            companyName,
            getString(R.string.app_name)
        )

        findViewById<TextView>(R.id.text_view_track_location_details_reminder).text =
            getString(R.string.track_location_details_reminder, getString(R.string.app_name))

        // Allow does not answer directly: it must pass every check in checkAllowConditions first,
        // and may need several rounds through the permission dialog.
        findViewById<Button>(R.id.btn_allow_track_location).setOnClickListener { view: View? ->
            checkAllowConditions()
        }

        // Deny needs no permissions or checks, so it answers and closes immediately.
        findViewById<Button>(R.id.btn_deny_track_location).setOnClickListener { view: View? ->
            TrackLocationManager.sendRequestResponse(TrackLocationManager.RequestAnswer.DENIED)
            finish()
        }

        findViewById<LottieAnimationView>(R.id.animation_track_location).setAnimation("mapview_alert_animation.json")
        findViewById<LottieAnimationView>(R.id.animation_track_location).playAnimation()
        // The infinite repeat count is set after playAnimation and still makes the already-started
        // animation loop.
        findViewById<LottieAnimationView>(R.id.animation_track_location).repeatCount =
            LottieDrawable.INFINITE
        createSpannableString()
    }

    /**
     * shouldRequestPermission is false only when re-checking after a permission result, so a
     * permission the user just denied is not requested again in an endless loop.
     */
    private fun checkAllowConditions(shouldRequestPermission: Boolean = true) {
        // When mock location is in use, permissions and providers are not checked at all.
        if (!MainApp.isUsingMockLocation()) {
            val permissions: MutableList<String> =
                mutableListOf<String>(Manifest.permission.ACCESS_FINE_LOCATION)
            // ACCESS_BACKGROUND_LOCATION only exists from Android Q (API 29); older versions ask
            // for fine location only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            }
            // Only the permissions that are still missing are requested. For example, if fine
            // location is granted but background is not, the array holds just background location.
            val deniedPermissions = permissions.filter {
                ActivityCompat.checkSelfPermission(
                    this,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }.toTypedArray()
            if (deniedPermissions.isEmpty()) {
                // ACCEPTED is sent only when a provider is on. Otherwise the GPS dialog is left
                // open and no answer is sent from here.
                if (showEnableGpsDialog()) {
                    TrackLocationManager.sendRequestResponse(TrackLocationManager.RequestAnswer.ACCEPTED)
                    finish()
                }
            } else {
                if (shouldRequestPermission) {
                    ActivityCompat.requestPermissions(this, deniedPermissions, RC_LOCATION_PERMISSION)
                }
            }
        } else {
            showMockLocationDialog()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // grantResults is ignored. The outcome is re-read through checkSelfPermission in
        // checkAllowConditions, while permanently refused permissions are detected from the
        // returned names.
        val neverAskAgainPermissions = permissions.filter {
            PermissionManager.isNeverAskAgainChecked(
                this,
                it
            )
        }
        when (requestCode) {
            // With no permanent refusals, the re-check proceeds if everything is now granted, and
            // silently does nothing if a permission is still denied.
            RC_LOCATION_PERMISSION -> if (neverAskAgainPermissions.isEmpty()) {
                checkAllowConditions(false)
            } else {
                showDeniedForeverPermissionsDialog(neverAskAgainPermissions)
            }
        }
    }

    private fun showEnableGpsDialog(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the GPS provider or the network provider counts as enabled, so network-only
        // location is enough to accept.
        val isGpsProviderEnabled =
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!isGpsProviderEnabled) {
            // The positive button opens this app's details screen in system settings and keeps the
            // activity open. Cancel or dismissal finishes it without sending any answer.
            val builder = AlertDialog.Builder(this)
                .setTitle(R.string.gps_error_title)
                .setMessage(R.string.gps_error_message)
                .setPositiveButton(R.string.permission_denied_go_to_settings) { _, _ ->
                    run {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.parse("package:" + application.packageName)
                        intent.data = uri
                        startActivity(intent)
                    }
                }
                .setNegativeButton(R.string.cancel_label) { di: DialogInterface, i: Int ->
                    finish()
                }
                .setOnCancelListener {
                    finish()
                }
            builder.show()
        }
        return isGpsProviderEnabled
    }

    private fun showDeniedForeverPermissionsDialog(neverAskAgainPermissions: List<String>) {
        // Each permanently refused permission maps to a message, and unknown permissions are
        // dropped. Each message is formatted with the app name and joined by newlines, so refusing
        // both permissions gives two lines.
        val messageLines = neverAskAgainPermissions.mapNotNull {
            when (it) {
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    R.string.location_permission_denied
                }
                Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                    R.string.permission_denied_message_location_background
                }
                else -> {
                    null
                }
            }
        }.joinToString("\n") {
            getString(
                it,
                getString(
                    R.string.app_name
                )
            )
        }

        // Setting the dialog cancelable lets back or an outside tap dismiss it.
        PermissionManager.getPermissionDeniedDialog(this, messageLines).apply {
            setCancelable(true)
        }.create().show()
    }

    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    /**
     * Builds the text "details text, a space, then the terms text", where only the terms part is
     * clickable and opens the EULA dialog.
     */
    private fun createSpannableString() {
        val textMoreDetails = SpannableString(resources.getString(R.string.track_location_terms_conditions))
        val textTermsAndConditions = SpannableString(resources.getString(R.string.terms_conditions))

        // The span covers the whole terms string, from 0 to its length.
        textTermsAndConditions.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                EulaDialog().show(supportFragmentManager, null)
            }
        }, 0, textTermsAndConditions.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        val spannableStringBuilder = SpannableStringBuilder(textMoreDetails)
        spannableStringBuilder.append(" ").append(textTermsAndConditions)
        findViewById<TextView>(R.id.text_view_more_details).apply {
            text = spannableStringBuilder
            // Without LinkMovementMethod, the TextView would not pass touches to the
            // ClickableSpan.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        private const val RC_LOCATION_PERMISSION = 0
    }
}
