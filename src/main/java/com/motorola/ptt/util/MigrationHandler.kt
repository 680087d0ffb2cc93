/*
 * Runs one-time upgrade steps only when the app was updated rather than freshly installed. It
 * chooses the steps by comparing the version code stored on the previous run against fixed
 * thresholds, with separate thresholds for Omega builds. The steps rename the stored own-profile
 * picture and resend the profile, write the terms flag, and record a restart timestamp in default
 * shared preferences. The current version code is stored on every call, so the next call compares
 * against it.
 */
package com.motorola.ptt.util

import android.app.Application
import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.viewmodel.ProfileViewModel
import java.io.File

object MigrationHandler {

    private const val Q_RELEASE_CODE = 407896071
    private const val S_RELEASE_CODE = 409993217
    private const val T_RELEASE_CODE = 411041793

    @JvmStatic
    fun execute() {
        // An update is detected when lastUpdateTime differs from firstInstallTime; a fresh install
        // has them equal and skips all three steps.
        if (isInstallFromUpdate()) {
            // Returns 0 when nothing was stored yet, which is below every threshold, so all three
            // steps run.
            val versionCodeInstalled = previousInstalledVersionCode()

            // Both strings are constants, so this is false and only the non-Omega thresholds take
            // effect.
            val isOmegaBuild = "OMEGA-7-0-0-15".startsWith("OMEGA-0-0-0")

            if ((isOmegaBuild && 1205 > versionCodeInstalled) ||
                (Q_RELEASE_CODE > versionCodeInstalled && !isOmegaBuild)
            ) {
                migrateMeProfile()
                sendMigrationToServer()
            }

            // This check and the next use >= on the non-Omega side, so a stored code exactly equal
            // to the threshold still runs the step; the first check uses strict >.
            if ((isOmegaBuild && 1381 > versionCodeInstalled) ||
                (S_RELEASE_CODE >= versionCodeInstalled && !isOmegaBuild)
            ) {
                showTermsAndConditionsDialog()
            }

            if ((isOmegaBuild && 1364 > versionCodeInstalled) ||
                (T_RELEASE_CODE >= versionCodeInstalled && !isOmegaBuild)
            ) {
                val preference = PreferenceManager.getDefaultSharedPreferences(context)
                preference.edit()
                        .putLong(
                                "preference_last_restart_timestamp",
                                System.currentTimeMillis())
                        .apply()
            }
        }

        // Runs for fresh installs too, so a stored code exists when the next update arrives.
        storeCurrentVersion()
    }

    /**
     * A getter rather than a stored field, so each access looks up the application context again.
     */
    private val context get() = MainApp.getInstance().applicationContext


    private fun migrateMeProfile() {
        val meProfileFile = File(ProfileUtils.getProfilesDirectoryPath(context) + "me.jpg")
        // Only an existing me.jpg is renamed, to the dispatch id plus .jpg in the same profiles
        // directory.
        if (meProfileFile.exists()) {
            meProfileFile.renameTo(
                    File(ProfileUtils.getProfilesDirectoryPath(context) +
                            MainApp.getInstance().ipDispatch.dispatchId + ".jpg"))
        }
    }

    private fun sendMigrationToServer() {
        // Nothing is sent when getMyProfile returns null.
        ProfileUtils.getMyProfile(context)?.let {
            ProfileViewModel(MainApp.getInstance()).sendProfile(it)
        }
    }

    private fun firstInstallTime() =
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime

    private fun lastUpdateTime(): Long {
        return context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
    }

    private fun isInstallFromUpdate(): Boolean {
        return firstInstallTime() != lastUpdateTime()
    }

    private fun previousInstalledVersionCode(): Int {
        val defaultPreference = PreferenceManager.getDefaultSharedPreferences(context)
        return defaultPreference.getInt("VERSION_CODE_INSTALLED", 0)
    }

    private fun storeCurrentVersion() {
        val defaultPreference = PreferenceManager.getDefaultSharedPreferences(context)
        defaultPreference.edit()
            .putInt("VERSION_CODE_INSTALLED", 469762063)
            .apply()
    }

    private fun showTermsAndConditionsDialog() {
        // Only writes false to preference_new_terms_and_condition; no dialog is created here.
        val defaultPreference = PreferenceManager.getDefaultSharedPreferences(context)
        defaultPreference.edit()
                .putBoolean("preference_new_terms_and_condition", false)
                .apply()
    }
}
