/*
 * Lets the signed-in account change its password. onCreate ends the screen when the feature is
 * disabled or there is no current account. Otherwise it copies buid, server and user from that
 * account, loads the form and wires the three password fields to one watcher that gates the OK
 * button. changePassword validates the input, shows a dialog for each failed check, and otherwise
 * shows the loading views and calls the view model inside launch. completeChangePassword hides
 * those views, toasts the message and, on success, stores the new password on the account,
 * finishes and reattaches the app.
 */
package com.motorola.ptt.settings.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.settings.viewmodel.ChangePasswordViewModel
import com.motorola.ptt.util.setSafeOnClickListener

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The scope is built from MainScope, so code started with launch runs on the main thread and can
 * update views directly.
 */
class ChangePasswordActivity : BaseActivity(), CoroutineScope {
    private val mainScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    private var changePasswordViewModel: ChangePasswordViewModel? = null

    /**
     * Filled from the current account in onCreate before the layout is set; they stay empty only
     * when onCreate finishes early.
     */
    private var buid = ""
    private var server = ""
    private var name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changePasswordViewModel = ViewModelProvider(this).get(ChangePasswordViewModel::class.java)

        // Checked before setContentView, so finishing here leaves no layout, which the onDestroy
        // lookups allow for.
        if (!NdmAccount.getNdmEnabled()) {
            Toast.makeText(this,
                    getString(R.string.login_activity_loginfail_disabled, getString(R.string.app_name)),
                    Toast.LENGTH_SHORT)
                    .apply {
                        show()
                        show()
                    }
            finish()
            return
        }

        // also returns the account when it is non-null, so the run block executes only when
        // getCurrentNdmAccount yields null; finish alone would not stop onCreate, hence the
        // return.
        NdmAccount.getCurrentNdmAccount()?.also {
            buid = it.buid
            server = it.server
            name = it.user
        } ?: run {
            finish()
            return
        }

        setContentView(R.layout.change_password)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.preferences_change_password_title)
        }

        findViewById<EditText>(R.id.old_password_edit).addTextChangedListener(textEditorWatcher)
        findViewById<EditText>(R.id.new_password_edit).addTextChangedListener(textEditorWatcher)
        findViewById<EditText>(R.id.confirm_password_edit).addTextChangedListener(textEditorWatcher)
        findViewById<Button>(R.id.ok_button).setSafeOnClickListener {
            changePassword()
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-checked on every resume, not only at creation, so an account removed while the screen
        // was in the background sends the user to MainActivity in a new task.
        if (AccountHelper.getCurrentAccount(this) == null) {
            OLog.d(TAG, "Account not found.")
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(this)
            }
            finish()
        }
    }

    /**
     * Looks the loading views up after super.onDestroy(); the views are absent when the
     * early-finish paths in onCreate skipped the layout, and are then left alone.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<ProgressBar>(R.id.progress_bar_loading)?.visibility = View.GONE
        findViewById<TextView>(R.id.text_view_loading)?.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun displayErrorDialog(title: Int, msg: Int) {
        AlertDialog.Builder(this).apply {
            setTitle(title)
            setMessage(msg)
            setPositiveButton(R.string.ok_label) { _, _ ->
            }
            show()
        }
    }

    private val textEditorWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Recomputed from all three fields on any edit to any of them; for example, clearing
            // the confirm field disables OK even when the other two are filled.
            findViewById<Button>(R.id.ok_button).isEnabled =
                    findViewById<EditText>(R.id.old_password_edit).text.toString().isNotEmpty()
                            && findViewById<EditText>(R.id.new_password_edit).text.toString().isNotEmpty()
                            && findViewById<EditText>(R.id.confirm_password_edit).text.toString().isNotEmpty()
        }
    }

    private fun changePassword() {
        val old = findViewById<EditText>(R.id.old_password_edit).text.toString()
        val new = findViewById<EditText>(R.id.new_password_edit).text.toString()
        val confirm = findViewById<EditText>(R.id.confirm_password_edit).text.toString()

        // The match check runs first, so new "abc" with confirm "abd" gets the mismatch dialog
        // rather than the length one.
        if (new != confirm) {
            displayErrorDialog(R.string.password_not_match_title, R.string.password_not_match)
            return
        }

        // Only old and new are measured, because confirm equals new once the check above passes;
        // for example, a 7-character new password is rejected here.
        if (old.length < 8 || new.length < 8) {
            displayErrorDialog(R.string.invalid_password_error, R.string.wrong_password)
            return
        }

        if (VALID_PASSWORD_REGEX.matches(new)) {
            displayErrorDialog(R.string.wrong_password_title, R.string.wrong_password)
            return
        }

        launch {
            findViewById<ProgressBar>(R.id.progress_bar_loading).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_view_loading).visibility = View.VISIBLE
            // If changePasswordViewModel is null the whole argument is null, and
            // completeChangePassword then only hides the loading views.
            completeChangePassword(changePasswordViewModel?.changePassword(
                    old,
                    new,
                    name,
                    buid,
                    server
            ))
        }
    }

    /**
     * first marks success; second is a string resource id used as the toast text in both branches.
     */
    private fun completeChangePassword(changePasswordOutput: Pair<Boolean, Int>?) {
        findViewById<ProgressBar>(R.id.progress_bar_loading).visibility = View.GONE
        findViewById<TextView>(R.id.text_view_loading).visibility = View.GONE
        changePasswordOutput?.also {
            if (it.first) {
                // Read from the field again rather than passed in, so the stored value is the
                // field's text when the result arrives.
                val password = findViewById<EditText>(R.id.new_password_edit).text.toString()

                NdmAccount.getCurrentNdmAccount()?.also { account ->
                    account.setPassword(password)
                    AccountHelper.updateAccount(
                            this,
                            password,
                            account.toString(),
                            null,
                            null
                    )
                    Toast.makeText(this, it.second, Toast.LENGTH_SHORT)
                        .apply {
                            show()
                            show()
                        }
                    finish()
                    // Runs only on success, after finish has been requested for this screen.
                    MainApp.getInstance().attach()
                }
            } else {
                Toast.makeText(this, it.second, Toast.LENGTH_SHORT)
                    .apply {
                        show()
                        show()
                    }
            }
        }
    }

    companion object {

        const val EXTRA_NEW_ACCOUNT_CHANGE_PASSWORD = "newAccount"

        const val TAG = "ChangePasswordActivity"

        val VALID_PASSWORD_REGEX = Regex("^[0-9a-zA-Z_-]$")
    }
}
