/*
 * Renders a form question whose answer is an IMEI or barcode, typed by hand or scanned, on top of
 * the shared QuestionItemView. bind sets the length limit, counter, input type and enabled state
 * from the question type and surveyViewModel.isRestricted, then fills the field from a pending
 * scan result in surveyViewModel.barcodeAnswers or else from bindAnswers, and ends by showing any
 * error. Tapping the scan controls stores the current question and position in the view model,
 * then either starts ScanBarcodeActivity for a result or asks for camera permission. The context
 * must be an Activity, because both of those calls cast it.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.onTextChanged
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.util.toVisibility
import java.util.Calendar

class BarcodeItemView(context: Context, surveyViewModel: SurveyViewModel) : QuestionItemView(context, surveyViewModel) {
    companion object {
        const val TAG = "BarcodeItemView"

        /**
         * Also the default limit, so a question type other than IMEI or BARCODE still gets 15
         * characters.
         */
        const val IMEI_MAX_LENGTH = 15
        const val BARCODE_MAX_LENGTH = 128

        /**
         * Request codes passed with the scan launch and the permission request, so their results
         * come back tagged with them.
         */
        private const val ACTION_SCAN_BARCODE = 1003
        private const val BARCODE_REQUEST_PERMISSION = 1009
    }

    init {
        // Inflating with this view as root returns this view, so the layout params below size the
        // whole row to the list's width.
        val view = LayoutInflater.from(context).inflate(R.layout.item_question_text, this)
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)

        // The timestamp is only logged.
        val currentTimestamp = Calendar.getInstance().timeInMillis
        OLog.d(TAG, "Current timestamp is $currentTimestamp")

        //BarcodeView
        val onBarcodeClickListener = View.OnClickListener { view ->
            val requiredPermission = listOf(
                Manifest.permission.CAMERA,
            ).filter {
                // Keeps only permissions not yet granted, so an empty list means the camera can be
                // used now.
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            // Stored before either branch, so the view model names this question whether the scan
            // starts at once or after the permission prompt.
            surveyViewModel.currentQuestion = currentQuestion
            surveyViewModel.currentQuestionPosition = position

            if (requiredPermission.isEmpty()) {
                // If there is no current question, nothing is launched.
                surveyViewModel.currentQuestion?.let {
                    startBarcodeActivity(
                        it.id,
                        it.theme?.id?.toString()
                    )
                }
            } else {
                requestCameraPermission(requiredPermission)
            }
        }

        findViewById<Group>(R.id.barcode)?.let { barcodeView ->
            val showScanButton = MainApp.showScanButton()

            barcodeView.visibility = showScanButton.toVisibility()
            barcodeView.setOnAllClickListener(onBarcodeClickListener)
        }

        // The chosen limit feeds the counter, the length filter and the IMEI colour check below.
        var charCounterMax = IMEI_MAX_LENGTH
        when (questions[position].type) {
            FormQuestionType.IMEI -> {
                findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = true
                findViewById<TextInputEditText>(R.id.edit_text_answer).inputType =
                    InputType.TYPE_CLASS_NUMBER
                charCounterMax = IMEI_MAX_LENGTH
                findViewById<TextInputEditText>(R.id.edit_text_answer).onTextChanged {
                    findViewById<TextInputLayout>(R.id.input_layout_answer).setCounterTextColor(
                        if (!questions[position].isRequired && it.isEmpty() || it.length >= charCounterMax) {
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.text_counter_default
                                )
                            )
                        } else {
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.text_counter_error
                                )
                            )
                        }
                    )
                }
            }
            // Barcodes get a counter and a limit of 128, but no colour listener.
            FormQuestionType.BARCODE -> {
                findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = true
                charCounterMax = BARCODE_MAX_LENGTH
            }
            else -> OLog.e(TAG, "Type not handled: ${questions[position].type}")
        }

        // Applied after the when block so both handled types, and the fallback, share one limit.
        findViewById<TextInputLayout>(R.id.input_layout_answer).counterMaxLength = charCounterMax
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(charCounterMax))
            // This runs for every type, so any type other than IMEI ends up with plain text input.
            inputType =
                if (questions[position].type == FormQuestionType.IMEI) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
            hint = context.getString(R.string.hint_answer)
        }
        // A restricted survey disables the text field and both scan controls, so the answer can't
        // be changed.
        findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<Button>(R.id.btn_scan).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<Button>(R.id.btn_scan).isClickable =
            !surveyViewModel.isRestricted
        findViewById<TextView>(R.id.btn_text).isEnabled =
            !surveyViewModel.isRestricted
        findViewById<TextView>(R.id.btn_text).isClickable =
            !surveyViewModel.isRestricted

        // The lookup key is the question id paired with its theme id, which may be null.
        val questionPair =
            Pair(questions[position].id, questions[position].theme?.id)
        val answerReturned = surveyViewModel.barcodeAnswers[questionPair]
        // A scanned answer is used only once. It is written into the field and then removed, so a
        // later rebind loads the answer through bindAnswers.
        answerReturned?.let {
            setAnswer(it as String)
            surveyViewModel.barcodeAnswers.remove(questionPair)
        }

        if (answerReturned == null) {
            bindAnswers()
        }

        val inputLayout = findViewById<TextInputLayout>(R.id.input_layout_answer)
        // The mandatory error takes priority over the IMEI size error. With neither, the error and
        // its icon are cleared.
        if (isIncomplete()) {
            inputLayout.error = inputLayout.context.getString(R.string.error_question_mandatory)
            inputLayout.errorIconDrawable = ContextCompat.getDrawable(
                inputLayout.context,
                R.drawable.ic_alert_small
            )
        } else if (isImeiIncorrect()) {
            findViewById<TextInputLayout>(R.id.input_layout_answer).error =
                inputLayout.context.getString(R.string.survey_error_imei_size_description)
            findViewById<TextInputLayout>(R.id.input_layout_answer).errorIconDrawable =
                ContextCompat.getDrawable(
                    inputLayout.context,
                    R.drawable.ic_alert_small
                )
        } else {
            inputLayout.error = null
            inputLayout.errorIconDrawable = null
        }
    }

    /**
     * True only when the current question's (id, theme id) pair is in incorrectImeiQuestions. A
     * null question or a null set gives false.
     */
    private fun isImeiIncorrect(): Boolean {
        return currentQuestion?.let {
            surveyViewModel.incorrectImeiQuestions?.contains(
                Pair(
                    it.id,
                    it.theme?.id
                )
            )
        } == true
    }

    /**
     * Sends the text currently in the field, the question id and the theme id string as extras,
     * and asks for the result under ACTION_SCAN_BARCODE.
     */
    fun startBarcodeActivity(l: Long?, themeId: String?) {
        val intent = Intent(context, ScanBarcodeActivity::class.java).apply {
            putExtra(
                "extra_barcode",
                findViewById<TextInputEditText>(R.id.edit_text_answer)?.text.toString()
            )
            putExtra(
                "extra_question_id",
                l
            )
            putExtra(
                "extra_question_theme_id",
                themeId
            )
        }

        (context as Activity).startActivityForResult(intent, ACTION_SCAN_BARCODE)
    }

    /**
     * Writes to the same field that getStringAnswer reads, so the two stay consistent.
     */
    override fun setAnswer(answer: String) {
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
    }

    /**
     * Returns null if the field is not found.
     */
    override fun getStringAnswer(): String? {
        return findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()
    }


    /**
     * Asks only for the permissions still missing, under BARCODE_REQUEST_PERMISSION. No scan
     * starts from here.
     */
    private fun requestCameraPermission(
        requiredPermission: List<String>
    ) {
        ActivityCompat.requestPermissions(
            context as Activity,
            requiredPermission.toTypedArray(),
            BARCODE_REQUEST_PERMISSION
        )
    }

}
