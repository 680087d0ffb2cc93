package com.motorola.ptt.settings.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R

/**
 * Base of the settings screens: a toolbar with the up arrow over the content_frame where the
 * screen puts its fragments. Up goes back one sub-screen, or closes the screen.
 */
open class BaseSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * The toolbar's up arrow acts as Back, so it pops a sub-screen off the back stack first and
     * closes the activity only from the main list.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
