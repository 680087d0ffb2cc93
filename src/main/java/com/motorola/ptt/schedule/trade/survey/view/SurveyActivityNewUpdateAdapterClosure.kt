/*
 * Load-state callback for the new survey screen's paging adapter. From each CombinedLoadStates it
 * works out whether the list is loading, empty or finished, and shows exactly one of the list, the
 * progress bar or the empty-search group. It also forces the other empty views off and reapplies
 * the background. For example, refresh NotLoading with zero items and append at the end of
 * pagination hides the list and shows the empty-search group. While refresh is Loading, only the
 * progress bar shows.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.util.toVisibility

internal class SurveyActivityNewUpdateAdapterClosure(
    private val activity: SurveyActivityNew
) : (CombinedLoadStates) -> Unit {
    /**
     * Recomputes every view's visibility for each load-state change. The current answer is
     * restored first, once refresh has settled.
     */
    override fun invoke(states: CombinedLoadStates) {
        if (states.refresh is LoadState.NotLoading) {
            activity.questionAdapterPagedNew?.setCurrentAnswer()
        }

        // itemCount is null only when there is no adapter, and that counts as empty.
        val isEmpty = (states.refresh is LoadState.NotLoading && activity.questionAdapterPagedNew?.itemCount.let { it == null || it < 1 })
        // "Not found" needs the refresh done with no items and appending finished. An empty list
        // that is still paging is not reported.
        val isResultNotFound = states.append.endOfPaginationReached && isEmpty

        // Toggle RecyclerView visibility
        activity.findViewById<RecyclerView>(R.id.recycler_view_form_question)?.visibility =
            (!isResultNotFound && states.refresh !is LoadState.Loading).toVisibility()

        // Toggle progressBar visibility
        activity.findViewById<ProgressBar>(R.id.progress_bar).visibility = (
                states.refresh is LoadState.Loading)
            .toVisibility()

        // Hide error view
        activity.findViewById<ImageView>(R.id.empty_forms).visibility = View.GONE
        // These error views always stay hidden here. An empty result shows the search-empty group
        // instead.
        activity.findViewById<TextView>(R.id.text_view_empty).visibility = View.GONE
        // Toggle search empty visibility
        activity.findViewById<Group>(R.id.group_empty_search).visibility = isResultNotFound.toVisibility()

        // The background is reapplied on every load-state change, not only the first.
        activity.findViewById<ConstraintLayout>(R.id.survey_layout).background = activity.colorBackground
    }
}
