package com.motorola.ptt;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the terms and conditions (the help site's EULA topic) that the user accepts on the
 * welcome screen and when the terms change.
 */
public class EulaDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        // JavaScript and local file access are off. The terms page is shown as static content.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setAllowFileAccess(false);
        // With a WebViewClient set, links on the page open inside this WebView instead of in a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(HelpActivity.getUrl(requireContext(), HelpActivity.UrlType.EULA));

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.terms_conditions)
                .setView(webView)
                .setPositiveButton(R.string.ok_label, null)
                .create();
    }
}
