package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Fields shared by the pages the server sends for a call: session id, relay call id, the relay
 * server the media goes through and the bare address of the originator.
 */
public abstract class OmicronPageIq extends IQ {
    /**
     * Public fields, filled by each page's Provider and written back by its getChildElementXML.
     */
    public String sid;
    public String rid;
    public String omicronRelayServer;
    public String originator;
}
