/*
 * XMPP packet extension for the floor element in the omic1 namespace. Provider reads one from a
 * pull parser, and toXML writes the same fields back out. Parsing takes sid, state and talker as
 * given. It overrides the default vocoder and channel only when those attributes are present and
 * leaves recording null when the attribute is absent. It then collects every vocoder-option child
 * into a name-to-value map until the closing floor tag. Only Provider fills in the fields, since
 * they have getters but no setters.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Floor state of a call as the server sends it: "talking" (this device has the floor),
 * "listening" (talker has it), "open" (nobody) or "fd" (full duplex), with the vocoder to use, its
 * options (PL, RR, PT) and the media channel.
 */
public class FloorStatus implements PacketExtension {
    public static final String ELEMENT_NAME = "floor";
    public static final String OPTION_ELEMENT_NAME = "vocoder-option";

    /** Vocoder bit this device uses by default: 1 VSELP, 2 OPUS. */
    public static int DEFAULT_VOCODER = 2;

    private String mSid;
    private String mState;
    private String mTalker;
    /**
     * Set from DEFAULT_VOCODER when the object is built, so a later change to that non-final
     * static affects only objects made afterwards. A vocoder attribute overrides it.
     */
    private int mVocoder = DEFAULT_VOCODER;
    /**
     * Option names map to integer values. A repeated name keeps the last value read, and an option
     * without a name attribute is stored under a null key.
     */
    private HashMap<String, Integer> mVocoderOptions = new HashMap<String, Integer>();
    /**
     * Used as-is when the channel attribute is absent.
     */
    private int mCallChannelTarget = OslConstants.TRANSPORT_TYPE_RELAY;
    private Boolean mCallRecording;

    public String getSid() {
        return mSid;
    }

    public String getState() {
        return mState;
    }

    public String getTalker() {
        return mTalker;
    }

    public int getVocoder() {
        return mVocoder;
    }

    /**
     * Returns the field itself, so changes made by the caller show up in later toXML output.
     */
    public HashMap<String, Integer> getVocoderOptions() {
        return mVocoderOptions;
    }

    public int getCallChannelTarget() {
        return mCallChannelTarget;
    }

    /** Null when the server did not say whether the call is recorded. */
    public Boolean isCallRecording() {
        return mCallRecording;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns='omic1' sid='")
                .append(StringUtils.escapeForXML(mSid)).append("' state='")
                .append(StringUtils.escapeForXML(mState)).append("'");
        if (mTalker != null) {
            buf.append(" talker='").append(StringUtils.escapeForXML(mTalker)).append("'");
        }
        // Vocoder and channel are always written because they always hold a value, either the
        // default or a parsed one.
        buf.append(" vocoder='").append(mVocoder).append("' channel='")
                .append(mCallChannelTarget).append("'");
        // Leaving the attribute out when the value is unknown matches the parser, which keeps the
        // field null when the attribute is missing.
        if (mCallRecording != null) {
            buf.append(" recording='").append(mCallRecording).append("'");
        }
        buf.append(">");
        // Options come out in HashMap iteration order, which is not fixed and need not match the
        // order they were parsed in.
        for (Map.Entry<String, Integer> option : mVocoderOptions.entrySet()) {
            buf.append("<").append(OPTION_ELEMENT_NAME).append(" name='")
                    .append(StringUtils.escapeForXML(option.getKey())).append("' value='")
                    .append(option.getValue()).append("'/>");
        }
        return buf.append("</").append(ELEMENT_NAME).append(">").toString();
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
            // The namespace is read from the current element, so the parser must sit on the floor
            // start tag when this is called.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            FloorStatus floor = new FloorStatus();
            floor.mSid = parser.getAttributeValue("", "sid");
            floor.mState = parser.getAttributeValue("", "state");
            floor.mTalker = parser.getAttributeValue("", "talker");
            String vocoder = parser.getAttributeValue("", "vocoder");
            if (vocoder != null) {
                // A non-numeric vocoder or channel value makes Integer.parseInt throw
                // NumberFormatException, which leaves through the throws clause.
                floor.mVocoder = Integer.parseInt(vocoder);
            }
            String channel = parser.getAttributeValue("", "channel");
            if (channel != null) {
                floor.mCallChannelTarget = Integer.parseInt(channel);
            }
            String recording = parser.getAttributeValue("", "recording");
            if (recording != null) {
                // Boolean.valueOf yields true only for "true" in any letter case; any other text
                // gives false, not null.
                floor.mCallRecording = Boolean.valueOf(recording);
            }
            // Reads forward until the end tag of the floor element, skipping text and any other
            // child elements.
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG
                        && OPTION_ELEMENT_NAME.equals(parser.getName())) {
                    // An option without a value attribute makes Integer.valueOf throw
                    // NumberFormatException, so the whole packet fails to parse.
                    floor.mVocoderOptions.put(parser.getAttributeValue("", "name"),
                            Integer.valueOf(parser.getAttributeValue("", "value")));
                } else if (event == XmlPullParser.END_TAG
                        && ELEMENT_NAME.equals(parser.getName())) {
                    break;
                }
            }
            return floor;
        }
    }
}
