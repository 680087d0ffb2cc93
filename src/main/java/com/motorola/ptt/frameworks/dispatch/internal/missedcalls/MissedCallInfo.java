/*
 * Turns a JSON list of missed-call records into a set of immutable MissedCallInfo values, one per
 * timestamp. buildFromJson parses the outer array and hands each object to createMissedCalls.
 * createMissedCalls expands every event entry's comma-separated times into separate instances.
 * Parse failures are logged rather than thrown, so callers get back a set that may be partial or
 * empty. Set membership depends on equals and hashCode, which compare only the time, originator
 * and event type.
 */
package com.motorola.ptt.frameworks.dispatch.internal.missedcalls;

import com.motorola.ptt.call.ServerCallType;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissedCallInfo {
    private static final String TAG = MissedCallInfo.class.getSimpleName();

    private final String mOriginator;
    private final long mEventTime;
    private final ServerCallType mEventType;
    private final String mAddress;
    private final String mConversationId;

    /**
     * Private, so instances come only from createMissedCalls and every field is filled from parsed
     * JSON.
     */
    private MissedCallInfo(String originator, String address, long time, String conversationId, ServerCallType missedCallType) {
        mOriginator = originator;
        mEventTime = time;
        mEventType = missedCallType;
        mAddress = address;
        mConversationId = conversationId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getOriginator() {
        return mOriginator;
    }

    public long getEventTime() {
        return mEventTime;
    }

    public ServerCallType getEventType() {
        return mEventType;
    }

    /**
     * Null input gives an empty set. If an outer element is not an object, the JSONException ends
     * the loop, but entries gathered from earlier elements are still returned.
     */
    public static Set<MissedCallInfo> buildFromJson(String eventTimesJson) {
        Set<MissedCallInfo> missedCalls = new HashSet<MissedCallInfo>();

        if (eventTimesJson == null) {
            return missedCalls;
        }

        try {
            JSONArray missedCallsJson = new JSONArray(eventTimesJson);
            for (int i = 0; i < missedCallsJson.length(); i++) {
                JSONObject missedCallJson = missedCallsJson.getJSONObject(i);

                missedCalls.addAll(createMissedCalls(missedCallJson));
            }
        } catch (JSONException e) {
            OLog.e(TAG, "Error parsing missed call json", e);
        }

        return missedCalls;
    }

    /**
     * Each object needs originator, conversationId and eventTime, and address falls back to
     * originator when it is absent. A missing required key stops the rest of this object, and the
     * entries collected so far are returned.
     */
    public static Set<MissedCallInfo> createMissedCalls(JSONObject missedCallJson) {
        Set<MissedCallInfo> missedCalls = new HashSet<MissedCallInfo>();

        try {
            String originator = missedCallJson.getString("originator");
            String address = missedCallJson.optString("address", originator);
            String conversationId = missedCallJson.getString("conversationId");
            // The eventTime value is read as a string and parsed again as a JSON array, so it
            // holds nested JSON text. Example: one event with time "100,200" and event 1 yields
            // two entries, at times 100 and 200, each typed ServerCallType.values()[1].
            JSONArray missedCallEventsArray = new JSONArray(missedCallJson.getString("eventTime"));

            for (int eventIdx = 0; eventIdx < missedCallEventsArray.length(); eventIdx++) {
                JSONObject missedCallEventJson = missedCallEventsArray.getJSONObject(eventIdx);

                // Tokens are not trimmed, so in "100, 200" Long.parseLong fails on " 200" and only
                // that token is skipped.
                String[] timesString = missedCallEventJson.getString("time").split(",");
                // Used as an index into ServerCallType.values(). A negative or too-large value
                // hits the ArrayIndexOutOfBoundsException branch below, which drops that timestamp
                // only.
                int eventType = missedCallEventJson.getInt("event");

                for (String timeString : timesString) {
                    try {
                        missedCalls.add(new MissedCallInfo(
                                originator,
                                address,
                                Long.parseLong(timeString),
                                conversationId,
                                ServerCallType.values()[eventType]));
                    } catch (NumberFormatException nfe) {
                        OLog.e(TAG, "Could not convert missed call timestamp", nfe);
                    } catch (ArrayIndexOutOfBoundsException aioobe) {
                        OLog.e(TAG, "Unknown missed call event type", aioobe);
                    }
                }
            }
        } catch (JSONException e) {
            OLog.e(TAG, "Error parsing missed call json", e);
        }

        return missedCalls;
    }

    @Override
    public String toString() {
        return "MissedCallInfo{" +
                "mEventTime=" + mEventTime +
                ", mOriginator='" + mOriginator + '\'' +
                ", mEventType=" + mEventType +
                ", mConversationId" + mConversationId +
                '}';
    }

    /**
     * Address and conversation id are not compared, so two records with the same time, originator
     * and type collapse into one set entry even when those differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MissedCallInfo recentCall = (MissedCallInfo) o;
        if (mEventTime != recentCall.mEventTime) {
            return false;
        }
        if (!Objects.equals(mOriginator, recentCall.mOriginator)) {
            return false;
        }
        return mEventType == recentCall.mEventType;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XORing its high and low halves, the same as
        // Long.hashCode. It uses the same three fields as equals, so equal objects hash alike.
        int result = (int) (mEventTime ^ (mEventTime >>> 32));
        result = 31 * result + (mOriginator != null ? mOriginator.hashCode() : 0);
        result = 31 * result + (mEventType != null ? mEventType.hashCode() : 0);
        return result;
    }
}
