/*
 * Shows a help page in an embedded WebView below a toolbar, with a progress bar that stays visible
 * until a page finishes loading. getUrl supplies the address. It either returns a fixed support
 * address, or takes a URL from default shared preferences and appends device, locale and app
 * details as query parameters. Back navigation, from either the back key or the toolbar home
 * button, steps through the WebView history before it leaves the screen. On every resume, the
 * screen closes and opens MainActivity if there is no current account.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Locale;

public class HelpActivity extends BaseActivity {

    public static final String TAG = "HelpActivity";
    public static final String URL_HELP_US = "http://help-us.example/support";
    public static final String URL_HELP_BR = "http://help-br.example/support";
    private static final String PREF_HELP = "preference_help_url";
    private static final String BR_PACKAGE = "com.motorola.ptt.prip.br";
    WebView mHelpWebView;
    ProgressBar progressBar;

    /**
     * Picks what getUrl builds. EULA adds a topic parameter, NII_LOGIN_HELP can return a fixed
     * address, and HELP gets the plain parameter list.
     */
    public enum UrlType {
        HELP,
        EULA,
        NII_LOGIN_HELP
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_dialog);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBarHelp);
        setSupportActionBar(toolbar);

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mHelpWebView = (WebView) findViewById(R.id.help);
        mHelpWebView.getSettings().setJavaScriptEnabled(true);
        mHelpWebView.getSettings().setAllowFileAccess(false);
        // The custom client keeps link navigation inside this WebView and hides the progress bar
        // when a page finishes.
        mHelpWebView.setWebViewClient(new myWebViewClient());
        mHelpWebView.loadUrl(getUrl(this, UrlType.HELP));

        progressBar = findViewById(R.id.progressBarHelp);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This check runs on each resume, not only on create, so returning here after the account
        // is gone redirects to MainActivity, and finish drops this screen from the back stack.
        if (null == AccountHelper.getCurrentAccount(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    public static String getUrl(Context context, UrlType urlType) {
        String url;
        String packageName = MainApp.sManifestPackage;
        // Only the login-help type in the BR_PACKAGE build skips the preference lookup. Every
        // other combination builds the parameterised URL.
        boolean shouldOpenDefaultHelp = urlType == UrlType.NII_LOGIN_HELP && BR_PACKAGE.equals(packageName);

        if (shouldOpenDefaultHelp) {
            return BR_PACKAGE.equals(packageName) ? URL_HELP_BR : URL_HELP_US;
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored preference value overrides the built-in help_url string resource.
            String configuredUrl = sharedPreferences.getString(PREF_HELP, context.getString(R.string.help_url));

            String product = Build.MODEL;
            String osVersion = Build.VERSION.RELEASE;
            String hl = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            String productName = Build.PRODUCT;

            String pckgName = "";
            try {
                // A lookup failure is only logged and leaves the value empty, so the client
                // parameter is still appended, with nothing after the equals sign.
                pckgName = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .packageName;
            } catch (PackageManager.NameNotFoundException e) {
                OLog.e(TAG, e.getMessage());
            }

            String appVersion = "";
            try {
                // The same package lookup is repeated here, and a failure again leaves app-version
                // empty rather than aborting.
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                OLog.e(TAG, e.getMessage());
            }

            // Values are appended without URL encoding, in a fixed order: m, os, hl as
            // language-country, product, client and app-version.
            StringBuilder sb = new StringBuilder(configuredUrl);
            sb.append("?m=");
            sb.append(product);
            sb.append("&os=");
            sb.append(osVersion);
            sb.append("&hl=");
            sb.append(hl);
            sb.append("-");
            sb.append(country);
            sb.append("&product=");
            sb.append(productName);
            sb.append("&client=");
            sb.append(pckgName);
            sb.append("&app-version=");
            sb.append(appVersion);
            // The topic parameter is added last, and only for EULA.
            if (UrlType.EULA == urlType) {
                sb.append("&topic=");
                sb.append("EULA");
            }
            url = sb.toString();
            // Removes every whitespace character from the whole URL, including inside values. For
            // example, a model of "Phone X" ends up as m=PhoneX.
            url = url.replaceAll("\\s", "");
        }

        return url;
    }

    @Override
    public void onBackPressed() {
        // Steps back through pages visited inside the WebView before the activity's own back
        // handling closes the screen.
        if (mHelpWebView.canGoBack()) {
            mHelpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The toolbar up button goes through onBackPressed, so it also walks the WebView history
        // first. Other menu items are reported as unhandled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        }
        return handled;
    }

    private class myWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every page load, not just the first, but after the first load the bar is
            // already hidden.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load each clicked URL itself instead of handing it
            // to another app.
            return false;
        }
    }
}
