/*
 * Lists goals from GoalViewModel and switches between loading, empty and list groups. onCreate
 * wires the toolbar, the ViewModel and a RecyclerView with GoalAdapter. It also registers an
 * observer on myGoals that hides loading, stops the swipe spinner, picks the empty or list group
 * and hands the items to the adapter. getGoals runs on every onResume and each swipe refresh, and
 * results arrive only through that observer.
 */
package com.motorola.ptt.schedule.trade.goal.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.schedule.trade.goal.viewmodel.GoalViewModel

class MyGoalActivity : BaseActivity() {
    private var goalAdapter: GoalAdapter? = null
    /**
     * Obtained from ViewModelProvider, so the same instance outlives configuration changes of this
     * activity.
     */
    private var goalViewModel: GoalViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_goal)

        val actionBar: ActionBar?
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.goals_label)
        }

        goalViewModel = ViewModelProvider(this).get(GoalViewModel::class.java)

        findViewById<RecyclerView>(R.id.recycler_view_goals).apply {
            // The adapter reference is kept so the observer can push each new list into it.
            adapter = GoalAdapter(context).also { goalAdapter = it }
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Bound to this activity's lifecycle, so updates are delivered only while it is started.
        goalViewModel?.myGoals?.observe(this) { items ->
            findViewById<Group>(R.id.group_progress_loading).visibility = View.GONE
            // Any result, empty or not, ends the pull-to-refresh spinner.
            findViewById<SwipeRefreshLayout>(R.id.activity_my_goal).isRefreshing = false
            // A null or empty result shows the empty group. The items still reach setItems below,
            // so rows from an earlier load are cleared.
            if (items.isNullOrEmpty()) {
                findViewById<Group>(R.id.group_empty).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_not_empty).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_empty).visibility = View.GONE
                findViewById<Group>(R.id.group_not_empty).visibility = View.VISIBLE
            }
            goalAdapter?.setItems(items)
        }
        findViewById<SwipeRefreshLayout>(R.id.activity_my_goal).setOnRefreshListener {
            // The refresh is logged to analytics before the reload is requested.
            AnalyticsWrapper.logRefresh(AnalyticsWrapper.RefreshedScreen.GOAL)
            goalViewModel?.getGoals()
        }
    }

    override fun onResume() {
        // Reloads each time the screen returns to the foreground, including right after onCreate
        // and after coming back from GoalDetailsActivity.
        goalViewModel?.getGoals()
        super.onResume()
    }

   override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val TAG = "MyGoalActivity"
    }
}
