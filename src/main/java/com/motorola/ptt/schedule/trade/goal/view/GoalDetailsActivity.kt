/*
 * Shows one goal in detail, decoded from the JSON extra that GoalAdapter puts on the intent, and
 * works out its pace from its dates and points. onCreate sets up the toolbar with an up arrow and
 * parses the goal. It then computes days left, days passed, average points per day, points needed
 * per remaining day and a projected total, and fills the text views and progress bar. If the extra
 * is missing, none of these views are filled. onOptionsItemSelected turns the up arrow into back
 * navigation.
 */
package com.motorola.ptt.schedule.trade.goal.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.DateUtils

import java.util.Calendar

import kotlin.math.ceil

class GoalDetailsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goal_details)
        val actionBar: ActionBar?
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.goal_details)
        }
        val extras = intent?.extras
        // Without extras the item is null and the let block below is skipped, so the layout keeps
        // its default text.
        val item = if (extras != null) Gson().fromJson(extras.getString("extra_goals_value"), GoalResponse::class.java) as GoalResponse
        else null
        item?.let {
            val startDate = DateUtils.buildDate(item.startDate, null)
            val endDate = DateUtils.buildDate(item.endDate, null)
            val currentDate = Calendar.getInstance().time

            val daysLeft = DateUtils.differenceInDays(currentDate, endDate).toInt()
            // Counts from the goal's start date to now; this is the divisor for the daily average.
            val passedDays = DateUtils.differenceInDays(startDate, currentDate).toInt()

            // average points per elapsed day, never below MIN_AVG
            val dailyAvg = (item.currentPoints / (if (passedDays == 0) MIN_AVG else passedDays)).let {
                // Integer division truncates, so 5 points over 7 days gives 0, which is raised to
                // MIN_AVG here. With 0 days passed the divisor is MIN_AVG instead of zero, so 5
                // points give 5.
                if (it == 0) MIN_AVG else it
            }
            // Points still needed per remaining day, rounded up: target 100, current 40 and 7 days
            // left give ceil(60/7) = 9. With no days left the whole gap is used, which is 0 or
            // negative once the target is met.
            val remainingPoint = if (daysLeft > 0) ceil((item.targetPoints - item.currentPoints).toDouble() / daysLeft.toDouble()).toInt()
            else (item.targetPoints - item.currentPoints)

            // Extends the current average over the days left: 40 + 5 × 7 = 75. With no days left,
            // one more day's average is added instead.
            val projectedPoints = if(daysLeft > 0) item.currentPoints + (dailyAvg * daysLeft)
                                else item.currentPoints + dailyAvg

            findViewById<TextView>(R.id.text_view_title_value).text = it.title
            it.description.let {
                findViewById<TextView>(R.id.text_view_description_value).text = it
            }
            findViewById<TextView>(R.id.text_view_survey_related_value).text = it.formName
            findViewById<TextView>(R.id.text_view_question_related_value).text = it.questionTitle

            findViewById<TextView>(R.id.text_view_highlighted_title).text = it.title
            findViewById<TextView>(R.id.text_view_deadline).text = if (daysLeft > 0) resources.getQuantityString(R.plurals.goals_days_left, daysLeft, daysLeft)
            else getString(R.string.goal_end_today)
            // Three messages: no points yet shows only the per-day need; still short shows
            // average, per-day need and projection; target met or passed (remainingPoint 0 or
            // below) shows average and projection. The first quantity argument picks the plural
            // form.
            findViewById<TextView>(R.id.text_view_goal_information).text =
                if (it.currentPoints == 0) {
                    resources.getQuantityString(R.plurals.goal_zero_point_information_details, remainingPoint, remainingPoint)
                } else if (remainingPoint > 0) {
                    resources.getQuantityString(R.plurals.goals_information_details, dailyAvg, dailyAvg, remainingPoint, projectedPoints)
                } else {
                    resources.getQuantityString(R.plurals.goal_reached_information_details, dailyAvg, dailyAvg, projectedPoints)
                }
            findViewById<TextView>(R.id.text_view_current_progress).text = it.currentPoints.toString()
            // Prefixed with a slash so it reads as "40/100" beside the current points.
            findViewById<TextView>(R.id.text_view_objective_progress).text = "/${it.targetPoints}"

            findViewById<ProgressBar>(R.id.progress_bar_goal).apply {
                // max is set before progress so progress is clamped against this goal's target.
                max = it.targetPoints
                progress = it.currentPoints
            }
        }
    }

   override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "GoalDetailsActivity"
        /**
         * Floor for both the divisor and the daily average, keeping the pace texts off zero.
         */
        private const val MIN_AVG = 1
    }
}
