/*
 * Shows the live locations the user is sharing and lets them stop one or all of them. onCreate
 * fills the company bar from TrackLocationManager. It then loads active entries from
 * ConversationEventDAO on a background thread, attaches profiles there, and builds the
 * RecyclerView on the UI thread, or shows the empty screen if nothing is active. Stopping one
 * entry goes through a confirmation dialog and stopLiveLocation, while stopAllLiveLocations groups
 * live locations by session and sends one end message per session over XmppRil. A
 * default-preferences flag marks the screen open from onCreate to onDestroy, and a change to the
 * tracking-status preference recreates the activity.
 */
package com.motorola.ptt.view.livelocation

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.entry.LiveLocationEntry
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.LocationByUfmi
import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.viewmodel.ProfileViewModel

import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements LiveLocationEntrySelectedListener so the adapter can report taps back here, passing
 * this activity as the listener when it is built.
 */
class SharingLocationListActivity : BaseActivity(), LiveLocationEntrySelectedListener {

    companion object {
        /**
         * Static handle to the activity. It is set in each onCreate and not cleared in onDestroy,
         * so reading it before any onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: SharingLocationListActivity
    }

    /**
     * Read once from TrackLocationManager in onCreate and used only there to choose whether the
     * company bar is shown.
     */
    private var isTracking = false

    private lateinit var profileViewModel: ProfileViewModel
    /**
     * Kept in a field so the same listener instance can be unregistered in onDestroy. A change to
     * the tracking-status key calls recreate, which reruns onCreate and so refreshes the company
     * bar and the list.
     */
    private val onSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if ("preference_track_location_status" == key) recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing_location_list)

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.sharing_location_title)
        }

        SharingLocationListActivity.instance = this

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Paired with the false written in onDestroy, so the stored flag is true only while this
        // screen exists.
        sharedPreferences.edit().putBoolean("preference_is_sharing_location_list_opened", true).apply()

        sharedPreferences
            .registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        // Tap on Sharing Location Notification should be tracked on analytics
        if (intent.hasExtra("extra_tap_location_notification")) {
            // The extra's value is passed as the analytics event source and may be null if the
            // extra holds no string.
            val eventSource: String? = intent.getStringExtra("extra_tap_location_notification")

            AnalyticsWrapper.logSharingLocationNotificationPressed(eventSource)
        }

        profileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)

        // The stop-all click handler is attached before the list loads, so the button can be
        // pressed while the progress bar is still showing.
        stopAllLiveLocationButton()

        isTracking = TrackLocationManager.isTracking()

        val tvCompanyName = findViewById<View>(R.id.textView_name_company) as TextView
        val tvCompanyDescription = findViewById<View>(R.id.textView_description_company) as TextView

        // When tracking, the description is formatted with the company name and the app name as
        // its two arguments. Otherwise the bar is hidden and both texts are cleared.
        if (isTracking) {
            findViewById<View>(R.id.company_bar).visibility = View.VISIBLE

            val companyName = TrackLocationManager.getCompanyName(this)

            tvCompanyName.text = companyName

            tvCompanyDescription.text = getString(
                R.string.active_live_locations_company_description,
                companyName,
                getString(R.string.app_name)
            )
        } else {
            findViewById<View>(R.id.company_bar).visibility = View.GONE
            tvCompanyName.text = ""
            tvCompanyDescription.text = ""
        }

        // Database reads and profile lookups run off the main thread, and every view change below
        // is wrapped in uiThread.
        doAsync {
            val liveLocationEntries =
                ConversationEventDAO().selectActiveLiveLocationEntriesByAddress(
                    MainApp.getInstance().ipDispatch.dispatchId,
                    this@SharingLocationListActivity
                )

            var liveLocationList: List<LiveLocation> = ArrayList()

            AlertDialog.Builder(this@SharingLocationListActivity)
                .setTitle(R.string.stop_sharing_all_title)
                .setMessage(R.string.stop_sharing_all_warning)
                .apply {
                    setPositiveButton(R.string.yes_label) { _, _ ->
                        liveLocationList =
                            ConversationEventDAO().selectActiveLiveLocationsByAddress(
                                MainApp.getInstance().ipDispatch.dispatchId,
                                this@SharingLocationListActivity
                            )
                        if(liveLocationList.isNotEmpty()){
                            findViewById<AppCompatButton>(R.id.btn_stop_all_live_locations)
                                .setOnClickListener {
                                    stopAllLiveLocations(liveLocationList)
                                }
                        }
                    }.setNegativeButton(R.string.no_label) { _, _ ->
                    }
                }

            // With no entries, the adapter is never set and the empty screen hides the progress
            // bar, the stop-all button and the header.
            if (liveLocationEntries.isEmpty()) {
                uiThread {
                    setEmptyScreen()
                }
            } else {
                for (liveLocationEntry in liveLocationEntries) {
                    // Entries without an address are skipped and keep whatever profile they
                    // already had. All others get the profile found for their address, or null if
                    // none matches.
                    val address = liveLocationEntry.address ?: continue
                    val profile = profileViewModel.selectProfile(address)?.profile
                    liveLocationEntry.profile = profile
                }

                // Profiles are attached before the adapter is created, so the first bind already
                // sees them.
                uiThread {
                    findViewById<ProgressBar>(R.id.progressBar_recycler_view_loader).visibility =
                        View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).apply {
                        adapter =
                            SharingLocationListAdapter(
                                context,
                                liveLocationEntries,
                                this@SharingLocationListActivity
                            )
                        layoutManager = LinearLayoutManager(context)
                        addItemDecoration(
                            DividerItemDecoration(
                                context,
                                DividerItemDecoration.VERTICAL
                            )
                        )
                    }
                    // Switches between the list header and the empty label as entries change
                    val adapterDataObserver = object: RecyclerView.AdapterDataObserver() {
                        // Only onChanged is overridden, so this reacts only when the adapter
                        // signals a full data-set change. Item-range notifications leave the
                        // header and empty label as they were.
                        override fun onChanged() {
                            findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).adapter?.let {
                                if (it.itemCount > 0) {
                                    findViewById<AppCompatTextView>(R.id.textView_header_conversation).visibility = View.VISIBLE
                                    findViewById<AppCompatTextView>(R.id.textView_no_active_live_location).visibility = View.GONE
                                } else {
                                    findViewById<AppCompatTextView>(R.id.textView_no_active_live_location).visibility = View.VISIBLE
                                    findViewById<AppCompatTextView>(R.id.textView_header_conversation).visibility = View.GONE
                                }
                            }
                        }
                    }
                    findViewById<RecyclerView>(R.id.recyclerView_active_live_locations)
                        .adapter?.registerAdapterDataObserver(adapterDataObserver)
                }
            }
        }
    }

    private fun stopAllLiveLocationButton() {
        findViewById<AppCompatButton>(R.id.btn_stop_all_live_locations).setOnClickListener {
            // Each click creates a fresh holder that starts as an empty list and hands it, with
            // this activity, to the closure that doAsync runs in the background.
            val liveLocationList = AtomicReference<List<LiveLocation>?>(ArrayList())
            doAsync(task = SharingLocationListActivityStopAllLiveLocationButtonBuildDialogClosure(
                this@SharingLocationListActivity,
                liveLocationList)
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing
        // MainActivity in the task comes to the front and the activities above it are finished.
        // Other items fall through to the default handling.
        return if (item.itemId == android.R.id.home) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onLiveLocationEntryClick(liveLocationEntry: LiveLocationEntry) {
        // A confirmation dialog is shown. Only the positive button stops sharing, and the negative
        // button just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.stop_sharing_title)
            .setMessage(R.string.stop_sharing_warning)
            .setPositiveButton(R.string.yes_label) { _, _ ->
                stopLiveLocation(liveLocationEntry)
            }
            .setNegativeButton(R.string.no_label) { _, _ -> }
            .show()
    }

    /**
     * Runs on the UI thread from the dialog button. The row is removed before the end message is
     * sent and the stored bundle is updated.
     */
    private fun stopLiveLocation(liveLocationEntry: LiveLocationEntry) {
        (findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).adapter as SharingLocationListAdapter).removeEntry(
            liveLocationEntry
        )

        val liveLocation: LiveLocation = liveLocationEntry.liveLocation

        LocationUtils.sendLiveLocationEndMessage(liveLocation)

        // The false flag is also passed for every location in stopAllLiveLocations, and the result
        // is written back under the location's own session number.
        val locationByUfmi =
            LocationByUfmi(liveLocation, MainApp.getInstance().ipDispatch.dispatchId, false)

        ConversationEventDAO().updateBundleLiveLocation(
            arrayListOf(locationByUfmi),
            liveLocation.sessionNumber,
            this@SharingLocationListActivity
        )

        AnalyticsWrapper.logStopLiveLocationAction(AnalyticsWrapper.StopLiveLocation.ACTIVE_LIST)

        // The empty screen is shown only after the last row is removed, which also hides the
        // stop-all button.
        if ((findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).adapter as SharingLocationListAdapter).itemCount == 0) setEmptyScreen()
    }

    /**
     * Shown both when the initial load finds nothing and after entries are stopped. It does not
     * re-show the button or header, so only a reload of the activity brings them back.
     */
    private fun setEmptyScreen() {
        findViewById<AppCompatTextView>(R.id.textView_no_active_live_location).visibility =
            View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar_recycler_view_loader).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.btn_stop_all_live_locations).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.textView_header_conversation).visibility = View.GONE
    }

    internal fun stopAllLiveLocations(liveLocationList: List<LiveLocation>){
        val conversationEventDAO = ConversationEventDAO()

        val fromId: String = MainApp.getInstance().ipDispatch.dispatchId

        // Maps each session number to the LocationByUfmi records of that session, so one end
        // message is sent per session rather than per live location.
        val groupByLiveLocationMap = HashMap<String, ArrayList<LocationByUfmi>>()

        val xmppRil = (MainApp.getInstance().getIpDispatch() as IdenDispatchPhone).getDispatchCommandsInterface(
            Dispatch.Technology.OMICRON
        ) as XmppRil

        (findViewById<RecyclerView>(R.id.recyclerView_active_live_locations).adapter as SharingLocationListAdapter).removeAllEntries()

        // Example: locations l1 and l2 in session A and l3 in session B give A→[l1,l2] and B→[l3].
        // The alarm is still cancelled for each of the three, using its liveLocationId as an Int,
        // or null when there is none.
        for (liveLocation in liveLocationList) {
            if (!groupByLiveLocationMap.containsKey(
                    liveLocation.sessionNumber
                )
            ) {
                groupByLiveLocationMap[liveLocation.sessionNumber.toString() + ""] =
                    ArrayList()
            }

            groupByLiveLocationMap[liveLocation.sessionNumber]?.add(
                LocationByUfmi(
                    liveLocation,
                    fromId,
                    false
                )
            )

            val liveLocationId = liveLocation.liveLocationId?.toInt()
            LocationUtils.cancelLiveLocationAlarm(
                liveLocationId,
                "com.motorola.ptt.CONTROL_LIVE_LOCATION_TIME"
            )
        }

        // Every group holds at least one record because a key is created only when a location is
        // added to it. The latestLocation sent is the first record's "latitude,longitude", which
        // is l1's for session A in the example above.
        for (sessionId in groupByLiveLocationMap.entries) {
            val endLocationMessage = EndLocationMessage()
            endLocationMessage.sessionId = sessionId.key
            endLocationMessage.latestLocation =
                "${sessionId.value[0].latitude},${sessionId.value[0].longitude}"
            xmppRil.sendEndLocationMessage(endLocationMessage)

            conversationEventDAO.updateBundleLiveLocation(
                sessionId.value,
                sessionId.key,
                this@SharingLocationListActivity
            )
        }

        // Called once after all sessions are ended, with false, rather than once per location.
        MainApp.getInstance().mainServiceBinder.unregisterLiveLocationUpdates(false)

        AnalyticsWrapper.logLiveLocationListStopAllLocationsAction()

        // The adapter was already emptied by removeAllEntries, so the empty screen matches the
        // cleared list.
        setEmptyScreen()
    }

    override fun onDestroy() {
        super.onDestroy()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The listener is removed before the flag is written, so this write cannot trigger
        // recreate on the activity being destroyed.
        sharedPreferences
            .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

        sharedPreferences.edit().putBoolean("preference_is_sharing_location_list_opened", false).apply()
    }

}
