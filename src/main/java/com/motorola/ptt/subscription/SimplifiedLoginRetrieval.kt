/*
 * Builds an XML registration request for one step of the code-based sign-up and posts it to the
 * provisioning-info servlet through HttpsUtils. It reads the status and error fields of the answer
 * with a SAX parser. getRequestData assembles the body, and element leaves out every null field,
 * so each step sends only what it has. parseResponse fills a SimplifiedLoginResult. A missing
 * answer or unreadable XML becomes an IOException, while a refusal from the server comes back as a
 * result that is not SUCCESS.
 */
package com.motorola.ptt.subscription

import android.content.Context
import android.util.Base64
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.HttpsUtils
import com.motorola.ptt.util.UrlUtils
import java.io.ByteArrayInputStream
import java.io.IOException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * The steps of signing up (or setting a new password) with a phone number or an email at the
 * provisioning-info server: 1 sends the user name and the server sends a six-digit code to it,
 * 2 sends that code back, 3 sends the code with the new password.
 */
class SimplifiedLoginRetrieval {

    class SimplifiedLoginResult {
        /** "SUCCESS", or "ERROR" with errorCode. */
        @JvmField var Status: String? = null
        @JvmField var errorCode: String? = null
        @JvmField var errorDetail: String? = null

        /**
         * The comparison is exact and case-sensitive, so "success" counts as a failure; the parser
         * has already trimmed the surrounding whitespace.
         */
        fun isSuccess() = Status == "SUCCESS"
    }

    /**
     * isPhone tells the server whether the user name is a phone number or an email; left out, the
     * server keeps what step 1 said. The password goes in Base64, as in the account the app stores.
     */
    @Throws(IOException::class)
    fun registerOmicronUser(
        context: Context,
        username: String?,
        languageCode: String?,
        challengeCode: String?,
        password: String?,
        step: Int,
        isPhone: Boolean? = null,
    ): SimplifiedLoginResult {
        val url = UrlUtils.getOmegaProvisioningInfoServletUrl(context)
        OLog.v(TAG, "registerOmicronUser, step $step")
        // A null answer is turned into IOException, so callers handle it like a failed connection.
        val response = HttpsUtils.httpConnection(context, url,
            getRequestData(username, languageCode, challengeCode, password, step, isPhone),
            1, false, null, 0, false) ?: throw IOException("No answer from $url")
        return parseResponse(response)
    }

    private fun getRequestData(
        username: String?,
        languageCode: String?,
        challengeCode: String?,
        password: String?,
        step: Int,
        isPhone: Boolean?,
    ): ByteArray {
        // NO_WRAP keeps the Base64 on one line; the default flags would insert line breaks into
        // long values inside the XML element.
        val encodedPassword = password?.let {
            Base64.encodeToString(it.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
        val data = "<?xml version=\"1.0\"?>" +
                "<omega xmlns:xsi=\"" + XSI + "\" xsi:noNamespaceSchemaLocation=\"" + SCHEMA_LOCATION + "\">" +
                "<registration version=\"" + VERSION + "\">" +
                "<request>" +
                "<step>" + step + "</step>" +
                element("username", username) +
                element("phone", isPhone?.toString()) +
                element("language", languageCode) +
                element("challengecode", challengeCode) +
                element("password", encodedPassword) +
                "</request>" +
                "</registration>" +
                "</omega>"
        // Kotlin's toByteArray encodes as UTF-8, which is what an XML declaration without an
        // encoding implies.
        return data.toByteArray()
    }

    private fun element(name: String, value: String?): String =
        if (value == null) "" else "<$name>" + escapeXml(value) + "</$name>"

    private fun escapeXml(value: String): String {
        // & must be replaced first. Done later, it would also catch the ampersands of the entities
        // just added, turning "<" into "&amp;lt;" instead of "&lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
    }

    @Throws(IOException::class)
    private fun parseResponse(response: ByteArray): SimplifiedLoginResult {
        val result = SimplifiedLoginResult()
        val handler = object : DefaultHandler() {
            private var currentElement: String? = null
            private val text = StringBuilder()

            override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
                // A parser that is not namespace-aware may report an empty localName, so the
                // qualified name is used then.
                currentElement = localName.ifEmpty { qName }
                // Clearing at each start tag means a parent's text before its first child, and
                // whitespace between tags, are dropped.
                text.setLength(0)
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                // One element's text can arrive in several chunks, so chunks are appended rather
                // than assigned.
                text.append(ch, start, length)
            }

            override fun endElement(uri: String, localName: String, qName: String) {
                val value = text.toString().trim()
                // Only these three names are kept and all others are ignored; a later element with
                // the same name overwrites an earlier value.
                when (currentElement) {
                    "status" -> result.Status = value
                    "errorcode" -> result.errorCode = value
                    "errordetail" -> result.errorDetail = value
                }
                // Resetting the name means a parent's end tag, which comes after its children,
                // matches nothing, so values are taken only from leaf elements.
                currentElement = null
                text.setLength(0)
            }
        }
        try {
            val reader = SAXParserFactory.newInstance().newSAXParser().xmlReader
            reader.contentHandler = handler
            reader.parse(InputSource(ByteArrayInputStream(response)))
        } catch (e: Exception) {
            throw IOException("Unable to read the registration answer", e)
        }
        return result
    }

    companion object {
        private const val TAG = "SimplifiedLoginRetrieval"
        private const val XSI = "http://www.w3.org/2001/XMLSchema-instance"
        private const val SCHEMA_LOCATION = "omega_api.xsd"
        private const val VERSION = "1"
    }
}
