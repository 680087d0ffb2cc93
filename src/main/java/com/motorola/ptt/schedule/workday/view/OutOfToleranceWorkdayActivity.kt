/*
 * Screen where the user writes a report for a workday outside tolerance before the flow continues.
 * It reads the event category and a JSON-encoded workday from the launching intent, and enables
 * sending only for non-blank text. On send it either returns the raw text to the caller or builds
 * a WorkdayEvent and starts the progress activity through the view model. Leaving by up or back
 * clears the workday-progress flag in MainApp.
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
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.model.WorkdayEvent
import com.motorola.ptt.schedule.workday.model.WorkdayEventCategory
import com.motorola.ptt.schedule.workday.viewmodel.WorkdayViewModel
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.setSafeOnClickListener
import java.util.Date

class OutOfToleranceWorkdayActivity : BaseActivity() {

    private lateinit var workdayViewModel: WorkdayViewModel

    private var currentWorkday: Workday? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_out_of_tolerance_workday)

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        setTitle(R.string.workday_out_of_tolerance_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val extras = intent?.extras
        // With no extras the category defaults to StartOutOfTolerance; with extras but no such
        // key, Bundle.getInt yields 0.
        val extraWorkdayEvent =
            extras?.getInt("extra_workday_event")
                ?: WorkdayEventCategory.StartOutOfTolerance.ordinal

        workdayViewModel = ViewModelProvider(this).get(
            WorkdayViewModel::class.java
        )

        // Initialize Workday value from Intent
        extras?.let { currentWorkday = Gson().fromJson(it.getString("extra_workday_value"), Workday::class.java) }

        findViewById<EditText>(R.id.edit_text_report).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on each edit, so the send button tracks whether the report has any
                // non-whitespace text.
                findViewById<Button>(R.id.button_send).isEnabled = s.isNullOrBlank().not()
            }
        })

        findViewById<Button>(R.id.button_send).setSafeOnClickListener {
            currentWorkday?.let { workday ->
                val workdayEvent = WorkdayEvent(
                    timestamp = Date().time,
                    workdayId = workday.id,
                    notes = StringUtils.getStringWithoutEmptySpaces(findViewById<EditText>(R.id.edit_text_report).text.toString()),
                    workdayDate = workday.date,
                )

                // With evidence support at the start-out-of-tolerance stage, the notes go back to
                // the caller as the result on the launching intent itself, and the built event is
                // dropped. The unprocessed text is sent, not the cleaned notes.
                if (workday.evidenceSupport && extraWorkdayEvent == WorkdayEventCategory.StartOutOfTolerance.ordinal) {
                    intent.putExtra(
                        "extra_workday_notes",
                        findViewById<EditText>(R.id.edit_text_report).text.toString()
                    )
                    setResult(RESULT_OK, intent)
                    finish()
                    return@setSafeOnClickListener
                }

                // The category is read again from extras rather than from extraWorkdayEvent, so it
                // is null when there are no extras.
                workdayEvent.category = intent?.extras?.getInt("extra_workday_event")
                startActivity(workdayViewModel.intentToProgressActivity(workdayEvent, workday))
                finish()

            } ?: run {
                OLog.e(TAG, "The current workday could not be retrieved from the database.")
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Both exit paths reset this flag; sending does not touch it.
        MainApp.setWorkdayProgress(false)
        finish()
        return true
    }

    override fun onBackPressed() {
        MainApp.setWorkdayProgress(false)
        super.onBackPressed()
    }

    companion object {
        const val TAG = "OutOfToleranceWorkdayActivity"
    }
}
