/*
 * Builds the child element of a call alert request from one target value.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Request to send a call alert (ca) to a target.
 */
public class StartCallAlertIq extends IQ {
    public static final String ELEMENT_NAME = "ca";

    private String mTarget;

    public void setTarget(String target) {
        mTarget = target;
    }

    @Override
    public String getChildElementXML() {
        // Escaping keeps a quote or ampersand in the target from breaking the single-quoted
        // attribute.
        return "<" + ELEMENT_NAME + " xmlns='omic1' target='" + StringUtils.escapeForXML(mTarget)
                + "' />";
    }
}
