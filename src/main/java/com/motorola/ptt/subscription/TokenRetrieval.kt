/*
 * Fetches an authentication token from the auth server by posting an XML credential request and
 * reading back the text of the jwt element in the XML reply. The constructor fills the credential
 * fields once from either the NII account (simple login mode) or the current NDM account.
 * requestToken checks the same mode flag to choose between a two-field omicron payload and a
 * five-field omega payload, both built from those fields. The payload is sent through HttpsUtils
 * and the reply body is parsed by the nested SAX handler. Any failure along the way ends in a null
 * token.
 */
package com.motorola.ptt.subscription

import android.content.Context
import com.motorola.ptt.MainApp
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.HttpsUtils
import com.motorola.ptt.util.UrlUtils
import java.io.ByteArrayInputStream
import java.net.URL
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Fields default to empty strings, so when no account is found the request is still built, with
 * empty elements.
 */
class TokenRetrieval {
    private var username = ""
    private var password = ""
    private var build = ""
    private var serverAddress = ""
    private var ufmi = ""

    init {
        if (MainApp.isSimpleLoginModeOn()) {
            val nii = AccountHelper.getNIIAccount(MainApp.getInstance())
            if (nii != null) {
                // The NII account string holds username and password separated by semicolons;
                // "u;p;x" gives username "u" and password "p", the extra part is ignored, and a
                // string without a semicolon leaves both fields empty.
                val tokens = nii.split(";")
                if (tokens.size >= 2) {
                    username = tokens[0]
                    password = tokens[1]
                }
            }
        } else {
            // The stored NDM record read as NdmAccount reads it (null below four fields).
            val ndm = NdmAccount.getCurrentNdmAccount()

            if (ndm != null) {
                username = ndm.user
                password = ndm.password
                build = ndm.buid
                serverAddress = ndm.server
                // The dispatch id is read only in the NDM branch, since only the omega payload
                // carries it.
                val ipDispatch = MainApp.getInstance().ipDispatch
                ufmi = ipDispatch.dispatchId
            }
        }
    }

    /**
     * Returns the parsed token, or null when sending fails, no response comes back or the reply
     * holds no jwt text.
     */
    fun requestToken(context: Context): String? {
        return if(MainApp.isSimpleLoginModeOn()) {
            requestOmicronToken(context)
        }
        else {
            requestOmegaToken(context)
        }
    }

    private fun requestOmicronToken(context: Context): String? {
        return requestToken(context, getOmicronTokenRequestData())
    }

    private fun requestOmegaToken(context: Context): String? {
        return requestToken(context, getOmegaTokenRequestData())
    }

    /**
     * Exceptions from building the URL or sending are logged and swallowed, leaving the response
     * null; any non-null response has its body parsed here without a status check.
     */
    private fun requestToken(context: Context, payload: ByteArray): String? {
        val authServerUrl = UrlUtils.getAuthServerUrl(context)
        OLog.v(TAG, "requesting Token")
        var httpsResponse: HttpsUtils.HttpResponse? = null
        val url: URL
        try {
            url = URL(authServerUrl)
            httpsResponse = HttpsUtils.sendPayload(
                url, payload, "application/xml", false
            )
        } catch (e: Exception) {
            OLog.e(TAG, "No response when getting Token from server")
        }

        if (httpsResponse != null) {
            return parseTokenResponse(httpsResponse.getBody())
        }

        return null
    }

    // Values are placed as XML text content, so markup characters must be escaped
    private fun escapeXml(value: String): String {
        // The ampersand must be replaced first, or the ampersands added by the later replacements
        // would be escaped again: "<" would become "&amp;lt;" instead of "&lt;". For example
        // "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
    }

    /**
     * Builds the simple-login request, in which the username and password sit inside an omicron
     * element under omega/auth/request.
     */
    private fun getOmicronTokenRequestData(): ByteArray {
        val usernameStart = "<" + TokenResponse.TAG_USERNAME + ">"
        val usernameEnd = "</" + TokenResponse.TAG_USERNAME + ">"

        val passwordStart = "<" + TokenResponse.TAG_PASSWORD + ">"
        val passowrdEnd = "</" + TokenResponse.TAG_PASSWORD + ">"

        val data = "<?xml version=\"1.0\"?>" +
                    "<omega xmlns:xsi=\"" + AUTH_REQUEST_XSI + "\" xsi:noNamespaceSchemaLocation=\"" + AUTH_REQUEST_SCHEMA_LOCATION + "\">" +
                        "<auth version=\"" + AUTH_REQUEST_VERSION + "\">" +
                            "<request>" +
                                "<" + TokenResponse.TAG_OMICRON + ">" +
                                    usernameStart + escapeXml(username) + usernameEnd +
                                    passwordStart + escapeXml(password) + passowrdEnd +
                                "</" + TokenResponse.TAG_OMICRON + ">" +
                            "</request>" +
                        "</auth>" +
                    "</omega>"

        // Kotlin's toByteArray encodes as UTF-8, which matches the XML declaration's default
        // encoding, since that declaration names none.
        return data.toByteArray()
    }

    /**
     * Builds the NDM request, with five fields inside an inner omega element; here the password
     * goes under the ndmpassword tag and not the password tag.
     */
    private fun getOmegaTokenRequestData(): ByteArray {
        val usernameStart = "<" + TokenResponse.TAG_USERNAME + ">"
        val usernameEnd = "</" + TokenResponse.TAG_USERNAME + ">"

        val omegaStart = "<"+ TokenResponse.TAG_OMEGA + ">"
        val omegaEnd = "</" + TokenResponse.TAG_OMEGA + ">"

        val passwordStart = "<" + TokenResponse.TAG_NDM_PASSWORD + ">"
        val passwordEnd = "</" + TokenResponse.TAG_NDM_PASSWORD + ">"

        val buidStart = "<" + TokenResponse.TAG_BUID + ">"
        val buidEnd = "</" + TokenResponse.TAG_BUID + ">"

        val serverAddressStart = "<" + TokenResponse.TAG_SERVER_ADDRESS + ">"
        val serverAddressEnd = "</" + TokenResponse.TAG_SERVER_ADDRESS + ">"

        val dispatchIDStart = "<" + TokenResponse.TAG_UFMI + ">"
        val dispatchIDEnd = "</" + TokenResponse.TAG_UFMI + ">"

        val data = "<?xml version=\"1.0\"?>" +
                    "<omega xmlns:xsi=\"" + AUTH_REQUEST_XSI + "\" xsi:noNamespaceSchemaLocation=\"" + AUTH_REQUEST_SCHEMA_LOCATION + "\">" +
                        "<auth version=\"" + AUTH_REQUEST_VERSION + "\">" +
                            "<request>" +
                                omegaStart +
                                    usernameStart + escapeXml(username) + usernameEnd +
                                    passwordStart + escapeXml(password) + passwordEnd +
                                    buidStart + escapeXml(build) + buidEnd +
                                    serverAddressStart + escapeXml(serverAddress) + serverAddressEnd +
                                    dispatchIDStart + escapeXml(ufmi) + dispatchIDEnd +
                                omegaEnd +
                            "</request>" +
                        "</auth>" +
                    "</omega>"

        return data.toByteArray()
    }

    /**
     * If parsing throws, the error is logged and whatever jwt text was collected so far, possibly
     * null, is still returned.
     */
    private fun parseTokenResponse(response: ByteArray): String? {
        val tokenResponse = TokenResponse()
        try {
            val parser = SAXParserFactory.newInstance()
            // the handler reads local names, which a parser fills only with namespaces on
            parser.isNamespaceAware = true
            val saxParser = parser.newSAXParser()
            val xmlReader = saxParser.xmlReader
            xmlReader.contentHandler = tokenResponse
            val rCode = ByteArrayInputStream(response)
            val inputSource = InputSource(rCode)
            xmlReader.parse(inputSource)
            rCode.close()
        } catch (t: Throwable) {
            OLog.e(TAG, "parseTokenResponse, unable to parse", t)
        }

        return tokenResponse.token
    }

    /**
     * Tracks the local name of the element just opened and collects character data only while that
     * element is jwt.
     */
    private class TokenResponse : DefaultHandler() {
        private var currentElement: String? = null
        var token: String? = null

        override fun startElement(
            uri: String,
            localName: String,
            qName: String,
            attributes: Attributes
        ) {
            // A nested child start replaces the tracked name, so text inside a child of jwt is not
            // collected.
            currentElement = localName
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (currentElement.isNullOrEmpty()) {
                return
            }

            val document = String(ch, start, length)

            if (currentElement == TAG_JWT) {
                // SAX may deliver one text node in several chunks, so the chunks are appended;
                // chunks "ab" and "c" yield "abc". Text from several jwt elements would also be
                // joined into one string.
                token = (token ?: "") + document
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            // Clearing the name on every end tag makes text after a closing tag, such as
            // whitespace between elements, get skipped by the empty check above.
            currentElement = null
        }

        /**
         * Tag names are shared by both request builders and the parser; only TAG_JWT is read when
         * parsing the reply.
         */
        companion object {
            const val TAG_UFMI = "ufmid"
            const val TAG_OMEGA = "omega"
            const val TAG_USERNAME = "username"
            const val TAG_NDM_PASSWORD = "ndmpassword"
            const val TAG_PASSWORD = "password"
            const val TAG_BUID = "buid"
            const val TAG_SERVER_ADDRESS = "serveraddress"
            const val TAG_OMICRON = "omicron"
            const val TAG_JWT = "jwt"
        }
    }

    /**
     * Schema-instance namespace, schema location and auth version are written into the root and
     * auth elements of both payloads.
     */
    companion object {
        private const val TAG = "TokenRetrieval"
        private const val AUTH_REQUEST_XSI = "http://www.w3.org/2001/XMLSchema-instance"
        private const val AUTH_REQUEST_SCHEMA_LOCATION = "omega_api.xsd"
        private const val AUTH_REQUEST_VERSION = "1"
    }
}
