package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Settings shared by the omic1 packets.
 */
public class Omicron {
    /**
     * When above 0, packets that support it pad their element with a random attribute up to
     * about this many characters (preference_omicron_bloat_size).
     */
    public static int sBloatedOmicronMsgLength = 0;
}
