package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.Packet;

/**
 * Accepts a packet only when every one of its filters accepts it.
 */
public class AndFilter implements PacketFilter {
    private final PacketFilter[] mFilters;

    public AndFilter(PacketFilter... filters) {
        mFilters = filters;
    }

    @Override
    public boolean accept(Packet packet) {
        // Stops at the first filter that refuses, so later filters are not run. With no filters,
        // every packet is accepted.
        for (PacketFilter filter : mFilters) {
            if (!filter.accept(packet)) {
                return false;
            }
        }
        return true;
    }
}
