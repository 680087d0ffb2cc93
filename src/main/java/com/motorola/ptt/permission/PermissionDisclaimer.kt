/*
 * Asks for runtime permissions that are not yet granted, showing an explanatory dialog first.
 * requestPermission filters the list, then hands the system request to showPermissionDialog as a
 * lambda, so the system prompt appears only after the user taps OK.
 */
package com.motorola.ptt.permission

import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.motorola.ptt.MainActivity
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog

object PermissionDisclaimer {
    private const val TAG = "PermissionDisclaimer"

    @JvmOverloads
    fun requestPermission(
        activity: Activity,
        permissions: List<String>,
        requestCode: Int,
        type: PermissionType,
        fragment: Fragment? = null
    ) {
        val permissionsToRequest = ArrayList<String>()
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != 0) {
                permissionsToRequest.add(permission)
            }
        }
        // If every permission is already granted, no dialog is shown and no request is made.
        if (permissionsToRequest.isNotEmpty()) {
            showPermissionDialog(type, activity) {
                if (fragment == null) {
                    ActivityCompat.requestPermissions(activity, permissionsToRequest.toTypedArray(), requestCode)
                } else {
                    fragment.requestPermissions(permissionsToRequest.toTypedArray(), requestCode)
                }
            }
        }
    }

    private fun showPermissionDialog(type: PermissionType, context: Context, request: () -> Unit) {
        val stringId = type.stringResource
        val baseDialog = BaseDialog(context)
        baseDialog.setDescription(context.getString(stringId, context.getString(R.string.app_name)))
        baseDialog.setPositiveButton(R.string.ok_label) {
            baseDialog.dismiss()
            request()
        }
        baseDialog.setNegativeButton(R.string.cancel_label) {
            // Cancelling closes any host activity other than MainActivity.
            if (context !is MainActivity) {
                (context as Activity).finish()
            }
            baseDialog.dismiss()
        }
        baseDialog.showDialog()
    }
}
