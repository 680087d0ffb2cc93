// Stand-in for the app's PTT/XMPP signalling server (the server XmppRil logs in to through the
// native voice client), which cannot be had here. It runs in the app's process: the voice-client
// stand-in (com.tuenti.voice.core.VoiceClient) hands it each stanza and reads its answers. It keeps
// the users (online or not), calls, floors, crowds, pending messages, missed calls and live
// location shares, and computes every answer from the request and that state. Users it holds
// itself ("simulated" users, added by addUser) answer pages, messages and presence on their own,
// and a test can act as one of them (privateCall, callAlert, sendMessage, crowdCall, ...).
package standin.signalling;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signalling server: login, presence, ping, capabilities, private and crowd calls with their
 * floor, call alerts, text messages and their delivery status, content pages, crowd indications,
 * missed calls, notifications, commands and live location.
 */
public final class SignallingServer {
    private static final String TAG = "SignallingServer";

    /** What the server needs of a logged-in client: a way to hand it stanzas. */
    public interface Client {
        /** answeredId is the id of the client's request this stanza answers, or null. */
        void deliver(String stanza, String answeredId);

        /** The server closes the client's stream with the given stream error condition. */
        void closeStream(String condition);
    }

    /** How a simulated user answers a page. */
    public enum Answer { ACCEPT, REJECT, IGNORE }

    /** The call service's address; the app takes call errors only from it. */
    public static final String CALLS = "o1.dispatch.example";
    private static final String OMIC = "omic1";
    private static final String CONTENT_NS = "ocontent1";
    private static final String STANZA_ERRORS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    // call end causes
    private static final int CAUSE_CALL_ALREADY_CLEARED = 65;
    private static final int CAUSE_NORMAL_END = 128;
    private static final int CAUSE_TARGET_NOT_REACHABLE = 165;
    private static final int CAUSE_TARGET_BUSY = 227;
    private static final int CAUSE_TARGET_NOT_ALLOWED = 230;
    private static final int CAUSE_TARGET_REJECTED = 235;
    private static final int CAUSE_CROWD_NOT_FOUND = 238;
    private static final int CAUSE_BAD_CROWD_VERSION = 239;
    private static final int CAUSE_CROWD_BUSY = 240;

    // event types of the missed-call lists (order of the app's ServerCallType)
    private static final int MISSED_PRIVATE = 0;
    private static final int MISSED_ALERT = 1;
    private static final int MISSED_FULL_DUPLEX = 2;
    private static final int MISSED_CROWD = 3;

    /**
     * Capability bits of a user the server creates (bit = position in the app's capability list):
     * voice notes, Omicron, full duplex, crowd call, OPUS voice note, message(+crowd),
     * image(+crowd), location(+crowd), OPUS voice note crowd, file(+crowd), presence,
     * contact(+crowd) and live location.
     */
    private static final String DEFAULT_CAPABILITIES = String.valueOf(bits(1, 2, 3, 5, 8, 14, 15,
            16, 17, 18, 19, 20, 21, 22, 24, 27, 28, 32));

    private static final SignallingServer sInstance = new SignallingServer();

    private static final class User {
        final String node;
        String password;
        Client client;
        String jid;
        boolean simulated;
        boolean online;
        Answer answer = Answer.ACCEPT;
        long lastLogout = -1L;
        String capabilities = DEFAULT_CAPABILITIES;
        final List<Stanza> pending = new ArrayList<Stanza>();
        final JSONArray missedCalls = new JSONArray();
        final List<String> inbox = new ArrayList<String>();

        User(String node) {
            this.node = node;
        }

        boolean isOnline() {
            return client != null || (simulated && online);
        }
    }

    private static final class Call {
        final String sid;
        final String rid;
        final String trackId;
        final String originator;
        final String relay;
        final String crowdId;
        boolean fullDuplex;
        String floor;
        final Set<String> members = new LinkedHashSet<String>();
        final Set<String> joined = new LinkedHashSet<String>();
        final Set<String> dropped = new LinkedHashSet<String>();

        Call(String sid, String rid, String originator, String relay, String crowdId,
                boolean fullDuplex) {
            this.sid = sid;
            this.rid = rid;
            this.trackId = "track-" + rid;
            this.originator = originator;
            this.relay = relay;
            this.crowdId = crowdId;
            this.fullDuplex = fullDuplex;
        }

        boolean involves(String node) {
            return originator.equals(node) || members.contains(node);
        }
    }

    private static final class Crowd {
        final String id;
        String alias;
        String owner;
        int version = 1;
        final List<String> members = new ArrayList<String>();

        Crowd(String id) {
            this.id = id;
        }
    }

    private static final class Share {
        final String sid;
        final String originator;
        final String target;
        final String crowdId;
        String location;
        int duration;
        final long start = System.currentTimeMillis();
        long latest = start;
        boolean ended;

        Share(String sid, String originator, String target, String crowdId) {
            this.sid = sid;
            this.originator = originator;
            this.target = target;
            this.crowdId = crowdId;
        }
    }

    private String mDomain = "ptt.example";
    private long mNextId = 1000;
    private final Map<String, User> mUsers = new HashMap<String, User>();
    private final Map<String, Call> mCalls = new LinkedHashMap<String, Call>();
    private final Map<String, Crowd> mCrowds = new HashMap<String, Crowd>();
    private final Map<String, Share> mShares = new HashMap<String, Share>();
    private final Map<String, String[]> mAlerts = new HashMap<String, String[]>();
    private final Map<String, String> mContentOrigins = new HashMap<String, String>();
    private final List<String> mRequests = new ArrayList<String>();

    public static SignallingServer getInstance() {
        return sInstance;
    }

    // ---- stream ----

    /**
     * Logs a client in as jid ("node@domain/resource"). A user the server does not hold yet is
     * taken on with this password; a held user must give its password. A second client of the
     * same user pushes the first one out (stream conflict). Missed calls and stanzas kept while
     * the user was away are delivered next.
     */
    public synchronized boolean login(Client client, String jid, String password) {
        String node = node(jid);
        if (node == null) {
            return false;
        }
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/');
        mDomain = jid.substring(at + 1, slash > at ? slash : jid.length());
        User user = mUsers.get(node);
        if (user == null) {
            user = new User(node);
            user.password = password;
            mUsers.put(node, user);
        } else if (user.password != null && !user.password.equals(password)) {
            return false;
        }
        if (user.client != null && user.client != client) {
            user.client.closeStream("conflict");
        }
        user.client = client;
        user.jid = jid;
        user.simulated = false;
        if (user.missedCalls.length() > 0) {
            Stanza missed = iq("set", "missedcalls." + mDomain, new Stanza("missed-calls")
                    .set("xmlns", "missedcallhandler")
                    .set("serverCurrentDate", System.currentTimeMillis())
                    .text(user.missedCalls.toString()));
            for (int i = user.missedCalls.length() - 1; i >= 0; i--) {
                user.missedCalls.remove(i);
            }
            send(user, missed, null);
        }
        deliverPending(user);
        // a member who dropped out of a running crowd call is paged back into it
        for (Call call : mCalls.values()) {
            if (call.crowdId != null && call.members.contains(node)
                    && !call.joined.contains(node)) {
                call.dropped.remove(node);
                page(call, user, true);
            }
        }
        return true;
    }

    /** The client's user goes offline; calls it is in end for the others. */
    public synchronized void logout(Client client) {
        User user = userOf(client);
        if (user == null) {
            return;
        }
        user.client = null;
        user.lastLogout = System.currentTimeMillis();
        for (Call call : new ArrayList<Call>(mCalls.values())) {
            if (call.crowdId != null && call.members.contains(user.node)) {
                // a crowd call goes on without the member
                call.joined.remove(user.node);
                call.dropped.add(user.node);
                if (user.node.equals(call.floor)) {
                    releaseFloor(user.node, call.sid);
                }
                sendParticipantStatus(call);
            } else if (call.involves(user.node)) {
                endCall(call, CAUSE_NORMAL_END, "normal", user.node);
            }
        }
    }

    /** A stanza from a logged-in client. */
    public synchronized void receive(Client client, String xml) {
        User sender = userOf(client);
        if (sender == null) {
            return;
        }
        mRequests.add(xml);
        if (mRequests.size() > 500) {
            mRequests.remove(0);
        }
        try {
            Stanza stanza = Stanza.parse(xml);
            if ("iq".equals(stanza.name)) {
                receiveIq(sender, stanza);
            } else if ("message".equals(stanza.name)) {
                receiveMessage(sender, stanza);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot handle " + xml, e);
        }
    }

    private void receiveIq(User sender, Stanza iq) {
        String type = iq.get("type");
        Stanza child = iq.first();
        String name = (child == null) ? "" : child.name;
        if ("result".equals(type) || "error".equals(type)) {
            if (name.startsWith("pc-page") || name.startsWith("cc-page")) {
                pageAnswered(sender, child, "result".equals(type));
            } else if (name.startsWith("ca-page")) {
                alertAnswered(sender, child);
            } else if ("modify-page".equals(name)) {
                modifyAnswered(sender, child);
            } else if ("content-page".equals(name)) {
                contentAnswered(sender, child);
            } else if (userAt(iq.get("to")) != null) {
                route(sender, iq);
            }
            return;
        }
        if ("ping".equals(name) && "urn:xmpp:ping".equals(child.ns())) {
            result(sender, iq, null);
        } else if ("pc".equals(name) && OMIC.equals(child.ns())) {
            startPrivateCall(sender, iq, child);
        } else if ("cc".equals(name) && OMIC.equals(child.ns())) {
            startCrowdCall(sender, iq, child);
        } else if ("ca".equals(name) && OMIC.equals(child.ns())) {
            startCallAlert(sender, iq, child);
        } else if ("presence".equals(name)) {
            presence(sender, iq);
        } else if ("content-cap".equals(name)) {
            capabilities(sender, iq, child);
        } else if ("omicron-message".equals(name)) {
            message(sender, iq, child);
        } else if ("start-location".equals(name)) {
            startLocation(sender, iq, child);
        } else if ("target-location-request".equals(name)) {
            locationRequest(sender, iq, child);
        } else if (userAt(iq.get("to")) != null) {
            route(sender, iq);
        } else {
            error(sender, iq, iq.get("to"), "cancel", "feature-not-implemented", null, null);
        }
    }

    private void receiveMessage(User sender, Stanza message) {
        boolean handled = false;
        for (Stanza child : message.children) {
            String sid = child.get("sid");
            handled = true;
            switch (child.name) {
                case "floor-request":
                    requestFloor(sender.node, sid);
                    break;
                case "floor-release":
                    releaseFloor(sender.node, sid);
                    break;
                case "abort":
                    Call aborted = mCalls.get(sid);
                    if (aborted != null && aborted.involves(sender.node)) {
                        endCall(aborted, CAUSE_NORMAL_END, "normal", sender.node);
                    }
                    break;
                case "upgrade-fd":
                    upgradeToFullDuplex(sender, sid);
                    break;
                case "omicron-message-status":
                    messageStatus(sender, child);
                    break;
                case "pending-content":
                    deliverPending(sender);
                    break;
                case "end-location":
                    endShare(sid, child.get("latest_location"));
                    break;
                case "location":
                    Share share = mShares.get(sid);
                    if (share != null && child.get("current-location") != null) {
                        share.location = child.get("current-location");
                        share.latest = System.currentTimeMillis();
                    }
                    handled = false;
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled && userAt(message.get("to")) != null) {
            route(sender, message);
        }
    }

    // ---- users and state, for tests and other stand-ins ----

    /** Adds a user the server answers for; it is online and accepts pages. */
    public synchronized void addUser(String node, String password) {
        User user = mUsers.get(node);
        if (user == null) {
            user = new User(node);
            mUsers.put(node, user);
        }
        user.password = password;
        user.simulated = true;
        user.online = true;
    }

    public synchronized void setOnline(String node, boolean online) {
        User user = mUsers.get(node);
        if (user != null && user.simulated) {
            if (user.online && !online) {
                user.lastLogout = System.currentTimeMillis();
            }
            user.online = online;
        }
    }

    public synchronized void setAnswer(String node, Answer answer) {
        mUsers.get(node).answer = answer;
    }

    /** Capabilities as a decimal bit mask (bit = position in the app's capability list). */
    public synchronized void setCapabilities(String node, String capabilities) {
        mUsers.get(node).capabilities = capabilities;
    }

    /** The stanzas a simulated user received. */
    public synchronized List<String> received(String node) {
        User user = mUsers.get(node);
        return (user == null) ? new ArrayList<String>() : new ArrayList<String>(user.inbox);
    }

    /** The stanzas clients sent, oldest first (the last 500). */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    /** The session id of the call the user is in, or null. */
    public synchronized String activeCall(String node) {
        for (Call call : mCalls.values()) {
            if (call.involves(node)) {
                return call.sid;
            }
        }
        return null;
    }

    /** The node holding the floor of the call, or null. */
    public synchronized String floorHolder(String sid) {
        Call call = mCalls.get(sid);
        return (call == null) ? null : call.floor;
    }

    /** Forgets every user, call, crowd and share; logged-in clients are dropped. */
    public synchronized void reset() {
        mUsers.clear();
        mCalls.clear();
        mCrowds.clear();
        mShares.clear();
        mAlerts.clear();
        mContentOrigins.clear();
        mRequests.clear();
    }

    // ---- private and crowd calls ----

    private void startPrivateCall(User caller, Stanza iq, Stanza pc) {
        User target = userAt(pc.get("target"));
        boolean fullDuplex = "true".equals(pc.get("fd"));
        if (target == null) {
            error(caller, iq, CALLS, "cancel", "item-not-found", null, null);
            return;
        }
        String sid = newSid();
        if (!target.isOnline()) {
            addMissedCall(target, caller.node, jid(caller.node),
                    fullDuplex ? MISSED_FULL_DUPLEX : MISSED_PRIVATE);
            callError(caller, iq, sid, CAUSE_TARGET_NOT_REACHABLE, "call-target-not-reachable");
            return;
        }
        if (target == caller || isBusy(target.node)) {
            callError(caller, iq, sid, CAUSE_TARGET_BUSY, "target-busy-in-another-call");
            return;
        }
        Call call = newCall(sid, caller.node, pc.get("relay"), null, fullDuplex);
        call.members.add(target.node);
        result(caller, iq, new Stanza("pc").set("xmlns", OMIC).set("sid", sid).set("rid", call.rid)
                .set("trackId", call.trackId).set("fd", fullDuplex).set("p2p", false));
        page(call, target);
    }

    /** A simulated user calls another user; returns the session id, or null when refused. */
    public synchronized String privateCall(String fromNode, String toNode, boolean fullDuplex) {
        User target = mUsers.get(toNode);
        if (target == null || !target.isOnline() || isBusy(toNode) || isBusy(fromNode)) {
            return null;
        }
        Call call = newCall(newSid(), fromNode, "relay." + mDomain, null, fullDuplex);
        call.members.add(toNode);
        page(call, target);
        return call.sid;
    }

    private void startCrowdCall(User caller, Stanza iq, Stanza cc) {
        Crowd crowd = mCrowds.get(cc.get("crowd-id"));
        String sid = newSid();
        if (crowd == null) {
            callError(caller, iq, sid, CAUSE_CROWD_NOT_FOUND, "crowd-not-found");
        } else if (!String.valueOf(crowd.version).equals(cc.get("ver"))) {
            callError(caller, iq, sid, CAUSE_BAD_CROWD_VERSION, "bad-crowd-version");
        } else if (crowdBusy(crowd.id) || isBusy(caller.node)) {
            callError(caller, iq, sid, CAUSE_CROWD_BUSY, "crowd-busy-in-another-call");
        } else {
            Call call = newCall(sid, caller.node, cc.get("relay"), crowd.id, false);
            result(caller, iq, new Stanza("cc").set("xmlns", OMIC).set("sid", sid)
                    .set("rid", call.rid).set("trackId", call.trackId));
            startCrowdPages(call, crowd);
        }
    }

    /** A simulated member starts a call with a crowd; returns the session id, or null. */
    public synchronized String crowdCall(String fromNode, String crowdId) {
        Crowd crowd = mCrowds.get(crowdId);
        if (crowd == null || crowdBusy(crowdId) || isBusy(fromNode)) {
            return null;
        }
        Call call = newCall(newSid(), fromNode, "relay." + mDomain, crowdId, false);
        startCrowdPages(call, crowd);
        return call.sid;
    }

    /** The originator has the floor first; each member is paged, missed when offline. */
    private void startCrowdPages(Call call, Crowd crowd) {
        grantFloor(call, call.originator);
        for (String member : crowd.members) {
            User user = mUsers.get(member);
            if (user == null || member.equals(call.originator)) {
                continue;
            }
            call.members.add(member);
            if (!user.isOnline() || isBusyElsewhere(member, call)) {
                if (!user.isOnline()) {
                    addMissedCall(user, call.originator, crowd.id, MISSED_CROWD);
                }
                call.dropped.add(member);
            } else {
                page(call, user);
            }
        }
        sendParticipantStatus(call);
    }

    private void page(Call call, User user) {
        page(call, user, false);
    }

    private void page(Call call, User user, boolean rejoin) {
        if (user.client == null) {
            answerAsSimulated(call, user);
            return;
        }
        Stanza page;
        if (call.crowdId == null) {
            page = new Stanza("pc-page").set("fd", call.fullDuplex).set("p2p", false);
        } else {
            page = new Stanza(rejoin ? "cc-page-rejoin" : "cc-page2").set("crowd-id", call.crowdId)
                    .set("ver", mCrowds.get(call.crowdId).version);
        }
        page.set("xmlns", OMIC).set("sid", call.sid).set("rid", call.rid).set("relay", call.relay)
                .set("orig", jid(call.originator)).set("trackId", call.trackId);
        send(user, iq("set", CALLS, page), null);
    }

    private void answerAsSimulated(Call call, User user) {
        user.inbox.add("page " + call.sid);
        if (user.answer == Answer.ACCEPT) {
            joined(call, user.node);
        } else if (user.answer == Answer.REJECT) {
            rejected(call, user.node, CAUSE_TARGET_REJECTED, "call-target-rejected");
        }
    }

    private void pageAnswered(User user, Stanza answer, boolean isResult) {
        Call call = mCalls.get(answer.get("sid"));
        if (call == null || !call.members.contains(user.node)) {
            return;
        }
        if (isResult && "true".equals(answer.get("accept"))) {
            joined(call, user.node);
        } else {
            String code = answer.get("code");
            rejected(call, user.node,
                    code == null || "0".equals(code) ? CAUSE_TARGET_REJECTED : Integer.parseInt(code),
                    answer.get("reason"));
        }
    }

    private void joined(Call call, String node) {
        call.joined.add(node);
        if (call.crowdId == null) {
            if (call.fullDuplex) {
                sendFloor(call, call.originator, "fd", null);
                sendFloor(call, node, "fd", null);
            } else {
                grantFloor(call, call.originator);
            }
        } else {
            sendFloor(call, node, call.floor == null ? "open" : "listening", call.floor);
            sendParticipantStatus(call);
        }
    }

    private void rejected(Call call, String node, int cause, String reason) {
        if (call.crowdId == null) {
            endCall(call, cause, reason, node);
        } else {
            call.dropped.add(node);
            sendParticipantStatus(call);
        }
    }

    /** Gives the floor to node if it is free; a second requester hears the holder instead. */
    public synchronized boolean requestFloor(String node, String sid) {
        Call call = mCalls.get(sid);
        if (call == null || !call.involves(node)) {
            User user = mUsers.get(node);
            if (user != null) {
                send(user, new Stanza("message").set("from", CALLS).add(end(sid,
                        CAUSE_CALL_ALREADY_CLEARED, "call-already-cleared")), null);
            }
            return false;
        }
        if (call.floor == null || call.floor.equals(node)) {
            grantFloor(call, node);
            return true;
        }
        sendFloor(call, node, "listening", call.floor);
        return false;
    }

    public synchronized void releaseFloor(String node, String sid) {
        Call call = mCalls.get(sid);
        if (call != null && node.equals(call.floor)) {
            call.floor = null;
            for (String participant : inCall(call)) {
                sendFloor(call, participant, "open", null);
            }
        }
    }

    /** Ends the call for everybody but node. */
    public synchronized void endCall(String node, String sid) {
        Call call = mCalls.get(sid);
        if (call != null && call.involves(node)) {
            endCall(call, CAUSE_NORMAL_END, "normal", node);
        }
    }

    private void grantFloor(Call call, String node) {
        call.floor = node;
        for (String participant : inCall(call)) {
            if (participant.equals(node)) {
                sendFloor(call, participant, "talking", null);
            } else {
                sendFloor(call, participant, "listening", node);
            }
        }
    }

    private void sendFloor(Call call, String node, String state, String talker) {
        Stanza floor = new Stanza("floor").set("xmlns", OMIC).set("sid", call.sid)
                .set("state", state).set("talker", talker == null ? null : jid(talker))
                .set("channel", 1);
        send(mUsers.get(node), new Stanza("message").set("from", CALLS).add(floor), null);
    }

    private void endCall(Call call, int cause, String reason, String exceptNode) {
        mCalls.remove(call.sid);
        List<String> all = new ArrayList<String>(call.members);
        all.add(call.originator);
        for (String node : all) {
            User user = mUsers.get(node);
            if (!node.equals(exceptNode) && user != null && user.client != null) {
                send(user, new Stanza("message").set("from", CALLS)
                        .add(end(call.sid, cause, reason)), null);
            }
        }
    }

    private Stanza end(String sid, int cause, String reason) {
        return new Stanza("end").set("xmlns", OMIC).set("sid", sid).set("code", cause)
                .set("reason", reason);
    }

    private void upgradeToFullDuplex(User user, String sid) {
        Call call = mCalls.get(sid);
        if (call == null || call.crowdId != null || !call.involves(user.node)) {
            return;
        }
        String otherNode = call.originator.equals(user.node)
                ? call.members.iterator().next() : call.originator;
        User other = mUsers.get(otherNode);
        if (other.client != null) {
            send(other, iq("set", CALLS, new Stanza("modify-page").set("xmlns", OMIC)
                    .set("sid", sid).set("fd", true)), null);
        } else if (other.answer == Answer.ACCEPT) {
            fullDuplex(call);
        } else {
            endCall(call, CAUSE_TARGET_REJECTED, "call-target-rejected", null);
        }
    }

    private void modifyAnswered(User user, Stanza answer) {
        Call call = mCalls.get(answer.get("sid"));
        if (call == null || !call.involves(user.node)) {
            return;
        }
        if ("true".equals(answer.get("accept"))) {
            fullDuplex(call);
        } else {
            endCall(call, CAUSE_TARGET_REJECTED, answer.get("reason"), user.node);
        }
    }

    private void fullDuplex(Call call) {
        call.fullDuplex = true;
        call.floor = null;
        for (String participant : inCall(call)) {
            sendFloor(call, participant, "fd", null);
        }
    }

    private void sendParticipantStatus(Call call) {
        Stanza group = new Stanza("cc-status-group2").set("xmlns", OMIC).set("sid", call.sid);
        for (String member : call.members) {
            Stanza status = new Stanza("cc-status").set("from", jid(member));
            if (call.joined.contains(member)) {
                status.set("status", "joined");
            } else if (call.dropped.contains(member)) {
                status.set("status", "dropped").set("code", 7).set("reason", "user-not-available");
            } else {
                status.set("status", "pending");
            }
            group.add(status.set("remote-recording", false));
        }
        send(mUsers.get(call.originator), new Stanza("message").set("from", CALLS).add(group), null);
    }

    /** Sends an in-call check to the clients in the call. */
    public synchronized void heartbeat(String sid) {
        Call call = mCalls.get(sid);
        if (call != null) {
            for (String node : inCall(call)) {
                send(mUsers.get(node), iq("get", CALLS,
                        new Stanza("ping").set("xmlns", OMIC).set("sid", sid)), null);
            }
        }
    }

    private Call newCall(String sid, String originator, String relay, String crowdId,
            boolean fullDuplex) {
        Call call = new Call(sid, String.valueOf(++mNextId), originator, relay, crowdId,
                fullDuplex);
        mCalls.put(sid, call);
        return call;
    }

    private List<String> inCall(Call call) {
        List<String> nodes = new ArrayList<String>();
        nodes.add(call.originator);
        nodes.addAll(call.joined);
        return nodes;
    }

    private boolean isBusy(String node) {
        return isBusyElsewhere(node, null);
    }

    private boolean isBusyElsewhere(String node, Call except) {
        for (Call call : mCalls.values()) {
            if (call != except && call.involves(node) && !call.dropped.contains(node)) {
                return true;
            }
        }
        return false;
    }

    private boolean crowdBusy(String crowdId) {
        for (Call call : mCalls.values()) {
            if (crowdId.equals(call.crowdId)) {
                return true;
            }
        }
        return false;
    }

    private void callError(User caller, Stanza iq, String sid, int cause, String reason) {
        error(caller, iq, CALLS, "cancel", "undefined-condition", null,
                new Stanza("omicron-error").set("xmlns", OMIC).set("code", cause)
                        .set("reason", reason).set("sid", sid));
    }

    // ---- call alerts ----

    private void startCallAlert(User caller, Stanza iq, Stanza ca) {
        User target = userAt(ca.get("target"));
        if (target == null) {
            error(caller, iq, CALLS, "cancel", "item-not-found", null, null);
        } else if (!target.isOnline()) {
            addMissedCall(target, caller.node, jid(caller.node), MISSED_ALERT);
            result(caller, iq, alertResult(CAUSE_TARGET_NOT_REACHABLE));
        } else if (target.client == null) {
            target.inbox.add("call-alert " + caller.node);
            result(caller, iq, alertResult(0));
        } else {
            String sid = newSid();
            mAlerts.put(sid, new String[] {caller.node, iq.get("id"), iq.get("to")});
            sendAlertPage(caller.node, target, sid);
        }
    }

    /** A simulated user sends a call alert to a user. */
    public synchronized void callAlert(String fromNode, String toNode) {
        User target = mUsers.get(toNode);
        if (target == null) {
            return;
        }
        if (!target.isOnline()) {
            addMissedCall(target, fromNode, jid(fromNode), MISSED_ALERT);
        } else if (target.client != null) {
            String sid = newSid();
            mAlerts.put(sid, new String[] {fromNode, null, null});
            sendAlertPage(fromNode, target, sid);
        }
    }

    private void sendAlertPage(String fromNode, User target, String sid) {
        send(target, iq("set", CALLS, new Stanza("ca-page").set("xmlns", OMIC)
                .set("orig", jid(fromNode)).set("sid", sid).set("trackId", "track-" + sid)
                .set("serverCurrentDate", System.currentTimeMillis())), null);
    }

    private void alertAnswered(User user, Stanza answer) {
        String[] alert = mAlerts.remove(answer.get("sid"));
        User caller = (alert == null) ? null : mUsers.get(alert[0]);
        if (caller == null || alert[1] == null || caller.client == null) {
            return;
        }
        int cause = "true".equals(answer.get("accept")) ? 0 : CAUSE_TARGET_NOT_ALLOWED;
        caller.client.deliver(new Stanza("iq").set("type", "result").set("id", alert[1])
                .set("from", alert[2]).set("to", caller.jid).add(alertResult(cause)).toString(),
                alert[1]);
    }

    private Stanza alertResult(int cause) {
        return new Stanza("ca").set("xmlns", OMIC).set("code", cause);
    }

    private void addMissedCall(User user, String fromNode, String address, int eventType) {
        try {
            JSONObject event = new JSONObject()
                    .put("time", String.valueOf(System.currentTimeMillis())).put("event", eventType);
            user.missedCalls.put(new JSONObject().put("originator", jid(fromNode))
                    .put("address", address)
                    .put("conversationId", eventType == MISSED_CROWD ? address : fromNode)
                    .put("eventTime", new JSONArray().put(event).toString()));
        } catch (JSONException e) {
            Log.e(TAG, "cannot record missed call", e);
        }
    }

    // ---- presence, capabilities, routing ----

    private void presence(User sender, Stanza iq) {
        User target = userAt(iq.get("to"));
        if (target == null) {
            error(sender, iq, iq.get("to"), "cancel", "item-not-found", null, null);
        } else if (!target.isOnline()) {
            error(sender, iq, jid(target.node), "cancel", "service-unavailable",
                    new Stanza("presence").set("xmlns", OMIC)
                            .set("last-logout", target.lastLogout), null);
        } else if (target.client == null) {
            sender.client.deliver(new Stanza("iq").set("type", "result").set("id", iq.get("id"))
                    .set("from", jid(target.node)).set("to", sender.jid)
                    .add(new Stanza("presence-result").set("xmlns", OMIC)
                            .set("response-date", System.currentTimeMillis())).toString(),
                    iq.get("id"));
        } else {
            route(sender, iq);
        }
    }

    private void capabilities(User sender, Stanza iq, Stanza request) {
        String address = request.get("for");
        Stanza cap = new Stanza("content-cap").set("xmlns", CONTENT_NS).set("for", address);
        Crowd crowd = mCrowds.get(address);
        if (crowd != null) {
            for (String member : crowd.members) {
                cap.add(new Stanza("cap").set("for", jid(member))
                        .set("cap64", mUsers.containsKey(member)
                                ? mUsers.get(member).capabilities : "0"));
            }
        } else {
            User user = userAt(address);
            String value = (user == null) ? "0" : user.capabilities;
            cap.set("cap", value).set("cap64", value);
        }
        result(sender, iq, cap);
    }

    /** A stanza for another user goes to that user as it is, from the sender's address. */
    private void route(User sender, Stanza stanza) {
        User target = userAt(stanza.get("to"));
        if (target == null) {
            return;
        }
        stanza.set("from", sender.jid);
        send(target, stanza, "result".equals(stanza.get("type")) ? stanza.get("id") : null);
    }

    // ---- text messages and content ----

    private void message(User sender, Stanza iq, Stanza msg) {
        String crowdId = msg.get("crowdId");
        List<User> recipients = recipients(crowdId, msg.get("target"), sender);
        if (recipients == null) {
            error(sender, iq, iq.get("to"), "cancel", "item-not-found", null, null);
            return;
        }
        result(sender, iq, new Stanza("omicron-message-result").set("xmlns", OMIC)
                .set("cid", msg.get("cid")));
        long now = System.currentTimeMillis();
        for (User recipient : recipients) {
            Stanza delivery = iq("set", "omsg." + mDomain, new Stanza("omicron-message")
                    .set("xmlns", OMIC).set("cid", msg.get("cid")).set("orig", jid(sender.node))
                    .set("target", msg.get("target")).set("crowdId", crowdId)
                    .set("isForwarded", msg.get("isForwarded")).set("message", msg.get("message"))
                    .set("serverCurrentDate", now).set("serverReceivingDate", now));
            if (recipient.client != null || !recipient.isOnline()) {
                sendOrKeep(recipient, delivery);
            } else {
                recipient.inbox.add(delivery.toString());
                ackLater(sender, msg.get("cid"), jid(recipient.node));
            }
        }
    }

    /**
     * A simulated recipient's delivery ack comes a moment after the sender has the server's
     * result, as a real recipient's does (the sender marks the message Sent, then Delivered).
     */
    private void ackLater(final User sender, final String cid, final String recipientJid) {
        ACKS.schedule(() -> {
            synchronized (SignallingServer.this) {
                sendStatus(sender, cid, recipientJid, "ack");
            }
        }, 300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static final java.util.concurrent.ScheduledExecutorService ACKS =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SimulatedAcks");
                thread.setDaemon(true);
                return thread;
            });

    /** A simulated user sends a text message to a user (or to a crowd it is in). */
    public synchronized void sendMessage(String fromNode, String toAddress, String text) {
        boolean toCrowd = mCrowds.containsKey(toAddress);
        User sender = mUsers.get(fromNode);
        List<User> recipients = recipients(toCrowd ? toAddress : null,
                toCrowd ? null : jid(toAddress), sender);
        if (recipients == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (User recipient : recipients) {
            sendOrKeep(recipient, iq("set", "omsg." + mDomain, new Stanza("omicron-message")
                    .set("xmlns", OMIC).set("cid", "msg-" + (++mNextId))
                    .set("orig", jid(fromNode)).set("target", toCrowd ? null : jid(toAddress))
                    .set("crowdId", toCrowd ? toAddress : null).set("isForwarded", false)
                    .set("message", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                            Base64.NO_WRAP))
                    .set("serverCurrentDate", now).set("serverReceivingDate", now)));
        }
    }

    private void messageStatus(User sender, Stanza status) {
        User target = userAt(status.get("target"));
        if (target == null) {
            return;
        }
        if ("ack".equals(status.get("type"))) {
            sendStatus(target, status.get("cid"), jid(sender.node), "ack");
        } else if (target.client == null) {
            target.inbox.add(status.toString());
        }
    }

    private void sendStatus(User to, String cid, String fromJid, String type) {
        long now = System.currentTimeMillis();
        sendOrKeep(to, new Stanza("message").set("from", "omsg." + mDomain)
                .add(new Stanza("omicron-message-status").set("xmlns", OMIC).set("cid", cid)
                        .set("from", fromJid).set("target", jid(to.node)).set("type", type)
                        .set("serverCurrentDate", now).set("serverReceivingDate", now)));
    }

    /**
     * A content item was uploaded for a user or crowd: each recipient gets a content page; the
     * originator gets a content status when a recipient took it.
     */
    public synchronized void contentPage(String fromNode, String toAddress, String ctype,
            String cid, String metaData) {
        boolean toCrowd = mCrowds.containsKey(toAddress);
        User sender = mUsers.get(fromNode);
        List<User> recipients = recipients(toCrowd ? toAddress : null,
                toCrowd ? null : jid(toAddress), sender);
        if (recipients == null) {
            return;
        }
        mContentOrigins.put(cid, fromNode);
        long now = System.currentTimeMillis();
        for (User recipient : recipients) {
            Stanza page = iq("set", "content." + mDomain, new Stanza("content-page")
                    .set("xmlns", CONTENT_NS).set("orig", jid(fromNode)).set("ctype", ctype)
                    .set("cid", cid).set("metaData", metaData)
                    .set("crowdId", toCrowd ? toAddress : null)
                    .set("serverCurrentDate", now).set("serverReceivingDate", now));
            if (recipient.client != null || !recipient.isOnline()) {
                sendOrKeep(recipient, page);
            } else {
                recipient.inbox.add(page.toString());
                contentStatus(fromNode, recipient.node, ctype, cid, true);
            }
        }
    }

    private void contentAnswered(User user, Stanza answer) {
        String origin = mContentOrigins.get(answer.get("cid"));
        if (origin != null) {
            contentStatus(origin, user.node, answer.get("ctype"), answer.get("cid"),
                    !"true".equals(answer.get("error")));
        }
    }

    private void contentStatus(String toNode, String forNode, String ctype, String cid,
            boolean delivered) {
        User to = mUsers.get(toNode);
        if (to == null || to.client == null) {
            return;
        }
        long now = System.currentTimeMillis();
        send(to, iq("set", "content." + mDomain, new Stanza("content-status")
                .set("xmlns", CONTENT_NS).set("status", delivered ? "dlvr" : "fail")
                .set("ctype", ctype).set("cid", cid).set("for", jid(forNode))
                .set("serverCurrentDate", now).set("serverReceivingDate", now)), null);
    }

    /** Null when the target user or crowd is unknown. */
    private List<User> recipients(String crowdId, String target, User sender) {
        List<User> recipients = new ArrayList<User>();
        if (crowdId != null) {
            Crowd crowd = mCrowds.get(crowdId);
            if (crowd == null) {
                return null;
            }
            for (String member : crowd.members) {
                if (mUsers.containsKey(member) && (sender == null
                        || !member.equals(sender.node))) {
                    recipients.add(mUsers.get(member));
                }
            }
        } else {
            User user = userAt(target);
            if (user == null) {
                return null;
            }
            recipients.add(user);
        }
        return recipients;
    }

    // ---- crowds ----

    /** Creates a crowd (version 1); each member gets a crowd-create indication. */
    public synchronized void createCrowd(String crowdId, String alias, String ownerNode,
            List<String> memberNodes) {
        Crowd crowd = new Crowd(crowdId);
        crowd.alias = alias;
        crowd.owner = ownerNode;
        crowd.members.addAll(memberNodes);
        mCrowds.put(crowdId, crowd);
        List<String> jids = new ArrayList<String>();
        for (String member : crowd.members) {
            jids.add(jid(member));
        }
        indicate(crowd.members, crowdIndication("crowd-create", crowd)
                .set("members", android.text.TextUtils.join(",", jids)));
    }

    /** Changes alias and members; the version goes up and old and new members are told. */
    public synchronized void updateCrowd(String crowdId, String alias, List<String> addNodes,
            List<String> removeNodes) {
        Crowd crowd = mCrowds.get(crowdId);
        List<String> told = new ArrayList<String>(crowd.members);
        if (alias != null) {
            crowd.alias = alias;
        }
        crowd.members.removeAll(removeNodes);
        for (String node : addNodes) {
            if (!crowd.members.contains(node)) {
                crowd.members.add(node);
                told.add(node);
            }
        }
        crowd.version++;
        indicate(told, crowdIndication("crowd-update", crowd)
                .set("added-members", jids(addNodes)).set("removed-members", jids(removeNodes)));
    }

    public synchronized void deleteCrowd(String crowdId) {
        Crowd crowd = mCrowds.remove(crowdId);
        if (crowd != null) {
            indicate(crowd.members, new Stanza("crowd-delete").set("xmlns", OMIC)
                    .set("crowd-id", crowdId).set("isFromPortal", false)
                    .set("serverCurrentDate", System.currentTimeMillis())
                    .set("serverReceivingDate", System.currentTimeMillis()));
        }
    }

    private Stanza crowdIndication(String name, Crowd crowd) {
        long now = System.currentTimeMillis();
        return new Stanza(name).set("xmlns", OMIC).set("crowd-id", crowd.id)
                .set("alias", crowd.alias).set("owner", jid(crowd.owner))
                .set("version", crowd.version).set("allowUserLeaveGroup", 1)
                .set("allowNonAdminInteract", 1).set("isFromPortal", false)
                .set("disablePttFeature", 0).set("serverCurrentDate", now)
                .set("serverReceivingDate", now);
    }

    private void indicate(List<String> nodes, Stanza indication) {
        for (String node : nodes) {
            User user = mUsers.get(node);
            if (user != null && (user.client != null || !user.isOnline())) {
                sendOrKeep(user, iq("set", CALLS, copy(indication)));
            }
        }
    }

    private String jids(List<String> nodes) {
        List<String> jids = new ArrayList<String>();
        for (String node : nodes) {
            jids.add(jid(node));
        }
        return android.text.TextUtils.join(",", jids);
    }

    // ---- notifications and commands ----

    /** A server notification (for example "carrierAccountRemoved") to a logged-in user. */
    public synchronized void notify(String node, String type) {
        send(mUsers.get(node), iq("set", mDomain, new Stanza("notification").set("xmlns", OMIC)
                .set("type", type)), null);
    }

    /** A server command (for example "reconnect") to a logged-in user. */
    public synchronized void command(String node, String command) {
        send(mUsers.get(node), new Stanza("message").set("from", "commands." + mDomain)
                .add(new Stanza("omicron-commands").set("xmlns", OMIC).set("command", command)
                        .set("timestamp", System.currentTimeMillis())), null);
    }

    // ---- live location ----

    private void startLocation(User sender, Stanza iq, Stanza start) {
        String sid = start.get("sid") != null ? start.get("sid") : newSid();
        Share share = new Share(sid, sender.node, start.get("target"), start.get("crowdId"));
        share.location = start.get("location");
        share.duration = parseInt(start.get("duration"));
        mShares.put(sid, share);
        result(sender, iq, new Stanza("start-location").set("xmlns", OMIC).set("sid", sid)
                .set("active", true).set("id", start.get("id")));
        List<User> recipients = recipients(share.crowdId, share.target, sender);
        if (recipients != null) {
            for (User recipient : recipients) {
                if (recipient.client != null) {
                    notifyLocation(share, recipient);
                } else if (recipient.isOnline()) {
                    long now = System.currentTimeMillis();
                    send(sender, iq("set", "location." + mDomain, new Stanza("location-ack")
                            .set("xmlns", OMIC).set("sid", sid).set("server-current-date", now)
                            .set("server-receiving-date", now)
                            .set("target", jid(recipient.node))), null);
                }
            }
        }
    }

    /** A simulated user shares its location ("lat,lon") with a user; returns the session id. */
    public synchronized String shareLocation(String fromNode, String toNode, double latitude,
            double longitude, int durationSeconds) {
        Share share = new Share(newSid(), fromNode, jid(toNode), null);
        share.location = Base64.encodeToString((latitude + "," + longitude)
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        share.duration = durationSeconds;
        mShares.put(share.sid, share);
        notifyLocation(share, mUsers.get(toNode));
        return share.sid;
    }

    private void notifyLocation(Share share, User recipient) {
        long now = System.currentTimeMillis();
        send(recipient, iq("set", "location." + mDomain, new Stanza("location-notification")
                .set("xmlns", OMIC).set("latest-location", share.location)
                .set("server-current-date", now).set("server-receiving-date", now)
                .set("duration", share.duration).set("sid", share.sid)
                .set("crowdId", share.crowdId).set("originator", jid(share.originator))), null);
    }

    /** Ends a share; the clients it went to get an end-location with the last location. */
    public synchronized void endShare(String sid, String latestLocation) {
        Share share = mShares.get(sid);
        if (share == null || share.ended) {
            return;
        }
        share.ended = true;
        if (latestLocation != null && !latestLocation.isEmpty() && !"null".equals(latestLocation)) {
            share.location = latestLocation;
        }
        List<User> recipients = recipients(share.crowdId, share.target, mUsers.get(share.originator));
        long now = System.currentTimeMillis();
        for (User recipient : recipients == null ? new ArrayList<User>() : recipients) {
            if (recipient.client != null) {
                send(recipient, iq("set", "location." + mDomain, new Stanza("end-location")
                        .set("xmlns", OMIC).set("sid", sid).set("server-current-date", now)
                        .set("server-receiving-date", now).set("is-some-member-sharing", false)
                        .set("originator", jid(share.originator))
                        .add(new Stanza("location").set("ufmi", jid(share.originator))
                                .set("latest-location", share.location)
                                .set("latest-location-date", share.latest))), null);
            }
        }
    }

    private void locationRequest(User sender, Stanza iq, Stanza request) {
        Share share = mShares.get(request.get("sid"));
        Stanza answer = new Stanza("target-location-request").set("xmlns", OMIC)
                .set("sid", request.get("sid"));
        if (share == null || share.ended) {
            answer.set("status", "liveLocationNonExistentSession");
        } else {
            long now = System.currentTimeMillis();
            answer.set("server-current-date", now).set("server-receiving-date", now)
                    .set("ufmi", jid(sender.node))
                    .add(new Stanza("location").set("ufmi", jid(share.originator))
                            .set("latest-location", share.location).set("isSharing", true)
                            .set("duration", share.duration).set("latest-location-date", share.latest)
                            .set("start-sharing-date", share.start));
        }
        result(sender, iq, answer);
    }

    // ---- sending ----

    private Stanza iq(String type, String from, Stanza child) {
        return new Stanza("iq").set("type", type).set("id", "srv" + (++mNextId)).set("from", from)
                .add(child);
    }

    private void result(User to, Stanza request, Stanza child) {
        to.client.deliver(new Stanza("iq").set("type", "result").set("id", request.get("id"))
                .set("from", request.get("to")).set("to", request.get("from")).add(child)
                .toString(), request.get("id"));
    }

    private void error(User to, Stanza request, String from, String type, String condition,
            Stanza echo, Stanza detail) {
        to.client.deliver(new Stanza("iq").set("type", "error").set("id", request.get("id"))
                .set("from", from).set("to", request.get("from")).add(echo)
                .add(new Stanza("error").set("type", type)
                        .add(new Stanza(condition).set("xmlns", STANZA_ERRORS)).add(detail))
                .toString(), request.get("id"));
    }

    /** To a logged-in client; a simulated user keeps it in its inbox; offline users miss it. */
    private void send(User user, Stanza stanza, String answeredId) {
        if (user == null) {
            return;
        }
        if (user.client != null) {
            stanza.set("to", user.jid);
            user.client.deliver(stanza.toString(), answeredId);
        } else if (user.isOnline()) {
            user.inbox.add(stanza.toString());
        }
    }

    /** Like send, but an offline user gets the stanza when it logs in next. */
    private void sendOrKeep(User user, Stanza stanza) {
        if (user.isOnline()) {
            send(user, stanza, null);
        } else {
            user.pending.add(stanza);
        }
    }

    private void deliverPending(User user) {
        List<Stanza> pending = new ArrayList<Stanza>(user.pending);
        user.pending.clear();
        for (Stanza stanza : pending) {
            send(user, stanza, null);
        }
    }

    // ---- helpers ----

    private User userOf(Client client) {
        for (User user : mUsers.values()) {
            if (user.client == client) {
                return user;
            }
        }
        return null;
    }

    private String newSid() {
        return "sid-" + (++mNextId);
    }

    private String jid(String node) {
        return node + "@" + mDomain;
    }

    /** The user at "node@domain/resource" or at a bare node; null for a service address. */
    private User userAt(String address) {
        String node = node(address);
        return mUsers.get(node != null ? node : String.valueOf(address));
    }

    /** The node of "node@domain/resource"; null for a service address without '@'. */
    private static String node(String address) {
        if (address == null || address.indexOf('@') < 0) {
            return null;
        }
        return address.substring(0, address.indexOf('@'));
    }

    private static Stanza copy(Stanza stanza) {
        Stanza copy = new Stanza(stanza.name);
        copy.attributes.putAll(stanza.attributes);
        copy.text = stanza.text;
        for (Stanza child : stanza.children) {
            copy.add(copy(child));
        }
        return copy;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static java.math.BigInteger bits(int... positions) {
        java.math.BigInteger value = java.math.BigInteger.ZERO;
        for (int position : positions) {
            value = value.setBit(position);
        }
        return value;
    }
}
