package com.motorola.ptt.authenticator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.motorola.ptt.MainApp
import com.motorola.ptt.R

/**
 * Hosts the login and sign-up screens (R.xml.login_navigation). In simplified login mode the flow
 * starts at GetStartedFragment; otherwise the user logs in to a given server with
 * GenericLoginFragment. The fragments show a progress dialog here while a request runs.
 */
class AuthenticatorActivity : AppCompatActivity() {

    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authenticator)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        val graph = navController.navInflater.inflate(R.xml.login_navigation)
        // The graph's own start is the simplified flow. It is replaced before setGraph, since the
        // start destination must be set before the graph is attached.
        if (!MainApp.isSimpleLoginModeOn()) {
            graph.startDestination = R.id.genericLoginFragment
        }
        // The intent extras become the start fragment's arguments, so values passed in by
        // Authenticator reach the first screen.
        navController.setGraph(graph, intent.extras)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The sign-up screens show an up arrow in their tool bar.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows a dialog that blocks the screen until dismissProgressDialog; a second call while it
     * shows does nothing.
     */
    fun showProgressDialog() {
        // A finishing activity gets no dialog, since its window would be gone before dismiss.
        if (progressDialog?.isShowing == true || isFinishing) {
            return
        }
        progressDialog = AlertDialog.Builder(this)
            .setView(LayoutInflater.from(this).inflate(R.layout.dialog_progress, null))
            .setCancelable(false)
            .show()
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Dismissed before super so the dialog's window does not outlive the activity.
     */
    override fun onDestroy() {
        dismissProgressDialog()
        super.onDestroy()
    }
}
