/*
 * Shows survey questions from a paged list, choosing a row view for each question's
 * FormQuestionType and binding it through a view holder that also tracks a LifecycleRegistry. Rows
 * are set up in onBindViewHolder and torn down in onViewRecycled, so each holder alternates
 * between bind and recycle. updateConditionalQuestionsChanged edits loaded items in place, records
 * them in the SurveyViewModel cache and redraws the rows it touched. Saving, image deletion and
 * parent-answer handling go to the shared SurveyViewModel, and the loaded snapshot is also read to
 * find the next focusable question and to copy the current answer into its item.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.view.BarcodeItemViewNew
import com.motorola.ptt.schedule.trade.form.view.CheckboxItemViewNew
import com.motorola.ptt.schedule.trade.form.view.DateItemViewNew
import com.motorola.ptt.schedule.trade.form.view.FooterItemViewNew
import com.motorola.ptt.schedule.trade.form.view.HeaderItemViewNew
import com.motorola.ptt.schedule.trade.form.view.ImageItemViewNew
import com.motorola.ptt.schedule.trade.form.view.NumberItemViewNew
import com.motorola.ptt.schedule.trade.form.view.RadioItemViewNew
import com.motorola.ptt.schedule.trade.form.view.SpinnerItemViewNew
import com.motorola.ptt.schedule.trade.form.view.SurveyItemViewNew
import com.motorola.ptt.schedule.trade.form.view.TextItemViewNew
import com.motorola.ptt.schedule.trade.form.view.TimeItemViewNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

/**
 * Every row view is built with this same activity and view model, so rows and adapter share one
 * SurveyViewModel.
 */
class QuestionAdapterPagedNew(
    var surveyActivityNew: SurveyActivityNew,
    var viewModel: SurveyViewModel
) :
    PagingDataAdapter<QuestionPagedView, QuestionAdapterPagedNew.QuestionNewViewHolder>(questionDiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionNewViewHolder {
        // The viewType is the ordinal returned by getItemViewType, turned back into a type by
        // FormQuestionType.invoke; several types share one row view, and any type not listed gets
        // a text row.
        val surveyItemViewNew = when (FormQuestionType.invoke(viewType)) {
            FormQuestionType.HEADER -> HeaderItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.BARCODE, FormQuestionType.IMEI -> BarcodeItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.INTEGER, FormQuestionType.DECIMAL, FormQuestionType.VALUE -> NumberItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.ALPHANUMERIC -> TextItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.DROPDOWN -> SpinnerItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.MULTIPLE_CHOICE -> RadioItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.CHECKBOX -> CheckboxItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.DATE -> DateItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.TIME -> TimeItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.PHOTO, FormQuestionType.IMAGE -> ImageItemViewNew(surveyActivityNew, viewModel)
            FormQuestionType.FOOTER -> FooterItemViewNew(surveyActivityNew, viewModel)
            else -> TextItemViewNew(surveyActivityNew, viewModel)
        }

        return QuestionNewViewHolder(surveyItemViewNew)
    }

    override fun onBindViewHolder(holder: QuestionNewViewHolder, position: Int) {
        // getItem returns null for a placeholder that paging has not loaded yet, and such a row is
        // not bound here.
        getItem(position)?.let {
            holder.onCreate(it, position)
        }
    }

    /**
     * The holder is torn down when it is recycled, not on detach, so a row that comes back into
     * view without a new bind still works; its next bind sets a recycled holder up again.
     */
    override fun onViewRecycled(holder: QuestionNewViewHolder) {
        holder.onDestroy()
        super.onViewRecycled(holder)
    }

    /**
     * The row type is the ordinal of the question's type, or UNDEFINED's ordinal when the item or
     * its type is null.
     */
    override fun getItemViewType(position: Int) = getItem(position)?.questionNew?.type?.ordinal ?: FormQuestionType.UNDEFINED.ordinal

    /**
     * ssc is passed on unchanged to the view model, which does the saving.
     */
    fun saveAnswers(ssc: SaveSurveyCase) {
        viewModel.saveQuestions(ssc)
    }

    fun updateConditionalQuestionsChanged(themeId: Long?, optionId: Long?, isNewOption: Boolean) {
        // Only items already loaded in the snapshot are examined; null entries are placeholders
        // and are skipped, so unloaded questions are not updated here.
        val items = snapshot()
        for ((idx, item) in items.withIndex()) {
            if (item == null) continue

            // A question counts as a child of the changed option when both its parent option id
            // and its theme id match; with a null optionId, questions whose parent option id is
            // null match too.
            if (item.questionNew.remoteParentOptionId == optionId && themeId == item.questionNew.remoteThemeId) {
                // When isNewOption is true the matching children are shown; otherwise their
                // answers are cleared and they are hidden.
                if (isNewOption) {
                    // Turn the View visible
                    item.questionNew.isVisible = true
                } else {
                    // Image and photo children also have their image deleted through the view
                    // model before being hidden.
                    if (item.questionNew.type == FormQuestionType.IMAGE || item.questionNew.type == FormQuestionType.PHOTO) {
                        viewModel.deleteImage(item.questionNew)
                    }
                    // Turn the View invisible
                    val optionAnswer = when (item.questionNew.type) {
                        FormQuestionType.DROPDOWN -> EMPTY_ANSWER_OPTION
                        FormQuestionType.MULTIPLE_CHOICE -> EMPTY_ANSWER_OPTION
                        FormQuestionType.CHECKBOX -> EMPTY_ANSWER_OPTION
                        else -> EMPTY_TEXT
                    }
                    // Delete answer in case the child view has chosen a parent
                    for (option in item.formQuestionOptions) {
                        if (viewModel.hasChildPagedNew(option)) {
                            viewModel.onAnswerParentQuestion(item, optionAnswer)
                        }
                    }
                    // Set isVisible to false
                    item.questionNew.isVisible = false
                }
                // Update cached question visibility
                viewModel.addQuestionOnCached(item)
                // Notify updates for any changes
                try {
                    notifyItemChanged(idx)
                } catch (e: Exception) {
                    OLog.e(TAG, e.toString())
                }
            }
        }
    }

    /**
     * Returns true when a visible question of one of the listed input types comes after the given
     * one. indexOf gives -1 for an item not in the snapshot, so the scan then starts at index 0.
     * Example: with 5 items and the question at index 4, the check 4 < 4 fails and the result is
     * false.
     */
    fun hasNextQuestionPosition(questionPagedView: QuestionPagedView): Boolean {
        val items = snapshot().items
        val index = items.indexOf(questionPagedView)
        if (index < items.size - 1) {
            for (position in (index + 1) until items.size) {
                val question = items[position].questionNew
                if (question.isVisible) {
                    // Only the listed types count; a visible question of any other type is logged
                    // and the scan goes on.
                    when (question.type) {
                        FormQuestionType.DROPDOWN,
                        FormQuestionType.MULTIPLE_CHOICE,
                        FormQuestionType.INTEGER,
                        FormQuestionType.ALPHANUMERIC,
                        FormQuestionType.DECIMAL,
                        FormQuestionType.IMEI,
                        FormQuestionType.BARCODE -> return true
                        else -> OLog.i(TAG, "Question is not focused")
                    }
                }
            }
        }
        return false
    }

    /**
     * Copies the view model's current answer onto the loaded item with the same question id,
     * editing that item in place; nothing changes when no loaded item has that id, and no row
     * change is notified here.
     */
    fun setCurrentAnswer() {
        val items = snapshot().items
        // Get updated QuestionNew view according to current question
        items.firstOrNull { it.questionNew.id == viewModel.currentQuestionView?.questionNew?.id }
            ?.questionNew
            // set answer for current question on adapter item
            ?.let { it.answer = viewModel.currentQuestionView?.questionNew?.answer }
    }

    /**
     * Wraps a row view and keeps a LifecycleRegistry whose state follows the row: INITIALIZED when
     * built, CREATED on each bind, DESTROYED on recycle.
     */
    inner class QuestionNewViewHolder(
        val surveyItemViewNew: SurveyItemViewNew
    ) : RecyclerView.ViewHolder(surveyItemViewNew), LifecycleOwner {
        override fun getLifecycle(): Lifecycle = LifecycleRegistry(this)

        private val registry = LifecycleRegistry(this)

        init {
            registry.currentState = Lifecycle.State.INITIALIZED
        }

        /**
         * Called from onBindViewHolder on every bind, not only the first one for this holder.
         */
        fun onCreate(question: QuestionPagedView, position: Int) {
            registry.currentState = Lifecycle.State.CREATED
            surveyItemViewNew.bind(question, position)
        }

        /**
         * Called from onViewRecycled; marks the registry destroyed, then calls the row view's
         * onRecycle.
         */
        fun onDestroy() {
            registry.currentState = Lifecycle.State.DESTROYED
            surveyItemViewNew.onRecycle()
        }
    }

    companion object {
        const val TAG = "QuestionAdapterPagedNew"
        /**
         * Written for DROPDOWN, MULTIPLE_CHOICE and CHECKBOX children when they are hidden;
         * EMPTY_TEXT is written for all other types.
         */
        const val EMPTY_ANSWER_OPTION = "[]"
        const val EMPTY_TEXT = ""
        /**
         * Rows are matched by question id, so an updated question keeps its row, and a row is
         * rebound when its questionNew no longer equals the old one.
         */
        val questionDiffCallback = object : DiffUtil.ItemCallback<QuestionPagedView>() {
            override fun areItemsTheSame(oldQuestion: QuestionPagedView, newQuestion: QuestionPagedView) =
                oldQuestion.questionNew.id == newQuestion.questionNew.id

            override fun areContentsTheSame(oldQuestion: QuestionPagedView, newQuestion: QuestionPagedView) =
                oldQuestion.questionNew == newQuestion.questionNew
        }
    }
}
