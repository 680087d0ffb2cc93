/*
 * Fills the about screen with the installed version name and the user's dispatch id, and opens
 * EulaDialog when the terms line is tapped.
 */
package com.motorola.ptt.about

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.EulaDialog
import com.motorola.ptt.MainApp
import com.motorola.ptt.R

/**
 * About screen opened from the settings: the app's name and version, the user's PTT number and
 * the terms and conditions.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.preferences_about_title)
        }

        // versionName is null when the package lookup fails. orEmpty below turns that, like a null
        // dispatch id, into an empty string in the formatted text.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        findViewById<TextView>(R.id.text_view_about_version).text = getString(R.string.about_version, version.orEmpty())
        findViewById<TextView>(R.id.text_view_about_user).text =
            getString(R.string.about_user, MainApp.getInstance().ipDispatch?.dispatchId.orEmpty())
        findViewById<TextView>(R.id.text_view_about_terms).setOnClickListener {
            EulaDialog().show(supportFragmentManager, null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow just finishes, returning to whatever screen opened this one.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
