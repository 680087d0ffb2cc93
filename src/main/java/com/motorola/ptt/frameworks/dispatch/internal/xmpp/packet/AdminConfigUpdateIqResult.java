/*
 * Builds the reply to an AdminConfigUpdateIq. It is a RESULT packet that reuses the request's
 * packet ID and swaps its addresses, and it reports whether the command was accepted, why not, and
 * which execution it refers to.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class AdminConfigUpdateIqResult extends IQ {
    public static final String ELEMENT_NAME = "admin-config-update";
    public static final String COMMAND_NOT_IMPLEMENTED = "command-not-implemented";
    public final boolean accept;
    final String rejectReason;
    final String executionId;

    public AdminConfigUpdateIqResult(AdminConfigUpdateIq adminConfigUpdateIq, boolean accept,
            String reason, String executionId) {
        setType(Type.RESULT);
        // Copying the request ID and swapping from and to lets the sender match this reply to its
        // request.
        setPacketID(adminConfigUpdateIq.getPacketID());
        setFrom(adminConfigUpdateIq.getTo());
        setTo(adminConfigUpdateIq.getFrom());
        this.accept = accept;
        this.rejectReason = reason;
        this.executionId = executionId;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' accept='" + accept + "' rejectReason='"
                + escapeAttribute(this.rejectReason) + "' executionId='"
                + escapeAttribute(this.executionId) + "' />";
    }

    /**
     * Replaces the five XML special characters with entities so a value cannot close its
     * single-quoted attribute; for example, it's & ok becomes it&apos;s &amp; ok. Null is returned
     * as null, which string concatenation then writes as the text null.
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
