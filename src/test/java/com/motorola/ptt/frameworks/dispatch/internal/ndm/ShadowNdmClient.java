package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.motorola.ptt.StatisticsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stands in for the native NDM engine (JNI, not loadable under Robolectric) behind NdmClient's
 * native methods. It answers as the engine does, through NdmClient's own Java callbacks, queued
 * on the thread that asked (NdmRil's handler) so they come after the request returns:
 * connect registers the account at the dispatch server the service configuration names (its
 * /asp/registration; on this machine, the back-end stand-in), then reports the registration accept
 * with the user's UFMI and the talkgroup asked for, or the reject or timeout; affiliateGroup(tg)
 * the accept with that talkgroup; dialGroup and requestFloor the local channel lock, releaseFloor
 * the open channel, abort the group call complete. dialPrivate locks the private call's channel
 * for the caller; while a private call is up, requestFloor, releaseFloor and abort answer with the
 * private call's callbacks in place of the group ones. dialCallAlert is answered by the target's
 * paging response. A test makes another member talk or pages a call in (memberTalks, memberStops,
 * pageIn, privateCallIn, callAlertIn), answered on the same thread. Requests are done (1) once
 * registered, and the dispatch id is unknown (null) until registered.
 */
@Implements(NdmClient.class)
public class ShadowNdmClient {

    /**
     * The NdmClient this shadow belongs to; every answer goes through its notify methods, as the
     * engine's would.
     */
    @RealObject
    private NdmClient mClient;
    /**
     * Set by the thread of the latest request in answer(). memberTalks and the other test-side
     * calls post to it, so connect or an accepted request must come first, or they fail on null.
     */
    private volatile Handler mHandler;
    /**
     * Null until registration is accepted, and null again after disconnect; done() refuses
     * requests while it is null.
     */
    private volatile String mUfmi;
    /**
     * Not volatile: it is written and read only inside callbacks posted to mHandler.
     */
    private int mTalkgroup;
    /** The other member of the private call that is up, or null. */
    private volatile String mPrivatePeer;

    /** The engine of the app's NdmClient, for a test to act as the network. */
    public static ShadowNdmClient engine() {
        // The app's NdmClient must already exist, or there is no shadow to extract.
        return Shadow.extract(NdmRil.mNdmClient);
    }

    /** Queues an answer of the engine on the thread of the request. */
    private void answer(Runnable callback) {
        // A new Handler on the caller's looper each time, so answers run on the thread of the
        // latest request. The calling thread must have a looper.
        mHandler = new Handler(Looper.myLooper());
        // Posted rather than run, so the callback arrives after the request has returned, as the
        // engine's answers do.
        mHandler.post(callback);
    }

    private int done(Runnable callback) {
        // Before registration, every request returns 0 and no callback is queued.
        if (mUfmi == null) {
            return 0;
        }
        answer(callback);
        return 1;
    }

    /** Another member of the talkgroup, or the private call's peer, takes the floor (the app listens). */
    public void memberTalks(String ufmi) {
        // Posted to the same handler as the queued answers, so it runs after any answer already
        // waiting.
        mHandler.post(() -> {
            // A private call takes precedence: while a peer is up, the group's remote lock is not
            // reported and ufmi is not passed on.
            if (mPrivatePeer != null) {
                mClient.notifyPCChannelLockedRemote();
            } else {
                // The cast keeps the low 16 bits of the talkgroup: 70000 reaches the app as 4464.
                mClient.notifyGCChannelLockedRemote(ufmi, (char) mTalkgroup);
            }
        });
    }

    /** The member who talked releases the floor. */
    public void memberStops() {
        // This is the same answer releaseFloor gives, private or group depending on mPrivatePeer
        // when it runs.
        mHandler.post(this::openChannel);
    }

    /** A member's private call is paged in. */
    public void privateCallIn(String ufmi) {
        mHandler.post(() -> {
            // The peer is set before the paging callback, so requests the app makes while handling
            // it get the private call's answers.
            mPrivatePeer = ufmi;
            mClient.notifyPCReceivePagingRequest(ufmi);
        });
    }

    /** A member's call alert is paged in. */
    public void callAlertIn(String ufmi) {
        mHandler.post(() -> mClient.notifyCallAlertPagingRequest(ufmi, (char) 0));
    }

    private void openChannel() {
        if (mPrivatePeer != null) {
            mClient.notifyPCOpenChannel();
        } else {
            mClient.notifyGCOpenChannel((char) mTalkgroup);
        }
    }

    /** A group call of the talkgroup is paged in. */
    public void pageIn() {
        mHandler.post(() -> mClient.notifyGCReceivePagingRequest((char) mTalkgroup));
    }

    @Implementation
    protected void init() {
    }

    @Implementation
    protected int connect(NdmConfigData ndmConfig) {
        // Always returns 1, even if registration later fails. The blocking HTTP registration runs
        // in the posted callback, on the requester's looper thread.
        answer(() -> register(ndmConfig));
        return 1;
    }

    private void register(NdmConfigData config) {
        try {
            // A null username, password or buid makes URLEncoder throw NullPointerException, which
            // is not an IOException and so is not turned into the timeout callback.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + config.asp1IpAddr
                    + ":" + config.asp1Port + "/asp/registration?usrname=" + encode(config.username)
                    + "&pwd=" + encode(config.passwd) + "&buid=" + encode(config.buid))
                    .openConnection();
            // Up to 5 s to connect and 5 s to read, so an unreachable server becomes the timeout
            // callback instead of holding the thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200 counts as a reject, and the body is then read from the
            // error stream. That body must be a JSON object with a numeric cause.
            boolean accepted = connection.getResponseCode() == 200;
            JsonObject answer;
            try (InputStreamReader in = new InputStreamReader(accepted ? connection.getInputStream()
                    : connection.getErrorStream(), StandardCharsets.UTF_8)) {
                answer = JsonParser.parseReader(in).getAsJsonObject();
            }
            if (!accepted) {
                // The cause is narrowed to char, keeping its low 16 bits.
                mClient.notifyUpdRegistrationReject((char) answer.get("cause").getAsInt());
                return;
            }
            // Set only after a 200 and a parsed body. From here on, done() accepts requests and
            // getDispatchId returns this value.
            mUfmi = answer.get("ufmi").getAsString();
            mTalkgroup = config.talkgroupId;
            // mUfmi and mTalkgroup are set before the accept, so requests the app makes from
            // inside the accept callback already pass done().
            mClient.notifyUpdRegistrationAccept(mUfmi, (char) mTalkgroup,
                    answer.get("configVersion").getAsString(), config.asp1IpAddr, config.asp2IpAddr);
        } catch (IOException e) {
            // Only an IOException maps to the timeout. A malformed JSON body throws the parser's
            // unchecked exception instead.
            mClient.notifyUpdRegistrationTimeout();
        }
    }

    private static String encode(String text) throws IOException {
        // Form encoding keeps '*', so "100*20*3" passes unchanged, and a space becomes '+'.
        return URLEncoder.encode(text, "UTF-8");
    }

    @Implementation
    protected int disconnect(boolean loggingOut) {
        // Drops registration and any private call at once, with no callback. Later requests return
        // 0 until connect registers again, but answers already queued still run.
        mUfmi = null;
        mPrivatePeer = null;
        return 0;
    }

    @Implementation
    protected int connectXmpp() {
        return 0;
    }

    @Implementation
    protected void enableQualityInd(boolean enable) {
    }

    /** The engine's wait for its sockets and timers (NdmRil calls it in a loop). */
    @Implementation
    protected void tick() {
        try {
            // Sleeps 50 ms so NdmRil's loop does not spin. The interrupt flag is restored so the
            // loop can see it.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected int requestFloor() {
        // Whether the lock is private or group depends on mPrivatePeer when the callback runs, not
        // when the floor was requested.
        return done(this::lockLocal);
    }

    private void lockLocal() {
        if (mPrivatePeer != null) {
            mClient.notifyPCChannelLockedLocal();
        } else {
            mClient.notifyGCChannelLockedLocal();
        }
    }

    @Implementation
    protected int releaseFloor() {
        return done(this::openChannel);
    }

    /** The three fields of the UFMI the app dialed. */
    @Implementation
    protected int dialPrivate(int ufmi, int tgDragMode, int alertType) {
        // The three fields are joined with '*': 100, 20 and 3 give "100*20*3".
        String target = ufmi + "*" + tgDragMode + "*" + alertType;
        return done(() -> {
            // Set before the callbacks, so floor requests the app makes from them get private-call
            // answers.
            mPrivatePeer = target;
            // The order is request, paging response, then local lock: the target answers at once
            // and the caller holds the floor.
            mClient.notifyPCRequest(target);
            mClient.notifyPCPagingResponse();
            mClient.notifyPCChannelLockedLocal();
        });
    }

    @Implementation
    protected int dialCallAlert(int ufmi, int tgDragMode, int alertType) {
        String target = ufmi + "*" + tgDragMode + "*" + alertType;
        return done(() -> {
            // Answered at once, as if the target had responded to the page.
            mClient.notifyCallAlertRequest(target);
            mClient.notifyCallAlertPagingResponse(target);
        });
    }

    @Implementation
    protected int dialGroup() {
        return done(() -> mClient.notifyGCChannelLockedLocal());
    }

    @Implementation
    protected int abort() {
        return done(() -> {
            // Clearing the peer ends the private call here, so the next abort, floor request or
            // release answers for the group.
            if (mPrivatePeer != null) {
                mPrivatePeer = null;
                mClient.notifyPCComplete((char) 0);
            } else {
                mClient.notifyGCComplete((char) 0);
            }
        });
    }

    @Implementation
    protected int affiliateGroup(int talkgroup) {
        return done(() -> {
            mTalkgroup = talkgroup;
            // Reuses the registration accept with an empty configuration version and empty server
            // addresses; the UFMI stays the registered one.
            mClient.notifyUpdRegistrationAccept(mUfmi, (char) talkgroup, "", "", "");
        });
    }

    @Implementation
    protected int setTalkgroupSilent(boolean silent) {
        return 0;
    }

    @Implementation
    protected int getCurrentPosition() {
        return 0;
    }

    @Implementation
    protected int initVoiceNote(int tgtUfmi, String fname) {
        return 0;
    }

    @Implementation
    protected void setPrivateFleet(boolean priv_fleet) {
    }

    @Implementation
    protected void setNativeVolume(int t) {
    }

    @Implementation
    protected void setNativeLogLevel(int t) {
    }

    @Implementation
    protected void setVocoder(int voc) {
    }

    @Implementation
    protected void setLocalVocoder(int voc) {
    }

    @Implementation
    protected void setEvrcParams(int rr, int pt) {
    }

    @Implementation
    protected void setNativeAppPath(String path) {
    }

    @Implementation
    protected void onAlarmManagerTimeout(int timerId, int AlarmType) {
    }

    @Implementation
    protected void createVoiceStream(String stream, int mode) {
    }

    @Implementation
    protected void destroyVoiceStream() {
    }

    @Implementation
    protected void setVoiceStreamState(int inState, int codec, int payload_size, int format) {
    }

    @Implementation
    protected void setLocalVoiceStreamState(int inState, int codec) {
    }

    @Implementation
    protected void setCurrentPosition(int t) {
    }

    @Implementation
    protected void crashGoesBoom() {
    }

    @Implementation
    protected void setEncryptionKey(byte[] key) {
    }

    @Implementation
    protected int maskService(int serviceType,int serviceClass,int reason) {
        return 0;
    }

    @Implementation
    protected void createLocalVoiceStream() {
    }

    @Implementation
    protected void destroyLocalVoiceStream() {
    }

    @Implementation
    protected void FDSetSpeakerphoneState(boolean state) {
    }

    @Implementation
    protected void muteDuplexMicrophone(boolean muteFlag) {
    }

    @Implementation
    protected void setVoiceStreamStateDuplex(int inState, int codec, int payload_size, Context con) {
    }

    @Implementation
    protected static void setAutomaticGainControl(boolean t) {
    }

    @Implementation
    protected static int saveAudioEqCoeffs(short[] buf,int start, int end, int coeffstatus) {
        return 0;
    }

    @Implementation
    protected static void setNsTuningMode(boolean t) {
    }

    @Implementation
    protected static void setLocalPresenceState(int p) {
    }

    @Implementation
    protected static void setEndUserLoggingNative(int b) {
    }

    @Implementation
    protected int recordedDataReady(short[] buf, int start) {
        return 0;
    }

    @Implementation
    protected String getDispatchId() {
        // Null before registration and after disconnect.
        return mUfmi;
    }

    @Implementation
    protected static void setActiveAudioAccessory(int v) {
    }

    @Implementation
    protected void setVoiceNotePause(boolean pauseEnabled) {
    }

    @Implementation
    protected void statLogAudioCreate() {
    }

    @Implementation
    protected int statLogAudioGetCDFN() {
        return 0;
    }

    @Implementation
    protected void statLogAudioPrint() {
    }

    @Implementation
    protected void statLogAudioReset() {
    }

    @Implementation
    protected void statLogAudioDestroy() {
    }

    @Implementation
    protected void statLogAudioPopulate(StatisticsLogger.FloorRecord.PacketSummary flSum) {
    }

    @Implementation
    protected int statLogAudioGetSum() {
        return 0;
    }

    @Implementation
    protected void statLogAudioPopulateMedia(StatisticsLogger.CallRecord.mediaRecord medSum) {
    }

    @Implementation
    protected void setCallID(long call_id) {
    }

    @Implementation
    protected void setCallJid(String callJid) {
    }

    /**
     * android.util.Xml's SAX parse, which the NDM service configuration is read with: on a device
     * the native Expat parser, not loadable under Robolectric; here the JDK's, namespace-aware as
     * Expat is.
     */
    @Implements(android.util.Xml.class)
    public static class ShadowXml {
        @Implementation
        protected static void parse(InputStream in, android.util.Xml.Encoding encoding,
                ContentHandler handler) throws IOException, SAXException {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Without namespace awareness, the JDK's SAX parser can pass empty local names and
                // URIs to handlers that match on them.
                factory.setNamespaceAware(true);
                XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setContentHandler(handler);
                InputSource source = new InputSource(in);
                // Xml.Encoding names use '_' while JDK charset names use '-': UTF_8 becomes
                // "UTF-8" and ISO_8859_1 becomes "ISO-8859-1".
                source.setEncoding(encoding.name().replace('_', '-'));
                reader.parse(source);
            } catch (ParserConfigurationException e) {
                // Wrapped so the method keeps the IOException and SAXException signature of the
                // platform's parse.
                throw new SAXException(e);
            }
        }
    }
}
