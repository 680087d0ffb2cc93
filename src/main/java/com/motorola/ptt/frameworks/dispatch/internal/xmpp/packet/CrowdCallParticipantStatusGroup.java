/*
 * Holds the per-participant statuses of one crowd call session as a cc-status-group2 extension in
 * the omic1 namespace. The nested Provider reads sid, then walks the child cc-status elements
 * until the group's end tag, turning each one into a CrowdCallParticipantStatus keyed by its from
 * address. update merges another group into this one, and toXML writes the map back as nested
 * cc-status elements.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CrowdCallParticipantStatusGroup implements PacketExtension {
    public static final String ELEMENT_NAME = "cc-status-group2";

    public static class Provider implements PacketExtensionProvider {
        public PacketExtension parseExtension(XmlPullParser parser)
                throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCallParticipantStatusGroup group = new CrowdCallParticipantStatusGroup();

            group.sid = parser.getAttributeValue("", "sid");
            // Keyed by the from attribute. If two cc-status children share an address, the later
            // one replaces the earlier. A missing from becomes a null key, which HashMap accepts.
            HashMap<String, CrowdCallParticipantStatus> statuses = new HashMap<String, CrowdCallParticipantStatus>();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG
                        && parser.getName().equals("cc-status")) {
                    String status = parser.getAttributeValue("", "status");

                    String dropCode = parser.getAttributeValue("", "code");
                    String reason = parser.getAttributeValue("", "reason");
                    String contact = parser.getAttributeValue("", "from");
                    final String remoteRecording =
                            parser.getAttributeValue("", "remote-recording");


                    // Boolean.parseBoolean treats a missing remote-recording attribute, or any
                    // text other than true in any case, as false.
                    CrowdCallParticipantStatus packetStatus =
                        new CrowdCallParticipantStatus(
                                CrowdCallParticipantStatus.Status.fromString(status),
                                dropCode,
                                reason,
                                Boolean.parseBoolean(remoteRecording));


                    statuses.put(contact, packetStatus);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals(ELEMENT_NAME)) {
                    done = true;
                }

            }

            group.statuses = statuses;
            return group;
        }
    }

    /**
     * Only the Provider assigns this map, so a group made with the default constructor has a null
     * map; update and toXML both need it set.
     */
    private HashMap<String, CrowdCallParticipantStatus> statuses;
    private String sid;

    public void update(CrowdCallParticipantStatusGroup other) {
        // Entries from other overwrite this group's entries for the same address, and this group's
        // remaining entries stay.
        statuses.putAll(other.getStatuses());
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");
        sb.append(" sid='").append(escapeXml(this.sid)).append("'");
        sb.append(">");
        // HashMap order is unspecified, so the cc-status children may come out in any order.
        for (Map.Entry<String, CrowdCallParticipantStatus> status : statuses.entrySet()) {
            CrowdCallParticipantStatus participantStatus = status.getValue();
            sb.append("<cc-status");
            sb.append(" from='").append(escapeXml(status.getKey())).append("'");
            sb.append(" status='").append(participantStatus.status).append("'");
            // code and reason are written only for dropped participants. For NOT_DROPPED the
            // element carries just from, status and remote-recording.
            if (participantStatus.droppedReason != CrowdCallParticipantStatus.DroppedReason.NOT_DROPPED) {
                sb.append(" code='").append(participantStatus.droppedReason.code).append("'");
                sb.append(" reason='").append(participantStatus.droppedReason.description).append("'");
            }
            sb.append(" remote-recording='").append(participantStatus.recordingCall).append("'");
            sb.append("/>");
        }
        sb.append("</").append(ELEMENT_NAME).append(">");
        return sb.toString();
    }

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    public String getSid() {
        return sid;
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it changes this group.
     */
    public HashMap<String, CrowdCallParticipantStatus> getStatuses() {
        return statuses;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }
}
