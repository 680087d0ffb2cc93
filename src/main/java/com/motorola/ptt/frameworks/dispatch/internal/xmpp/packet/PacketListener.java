package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Receives the packets that PacketManager parsed and that the listener's filter accepted.
 */
public interface PacketListener {
    /**
     * Runs on the thread that called PacketManager.processPacket. A RuntimeException thrown here
     * is logged, and the remaining listeners still run.
     */
    void processPacket(Packet packet);
}
