/*
 * Shows a progress screen while a report is built from a template passed in as JSON, then shows
 * either success or an error. onCreate sets the loading state, getExtras reads the template, and
 * bind starts creation and observes both the result and the error streams of ReportViewModel. Each
 * result is checked by validate, which calls show for the first problem it finds. On success the
 * button opens ReportDetailsActivity with the report serialized to JSON.
 */
package com.motorola.ptt.report.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportErrorType
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.setSafeOnClickListener

class ReportProgressActivity : BaseActivity() {

    val gson: Gson = Gson()
    private var reportTemplate: ReportTemplate? = null
    private var reportViewModel: ReportViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.schedule_progress_screen)
        reportViewModel = ViewModelProvider(this).get(ReportViewModel::class.java)
        findViewById<Button>(R.id.btn_understand).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_view_event).text = getString(R.string.report_being_retrieved)
        // A missing or malformed template leaves reportTemplate null, so bind is skipped and the
        // screen stays in its loading state.
        intent.extras?.let { getExtras(it) }
        reportTemplate?.let { template -> reportViewModel?.let { bind(it, template) } }
    }

    private fun bind(
        viewModel: ReportViewModel,
        reportTemplate: ReportTemplate
    ) {
        // Report creation is started before the result is observed; results reach the observer
        // only through reportMediator.
        viewModel.createReport(reportTemplate)
        viewModel.reportMediator.observe { report ->
            report.template = reportTemplate
            validate(report)
            // Success is decided by isOk, separately from validate, which only updates the screen
            // with an error when it finds one.
            if (report.isOk()) {
                report.values?.sort()
                findViewById<TextView>(R.id.text_view_event).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_view_event).text =
                    getString(R.string.report_retrieved_successfully)
                findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.image_view_check).setImageResource(
                    R.drawable.ic_circle_check
                )
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                findViewById<Button>(R.id.btn_understand).also { button ->
                    button.visibility = View.VISIBLE
                    button.setSafeOnClickListener {
                        val intent = Intent(button.context, ReportDetailsActivity::class.java)
                        // The details screen reads the report back from this same extra key.
                        intent.putExtra("extra_report_value", gson.toJson(report))
                        startActivity(intent)
                    }
                }
            }
        }
        viewModel.reportError.observe { error ->
            show(error)
        }
    }

    /**
     * Checks the report's shape in a fixed order, and only the first failing branch is shown. The
     * answer count must be positive, both headers must be non-empty, and values must form a grid
     * of mainAxisHeader rows by crossAxisHeader columns.
     */
    fun validate(
        report: Report
    ) {
        when {
            report.numberOfAnswers == null -> show(ReportErrorType.REPORT_INCONSISTENT)
            report.numberOfAnswers == 0L -> show(ReportErrorType.REPORT_EMPTY)
            // The non-null assertion cannot fail here because a null count has already matched the
            // first branch.
            report.numberOfAnswers!! < 0L -> show(ReportErrorType.REPORT_INCONSISTENT)
            report.values == null -> show(ReportErrorType.REPORT_INCONSISTENT)
            report.values?.mainAxisHeader.isNullOrEmpty() -> show(
                ReportErrorType.REPORT_MAIN_AXIS_HEADER_EMPTY
            )
            report.values?.crossAxisHeader.isNullOrEmpty() -> show(
                ReportErrorType.REPORT_CROSS_AXIS_HEADER_EMPTY
            )
            // For example, three main-axis headers need exactly three rows; a null row list yields
            // a null size, which differs from the header size and counts as inconsistent.
            report.values?.values?.size != report.values?.mainAxisHeader?.size -> show(
                ReportErrorType.REPORT_INCONSISTENT
            )
            // Each row must have one cell per cross-axis header, so with four headers a row of
            // three cells is inconsistent.
            report.values?.values?.any {
                it.size != report.values?.crossAxisHeader?.size
            } == true -> show(ReportErrorType.REPORT_INCONSISTENT)
        }
    }

    /**
     * Replaces the loading or success view with an error icon and the error type's message in the
     * error color, and turns the button into a way back to the previous screen.
     */
    fun show(
        reportErrorType: ReportErrorType
    ) {
        findViewById<Button>(R.id.btn_understand).also { button ->
            button.visibility = View.VISIBLE
            button.setSafeOnClickListener {
                onBackPressed()
            }
        }
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.image_view_check).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.image_view_check).setImageResource(
            R.drawable.ic_schedule_error
        )
        findViewById<TextView>(R.id.text_view_event).visibility = View.GONE
        findViewById<TextView>(R.id.text_view_error).visibility = View.VISIBLE
        findViewById<TextView>(R.id.text_view_error).text = getString(reportErrorType.stringResource)
        findViewById<TextView>(R.id.text_view_error).setTextColor(
            ContextCompat.getColor(
                /* context = */ this,
                /* id = */ R.color.error
            )
        )
    }

    private fun getExtras(
        extras: Bundle
    ) {
        // Any parsing exception is caught and turned into a null template, so a bad extra never
        // stops the activity.
        reportTemplate = try {
            gson.fromJson(
                extras.getString("extra_report_template_value"),
                ReportTemplate::class.java
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun <A> LiveData<A>.observe(onChange: (A) -> Unit) {
        // Null emissions are dropped, so onChange only ever receives non-null values.
        this.observe(this@ReportProgressActivity, Observer { it?.let(onChange) })
    }

    companion object {
        private const val TAG = "ReportProgressActivity"
    }
}
