/*
 * Builds the acknowledgement for a content page. It is a RESULT IQ in the ocontent1 namespace that
 * echoes the content's originator, type and id and adds an error flag. The constructor sets only
 * the packet type; the other fields come from the setters.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Result for Omicron content page packets.
 */
public class ContentPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "content-page";
    public String orig;
    public String ctype;
    public String cid;
    public boolean hasError;

    public ContentPageIqResult() {
        setType(Type.RESULT);
    }

    public String getOrig() {
        return orig;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public void setHasErrors(boolean hasError) {
        this.hasError = hasError;
    }

    /**
     * hasError is written as error='true' or error='false'. The three strings are escaped, and a
     * null one is written as the text null.
     */
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='ocontent1' ctype='"
                + escapeAttribute(ctype) + "' cid='" + escapeAttribute(cid) + "' orig='"
                + escapeAttribute(orig) + "' error='" + hasError + "' />";
    }

    /**
     * Uses the same escaping as the other packets: &, <, >, ' and " become entities, and null
     * passes through as null.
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
