/*
 * Shows a paged, searchable list of points of sale and passes a confirmed choice back to its
 * caller. onCreate builds the toolbar and RecyclerView, requests the first page from
 * PointOfSaleViewModel, and observes its pointOfSales list to switch between the list, the
 * empty-search group and the "show more" group. A tap on "view more" requests the next page, and
 * RxBus status events replace the list with an error message. The search action reloads from page
 * 1 once the query reaches three characters, and collapsing it reloads unfiltered data. The
 * activity and these listeners share currentPage, allPointOfSales and stringSearch.
 */
package com.motorola.ptt.schedule.task.management.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.PointOfSaleRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.management.viewmodel.PointOfSaleViewModel
import com.motorola.ptt.util.setSafeOnClickListener
import io.reactivex.disposables.Disposable

/**
 * This hosting activity will host all flow related to point of sale selection
 */
class PointOfSaleSelectorActivity : BaseActivity() {

    /**
     * Holds paging state (currentPage, allPointOfSales) that the observer, the "view more" click
     * and both search listeners read and write.
     */
    internal var posViewModel: PointOfSaleViewModel? = null
    /**
     * Receives every list emitted by the view model through setItems.
     */
    private var posAdapter: PointOfSaleAdapter? = null
    /**
     * RxBus subscription made in onCreate and disposed in onDestroy, so its callback stops
     * changing views once the activity is destroyed.
     */
    private var disposable: Disposable? = null
    /**
     * Set only in onCreateOptionsMenu; while it is null, the observer's attempt to reveal the
     * search item does nothing.
     */
    private var menuOption: Menu? = null
    /**
     * Captured when the search action expands and used on collapse to clear the query and detach
     * its listener.
     */
    private var searchView: SearchView? = null
    /**
     * Last query of three or more characters, sent with "view more" requests so later pages stay
     * filtered; null means unfiltered.
     */
    internal var stringSearch: String? = null

    companion object {
        // Point of sale selection confirmation request code
        const val RC_POS_CONFIRMATION = 1001
        /**
         * Matched against the statusCode of RxBus events; any code other than NO_INTERNET,
         * TIMEOUT_ERROR and 403, GENERIC_ERROR included, reaches the else branch.
         */
        const val NO_INTERNET = -1
        const val TIMEOUT_ERROR = -3
        const val GENERIC_ERROR = -2
        /**
         * Page size sent with every getPointOfSales request.
         */
        const val PAGINATION_SIZE = 20

        // Used by Logger
        private const val TAG = "PointOfSaleSelectorActivity"
    }

    /**
     * Lifecycle for initialization
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_of_sale_selector)
        val toolBar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolBar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.choose_location_label)
        }

        // Instantiating ViewModel and setting Adapter
        posViewModel = ViewModelProvider(this).get(PointOfSaleViewModel::class.java)
        // Constructs the adapter with this activity passed in.
        posAdapter = PointOfSaleAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_point_of_sales)?.let {
            it.adapter = posAdapter
        }
        findViewById<RecyclerView>(R.id.recycler_view_point_of_sales)?.let {
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
        // Launching ViewModel
        posViewModel?.getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage)

        // Adding observer to list from ViewModel in order to update recyclerView when needed
        posViewModel?.pointOfSales?.observe(this) {
            // Total count read from default shared preferences, 0 when the key is absent; it is
            // compared with the loaded size to size the "show more" label.
            val totalResults = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "preference_number_total_pdv",
                0
            )
            // Removing Loading
            findViewById<ProgressBar>(R.id.progress_bar)?.let { progressBar ->
                progressBar.visibility = View.GONE
            }
            // Reveals search once data has arrived.
            menuOption?.findItem(R.id.search)?.isVisible = true
            posAdapter?.setItems(it)
            // An empty list shows the empty-search image and text in place of the list.
            if (it.isEmpty()) {
                findViewById<ImageView>(R.id.image_view_empty_search).setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.empty_search
                    )
                )
                findViewById<TextView>(R.id.text_view_empty_search).text =
                    getString(R.string.empty_search)
                findViewById<Group>(R.id.group_show_more).visibility = View.GONE
                findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_empty_search).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility =
                    View.VISIBLE
            }
            // Example: with a total of 45 and 20 items loaded, the group is shown and the label
            // gets 25; when 45 of 45 are loaded, it is hidden. This check runs after the empty
            // branch, so it decides the final visibility.
            if (totalResults == it.size) {
                findViewById<Group>(R.id.group_show_more).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_show_more).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_view_more_pdv).text =
                    getString(R.string.number_of_calls, totalResults - it.size)
            }
            // Stores the latest list in the view model, where search and collapse clear it before
            // reloading page 1.
            posViewModel?.allPointOfSales = it
            it.forEach { pointOfSale ->
                OLog.d(TAG, "Point of sales loaded:\n$pointOfSale\n")
            }
        }
        findViewById<View>(R.id.view_more_pdv).setSafeOnClickListener {
            // Advances the page, starting from 1 when currentPage is null; for example, page 1
            // becomes 2.
            posViewModel?.currentPage = posViewModel?.currentPage?.plus(1) ?: 1
            // Sends the current stringSearch, so paging continues inside an active search, and
            // shows the spinner until the observer hides it.
            posViewModel?.getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage, null, stringSearch)
            findViewById<ProgressBar>(R.id.progress_bar)?.let { progressBar ->
                progressBar.visibility = View.VISIBLE
            }
        }
        disposable = RxBus.listen(PointOfSaleRxEvent.EventPointOfSale::class.java).subscribe {
            // Picks the icon and text by status code; every branch then falls through to the
            // shared visibility changes below.
            when (it.statusCode) {
                NO_INTERNET -> {
                    findViewById<ImageView>(R.id.image_view_empty_search).setImageResource(
                        R.drawable.ic_no_connection_monitoring
                    )
                    findViewById<TextView>(R.id.text_view_empty_search).text =
                        getString(R.string.point_of_sales_no_connection_description)
                }
                TIMEOUT_ERROR -> {
                    findViewById<ImageView>(R.id.image_view_empty_search).setImageResource(
                        R.drawable.ic_no_connection_monitoring
                    )
                    findViewById<TextView>(R.id.text_view_empty_search).text =
                        getString(R.string.point_of_sales_time_out_error_description)
                }
                // The permission message uses the same empty-search views as the other branches,
                // since that is the group made visible after the when.
                403 -> {
                    findViewById<ImageView>(R.id.image_view_empty_search).setImageResource(
                        R.drawable.ic_permission_monitoring
                    )
                    findViewById<TextView>(R.id.text_view_empty_search).text =
                        getString(R.string.point_of_sales_permission_error_description)
                }
                else -> {
                    findViewById<ImageView>(R.id.image_view_empty_search).setImageResource(
                        R.drawable.ic_generic_error_monitoring
                    )
                    findViewById<TextView>(R.id.text_view_empty_search).text =
                        getString(R.string.point_of_sales_generic_error_description)
                }
            }
            // Whatever the code, the message group is shown and the list and spinner are hidden.
            findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress_bar)?.let { progressBar ->
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Handle returned results from other activities
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RC_POS_CONFIRMATION is handled. RESULT_OK forwards the returned Intent as this
        // activity's result and closes it, while a cancel leaves the selector open for another
        // choice.
        when (requestCode) {
            RC_POS_CONFIRMATION -> when (resultCode) {
                RESULT_OK -> {
                    setResult(RESULT_OK, data)
                    finish()
                }
                RESULT_CANCELED -> {
                    OLog.d(TAG, "User cancelled his choice of point of sale")
                }
                else -> OLog.d(TAG, "This case is not being treated")
            }
        }
    }

    /**
     * Lifecycle Call for 'UpButton'
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        when (item.itemId) {
            // Routing Up through onBackPressed gives it the same RESULT_CANCELED result as the
            // back button.
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
                result = super.onOptionsItemSelected(item)
            }
        }
        return result
    }

    /**
     * Lifecycle Call for Backpress button
     */
    override fun onBackPressed() {
        // Set before super so the cancel result is already in place when the activity finishes.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        // Keeps a reference to the inflated menu so the observer can later reveal the search item.
        inflater.inflate(R.menu.point_of_sales_options, menu)
        menuOption = menu
        menu?.findItem(R.id.search)?.setOnActionExpandListener(object :
            MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // The SearchView is taken from the item's action view on each expand; the cast
                // needs the menu to declare a SearchView there.
                searchView = (menu.findItem(R.id.search).actionView as SearchView).also { search ->
                    search.queryHint =
                        getString(R.string.share_search_hint)
                }
                // reset page number to the first page prior to new data load
                posViewModel?.currentPage = 1
                // Shows the three-character hint right away and hides the list until a long enough
                // query is typed.
                showCharactersWarning()
                searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // Returning false leaves submit to SearchView's default handling, since
                        // filtering is driven by text changes.
                        return false
                    }

                    // Example: "ab" only shows the warning; "abc" clears allPointOfSales, stores
                    // the query and requests page 1 filtered by it.
                    override fun onQueryTextChange(newText: String): Boolean {
                        // reset page number to the first page prior to new data load
                        posViewModel?.currentPage = 1
                        if (newText.length >= 3) {
                            posViewModel?.allPointOfSales = listOf()
                            // reset search string for new data load
                            stringSearch = newText
                            posViewModel?.getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage, null, newText)
                            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                        } else {
                            showCharactersWarning()
                        }
                        return false
                    }
                })

                // Returning true lets the action view expand.
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Collapsing shows the spinner, clears the filter, resets paging and requests
                // unfiltered page 1.
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                // clear the search text so a later "more" request loads unfiltered pages
                stringSearch = null
                posViewModel?.run {
                    // reset page number to the first page prior to new data load
                    currentPage = 1
                    // clear data before reloading
                    allPointOfSales = listOf()
                    getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage)
                }
                searchView?.let { search ->
                    search.setQuery("", false)
                    search.clearFocus()
                    // Detaching the listener stops text changes from requesting data while search
                    // is collapsed; the next expand installs a new one.
                    search.setOnQueryTextListener(null)
                }
                return true
            }
        })
        return true
    }

    /**
     * Reuses the empty-search group to show the search requirement, hiding the list and "show
     * more"; it is called on expand and for queries shorter than three characters.
     */
    fun showCharactersWarning() {
        findViewById<ImageView>(R.id.image_view_empty_search).setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.search_requirement
            )
        )
        findViewById<TextView>(R.id.text_view_empty_search).text =
            getString(R.string.pos_search_requirement)
        findViewById<Group>(R.id.group_show_more).visibility = View.GONE
        findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility = View.GONE
    }

    override fun onDestroy() {
        // Disposes the RxBus subscription before the activity is torn down.
        disposable?.dispose()
        super.onDestroy()
    }
}
