/*
 * Keeps a download/install status string in the app's default shared preferences, under one of two
 * keys chosen by the upgrade link, and exposes LiveData for download progress and status.
 * setInstallStatus and getInstallStatus share the same key choice, so a status written for a link
 * is read back by passing that same link.
 */
package com.motorola.ptt.download.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.motorola.ptt.campaign.CampaignMessage
import com.motorola.ptt.campaign.CampaignMessagesDAO
import com.motorola.ptt.download.InstallStatus
import com.motorola.ptt.status.StatusCodes
import org.jetbrains.anko.doAsync

class ForceUpgradeViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ForceUpgradeViewModel"
        /**
         * A link equal to this, or a null link, selects the is_downloading_force_upgrade key; any
         * other link selects is_downloading_force_upgrade_debug.
         */
        private const val DEFAULT_UPGRADE_URL = "https://downloads.example/app/latest.apk"

    }

    fun downloadNewVersion(campaignMessage: CampaignMessage? = null) {

    }

    fun cancelDownload() {

    }

    fun installNewVersion(upgradeLink: String? = null) {

    }




    var downloadProgress = MutableLiveData<Int>()
    var downloadStatus = MutableLiveData<com.motorola.ptt.status.StatusCodes.DownloadNewVersion>()




    /**
     * The write goes through apply(), so it is committed to disk in the background.
     */
    fun setInstallStatus(status: String, upgradeLink: String? = null) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication())
        if (upgradeLink == DEFAULT_UPGRADE_URL || upgradeLink == null ) {
            prefs.edit().putString("is_downloading_force_upgrade", status).apply()
        }else{
            prefs.edit().putString("is_downloading_force_upgrade_debug", status).apply()
        }

    }

    /**
     * Uses the same key rule as setInstallStatus; if nothing is stored under that key, the status
     * is built from UNKNOWN's name.
     */
    fun getInstallStatus(upgradeLink: String? = null): InstallStatus {
        val prefs = PreferenceManager.getDefaultSharedPreferences(getApplication())
        if (upgradeLink == DEFAULT_UPGRADE_URL || upgradeLink == null) {
          return  InstallStatus(prefs.getString("is_downloading_force_upgrade", InstallStatus.UNKNOWN.name))
        }else {
            return InstallStatus(prefs.getString("is_downloading_force_upgrade_debug", InstallStatus.UNKNOWN.name))
        }
    }

    /**
     * doAsync runs the DAO call on a background thread, so this returns before the campaign is
     * stored.
     */
    fun addCampaign(campaignId: String? = null) {
        doAsync {
            CampaignMessagesDAO().addCampaign(getApplication(), campaignId)
        }
    }

}
