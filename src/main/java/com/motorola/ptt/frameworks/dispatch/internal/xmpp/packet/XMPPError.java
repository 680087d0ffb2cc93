/*
 * Models an error element in both directions: PacketManager builds it from a parsed error, and
 * toXML writes the type, the condition element and each extension back out, in that order.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The error element of a stanza: a defined condition (urn:ietf:params:xml:ns:xmpp-stanzas) and
 * application extensions such as OmicronError.
 */
public class XMPPError {
    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    /**
     * getCondition() holds the raw parsed element name rather than a constant, so compare it with
     * a constant's toString().
     */
    public enum Condition {
        undefined_condition("undefined-condition"),
        feature_not_implemented("feature-not-implemented"),
        interna_server_error("internal-server-error"),
        item_not_found("item-not-found"),
        service_unavailable("service-unavailable");

        private final String mValue;

        Condition(String value) {
            mValue = value;
        }

        /** The condition's element name, for example "item-not-found". */
        @Override
        public String toString() {
            return mValue;
        }
    }

    private final String mType;
    private final String mCondition;
    private final List<PacketExtension> mExtensions;

    public XMPPError(String type, String condition, List<PacketExtension> extensions) {
        mType = type;
        mCondition = condition;
        // A null list becomes an empty one so getExtension and toXML can iterate without checks. A
        // non-null list is stored as given, so later changes to it show through.
        mExtensions = (extensions == null) ? new ArrayList<PacketExtension>() : extensions;
    }

    public String getCondition() {
        return mCondition;
    }

    /**
     * Both the element name and the namespace must match, and the first such extension wins.
     */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension extension : mExtensions) {
            if (elementName.equals(extension.getElementName())
                    && namespace.equals(extension.getNamespace())) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Example: type cancel, condition item-not-found and no extensions give <error
     * type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>; a null
     * type or condition leaves that part out.
     */
    public String toXML() {
        StringBuilder buf = new StringBuilder("<error");
        if (mType != null) {
            buf.append(" type='").append(StringUtils.escapeForXML(mType)).append('\'');
        }
        buf.append('>');
        if (mCondition != null) {
            buf.append('<').append(mCondition).append(" xmlns='").append(NAMESPACE).append("'/>");
        }
        for (PacketExtension extension : mExtensions) {
            buf.append(extension.toXML());
        }
        return buf.append("</error>").toString();
    }
}
