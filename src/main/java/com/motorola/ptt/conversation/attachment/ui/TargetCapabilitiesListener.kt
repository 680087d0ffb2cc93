/*
 * Callback for a target-capabilities lookup made on behalf of ShareLocationActivity. On success it
 * stores the result on the activity and then runs an optional follow-up action. On failure it
 * shows a toast for a missing connection or a disabled service, and shows nothing for any other
 * error.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.view.Gravity
import android.widget.Toast

import com.motorola.ptt.R
import com.motorola.ptt.capabilities.Capabilities
import com.motorola.ptt.capabilities.CapabilityManager

internal class TargetCapabilitiesListener(
    private val activity: ShareLocationActivity,
    private val runAfter: Runnable?
) :
    CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
    override fun onCapabilitiesUpdate(capabilities: Capabilities) {
        // Stored before runAfter runs, so the follow-up can read the new capabilities from the
        // activity. This runs on the calling thread, not posted to the UI thread.
        activity.targetCapabilities = capabilities
        runAfter?.run()
    }

    override fun onFail(error: CapabilityManager.TargetCapabilitiesUpdateError) {
        // Posted to the UI thread because the toasts are built and shown here.
        activity.runOnUiThread {
            // Only NO_CONNECTION and SERVICE_DISABLED produce a message, and each uses its own
            // string.
            if (error == CapabilityManager.TargetCapabilitiesUpdateError.NO_CONNECTION) {
                val restrictedMessage = Toast.makeText(
                    activity,
                    activity.getString(R.string.message_service_restricted),
                    Toast.LENGTH_SHORT
                )
                restrictedMessage.show()
                restrictedMessage.duration = Toast.LENGTH_SHORT
                restrictedMessage.setGravity(Gravity.CENTER, 0, 0)
            } else if (error == CapabilityManager.TargetCapabilitiesUpdateError.SERVICE_DISABLED) {
                val inviteMessage = Toast.makeText(
                    activity,
                    activity.getString(R.string.location_invite),
                    Toast.LENGTH_SHORT
                )
                inviteMessage.show()
                inviteMessage.duration = Toast.LENGTH_SHORT
                inviteMessage.setGravity(Gravity.CENTER, 0, 0)
            }
        }
    }
}
