/*
 * getSubAccount splits the stored account string and posts an XML provisioning-info request to the
 * servlet, with the device language and the package name added. ResultHandler parses the answer
 * into a SubscriptionLoginResult. saveAccountState then records the account state in the default
 * shared preferences before the result is returned. This write follows every answer that parses,
 * active or not. A connection or parse failure throws IOException before the write and leaves the
 * preferences as they were.
 */
package com.motorola.ptt.subscription

import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.HttpsUtils
import com.motorola.ptt.util.UrlUtils
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Looks up the subscription of a user at the provisioning-info server: whether the account may use
 * the service and, when it may, its dispatch provisioning (user, password, business unit, server,
 * UFMI). The account state the server reports (suspended, pending, unpaid) is stored in the
 * preferences that AccountUtils reads, so an account that is not active stays blocked.
 */
class SubscriptionLoginRetrieval {

    /**
     * A field keeps its default when the answer lacks its element; errorDetail starts empty rather
     * than null.
     */
    class SubscriptionLoginResult {
        /** "ACTIVE" for a usable account, "ERROR" with errorCode otherwise. */
        @JvmField var Status: String? = null
        @JvmField var Username: String? = null
        @JvmField var UsernameSec: String? = null
        @JvmField var UserIdentification: String? = null
        @JvmField var Password: String? = null
        @JvmField var BUID: String? = null
        @JvmField var Server: String? = null
        @JvmField var UFMI: String? = null
        /**
         * Set with Kotlin's toBoolean, so only "true", in any letter case, gives true; a missing
         * element leaves it false.
         */
        @JvmField var omicronProvisioned: Boolean = false
        @JvmField var errorCode: String? = null
        @JvmField var errorDetail: String = ""
        @JvmField var errorLanguage: String? = null
    }

    /**
     * account is "username;password", the password in Base64 as the app stores it. Throws
     * IOException when there is no account or the server cannot be reached or read.
     */
    @Throws(IOException::class)
    fun getSubAccount(context: Context, account: String?): SubscriptionLoginResult {
        // Only the first ';' splits the string, so "bob;abc;def" gives the user "bob" and the
        // password "abc;def". A string with no ';' throws like a null one.
        val separator = account?.indexOf(';') ?: -1
        if (account == null || separator < 0) {
            throw IOException("No account to look up")
        }
        val username = account.substring(0, separator)
        // Only the password is trimmed; the user name keeps any spaces it has.
        val password = account.substring(separator + 1).trim()

        val url = UrlUtils.getOmegaProvisioningInfoServletUrl(context)
        OLog.v(TAG, "getSubAccount, requesting subscription of $username")
        // A null answer is turned into IOException, so the preferences are not touched.
        val response = HttpsUtils.httpConnection(context, url, getRequestData(context, username, password),
            1, false, null, 0, false) ?: throw IOException("No answer from $url")

        val result = parseResponse(response)
        saveAccountState(context, result)
        return result
    }

    private fun getRequestData(context: Context, username: String, password: String): ByteArray {
        // The language is the two- or three-letter code of the default locale, such as "en", so
        // the server can pick the language of its error texts.
        val data = "<?xml version=\"1.0\"?>" +
                "<omega xmlns:xsi=\"" + XSI + "\" xsi:noNamespaceSchemaLocation=\"" + SCHEMA_LOCATION + "\">" +
                "<provisioning-info version=\"" + VERSION + "\">" +
                "<request>" +
                "<username>" + escapeXml(username) + "</username>" +
                "<password>" + escapeXml(password) + "</password>" +
                "<language>" + escapeXml(Locale.getDefault().language) + "</language>" +
                "<OmegaAppPackage>" + escapeXml(context.packageName) + "</OmegaAppPackage>" +
                "</request>" +
                "</provisioning-info>" +
                "</omega>"
        // Kotlin's toByteArray encodes as UTF-8, which is what the declaration without an encoding
        // implies.
        return data.toByteArray()
    }

    @Throws(IOException::class)
    private fun parseResponse(response: ByteArray): SubscriptionLoginResult {
        val handler = ResultHandler()
        try {
            val reader = SAXParserFactory.newInstance().newSAXParser().xmlReader
            reader.contentHandler = handler
            reader.parse(InputSource(ByteArrayInputStream(response)))
        } catch (e: Exception) {
            throw IOException("Unable to read the subscription answer", e)
        }
        return handler.result
    }

    /**
     * An active account clears every stored account error; an error code sets the one it names.
     */
    private fun saveAccountState(context: Context, result: SubscriptionLoginResult) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Any status other than exactly "ACTIVE", even with no error code, goes to the else
        // branch. There an unknown or missing code writes nothing and leaves the earlier state in
        // place.
        if (result.Status == "ACTIVE") {
            // The active case resets all five account keys, so no error stored from an earlier
            // answer survives.
            editor.remove("preference_subscription_status")
                .putBoolean("preference_subscription_pending", false)
                .putBoolean("preference_account_suspended", false)
                .remove("preference_account_error_message")
                .remove("preference_account_error_language")
        } else {
            // Each code sets only its own key and clears none of the others. A suspended flag from
            // an earlier answer therefore stays set when a later answer reports PAYMENT_PENDING.
            // For SUBSCRIPTION_PENDING, a null errorLanguage is put as null, which the editor
            // treats as removing that key.
            when (result.errorCode) {
                "ACCOUNT_SUSPENDED" -> editor.putBoolean("preference_account_suspended", true)
                "PAYMENT_PENDING" -> editor.putString("preference_subscription_status", "naturalPersonBillingIssue")
                "ACCOUNT_REMOVED" -> editor.putString("preference_subscription_status", "carrierAccountRemoved")
                "UNSUBSCRIBED" -> editor.putString("preference_subscription_status", "naturalPersonUnsubscribed")
                "SUBSCRIPTION_PENDING" -> editor
                    .putString("preference_account_error_message", result.errorDetail)
                    .putString("preference_account_error_language", result.errorLanguage)
                    .putBoolean("preference_subscription_pending", true)
            }
        }
        // apply writes to disk in the background; the in-memory preferences already hold the new
        // values when getSubAccount returns.
        editor.apply()
    }

    private fun escapeXml(value: String): String {
        // & goes first so that the ampersands of the entities added afterwards are not escaped a
        // second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
    }

    /**
     * A new handler is made for each parse. It stores the trimmed text of each known leaf element
     * into its own result, which parseResponse returns.
     */
    private class ResultHandler : DefaultHandler() {
        val result = SubscriptionLoginResult()
        private var currentElement: String? = null
        private val text = StringBuilder()

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            // Falls back to the qualified name when a parser that is not namespace-aware leaves
            // localName empty.
            currentElement = localName.ifEmpty { qName }
            text.setLength(0)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            val value = text.toString().trim()
            // Names must match exactly in lower case, so "Status" would be ignored; a repeated
            // element overwrites the earlier value.
            when (currentElement) {
                "status" -> result.Status = value
                "username" -> result.Username = value
                "usernamesec" -> result.UsernameSec = value
                "useridentification" -> result.UserIdentification = value
                "password" -> result.Password = value
                "buid" -> result.BUID = value
                "serveraddress" -> result.Server = value
                "ufmid" -> result.UFMI = value
                "omicronprovisioned" -> result.omicronProvisioned = value.toBoolean()
                "errorcode" -> result.errorCode = value
                "errordetail" -> result.errorDetail = value
                "errorlanguage" -> result.errorLanguage = value
            }
            // Resetting the name keeps a parent's end tag from matching, so only leaf elements set
            // values.
            currentElement = null
            text.setLength(0)
        }
    }

    companion object {
        private const val TAG = "SubscriptionLoginRetrieval"
        private const val XSI = "http://www.w3.org/2001/XMLSchema-instance"
        private const val SCHEMA_LOCATION = "omega_api.xsd"
        private const val VERSION = "1"
    }
}
