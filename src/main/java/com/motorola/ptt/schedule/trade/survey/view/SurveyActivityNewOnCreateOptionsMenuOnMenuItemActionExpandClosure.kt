/*
 * Query listener for the new survey screen's search box that runs a paged theme search when the
 * query is submitted. Both callbacks return false, so SearchView also carries out its own default
 * handling.
 */
package com.motorola.ptt.schedule.trade.survey.view

import androidx.appcompat.widget.SearchView

class SurveyActivityNewOnCreateOptionsMenuOnMenuItemActionExpandClosure internal constructor(private val activity: SurveyActivityNew): SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String): Boolean {
        activity.searchByThemePaged(query)
        return false
    }

    /**
     * The search runs only on submit, except that clearing the text resets the list at once.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isBlank()) {
            activity.searchByThemePaged(newText)
        }
        return false
    }

}
