/*
 * Builds the outgoing content-status reply in the ocontent1 namespace. Callers fill status, ctype,
 * cid and forUser through the setters, and getChildElementXML renders them as one self-closing
 * element. Unlike ContentStatusIq, it writes status last and carries no timestamps.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

public class ContentStatusIqResult extends IQ {
    public static final String ELEMENT_NAME = "content-status";

    public String status;
    public String ctype;
    public String cid;
    public String forUser;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setForUser(String forUser) {
        this.forUser = forUser;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("ocontent1").append("'");
        sb.append(" ctype='").append(escapeXml(ctype)).append("'");
        sb.append(" cid='").append(escapeXml(cid)).append("'");
        sb.append(" for='").append(escapeXml(forUser)).append("'");
        sb.append(" status='").append(escapeXml(status)).append("' />");
        return sb.toString();
    }

    /**
     * Escapes markup characters before a value goes inside a single-quoted attribute; null passes
     * through unchanged.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
