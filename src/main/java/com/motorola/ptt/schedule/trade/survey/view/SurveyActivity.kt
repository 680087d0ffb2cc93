/*
 * Runs the screen where a form's questions are answered as a survey, kept as a draft and sent.
 * onCreate reads the form, any saved survey and the task from JSON intent extras, then observes
 * the view model's form. That observer picks one of three states: an inconsistent-form dialog, an
 * empty state, or an editable list built by updateAdapter. Answers are merged from the saved
 * survey and the adapter by getAllAnswers and stored through saveAnswers. The sync banner is
 * updated when an EventSaveSurvey arrives on RxBus. Sending runs a chain of checks before handing
 * the survey to SurveyProgressActivity, and its result is passed back to the caller; camera,
 * gallery, barcode and preview results are written into the view model before the list is rebuilt.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.view.BarcodeItemView
import com.motorola.ptt.schedule.trade.form.view.FormQuestionAdapter
import com.motorola.ptt.schedule.trade.form.view.ImageItemView
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivity
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.mergeWith
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.view.profile.ImagePreviewActivity

import io.reactivex.disposables.Disposable

import java.io.File
import java.io.IOException

/**
 * Most survey state (current survey, question position, filter flags, temp image paths) lives in
 * surveyViewModel. The fields here hold the parsed extras, the views and the adapter, which is
 * replaced on every updateAdapter call.
 */
class SurveyActivity : BaseActivity() {

    /**
     * Set once in onCreate. Every later use goes through ?. so calls made before that point do
     * nothing.
     */
    internal var surveyViewModel: SurveyViewModel? = null

    private val gson = Gson()
    private var currentForm: Form? = null
    /**
     * Captured when a gallery result arrives, so the preview result later stores its bitmap for
     * the same question even if the view model's current question has changed.
     */
    private var currentQuestion: FormQuestion? = null
    private var formsAdapter: FormQuestionAdapter? = null
    private var drawerLayout: DrawerLayout? = null
    private var filterItems: NavigationView? = null
    private var filterDrawerManager: FilterDrawerManager? = null
    /**
     * Null until onCreateOptionsMenu runs, so setMenuItems calls made before then have no effect.
     */
    private var menu: Menu? = null
    private var searchView: SearchView? = null
    /**
     * Layout-manager state saved in onPause and onConfigurationChanged, and reapplied at the end
     * of every updateAdapter.
     */
    private var recyclerState: Parcelable? = null

    /**
     * Gallery URI kept between the gallery result and the preview result, where it is passed to
     * ImageUtils.storeImage.
     */
    private var uriFromGallery: Uri? = null
    private var currentTask: Task? = null
    private var colorBackgroundEmpty: ColorDrawable? = null
    private var colorBackground: ColorDrawable? = null

    /**
     * The RxBus save-event subscription; it is disposed in onDestroy so the listener does not keep
     * acting on this activity afterwards.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The rest of onCreate runs inside apply on the view model. Bare names such as
        // currentSurvey, nextSurveyId and selectedThemes refer to view model properties, as their
        // uses through surveyViewModel elsewhere show.
        ViewModelProvider(this).get(SurveyViewModel::class.java).apply {
            surveyViewModel = this

            drawerLayout = findViewById(R.id.survey_filter)
            filterItems = findViewById(R.id.filter_items)
            colorBackgroundEmpty = ColorDrawable(
                ContextCompat.getColor(
                    this@SurveyActivity,
                    R.color.background_revo_light
                )
            )
            colorBackground =
                ColorDrawable(ContextCompat.getColor(this@SurveyActivity, R.color.WHITE))
            intent?.extras?.let { bundle ->
                currentForm = try {
                    // If the extra is missing, Gson's fromJson returns null and the cast to the
                    // non-null Form throws. The catch then turns both a missing extra and
                    // malformed JSON into a null form.
                    gson.fromJson(bundle?.getString("extra_form_value"), Form::class.java) as Form
                } catch (e: Exception) {
                    OLog.e(TAG, "Could not parse current form.")
                    null
                }

                // A missing or unreadable survey extra is treated as a new survey, and
                // currentSurvey is left null. saveAnswers then falls back to nextSurveyId for the
                // id.
                try {
                    currentSurvey =
                        gson.fromJson(
                            bundle.getString(
                                "extra_survey_answers_value"
                            ), Survey::class.java
                        ) as Survey
                } catch (e: Exception) {
                    OLog.d(TAG, "No survey yet, it's a new one")
                    nextSurveyId
                    currentSurvey = null
                }

                // The task is only carried through to SurveyProgressActivity as JSON; a null task
                // is serialized as well.
                currentTask = try {
                    gson.fromJson(bundle?.getString("extra_task_value"), Task::class.java) as Task
                } catch (e: Exception) {
                    OLog.d(TAG, "Could not parse current task.")
                    null
                }

                title = currentForm?.title

            }

            OLog.d(TAG, "Survey ID:$nextSurveyId")

            formsAdapter = FormQuestionAdapter(this@SurveyActivity, this)
            findViewById<RecyclerView>(R.id.recycler_view_form_question).apply {
                adapter = formsAdapter
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

                // Hides the keyboard on touch down and up, and performs a click for other actions.
                // Returning false leaves the event to the RecyclerView, so scrolling still works.
                setOnTouchListener { view, event ->
                    if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP) {
                        val inputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
                    } else {
                        view.performClick()
                    }
                    false
                }
            }

            // Each emission is a (question, option id) pair. It lets the adapter show or hide the
            // questions that depend on that option.
            dependentQuestions.observe(this@SurveyActivity, Observer { (question, option) ->
                showConditionalQuestion(question, option)
            })

            form.observe(this@SurveyActivity, Observer { mutableForm ->
                currentForm?.let {
                    // A form already parsed from the extras is replaced only by the same or a
                    // newer version. For example, holding version 3, an incoming version 2 is
                    // ignored while 3 or 4 replaces it. When the extras gave no form, currentForm
                    // stays null here.
                    if (it.version <= mutableForm.version) {
                        currentForm = mutableForm
                    }
                }

                title = currentForm?.title

                currentSurvey?.let { survey ->
                    if (survey.isWorking) {
                        // A draft saved against another form version is thrown away together with
                        // its images. The dialog then finishes the activity with the mismatch
                        // result. Example: a draft with formVersion 2 and an arriving form at
                        // version 3 triggers this.
                        if (mutableForm.version != survey.formVersion) {
                            surveyViewModel?.discardDraftsByFormId(mutableForm.id)
                            surveyViewModel?.deleteRelatedImages(mutableForm)
                            showMismatchVersionDialog()
                        }
                    }
                }

                setSyncProblemView()

                findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                mutableForm?.let {
                    // A PRODUCT form with no theme items cannot be shown. If it still has real
                    // questions the inconsistent-form dialog closes the screen; otherwise the
                    // empty state is shown.
                    if (it.theme == FormTheme.PRODUCT && it.themeItems.isNullOrEmpty()) {
                        if (isFormNotEmpty(mutableForm.formQuestions)) {
                            showInconsistentFormDialog()
                        } else {
                            findViewById<RecyclerView>(R.id.recycler_view_form_question)?.visibility =
                                View.GONE
                            findViewById<ImageView>(R.id.empty_forms).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.text_view_empty).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.survey_layout).background =
                                colorBackgroundEmpty
                        }
                    } else if (isFormNotEmpty(mutableForm.formQuestions)) {
                        findViewById<ImageView>(R.id.empty_forms).visibility = View.GONE
                        findViewById<TextView>(R.id.text_view_empty).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.survey_layout).background =
                            colorBackground

                        // Sending and the menu are enabled only for a form dated today. Any other
                        // date restricts the form. A null date changes neither.
                        mutableForm.date?.let {
                            if (DateUtils.isCurrentDay(it)) {
                                findViewById<FloatingActionButton>(R.id.btn_send).visibility =
                                    View.VISIBLE
                                setMenuItems(true)
                            } else {
                                restrictActions()
                            }
                        }

                        // The filter drawer is built only once, on the first form that has
                        // questions. Only theme items with both a name and an id become (name, id)
                        // pairs; for example, an item with id 7 and no name is dropped.
                        if (filterDrawerManager == null && drawerLayout != null) {
                            val themes =
                                currentForm?.themeItems?.mapNotNull { theme -> theme.name?.let { name -> theme.id?.let { id -> Pair(name, id) } } } ?: mutableListOf()
                            filterDrawerManager =
                                FilterDrawerManager(drawerLayout!!, this@SurveyActivity, this, themes)

                            selectedThemes = filterDrawerManager!!.getFiltersSelected()
                        }
                        updateAdapter()
                    } else {
                        findViewById<ConstraintLayout>(R.id.survey_layout).background =
                            colorBackgroundEmpty
                        findViewById<RecyclerView>(R.id.recycler_view_form_question)?.visibility =
                            View.GONE
                        findViewById<ImageView>(R.id.empty_forms).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.text_view_empty).visibility = View.VISIBLE
                        setMenuItems(true)
                    }

                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

                    // This runs after the branches above, so its menu state wins. A new or draft
                    // survey with real questions gets the menu items back even after
                    // restrictActions for a past date, although the send button and the
                    // restriction stay in place.
                    if (currentSurvey == null || currentSurvey?.isWorking == true) {
                        if (isFormNotEmpty(mutableForm.formQuestions)) {
                            setMenuItems(true)
                        } else {
                            restrictActions()
                        }
                    } else {
                        restrictActions()
                    }
                }
            })

            // When the saved-survey id arrives, it is attached to the current survey and the
            // images are renamed to match. The view changes are posted with runOnUiThread because
            // the bus callback may not arrive on the main thread.
            disposable =
                RxBus.listen(SurveyRxEvent.EventSaveSurvey::class.java).subscribe { event ->
                    currentSurvey?.id = event.surveyId
                    renameImages(event.surveyId)
                    allAnswersSaved = true
                    runOnUiThread {
                        updateAdapter()
                        findViewById<View>(R.id.sync_problem).visibility = View.VISIBLE
                        SurveyActivityOnCreateClosure(this@SurveyActivity).start()
                        // event.isSuccess selects the green "saved" banner or the red "not saved"
                        // one.
                        setSyncProblemView(event.isSuccess)
                    }
                }

            findViewById<FloatingActionButton>(R.id.btn_send).setSafeOnClickListener {
                // A draft is saved before any check, so the answers persist even if sending is
                // rejected. triedToSend is raised before the dialogs' updateAdapter calls rebuild
                // the list.
                saveAnswers(true)
                triedToSend = true

                val imeiValid = isImeiValid()

                // Only the first failing check is reported, in this order: out of range,
                // incomplete, invalid IMEI, empty, invalid number. Each failure hides the sync
                // banner and opens a dialog whose dismissal rebuilds the list.
                when {
                    isSomeAnswerOutOfRange() -> {
                        OLog.d(TAG, "At least one anwer is out of range")
                        AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.ANSWER_OUT_OF_RANGE)

                        findViewById<View>(R.id.sync_problem).visibility = View.GONE
                        showOutRangeDialog()
                    }
                    isSurveyComplete().not() -> {
                        OLog.d(TAG, "Survey is not complete")
                        AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.INCOMPLETE)

                        findViewById<View>(R.id.sync_problem).visibility = View.GONE
                        showIncompleteDialog()
                    }
                    !imeiValid -> {
                        OLog.d(TAG, "There is an IMEI that is not valid")
                        AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.INVALID_IMEI)

                        findViewById<View>(R.id.sync_problem).visibility = View.GONE
                        showIncorrectIMEIDialog()
                    }
                    isSurveyEmpty() -> {
                        OLog.d(TAG, "Survey is empty")
                        AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.EMPTY)

                        findViewById<View>(R.id.sync_problem).visibility = View.GONE
                        showSurveyEmptyDialog()
                    }
                    // An invalid number answer reuses the out-of-range dialog and logs no
                    // analytics case.
                    hasNumberQuestionInvalid() -> {
                        OLog.d(TAG, "There is an number question that is not valid")

                        findViewById<View>(R.id.sync_problem).visibility = View.GONE
                        showOutRangeDialog()
                    }
                    else -> {
                        OLog.d(TAG, "Survey ok, trying to send ...")
                        AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.OK)

                        // The survey is stored again as non-working before sending. Because
                        // saveAnswers set currentSurvey, the id below is the saved survey's id or
                        // nextSurveyId.
                        saveAnswers(false)
                        val survey = Survey(
                            id = currentSurvey?.id,
                            formId = currentForm?.id,
                            formRemoteId = currentForm?.remoteId,
                            isWorking = false,
                            timestamp = System.currentTimeMillis(),
                            formVersion = currentForm?.version ?: 0,
                            answers = getAllAnswers()
                        )

                        val sendSurveyIntent =
                            Intent(this@SurveyActivity, SurveyProgressActivity::class.java)
                        sendSurveyIntent.putExtra(
                            "extra_survey_answers_value",
                            gson.toJson(survey)
                        )
                        sendSurveyIntent.putExtra("extra_task_value", gson.toJson(currentTask))
                        nextSurveyId = survey.id

                        // The result returns through onActivityResult with ACTION_PROGRESS. That
                        // branch finishes this screen and passes the result back.
                        startActivityForResult(sendSurveyIntent, ACTION_PROGRESS)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    /**
     * Builds a new adapter from the current form's questions every time, rather than updating the
     * old one. Any list-only state in the previous adapter is therefore lost, and anything that
     * must survive has to be in the view model. It then reapplies filtering, the empty-search
     * state, the send button and the saved scroll state.
     */
    fun updateAdapter() {
        formsAdapter = surveyViewModel?.let { viewModel ->
            FormQuestionAdapter(this, viewModel).apply {
                currentForm?.formQuestions?.let {
                    setItems(it)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recycler_view_form_question)?.let { recycler ->
            if ((surveyViewModel?.currentQuestionPosition ?: 0) != 0) {
                recycler.scrollToPosition(surveyViewModel?.currentQuestionPosition ?: 0)
            }
            recycler.visibility = View.VISIBLE
            recycler.adapter = formsAdapter
        }

        val isFiltering = surveyViewModel?.isFiltering ?: false
        formsAdapter?.apply {
            // The theme filter and text search are exclusive. Leaving theme filtering resets the
            // drawer and reloads the selected themes before the plain filter runs.
            if (isFiltering) {
                filterByThemes()
            } else {
                filterDrawerManager?.reset()
                surveyViewModel?.selectedThemes = filterDrawerManager?.getFiltersSelected()
                filter()
            }

        } ?: OLog.e(TAG, "Form adapter not set!")

        findViewById<ImageView>(R.id.empty_forms).visibility = View.GONE
        findViewById<TextView>(R.id.text_view_empty).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.survey_layout).background = colorBackground

        // Send button visibility is recomputed here from the item count and the survey state only.
        // A filter that matches nothing shows the empty-search group and hides sending.
        if (formsAdapter?.itemCount == 0) {
            findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
            findViewById<FloatingActionButton>(R.id.btn_send).visibility = View.GONE
        } else {
            findViewById<Group>(R.id.group_empty_search).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.btn_send).visibility = View.VISIBLE
        }

        // A survey that is no longer a draft never shows the send button, whatever the item count.
        if (surveyViewModel?.currentSurvey?.isWorking == false) {
            findViewById<FloatingActionButton>(R.id.btn_send).visibility = View.GONE
        }

        if (recyclerState != null) {
            findViewById<RecyclerView>(R.id.recycler_view_form_question).layoutManager?.onRestoreInstanceState(
                recyclerState
            )
        }
    }

    /**
     * The banner is shown only while the view model's current survey is marked pending. A null
     * survey hides it.
     */
    private fun setSyncProblemView() {
        if (surveyViewModel?.currentSurvey?.isPending == true) {
            findViewById<View>(R.id.sync_problem).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.sync_problem).visibility = View.GONE
        }
    }

    // True when at least one question is neither a header nor a footer
    private fun isFormNotEmpty(formQuestions: List<FormQuestion>?): Boolean {
        // Null and empty lists are false. A list holding only a HEADER and a FOOTER is also false,
        // while adding one more question of any other type makes it true.
        return if (formQuestions.isNullOrEmpty())
            false
        else {
            formQuestions.filterNot { it.type == FormQuestionType.HEADER || it.type == FormQuestionType.FOOTER }
                .isNotEmpty()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the scroll state so that the next updateAdapter, for example after a camera
        // result, can restore it.
        recyclerState =
            findViewById<RecyclerView>(R.id.recycler_view_form_question).layoutManager?.onSaveInstanceState()
    }

    override fun onResume() {
        // The progress bar shown here stays visible until the form observer hides it when a form
        // arrives.
        findViewById<RecyclerView>(R.id.recycler_view_form_question).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE

        // Only a form that was parsed from the extras is passed to the view model's fillForm.
        currentForm?.let { form -> surveyViewModel?.fillForm(form) }
        setSyncProblemView()

        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored for every request code, including a cancelled
        // send.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                ACTION_CAMERA -> {

                    try {
                        currentQuestion = surveyViewModel?.currentQuestion
                        // The view model holds the path the camera wrote to. The capture is
                        // decoded and stored under the question's temp image path, and the capture
                        // file is deleted whether or not it existed.
                        val tmpPath = surveyViewModel?.currentTempPath ?: EMPTY_STRING
                        val newLocation = File(tmpPath)

                        if (newLocation.exists()) {
                            val newUri = ImageUtils.getUriFromFile(this, newLocation)
                            getBitmap(newUri).let { bitmap ->
                                ImageUtils.storeImage(newUri, bitmap, surveyViewModel?.imageTmpPath(surveyViewModel?.currentQuestion))
                            }
                        }

                        newLocation.delete()

                        surveyViewModel?.currentQuestionPosition = 0
                        updateAdapter()

                    } catch (e: Exception) {
                        // Any failure while reading or storing the capture ends here, and OK
                        // starts the camera again.
                        OLog.e(TAG, "Photo corrupted.")
                        BaseDialog(this).apply {
                            setTitle(R.string.corrupt_photo_dialog_title)
                            setDescription(R.string.corrupt_photo_dialog_message)
                            setPositiveButton(R.string.ok_label) {
                                surveyViewModel?.let { ImageItemView(this@SurveyActivity, it).startCameraForResult() }
                                dismiss()
                            }
                            setNegativeButton(R.string.cancel_label)
                            setCancelable(false)
                            showDialog()
                        }
                    }
                }
                ACTION_GALLERY -> {

                    currentQuestion = surveyViewModel?.currentQuestion
                    data?.data?.let { imageUri ->
                        uriFromGallery = imageUri
                        try {
                            // The image is decoded even when cropping is enabled, so a corrupt
                            // pick fails here before the preview screen opens.
                            getBitmap(imageUri).let { bitmap ->
                                if (MainApp.enableCropImage()) {
                                    startPreviewPicture(imageUri)
                                } else {
                                    ImageUtils.storeImage(
                                        imageUri,
                                        bitmap,
                                        surveyViewModel?.imageTmpPath(surveyViewModel?.currentQuestion)
                                    )
                                    updateAdapter()
                                }
                            }
                        } catch (e: Exception) {
                            OLog.e(TAG, "Corrupt image selected.")
                            BaseDialog(this).apply {
                                setTitle(R.string.corrupt_image_dialog_title)
                                setDescription(R.string.corrupt_image_dialog_message)
                                setPositiveButton(R.string.ok_label) {
                                    // OK starts a new image pick through ImageItemView.
                                    surveyViewModel?.let { ImageItemView(this@SurveyActivity, it).addImage() }
                                    dismiss()
                                }
                                setNegativeButton(R.string.cancel_label)
                                setCancelable(false)
                                showDialog()
                            }
                        }
                    }
                }
                ACTION_SCAN_BARCODE -> {
                    val bundle = data?.extras
                    bundle?.let { barcodeExtras ->
                        val barcodeResult = barcodeExtras.getString("extra_barcode")
                        // Bundle.getLong gives 0 when the question id is absent. A theme id that
                        // is absent or not numeric becomes null, while "12" becomes 12L. Answers
                        // are keyed by (question id, theme id), so the same question under
                        // different themes keeps separate barcodes.
                        val questionId = barcodeExtras.getLong("extra_question_id")
                        val themeId = barcodeExtras.getString("extra_question_theme_id")?.toLongOrNull()
                        OLog.d(TAG, barcodeResult.toString())
                        surveyViewModel?.barcodeAnswers?.set(Pair(questionId, themeId), barcodeResult)
                        formsAdapter?.notifyDataSetChanged() ?: OLog.e(TAG, "Form adapter not set!")
                    }

                    updateAdapter()
                }
                ACTION_PREVIEW_IMAGE -> {
                    // The temp path is computed before the old temp pictures for that question are
                    // deleted. The preview's bitmap is then stored under the gallery URI kept
                    // earlier.
                    data?.getParcelableExtra<Bitmap>(EXTRA_CURRENT_QUESTION_BITMAP)?.let { bitmap ->
                        val tmpPath = surveyViewModel?.imageTmpPath(currentQuestion)
                        surveyViewModel?.deleteTmpPictures(currentQuestion)
                        ImageUtils.storeImage(uriFromGallery, bitmap, tmpPath)
                    }
                    updateAdapter()
                }
                ACTION_PROGRESS -> {
                    OLog.d(TAG, "Survey sent!")
                    val survey = data?.extras?.getString("extra_survey_result")
                    val backIntent = Intent()
                    backIntent.putExtra("extra_survey_result", survey)
                    // The questions are cleared on the held form itself before it is serialized,
                    // so only the form's other fields go back to the caller.
                    currentForm?.formQuestions = listOf()
                    backIntent.putExtra("extra_form_value", gson.toJson(currentForm ?: Form()))
                    setResult(RESULT_OK, backIntent)
                    surveyViewModel?.currentQuestionPosition = 0
                    finish()
                }
            }
        }
    }

    /**
     * Android P and later decode through ImageDecoder; older versions use MediaStore. Decode
     * failures reach the callers' catch blocks.
     */
    @Throws(IOException::class)
    private fun getBitmap(uri: Uri): Bitmap {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source: ImageDecoder.Source = ImageDecoder.createSource(this.contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // all() is true for an empty array, so an empty grantResults counts as granted.
        val permissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val askAgainChecked =
            permissions.filter { PermissionManager.isNeverAskAgainChecked(this, it) }.toSet()

        // Only the first matching case runs. The camera warning is shown only when neither grant
        // case matched and the user has checked never-ask-again for CAMERA.
        when {
            requestCode == IMAGE_REQUEST_PERMISSION && permissionsGranted -> {

                OLog.d(TAG, "Storage and Camera permission have now been granted.")
                surveyViewModel?.let { ImageItemView(this, it).startCameraForResult() }
            }
            requestCode == BARCODE_REQUEST_PERMISSION && permissionsGranted -> {

                OLog.d(TAG, "Storage and Camera permission have now been granted.")
                surveyViewModel?.currentQuestion?.let { question ->
                    val themeId = question.theme?.let { theme -> theme.id.toString() }
                    surveyViewModel?.let { BarcodeItemView(this, it).startBarcodeActivity(question.id, themeId) }
                }
            }
            askAgainChecked.contains(Manifest.permission.CAMERA) -> {
                PermissionManager.showCameraWarning(this)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation goes through onBackPressed, so it gets the same unsaved-answers prompt
            // as the back key.
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menu_discard_answers -> {
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.DISCARD)
                showDiscardDialog()
            }
            R.id.menu_survey_filter -> {
                // Opening the theme filter turns on filtering, clears and collapses any search,
                // and saves the answers before the drawer opens. updateAdapter then uses
                // filterByThemes.
                surveyViewModel?.currentQuestionPosition = 0
                hideSoftKeyboard()

                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.FILTER)

                surveyViewModel?.isFiltering = true

                searchView?.setQuery(EMPTY_STRING, true)
                menu?.findItem(R.id.search)?.collapseActionView()
                saveAnswers()

                filterDrawerManager?.drawer?.openDrawer(GravityCompat.END, true)
            }
            R.id.menu_save_survey -> {
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.SAVE)
                // Saving from the menu first marks the survey as a draft. It does nothing when no
                // form was parsed.
                currentForm?.let {
                    surveyViewModel?.currentSurvey?.isWorking = true
                    saveAnswers()
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(createdMenu: Menu): Boolean {
        super.onCreateOptionsMenu(createdMenu)
        menuInflater.inflate(R.menu.survey_options, createdMenu)
        this.menu = createdMenu
        // Menu items start hidden, and only later setMenuItems calls from the form observer show
        // them.
        setMenuItems(false)
        this.menu?.findItem(R.id.search)?.setOnActionExpandListener(object :
            MenuItem.OnActionExpandListener {
            // Collapsing clears the query without submitting it and removes the listener, so no
            // filtering runs while the search view is closed.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchView?.setQuery(EMPTY_STRING, false)
                searchView?.clearFocus()
                searchView?.setOnQueryTextListener(null)
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                surveyViewModel?.currentQuestionPosition = 0
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.SEARCH)
                searchView = createdMenu.findItem(R.id.search).actionView as SearchView
                searchView?.queryHint = getString(
                    R.string.survey_search_pattern,
                    getString(R.string.survey_themes_label)
                )
                // Expanding the search turns theme filtering off, so updateAdapter takes the plain
                // filter path while a query is active.
                surveyViewModel?.isFiltering = false
                searchView?.setOnQueryTextListener(SurveyActivityOnCreateOptionsMenuOnMenuItemActionExpandClosure(this@SurveyActivity))
                return true
            }
        })
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Saves the scroll state when the configuration changes, in the same way as onPause.
        recyclerState =
            findViewById<RecyclerView>(R.id.recycler_view_form_question).layoutManager?.onSaveInstanceState()
    }

    override fun onBackPressed() {
        // The prompt appears only when the view model reports answers that are not yet saved. Both
        // choices return RESULT_OK with the form stripped of its questions.
        if (hasSavedAnswers().not()) {
            BaseDialog(this).apply {
                setTitle(R.string.no_save_dialog_title)
                setDescription(R.string.no_save_dialog_description)
                setPositiveButton(R.string.save_label) {
                    saveAnswers()
                    val backIntent = Intent()
                    currentForm?.let { backIntent.putExtra("extra_form_value", gson.toJson(it.copy(formQuestions = listOf()))) }
                    setResult(RESULT_OK, backIntent)
                    dismiss()
                    super.onBackPressed()
                }
                setNegativeButton(R.string.discard_label) {
                    // Discarding deletes the temp pictures of every PHOTO and IMAGE question
                    // before leaving.
                    currentForm?.let {
                        it.formQuestions?.filter { question -> question.type == FormQuestionType.PHOTO || question.type == FormQuestionType.IMAGE }?.forEach { imageQuestion ->
                            surveyViewModel?.deleteTmpPictures(imageQuestion)
                        }
                    }
                    val backIntent = Intent()
                    currentForm?.let { backIntent.putExtra("extra_form_value", gson.toJson(it.copy(formQuestions = listOf()))) }
                    setResult(RESULT_OK, backIntent)
                    dismiss()
                    super.onBackPressed()
                }
                showDialog()
            }
        } else {
            val backIntent = Intent()
            currentForm?.let { backIntent.putExtra("extra_form_value", gson.toJson(it.copy(formQuestions = listOf()))) }
            setResult(RESULT_OK, backIntent)
            super.onBackPressed()
        }
    }

    /**
     * true shows the white "saved" banner with a success tint; false shows the error-coloured "not
     * saved" banner with a white icon.
     */
    private fun setSyncProblemView(isFinished: Boolean) {
        if (isFinished) {
            findViewById<View>(R.id.sync_problem).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.WHITE
                )
            )
            findViewById<ImageView>(R.id.imageView_sync).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_menu_save
                )
            )
            findViewById<ImageView>(R.id.imageView_sync).setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.sucess
                )
            )
            findViewById<TextView>(R.id.textView_sync).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.sucess
                )
            )
            findViewById<TextView>(R.id.textView_sync).text = getString(R.string.saved_label)
        } else {
            findViewById<View>(R.id.sync_problem).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.error
                )
            )
            findViewById<ImageView>(R.id.imageView_sync).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_sync_problem_black_24dp
                )
            )
            findViewById<ImageView>(R.id.imageView_sync).setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.WHITE
                )
            )
            findViewById<TextView>(R.id.textView_sync).text = getString(R.string.not_saved_label)
        }
    }

    /**
     * isWorking true stores a draft and switches the banner to its "saving" look. The send path
     * passes false so that the stored survey is marked as finished. Nothing is saved while no
     * adapter exists.
     */
    fun saveAnswers(isWorking: Boolean = true) {

        if (isWorking) {
            findViewById<View>(R.id.sync_problem).visibility = View.VISIBLE
            findViewById<View>(R.id.sync_problem).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.WHITE
                )
            )
            findViewById<ImageView>(R.id.imageView_sync).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_saving
                )
            )
            findViewById<ImageView>(R.id.imageView_sync).setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.BLACK
                )
            )
            findViewById<TextView>(R.id.textView_sync).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.BLACK
                )
            )
            findViewById<TextView>(R.id.textView_sync).text = getString(R.string.saving_label)
        }

        formsAdapter?.let {
            val surveyToSave = Survey(
                id = surveyViewModel?.currentSurvey?.id ?: surveyViewModel?.nextSurveyId,
                formId = currentForm?.id,
                formRemoteId = currentForm?.remoteId,
                isWorking = isWorking,
                timestamp = System.currentTimeMillis(),
                formVersion = currentForm?.version ?: 0,
                answers = getAllAnswers()
            )
            // currentSurvey is replaced before saving, so getAllAnswers and the send path see
            // these answers at once.
            surveyViewModel?.currentSurvey = surveyToSave
            surveyViewModel?.saveSurvey(surveyToSave)
        } ?: OLog.e(TAG, "Form adapter not set.")
    }

    private fun startPreviewPicture(imageUri: Uri) {
        val eIntent = Intent()
        eIntent.setClass(this, ImagePreviewActivity::class.java)
        eIntent.putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.FormQuestions.name)
        eIntent.putExtra(EXTRA_IMAGE_URI, imageUri.toString())
        eIntent.putExtra(EXTRA_IMAGE_SOURCE, SOURCE_GALLERY)
        startActivityForResult(eIntent, ACTION_PREVIEW_IMAGE)
    }

    /**
     * Returns true, meaning there is nothing to prompt about, when either the adapter or the view
     * model is missing.
     */
    private fun hasSavedAnswers(): Boolean {
        formsAdapter?.let {
            return surveyViewModel?.checkSavedAnswers(it.getAnswers()) ?: true
        } ?: return true
    }

    private fun showIncompleteDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setTitle(R.string.incomplete_survey_label)
            setDescription(R.string.incomplete_survey_description)
            // Each validation dialog rebuilds the list when dismissed.
            setOnDismissListener { updateAdapter() }
            setPositiveButton(R.string.ok_label)
            showDialog()
        }
    }

    private fun showIncorrectIMEIDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setTitle(R.string.survey_error_imei_size_label)
            setDescription(R.string.survey_error_imei_size_description)
            setOnDismissListener { updateAdapter() }
            setPositiveButton(R.string.ok_label)
            showDialog()
        }
    }

    private fun showOutRangeDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setTitle(R.string.dialog_invalid_answers_title)
            setDescription(R.string.dialog_invalid_answers_description)
            setOnDismissListener { updateAdapter() }
            setPositiveButton(R.string.ok_label)
            showDialog()
        }
    }

    private fun showSurveyEmptyDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setTitle(R.string.empty_survey_label)
            setDescription(R.string.empty_survey_description)
            setOnDismissListener { updateAdapter() }
            setPositiveButton(R.string.ok_label)
            showDialog()
        }
    }

    private fun restrictActions() {
        setMenuItems(false)
        findViewById<FloatingActionButton>(R.id.btn_send).visibility = View.GONE
        // Besides hiding the menu items and the send button, the view model's restrictForm is
        // called on the form.
        surveyViewModel?.restrictForm()
    }

    private fun showConditionalQuestion(formQuestion: FormQuestion, optionId: Long?) {
        formsAdapter?.updateConditionalQuestionsChanged(formQuestion, optionId)
            ?: OLog.e(TAG, "Form adapter not set!")
    }

    private fun setMenuItems(isVisible: Boolean) {
        // Search and filter need a form theme other than OTHER or UNDEFINED, plus their feature
        // flags. When currentForm is null, null is not in the set, so they can still show. Discard
        // and save depend only on isVisible.
        val show = isVisible && currentForm?.theme !in setOf(FormTheme.OTHER, FormTheme.UNDEFINED)
        menu?.findItem(R.id.search)?.isVisible = show && MainApp.enableSearch()
        menu?.findItem(R.id.menu_survey_filter)?.isVisible = show && MainApp.enableFilter()
        menu?.findItem(R.id.menu_discard_answers)?.isVisible = isVisible
        menu?.findItem(R.id.menu_save_survey)?.isVisible = isVisible
    }

    private fun showInconsistentFormDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setTitle(R.string.form_inconsistent_error_title)
            setDescription(R.string.form_inconsistent_error_description)
            // The dialog cannot be cancelled, so the only way out is OK, which closes the screen.
            setPositiveButton(R.string.ok_label) {
                dialog.dismiss()
                finish()
            }
            setCancelable(false)
            showDialog()
        }
    }

    private fun showDiscardDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setDescription(R.string.erase_dialog_description)
            // Discarding the answers also closes the screen.
            setPositiveButton(R.string.discard_label) {
                surveyViewModel?.discardSurveyAnswers()
                dialog.dismiss()
                finish()
            }
            setNegativeButton(R.string.cancel_label) {
                dialog.dismiss()
            }
            showDialog()
        }
    }

    private fun showMismatchVersionDialog() {
        BaseDialog(this).apply {
            setTitle(R.string.form_new_version_title)
            setDescription(R.string.form_new_version_description)
            setPositiveButton(R.string.ok_label) {
                dialog.dismiss()
                val backIntent = Intent()
                // The caller receives FORM_VERSION_MISMATCH in extra_survey_result instead of a
                // survey.
                backIntent.putExtra("extra_survey_result", FORM_VERSION_MISMATCH)
                setResult(RESULT_OK, backIntent)
                finish()
            }
            setCancelable(false)
            showDialog()
        }
    }

    fun toggleTheme(themeId: Long) {
        // Forwards a theme id to the adapter and only logs when no adapter exists yet.
        formsAdapter?.updateTheme(themeId) ?: OLog.e(TAG, "Form adapter not set!")
    }

    private fun getAllAnswers(): List<SurveyAnswer> {
        val savedAnswers = surveyViewModel?.currentSurvey?.answers ?: emptyList()
        val answersFromList = formsAdapter?.getAnswers() ?: emptyList()
        // Combines the answers saved in the current survey with those currently held by the
        // adapter. The merge rule is supplied by SurveyActivityGetAllAnswersAnswersClosure.
        val answers = savedAnswers.mergeWith(answersFromList, SurveyActivityGetAllAnswersAnswersClosure)

        // Whitespace-only answers are stored as empty
        for (answer in answers) {
            // null and "" fail the second test and are left as they are. An answer of spaces or
            // tabs is replaced in place on the answer object.
            if (answer.answer.isNullOrBlank() && answer.answer?.isNotEmpty() == true) {
                answer.answer = EMPTY_STRING
            }
        }

        return answers
    }

    fun hideSoftKeyboard() {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }


    companion object {
        const val TAG = "SurveyActivity"

        /**
         * Request codes for startActivityForResult. Each must differ from the others, because
         * onActivityResult tells the results apart by these values alone.
         */
        const val ACTION_CAMERA = 1001
        const val ACTION_GALLERY = 1002
        private const val ACTION_SCAN_BARCODE = 1003
        private const val ACTION_PREVIEW_IMAGE = 1007
        private const val ACTION_PROGRESS = 1008

        /**
         * Permission request codes matched in onRequestPermissionsResult; they must equal the
         * codes used when the permissions are requested.
         */
        private const val IMAGE_REQUEST_PERMISSION = 1010
        private const val BARCODE_REQUEST_PERMISSION = 1009

        private const val EMPTY_STRING = ""

        /**
         * Result value sent back in extra_survey_result when a draft belongs to another form
         * version.
         */
        private const val FORM_VERSION_MISMATCH = "formVersionMismatch"
        /**
         * Extra keys and values exchanged with ImagePreviewActivity. EXTRA_CURRENT_QUESTION_BITMAP
         * is the key the preview's result bitmap is read from.
         */
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val SOURCE_GALLERY = "GALLERY"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_CURRENT_QUESTION_BITMAP = "EXTRA_CURRENT_BITMAP"
        private const val VIEW_SYNC_TIME_IN_MILLIS = 3000L
    }
}
