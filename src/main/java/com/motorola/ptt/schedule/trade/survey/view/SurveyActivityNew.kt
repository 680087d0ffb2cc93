/*
 * Hosts a survey answering screen: it reads a form, an optional survey and a task from intent
 * extras as JSON, shows the form's questions in a paged RecyclerView, and lets the user answer,
 * search, filter, discard or send them. Control runs through SurveyViewModel: onCreate asks it for
 * questions, and its LiveData streams (form, show case, paged questions, save case, send case,
 * child question) decide what the screen shows, while the screen calls back into it to cache,
 * validate and send. Before each save, the answer in the focused question row is pushed into the
 * view model's cache, then the adapter saves answers with a SaveSurveyCase that the save observer
 * uses to decide whether send validation follows. Camera, gallery, crop preview and barcode
 * results come back through onActivityResult, are stored against the view model's current
 * question, and then trigger a fresh adapter submission. Sending opens a progress screen, and its
 * result is passed back to the caller together with the form as JSON.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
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
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.animation.LinearInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.view.BarcodeItemViewNew
import com.motorola.ptt.schedule.trade.form.view.DateItemViewNew
import com.motorola.ptt.schedule.trade.form.view.ImageItemViewNew
import com.motorola.ptt.schedule.trade.form.view.QuestionItemViewNew
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivityNew
import com.motorola.ptt.schedule.trade.form.view.TimeItemViewNew
import com.motorola.ptt.schedule.trade.survey.model.FetchQuestionsScreen
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.model.ShowSurveyCase
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveySendCase
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import com.motorola.ptt.view.profile.ImagePreviewActivity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Suppresses lint for pending-intent mutability flags and for whole-list notifyDataSetChanged
 * calls; the latter is used in onResume and after barcode results.
 */
@SuppressLint("UnspecifiedImmutableFlag", "NotifyDataSetChanged")
class SurveyActivityNew : BaseActivity() {

    /**
     * Vertical layout manager for the question list, kept so the auto-advance logic can ask it for
     * the first and last visible positions.
     */
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Built only on the first FORM_OK outcome, once the form's theme list is known; until then it
     * is null and the filter menu item opens nothing.
     */
    private var filterDrawerManager: FilterDrawerManager? = null
    /**
     * Gallery URI kept between the gallery result and the crop preview result, because the preview
     * returns only a bitmap while storing the image also takes the source URI.
     */
    private var uriFromGallery: Uri? = null
    private var drawerLayout: DrawerLayout? = null
    /**
     * Layout manager state captured in onPause and on configuration changes.
     */
    private var recyclerState: Parcelable? = null
    /**
     * Tri-state flag for the automatic move to the next question: null before any move, true while
     * the list is scrolled in search of the next input, false once a row has taken focus. The
     * scroll listener acts only while it is true.
     */
    private var isStartScrollAutomatic: Boolean? = null
    /**
     * Adapter position of the row the user asked to leave; only rows after it (or any row when
     * nothing is focused) can receive focus next.
     */
    private var currentQuestionPosition = 0
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Task parsed from the extra_task_value extra and forwarded to the progress screen as JSON; it
     * stays null when the extra is missing or fails to parse.
     */
    var currentTask: Task? = null
    /**
     * Options menu, set in onCreateOptionsMenu; while it is null every menu update below is
     * skipped.
     */
    private var menu: Menu? = null
    /**
     * Search action view, looked up only when the search item expands, so it is null before the
     * first expansion.
     */
    private var searchView: SearchView? = null

    /**
     * Coroutine that submits paged data to the adapter; updateAdapter cancels it before launching
     * a new one so only one submission job is kept.
     */
    private var questionsJob: Job? = null

    /**
     * Color in Drawable Format to implement the view background
     */
    private var colorBackgroundEmpty: ColorDrawable? = null
    /**
     * White background, readable by other classes in the module; this class only creates it.
     */
    internal var colorBackground: ColorDrawable? = null
    /**
     * Activity-scoped view model; it holds the current form, survey, paged questions and the
     * search and filter flags.
     */
    internal var surveyViewModel: SurveyViewModel? = null
    /**
     * Paged adapter for the question rows, built with this activity and the view model.
     */
    internal var questionAdapterPagedNew: QuestionAdapterPagedNew? = null

    /**
     * The list's touch listener calls performClick only for events other than down and up, which
     * lint reports as a clickable-view accessibility issue.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)

        // The toolbar becomes the action bar so the options menu and the home-up arrow are shown
        // in it.
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // Scoped to this activity, so the same view model, with its flags and data, is returned
        // after a recreation.
        val localSurveyViewModel = ViewModelProvider(this)[SurveyViewModel::class.java]

        inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Must be assigned before loadData below, which writes the parsed form and survey into
        // surveyViewModel; if loadData ran first those writes would be skipped because
        // surveyViewModel would still be null.
        surveyViewModel = localSurveyViewModel
        colorBackgroundEmpty = ColorDrawable(ContextCompat.getColor(this, R.color.background_revo_light))
        colorBackground = ColorDrawable(ContextCompat.getColor(this, R.color.WHITE))
        // Extras are optional; with none, the view model keeps whatever form it already held and
        // the title set next may be null.
        val data = intent?.extras
        if (data != null) loadData(data)
        setTitle(localSurveyViewModel.currentFormNew?.title)

        questionAdapterPagedNew = QuestionAdapterPagedNew(this, localSurveyViewModel)

        // Built from the list's own context; the same instance is attached to the list below and
        // used by the scroll logic.
        linearLayoutManager = LinearLayoutManager(
            findViewById<RecyclerView>(R.id.recycler_view_form_question).context, LinearLayoutManager.VERTICAL, false
        )

        val recyclerViewQuestion = findViewById<RecyclerView>(R.id.recycler_view_form_question)
        recyclerViewQuestion.adapter = questionAdapterPagedNew
        recyclerViewQuestion.layoutManager = linearLayoutManager
        // Down and up events hide the keyboard for the touched view; other events, such as moves,
        // call performClick. Returning false leaves scrolling and row touches to the RecyclerView.
        recyclerViewQuestion.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> hideSoftInput(v)
                else -> v.performClick()
            }
            false
        }

        // Every save outcome is routed by its case; only CLICK_ON_SEND goes on to send validation.
        surveyViewModel?.saveSurveyCase?.observe(this) { saveSurveyCase ->
            handleSavedSurvey(saveSurveyCase)
        }

        val floatingActionButton = findViewById<FloatingActionButton>(R.id.btn_send)
        // Send shows the sync indicator, caches the answer in the focused row, then saves all
        // answers with CLICK_ON_SEND; validation starts only when that case reaches the
        // saveSurveyCase observer.
        floatingActionButton.setSafeOnClickListener {
            findViewById<View>(R.id.sync_problem).visibility = VISIBLE
            addFocusedQuestionOnCached()
            questionAdapterPagedNew?.saveAnswers(SaveSurveyCase.CLICK_ON_SEND)
        }
        val surveySendCaseLiveData = localSurveyViewModel.surveySendCase

        // Result of send validation; the non-null assertion throws if the LiveData ever emits
        // null.
        surveySendCaseLiveData.observe(this) { surveySendCase ->
            sendSurveyValidationFeedback(
                surveySendCase!!
            )
        }

        // Kept so the filter drawer can be built later, once a FORM_OK outcome arrives.
        this.drawerLayout = findViewById(R.id.survey_filter)
        // With a survey already chosen, its formVersion is refreshed from the survey with the same
        // id in the new form, or set to 0 when none matches. Without one, the form's last survey
        // is adopted; a NEW one is first marked DRAFT and the menu is shown.
        surveyViewModel?.formNew?.observe(this) { form ->
            if (localSurveyViewModel.currentSurveyNew != null) {
                localSurveyViewModel.currentSurveyNew?.formVersion =
                    form.surveys.find { it.id == localSurveyViewModel.currentSurveyNew?.id }?.formVersion
                        ?: 0
            } else {
                val lastSurvey = form.surveys.lastOrNull()
                // A NEW last survey becomes DRAFT before it is adopted, so the later DRAFT-or-NEW
                // checks in onPause and in the validation feedback treat it as editable.
                if (lastSurvey?.status == SurveyStatus.NEW) {
                    form.surveys.lastOrNull()?.status = SurveyStatus.DRAFT
                    setMenuItems()
                }
                localSurveyViewModel.currentSurveyNew = form.surveys.lastOrNull()
            }
            // Validation of the form against the survey comes back through showSurveyCase; with no
            // survey at all, the progress bar is hidden and the empty image, text and background
            // are shown instead.
            if (localSurveyViewModel.currentSurveyNew != null && surveyViewModel != null) {
                surveyViewModel?.validateShowSurveyNew(form)
            } else {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = GONE
                findViewById<RecyclerView>(R.id.recycler_view_form_question)?.visibility = GONE
                findViewById<ImageView>(R.id.empty_forms).visibility = VISIBLE
                findViewById<TextView>(R.id.text_view_empty).visibility = VISIBLE
                findViewById<ConstraintLayout>(R.id.survey_layout)
                    .background = colorBackgroundEmpty
            }
        }

        // Each triple is (question id, option id, conditional flag), passed as is to the adapter's
        // conditional-question update.
        localSurveyViewModel.childQuestion.observe(this) { triple ->
            showConditionalQuestion(triple.first, triple.second, triple.third)
        }

        // Result of form validation; FORM_OK leads to getPagedQuestions, whose stream arrives in
        // the pagedQuestions observer below.
        val showSurveyCaseLiveData = localSurveyViewModel.showSurveyCase
        showSurveyCaseLiveData.observe(this) { show ->
            showSurveyValidationFeedback(
                show!!
            )
        }

        // Each page stream is stored on the view model. While shouldRecreateAdapter is set, the
        // flag is cleared and the stream goes through updateAdapter, which cancels the running
        // submit job; later streams launch SurveyActivityNewOnCreateClosure in a new job instead.
        localSurveyViewModel.pagedQuestions.observe(this) {
            localSurveyViewModel.currentQuestionsPaged = it
            if (surveyViewModel?.shouldRecreateAdapter == true) {
                surveyViewModel?.shouldRecreateAdapter = false
                updateAdapter()
            } else {
                questionsJob = lifecycleScope.launch(block = SurveyActivityNewOnCreateClosure(this@SurveyActivityNew))
            }
        }

        // Enables the auto-advance scrolling used by startNextTextQuestionFocus.
        setupScrollListener()

        // LiveData delivers to the observers above only once the activity has started, so this
        // flag is already set when the first stream reaches this activity instance, including one
        // kept by the view model across a recreation.
        surveyViewModel?.shouldRecreateAdapter = true
        // Questions are fetched only outside search and filter modes; after a recreation during
        // search or filter, the view model's current list is kept rather than replaced by a fresh
        // fetch.
        if (surveyViewModel == null) OLog.e(TAG, "View model not set!")
        else if (surveyViewModel?.isSearching != true && surveyViewModel?.isFilteringNew != true) {
            showProgressBar()
            surveyViewModel?.getQuestionsNew(FetchQuestionsScreen.SURVEY_SCREEN)
        }

    }

    /**
     * Keeps the list position and, for DRAFT or NEW surveys only, caches the focused answer and
     * saves all answers with ON_PAUSE; surveys with any other status are not saved here.
     */
    override fun onPause() {
        super.onPause()
        recyclerState = findViewById<RecyclerView>(R.id.recycler_view_form_question).layoutManager?.onSaveInstanceState()
        val currentSurveyNew = surveyViewModel?.currentSurveyNew
        if (setOf(SurveyStatus.DRAFT, SurveyStatus.NEW).contains(currentSurveyNew?.status)) {
            addFocusedQuestionOnCached()
            questionAdapterPagedNew?.saveAnswers(SaveSurveyCase.ON_PAUSE)
        }
    }

    /**
     * Called only for configuration changes the activity is declared to handle itself; other
     * changes recreate the activity. List state is captured the same way as in onPause.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        recyclerState = findViewById<RecyclerView>(R.id.recycler_view_form_question).layoutManager?.onSaveInstanceState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home-up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.menu_discard_answers -> {
                showDiscardDialog()
                true
            }

            // Filter hides the keyboard, collapses an open search, switches the view model from
            // searching to filtering, opens the drawer if it has been built, and then caches and
            // saves answers with OPEN_FILTER.
            R.id.menu_survey_filter -> {
                currentFocus?.let { hideSoftInput(it) }
                if (surveyViewModel?.isSearching == true) {
                    menu?.findItem(R.id.search)?.collapseActionView()
                }
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.FILTER)
                surveyViewModel?.isFilteringNew = true
                surveyViewModel?.isSearching = false
                filterDrawerManager?.open()
                addFocusedQuestionOnCached()
                questionAdapterPagedNew?.saveAnswers(SaveSurveyCase.OPEN_FILTER)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any result other than RESULT_OK is ignored, so cancelled camera, gallery, preview, barcode
     * or progress screens change nothing. The request code is mapped to an ActivityAction to
     * choose the branch.
     */
    @SuppressLint("MissingPermission")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (ActivityAction(requestCode)) {
            ActivityAction.PROGRESS -> onProgressResult(data)
            ActivityAction.UNDEFINED -> OLog.e(TAG, "Not a expected result code: $resultCode")
            // Camera: the capture was written to the view model's externalPhotoPath. When that
            // file exists, it is decoded, stored at the current question's image path and that
            // path becomes the answer; the capture file is then deleted. Any exception shows a
            // non-cancelable dialog whose OK starts a new photo capture.
            ActivityAction.ACTION_CAMERA -> {
                val question = surveyViewModel?.currentQuestionView?.questionNew
                OLog.d(TAG, "question in add photo: $question")
                try {
                    val externalPhoto = surveyViewModel?.externalPhotoPath ?: ""
                    val identPicture = File(externalPhoto)
                    if (identPicture.exists()) {
                        val pictureUri = ImageUtils.getUriFromFile(this, identPicture)
                        val capturedImage: Bitmap = getBitmap(pictureUri)
                        val imagePath = surveyViewModel?.imagePath(surveyViewModel?.currentQuestionView?.questionNew)
                        surveyViewModel?.currentQuestionView?.questionNew?.answer = imagePath
                        ImageUtils.storeImage(pictureUri, capturedImage, imagePath)
                    }
                    identPicture.delete()
                    // Collapsing search triggers the collapse listener, which clears isSearching
                    // before the adapter is resubmitted.
                    if (surveyViewModel?.isSearching == true) {
                        menu?.findItem(R.id.search)?.collapseActionView()
                    }
                    updateAdapter()
                } catch (e: Exception) {
                    OLog.e(TAG, "Photo corrupted.")
                    val baseDialog = BaseDialog(this)
                    baseDialog.setTitle(R.string.corrupt_photo_dialog_title)
                    baseDialog.setDescription(R.string.corrupt_photo_dialog_message)
                    baseDialog.setPositiveButton(R.string.ok_label) {
                        val questionViewModel = surveyViewModel
                        if (questionViewModel != null) {
                            ImageItemViewNew(this, questionViewModel).addPhoto()
                        }
                        baseDialog.dismiss()
                    }
                    baseDialog.setNegativeButton(R.string.cancel_label)
                    baseDialog.setCancelable(false)
                    baseDialog.showDialog()
                }
            }

            // Gallery: the picked URI is kept for the preview step and decoded at once, which also
            // checks that it is readable. With cropping enabled the preview screen opens and
            // storing waits for ACTION_PREVIEW_IMAGE; otherwise the decoded bitmap is stored at
            // the question's image path. A null URI does nothing; a decode failure offers to pick
            // again.
            ActivityAction.ACTION_GALLERY -> {
                OLog.d(TAG, "ACTION_GALLERY")
                val imageUri = data?.data
                if (imageUri != null) {
                    uriFromGallery = imageUri
                    try {
                        val pastedImage: Bitmap = getBitmap(imageUri)
                        val canCropImage: Boolean = MainApp.enableCropImage()
                        if (canCropImage) {
                            startPreviewPicture(imageUri)
                        } else {
                            val imagePath = surveyViewModel?.imagePath(surveyViewModel?.currentQuestionView?.questionNew)
                            ImageUtils.storeImage(imageUri, pastedImage, imagePath)
                            if (surveyViewModel?.isSearching == true) {
                                menu?.findItem(R.id.search)?.collapseActionView()
                            }
                            updateAdapter()
                        }
                    } catch (e: Exception) {
                        OLog.e(TAG, "Corrupt image selected.")
                        val baseDialog = BaseDialog(this)
                        baseDialog.setTitle(R.string.corrupt_image_dialog_title)
                        baseDialog.setDescription(R.string.corrupt_image_dialog_message)
                        baseDialog.setPositiveButton(R.string.ok_label) {
                            val questionViewModel = surveyViewModel
                            if (questionViewModel != null) {
                                ImageItemViewNew(this, questionViewModel).addImage()
                            }
                            baseDialog.dismiss()
                        }
                        baseDialog.setNegativeButton(R.string.cancel_label)
                        baseDialog.setCancelable(false)
                        baseDialog.showDialog()
                    }
                }
            }

            // The preview returns the edited bitmap as a parcelable extra, stored together with
            // the gallery URI kept earlier. Without a bitmap nothing is stored, but the list is
            // still resubmitted.
            ActivityAction.ACTION_PREVIEW_IMAGE -> {
                OLog.d(TAG, "ACTION_PREVIEW_IMAGE")
                val current = data?.getParcelableExtra(EXTRA_CURRENT_QUESTION_BITMAP) as Bitmap?
                current?.let {
                    val imagePath = surveyViewModel?.imagePath(surveyViewModel?.currentQuestionView?.questionNew)
                    ImageUtils.storeImage(uriFromGallery, it, imagePath)
                }
                if (surveyViewModel?.isSearching == true) {
                    menu?.findItem(R.id.search)?.collapseActionView()
                }
                updateAdapter()
            }

            // Barcode: the scanned value is put in barcodeAnswers under the key (question id,
            // theme id) and set as the current question's answer. getLong gives 0 when the id
            // extra is missing; a theme id that is absent or not numeric becomes null, for example
            // "12" gives 12 and "abc" gives null.
            ActivityAction.ACTION_SCAN_BARCODE -> {
                if (data != null) {
                    val extras = data.extras
                    if (extras != null) {
                        val barcode =
                            extras.getString("extra_barcode")
                        val questionId =
                            extras.getLong("extra_question_id")
                        val themeId = extras.getString("extra_question_theme_id")?.toLongOrNull()
                        OLog.d(TAG, barcode.toString())
                        surveyViewModel?.barcodeAnswers?.put(Pair(questionId, themeId), barcode)
                        surveyViewModel?.currentQuestionView?.questionNew?.answer = barcode
                        if (surveyViewModel?.isSearching == true) {
                            menu?.findItem(R.id.search)?.collapseActionView()
                        }
                        // Visible rows are rebound at once; updateAdapter below then resubmits the
                        // paged data as well.
                        if (questionAdapterPagedNew != null)
                            questionAdapterPagedNew?.notifyDataSetChanged()
                        else OLog.e(TAG, "Question adapter not set!")
                    }
                }
                updateAdapter()
            }

            else -> OLog.e(TAG, "Not a expected result code: $resultCode")
        }
    }

    /**
     * Rebinds the rows when the screen returns, so changes made while it was paused are shown.
     */
    override fun onResume() {
        super.onResume()
        questionAdapterPagedNew?.notifyDataSetChanged()
    }

    /**
     * Each granted request restarts the action that asked for it: the barcode request opens the
     * scanner for the current question, the image request starts photo capture. Branches are tried
     * in order, so the camera warning is reached only when neither granted branch matched and
     * CAMERA is now in never-ask-again state.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val isPermissionsGranted = grantResults.all {
            it == PackageManager.PERMISSION_GRANTED
        }
        val deniedPermissions = permissions.filter {
            PermissionManager.isNeverAskAgainChecked(this, it)
        }.toSet()
        when {
            requestCode == ActivityAction.BARCODE_REQUEST_PERMISSION.value && isPermissionsGranted -> {
                OLog.d(TAG, "Camera permission has now been granted.")
                surveyViewModel?.currentQuestionView?.questionNew?.let { questionNew ->
                    val themeId = questionNew.remoteThemeId?.toString()
                    surveyViewModel?.let {
                        BarcodeItemViewNew(this, it).startBarcodeActivity(
                            questionNew.id,
                            themeId
                        )
                    }
                }
            }

            requestCode == ActivityAction.IMAGE_REQUEST_PERMISSION.value && isPermissionsGranted -> {
                OLog.d("SurveyActivity", "Storage and Camera permission have now been granted.")
                surveyViewModel?.let { ImageItemViewNew(this, it).addPhoto() }
            }

            deniedPermissions.contains(Manifest.permission.CAMERA) -> {
                PermissionManager.showCameraWarning(this)
            }
        }
    }

    /**
     * Looks up the input method service on each call rather than using the field; when the cast
     * fails nothing happens.
     */
    private fun hideSoftInput(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Only CLICK_ON_SEND continues: it records that sending was attempted and starts send
     * validation, whose result returns through surveySendCase. Every other case is only logged.
     */
    private fun handleSavedSurvey(saveSurveyCase: SaveSurveyCase) {
        when (saveSurveyCase) {
            SaveSurveyCase.ON_RECYCLE -> OLog.d(TAG, "Saved questions after recycle")
            SaveSurveyCase.CLICK_ON_SEND -> {
                OLog.d(TAG, "Saved questions after click on send")
                surveyViewModel?.triedToSend = true
                surveyViewModel?.validateSendSurveyNew()
            }

            SaveSurveyCase.ON_PAUSE -> OLog.d(TAG, "Saved questions after on pause")
            SaveSurveyCase.OPEN_FILTER -> OLog.d(
                TAG,
                "Saved questions before open filter drawer manager"
            )

            SaveSurveyCase.SEARCH -> OLog.d(TAG, "Saved questions before search")
            else -> Unit
        }
    }

    /**
     * Opens the image preview for a gallery URI, passed as a string; the result returns with
     * ACTION_PREVIEW_IMAGE's value as request code.
     */
    private fun startPreviewPicture(imageUri: Uri) {
        val intent = Intent()
        intent.setClass(this, ImagePreviewActivity::class.java)
        intent.putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.FormQuestions.name)
        intent.putExtra(EXTRA_IMAGE_URI, imageUri.toString())
        intent.putExtra(EXTRA_IMAGE_SOURCE, SOURCE_GALLERY)
        startActivityForResult(intent, ActivityAction.ACTION_PREVIEW_IMAGE.value)
    }

    /**
     * All optional items start hidden through setMenuItems(false); they are shown later when a NEW
     * survey becomes a draft or the form validates as FORM_OK on the current day.
     */
    override fun onCreateOptionsMenu(createdMenu: Menu): Boolean {
        super.onCreateOptionsMenu(createdMenu)
        menuInflater.inflate(R.menu.survey_options, createdMenu)
        this.menu = createdMenu
        setMenuItems(false)

        // Expanding search clears any previous query, resets the filter drawer, switches the view
        // model from filtering to searching and runs an empty theme search; typed queries go to
        // the listener closure set below. On the first expansion searchView is still null, so the
        // query reset applies only on later ones.
        menu?.findItem(R.id.search)?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                searchView?.setQuery("", true)
                filterDrawerManager?.reset()
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.SEARCH)

                searchView = createdMenu.findItem(R.id.search).actionView as SearchView
                searchView?.queryHint = getString(
                    R.string.survey_search_pattern,
                    getString(R.string.survey_themes_label)
                )
                surveyViewModel?.isFilteringNew = false
                surveyViewModel?.isSearching = true
                searchByThemePaged("")
                searchView?.setOnQueryTextListener(SurveyActivityNewOnCreateOptionsMenuOnMenuItemActionExpandClosure(this@SurveyActivityNew))
                return true
            }

            // Clears the query (submitting it while the query listener is still attached), drops
            // focus, then detaches the listener and leaves search mode; returning true lets the
            // item collapse.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchView?.setQuery("", true)
                searchView?.clearFocus()
                searchView?.setOnQueryTextListener(null)
                surveyViewModel?.isSearching = false
                return true
            }
        })
        return true
    }

    /**
     * Search and filter are shown only for PRODUCT or BRAND forms when showMenu is true and the
     * matching app switch is on; discard follows showMenu and save is always hidden. For example,
     * a BRAND form with search on and filter off shows search and discard only.
     */
    private fun setMenuItems(showMenu: Boolean = true) {
        val namedTheme = NAMED_THEMES.contains(surveyViewModel?.currentFormNew?.theme) && showMenu

        menu?.findItem(R.id.search)?.isVisible = namedTheme && MainApp.enableSearch()
        menu?.findItem(R.id.menu_survey_filter)?.isVisible = namedTheme && MainApp.enableFilter()
        menu?.findItem(R.id.menu_discard_answers)?.isVisible = showMenu
        menu?.findItem(R.id.menu_save_survey)?.isVisible = false
    }

    /**
     * Applies the outcome of form validation. After the case-specific step, the progress bar is
     * hidden for every case except FORM_OK, which keeps it until pages load, and any survey that
     * is not DRAFT or NEW gets the restricted mode.
     */
    private fun showSurveyValidationFeedback(showSurveyCase: ShowSurveyCase) {
        val form = surveyViewModel?.formNew?.value
        when (showSurveyCase) {
            // The view model takes the newly loaded form; a DRAFT or NEW survey gets the dialog
            // that discards drafts and closes the screen, while any other survey only takes the
            // new title.
            ShowSurveyCase.FORM_VERSION_MISMATCHED -> {
                surveyViewModel?.currentFormNew = form
                val currentSurveyNew = surveyViewModel?.currentSurveyNew
                if (currentSurveyNew != null && setOf(SurveyStatus.DRAFT, SurveyStatus.NEW).contains(currentSurveyNew.status)) {
                    showMismatchVersionDialog(form?.id)
                }
                setTitle(form?.title)
            }

            ShowSurveyCase.FORM_THEME_INCONSISTENT -> showInconsistentFormDialog()

            ShowSurveyCase.FORM_WITH_NO_ACTIVE_QUESTIONS -> showNoActiveQuestionsDialog()

            // No questions could be shown: the list is hidden and the empty image, text and
            // background appear.
            ShowSurveyCase.UNABLE_TO_GET_SURVEY_QUESTIONS, ShowSurveyCase.UNDEFINED -> {
                findViewById<RecyclerView>(R.id.recycler_view_form_question)?.visibility = GONE
                findViewById<ImageView>(R.id.empty_forms).visibility = VISIBLE
                findViewById<TextView>(R.id.text_view_empty).visibility = VISIBLE
                findViewById<ConstraintLayout>(R.id.survey_layout)
                    .background = colorBackgroundEmpty
            }

            // Send and the menu are enabled only when the form's date is today; any other day
            // restricts the form, and a null date changes neither. Then the filter drawer is built
            // once, and paged questions are requested.
            ShowSurveyCase.FORM_OK -> {
                val date = form?.date
                date?.let {
                    if (DateUtils.isCurrentDay(it)) {
                        findViewById<FloatingActionButton>(R.id.btn_send).visibility = VISIBLE
                        setMenuItems()
                    } else {
                        restrictActions()
                    }
                }
                // Verify if the filterDrawerManager has already been constructed
                if (filterDrawerManager == null) {
                    // Verify if the localSurveyViewModel and drawerLayout have already been created
                    surveyViewModel?.let { localSurveyViewModel ->
                        drawerLayout?.let { drawer ->
                            // Create a list for the themes from the form retrieved
                            val themes: MutableList<Pair<String, Long>> = ArrayList()
                            // Themes lacking a name or a remote id are skipped; for example, items
                            // (A, 3) and (null, 4) give only (A, 3).
                            localSurveyViewModel.formNew.value?.themeItems?.forEach { themeItem ->
                                val name = themeItem.name
                                val remoteId = themeItem.remoteId
                                if (name != null && remoteId != null) {
                                    themes.add(Pair(name, remoteId))
                                }
                            }
                            // Instantiate the FilterDrawerManager with the parameters initialized
                            filterDrawerManager = FilterDrawerManager(drawer, this@SurveyActivityNew, localSurveyViewModel, themes)
                        }
                    }
                }
                surveyViewModel?.getPagedQuestions()
            }
            ShowSurveyCase.FORM_NOT_PAGEABLE -> showNotPageableDialog()

            else -> {}
        }
        // FORM_OK keeps the progress bar; it is hidden by the paging flow instead.
        if (showSurveyCase != ShowSurveyCase.FORM_OK) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = GONE
        }
        val currentSurveyNew = surveyViewModel?.currentSurveyNew
        // Surveys not in DRAFT or NEW status become read-only regardless of the case above.
        if (!setOf(SurveyStatus.DRAFT, SurveyStatus.NEW).contains(currentSurveyNew?.status)) {
            restrictActions()
        }
    }

    /**
     * Non-cancelable, so the user must accept: OK discards the drafts of this form, returns
     * RESULT_OK with the mismatch marker in extra_survey_result and closes the screen.
     */
    private fun showMismatchVersionDialog(formId: Long?) {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.form_new_version_title)
        baseDialog.setDescription(R.string.form_new_version_description)
        baseDialog.setPositiveButton(R.string.ok_label) {
            surveyViewModel?.discardDraftsByFormIdNew(formId)
            baseDialog.dialog.dismiss()
            val returnIntent = Intent()
            returnIntent.putExtra("extra_survey_result", FORM_VERSION_MISMATCH)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
        baseDialog.setCancelable(false)
        baseDialog.showDialog()
    }

    /**
     * Read-only mode: hides send and every optional menu item, and lets the view model restrict
     * the form.
     */
    private fun restrictActions() {
        findViewById<FloatingActionButton>(R.id.btn_send).visibility = GONE
        setMenuItems(false)
        surveyViewModel?.restrictForm()
    }

    /**
     * Non-cancelable dialog that closes the screen on OK, used when the form's theme data is
     * inconsistent.
     */
    private fun showInconsistentFormDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.form_inconsistent_error_title)
        baseDialog.setDescription(R.string.form_inconsistent_error_description)
        baseDialog.setPositiveButton(R.string.ok_label) {
            baseDialog.dialog.dismiss()
            finish()
        }
        baseDialog.setCancelable(false)
        baseDialog.showDialog()
        return baseDialog
    }

    /**
     * Same shape as the inconsistent-form dialog, used when the form has no active questions.
     */
    private fun showNoActiveQuestionsDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.dialog_no_active_questions_title)
        baseDialog.setDescription(R.string.dialog_no_active_questions_description)
        baseDialog.setPositiveButton(R.string.ok_label) {
            baseDialog.dialog.dismiss()
            finish()
        }
        baseDialog.setCancelable(false)
        baseDialog.showDialog()
        return baseDialog
    }

    /**
     * The sync indicator shown on send has its visibility derived from whether the case is OK.
     * Each failure case logs and opens a dialog; OK hands over to the progress screen.
     */
    private fun sendSurveyValidationFeedback(surveySendCase: SurveySendCase) {
        findViewById<View>(R.id.sync_problem).visibility = (surveySendCase == SurveySendCase.OK).toVisibility()
        when (surveySendCase) {
            SurveySendCase.ANSWER_OUT_OF_RANGE -> {
                OLog.d(TAG, "Some answer is out of range")
                showOutRangeDialog()
            }

            SurveySendCase.INCOMPLETE -> {
                OLog.d(TAG, "Some answer is incomplete")
                showIncompleteSurveyDialog()
            }

            SurveySendCase.INVALID_IMEI -> {
                OLog.d(TAG, "Some question is with IMEI invalid")
                showInvalidImeiAnswerDialog()
            }

            SurveySendCase.INVALID_NUMBER -> {
                OLog.d(TAG, "Some answer is invalid")
                showInvalidNumberAnswerDialog()
            }

            SurveySendCase.EMPTY -> {
                OLog.d(TAG, "All answers are empty")
                showAllAnswersEmptyDialog()
            }

            SurveySendCase.UNDEFINED -> {
                OLog.d(TAG, "Unknown error trying to send survey")
                showUnknownErrorDialog()
            }

            SurveySendCase.OK -> {
                OLog.d(TAG, "Ok, we are sending survey")
                showSurveyProgressActivity()
            }

            else -> {}
        }
    }

    /**
     * Parses three optional JSON extras: form and survey go into the view model, the task into
     * currentTask. A missing or unparsable extra is only logged and leaves the previous value in
     * place; a missing survey means one is later taken from the form's last survey.
     */
    private fun loadData(extras: Bundle) {
        // Verificar se o formulário foi passado como extra
        extras.getString("extra_form_value")?.let { formJson ->
            try {
                surveyViewModel?.currentFormNew = gson.fromJson(formJson, FormNew::class.java) as FormNew
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current form from $formJson\nError:$e")
            }
        } ?: run {
            OLog.e(TAG, "No form initialized.")
        }

        // Verificar se há um survey answer passado como extra
        extras.getString("extra_survey_answers_value")?.let { surveyAnswersJson ->
            try {
                surveyViewModel?.currentSurveyNew = gson.fromJson(surveyAnswersJson, SurveyNew::class.java) as SurveyNew
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current survey from $surveyAnswersJson\nError: $e")
            }
        } ?: run {
            OLog.d(TAG, "No survey yet, it's a new one")
        }

        // Verificar se a tarefa foi passada como extra
        extras.getString("extra_task_value")?.let { taskJson ->
            try {
                currentTask = gson.fromJson(taskJson, Task::class.java) as Task
            } catch (e: Exception) {
                OLog.e(TAG, "Could not parse current form from $taskJson\nError:$e")
            }
        } ?: run {
            OLog.e(TAG, "No form initialized.")
        }
    }

    /**
     * Empties the survey's question list before serializing it, which also changes the survey
     * object held by the view model. The task goes along as JSON too.
     */
    private fun showSurveyProgressActivity() {
        val progressActivityIntent = Intent(this, SurveyProgressActivityNew::class.java)

        // Obter o current survey answer da ViewModel e adicionar ao Intent
        surveyViewModel?.currentSurveyNew?.let {
            it.questions = emptyList()
            progressActivityIntent.putExtra("extra_survey_answers_value", gson.toJson(it))
        }

        // Adicionar a tarefa atual
        progressActivityIntent.putExtra("extra_task_value", Gson().toJson(currentTask))

        // Iniciar a Activity para resultado
        startActivityForResult(progressActivityIntent, ActivityAction.PROGRESS.ordinal)
    }

    /**
     * Passes the progress screen's extra_survey_result back to the caller with the current form as
     * JSON, or an empty FormNew when there is none, then closes; a missing result is logged but
     * the screen still finishes with RESULT_OK.
     */
    private fun onProgressResult(data: Intent?) {
        // Resultado a ser retornado para a Activity anterior
        val returnIntent = Intent()

        // Extrair a informação do resultado do survey, se presente
        val surveyResult = data?.extras?.getString("extra_survey_result")
        if (surveyResult != null) {
            returnIntent.putExtra("extra_survey_result", surveyResult)
        } else {
            OLog.e(TAG, "No feedback received sending survey")
        }

        // Adicionar o FormNew convertido para JSON, substituindo null por um FormNew vazio
        val formJson = gson.toJson(surveyViewModel?.currentFormNew ?: FormNew())
        returnIntent.putExtra("extra_form_value", formJson)

        // Definir o resultado da Activity e finalizar
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The send-validation failure dialogs share this shape: title, description, OK, and a dismiss
     * listener that resubmits the paged data so rows are rebound after the attempt, when
     * triedToSend is already true.
     */
    private fun showOutRangeDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.dialog_invalid_answers_title)
        baseDialog.setDescription(R.string.dialog_invalid_answers_description)
        baseDialog.setOnDismissListener {
            updateAdapter()
        }
        baseDialog.setPositiveButton(R.string.ok_label)
        baseDialog.showDialog()
        return baseDialog
    }

    private fun showIncompleteSurveyDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.incomplete_survey_label)
        baseDialog.setDescription(R.string.incomplete_survey_description)
        baseDialog.setOnDismissListener {
            updateAdapter()
        }
        baseDialog.setPositiveButton(R.string.ok_label)
        baseDialog.showDialog()
        return baseDialog
    }

    private fun showInvalidImeiAnswerDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.survey_error_imei_size_label)
        baseDialog.setDescription(R.string.survey_error_imei_size_description)
        baseDialog.setOnDismissListener {
            updateAdapter()
        }
        baseDialog.setPositiveButton(R.string.ok_label)
        baseDialog.showDialog()
        return baseDialog
    }

    /**
     * Uses the same title and description as the out-of-range dialog.
     */
    private fun showInvalidNumberAnswerDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.dialog_invalid_answers_title)
        baseDialog.setDescription(R.string.dialog_invalid_answers_description)
        baseDialog.setOnDismissListener {
            updateAdapter()
        }
        baseDialog.setPositiveButton(R.string.ok_label)
        baseDialog.showDialog()
        return baseDialog
    }

    private fun showAllAnswersEmptyDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.empty_survey_label)
        baseDialog.setDescription(R.string.empty_survey_description)
        baseDialog.setOnDismissListener {
            updateAdapter()
        }
        baseDialog.setPositiveButton(R.string.ok_label)
        baseDialog.showDialog()
        return baseDialog
    }

    private fun showUnknownErrorDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setTitle(R.string.error_generic)
        baseDialog.setDescription(R.string.error_undefined)
        baseDialog.setOnDismissListener {
            updateAdapter()
        }
        baseDialog.setPositiveButton(R.string.ok_label)
        baseDialog.showDialog()
        return baseDialog
    }

    /**
     * Discard deletes the survey through the view model and closes the screen; cancel only
     * dismisses the dialog.
     */
    private fun showDiscardDialog(): BaseDialog {
        val baseDialog = BaseDialog(this)
        baseDialog.setDescription(R.string.erase_dialog_description)
        baseDialog.setPositiveButton(R.string.discard_label) {
            surveyViewModel?.discardSurvey()
            baseDialog.dialog.dismiss()
            finish()
        }
        baseDialog.setNegativeButton(R.string.cancel_label) {
            baseDialog.dialog.dismiss()
        }
        baseDialog.showDialog()
        return baseDialog
    }

    /**
     * Caches and saves answers with SEARCH before the view model runs the search, so answers in
     * the current list are saved first.
     */
    internal fun searchByThemePaged(query: String) {
        addFocusedQuestionOnCached()
        questionAdapterPagedNew?.saveAnswers(SaveSurveyCase.SEARCH)
        surveyViewModel?.searchByThemePaged(query)
    }

    /**
     * Cancels any running submit job and starts a new one. The lifecycle overload of submitData
     * returns without suspending, so the load-state listener closure is registered right after
     * submission; exceptions from the submission are only logged.
     */
    private fun updateAdapter() {
        questionsJob?.cancel()
        questionsJob = lifecycleScope.launch {
            // Verificar se a ViewModel não é nula para evitar NullPointerException
            surveyViewModel?.let { viewModel ->
                try {
                    // Enviar dados paginados para o questionAdapterPagedNew
                    viewModel.currentQuestionsPaged?.let { pagingData ->
                        questionAdapterPagedNew?.submitData(lifecycle, pagingData)
                    }
                } catch (e: Exception) {
                    OLog.e(TAG, e.toString())
                }
            }
            // Adicionar um listener de estado de carregamento ao adapter
            questionAdapterPagedNew?.addLoadStateListener(
                SurveyActivityNewUpdateAdapterClosure(this@SurveyActivityNew)
            )
        }
    }

    /**
     * Uses ImageDecoder from Android P and the older MediaStore call below it; both read through
     * the content resolver and throw on missing or unreadable content, which the callers turn into
     * the corrupt image dialogs.
     */
    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    private fun getBitmap(uri: Uri): Bitmap {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else {
            MediaStore.Images.Media.getBitmap(contentResolver, uri)
        }
    }

    /**
     * Passes the conditional-question change to the adapter; without an adapter it is only logged.
     */
    private fun showConditionalQuestion(
        id: Long?,
        optionId: Long?,
        isConditional: Boolean
    ) {
        if (questionAdapterPagedNew != null) {
            questionAdapterPagedNew!!.updateConditionalQuestionsChanged(
                id, optionId, isConditional
            )
        } else {
            OLog.e(TAG, "Question adapter not set!")
        }
    }

    /**
     * Explains that the survey cannot be paged, inserting the configured page size as an integer,
     * and closes the screen however the dialog is dismissed.
     */
    private fun showNotPageableDialog() {
        val pageSize = MainApp.getQuestionPageSize()
        val surveyPageableDialog = BaseDialog(this)
        surveyPageableDialog.setTitle(R.string.dialog_survey_not_pageable_title)
        surveyPageableDialog.setDescription(getString(R.string.dialog_survey_not_pageable_description, pageSize.toInt()))
        surveyPageableDialog.setOnDismissListener { finish() }
        surveyPageableDialog.setPositiveButton(R.string.ok_label)
        surveyPageableDialog.showDialog()
    }

    /**
     * When scrolling stops during an automatic move, it searches for the next question if no row
     * holds focus or the first visible row is the one just left; otherwise it scrolls another
     * SCROLL_Y (500 pixels) down if possible, and at the bottom of the list makes one last search.
     */
    private fun setupScrollListener() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_form_question)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isStartScrollAutomatic == true) {
                    if (isCurrentQuestionFullyScrolled() || linearLayoutManager?.findFirstVisibleItemPosition() == currentQuestionPosition) {
                        searchNextFocusQuestion()
                    } else if (recyclerView.canScrollVertically(1)) {
                        recyclerView.smoothScrollBy(0, SCROLL_Y, LinearInterpolator())
                    } else {
                        searchNextFocusQuestion()
                    }
                }
            }
        })
    }

    /**
     * Scans from the first visible to the last fully visible position for a visible question row
     * that lacks focus, comes after the row left (or any row when nothing is focused) and shows an
     * answer field. For example, with row 3 left and row 4 focused, only rows 5 and later qualify.
     * The first match ends the automatic move; with none, the list scrolls 500 pixels and the
     * scroll listener calls back here.
     */
    private fun searchNextFocusQuestion() {
        linearLayoutManager?.let { layoutManager ->
            val firstPosition = layoutManager.findFirstVisibleItemPosition()
            val lastPosition = layoutManager.findLastCompletelyVisibleItemPosition()
            for (position in firstPosition..lastPosition) {
                val viewHolder = findViewById<RecyclerView>(R.id.recycler_view_form_question).findViewHolderForAdapterPosition(position)
                val currentQuestion = viewHolder?.itemView
                // Verifica se a view é um QuestionView e está visível
                if (currentQuestion is QuestionItemViewNew && currentQuestion.getVisibility() == VISIBLE) {
                    // Só é candidata se nenhuma questão tem foco ou se vem depois da questão atual
                    val hasFocus =
                        isCurrentQuestionFullyScrolled() || position > currentQuestionPosition
                    // Verificar se a view tem foco ou não
                    if (!currentQuestion.hasFocus() && hasFocus) {
                        // Verificar se a view possui um campo de resposta visível
                        val editTextAnswer =
                            currentQuestion.findViewById<TextInputEditText>(R.id.edit_text_answer)
                        if (editTextAnswer != null && editTextAnswer.getVisibility() == VISIBLE) {
                            // Date and time rows get a click on their answer field after the list
                            // drops focus; other rows get focus and the keyboard.
                            if (currentQuestion is DateItemViewNew || currentQuestion is TimeItemViewNew) {
                                findViewById<RecyclerView>(R.id.recycler_view_form_question).clearFocus()
                                editTextAnswer.performClick()
                            } else {
                                setQuestionFocus(currentQuestion)
                            }
                            isStartScrollAutomatic = false
                            break
                        }
                    }
                }
            }
            // Se nenhuma questão recebeu o foco, continua rolando
            if (isStartScrollAutomatic == true) {
                findViewById<RecyclerView>(R.id.recycler_view_form_question).smoothScrollBy(0, SCROLL_Y, LinearInterpolator())
            }
        }
    }


    /**
     * True when no row of the question list holds focus.
     */
    private fun isCurrentQuestionFullyScrolled(): Boolean {
        return findViewById<RecyclerView>(R.id.recycler_view_form_question).focusedChild == null
    }

    /**
     * Pushes the text in the focused row into the view model's cache; when no row has focus,
     * nothing is cached.
     */
    private fun addFocusedQuestionOnCached() {
        val currentFocusQuestion = findViewById<RecyclerView>(R.id.recycler_view_form_question).focusedChild as QuestionItemViewNew?
        if (currentFocusQuestion != null) {
            val questionView = currentFocusQuestion.currentQuestionView
            val newQuestionString = currentFocusQuestion.getStringAnswer()
            surveyViewModel?.addQuestionOnCached(questionView, newQuestionString)
        }
    }

    /**
     * Gives the row focus, then asks for the keyboard on its answer field.
     */
    private fun setQuestionFocus(currentFocusQuestion: View) {
        currentFocusQuestion.requestFocus()
        // Exibir teclado virtual para a questão focada
        inputMethodManager?.showSoftInput(currentFocusQuestion.findViewById<TextInputEditText>(R.id.edit_text_answer), 0)
    }

    /**
     * Returns RecyclerView.NO_POSITION (-1) when the view is not a child of the list.
     */
    private fun getQuestionPosition(currentQuestion: View): Int {
        return findViewById<RecyclerView>(R.id.recycler_view_form_question).getChildAdapterPosition(currentQuestion)
    }

    /**
     * False for a null question or when no adapter exists; otherwise the adapter decides.
     */
    fun hasNextTextQuestion(questionPagedView: QuestionPagedView?): Boolean {
        return if (questionPagedView == null) false else questionAdapterPagedNew?.hasNextQuestionPosition(questionPagedView) ?: return false
    }

    /**
     * Moves on from the given row: records its position, hides the keyboard, turns on the
     * automatic move and searches the visible rows at once.
     */
    fun startNextTextQuestionFocus(questionItemViewNew: QuestionItemViewNew) {
        currentQuestionPosition = getQuestionPosition(questionItemViewNew)
        // Esconder o teclado antes de procurar a próxima questão
        inputMethodManager?.hideSoftInputFromWindow(questionItemViewNew.getWindowToken(), 0)
        isStartScrollAutomatic = true
        searchNextFocusQuestion()
    }

    /**
     * Shows the progress bar in place of the question list until questions arrive.
     */
    fun showProgressBar() {
        findViewById<RecyclerView>(R.id.recycler_view_form_question).visibility = GONE
        findViewById<ProgressBar>(R.id.progress_bar)?.visibility = VISIBLE
    }

    companion object {
        private const val TAG = "SurveyActivityNew"
        /**
         * Marker returned in extra_survey_result when the user accepts the new form version.
         */
        private const val FORM_VERSION_MISMATCH = "formVersionMismatch"
        /**
         * Vertical distance in pixels for each automatic scroll step.
         */
        private const val SCROLL_Y = 500
        /**
         * Only forms with these themes show search and filter.
         */
        private val NAMED_THEMES: Set<FormTheme> = setOf(FormTheme.PRODUCT, FormTheme.BRAND)
        private const val SOURCE_GALLERY = "GALLERY"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_CURRENT_QUESTION_BITMAP = "EXTRA_CURRENT_BITMAP"
    }
}
