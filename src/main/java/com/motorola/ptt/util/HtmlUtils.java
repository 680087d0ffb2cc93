package com.motorola.ptt.util;

import android.text.Html;
import android.text.Spanned;

/** Turns the small HTML snippets of buttons and server texts into styled text. */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    /** A null snippet gives empty text. */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}
