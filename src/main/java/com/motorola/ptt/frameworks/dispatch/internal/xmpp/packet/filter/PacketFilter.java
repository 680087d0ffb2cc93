package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Decides which packets a PacketListener receives.
 */
public interface PacketFilter {
    /**
     * Called for each packet, and true delivers it to the listener.
     */
    boolean accept(Packet packet);
}
