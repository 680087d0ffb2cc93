/*
 * Fetches subscription help items from the activation server as raw XML and turns them into
 * HowToSubscribeItem objects. getHowToSubscribeItems returns a LiveData that starts as loading.
 * The Retrofit callback later sets it to success with the parsed list, or to an error carrying the
 * HTTP status. parseXML walks each info element of the DOM built by readXml, and readXml turns off
 * external entity loading in the parser.
 */
package com.motorola.ptt.repository

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.api.HowToSubscribeApi
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.remote.HowToSubscribeItem
import com.motorola.ptt.util.UrlUtils

import java.io.StringReader
import java.util.Locale

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

class HowToSubscribeRepository(application: Application) {

    /**
     * The scalars converter hands the response body over as a plain String, which parseXML then
     * reads.
     */
    val api = Retrofit.Builder()
            .baseUrl(UrlUtils.getActivationUrl(application))
            .addConverterFactory(ScalarsConverterFactory.create())
            .build().create(HowToSubscribeApi::class.java)

    fun getHowToSubscribeItems(): LiveData<Resource<List<HowToSubscribeItem>>> {
        val data = MutableLiveData<Resource<List<HowToSubscribeItem>>>()
        // Read from the default shared preferences and passed to the API as iccid. It is null when
        // the preference has never been written.
        val iccid = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                .getString("preference_subscription_status", null)
        data.value = Resource.loading()
        val call = api.getHowToSubscribeItems(Locale.getDefault().language, iccid)
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    // A successful response with a null body sets nothing, so the LiveData stays
                    // in the loading state.
                    response.body()?.let {
                        // Parsing runs inside the callback, so a malformed document or a missing
                        // child tag throws here instead of producing an error Resource.
                        data.value = Resource.success(parseXML(it))
                    }
                } else {
                    data.value = Resource.error(response.code(), null)
                }
            }

            // A network failure (no connection, timeout) is the error code 0 of the offline check.
            override fun onFailure(call: Call<String>, t: Throwable) {
                OLog.e(TAG, "Couldn't get subscribe items: ${t.message}")
                data.value = Resource.error(0, null)
            }
        })
        return data
    }

    internal fun parseXML(rawstring: String): List<HowToSubscribeItem> {
        val xml = mutableListOf<HowToSubscribeItem>()
        val parsedXML = readXml(rawstring)
        // Matches info elements at any depth below the root, in document order. If none are found,
        // the result is an empty list.
        val nodes = parsedXML?.documentElement?.getElementsByTagName("info")
        if (nodes != null) {
            if (nodes.length > 0) {
                for (i in 0..nodes.length -1) {
                    val item = nodes.item(i) as Element
                    val title = getValueFromName(item, "title")
                    val description = getValueFromName(item, "description")
                    val iconUrl = getValueFromName(item, "icon")
                    xml.add(HowToSubscribeItem(title, description, iconUrl))
                }
            }
        }
        return xml
    }

    private fun getValueFromName(item: Element, tagName: String): String {
        // Takes the text of the first matching descendant, including the text of its nested
        // elements. If the tag is absent, item(0) is null and reading textContent throws.
        return item.getElementsByTagName(tagName).item(0).textContent
    }

    private fun readXml(rawstring: String?): Document {
        val factory = DocumentBuilderFactory.newInstance()
        // Keep the parser from resolving external entities where it supports these features
        for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd")) {
            try {
                factory.setFeature(feature, false)
            } catch (e: ParserConfigurationException) {
                // feature not supported by this parser
            }
        }
        // Entity references are left as nodes in the tree rather than replaced by their content.
        factory.isExpandEntityReferences = false
        return factory
                .newDocumentBuilder()
                .parse(InputSource(StringReader(rawstring)))
    }

    companion object {
        const val TAG = "HowToSubscribeRepository"
    }
}
