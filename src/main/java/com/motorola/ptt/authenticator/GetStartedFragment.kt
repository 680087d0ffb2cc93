/*
 * Shows the Get Started screen and routes its login and sign-up buttons to destinations chosen
 * from BuildConfig.APPLICATION_ID. Once a stored flag shows the screen was passed, it moves
 * straight to login. Both buttons set that flag before navigating, so after the first tap, later
 * visits skip the screen. The help link and the create-account link open URLs through openBrowser.
 * onResume gives the window white status and navigation bars with light-bar styling on API 26 and
 * later.
 */
package com.motorola.ptt.authenticator

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.webkit.URLUtil
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import com.motorola.ptt.BuildConfig
import com.motorola.ptt.HelpActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

/**
 * Fragment for the Get Started page.
 */
class GetStartedFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_get_started, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Mototalk selects email login, and every other application ID selects phone login. The
        // PRIP BR branch and the default branch give the same action.
        val isMototalkFlavor = BuildConfig.APPLICATION_ID == "com.motorola.mototalk"
        val isPripBrFlavor = BuildConfig.APPLICATION_ID == "com.motorola.ptt.prip.br"

        val logInFragmentId = if (isMototalkFlavor) {
            R.id.action_getStartedFragment_to_emailLoginFragment
        } else if (isPripBrFlavor) {
            R.id.action_getStartedFragment_to_PhoneLoginFragment
        } else {
            R.id.action_getStartedFragment_to_PhoneLoginFragment
        }
        // When the flag is set, navigation runs during onViewCreated by invoking a navigate
        // listener with the login button as its view, so no tap is needed.
        if (isAfterWelcome()) {
            val navController = Navigation.createNavigateOnClickListener(logInFragmentId, null)
            navController.onClick(requireView().findViewById(R.id.btn_login))
        }

        requireView().findViewById<Button>(R.id.btn_login)
            .setOnClickListener {
                // The flag is saved before navigating, so returning to this fragment afterwards
                // skips straight to login.
                setPassWelcome()
                val navController = Navigation.createNavigateOnClickListener(logInFragmentId, null)
                navController.onClick(requireView().findViewById(R.id.btn_login))
            }

        requireView().findViewById<Button>(R.id.btn_signup)
            .setOnClickListener {
                setPassWelcome()
                // Same mapping as for login: Mototalk goes to email sign-up and all other builds
                // go to phone sign-up.
                val signUpFragmentId = if (isMototalkFlavor) {
                    R.id.action_getStartedFragment_to_signUpEmailFragment
                } else if (isPripBrFlavor) {
                    R.id.action_getStartedFragment_to_signUpPhoneFragment
                } else {
                    R.id.action_getStartedFragment_to_signUpPhoneFragment
                }
                val navController = Navigation.createNavigateOnClickListener(signUpFragmentId, null)
                navController.onClick(requireView().findViewById(R.id.btn_signup))
            }

        val textHelp = requireView().findViewById<TextView>(R.id.text_view_help)
        textHelp.setOnClickListener {
            val url = HelpActivity.getUrl(view.context, HelpActivity.UrlType.HELP)

            openBrowser(url)
        }

        val newAccountView = requireView().findViewById<TextView>(R.id.text_view_new_account)
        // The create-account link is shown or hidden according to MainApp.hasCreateAccount(), and
        // its tap handler is attached either way.
        newAccountView.visibility = MainApp.hasCreateAccount().toVisibility()
        newAccountView.setSafeOnClickListener {
            openCreateAccountUrl()
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing is changed while the fragment has no context or its activity has no window.
        context?.let { ctx ->
            val activity = this.activity
            activity?.window?.let { window ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    // This assignment replaces the whole systemUiVisibility value, so any other
                    // flags set there before are cleared.
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                    window.navigationBarColor = ContextCompat.getColor(ctx, R.color.WHITE)
                    window.statusBarColor = ContextCompat.getColor(ctx, R.color.WHITE)
                }
            }
        }
    }

    private fun isAfterWelcome(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key reads as false, so on a fresh install the screen is shown rather than
        // skipped.
        return preferences.getBoolean("preferences_get_started_complete", false)
    }

    private fun setPassWelcome() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putBoolean("preferences_get_started_complete", true)
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // isAfterWelcome reads true straight away.
        editor.apply()
    }

    private fun openBrowser(url: String) {
        // Any exception from building or launching the intent, such as no activity able to view
        // the URL, is logged and not rethrown.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            OLog.e(TAG, "Couldn\'t parse URL: $url \n Error: $e")
        }
    }

    private fun openCreateAccountUrl() {
        val createAccountUrl = MainApp.getCreateAccountUrl()
        if (URLUtil.isValidUrl(createAccountUrl)) {
            openBrowser(createAccountUrl)
        } else if (!MainApp.getCreateAccountUrl().contains(HTTP_PREFIX) &&
            URLUtil.isValidUrl("$HTTPS_PREFIX$createAccountUrl")) {
            openBrowser("$HTTPS_PREFIX$createAccountUrl")
        } else {
            OLog.w(TAG, "URL provided is not a valid URL: $createAccountUrl")
        }
    }

    companion object {
        const val TAG = "GetStartedFragment"
        /**
         * Prefix added to a bare create-account address that contains no HTTP_PREFIX.
         */
        const val HTTPS_PREFIX = "https://"
        const val HTTP_PREFIX = "http://"
    }

}
