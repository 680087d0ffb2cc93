package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Accepts the answer to the request sent with the given packet token.
 */
public class PacketTokenFilter implements PacketFilter {
    private final int mPacketToken;

    public PacketTokenFilter(int packetToken) {
        mPacketToken = packetToken;
    }

    @Override
    public boolean accept(Packet packet) {
        // Matches on the token alone. Put it in an AndFilter with PacketTypeFilter to check the
        // type too.
        return packet.getPacketToken() == mPacketToken;
    }
}
