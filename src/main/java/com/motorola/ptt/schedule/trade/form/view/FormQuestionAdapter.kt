/*
 * Shows a survey form's questions in a RecyclerView and picks an item view for each question type.
 * setItems groups the questions by theme and runs filter, which narrows allQuestions by the search
 * query matched against theme names; filterByThemes narrows by the selected theme names instead.
 * Before the shown list changes, answers read from bound holders are cached here and passed to the
 * view model's cacheAnswer. fillQuestionsWithAnswers then gives each shown question the survey's
 * saved answers, or one blank answer, before its view binds. Holders are tracked by a (question
 * id, theme id) pair, which getAnswers and cache use to find them.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.enumerate
import com.motorola.ptt.util.StringUtils

class FormQuestionAdapter(var context: Context, var viewModel: SurveyViewModel): RecyclerView.Adapter<FormQuestionAdapter.FormQuestionViewHolder>(), Filterable {

    companion object {
        const val TAG = "FormQuestionAdapter"
    }

    private var questions: List<FormQuestion> = listOf()
    /**
     * Maps each (question id, theme id) key to the holder last bound for it; onBindViewHolder
     * removes the holder's old entry first, so a recycled holder sits under one key at a time.
     */
    private val questionItemHolders = linkedMapOf<Pair<Long?, Long?>, FormQuestionViewHolder>()
    /**
     * Theme id to the adapter positions where questions of that theme have been bound.
     */
    private val themePositions = linkedMapOf<Long, MutableSet<Int>>()
    /**
     * Every answer cached for a key is appended here, so one key can hold several answers.
     */
    private val answersIds = linkedMapOf<Pair<Long?, Long?>, MutableList<SurveyAnswer>>()
    private var themeQuestions: Map<Long?, List<FormQuestion>> = mapOf()

    private var query = ""
    private var selectedThemes: Set<String> = setOf()
    private var allQuestions: List<FormQuestion> = listOf()
    private val positionIds = linkedMapOf<Pair<Long?, Long?>, Int>()
    /**
     * Distinct question types in the order first seen; a type's index in this list is its view
     * type.
     */
    private val viewTypes = mutableListOf<FormQuestionType?>()

    init {
        // getItemId returns the position, so each stable id is simply the position.
        setHasStableIds(true)
    }

    // View types are indexes into viewTypes, so the question type is looked up by view type
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FormQuestionViewHolder(when(viewTypes[viewType]) {
            FormQuestionType.HEADER -> HeaderItemView(context, viewModel)
            FormQuestionType.ALPHANUMERIC -> TextItemView(context, viewModel)
            FormQuestionType.BARCODE, FormQuestionType.IMEI  -> BarcodeItemView(context, viewModel)
            FormQuestionType.INTEGER,
            FormQuestionType.DECIMAL,
            FormQuestionType.VALUE -> NumberItemView(context, viewModel)
            FormQuestionType.DROPDOWN -> SpinnerItemView(context, viewModel)
            FormQuestionType.MULTIPLE_CHOICE -> RadioItemView(context, viewModel)
            FormQuestionType.CHECKBOX -> CheckboxItemView(context, viewModel)
            FormQuestionType.DATE -> DateItemView(context, viewModel)
            FormQuestionType.TIME -> TimeItemView(context, viewModel)
            FormQuestionType.PHOTO,
            FormQuestionType.IMAGE -> ImageItemView(context, viewModel)
            FormQuestionType.FOOTER -> FooterItemView(context, viewModel)
            else -> TextItemView(context, viewModel)
        })

    override fun onViewDetachedFromWindow(holder: FormQuestionViewHolder) {
        // Answers are only cached for visible questions; a layoutPosition past the current
        // questions list caches nothing.
        if (holder.surveyItemView is QuestionItemView && questions.getOrNull(holder.layoutPosition)?.isVisible == true) {
            (holder.surveyItemView as QuestionItemView).getAnswer()?.let { cache(it) }
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount() = questions.size

    override fun onBindViewHolder(holder: FormQuestionViewHolder, position: Int) {
        val question = questions[position]
        val key = question.id to question.theme?.id
        questionItemHolders.values.remove(holder)
        questionItemHolders[key] = holder
        positionIds[key] = position

        question.theme?.id?.let { 
            if (!themePositions.containsKey(it)) {
                themePositions[it] = mutableSetOf(position)
            } else {
                themePositions[it]?.add(position)
            }
        }

        // Runs on every bind, so question.answers reflects the view model's current survey before
        // the item view reads it.
        fillQuestionsWithAnswers()
        holder.surveyItemView.bind(questions, position)
    }

    fun setItems(questionList: List<FormQuestion>) {
        // Answers on screen are cached, then the list is cleared before the new set is shown.
        cache(questions)
        updateItems(listOf())
        // Questions with no theme are grouped under a null key.
        themeQuestions = questionList.groupBy { it.theme?.id }
        allQuestions = questionList
        filter()
    }

    fun updateItems(questionList: List<FormQuestion> = listOf()) {
        this.questions = questionList
        notifyDataSetChanged()
    }

    /**
     * Rebinds questions in formQuestion's theme whose remoteParentOptionId equals optionId; a null
     * optionId matches questions with no parent option. Errors from notifyItemChanged are logged,
     * not rethrown.
     */
    fun updateConditionalQuestionsChanged(formQuestion: FormQuestion, optionId: Long?) {
        questions.forEachIndexed() { index, question ->
            if (question.remoteParentOptionId == optionId && formQuestion.theme?.id == question.theme?.id) {
                try {
                    notifyItemChanged(index)
                } catch (e: Exception) {
                    OLog.e("SurveyActivity", e.toString())
                }
            }
        }
    }

    /**
     * Only holders currently tracked give answers, so questions that were never bound are not
     * included.
     */
    fun getAnswers() = questionItemHolders
        .values
        .mapNotNull { it.surveyItemView as? QuestionItemView }
        .mapNotNull { it.getAnswer() }

    fun updateTheme(themeId: Long?) {
        // Splits the questions of themeId into their positions and the questions themselves; their
        // answers are cached before each position is rebound.
        val (changedIndexes, changedQuestions) = questions.enumerate().filter { it.second.theme?.id == themeId }.unzip()
        cache(changedQuestions)
        changedIndexes.forEach { notifyItemChanged(it) }
    }

    /**
     * Questions with no tracked holder, a view that is not a QuestionItemView, or a null answer
     * are skipped.
     */
    private fun cache(changedQuestions: List<FormQuestion>) {
        changedQuestions
            .mapNotNull { questionItemHolders[it.id to it.theme?.id] }
            .mapNotNull { it.surveyItemView as? QuestionItemView }
            .mapNotNull { it.getAnswer() }
            .map { cache(it) }
    }

    private fun cache(answer: SurveyAnswer) {
        val key = answer.questionId to answer.themeId
        if (!answersIds.containsKey(key)) {
            answersIds[key] = mutableListOf()
        }
        answersIds[key]?.add(answer)
        viewModel.cacheAnswer(answer)
    }

    /**
     * Lowercasing and trimming first make "  Bar " and "bar" reach the normalizer as the same
     * string.
     */
    private fun simplify(str: String) = StringUtils.getNormalizedString(str.lowercase().trim())

    /**
     * A null selection in the view model keeps the previous one. An empty selection shows no
     * questions, unlike filter, where an empty query shows all. Questions without a theme name are
     * dropped.
     */
    fun filterByThemes() {
        viewModel.selectedThemes?.let {
            selectedThemes = it
        }
        cache(questions)
        questions = if (selectedThemes.isNotEmpty()) {
            allQuestions.filter { question -> question.theme?.name?.let { selectedThemes.contains(it) }?:false }
        } else {
            listOf()
        }
        fillQuestionsWithAnswers()
        updateItems(questions)
    }

    /**
     * Always starts again from allQuestions and ignores selectedThemes. Example: the query " Bar"
     * simplifies to "bar", so a question in the theme "Main Bar" stays and one in "Kitchen" is
     * removed.
     */
    fun filter() {
        query = viewModel.searchQuery
        cache(questions)
        questions = when{
            query.isEmpty() -> allQuestions
            else -> {
                val name = simplify(query)
                // Keeps questions without a theme name and those whose theme name matches the query
                allQuestions.partition { it.theme?.name?.let{ themeName -> !simplify(themeName).contains(name) }?: false }.second
            }
        }
        fillQuestionsWithAnswers()
        updateItems(questions)
    }

    /**
     * The local answersIds hides the field of the same name. A question with no saved answer gets
     * one blank SurveyAnswer with the form's posId, "[]" as its value for dropdown, multiple
     * choice and checkbox questions, and "" for the others.
     */
    private fun fillQuestionsWithAnswers() {
        val answersIds = viewModel.currentSurvey?.answers?.groupBy { it.questionId to it.themeId }
        questions.forEach { question ->
            val answers = answersIds?.get(question.id to question.theme?.id) ?: listOf(SurveyAnswer(null, question.formId, question.remoteFormId, question.id, question.remoteId, question.theme?.id, null, null, null, viewModel.form.value?.posId, when(question.type) {
                FormQuestionType.DROPDOWN,
                FormQuestionType.MULTIPLE_CHOICE,
                FormQuestionType.CHECKBOX -> "[]"
                else -> ""
            }
            ))

            question.answers = answers
        }
    }

    /**
     * performFiltering returns the current list unchanged; publishResults, which Filter runs on
     * the UI thread, stores the constraint as the search query and calls filter().
     */
    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            filterResults.values = questions
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            viewModel.searchQuery = constraint?.toString() ?: ""
            filter()
        }
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Each question type gets its own view type, so holders are only reused for questions of the
     * same type and onCreateViewHolder can look the type up by the view type.
     */
    override fun getItemViewType(position: Int): Int {
        // Example: questions of type ALPHANUMERIC, DATE, ALPHANUMERIC get view types 0, 1, 0. A
        // null type is also stored and falls to TextItemView.
        val type = questions[position].type
        if (!viewTypes.contains(type)) viewTypes.add(type)
        return viewTypes.indexOf(type)
    }

    /**
     * The item view is cast to View, so every SurveyItemView given here must be a View.
     */
    inner class FormQuestionViewHolder(val surveyItemView: SurveyItemView): RecyclerView.ViewHolder(surveyItemView as View)
}
