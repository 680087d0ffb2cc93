/*
 * Lets the user report that a workday will be skipped. onCreate reads the workday from the intent
 * as JSON and keeps Send disabled until the report field has non-blank text. On Send it builds a
 * Skip WorkdayEvent from the workday and the trimmed report, starts the intent the view model
 * returns, and closes. When no workday was read, Send only logs an error and the screen stays
 * open.
 */
package com.motorola.ptt.schedule.workday.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Date

/**
 * Reports that the workday will not be worked: the user writes the reason and the Skip event goes
 * on to the progress screen, like the delay and end-earlier reports.
 */
class SkipWorkdayActivity : BaseActivity() {

    companion object {
        private const val TAG = "SkipWorkdayActivity"
    }

    /**
     * Null until onCreate reads the extra, and it stays null when there are no extras at all; Send
     * then does nothing but log.
     */
    private var currentWorkday: Workday? = null

    internal lateinit var workdayViewModel: WorkdayViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skip_workday)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        setTitle(R.string.workday_skip_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        workdayViewModel = ViewModelProvider(this).get(WorkdayViewModel::class.java)

        intent?.extras?.let {
            // The sender must put the workday here as JSON that Gson can map onto Workday. A
            // string that is not valid JSON makes Gson throw, and onCreate fails here.
            currentWorkday = Gson().fromJson(it.getString("extra_workday_value"), Workday::class.java)
        }

        val buttonSend = findViewById<Button>(R.id.button_send)
        // The reason is required: Send stays off while the report is blank.
        buttonSend.isEnabled = false
        findViewById<EditText>(R.id.edit_text_report).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Text made only of spaces or line breaks counts as blank, so "   " keeps Send
                // off, while "a" or " a " turns it on.
                buttonSend.isEnabled = !s.isNullOrBlank()
            }
        })

        buttonSend.setSafeOnClickListener {
            // The category is stored as the enum's ordinal, so reordering the constants of
            // WorkdayEventCategory would change what stored events mean.
            currentWorkday?.let { workday ->
                val event = WorkdayEvent(
                    category = WorkdayEventCategory.Skip.ordinal,
                    timestamp = Date().time,
                    workdayId = workday.id,
                    notes = StringUtils.getStringWithoutEmptySpaces(
                        findViewById<EditText>(R.id.edit_text_report).text.toString()
                    ),
                    workdayDate = workday.date
                )
                startActivity(workdayViewModel.intentToProgressActivity(event, workday))
                // finish takes this screen off the back stack, so Back from the progress screen
                // does not return to the filled-in report.
                finish()
            } ?: OLog.e(TAG, "The current workday could not be retrieved.")
        }
    }

    /**
     * Up only closes this screen; no parent activity is started.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
