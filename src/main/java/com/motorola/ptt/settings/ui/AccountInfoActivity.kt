/*
 * Shows the current account's user, buid and server as read-only text and opens
 * ChangePasswordActivity from a button. If there is no current account, the screen closes at once
 * in onCreate and shows nothing.
 */
package com.motorola.ptt.settings.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener

/** Account Info from settings menu */
class AccountInfoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_info)
        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.preferences_registry_title)

        // The return after finish() matters: without it, the view setup below would read fields
        // from a null account.
        val account = NdmAccount.getCurrentNdmAccount()
        if (account == null) {
            OLog.w(TAG, "Account not found")
            finish()
            return
        }

        // The safe call leaves the screen running if the layout lacks one of these ids; that value
        // is simply not shown.
        findViewById<TextView>(R.id.text_view_uid_value)?.apply { text = account.user }
        findViewById<TextView>(R.id.text_view_buid_value)?.apply { text = account.buid }
        findViewById<TextView>(R.id.text_view_server_value)?.apply { text = account.server }

        findViewById<Button>(R.id.btn_change_password).setSafeOnClickListener {
            // This screen always sends the "newAccount" extra as true.
            startActivity(Intent(this, ChangePasswordActivity::class.java).apply {
                putExtra("newAccount", true)
            })
        }
    }

    /**
     * The toolbar Up arrow acts like Back. Returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val TAG = "AccountInfoActivity"
    }
}
