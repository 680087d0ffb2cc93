/*
 * Parses received stanza strings into IQ or Message objects and offers each one to the registered
 * listeners. processPacket calls parsePacket, which reads the root's attributes and then each
 * direct child. Error children become an XMPPError, other children go to the provider
 * ProviderManager holds for their name and namespace, and skipToEnd realigns the parser after
 * every child. The packet is then stamped with its request token and passed, in registration
 * order, to each listener whose filter accepts it. One process-wide instance owns the token
 * counter and the listener list, both java.util.concurrent types shared across threads.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.util.Xml;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.filter.PacketFilter;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.ProviderManager;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Turns the stanzas the voice client receives into packets, through the providers registered in
 * ProviderManager, and hands each one to the listeners whose filter accepts it. Also hands out the
 * packet tokens that tie an answer to its request.
 */
public class PacketManager {
    private static final String TAG = "PacketManager";
    private static final PacketManager sInstance = new PacketManager();

    /**
     * incrementAndGet runs before the first read, so tokens go 1, 2, 3 and stay apart from the -1
     * of unsolicited stanzas until the int wraps past Integer.MAX_VALUE.
     */
    private final AtomicInteger mLastPacketToken = new AtomicInteger(0);
    /**
     * Dispatch iterates a snapshot, so a listener may add or remove listeners from inside
     * processPacket; the change applies from the next stanza.
     */
    private final List<ListenerWrapper> mListeners = new CopyOnWriteArrayList<ListenerWrapper>();

    private static class ListenerWrapper {
        final PacketListener listener;
        final PacketFilter filter;

        ListenerWrapper(PacketListener listener, PacketFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }
    }

    /** A received iq whose child element no provider reads, or that has none (a plain result). */
    private static class UnparsedIQ extends IQ {
        @Override
        public String getChildElementXML() {
            return null;
        }
    }

    public static PacketManager getInstance() {
        return sInstance;
    }

    public int nextPacketToken() {
        return mLastPacketToken.incrementAndGet();
    }

    /** A null filter accepts every packet. */
    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        mListeners.add(new ListenerWrapper(listener, filter));
    }

    /**
     * Matches by identity and removes every wrapper for the listener, so one added twice with
     * different filters is removed entirely. Removing inside the loop works because the iterator
     * walks a snapshot.
     */
    public void removePacketListener(PacketListener listener) {
        for (ListenerWrapper wrapper : mListeners) {
            if (wrapper.listener == listener) {
                mListeners.remove(wrapper);
            }
        }
    }

    /**
     * Called for each stanza that arrives; packetToken is the token of the request it answers, or
     * -1. A stanza that cannot be parsed is logged and dropped.
     */
    public void processPacket(String stanza, int packetToken) {
        Packet packet;
        try {
            packet = parsePacket(stanza);
        } catch (Exception e) {
            OLog.e(TAG, "Cannot parse stanza: " + stanza, e);
            return;
        }
        if (packet == null) {
            return;
        }
        // Set before dispatch because PacketTokenFilter compares this value: a stanza answering
        // token 5 reaches a listener filtered on token 5 but not one filtered on 4.
        packet.setPacketToken(packetToken);
        for (ListenerWrapper wrapper : mListeners) {
            if (wrapper.filter == null || wrapper.filter.accept(packet)) {
                // A RuntimeException in one listener is logged, and the other listeners still
                // receive the packet.
                try {
                    wrapper.listener.processPacket(packet);
                } catch (RuntimeException e) {
                    OLog.e(TAG, "Listener failed on " + stanza, e);
                }
            }
        }
    }

    /** Parses one iq or message stanza; other stanzas give null. */
    public Packet parsePacket(String stanza) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing makes getNamespace return the element's xmlns, which is half of
        // every provider key; without it lookups would see an empty namespace.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(stanza));
        parser.nextTag();
        if ("iq".equals(parser.getName())) {
            return parseIQ(parser);
        } else if ("message".equals(parser.getName())) {
            return parseMessage(parser);
        }
        return null;
    }

    private static IQ parseIQ(XmlPullParser parser) throws Exception {
        String id = parser.getAttributeValue("", "id");
        String to = parser.getAttributeValue("", "to");
        String from = parser.getAttributeValue("", "from");
        IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
        IQ iq = null;
        XMPPError error = null;
        // The loop ends at the end tag with the iq's own depth. Since each child is skipped to its
        // own end, only direct children reach the START_TAG branch.
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                int childDepth = parser.getDepth();
                if ("error".equals(parser.getName())) {
                    error = parseError(parser);
                } else {
                    IQProvider provider = ProviderManager.getInstance()
                            .getIQProvider(parser.getName(), parser.getNamespace());
                    // Only the first child with a registered provider builds the iq, and later
                    // ones are skipped. With several error children, the last one parsed is kept.
                    if (provider != null && iq == null) {
                        iq = provider.parseIQ(parser);
                    }
                }
                // Runs after both branches, so the following next() reaches the next sibling
                // rather than descending into the child just read.
                skipToEnd(parser, childDepth);
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
        }
        if (iq == null) {
            iq = new UnparsedIQ();
        }
        // Set after parsing so every returned iq, provider-built or UnparsedIQ, carries the root's
        // id, addresses, type and error.
        iq.setPacketID(id);
        iq.setTo(to);
        iq.setFrom(from);
        iq.setType(type);
        iq.setError(error);
        return iq;
    }

    private static Message parseMessage(XmlPullParser parser) throws Exception {
        // Unlike an iq, a message keeps every child that has an extension provider, in document
        // order; a later error replaces an earlier one.
        Message message = new Message();
        message.setPacketID(parser.getAttributeValue("", "id"));
        message.setTo(parser.getAttributeValue("", "to"));
        message.setFrom(parser.getAttributeValue("", "from"));
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                int childDepth = parser.getDepth();
                if ("error".equals(parser.getName())) {
                    message.setError(parseError(parser));
                } else {
                    PacketExtension extension = parseExtension(parser);
                    if (extension != null) {
                        message.addExtension(extension);
                    }
                }
                skipToEnd(parser, childDepth);
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
        }
        return message;
    }

    private static XMPPError parseError(XmlPullParser parser) throws Exception {
        // Example: <error type='cancel'><item-not-found
        // xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text
        // xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>...</text></error> gives type cancel,
        // condition item-not-found and no extensions.
        String type = parser.getAttributeValue("", "type");
        String condition = null;
        List<PacketExtension> extensions = new ArrayList<PacketExtension>();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                int childDepth = parser.getDepth();
                if (XMPPError.NAMESPACE.equals(parser.getNamespace())) {
                    // text holds prose, not a condition, so it is skipped; with several condition
                    // elements the last one wins.
                    if (!"text".equals(parser.getName())) {
                        condition = parser.getName();
                    }
                } else {
                    PacketExtension extension = parseExtension(parser);
                    if (extension != null) {
                        extensions.add(extension);
                    }
                }
                skipToEnd(parser, childDepth);
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
        }
        return new XMPPError(type, condition, extensions);
    }

    private static PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        PacketExtensionProvider provider = ProviderManager.getInstance()
                .getExtensionProvider(parser.getName(), parser.getNamespace());
        // Null makes the caller drop the element, which skipToEnd still consumes.
        return (provider == null) ? null : provider.parseExtension(parser);
    }

    /**
     * Moves to the end tag of the element opened at the given depth; some providers return at the
     * start tag, others at the end tag.
     */
    private static void skipToEnd(XmlPullParser parser, int depth) throws Exception {
        // Returns at once when already on the matching end tag, as after parseError; END_DOCUMENT
        // ends the loop on truncated input.
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.next() == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }
}
