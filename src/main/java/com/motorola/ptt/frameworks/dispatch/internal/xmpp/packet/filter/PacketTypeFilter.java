/*
 * Selects packets by runtime class for PacketManager listeners.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Accepts packets of the given class or its subclasses.
 */
public class PacketTypeFilter implements PacketFilter {
    private final Class<? extends Packet> mPacketType;

    public PacketTypeFilter(Class<? extends Packet> packetType) {
        mPacketType = packetType;
    }

    @Override
    public boolean accept(Packet packet) {
        // isInstance matches subclasses, so IQ.class accepts PingIq and every other IQ; a null
        // packet gives false.
        return mPacketType.isInstance(packet);
    }
}
