/*
 * Base for question rows that act as their own lifecycle owner, so anything observed with a row as
 * owner follows that row's binding rather than the activity. bind moves the lifecycle to CREATED
 * and stores the question; onRecycle moves it to DESTROYED.
 */
package com.motorola.ptt.schedule.trade.form.view

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.view.SurveyActivityNew
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

abstract class SurveyItemViewNew(
    val surveyActivity: SurveyActivityNew,
    val surveyViewModel: SurveyViewModel
) : ConstraintLayout(surveyActivity), LifecycleOwner {

    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    var currentQuestionView: QuestionPagedView? = null

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    open fun bind(questionView: QuestionPagedView, position: Int) {
        // Only CREATED and DESTROYED are ever set here, so observers that need at least STARTED
        // stay inactive while the row is bound.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        currentQuestionView = questionView
    }

    open fun onRecycle() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    companion object {
        const val TAG = "SurveyItemViewNew"
    }
}
