/*
 * A list row for one survey question answered either by typing or by scanning a barcode. On each
 * bind for a visible question, it sets the input type and length limit for the question type and
 * installs a text watcher that writes every edit into the view model's cache. It then fills the
 * field from a pending scanned barcode or from the stored answers, and shows any error. The two
 * scan buttons check the camera permission and then either launch ScanBarcodeActivity for a result
 * or ask for the permission. A scanned value reaches the row through
 * surveyViewModel.barcodeAnswers, keyed by question id and theme id, and the next bind uses it up.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.ActivityAction
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setSafeOnClickListener

class BarcodeItemViewNew(surveyActivity: SurveyActivityNew, surveyViewModel: SurveyViewModel) : QuestionItemViewNew(surveyActivity, surveyViewModel) {

    // The answer field's watcher from the last bind, taken off before a new bind adds its own.
    private var answerWatcher: TextWatcher? = null

    init {
        // inflate with a non-null root returns that root, so these layout params go on this row
        // itself: full list width and height sized to its content.
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this).run {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun getStringAnswer(): String? {
        // Gives null only when the row has no answer field.
        return findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()
    }

    override fun setAnswer(answer: String) {
        // setText passes through the length filter set in bind and fires the current text watcher,
        // so it also updates the view model's cache.
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
        // Reads the text back from the field, so the model holds what the field shows, including
        // any truncation by the filter.
        currentQuestionView?.questionNew?.answer = getStringAnswer() ?: ""
    }

    override fun bind(questionView: QuestionPagedView, position: Int) {
        super.bind(questionView, position)
        // Hidden questions skip all of the setup below, so their views keep whatever state the
        // last bind left.
        currentQuestionView?.questionNew?.let { question ->
            if (question.isVisible) {
                // The text button and the scan button both start the same permission-checked scan
                // flow.
                onSafeClickScan(findViewById(R.id.btn_text))
                onSafeClickScan(findViewById(R.id.btn_scan))
                findViewById<Group>(R.id.barcode)?.visibility = View.VISIBLE

                // Recycled rows keep their listeners, so without this removal each rebind would
                // stack one more watcher onto the same field.
                answerWatcher?.let { findViewById<TextInputEditText>(R.id.edit_text_answer).removeTextChangedListener(it) }
                // Each branch ends in apply on a constant, which returns that constant, so the
                // when gives the length limit passed to let below: 128 for BARCODE and 15 for IMEI
                // and all other types.
                when (question.type) {
                    FormQuestionType.BARCODE -> {
                        findViewById<TextInputLayout?>(R.id.input_layout_answer)?.isCounterEnabled = true
                        BARCODE_MAX_LENGTH.apply {
                            findViewById<TextInputEditText>(R.id.edit_text_answer).run {
                                inputType = InputType.TYPE_CLASS_TEXT
                                // doOnTextChanged returns the watcher it adds, and the field keeps
                                // it so the next bind can remove it.
                                answerWatcher = doOnTextChanged { _, _, _, _ ->
                                    surveyViewModel.addQuestionOnCached(currentQuestionView, getStringAnswer() ?: "")
                                }
                            }
                        }
                    }
                    FormQuestionType.IMEI -> {
                        findViewById<TextInputLayout?>(R.id.input_layout_answer)?.isCounterEnabled = true
                        IMEI_MAX_LENGTH.apply {
                            findViewById<TextInputEditText>(R.id.edit_text_answer).run {
                                // Number input, with the counter color changing on each edit.
                                inputType = InputType.TYPE_CLASS_NUMBER
                                answerWatcher = doOnTextChanged { text, _, _, _ ->
                                    val charSequence = text.toString()
                                    surveyViewModel.addQuestionOnCached(currentQuestionView, getStringAnswer() ?: "")

                                    // An empty optional answer keeps the default counter color; a too short IMEI shows it as an error
                                    this@BarcodeItemViewNew.findViewById<TextInputLayout>(R.id.input_layout_answer).counterTextColor =
                                        if (currentQuestionView?.questionNew?.isRequired == false && charSequence.isEmpty()) {
                                            ColorStateList.valueOf(ContextCompat.getColor(this@BarcodeItemViewNew.context, R.color.text_counter_default))
                                        } else if (charSequence.length < IMEI_MAX_LENGTH) {
                                            // A required field that is empty has length 0, which
                                            // is below 15, so it also shows the error color; 15
                                            // digits shows the default color.
                                            ColorStateList.valueOf(ContextCompat.getColor(this@BarcodeItemViewNew.context, R.color.text_counter_error))
                                        } else {
                                            ColorStateList.valueOf(ContextCompat.getColor(this@BarcodeItemViewNew.context, R.color.text_counter_default))
                                        }
                                }
                            }
                        }
                    }
                    else -> {
                        // Other types get plain text with the IMEI limit of 15, and the counter's
                        // enabled state is left as it was.
                        IMEI_MAX_LENGTH.apply {
                            findViewById<TextInputEditText>(R.id.edit_text_answer).run {
                                inputType = InputType.TYPE_CLASS_TEXT
                                answerWatcher = doOnTextChanged { _, _, _, _ ->
                                    surveyViewModel.addQuestionOnCached(currentQuestionView, getStringAnswer() ?: "")
                                }
                            }
                        }
                    }
                }.let { maxLength ->
                    findViewById<TextInputLayout>(R.id.input_layout_answer).counterMaxLength = maxLength
                    findViewById<TextInputEditText>(R.id.edit_text_answer).run {
                        // Replaces the field's whole filter array, so typed text and setText are
                        // both cut to maxLength.
                        filters = arrayOf(InputFilter.LengthFilter(maxLength))
                        hint = context.getString(R.string.hint_answer)
                    }
                    // A restricted survey disables the field and both scan buttons together.
                    val isEnabled = !surveyViewModel.isRestricted
                    findViewById<TextInputLayout>(R.id.input_layout_answer).isEnabled = isEnabled
                    findViewById<TextInputEditText>(R.id.edit_text_answer).isEnabled = isEnabled
                    findViewById<Button>(R.id.btn_scan).run {
                        this.isEnabled = isEnabled
                        this.isClickable = isEnabled
                    }
                    findViewById<TextView>(R.id.btn_text).run {
                        this.isEnabled = isEnabled
                        this.isClickable = isEnabled
                    }
                }

                val themeId = currentQuestionView?.questionNew?.remoteThemeId

                // A scanned barcode waiting in the cache takes precedence over the stored answers
                ((currentQuestionView?.questionNew?.id to themeId)).let { key ->
                    surveyViewModel.barcodeAnswers[key]?.run {
                        setAnswer(this)
                        // remove returns the value it took out, so the chain is non-null and
                        // bindAnswersPaged is skipped. Removing the entry means a scan fills the
                        // field only once.
                        surveyViewModel.barcodeAnswers.remove(key)
                    }
                } ?: bindAnswersPaged()

                findViewById<TextInputLayout>(R.id.input_layout_answer).run {
                    // The missing mandatory answer error comes first, then the IMEI length error.
                    // The else clears both, because a recycled row would otherwise show the error
                    // from an earlier question.
                    if (question.isIncomplete()) {
                        error = context.getString(R.string.error_question_mandatory)
                        errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
                    } else {
                        if (isImeiIncorrect(question)) {
                            error = context.getString(R.string.survey_error_imei_size_description)
                            errorIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_alert_small)
                        } else {
                            this.error = null
                            this.errorIconDrawable = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a click: it lists the requested permissions that are not yet granted, and an empty
     * list means the camera is available.
     */
    private fun onSafeClickScan(scanView: View) {
        scanView.setSafeOnClickListener {
            listOf(Manifest.permission.CAMERA).filterNot {
                ContextCompat.checkSelfPermission(
                    scanView.context,
                    it
                ) == PackageManager.PERMISSION_GRANTED
            }.toTypedArray().let {
                // Stored on the view model before either branch runs, whether the scanner starts
                // or the permission is requested.
                surveyViewModel.currentQuestionView = currentQuestionView
                if (it.isEmpty()) {
                    currentQuestionView?.questionNew?.let { qnew ->
                        startBarcodeActivity(qnew.id, qnew.remoteThemeId?.toString())
                    }
                } else {
                    // This path only asks for the permission and does not start the scanner.
                    ActivityCompat.requestPermissions(
                        scanView.context as Activity,
                        it,
                        ActivityAction.BARCODE_REQUEST_PERMISSION.value
                    )
                }
            }
        }
    }

    /**
     * True only for an IMEI answer after a send attempt that is non-blank and shorter than 15. For
     * example, "12345" gives true, while a blank answer gives false and is left to the mandatory
     * check.
     */
    private fun isImeiIncorrect(questionNew: QuestionNew): Boolean {
        with(questionNew) {
            if (type == FormQuestionType.IMEI && surveyViewModel.triedToSend &&
                answer.isNullOrBlank().not() && (answer?.length ?: 0) < IMEI_MAX_LENGTH
            ) {
                return true
            }
            return false
        }
    }

    /**
     * Starts the scanner for a result under ACTION_SCAN_BARCODE. It passes the field's current
     * text, the question id and the theme id as a string.
     */
    fun startBarcodeActivity(questionId: Long?, questionThemeId: String?) {
        context?.apply {
            val intent = Intent(this, ScanBarcodeActivity::class.java).apply {
                putExtra("extra_barcode", findViewById<TextInputEditText?>(R.id.edit_text_answer)?.text.toString())
                putExtra("extra_question_id", questionId)
                putExtra("extra_question_theme_id", questionThemeId)
            }
            (context as Activity).startActivityForResult(
                intent,
                ActivityAction.ACTION_SCAN_BARCODE.value
            )
        }
    }

    companion object {
        const val BARCODE_MAX_LENGTH = 128
        /**
         * Used both as the IMEI input limit and as the length below which an IMEI counts as too
         * short.
         */
        const val IMEI_MAX_LENGTH = 15
        const val TAG = "BarcodeItemViewNew"
    }
}
