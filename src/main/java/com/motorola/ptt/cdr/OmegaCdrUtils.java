package com.motorola.ptt.cdr;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.motorola.ptt.util.NetworkUtils;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.TimeZone;

/**
 * Conversions of call detail records: to and from the JSON kept in the bank, and to the XML report
 * posted to the CDR server.
 */
public final class OmegaCdrUtils {

    private static final Gson GSON = new Gson();

    private OmegaCdrUtils() {
    }

    /** The type of the active network. */
    public static OmegaCdr.NetworkTechnologyType getNetworkTechnologyType(Context context) {
        switch (NetworkUtils.getActiveNetworkType(context)) {
            case ConnectivityManager.TYPE_WIFI:
                return OmegaCdr.NetworkTechnologyType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return OmegaCdr.NetworkTechnologyType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return OmegaCdr.NetworkTechnologyType.ETHERNET;
            // Any other type maps to NONE.
            default:
                return OmegaCdr.NetworkTechnologyType.NONE;
        }
    }

    /** The device's current offset from UTC in minutes (daylight saving included), e.g. "-180". */
    public static String getCurrentTimezoneOffset() {
        // Milliseconds to minutes: UTC-3 gives -10800000 / 60000 = -180.
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
    }

    /** The bank key of a record: its creation time. */
    public static String getKey(OmegaCdr cdr) {
        // Two records created in the same millisecond share a key, so banking the second replaces
        // the first.
        return String.valueOf(cdr.getCreatedTimestamp());
    }

    public static String toJson(OmegaCdr cdr) {
        return GSON.toJson(cdr);
    }

    /** Null when the text is no banked record. */
    public static OmegaCdr fromJson(String json) {
        try {
            return GSON.fromJson(json, OmegaCdr.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** One report with one cdr element per record; addresses are escaped. */
    public static String toXml(List<OmegaCdr> cdrs) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><omega-cdr ver=\"1\">");
        for (OmegaCdr cdr : cdrs) {
            sb.append("<cdr id=\"").append(getKey(cdr)).append('"')
                    .append(" start=\"").append(cdr.getStartTimestamp()).append('"')
                    .append(" type=\"").append(cdr.getInitialCallType()).append('"')
                    .append(" direction=\"").append(cdr.getDirection()).append('"')
                    .append(" originator=\"").append(escape(cdr.getOriginatorAddress())).append('"')
                    .append(" target=\"").append(escape(cdr.getTargetAddress())).append('"')
                    .append(" duration=\"").append(cdr.getCallDuration()).append('"');
            // A cdr with no termination attribute is a call still open, as sent for records of an
            // earlier run.
            if (cdr.isComplete()) {
                sb.append(" termination=\"").append(cdr.getTerminationReason()).append('"');
            }
            sb.append("/>");
        }
        return sb.append("</omega-cdr>").toString();
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // "&" goes first. Done later, it would turn "&lt;" into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
