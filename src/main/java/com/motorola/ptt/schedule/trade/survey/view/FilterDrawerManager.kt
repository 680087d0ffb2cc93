/*
 * Runs an end-side navigation drawer of checkbox filters over survey themes, and keeps a
 * title-to-item-id map of the selected themes in step with the checkboxes. reset builds the menu
 * from options with every theme selected. Item taps and checkbox changes edit the map and call
 * publish, which relabels the mark/clear item, copies the selection into the view model and
 * refreshes the host activity. When the drawer opens it records how many boxes are checked; when
 * it closes it logs an analytics action against that count and filters the view model by the
 * selected themes.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

/**
 * Each pair in options is a theme title and the id used for both its menu item and its checkbox.
 */
class FilterDrawerManager(
    val drawer: DrawerLayout,
    val activity: Activity,
    val viewModel: SurveyViewModel,
    val options: List<Pair<String, Long>>
) : NavigationView.OnNavigationItemSelectedListener {

    private val navView: NavigationView = activity.findViewById(R.id.filter_items)
    /**
     * The checked count captured on open, which the close handler compares with the count at
     * close.
     */
    private var initialNumberOfSelected = 0
    /**
     * Keyed by item title, so options with the same title share one entry.
     */
    private val filtersSelected = mutableMapOf<String, Int>()

    fun getFiltersSelected(): Set<String> = filtersSelected.keys.toSet()

    init {
        reset()

        // Start closed
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Set up item click listener
        navView.setNavigationItemSelectedListener(this)

        drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerOpened(drawerView: View) {
                // The count comes from the checkbox views, not from filtersSelected.
                initialNumberOfSelected = countSelectedItems()
            }

            override fun onDrawerClosed(drawerView: View) {
                val currentSelectedNumber = countSelectedItems()
                // Exactly one box checked logs SHOW_ONLY_ONE, even if one was checked on open.
                // Otherwise an unchanged count logs NO_ACTION, and any other change logs nothing.
                // For example, 5 on open and 5 on close gives NO_ACTION, while 5 then 3 logs
                // nothing.
                if (currentSelectedNumber == 1) {
                    AnalyticsWrapper.logSurveyFilterAction(
                        AnalyticsWrapper.SurveyFilterAction.SHOW_ONLY_ONE
                    )
                } else if (currentSelectedNumber == initialNumberOfSelected) {
                    AnalyticsWrapper.logSurveyFilterAction(
                        AnalyticsWrapper.SurveyFilterAction.NO_ACTION
                    )
                }
                // Runs on every close, whether or not anything changed.
                viewModel.filterByThemesPaged(getFiltersSelected())
            }
        })
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.groupId) {
            FilterDrawerAction.FILTERS.id -> {
                // Each filter item's action view is the CheckBox created in reset.
                val cb = item.actionView as CheckBox
                if (cb.isChecked) {
                    filtersSelected[item.title.toString()] = item.itemId
                } else {
                    filtersSelected.remove(item.title.toString())
                }
                // Changing the box fires the listener set in reset, which updates filtersSelected
                // to match the box's new state and publishes before the publish below runs.
                cb.isChecked = !cb.isChecked
            }

            FilterDrawerAction.MARK_OR_CLEAR_ALL.id -> {
                filtersSelected.clear()
                // The current title decides the direction: "mark all" checks every filter, and any
                // other title clears them.
                val isMarkAll =
                    item.title == activity.resources.getString(R.string.filter_mark_all)
                if (isMarkAll) {
                    AnalyticsWrapper.logSurveyFilterAction(
                        AnalyticsWrapper.SurveyFilterAction.MARK_ALL
                    )
                    item.title = activity.resources.getString(R.string.filter_clear_all)
                    val navMenu: Menu = navView.menu
                    val size = navMenu.size()
                    if (size > 0) {
                        for (i in 0 until size) {
                            val menuItemTmp = navMenu.getItem(i)
                            if (menuItemTmp.groupId == FilterDrawerAction.FILTERS.id) {
                                val cb = menuItemTmp.actionView as CheckBox
                                filtersSelected[menuItemTmp.title.toString()] =
                                    menuItemTmp.itemId
                                // Each change here also fires that filter's listener, so publish
                                // can run once per changed box.
                                cb.isChecked = true
                            }
                        }
                    }
                } else {
                    AnalyticsWrapper.logSurveyFilterAction(
                        AnalyticsWrapper.SurveyFilterAction.REMOVE_ALL
                    )
                    item.title = activity.resources.getString(R.string.filter_mark_all)
                    val navMenu: Menu = navView.menu
                    val size = navMenu.size()
                    if (size > 0) {
                        for (i in 0 until size) {
                            val menuItemTmp = navMenu.getItem(i)
                            if (menuItemTmp.groupId == FilterDrawerAction.FILTERS.id) {
                                val cb = menuItemTmp.actionView as CheckBox
                                filtersSelected.remove(menuItemTmp.title.toString())
                                cb.isChecked = false
                            }
                        }
                    }
                }
            }
        }
        publish()
        return true
    }

    /**
     * Counts the checked boxes in the FILTERS group, so the mark/clear item is never counted.
     */
    private fun countSelectedItems(): Int {
        val navMenu: Menu = navView.menu
        var selectedItemsCount = 0
        val size = navMenu.size()
        if (size > 0) {
            for (i in 0 until size) {
                val menuItemTmp = navMenu.getItem(i)
                if (menuItemTmp.groupId == FilterDrawerAction.FILTERS.id) {
                    val cb = menuItemTmp.actionView as CheckBox
                    if (cb.isChecked) {
                        selectedItemsCount++
                    }
                }
            }
        }
        return selectedItemsCount
    }

    fun open() {
        drawer.openDrawer(GravityCompat.END, true)
    }

    /**
     * Callers run this after filtersSelected changes, so the title, the view model and the host
     * activity all follow the map.
     */
    private fun publish() {
        val menuItem = navView.menu.findItem(ID_MARK_OR_CLEAR)
        // An empty selection offers "mark all", and any selection offers "clear all".
        menuItem.title = if (filtersSelected.isEmpty()) {
            activity.resources.getString(R.string.filter_mark_all)
        } else {
            activity.resources.getString(R.string.filter_clear_all)
        }

        viewModel.selectedThemes = filtersSelected.keys.toSet()

        if (activity is SurveyActivity) {
            val sa = activity as? SurveyActivity?
            sa?.updateAdapter()
        }

        if (activity is SurveyActivityNew) {
            val sa = activity as? SurveyActivityNew?
            sa?.showProgressBar()
        }
    }

    /**
     * Also runs at construction, before the drawer listener is attached.
     */
    fun reset() {
        filtersSelected.clear()
        navView.menu.clear()
        navView.menu.add(
            FilterDrawerAction.MARK_OR_CLEAR_ALL.id,
            ID_MARK_OR_CLEAR, 1, activity.resources.getString(R.string.filter_clear_all)
        )
        for ((title, id) in options) {
            navView.menu
                .add(
                    FilterDrawerAction.FILTERS.id,
                    id.toInt(),
                    1,
                    title
                )
            val filterItem = navView.menu.findItem(id.toInt())
            // A new action view comes unchecked, so it is checked here to match every option
            // being put in filtersSelected.
            filterItem.setActionView(R.layout.widget_check)
            val cb = filterItem.actionView as CheckBox
            cb.id = id.toInt()
            // This is set before the listener is attached, so it does not fire publish during the
            // rebuild.
            cb.isChecked = true
            cb.setOnCheckedChangeListener { _, isChecked ->
                val menuItemTmp = navView.menu.findItem(id.toInt())
                if (isChecked) {
                    filtersSelected[menuItemTmp.title.toString()] = menuItemTmp.itemId
                } else {
                    filtersSelected.remove(menuItemTmp.title.toString())
                }
                publish()
            }
            // This adds each option directly instead of going through the listener, so reset never
            // calls publish.
            filtersSelected[title] = id.toInt()
        }
        // Only the view model is updated here, so the mark/clear title and the host activity are
        // not refreshed.
        viewModel.selectedThemes = filtersSelected.keys.toSet()
    }

    enum class FilterDrawerAction(val id: Int) {
        MARK_OR_CLEAR_ALL(1),
        FILTERS(2)
    }

    companion object {

        const val TAG = "FilterDrawerManager"

        /**
         * publish finds the mark/clear item by this id, and option ids share the same menu id
         * space.
         */
        const val ID_MARK_OR_CLEAR = 0
    }
}
