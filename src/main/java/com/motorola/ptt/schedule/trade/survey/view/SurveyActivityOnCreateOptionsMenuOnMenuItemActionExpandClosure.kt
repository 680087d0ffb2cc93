/*
 * Search listener for the older survey screen that filters as the user types instead of waiting
 * for submit. The query is stored on the view model before updateAdapter is called. When the view
 * model is null, the text is dropped but the adapter is still rebuilt.
 */
package com.motorola.ptt.schedule.trade.survey.view

import androidx.appcompat.widget.SearchView

class SurveyActivityOnCreateOptionsMenuOnMenuItemActionExpandClosure internal constructor(private val activity: SurveyActivity) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        // Do nothing
        return false
    }

    /**
     * Each keystroke updates the query and rebuilds the adapter, so the list filters live.
     * Returning false lets SearchView apply its default handling.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        activity.surveyViewModel?.searchQuery = newText
        activity.updateAdapter()
        return false
    }
}
