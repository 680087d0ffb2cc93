/*
 * Builds a report template from user input and starts report generation. onCreate reads an
 * optional form list and template from the launching intent's extras, both as Gson JSON. bind()
 * then wires the name field, the date-range radio group and pickers, and the form, question,
 * aggregation and axis spinners, so each change writes into the shared reportTemplate field. The
 * view model's startDate, endDate, formsMediator and currentFormMediator LiveData drive the date
 * fields and spinners; picking a form requests its questions, which come back through
 * currentFormMediator. The send button passes the serialized template to ReportProgressActivity,
 * and a local broadcast can cover the screen with a feature-disabled dialog.
 */
package com.motorola.ptt.report.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.model.AggregationType
import com.motorola.ptt.report.model.AxisType
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.viewmodel.ReportTemplateViewModel
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.setIcon
import com.motorola.ptt.util.setSafeOnClickListener
import kotlinx.android.synthetic.main.activity_new_report.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class NewReportActivity: BaseActivity() {

    private var reportViewModel: ReportTemplateViewModel? = null
    /**
     * Forms shown in the form spinner. Seeded from the extras, replaced by each formsMediator
     * emission, and edited in place when the chosen form or the placeholder is moved to the front.
     */
    private var lastFormList: List<Form>? = null
    /**
     * Holds the show-all-forms switch state from its last click; only reported to analytics on
     * send.
     */
    private var hasInactiveForms = false
    /**
     * The template every control writes into. getExtras may replace the whole object, and send
     * serializes it as it stands.
     */
    internal var reportTemplate = ReportTemplate()
    /**
     * Interval of the checked radio button; copied into reportTemplate only when the send button
     * is pressed.
     */
    private var intervalOption = AnalyticsWrapper.IntervalOption.TODAY

    /**
     * Handles the local feature-update broadcast registered in onCreate. When the report feature
     * is off, it blocks the screen with a dialog that cannot be cancelled.
     */
    private val newReportUpdateReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let { action ->
                when(action) {
                    "android.intent.action.REPORT_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Report feature update")
                        if (!MainApp.isReportFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> {
                        OLog.d(TAG, "Invalid case: " + action)
                    }
                }
            }
        }
    }

    /**
     * Replaced in onCreate by a locale-specific pattern, so this default only applies before that
     * point.
     */
    private var dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_report)
        setSupportActionBar(tool_bar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.report_create_title)

        // Register receiver for updating page state
        val filter = IntentFilter()
        filter.addAction("android.intent.action.REPORT_FEATURES_UPDATE")
        // Stays paired with the unregister in onDestroy, because the receiver object lives as long
        // as the activity.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(newReportUpdateReceiver, filter)

        reportViewModel = ViewModelProvider(this).get(ReportTemplateViewModel::class.java)
        // The date fields follow the device locale's order and separators instead of the fixed
        // day/month/year layout.
        dateFormat = getDateFormatLike("dd/MM/yyyy")
        searchableSetup()

        // Default interval. If the extras carry a template, getExtras replaces the whole object
        // and that template's interval wins.
        reportTemplate.intervalOption = AnalyticsWrapper.IntervalOption.TODAY

        // Runs before bind so that bind sees the restored form list and template.
        intent?.extras?.let { extras ->
            extras.getExtras()
        }

        reportViewModel?.let { reportViewModel ->
            reportViewModel.bind()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Asks before leaving. The leave button calls the superclass onBackPressed directly.
     */
    fun showDiscardReportConfigDialog() {
        BaseDialog(this).apply {
            setTitle(R.string.report_template_leave_title)
            setDescription(R.string.report_template_leave_description)
            setPositiveColor(R.color.error)
            setPositiveButton(R.string.leave_label) {
                dismiss()
                super@NewReportActivity.onBackPressed()
            }
            setNegativeButton(R.string.cancel_label) {
                dismiss()
            }
            setCancelable(true)
            showDialog()
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(newReportUpdateReceiver)
        super.onDestroy()
    }

    /**
     * Shows a dialog telling the user that the report feature is disabled.
     */
    private fun showDisabledFeatureDialog(): BaseDialog {
        val dialog = BaseDialog(this).apply {
            setTitle(R.string.report_disabled_dialog_title)
            setDescription(R.string.report_disabled_dialog_description)
            setPositiveButton(R.string.ok_label) { _, _ ->
                val intent = Intent(this@NewReportActivity, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK clears the whole task, this activity included, so the
                // user lands on a fresh MainActivity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }
            // Not cancellable, so the OK button is the only way out.
            setCancelable(false)
        }
        dialog.showDialog()
        return dialog
    }

    /**
     * Wires every control to reportTemplate and the view model. LiveData keeps the latest posted
     * value, so the observers registered further down still receive the dates posted here first.
     */
    private fun ReportTemplateViewModel.bind() {
        // Only fetches when no forms came from the extras. The second argument is the inverse of
        // the show-all switch, and it is true when the switch is off or absent.
        if (lastFormList.isNullOrEmpty()) {
            getForms(FormTheme.PRODUCT, !(switch_show_all_forms?.isChecked ?: false))
        }

        edit_text_report_name?.setText(reportTemplate.name)

        reportTemplate.startDate?.let {
            startDate.postValue(it)
        }

        reportTemplate.endDate?.let {
            endDate.postValue(it)
        }

        // Each option posts a start and end in epoch milliseconds. The constants are day
        // multiples: 604800000 = 7 × 86400000 and 2592000000 = 30 × 86400000.
        radio_group_report_date?.setOnCheckedChangeListener { _, checkedId ->
            when(checkedId) {
                R.id.radio_button_report_today -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.TODAY
                    startDate.postValue(Calendar.getInstance().timeInMillis)
                    endDate.postValue(Calendar.getInstance().timeInMillis)
                    group_date_range.visibility = View.GONE
                }

                R.id.radio_button_report_week -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.LAST_WEEK
                    // 7 days
                    startDate.postValue(Calendar.getInstance().timeInMillis - 604800000L)
                    endDate.postValue(Calendar.getInstance().timeInMillis)
                    group_date_range.visibility = View.GONE
                }

                R.id.radio_button_report_month -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.LAST_MONTH
                    // 30 days
                    startDate.postValue(Calendar.getInstance().timeInMillis - 2592000000L)
                    reportViewModel?.endDate?.postValue(Calendar.getInstance().timeInMillis)
                    group_date_range.visibility = View.GONE
                }

                R.id.radio_button_report_custom_date -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.CUSTOM
                    // defaults to the last day
                    startDate.postValue(reportTemplate.startDate
                        ?: (Calendar.getInstance().timeInMillis - 86400000L))
                    endDate.postValue(reportTemplate.endDate
                        ?: Calendar.getInstance().timeInMillis)
                    // Only the custom option shows the editable date fields.
                    group_date_range.visibility = View.VISIBLE
                }
            }
        }

        // Restores the radio selection from the template and posts the same dates as the listener.
        // Because the listener is already registered, check() may fire it as well.
        when(reportTemplate.intervalOption) {
            AnalyticsWrapper.IntervalOption.TODAY -> {
                intervalOption = AnalyticsWrapper.IntervalOption.TODAY
                startDate.postValue(Calendar.getInstance().timeInMillis)
                endDate.postValue(Calendar.getInstance().timeInMillis)
                group_date_range.visibility = View.GONE
                radio_group_report_date.check(R.id.radio_button_report_today)
            }

            AnalyticsWrapper.IntervalOption.LAST_WEEK -> {
                intervalOption = AnalyticsWrapper.IntervalOption.LAST_WEEK
                startDate.postValue(Calendar.getInstance().timeInMillis - 604800000L)
                endDate.postValue(Calendar.getInstance().timeInMillis)
                group_date_range.visibility = View.GONE
                radio_group_report_date.check(R.id.radio_button_report_week)
            }

            AnalyticsWrapper.IntervalOption.LAST_MONTH -> {
                intervalOption = AnalyticsWrapper.IntervalOption.LAST_MONTH
                startDate.postValue(Calendar.getInstance().timeInMillis - 2592000000L)
                reportViewModel?.endDate?.postValue(Calendar.getInstance().timeInMillis)
                group_date_range.visibility = View.GONE
                radio_group_report_date.check(R.id.radio_button_report_month)
            }
            else -> {
                intervalOption = AnalyticsWrapper.IntervalOption.CUSTOM
                startDate.postValue(reportTemplate.startDate
                    ?: (Calendar.getInstance().timeInMillis - 86400000L))
                endDate.postValue(reportTemplate.endDate
                    ?: Calendar.getInstance().timeInMillis)
                group_date_range.visibility = View.VISIBLE
                radio_group_report_date.check(R.id.radio_button_report_custom_date)
            }
        }

        // Keeps the field text and reportTemplate.startDate in step with every start-date change,
        // including changes posted by the clamp below.
        startDate.observe {
            edit_text_start_date?.setText(dateFormat.format(it))
            reportTemplate.startDate = it
        }

        endDate.observe { end ->
            edit_text_end_date?.setText(dateFormat.format(end))

            // Keep the start date before the end date and within the maximum range
            if (end < reportTemplate.startDate) {
                // An end before the start pulls the start onto the end day.
                startDate.postValue(end)
            } else if (end - (reportTemplate.startDate ?: end) > MAX_RANGE_DAYS * 86400000L) {
                // Example: an end on day 40 and a start on day 5 are 35 days apart, over the
                // 30-day limit, so the start moves to day 10 (end minus 2592000000 ms).
                startDate.postValue(end - MAX_RANGE_DAYS * 86400000L)
            }

            reportTemplate.endDate = end

            // The start picker cannot go past the chosen end. The end picker cannot go past now,
            // and its minimum is read from reportTemplate.startDate at tap time.
            edit_text_start_date?.let {
                it.setupPicker(
                    startDate,
                    end,
                    end
                )
            }

            edit_text_end_date?.let {
                it.setupPicker(
                    endDate,
                    Calendar.getInstance().timeInMillis,
                    end,
                    true
                )
            }
        }

        // First pickers, with no upper bound. The end-date observer sets them up again with bounds
        // once an end date is delivered.
        edit_text_start_date?.let {
            it.setupCalendarField()
            it.setupPicker(startDate)
        }

        edit_text_end_date?.let {
            it.setupCalendarField()
            it.setupPicker(endDate, isEndDate = true)
        }

        // Requests forms again on every click using the new switch state; the result arrives
        // through formsMediator.
        switch_show_all_forms?.run {
            setOnClickListener {
                hasInactiveForms = isChecked
                getForms(FormTheme.PRODUCT, !isChecked)
            }
        }

        // Finds the template's form in the list by remoteId. indexOfFirst gives -1 when it is
        // absent, and getOrNull(-1) then leaves the template unchanged.
        val selectedForm = lastFormList?.indexOfFirst {
            it.remoteId == reportTemplate.form?.remoteId
        }
        selectedForm?.let { position ->
            lastFormList?.getOrNull(position)?.let {
                reportTemplate.form = it
            }
        }

        // A -1 position falls back to index 0 inside setList, which also writes that item into the
        // template.
        spinner_form?.setList(
            lastFormList ?: emptyList(),
            selectedForm,
            { form -> form.title },
            { form ->
                reportTemplate.form = form
                // Forms whose title contains the placeholder text do not load questions, and
                // neither do forms with a null title.
                reportTemplate.form?.let {
                    if (it.title?.contains(getString(R.string.choose_an_option)) == false) {
                        getQuestions(it)
                    }
                }
            }
        )

        formsMediator.observe { forms ->
            lastFormList = forms

            // Trace: with a chosen form F, addDefault moves F to index 0 and sets the template
            // form to the placeholder (remoteId -1). The search below then finds nothing unless
            // some form also has remoteId -1, so setList uses index 0, reselects F and requests
            // its questions. With no chosen form, the placeholder is inserted at index 0 and
            // selected, and no questions load.
            lastFormList?.addDefault(reportTemplate.form)
            val formPosition = lastFormList?.indexOfFirst {
                it.remoteId == reportTemplate.form?.remoteId
            }
            spinner_form?.setList(
                forms,
                formPosition,
                { form -> form.title },
                { form ->
                    reportTemplate.form = form
                    reportTemplate.form?.let {
                        if (it.title?.contains(getString(R.string.choose_an_option)) == false) {
                            getQuestions(it)
                        }
                    }
                }
            )
        }

        // Starts empty, which shows the placeholder entry and disables the spinner until a form's
        // questions arrive.
        spinner_question?.setList(emptyList<FormQuestion>())

        currentFormMediator.observe { form ->
            reportTemplate.form = form

            // Only INTEGER, DECIMAL and VALUE questions are offered. filter yields a new list,
            // which addDefault then edits in place.
            val questions = form.formQuestions
                .filter { ACCEPTED_QUESTION_TYPES.contains(it.type) }
            // If the previous question is still offered, it moves to index 0 and the template
            // question becomes the placeholder (remoteId -1). The index search below then fails,
            // and the fallback picks index 0, which is the previous question.
            if (questions.map { it.remoteId }.contains(reportTemplate.question?.remoteId)) {
                questions.addDefault(reportTemplate.question)
            }
            val selectedQuestionItem = questions.indexOfFirst { it.remoteId == reportTemplate.question?.remoteId }

            // Falls back to the first question, or to null when no accepted question exists. In
            // that case the spinner shows the no-supported-question text.
            reportTemplate.question = questions.getOrNull(selectedQuestionItem) ?: try { questions[0] } catch (e: Exception) { null }
            spinner_question?.setList(
                questions,
                selectedQuestionItem,
                { question ->
                    question.title
                },
                { question ->
                    reportTemplate.question = question
                },
                getString(R.string.report_no_supported_question)
            )
        }

        // UNDEFINED is never offered. A template holding it, or any value not in the list, gets
        // index -1, so setList selects the first type and writes it into the template.
        val aggregationItems = AggregationType.values().filter { it != AggregationType.UNDEFINED }

        val currentAggregation = aggregationItems.indexOf(reportTemplate.aggregationType)
        aggregationItems.getOrNull(currentAggregation)?.let {
            reportTemplate.aggregationType = it
        }

        spinner_aggregation?.setList(
            aggregationItems,
            currentAggregation,
            { getString(it.stringResource) },
            { reportTemplate.aggregationType = it ?: AggregationType.UNDEFINED }
        )

        // Same scheme as aggregation: UNDEFINED is hidden, and an unmatched template value falls
        // back to the first axis type.
        val axisItems = AxisType.values().filter { it != AxisType.UNDEFINED }

        val currentAxis = axisItems.indexOf(reportTemplate.mainAxis)
        axisItems.getOrNull(currentAxis)?.let {
            reportTemplate.mainAxis = it
        }

        spinner_axis?.setList(
            axisItems,
            currentAxis,
            { getString(it.stringResource) },
            { reportTemplate.mainAxis = it ?: AxisType.UNDEFINED }
        )

        send_btn?.run {
            // Makes the send button's enabled state follow the name field. That state is
            // recomputed only when the name text changes.
            setupEditTextListener()
            setOnClickListener {
                AnalyticsWrapper.logGenerateReportOptions(
                    intervalOption,
                    hasInactiveForms,
                    reportTemplate.aggregationType,
                    reportTemplate.mainAxis,
                    context
                )
                // Each send clears the id and copies the current radio interval into the template
                // before serializing it.
                reportTemplate.id = null
                reportTemplate.intervalOption = intervalOption
                startActivity(
                    Intent(
                        this@NewReportActivity,
                        ReportProgressActivity::class.java
                    ).apply {
                        // NO_HISTORY keeps the progress screen out of the back stack once the user
                        // leaves it.
                        flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                        // Uses the same key that getExtras reads, so the template travels as Gson
                        // JSON.
                        putExtra(
                            "extra_report_template_value",
                            gson.toJson(reportTemplate)
                        )
                    }
                )
            }
        }
    }

    /**
     * Reads the two optional JSON extras. A parse exception gives an empty form list or keeps the
     * current template rather than aborting onCreate.
     */
    private fun Bundle.getExtras() {
        val formList = try {
            gson.fromJson<List<Form>>(getString("extra_forms_value"), object : TypeToken<List<Form>>() {}.type)
        } catch (e: Exception) {
            emptyList()
        }
        lastFormList = formList

        reportTemplate = try {
            gson.fromJson(getString("extra_report_template_value"), ReportTemplate::class.java)
        } catch (e: Exception) {
            reportTemplate
        }
    }

    /**
     * Opens a DatePickerFragment on tap. The initial day is the LiveData's current value, else
     * defaultTime, which is evaluated when setupPicker is called rather than on each tap. For end
     * dates, the minimum is the template start at tap time.
     */
    private fun EditText.setupPicker(
        timeLiveData: MutableLiveData<Long>,
        maxTimestamp: Long? = null,
        defaultTime: Long = Calendar.getInstance().timeInMillis,
        isEndDate: Boolean = false
    ) {
        setSafeOnClickListener {
            DatePickerFragment().apply {
                this.defaultTime = timeLiveData.value ?: defaultTime
                maxTimestamp?.let {
                    this.maxTimestamp = it
                }

                if (isEndDate) {
                    this.minTimestamp = this@NewReportActivity.reportTemplate.startDate
                }

                // The chosen day is posted as local midnight with zero milliseconds, so two picks
                // of the same day give equal values.
                setCallback { year, month, dayOfMonth ->
                    timeLiveData.postValue(
                        Calendar.getInstance().apply {
                            set(year, month, dayOfMonth, 0, 0, 0)
                            set(Calendar.MILLISECOND, 0)
                        }.timeInMillis
                    )
                }
            }.show(supportFragmentManager, "Picker")
        }
    }

    /**
     * Fills a spinner and selects a default. Positions outside 0..options.size become null and
     * index 0 is used, so -1 loads the first option. When an item is found, it goes to setItem at
     * once, so the template updates without any user action.
     */
    private fun <T> Spinner.setList(
        options: List<T>,
        defaultItemPosition: Int? = null,
        toString: (T) -> String? = { it.toString() },
        setItem: (T) -> Unit = { },
        defaultString: String? = null
    ) {
        val positionToLoad = defaultItemPosition?.takeIf { it in 0..options.size }

        val optionsStrings = options
            .mapNotNull { toString(it) }

        // An empty list shows a single placeholder entry
        val list = optionsStrings.takeIf { it.isEmpty() }
            ?.let { listOf(defaultString ?: getString(R.string.choose_an_option)) }
            ?: optionsStrings

        adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_dropdown_item,
            list
        )

        val item = try {
            options[positionToLoad ?: 0]
        } catch (e: Exception) {
            null
        }

        if (item != null) {
            setItem(item)
            setSelection(positionToLoad ?: 0)
        }

        // Disabled when there is nothing to choose, leaving only the placeholder row.
        isEnabled = optionsStrings.isNotEmpty()

        // The placeholder row of an empty list has no backing option, so the index error is
        // swallowed.
        setItemClickListener { _, _, position, _ ->
            try { setItem(options[position]) } catch (e: Exception) { }
        }
    }

    /**
     * Adapts a Spinner's OnItemSelectedListener to one lambda; a cleared selection is ignored.
     */
    private fun Spinner.setItemClickListener(
        itemClick: (
            parent: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) -> Unit
    ) {
        onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                itemClick(parent, view, position, id)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Read-only date field: no focus and TYPE_NULL keep the keyboard closed, so input only comes
     * from the picker.
     */
    private fun EditText.setupCalendarField() {
        isFocusable = false
        inputType = InputType.TYPE_NULL
        setIcon(R.drawable.ic_calendar)
    }

    /**
     * Observes with the activity as lifecycle owner, so callbacks end with the activity, and null
     * values are skipped.
     */
    private fun <A> LiveData<A>.observe(
        onChange: (A) -> Unit
    ) {
        observe(this@NewReportActivity) {
            it?.let { given ->
                onChange(given)
            }
        }
    }

    /**
     * Turns a skeleton into the device locale's best pattern, keeping its fields but adapting
     * their order and separators.
     */
    private fun getDateFormatLike(dateFormat: String): SimpleDateFormat {
        val dateFormatPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), dateFormat)
        return SimpleDateFormat(dateFormatPattern, Locale.getDefault())
    }

    /**
     * Sets the title and close label that the form and question spinners show.
     */
    private fun searchableSetup() {
        spinner_form?.apply {
            setTitle(getString(R.string.report_form_hint))
            setPositiveButton(getString(R.string.close_label))
        }

        spinner_question?.apply {
            setTitle(getString(R.string.report_question_hint))
            setPositiveButton(getString(R.string.close_label))
        }
    }

    private fun setupEditTextListener() {
        val maxLength = resources.getInteger(R.integer.text_title_max_length)
        // The callback's receiver is the trimmed text, so length and the counter colour use the
        // trimmed length. The stored name is the untrimmed field text, and the error colour shows
        // once the trimmed length reaches maxLength.
        edit_text_report_name.onTextChanged {
            reportTemplate.name = edit_text_report_name.text.toString()
            send_btn.isEnabled = reportTemplate.isComplete()
            text_input_report_name.setCounterTextColor(
                if (length < maxLength) {
                    ColorStateList.valueOf(ContextCompat.getColor(this@NewReportActivity, R.color.text_counter_default))
                } else {
                    ColorStateList.valueOf(ContextCompat.getColor(this@NewReportActivity, R.color.text_counter_error))
                }
            )
        }
    }

    /**
     * Wraps TextWatcher so that only afterTextChanged reaches onChange, with the text trimmed.
     */
    private fun EditText.onTextChanged(onChange: String.() -> Unit) {
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                onChange(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                /*NO-OP*/
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                /*NO-OP*/
            }
        }

        addTextChangedListener(watcher)
    }

    /**
     * Moves the given form, matched by equality, to index 0 of this list, which must be an
     * ArrayList because it is edited in place. It also sets the template form to a placeholder
     * with remoteId -1. With no form, the placeholder itself is inserted at index 0.
     */
    private fun List<Form>.addDefault(form: Form? = null) {
        val fakeDefaultForm = Form(
            remoteId = -1L,
            title = getString(R.string.choose_an_option),
            formQuestions = listOf(
                FormQuestion(
                    remoteId = -1L,
                    title = getString(R.string.choose_an_option)
                )
            )
        )
        form?.let { (this as ArrayList<Form>).remove(it); reportTemplate.form = fakeDefaultForm }
        (this as ArrayList<Form>).add(0, form?: fakeDefaultForm)
    }

    /**
     * Works like the form version, but removes the first question with a matching remoteId instead
     * of matching by equality. The given question then goes to index 0 and the placeholder into
     * the template.
     */
    private fun List<FormQuestion>.addDefault(question: FormQuestion? = null) {
        val fakeDefaultQuestion = FormQuestion(
            remoteId = -1L,
            title = getString(R.string.choose_an_option)
        )
        question?.let {
            (this as ArrayList<FormQuestion>).remove(this.firstOrNull { it.remoteId == question.remoteId }); reportTemplate.question = fakeDefaultQuestion
        }
        (this as ArrayList<FormQuestion>).add(0, (question ?: fakeDefaultQuestion))
    }

    companion object {
        private const val TAG = "NewReportActivity"

        /**
         * Only these question types appear in the question spinner.
         */
        private val ACCEPTED_QUESTION_TYPES = setOf(
            FormQuestionType.INTEGER,
            FormQuestionType.DECIMAL,
            FormQuestionType.VALUE
        )

        /**
         * Longest allowed span between start and end. At 86400000 ms per day it equals 2592000000
         * ms.
         */
        private const val MAX_RANGE_DAYS = 30
    }
}
