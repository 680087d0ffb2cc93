/*
 * Drives EndUserLogger from one screen. Start begins a logging session with the chosen problem
 * type and description, Stop ends it and uploads the log, and Retry uploads again. The upload
 * result arrives as an int extra in the launching or a new intent, and showStatus maps it to a
 * status line. The start and stop buttons follow EndUserLogger.loggingEnabled, so exactly one of
 * them is enabled after each update.
 */
package com.motorola.ptt

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.frameworks.logger.EndUserLogger

/**
 * End-user logging: the user picks the kind of problem, describes it and starts logging; later
 * stops and sends the log to the metrics server. EndUserLogger reopens this screen with the
 * outcome of the upload under EXTRA "status"; an upload that may work later can be sent again.
 */
class EndUserLoggingActivity : BaseActivity() {

    private lateinit var typeSpinner: Spinner
    private lateinit var descriptionView: EditText
    private lateinit var statusView: TextView
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var retryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_user_logging)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.eul_title)
        }

        typeSpinner = findViewById(R.id.spinner_eul_type)
        descriptionView = findViewById(R.id.edit_text_eul_description)
        statusView = findViewById(R.id.text_view_eul_status)
        startButton = findViewById(R.id.btn_eul_start)
        stopButton = findViewById(R.id.btn_eul_stop_send)
        retryButton = findViewById(R.id.btn_eul_send_again)

        typeSpinner.adapter = ArrayAdapter.createFromResource(
            this, R.array.eul_feedback_types, android.R.layout.simple_spinner_item
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        startButton.setOnClickListener {
            // When startLogging returns false, logging was refused; only a toast is shown and the
            // status line and buttons stay as they were.
            if (EndUserLogger.startLogging(descriptionView.text.toString(), typeSpinner.selectedItem.toString())) {
                showStatus(getString(R.string.eul_status_logging))
            } else {
                Toast.makeText(this, R.string.eul_not_allowed, Toast.LENGTH_SHORT).show()
            }
        }
        stopButton.setOnClickListener {
            // sendLog runs after stopLogging, so its showStatus call already sees logging off; it
            // enables Start and disables Stop.
            EndUserLogger.stopLogging()
            sendLog()
        }
        retryButton.setOnClickListener { sendLog() }

        // A plain launch carries no status extra, so the else branch shows logging or idle from
        // the logger's current state.
        showStatus(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent on the latest intent, which may carry a newer upload result.
        setIntent(intent)
        showStatus(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun sendLog() {
        // Retry stays hidden until a new result says the upload should be tried again.
        retryButton.visibility = View.GONE
        showStatus(getString(R.string.eul_status_sending))
        EndUserLogger.sendLog()
    }

    private fun showStatus(intent: Intent) {
        // A missing extra reads as -1. For example, a result of LOG_REPORT_FAILS_SHOULD_RETRY
        // shows eul_status_retry and makes Retry visible below.
        val text = when (intent.getIntExtra(EndUserLogger.LOG_SENDING_STATUS, -1)) {
            EndUserLogger.LOG_REPORT_SUCCESS -> getString(R.string.eul_status_sent)
            EndUserLogger.LOG_REPORT_FAILS_NO_RETRY -> getString(R.string.eul_status_failed)
            EndUserLogger.LOG_REPORT_FAILS_SHOULD_RETRY -> getString(R.string.eul_status_retry)
            EndUserLogger.LOG_REPORT_STOPPED -> getString(R.string.eul_status_stopped)
            else -> getString(if (EndUserLogger.loggingEnabled) R.string.eul_status_logging else R.string.eul_status_idle)
        }
        retryButton.visibility =
            if (intent.getIntExtra(EndUserLogger.LOG_SENDING_STATUS, -1) == EndUserLogger.LOG_REPORT_FAILS_SHOULD_RETRY) View.VISIBLE
            else View.GONE
        showStatus(text)
    }

    /**
     * Every status update also resets Start and Stop from EndUserLogger.loggingEnabled.
     */
    private fun showStatus(text: String) {
        statusView.text = text
        startButton.isEnabled = !EndUserLogger.loggingEnabled
        stopButton.isEnabled = EndUserLogger.loggingEnabled
    }
}
