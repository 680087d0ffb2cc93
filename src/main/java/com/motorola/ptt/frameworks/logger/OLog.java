package com.motorola.ptt.frameworks.logger;

import android.util.Log;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * The app's logger over android.util.Log. The level is a position of the olog_level list that
 * OLogSettingsActivity stores as "preference_olog_dbg_level" (and MainApp applies at start):
 * 0 verbose, 1 debug, 2 info, 3 warn, 4 error, 5 none. A message is written when its own level
 * is at or above the set one. Customer KPI lines are written once customer logging is enabled.
 */
public final class OLog {
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int NONE = 5;

    private static final String KPI_TAG = "_KPI";

    /**
     * volatile, so a level set on one thread takes effect for logging on all others.
     */
    private static volatile int sLogLevel = getDefaultLogLevel();
    private static volatile boolean sCustomerLogging = false;

    private OLog() {
    }

    public static int getDefaultLogLevel() {
        // The default is DEBUG, so verbose lines are dropped until the level is lowered.
        return DEBUG;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    public static boolean isLoggable(String tag, int level) {
        // With the level at INFO (2), d (1) is dropped and w (3) is written. NONE (5) drops
        // everything, as no message level reaches 5.
        return level >= sLogLevel;
    }

    public static void enableCustomerLogging() {
        // Nothing here turns customer logging off again once it is enabled.
        sCustomerLogging = true;
    }

    /** Writes a customer KPI line, tagged by technology (e.g. OMICRON_KPI), when enabled. */
    public static void customerKpi(String msg, Dispatch.Technology technology) {
        if (sCustomerLogging) {
            // Written at info level whatever the set level is. A null technology falls back to
            // Dispatch.Technology.UNKNOWN for the tag.
            Log.i((technology == null ? Dispatch.Technology.UNKNOWN : technology) + KPI_TAG,
                    String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" here and in every method below.
        if (isLoggable(tag, VERBOSE)) Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, VERBOSE)) Log.v(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg) {
        if (isLoggable(tag, DEBUG)) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, DEBUG)) Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        if (isLoggable(tag, INFO)) Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, INFO)) Log.i(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, String msg) {
        if (isLoggable(tag, WARN)) Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, WARN)) Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        if (isLoggable(tag, ERROR)) Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, ERROR)) Log.e(tag, String.valueOf(msg), tr);
    }
}
