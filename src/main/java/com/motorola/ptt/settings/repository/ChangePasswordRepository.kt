/*
 * Sends a password-change request to a server over HTTPS and turns the reply into a success flag
 * plus a string resource id for the UI to show. changePassword builds the URL through getServerUrl
 * and posts the fields as one semicolon-joined body. It reads only the first three bytes of the
 * reply as a numeric status code.
 */
package com.motorola.ptt.settings.repository

import android.net.Uri
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.HttpsUtils
import java.io.IOException

class ChangePasswordRepository {

    fun changePassword(
        oldPassword: String,
        newPassword: String,
        name: String,
        buid: String,
        server: String
    ): Pair<Boolean, Int> {
        val server = getServerUrl(server)
        // The fields go in the order name, old password, buid, new password, with ";" between
        // them.
        val message = name + ";" + oldPassword + ";" + buid + ";" + newPassword
        try {
            val result = HttpsUtils.httpConnection(
                MainApp.getInstance(),
                server, message.toByteArray(), 1, false, null, 0,
                false
            )
            // Fewer than three bytes cannot hold a status code, and the three-byte String slice
            // below needs at least that many.
            if (result.size < 3) {
                OLog.e(TAG, "Did not get a response from server")
                return Pair(false, R.string.server_request_failure)
            }
            // If the prefix is not numeric, this 200 stays, and it matches no branch below. For
            // example, "1x0" fails to parse, stays 200 and ends as server_request_failure.
            var httpResponse = 200
            val resultStr = String(result, 0, 3)
            try {
                httpResponse = Integer.valueOf(resultStr)
            } catch (e: Exception) {
                OLog.e(TAG, e.toString())
            }
            // Only 300 (wrong old password) and 100 (changed) have their own results. Every other
            // code is a generic failure.
            return if (httpResponse == 300) {
                Pair(false, R.string.wrong_old_password)
            } else if (httpResponse == 100) {
                Pair(true, R.string.password_changed)
            } else {
                Pair(false, R.string.server_request_failure)
            }
        } catch (e: IOException) {
            OLog.e(TAG, "exception in http connection: " + e.message)
            return Pair(false, R.string.server_request_failure)
        }
    }

    private fun getServerUrl(server: String): String {
        val serverOrDefault = if (server.startsWith("http://") || server.startsWith(OMEGA_SERVER_PROTOCOL)) {
            server
        } else {
            OMEGA_SERVER_PROTOCOL + server
        }
        val builder = Uri.parse(serverOrDefault).buildUpon()
        builder.path(SERVER_PATH)
        return builder.build().toString()
    }

    companion object {
        const val TAG = "ChangePasswordRepository"
        const val OMEGA_SERVER_PROTOCOL = "https://"
        const val SERVER_PATH = "/chgpwd/chgpwd"
    }
}
