/*
 * Opens a WebView on the URL from the intent and closes at once when none is given. The progress
 * bar hides when a page finishes loading and is not shown again for later pages. Back and Up both
 * step back through the WebView's history before they leave the activity.
 */
package com.motorola.ptt.subscription

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog

/**
 * Shows the web page named by the "url-to-show" extra, such as the store's password reset page.
 */
class WebviewActivity : AppCompatActivity() {

    /**
     * Stays null when onCreate returned early, and onBackPressed checks for that before using it.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val url = intent.getStringExtra(EXTRA_URL_TO_SHOW)
        // An empty string is treated the same as a missing extra.
        if (url.isNullOrEmpty()) {
            OLog.w(TAG, "No url to show")
            finish()
            return
        }

        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        webView = findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            // With a WebViewClient set, links open inside this WebView rather than in another app,
            // and onPageFinished hides the progress bar.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    progressBar.visibility = View.GONE
                }
            }
            loadUrl(url)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Up goes through onBackPressed so that it also walks back through the page history
            // first.
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private const val TAG = "WebviewActivity"
        const val EXTRA_URL_TO_SHOW = "url-to-show"
    }
}
