/*
 * Shows the survey form list screen. It sets up a toolbar with an up arrow and the surveys title,
 * gets a ScheduleViewModel and builds one of two list fragments, picked by a MainApp flag. That
 * fragment gets the view model through its constructor and the schedule date through its
 * arguments, then goes into the form_list container. The options menu can offer a sync entry,
 * which opens a confirmation dialog.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import java.util.Date

class FormListActivity: BaseActivity() {

    companion object {
        const val TAG = "FormListActivity"
    }

    var date: Long = 0
    private lateinit var scheduleViewModel: ScheduleViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_form_list)
        val toolbar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)

        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.surveys_title)
        }

        // ViewModelProvider(this) scopes the view model to this activity, so the instance handed
        // to the fragment below is the same one the activity holds.
        scheduleViewModel =
            ViewModelProvider(this).get(ScheduleViewModel::class.java)
        val fragment: Fragment =
            if (MainApp.isEnabledSurveyNew())
                FormListFragmentNew(scheduleViewModel)
            else
                FormListFragment(scheduleViewModel)
        // Falls back to the current time when the launching intent has no date, so the fragment
        // always receives an extra_schedule_date argument.
        val scheduleDate = intent.getLongExtra(
            "extra_schedule_date",
            Date().time
        )
        val bundle = Bundle()
        bundle.putLong("extra_schedule_date", scheduleDate)
        fragment.arguments = bundle

        // Pops any back-stack entry and replaces any restored fragment, so only this one list
        // fragment is on the form_list container.
        supportFragmentManager.popBackStackImmediate()
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(0, 0)
            .replace(R.id.form_list, fragment)
            .commit()
    }

    /**
     * menu_sync can only arrive when onCreateOptionsMenu inflated sync_menu, and the toolbar up
     * arrow is routed to normal back handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_sync -> {
                showSyncDialog()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The sync entry is added only when MainApp allows it, and the super call still decides
        // the return value.
        if (MainApp.showSurveySyncOption()) {
            menuInflater.inflate(R.menu.sync_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun showSyncDialog() {
        val dialog = BaseDialog(this)
        dialog.setTitle(R.string.dialog_sync_title)
        dialog.setDescription(R.string.dialog_sync_description)
        // Confirming does not sync here; it only records a forced trade synchronization through
        // MainApp and closes the dialog.
        dialog.setPositiveButton(R.string.sync_now_label) {
            MainApp.setTradeForceSynchronization(true)
            dialog.dismiss()
        }
        dialog.setNegativeButton(R.string.cancel_label)
        dialog.showDialog()
    }
}
