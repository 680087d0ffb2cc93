/*
 * Reply to a CallAlertPageIq. It is a RESULT packet with the request's packet ID and swapped
 * addresses, echoing the request's sid, element name and track id and adding whether the alert was
 * accepted and the call end reason.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class CallAlertPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "ca-page";
    public final String sid;
    public final Boolean accept;
    public final String callEndReason;
    public final String name;
    private String trackId;

    public CallAlertPageIqResult(final CallAlertPageIq callAlertPage, final Boolean accept,
            final String callEndReason) {
        setType(Type.RESULT);
        setPacketID(callAlertPage.getPacketID());
        setFrom(callAlertPage.getTo());
        setTo(callAlertPage.getFrom());
        this.sid = callAlertPage.sid;
        this.accept = accept;
        this.callEndReason = callEndReason;
        // Reusing the request's element name makes the reply use ca-page-omg whenever the request
        // did.
        this.name = callAlertPage.name;
        this.trackId = callAlertPage.getTrackId();
    }

    @Override
    public String getChildElementXML() {
        // accept is a Boolean, so a null value is written as accept='null'. The string values are
        // escaped first, and a null one is written as the text null.
        return "<" + name + " xmlns='omic1' sid='" + escapeAttribute(sid) + "' accept='"
                + accept + "' reason='" + escapeAttribute(callEndReason) + "' trackId='"
                + escapeAttribute(trackId) + "' />";
    }

    /**
     * Maps &, <, >, ' and " to entities, one character at a time; null input returns null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
