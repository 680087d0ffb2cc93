/*
 * Request for the content capabilities of one user, sent as an empty content-cap element in the
 * ocontent1 namespace whose for attribute names that user.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

public class ContentCapReqIq extends IQ {
    public static final String ELEMENT_NAME = "content-cap";
    public String forUser;
    public void setForUser(String forUser) {
        this.forUser = forUser;
    }

    public String getForUser() {
        return forUser;
    }

    /**
     * forUser is escaped first; if it is null, escapeAttribute returns null and the concatenation
     * writes for='null'.
     */
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='ocontent1" +
                "' for='" + escapeAttribute(forUser)
                + "' />";
    }

    /**
     * Turns &, <, >, ' and " into entities, one character at a time; null passes through as null.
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
