/*
 * Click handler bound to a ForceUpgradeActivity. It reads the activity's view model and upgrade
 * link at click time and does nothing when the view model is null.
 */
package com.motorola.ptt.download.view

import android.view.View
import com.motorola.ptt.download.InstallStatus

/**
 * Click handler that records the install as canceled for the activity's upgrade link, then stops
 * the download.
 */
internal class ForceUpgradeActivityOnResumeClosure(private val activity: ForceUpgradeActivity) :
    (View) -> Unit {
    override operator fun invoke(v: View) {
        // The status is saved before canceling, so it is set even when the download call does
        // nothing.
        activity.forceUpgradeViewModel?.setInstallStatus(InstallStatus.CANCELED.name, activity.upgradeLink)
        activity.forceUpgradeViewModel?.cancelDownload()
    }
}
