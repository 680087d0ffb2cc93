/*
 * Shows one report that arrives as JSON in the launching intent. The user can swap between its two
 * axes, filter rows by a search text, pick a total operation, view the rows as a table or a graph,
 * and share a PNG screenshot. onCreate must run in this order: create the view model, store the
 * parsed report on it, build the adapters and options drawer, then call bind. bind chains LiveData
 * from the view model's axis, header positions, operation, search query and order into one list,
 * which it pushes to both adapters. A local broadcast receiver lives from onCreate to onDestroy
 * and sends the user back to MainActivity when the report feature is switched off.
 */
package com.motorola.ptt.report.view

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.dialogs.ReportHeaderDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.model.ReportExhibition
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.averageOrNull
import com.motorola.ptt.util.combine
import com.motorola.ptt.util.format
import com.motorola.ptt.util.map
import com.motorola.ptt.util.mode
import com.motorola.ptt.util.setSafeOnClickListener
import java.io.File
import java.io.FileOutputStream
import java.util.Random

/**
 * Most UI state (axis, operation, query, order, colors) is read from or written to ReportViewModel
 * rather than kept here, so it can be saved in onDestroy and restored in bind.
 */
class ReportDetailsActivity : BaseActivity() {

    private val gson = Gson()
    /**
     * Nullable because it is assigned in onCreate; every use below goes through a null check or
     * `run`/`let`.
     */
    private var reportViewModel: ReportViewModel? = null
    private var reportOptionsDrawerManager: ReportOptionsDrawerManager? = null
    private var reportNumberAdapter: ReportNumberTableAdapter? = null
    private var reportNumberGraphAdapter: ReportNumberGraphAdapter? = null
    /**
     * Holds the header dialog opened from the spinner so onPause can cancel it.
     */
    private var searchableDialog: AlertDialog? = null
    private val random = Random()
    private var menu: Menu? = null

    /**
     * Registered in onCreate and unregistered in onDestroy through the same LocalBroadcastManager,
     * so it only receives in-app broadcasts while the activity exists.
     */
    private val reportDetailsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let {
                when (it) {
                    "android.intent.action.REPORT_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Report feature update")
                        // A feature update that leaves reports enabled is only logged; the
                        // blocking dialog appears only when the feature is now off.
                        if (!MainApp.isReportFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> {
                        OLog.d(TAG, "Invalid case: $it")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_report_details)

        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.report_details)

        val filter = IntentFilter().apply {
            addAction("android.intent.action.REPORT_FEATURES_UPDATE")
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(reportDetailsUpdateReceiver, filter)

        // The view model must exist before getExtras runs, because getExtras stores the parsed
        // report on it; in the other order the report would never be set.
        reportViewModel = ViewModelProvider(this).get(ReportViewModel::class.java)

        intent?.extras?.let { getExtras(it) }

        // Both the graph adapter and the drawer manager read the view model, so they are only
        // created when it is non-null.
        reportViewModel?.let { viewModel ->
            reportNumberAdapter = ReportNumberTableAdapter()
            reportNumberGraphAdapter = ReportNumberGraphAdapter(this, viewModel)
            reportOptionsDrawerManager = ReportOptionsDrawerManager(this, viewModel)
        }

        val recycler = findViewById<RecyclerView>(R.id.recycler_view_report_table)
        recycler?.run {
            layoutManager = LinearLayoutManager(context)
            adapter = reportNumberAdapter
        }

        // bind runs last so it sees the report set by getExtras and the adapters created above.
        reportViewModel?.run { bind(this) }
    }

    private fun bind(viewModel: ReportViewModel) {

        // Gives each main-axis header one color and pairs them by position; e.g. headers [A, B, C]
        // get three random colors and the map becomes {A→c1, B→c2, C→c3}. Colors may repeat, and a
        // duplicate header keeps the color of its last occurrence in toMap.
        viewModel.report?.values?.mainAxisHeader?.let {
            viewModel.mainAxisColorList = generateRandomColors(it.size)
            viewModel.mainAxisColorMap = viewModel.report?.values?.mainAxisHeader?.zip(viewModel.mainAxisColorList!!)?.toMap()
        }

        viewModel.report?.values?.crossAxisHeader?.let {
            viewModel.crossAxisColorList = generateRandomColors(it.size)
            viewModel.crossAxisColorMap = viewModel.report?.values?.crossAxisHeader?.zip(viewModel.crossAxisColorList!!)?.toMap()
        }

        // Called after the color lists are set and before any observer below is attached, so the
        // observers see the restored values first.
        viewModel.restoreState()

        val reportTitleGroup = findViewById<Group>(R.id.group_report_title)

        val reportTitle = viewModel.report?.template?.name
        reportTitle?.let {
            findViewById<TextView>(R.id.text_view_report_title_value)?.text = it
            reportTitleGroup.visibility = View.VISIBLE
        } ?: kotlin.run { reportTitleGroup.visibility = View.GONE }

        val reportResponsesGroup = findViewById<Group>(R.id.group_report_responses)
        reportResponsesGroup?.let { group ->
            val reportResponsesValue = viewModel.report?.numberOfAnswers
            reportResponsesValue?.let {
                findViewById<TextView>(R.id.text_view_responses_value)?.text = it.toString()
                group.visibility = View.VISIBLE
            } ?: kotlin.run { group.visibility = View.GONE }
        }

        val reportQuestion = viewModel.report?.template?.question?.title
        findViewById<TextView>(R.id.text_view_question_title)?.run {
            reportQuestion?.let {
                findViewById<TextView>(R.id.text_view_question_title)?.text = it
                this.visibility = View.VISIBLE
            } ?: kotlin.run { this.visibility = View.GONE }
        }

        val mainAxisTitle = viewModel.report?.template?.mainAxis?.stringResource?.let { getString(it) }
        // The cross axis is always labelled with the product label, while the main axis label
        // comes from the template and may be null.
        val crossAxisTitle = getString(R.string.product_label)

        findViewById<AppCompatButton>(R.id.btn_left)?.run {
            text = getString(R.string.report_axis, mainAxisTitle, crossAxisTitle)
        }

        // The right button reads in the opposite order to the left one, naming the cross axis
        // first.
        findViewById<AppCompatButton>(R.id.btn_right)?.run {
            text = getString(R.string.report_axis, crossAxisTitle, mainAxisTitle)
        }

        findViewById<TextInputEditText>(R.id.edit_text_report_search)?.run {
            hint = getString(R.string.survey_search_pattern, mainAxisTitle)
        }

        // On each axis change, this highlights the button for the selected axis and shows that
        // axis in the spinner hint. The table title shows the other axis: MAIN gives the product
        // label, CROSS gives the main-axis name.
        observe(viewModel.reportAxis) { axis ->

            findViewById<AppCompatButton>(R.id.btn_left)?.run {
                val selectedButtonId = if (axis == ReportAxisSelected.MAIN)
                    R.drawable.btn_rounded_outline_highlighted
                else
                    R.drawable.btn_rounded_outline

                setBackgroundRes(this, selectedButtonId)
            }

            findViewById<AppCompatButton>(R.id.btn_right)?.run {
                val selectedButtonId = if (axis == ReportAxisSelected.CROSS)
                    R.drawable.btn_rounded_outline_highlighted
                else
                    R.drawable.btn_rounded_outline

                setBackgroundRes(this, selectedButtonId)
            }

            val hintAxis = when (axis) {
                ReportAxisSelected.MAIN -> viewModel.report?.template?.mainAxis?.stringResource?.let { getString(it) }
                ReportAxisSelected.CROSS -> getString(R.string.product_label)
                else -> getString(R.string.error_label)
            }

            findViewById<TextView>(R.id.text_view_spinner_hint).text = hintAxis

            // The reportAxisTitle observer below writes this same view with the same mapping,
            // except that it falls back to the error label when the main axis has no string
            // resource.
            findViewById<TextView>(R.id.text_view_report_axis_title).text = when (axis) {
                ReportAxisSelected.MAIN -> getString(R.string.product_label)
                ReportAxisSelected.CROSS -> viewModel.report?.template?.mainAxis?.stringResource?.let { getString(it) }
                else -> getString(R.string.error_label)
            }
        }

        val reportAxisTitle = viewModel.reportAxis.map { axis ->
            when (axis) {
                ReportAxisSelected.MAIN -> getString(R.string.product_label)
                ReportAxisSelected.CROSS -> viewModel.report?.template?.mainAxis?.stringResource?.let { getString(it) }
                    ?: getString(R.string.error_label)
                else -> getString(R.string.error_label)
            }
        }

        observe(reportAxisTitle) { axis ->
            findViewById<TextView>(R.id.text_view_report_axis_title).text = axis
        }

        // Starts as false so the search field starts in its unfocused hint layout before the user
        // touches it.
        val editTextIsFocused = MutableLiveData<Boolean>()
        editTextIsFocused.postValue(false)

        findViewById<TextInputEditText>(R.id.edit_text_report_search)?.run {
            setOnFocusChangeListener { v, hasFocus ->
                editTextIsFocused.postValue(hasFocus)
            }
        }

        // Only one hint is visible at a time. When focused, the layout shows a floating hint and
        // the field's own hint is cleared; when unfocused, the layout hint is disabled and the
        // text goes inside the field. Both texts follow the current axis title.
        observe(reportAxisTitle.combine(editTextIsFocused)) { values ->
            val axisTitle = values.first
            val isFocused = values.second

            findViewById<TextInputLayout>(R.id.text_input_layout_report_search)?.setHintEnabled(isFocused)

            if (isFocused) {
                findViewById<TextInputLayout>(R.id.text_input_layout_report_search)?.hint = getString(R.string.survey_search_pattern, axisTitle)
                findViewById<TextInputEditText>(R.id.edit_text_report_search)?.hint = null
            } else {
                findViewById<TextInputLayout>(R.id.text_input_layout_report_search)?.hint = null
                findViewById<TextInputEditText>(R.id.edit_text_report_search)?.hint = getString(R.string.survey_search_pattern, axisTitle)
            }
        }

        findViewById<AppCompatButton>(R.id.btn_left)?.setSafeOnClickListener(ReportDetailsActivityBindSelectMainAxisClosure(viewModel))
        findViewById<AppCompatButton>(R.id.btn_right)?.setSafeOnClickListener(ReportDetailsActivityBindSelectCrossAxisClosure(viewModel))

        // Each spinnerItems emission also attaches an observer on headerPositions that uses the
        // new items.
        observe(viewModel.spinnerItems) { items ->
            items?.let { spinnerItems ->
                reportViewModel?.headerPositions?.let { headerPositions ->
                    observe(headerPositions, ReportDetailsActivityBindShowSelectedHeadersClosure(this, spinnerItems))
                }

                // The listener returns true for every event, so the spinner's own dropdown never
                // opens. ACTION_DOWN opens ReportHeaderDialog instead; every other action is only
                // logged.
                findViewById<Spinner>(R.id.spinner_axis)?.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        if (reportViewModel == null) {
                            OLog.d(TAG, "Report View Model not initialized yet.")
                        } else {
                            // Kept in searchableDialog so onPause can cancel it.
                            searchableDialog = ReportHeaderDialog(this, reportViewModel!!).show()
                        }
                    } else {
                        OLog.d(TAG, "Spinner event not handled in this case")
                    }
                    true
                }
            }
        }

        val titles = viewModel.reportAxis.map(ReportDetailsActivityBindTitlesOfRecyclerViewItemsClosure(viewModel))

        // Row values are recomputed whenever the header positions, the operation or the axis
        // change; each nested combine wraps the previous pair.
        val valuesOfRecyclerViewItems = viewModel.headerPositions.combine(viewModel.reportOperation).combine(viewModel.reportAxis)
            .map(ReportDetailsActivityBindValuesOfRecyclerViewItemsClosure(viewModel, this))

        // Show the total values group
        findViewById<Group>(R.id.group_report_total).visibility = View.VISIBLE

        // Fires when the exhibition or the row values change and swaps the adapter. Both adapters
        // already hold the same list, so switching needs no recomputation.
        observe(viewModel.reportExhibition.combine(valuesOfRecyclerViewItems)) { values ->
            val reportExhibition = values.first
            val recycler = findViewById<RecyclerView>(R.id.recycler_view_report_table)
            recycler?.run {
                layoutManager = LinearLayoutManager(context)
                adapter = when (reportExhibition) {
                    ReportExhibition.TABLE -> reportNumberAdapter
                    ReportExhibition.GRAPH -> reportNumberGraphAdapter
                }
            }
        }

        // The total's label follows the operation; e.g. values [2.0, 4.0, 4.0] with SUM show 10.0
        // formatted. An operation that reduce does not handle gives null and hides the group.
        observe(viewModel.reportOperation.combine(valuesOfRecyclerViewItems)) { values ->
            val reportOperation = values.first
            val valuesOfRecyclerView = values.second

            findViewById<TextView>(R.id.text_view_title_total).text = getString(reportOperation.stringResource)

            findViewById<Group>(R.id.group_report_total)?.let { group ->
                val totalValue = reduce(valuesOfRecyclerView.orEmpty(), reportOperation)?.format()

                totalValue?.let {
                    findViewById<TextView>(R.id.text_view_total_value).text = it
                }

                group.visibility = if (totalValue != null) View.VISIBLE else View.GONE
            }

            // Runs after the block above and overrides its visibility: the group is hidden
            // whenever the current operation or row values are null.
            findViewById<Group>(R.id.group_report_total).visibility =
                if (viewModel.reportOperation.value == null || valuesOfRecyclerViewItems.value == null) View.GONE else View.VISIBLE
        }

        findViewById<TextInputEditText>(R.id.edit_text_report_search)?.run {
            // Every text change in the search field is passed to the view model, which feeds
            // viewModel.searchQuery used in the pipeline below.
            onTextChanged(ReportDetailsActivityBindPostSearchQueryClosure(viewModel))
        }

        // Matching is substring-based on simplified text; e.g. a query of "  Ab " becomes the
        // normalized "ab" and keeps a row titled "xABy". A blank query keeps every row.
        val reportItemsFiltered = { values: Pair<List<Pair<String, Double>>, String> ->
            val items = values.first
            val searchQuery = values.second

            val filterString = searchQuery.simplify

            if (filterString.isNotEmpty()) {
                items.filter { it.first.simplify.contains(filterString) }
            } else {
                items
            }
        }

        // The pipeline pairs titles with values, then filters them by the search query, then sorts
        // them by reportOrder and orderType. A change in any input re-runs the later steps.
        val items = titles.combine(valuesOfRecyclerViewItems).map(ReportDetailsActivityBindReportItemsClosure)
            .combine(viewModel.searchQuery).map(reportItemsFiltered)
            .combine(viewModel.reportOrder.combine(viewModel.orderType))
            .map(ReportDetailsActivityBindSortReportItemsClosure)

        observe(items) { list ->
            reportNumberAdapter?.setItems(list)
            reportNumberGraphAdapter?.setItems(list)
        }
    }

    /**
     * Public helper used for the total row. AVERAGE and MODE fall back to 0.0 when their helpers
     * return null (for example on an empty list), while SUM of an empty list is 0.0 from the
     * standard library. A null or other operation returns null.
     */
    fun reduce(values: List<Double>, operation: ReportOperation?): Double? = when (operation) {
        ReportOperation.SUM -> values.sum()
        ReportOperation.AVERAGE -> values.averageOrNull() ?: DEFAULT_AVERAGE_VALUE
        ReportOperation.MODE -> values.mode() ?: DEFAULT_MODE_VALUE
        else -> null
    }

    /**
     * Malformed JSON makes Gson throw, and this falls back to an empty Report. A missing extra
     * makes Gson return null, and report is set to null without an exception.
     */
    private fun getExtras(extras: Bundle) {
        reportViewModel?.run {
            report = try {
                gson.fromJson(extras.getString("extra_report_value"), Report::class.java)
            } catch (e: Exception) {
                Report()
            }
        }
    }

    /**
     * Back first closes the options drawer if it is open; only a second press, or a missing drawer
     * manager, leaves the activity.
     */
    override fun onBackPressed() {
        reportOptionsDrawerManager?.let {
            if (it.isOpenDrawer()) {
                it.closeDrawer()
            } else {
                super.onBackPressed()
            }
        } ?: super.onBackPressed()
    }

    /**
     * Up navigation goes through the same drawer-aware back logic.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Closes the drawer and cancels the header dialog so neither is left showing while the
     * activity is in the background.
     */
    override fun onPause() {
        reportOptionsDrawerManager?.closeDrawer()
        searchableDialog?.cancel()
        super.onPause()
    }

    /**
     * Saves the view model state before super.onDestroy so bind can restore it later.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reportDetailsUpdateReceiver)
        reportViewModel?.saveState()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_report_filter -> reportOptionsDrawerManager?.openDrawer()
            // The screenshot is taken and written to disk on the calling thread before the chooser
            // opens.
            R.id.menu_report_share -> shareImage(screenShot())
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreateOptionsMenu(createdMenu: Menu): Boolean {
        super.onCreateOptionsMenu(createdMenu)
        menuInflater.inflate(R.menu.report_options, createdMenu)
        menu = createdMenu
        return true
    }

    /**
     * Not cancelable, so the user must press OK. OK clears the task and starts MainActivity fresh,
     * so back cannot return to this report.
     */
    private fun showDisabledFeatureDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setTitle(R.string.report_disabled_dialog_title)
            setDescription(R.string.report_disabled_dialog_description)
            setPositiveButton(R.string.ok_label) { _, _ ->
                val intent = Intent(this@ReportDetailsActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                this@ReportDetailsActivity.startActivity(intent)
            }
            setCancelable(false)
            showDialog()
        }
    }

    /**
     * A new ARGB_8888 bitmap starts transparent, so the background is filled first (white when the
     * view has none) and then the view is drawn on top.
     */
    private fun getBitmapFromView(view: View, width: Int, height: Int): Bitmap {
        val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val bgDrawable = view.background
        if (bgDrawable == null) {
            c.drawColor(ContextCompat.getColor(this, R.color.WHITE))
        } else {
            bgDrawable.draw(c)
        }
        view.draw(c)
        return b
    }

    /**
     * report_screen must already be laid out: Bitmap.createBitmap rejects a width or height of 0.
     */
    private fun screenShot(): Uri {

        val bitmap =
            getBitmapFromView(findViewById(R.id.report_screen), findViewById<ConstraintLayout>(R.id.report_screen).width, findViewById<ConstraintLayout>(R.id.report_screen).height)

        val fileFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (fileFolder != null) {
            if (!fileFolder.exists()) {
                fileFolder.mkdir()
            }
        }
        // The file is named after the template name, so sharing the same report again overwrites
        // the previous image.
        val filePath = "${fileFolder?.absolutePath}/" + reportViewModel?.report?.template?.name + ".png"
        val bitmapFile = File(filePath)

        // A write failure is only logged; the URI is still built and returned for a file that may
        // be missing or incomplete.
        try {
            val fos = FileOutputStream(bitmapFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            OLog.e(TAG, "Error generating image file: $e")
        }

        val imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(
                this,
                "com.motorola.ptt.file.provider",
                bitmapFile
            )
        else
            Uri.fromFile(bitmapFile)

        return imageUri
    }

    /**
     * The read and write grant flags let the chosen target app open the content URI.
     */
    private fun shareImage(imageUri: Uri) {
        Intent().apply {
            action = Intent.ACTION_SEND
            type = SHARE_TYPE
            putExtra(Intent.EXTRA_STREAM, imageUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }.also { intent ->
            startActivity(Intent.createChooser(intent, getString(R.string.share_label)))
        }
    }

    /**
     * Lowercases and trims before normalizing, so search matching ignores case and surrounding
     * spaces.
     */
    private val String.simplify: String get() = StringUtils.getNormalizedString(lowercase().trim())

    companion object {
        private const val TAG = "ReportDetailsActivity"

        private const val DEFAULT_AVERAGE_VALUE = 0.0
        private const val DEFAULT_MODE_VALUE = 0.0

        private const val SHARE_TYPE = "image/png"
    }

    private fun setBackgroundRes(view: View, @DrawableRes drawableResource: Int) {
        ContextCompat.getDrawable(view.context, drawableResource)?.let { view.background = it }
    }

    /**
     * Observers are bound to this activity's lifecycle and are removed automatically when it is
     * destroyed.
     */
    private fun <T> observe(liveData: LiveData<T>, f: (T) -> Unit) {
        liveData.observe(this) { v -> f.invoke(v) }
    }

    /**
     * Wraps the callback in a TextWatcher closure that receives both the callback and this field.
     */
    private fun EditText.onTextChanged(onChange: (String) -> Unit) {
        addTextChangedListener(ReportDetailsActivityOnTextChangedClosure(onChange, this))
    }

    /**
     * Picks `size` indices at random from colors_progress, so a size of 0 gives an empty list.
     * Every index is within the array bounds, so getOrNull drops nothing. Color.parseColor throws
     * if an array entry is not a valid color string.
     */
    private fun generateRandomColors(size: Int): List<Int> {
        val colorStrings = resources.getStringArray(R.array.colors_progress)
        val randomColorIndices = List(size) { random.nextInt(colorStrings.size) }
        return randomColorIndices.mapNotNull { colorStrings.getOrNull(it) }.map { Color.parseColor(it) }
    }
}
