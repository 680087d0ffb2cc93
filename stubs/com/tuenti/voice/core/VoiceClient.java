// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil. Its XMPP stream goes to the signalling-server
// stand-in (standin.signalling.SignallingServer) in the same process: each stanza the app sends is
// handed to the server, and what the server sends back is read on this client's reader thread and
// handed to CallManager.processPacket, with the packet token of the request it answers.
package com.tuenti.voice.core;

import android.content.Context;
import android.util.Log;

import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import standin.signalling.SignallingServer;

/**
 * The voice client: logs in to the signalling server, sends iq and message stanzas, reads the
 * server's stanzas, and keeps the keep-alive times the app's keep-alive logic reads. Jingle (P2P)
 * media is not carried in-process, so each P2P call it starts is rejected by the peer.
 */
public class VoiceClient implements SignallingServer.Client {
    private static final String TAG = "VoiceClient";

    private final ExecutorService mReader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VoiceClient-reader");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Integer> mPendingTokens = new ConcurrentHashMap<String, Integer>();
    private final Set<Long> mCalls = ConcurrentHashMap.newKeySet();
    private final AtomicLong mNextStanzaId = new AtomicLong();
    private final AtomicLong mNextCallId = new AtomicLong();

    private ConnectionManager mConnectionManager;
    private CallManager mCallManager;
    private volatile String mJid;
    private volatile boolean mIgnoreBadSslCertificates;

    private volatile long mNonKeepalivePacketActivityTime;
    private volatile long mPreviousSavedNonKeepalivePacketSentTime;
    private volatile long mLastKeepalivePacketSentTime;

    public void setConnectionManager(ConnectionManager connectionManager) {
        mConnectionManager = connectionManager;
    }

    public void setCallManager(CallManager callManager) {
        mCallManager = callManager;
    }

    public void init(Context context) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
    }

    /**
     * Opens the stream: OPENING, then OPEN once the server accepted the user and password, or
     * an UNAUTHORIZED error. Only username, password and resource matter to the in-process server.
     */
    public void login(String username, String password, String resource, String stunHost,
            String relayHost, String turnHost, String turnUsername, String turnPassword,
            String xmppHost, int xmppPort, int xmppUseSsl, int portAllocatorFlags,
            boolean isGtalk, String deviceId, String networkType, String networkOperator,
            boolean isRoaming, String timezoneOffset, String operatingSystem,
            String appVersion, String appPackage, String pushToken, String pushTokenType) {
        mReader.execute(() -> {
            mConnectionManager.handleXmppStateChanged(XmppState.OPENING.ordinal());
            String jid = username + "/" + resource;
            if (SignallingServer.getInstance().login(this, jid, password)) {
                mJid = jid;
                mNonKeepalivePacketActivityTime = System.currentTimeMillis();
                mConnectionManager.handleXmppStateChanged(XmppState.OPEN.ordinal());
            } else {
                mConnectionManager.handleXmppError(XmppError.UNAUTHORIZED.ordinal(),
                        XmppStreamError.not_authorized.toString());
            }
        });
    }

    public void logout() {
        mReader.execute(() -> {
            if (mJid != null) {
                SignallingServer.getInstance().logout(this);
                mJid = null;
            }
            mPendingTokens.clear();
            mConnectionManager.handleXmppStateChanged(XmppState.CLOSED.ordinal());
        });
    }

    public void sendIq(int packetToken, String type, String to, String childXml) {
        sendIq(packetToken, type, to, childXml, null);
    }

    /** A null id gets a new one; the answer to a get or set comes back with packetToken. */
    public void sendIq(int packetToken, String type, String to, String childXml, String id) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        sendStanza(iq(packetToken, type, to, childXml, id));
    }

    /** Like sendIq, but counted as keep-alive traffic, not as activity. */
    public void sendPingIq(int packetToken, String type, String to, String childXml) {
        mPreviousSavedNonKeepalivePacketSentTime = mNonKeepalivePacketActivityTime;
        mLastKeepalivePacketSentTime = System.currentTimeMillis();
        sendStanza(iq(packetToken, type, to, childXml, null));
    }

    public void sendRawMessage(String to, String childXml) {
        sendMessage(to, null, childXml);
    }

    /** A message for target that goes by way of a service; the server routes it to target. */
    public void sendRawMessage(String target, String childXml, String via) {
        sendMessage(target, null, childXml);
    }

    public void sendRawMultiElementMessage(String to, String childrenXml) {
        sendMessage(to, null, childrenXml);
    }

    /** A chat message; chatState is an XmppMessageState ordinal, 0 for none. */
    public void sendChatMessage(String to, int chatState, String text) {
        String[] states = {null, "active", "composing", "paused", "inactive", "gone"};
        String xml = "<body>" + escape(text) + "</body>";
        if (chatState > 0 && chatState < states.length) {
            xml += "<" + states[chatState] + " xmlns='http://jabber.org/protocol/chatstates'/>";
        }
        sendMessage(to, "chat", xml);
    }

    public void call(String remoteJid) {
        final long callId = mNextCallId.incrementAndGet();
        mCalls.add(callId);
        mReader.execute(() -> {
            mCallManager.handleCallStateChanged(CallState.SENT_INITIATE.ordinal(), remoteJid, callId);
            // no Jingle media in-process: the peer rejects the session
            if (mCalls.remove(callId)) {
                mCallManager.handleCallStateChanged(CallState.RECEIVED_REJECT.ordinal(), remoteJid,
                        callId);
                mCallManager.handleCallStateChanged(CallState.DE_INIT.ordinal(), remoteJid, callId);
            }
        });
    }

    /** Incoming P2P calls never reach the stand-in, so there is nothing to accept. */
    public void acceptCall(long callId) {
    }

    public void declineCall(long callId, boolean busy) {
        endCall(callId);
    }

    public void endCall(long callId) {
        if (mCalls.remove(callId)) {
            mReader.execute(() -> {
                mCallManager.handleCallStateChanged(CallState.SENT_TERMINATE.ordinal(), null, callId);
                mCallManager.handleCallStateChanged(CallState.DE_INIT.ordinal(), null, callId);
            });
        }
    }

    public long getNonKeepalivePacketActivityTime() {
        return mNonKeepalivePacketActivityTime;
    }

    public void setNonKeepalivePacketActivityTime(long time) {
        mNonKeepalivePacketActivityTime = time;
    }

    public long getPreviousSavedNonKeepalivePacketSentTime() {
        return mPreviousSavedNonKeepalivePacketSentTime;
    }

    public long getLastKeepalivePacketSentTime() {
        return mLastKeepalivePacketSentTime;
    }

    /** The in-process stream has no TLS; the choice is kept. */
    public void ignoreBadSslCertificates(boolean ignore) {
        mIgnoreBadSslCertificates = ignore;
    }

    /** Relay and STUN addresses come from the app's settings; there is nothing to look up. */
    public void fetch(boolean sync) {
    }

    // SignallingServer.Client

    @Override
    public void deliver(String stanza, String answeredId) {
        mReader.execute(() -> {
            if (mJid == null) {
                return;
            }
            Integer token = (answeredId == null) ? null : mPendingTokens.remove(answeredId);
            mNonKeepalivePacketActivityTime = System.currentTimeMillis();
            mConnectionManager.handleLibjingleWakelock(1);
            mCallManager.processPacket(stanza, token == null ? -1 : token);
        });
    }

    @Override
    public void closeStream(String condition) {
        mReader.execute(() -> {
            mJid = null;
            mConnectionManager.handleXmppError(XmppError.STREAM.ordinal(), condition);
        });
    }

    private String iq(int packetToken, String type, String to, String childXml, String id) {
        String stanzaId = (id != null) ? id : "vc" + mNextStanzaId.incrementAndGet();
        if (("get".equals(type) || "set".equals(type)) && packetToken != -1) {
            mPendingTokens.put(stanzaId, packetToken);
        }
        return "<iq type='" + type + "' id='" + escape(stanzaId) + "'"
                + (to != null ? " to='" + escape(to) + "'" : "")
                + " from='" + escape(String.valueOf(mJid)) + "'>"
                + (childXml != null ? childXml : "") + "</iq>";
    }

    private void sendMessage(String to, String type, String childrenXml) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        sendStanza("<message" + (type != null ? " type='" + type + "'" : "")
                + " id='vc" + mNextStanzaId.incrementAndGet() + "' to='" + escape(to)
                + "' from='" + escape(String.valueOf(mJid)) + "'>" + childrenXml + "</message>");
    }

    private void sendStanza(String stanza) {
        if (mJid == null) {
            Log.w(TAG, "not connected, dropping " + stanza);
            return;
        }
        SignallingServer.getInstance().receive(this, stanza);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
