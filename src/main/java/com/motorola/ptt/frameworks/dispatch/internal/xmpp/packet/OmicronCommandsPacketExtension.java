/*
 * Parses and writes the omicron-commands extension, keeping the command as raw text and the
 * timestamp as a long. CommandTypes maps that text to a known command only when asked. Parsing
 * accepts any command string, so an unknown command fails only when fromValue is called on it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * A command from the server (for example "reconnect") with the server time it was given.
 */
public class OmicronCommandsPacketExtension implements PacketExtension {
    public static final String ELEMENT_NAME = "omicron-commands";

    /**
     * Each constant holds the exact attribute text it matches, and matching is case-sensitive.
     */
    public enum CommandTypes {
        RECONNECT("reconnect");

        private final String mValue;

        CommandTypes(String value) {
            mValue = value;
        }

        /** Throws IllegalArgumentException for a command this client does not know. */
        public static CommandTypes fromValue(String value) {
            // Checks the constants one by one. A null value matches none of them and also ends in
            // the exception.
            for (CommandTypes type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown command " + value);
        }
    }

    /**
     * The raw command attribute, null when absent. Pass it to CommandTypes.fromValue to get the
     * enum.
     */
    private String mCommandType;
    private long mServerCommandTimestamp;

    public String getCommandType() {
        return mCommandType;
    }

    public long getServerCommandTimestamp() {
        return mServerCommandTimestamp;
    }

    @Override
    public String toXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' command='"
                + StringUtils.escapeForXML(mCommandType) + "' timestamp='"
                + mServerCommandTimestamp + "'/>";
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OmicronCommandsPacketExtension extension = new OmicronCommandsPacketExtension();
            extension.mCommandType = parser.getAttributeValue("", "command");
            String timestamp = parser.getAttributeValue("", "timestamp");
            // A missing timestamp becomes 0. Non-numeric text throws NumberFormatException out of
            // the parse.
            extension.mServerCommandTimestamp = (timestamp == null) ? 0L : Long.parseLong(timestamp);
            return extension;
        }
    }
}
