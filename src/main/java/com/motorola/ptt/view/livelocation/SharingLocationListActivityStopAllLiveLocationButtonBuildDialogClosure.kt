/*
 * Runs inside an Anko async block. It prepares a confirmation dialog with yes and no buttons and
 * hands only the showing to the UI thread through the show closure. On yes, the shared
 * AtomicReference is refilled from ConversationEventDAO with the active live locations for the
 * dispatch id, and the activity stops all of them. No only closes the dialog.
 */
package com.motorola.ptt.view.livelocation

import androidx.appcompat.app.AlertDialog

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.model.livelocation.LiveLocation

import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Builds the "stop sharing all" confirmation dialog and shows it on the UI thread.
 */
internal class SharingLocationListActivityStopAllLiveLocationButtonBuildDialogClosure(
    private val activity: SharingLocationListActivity,
    private var liveLocationList: AtomicReference<List<LiveLocation>?>
) : Function1<AnkoAsyncContext<SharingLocationListActivity>, Unit> {

    override fun invoke(ui: AnkoAsyncContext<SharingLocationListActivity>) {

        // Building the builder here only prepares it; no dialog window exists until show runs on
        // the UI thread.
        val alertDialogBuilder =
            AlertDialog.Builder(activity).setTitle(R.string.stop_sharing_all_title)
                .setMessage(R.string.stop_sharing_all_warning)

        // The active list is fetched again when the user confirms, so sessions started or ended
        // while the dialog was open are taken into account.
        alertDialogBuilder.setPositiveButton(R.string.yes_label) { _, _ ->
            liveLocationList.set(
                ConversationEventDAO().selectActiveLiveLocationsByAddress(
                    MainApp.getInstance().ipDispatch.dispatchId, activity
                )
            )
            // An empty result skips the call, so confirming with nothing active does nothing.
            if (liveLocationList.get()!!.isNotEmpty()) {
                // The reference is read again rather than kept in a local, so the list passed is
                // the one just stored.
                activity.stopAllLiveLocations(liveLocationList.get()!!)
            }
        }
        // The empty listener still gives a button that closes the dialog with no other effect.
        alertDialogBuilder.setNegativeButton(R.string.no_label) { _, _ -> }

        // Only the dialog is shown on the UI thread; this method itself runs inside the Anko async
        // context.
        ui.uiThread(SharingLocationListActivityStopAllLiveLocationButtonShowDialogClosure(alertDialogBuilder))
    }
}
