/*
 * Shows a screen listing how-to-subscribe items fetched through a view model, with an up button
 * that closes it. onCreate connects a RecyclerView to a HowToSubscribeAdapter and then observes
 * the view model's resource. Loading shows the progress bar. Success hides it and hands the items
 * to the adapter. Error hides it and, if an error code is present, shows the error group through
 * handleError.
 */
package com.motorola.ptt.subscription

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.remote.HowToSubscribeItem
import com.motorola.ptt.repository.Resource
import com.motorola.ptt.viewmodel.HowToSubscribeViewModel

class HowToSubscribeActivity : AppCompatActivity() {
    private var viewModel: HowToSubscribeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_subscribe)
        // Scoped to this activity, so the same view model instance is kept across configuration
        // changes.
        viewModel = ViewModelProvider(this).get(HowToSubscribeViewModel::class.java)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.subscribe_activity_title)
        }
        val adapter = HowToSubscribeAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        // If viewModel is null, nothing is observed. The observer is tied to this activity's
        // lifecycle, null emissions are ignored, and any status other than the three handled ones
        // does nothing.
        viewModel?.getHowToSubscribeItems()?.observe(this) { howToSubscribeItemResource ->
            if (howToSubscribeItemResource != null) {
                when (howToSubscribeItemResource.status) {
                    Resource.Status.SUCCESS -> {
                        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                        progressBar.visibility = View.GONE
                        // On SUCCESS, data must be non-null or this throws. The items replace the
                        // adapter's whole list.
                        adapter.setHowToSubscribeItemsList(howToSubscribeItemResource.data!! as List<HowToSubscribeItem>)
                    }

                    Resource.Status.ERROR -> {
                        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                        progressBar.visibility = View.GONE
                        // An error without a code only hides the progress bar, and the error group
                        // stays hidden.
                        howToSubscribeItemResource.errorCode?.let { errorCode ->
                            handleError(errorCode)
                        }
                    }

                    Resource.Status.LOADING -> {
                        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                        progressBar.visibility = View.VISIBLE
                    }
                    else -> { }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply finishes this activity.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows the error group and picks its message and icon by code, formatting the activity title
     * into the message string.
     */
    private fun handleError(errorCode: Int) {
        val errorGroup = findViewById<Group>(R.id.error_group)
        errorGroup.visibility = View.VISIBLE

        // A code of 0 gets the default message with the wifi-off icon; any other code, for example
        // 404, gets the error message with the alert icon.
        if (errorCode == 0) {
            val textViewMessage = findViewById<TextView>(R.id.textView_message)
            val notConnectedMessage =  String.format(getString(R.string.subscribe_activity_default_message), title)
            textViewMessage.text = notConnectedMessage

            val imgErrorMessage = findViewById<ImageView>(R.id.imgView_error)
            imgErrorMessage.setImageResource(R.drawable.ic_signal_wifi_off)
        } else {
            val textViewMessage = findViewById<TextView>(R.id.textView_message)
            val errorMessage = String.format(getString(R.string.subscribe_activity_error_message), title)
            textViewMessage.text = errorMessage

            val imgErrorMessage = findViewById<ImageView>(R.id.imgView_error)
            imgErrorMessage.setImageResource(R.drawable.ic_error_alert)
        }
    }
}
