/*
 * Connects the app's dispatch (push-to-talk) layer to a shared native-backed NdmClient. Public
 * command methods wrap their arguments into messages for NdmHandler. That handler's single thread
 * runs connect, disconnect, affiliation, dialing, floor control and configuration download one at
 * a time. MyNdmClientListener receives the client's callbacks and turns them into registrant
 * notifications, service-state changes, AlarmManager timers and wake-lock handling. Authorization,
 * the own UFMI, server addresses and the configuration version live in the NDM_CONFIG shared
 * preferences. The constructor queues EVENT_CREATE ahead of all other messages, and an attach
 * either connects directly or first downloads configuration, whose success queues EVENT_CONNECT.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.StatisticsLogger;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.contentdata.OmicronMessageRequestData;
import com.motorola.ptt.frameworks.dispatch.internal.CommandException;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchBaseCommands;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallSentData;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IpDispatchNetworkStateInfo;
import com.motorola.ptt.frameworks.dispatch.internal.iden.SandPinger;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.EndLocationMessage;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.StartLocationIq;
import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.TelephonyUtils;

/**
 * mState is written under mNdmStateLock, and the affiliation and post-download attach flags are
 * snapshotted into network-state reports under mNdmNetworkStateInfoLock. Most other fields are
 * read and changed by NdmHandler messages.
 */
public class NdmRil extends DispatchBaseCommands {
    private static final String LOG_TAG = "NdmRil-Omega";

    public static final String CFG_NAME = "NDM_CONFIG";

    /**
     * Call id handed to mNdmClient.init when EVENT_CREATE is handled.
     */
    private static final int NDM_DISPATCH_CALL_ID = 1;

    /**
     * Returned to the native client from getMaxKeepAliveWaitTime; the client decides how it
     * applies this value.
     */
    private static final int MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT = 280;

    /**
     * The EVENT_* codes are msg.what values dispatched by NdmHandler.handleMessage. The public
     * ones can be posted from outside this class as well.
     */
    public static final int EVENT_CREATE = 2;

    public static final int EVENT_CONNECT = 3;

    private static final int EVENT_DISCONNECT = 4;

    private static final int EVENT_AFFILIATE_GROUP = 5;

    private static final int EVENT_REQUEST_FLOOR = 6;

    private static final int EVENT_RELEASE_FLOOR = 7;

    private static final int EVENT_HANGUP_DISPATCH = 8;

    public static final int EVENT_CFG_DOWNLOADED = 10;

    public static final int EVENT_CFG_FAILED_NETWORK_ERROR = 11;

    public static final int EVENT_CFG_FAILED_AUTHENTICATION = 12;

    public static final int EVENT_CFG_START_DOWNLOAD = 13;

    public static final int EVENT_CFG_NEW_VERSION = 14;

    /**
     * One code serves both the attach wait and the affiliation wait. Registration accept and
     * transitionOutOfService remove it; if it fires, the handler moves to out of service with
     * reason 0.
     */
    public static final int EVENT_ATTACH_OR_AFFILIATION_TIMEOUT = 15;

    public static final int EVENT_DIAL_PRIVATE = 16;

    public static final int EVENT_DIAL_GROUP = 17;

    public static final int EVENT_DIAL_CALL_ALERT = 18;

    public static final int EVENT_SET_TALKGROUP_SILENT = 19;

    public static final int EVENT_ALARM_MANAGER_TIMER = 20;

    /**
     * Delay in milliseconds passed to sendMessageDelayed, so an affiliation that gets no
     * registration accept within 10 seconds ends in out of service.
     */
    private static final int AFFILIATION_TIMEOUT_VALUE = 10000;

    private static final int ATTACH_TIMEOUT_VALUE = 10000;

    /**
     * After this many registration rejects with no accept in between, the client is detached and a
     * configuration download is forced.
     */
    private static final int MAX_ASG_REG_FAIL_COUNT = 3;

    /**
     * The message's obj is the boxed alarm id. The handler uses it to look up which wake lock to
     * release.
     */
    public static final int EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK = 21;

    /**
     * Posted by notifyNoAudioPacketsReceived while a call is active. The handler then hangs up
     * through the main service binder.
     */
    public static final int EVENT_SERVICE_HANGUP = 24;

    public static final int EVENT_CFG_INVALID_SERVER = 25;

    /**
     * A single static client shared by every NdmRil instance. It exists from class load, but
     * EVENT_CREATE must run before it receives the listener and call id.
     */
    public static final NdmClient mNdmClient = new NdmClient();

    /**
     * Carries the attach parameters through EVENT_CONNECT and EVENT_CFG_START_DOWNLOAD. The
     * handler copies them into mTalkgroupId, mIsTalkgroupSilent and mRanType, and setNdmCfg later
     * copies those into NdmConfigData.
     */
    class ConnectData {
        final int talkgroupId;

        final boolean isTalkgroupSilent;

        final int ranType;

        public ConnectData(int talkgroupId, boolean isTalkgroupSilent, int ranType) {
            this.talkgroupId = talkgroupId;
            this.isTalkgroupSilent = isTalkgroupSilent;
            this.ranType = ranType;
        }
    }

    /**
     * Pairs a dial target written as three '*'-separated numbers with the caller's reply Message,
     * so the handler can answer the request after parsing it.
     */
    class DialData {
        final String address;

        final Message result;

        public DialData(String address, Message result) {
            this.address = address;
            this.result = result;
        }
    }

    /**
     * Passed to mNdmClient.init on EVENT_CREATE, so every native callback lands in
     * MyNdmClientListener.
     */
    public final NdmClientListener mNdmClientListener = new MyNdmClientListener();

    // Schedule and cancel build the alarm PendingIntent with the same flags, so they match. From
    // Android 12 on, a PendingIntent needs a mutability flag.
    private static final int ALARM_INTENT_FLAGS = PendingIntent.FLAG_ONE_SHOT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

    /**
     * Ids 1 to 3 select both an AlarmManager broadcast action and a wake lock. Ids 4 and 5 exist
     * only as wake locks that the native client takes through acquireTimedWakeLock. getWakeLock
     * maps each id to its own lock.
     */
    private static final int ALARM_ID_REGISTRATION = 1;

    private static final String ALARM_ASG_CONN_MGR_REG = "ALARM_ASG_CONN_MGR_REG";

    private static final int ALARM_ID_KEEP_ALIVE = 2;

    public static final String ALARM_ASG_CONN_MGR_KEEP_ALIVE =
            "ALARM_ASG_CONN_MGR_KEEP_ALIVE";

    private static final int ALARM_ID_REGISTRATION_RENEWAL = 3;

    private static final String ALARM_ASG_CONN_MGR_REG_RENEWAL =
            "ALARM_ASG_CONN_MGR_REG_RENEWAL";

    private static final int ALARM_ID_NATIVE_NAT_PROCEDURE = 4;

    private static final String ALARM_NATIVE_NAT_PROCEDURE = "ALARM_NDM_NATIVE_NAT_PROCEDURE";

    private static final int ALARM_ID_NATIVE_SOCKET_READ = 5;

    private static final String ALARM_NATIVE_SOCKET = "ALARM_NDM_NATIVE_SOCKET";

    /**
     * Rebuilt by setNdmCfg right before each client connect, so it reflects the preferences and
     * talkgroup values at that moment.
     */
    private NdmConfigData mNdmCfg;

    /**
     * Configuration-download worker running on its own thread. It is kept so disconnect can close
     * its connection while a download is still in progress.
     */
    private NdmPtxAsClient mPtxClient;

    /**
     * Last requested talkgroup. connect(null) and setNdmCfg reuse it when no new ConnectData
     * arrives.
     */
    private int mTalkgroupId = 0;

    private boolean mIsTalkgroupSilent = false;

    private int mRanType = 0;

    /**
     * Counts registration rejects since the last accept. notifyUpdRegistrationAccept resets it to
     * 0.
     */
    private int mAspRegRejectCount = 0;

    /**
     * Set after a successful configuration download and copied into mNdmCfg.forceFullReg by
     * setNdmCfg. connect clears it after the client connect, so only that next connect asks for a
     * full registration.
     */
    private boolean mForceFullReg = false;

    /**
     * Set when the client reports a missed private call. maskService reads it when incoming
     * private calls are unmasked, and disconnect or a disconnected state clears it. It is volatile
     * because it is written from the listener and read in a posted runnable.
     */
    private volatile boolean mMissedNdmCallReceived = false;

    /**
     * Last state passed to stateChangeEvent. isInDispatchCall tests it to decide whether a call
     * must be ended.
     */
    private int mState = NdmClientListener.STATE_DISCONNECTED;

    private final Object mNdmStateLock = new Object();

    private final Object mNdmNetworkStateInfoLock = new Object();

    /**
     * In-memory copy of the "isAuthorized" preference. It is loaded in the constructor and changed
     * only through writeIsAuthorized. connect and affiliation refuse to proceed while it is false.
     */
    private boolean mIsAuthorized;

    /**
     * True from an accepted affiliation request until registration accept or
     * transitionOutOfService. It goes into the next IpDispatchNetworkStateInfo and suppresses the
     * out-of-service transition on a disconnected state.
     */
    private boolean mIsAffiliating = false;

    /**
     * Guards connect so the client connect is issued once. disconnect and a completed
     * configuration download clear it to allow the next attach.
     */
    private boolean mAlreadyRequestedAttach = false;

    /**
     * Own UFMI, loaded from preferences at construction and replaced on registration accept. It is
     * volatile because getDispatchId may read it from threads other than the handler.
     */
    private volatile String mStoredUfmi;

    private boolean mIsAttachingAfterPtxCfg = false;

    /**
     * While true, connect and affiliation are rejected and further download requests are ignored.
     * Every download outcome and disconnect clear it.
     */
    private boolean mIsPtxCfgDownloadInProgress = false;

    /**
     * True when a download was triggered by a new configuration version rather than by attach. It
     * changes what a failure or success does, and its negation is passed to NdmPtxAsClient.
     */
    private boolean mRegAsgCfgRequired = false;

    /**
     * Configuration version captured when a download starts. On success it is compared with the
     * newly stored version to decide whether to reconnect.
     */
    private String mOldCfgVersion;

    /**
     * One partial wake lock per alarm id, created lazily by getWakeLock. None is reference
     * counted, so a single release frees a lock however many acquires preceded it.
     */
    private static PowerManager.WakeLock mRegistrationWakeLock = null;

    private static PowerManager.WakeLock mKeepAliveWakeLock = null;

    private static PowerManager.WakeLock mRegRenewWakeLock = null;

    private static PowerManager.WakeLock mNatProcedureWakeLock = null;

    private static PowerManager.WakeLock mNativeSocketReadWakeLock = null;

    /**
     * Suffix appended to the registration KPI line: comma, version code, version name,
     * manufacturer, model and build fingerprint, built once in the constructor.
     */
    private static String sAppInfo;

    /**
     * Runnable for mTimerTaskThread. It calls mNdmClient.tick() over and over until shouldStop
     * becomes true, then logs its end.
     */
    class TimerTask implements Runnable {
        private volatile boolean shouldStop = false;

        public TimerTask() {
        }

        @Override
        public void run() {

            while (!shouldStop) {
                if (mNdmClient != null) {
                    mNdmClient.tick();
                }
            }

            OLog.d(LOG_TAG, "TimerTask ended");
        }

        public synchronized boolean isShouldStop() {
            return shouldStop;
        }

        public synchronized void setShouldStop(boolean shouldStop) {
            this.shouldStop = shouldStop;
        }
    }

    private TimerTask mTimerTaskRunnable;

    private Thread mTimerTaskThread;

    /**
     * Static and synchronized, so concurrent callers get the same lock per id and each is created
     * once, tagged with its action string. For example, id 2 yields the keep-alive lock. It
     * returns null for an unknown id, or when PowerManager is unavailable and the lock was never
     * created.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context, int id) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        switch (id) {
            case ALARM_ID_REGISTRATION:
                if (pm != null) {
                    if (mRegistrationWakeLock == null) {
                        mRegistrationWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                ALARM_ASG_CONN_MGR_REG);
                        mRegistrationWakeLock.setReferenceCounted(false);
                    }
                }
                return mRegistrationWakeLock;
            case ALARM_ID_KEEP_ALIVE:
                if (pm != null) {
                    if (mKeepAliveWakeLock == null) {
                        mKeepAliveWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                        mKeepAliveWakeLock.setReferenceCounted(false);
                    }
                }
                return mKeepAliveWakeLock;
            case ALARM_ID_REGISTRATION_RENEWAL:
                if (pm != null) {
                    if (mRegRenewWakeLock == null) {
                        mRegRenewWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                ALARM_ASG_CONN_MGR_REG_RENEWAL);
                        mRegRenewWakeLock.setReferenceCounted(false);
                    }
                }
                return mRegRenewWakeLock;
            case ALARM_ID_NATIVE_NAT_PROCEDURE:
                if (pm != null) {
                    if (mNatProcedureWakeLock == null) {
                            mNatProcedureWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    ALARM_NATIVE_NAT_PROCEDURE);
                        mNatProcedureWakeLock.setReferenceCounted(false);
                    }
                }
                return mNatProcedureWakeLock;
            case ALARM_ID_NATIVE_SOCKET_READ:
                if (pm != null) {
                    if (mNativeSocketReadWakeLock == null) {
                        mNativeSocketReadWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                ALARM_NATIVE_SOCKET);
                        mNativeSocketReadWakeLock.setReferenceCounted(false);
                    }
                }
                return mNativeSocketReadWakeLock;
            default:
                return null;
        }
    }

    /**
     * Receives callbacks from mNdmClient. Call events become floor-state, incoming-call,
     * missed-call and call-ended notifications; registration events drive service state. Alarm and
     * wake-lock callbacks let the client schedule wake-ups. The empty methods ignore those events.
     */
    class MyNdmClientListener implements NdmClientListener, MediaPlayer.OnCompletionListener {
        @Override
        public void notifyNatTimeoutOnPageReq() {
            OLog.d(LOG_TAG, "+notifyNatTimeoutOnPageReq");
            // Passing false lifts the mask on incoming dispatch calls over the alternative
            // technology that the pre-paging callbacks set with true.
            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, false);
        }

        @Override
        public void notifyGCEot() {
        }

        @Override
        public void notifyGCPagingResponse() {
        }

        /**
         * Logs a KPI line and a statistics entry for the group page before reporting the incoming
         * group call.
         */
        @Override
        public void notifyGCReceivePagingRequest(char call_modifier) {
            OLog.customerKpi("PTT_PAGE_GROUP," + sApp.ipDispatch.getIpDispatchNetworkDescription(),
                    Dispatch.Technology.NDM);
            StatisticsLogger.getInstance().update(StatisticsLogger.OP_GC_PAGE,
                    null, null, Dispatch.Technology.NDM);
            notifyIncomingGroupCall();
        }

        @Override
        public void notifyGCRequest() {
        }

        @Override
        public void notifyGCUpdateRequest() {
        }

        @Override
        public void notifyGCChannelLockedLocal() {
            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALKING, 1);
        }

        /**
         * Reports the listening floor state first, then the talker's id. An empty id or "0" is not
         * reported as a talker.
         */
        @Override
        public void notifyGCChannelLockedRemote(String talkerUFMI, char call_modifier) {
            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTENING, 1);
            if (!TextUtils.isEmpty(talkerUFMI) && !talkerUFMI.equals("0")) {
                notifyDispatchCallStatus(talkerUFMI);
            }
        }

        @Override
        public void notifyGCOpenChannel(char call_modifier) {
            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN, 1);
        }

        /**
         * The rrcause char goes straight to notifyCallEnded, the same way private-call and
         * call-alert completions do.
         */
        @Override
        public void notifyGCComplete(char rrcause) {
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyGCMsgTimeout() {
            OLog.w(LOG_TAG, "notifyGCMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyPCReceivePagingRequest(String callerUfmi) {
            OLog.customerKpi(
                    "PTT_PAGE_PRIVATE, " + sApp.ipDispatch.getIpDispatchNetworkDescription(),
                    Dispatch.Technology.NDM);
            notifyIncomingPrivateCall(callerUfmi, false, false);

        }

        @Override
        public void notifyPCPagingResponse() {
        }

        @Override
        public void notifyPCEot() {
        }

        @Override
        public void notifyPCRequest(String targetUFMI) {
        }

        @Override
        public void notifyPCUpdateRequest() {
        }

        @Override
        public void notifyPCChannelLockedLocal() {
            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALKING, 1);
        }

        @Override
        public void notifyPCChannelLockedRemote() {
            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTENING, 1);
        }

        @Override
        public void notifyPCOpenChannel() {
            notifyDispatchCallStateChanged(RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN, 1);
        }

        @Override
        public void notifyPCComplete(char rrcause) {
            notifyCallEnded(rrcause);
        }

        @Override
        public void notifyPCMsgTimeout() {
            OLog.w(LOG_TAG, "notifyPCMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void printEndUserLogNative(String tag, String msg) {
            EndUserLogger.logNative(tag, msg);
        }

        /**
         * A call alert is presented only when dispatch is IDLE and no voice note is recording. In
         * that case incoming calls on the alternative technology are masked first. Otherwise the
         * alert is reported as a missed call alert.
         */
        @Override
        public void notifyCallAlertPagingRequest(String ufmi, char ms_status_code) {
            if ((sApp.ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE) &&
                    !ConversationControllerFactory.getInstance().isVoiceNoteRecording()) {
                sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, true);
                notifyIncomingCallAlert(ufmi, ms_status_code);
            } else {
                OLog.w(LOG_TAG,
                        "There is an active dispatch call, send MissedCallNotificaiton to UI");
                notifyMissedCACall(ufmi);
            }
        }

        @Override
        public void notifyCallAlertRequest(String ufmi) {
        }

        @Override
        public void notifyCallAlertComplete(char rrcause) {
            notifyCallEnded(rrcause);
        }

        /**
         * A paging response to a call alert means the alert was delivered, so the call is ended
         * with the normal end-of-call cause.
         */
        @Override
        public void notifyCallAlertPagingResponse(String ufmi) {
            notifyCallEnded(RRC_NORMAL_END_OF_CALL);
        }

        @Override
        public void notifyCallAlertMsgTimeout() {
            OLog.w(LOG_TAG, "notifyCallAlertMsgTimeout");
            notifyTimeout();
        }

        @Override
        public void notifyUpdRegistrationRequest(String usrname, char tg_mode) {
        }

        /**
         * Handles a successful registration. It marks the radio dormant, logs the KPI, and reports
         * in-service with the talkgroup mode. It also stores any non-empty server addresses and
         * starts a configuration download when the server's version differs from the stored one.
         */
        @Override
        public void notifyUpdRegistrationAccept(String ufmi, char tg_mode,
                String service_config_version, String Asg1Ip, String Asg2Ip) {

            OLog.d(LOG_TAG, "notifyUpdRegistrationAccept(" + Integer.toHexString(tg_mode) + ", "
                    + service_config_version + ", " + Asg1Ip + ", " + Asg2Ip + ")");

            sApp.getIpDispatch().setRadioDormant();

            logRegistrationKpi();

            {
                // Cancels the pending attach or affiliation timeout so it cannot push the service
                // out after this accept.
                mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);

                IpDispatchNetworkStateInfo stateInfo = null;

                // The flags are copied into the state report and then cleared inside the same
                // lock, so the report shows whether this accept completed an affiliation or a
                // post-download attach.
                synchronized (mNdmNetworkStateInfoLock) {
                    // The UFMI is written to preferences only when it differs from the cached
                    // value, which avoids a preferences write on every renewal.
                    if (!ufmi.equals(mStoredUfmi)) {
                        writeOwnUfmi(ufmi);
                    }

                    stateInfo = new IpDispatchNetworkStateInfo(true, tg_mode,
                            mIsAffiliating,
                            mIsAttachingAfterPtxCfg, 0);

                    mIsAttachingAfterPtxCfg = false;
                    mIsAffiliating = false;
                    mAspRegRejectCount = 0;
                    mAspRegRejectCount = 0;
                }

                // Notified outside the lock so listeners cannot block other users of
                // mNdmNetworkStateInfoLock.
                notifyServiceStateChanged(stateInfo);
            }

            SharedPreferences shPrefs = mContext.getSharedPreferences(CFG_NAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = shPrefs.edit();
            // An empty address leaves the stored one unchanged. connect treats the service as
            // configured only when at least one of asp1Ip or asp2Ip is non-empty.
            if (Asg1Ip.length() != 0) {
                ed.putString("asp1Ip", Asg1Ip);
            }
            if (Asg2Ip.length() != 0) {
                ed.putString("asp2Ip", Asg2Ip);
            }
            ed.apply();

            mRegAsgCfgRequired = false;

            // If the stored "CfgVersion" is "3" and the server sends "4", EVENT_CFG_NEW_VERSION is
            // queued. An empty version from the server never triggers a download.
            if (service_config_version.length() != 0 &&
                    !service_config_version.equals(readCfgVersion())) {
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
            }
        }

        /**
         * Every reject moves the service out of service. The reject count is reset only by an
         * accept. Rejects 1 and 2 do nothing else; the third, and each one after it, also detaches
         * with deregistration and queues a configuration re-download.
         */
        @Override
        public void notifyUpdRegistrationReject(char cause) {
            OLog.d(LOG_TAG, "notifyUpdRegistrationReject, cause=" + (int)cause);

            mAspRegRejectCount++;
            if (mAspRegRejectCount >= MAX_ASG_REG_FAIL_COUNT) {
                detach(null, true, true);

                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
            }

            transitionOutOfService(0);
        }

        @Override
        public void notifyUpdRegistrationTimeout() {
            OLog.w(LOG_TAG, "notifyUpdRegistrationTimeout");

            transitionOutOfService(0);
        }

        @Override
        public void notifyBindingInvalidated() {
        }

        @Override
        public void notifyBindingRequestComplete(int status, int rflx_port, String rflx_addr) {
        }

        /**
         * The flag set here makes maskService reattach when incoming private calls are later
         * unmasked.
         */
        @Override
        public void notifyMissedPCReceived(String ufmi) {
            notifyMissedPrivateCall(ufmi);
            mMissedNdmCallReceived = true;
        }

        /**
         * Reports the missed group call against the current talkgroup, stamped with wall-clock
         * time.
         */
        @Override
        public void notifyMissedGCReceived() {
            notifyMissedGroupCall(mTalkgroupId, System.currentTimeMillis());
        }

        @Override
        public void notifyListenerAudioQualityScore(int score) {
        }

        /**
         * Unknown ids fall back to the registration action and id. Any pending delayed release for
         * that id is dropped. An exact alarm is armed unless one is already pending, and the wake
         * lock held since the alarm fired is released.
         */
        @Override
        public void scheduleNdmAlarmManagerTimer(int id, int seconds) {
            Intent i = null;

            switch (id) {
                case ALARM_ID_REGISTRATION:
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    // AlarmReceiver queued a release of this lock for 21000 ms later. The lock is
                    // released at the end of this method instead, so the delayed release is
                    // removed rather than firing against a free lock.
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_REGISTRATION));
                    break;
                case ALARM_ID_KEEP_ALIVE:
                    i = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_KEEP_ALIVE));
                    break;
                case ALARM_ID_REGISTRATION_RENEWAL:
                    i = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_REGISTRATION_RENEWAL));
                    break;
                default:
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    mHandler.removeMessages(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                            Integer.valueOf(ALARM_ID_REGISTRATION));
                    break;
            }

            AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            // FLAG_NO_CREATE returns non-null only when a matching broadcast is already pending,
            // so a live alarm is never rearmed or pushed back. The PendingIntent is one-shot, so
            // it is cancelled once the alarm fires and the next schedule arms a new alarm.
            PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0, i,
                    PendingIntent.FLAG_NO_CREATE | ALARM_INTENT_FLAGS);

            if (am == null || sentIntent != null) {
                OLog.v(LOG_TAG, "scheduleNdmAlarmManagerTimer, id=" + alarmIdToString(id)
                        + " already scheduled");
            } else {
                sentIntent = PendingIntent.getBroadcast(mContext, 0, i, ALARM_INTENT_FLAGS);
                // The seconds value is multiplied by 1000 in int arithmetic to get milliseconds
                // from now on the elapsed-realtime clock. For example, 280 seconds arms the alarm
                // at elapsedRealtime() + 280000.
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + seconds * 1000, sentIntent);
            }

            // The client reschedules while handling the alarm that acquired this lock, so
            // releasing it here ends the wake period early instead of waiting 21 seconds.
            PowerManager.WakeLock w = getWakeLock(mContext, id);
            synchronized (w) {
                if (w.isHeld()) {
                    w.release();
                }
            }
        }

        /**
         * Rebuilds the same action and flags as scheduling, so getBroadcast returns the matching
         * PendingIntent. Cancelling both the alarm and the PendingIntent lets a later
         * FLAG_NO_CREATE lookup return null, so scheduling can arm again.
         */
        @Override
        public void cancelNdmAlarmManagerTimer(int id) {

            Intent i = null;

            switch (id) {
                case ALARM_ID_REGISTRATION:
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    break;
                case ALARM_ID_KEEP_ALIVE:
                    i = new Intent(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
                    break;
                case ALARM_ID_REGISTRATION_RENEWAL:
                    i = new Intent(ALARM_ASG_CONN_MGR_REG_RENEWAL);
                    break;
                default:
                    i = new Intent(ALARM_ASG_CONN_MGR_REG);
                    break;
            }

            PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, 0, i,
                    ALARM_INTENT_FLAGS);
            AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(sentIntent);
            }

            sentIntent.cancel();
        }

        /**
         * Ignored outside a call. In a call, the hangup is posted to the handler rather than run
         * on the client's callback thread.
         */
        @Override
        public void notifyNoAudioPacketsReceived(int seconds) {
            if (isInDispatchCall()) {
                OLog.e(LOG_TAG, "notifyNoAudioPacketsReceived, " + seconds);
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_SERVICE_HANGUP));
            }
        }

        @Override
        public void notifyRSDisabled() {
        }

        /**
         * On DISCONNECTED, service goes out of service unless an affiliation, post-download attach
         * or download is under way. In those cases only an active call is ended, and that
         * operation reports the state itself. CONNECTED, ACTIVATING and REGISTERING_AGENT end any
         * call. mState is recorded last, so cleanupDispatchCall still sees the previous state.
         */
        @Override
        public void stateChangeEvent(int state, int prevState, int event) {

            switch (state) {
                case STATE_DISCONNECTED:
                {
                    OLog.d(LOG_TAG, "STATE_DISCONNECTED, " + "mIsAffiliating=" + mIsAffiliating
                                  + ", mIsAttachingAfterPtxCfg=" + mIsAttachingAfterPtxCfg
                                  + ", mIsPtxCfgDownloadInProgress=" + mIsPtxCfgDownloadInProgress);

                    mMissedNdmCallReceived = false;

                    if (!mIsAffiliating && !mIsAttachingAfterPtxCfg &&
                                        !mIsPtxCfgDownloadInProgress) {
                        transitionOutOfService(0);
                    } else {
                        cleanupDispatchCall();
                    }

                    break;
                }
                case STATE_CONNECTED:
                case STATE_ACTIVATING:
                case STATE_REGISTERING_AGENT: {
                    cleanupDispatchCall();
                    break;
                }
            }

            // native client was killed
            if (event == EVENT_CLIENT_KILLED_EVNET) {
                // A killed native client ends any call and reports out of service with reason 2,
                // in addition to whatever the state switch did.
                OLog.d(LOG_TAG, "EVENT_CLIENT_KILLED_EVNET");
                cleanupDispatchCall();
                transitionOutOfService(2);
            }

            synchronized (mNdmStateLock) {
                mState = state;
            }
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            // The player is released here, so the code that started the tone does not have to free
            // it.
            OLog.d(LOG_TAG, "onCompletion, tone play completed");
            player.release();
        }

        @Override
        public void notifyNatProcedureComplete() {
            // When the client finishes its NAT procedure, the early-wakeup ping for the target is
            // stopped.
            sApp.getIpDispatch().stopSandPing(SandPinger.SRC_EARLY_WAKEUP_TARGET);
        }

        @Override
        public void notifyPreNatPCPagingRequest(String targetUFMI) {
            // An incoming page is expected, so calls over the alternative technology are masked
            // and pings outside a call are stopped.
            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, true);
            sApp.getIpDispatch().stopNonInCallSandPings();
        }

        @Override
        public void notifyPreNatGCPagingRequest(char call_modifier) {
            sApp.ipDispatch.maskIncomingDispatchCallOnAlternativeTech(Dispatch.Technology.NDM, true);
            sApp.getIpDispatch().stopNonInCallSandPings();
        }

        /**
         * Only ids 4 and 5 are accepted. The timed acquire releases itself after timeoutInMs even
         * if releaseTimedWakeLock never comes.
         */
        @Override
        public void acquireTimedWakeLock(int id, int timeoutInMs) {
            switch (id) {
                case ALARM_ID_NATIVE_NAT_PROCEDURE:
                case ALARM_ID_NATIVE_SOCKET_READ:
                {
                    PowerManager.WakeLock w = getWakeLock(mContext, id);
                    synchronized (w) {
                        w.acquire(timeoutInMs);
                    }
                    break;
                }
                default: {
                    OLog.e(LOG_TAG, "acquireTimedWakeLock, invalid id, " + id);
                    break;
                }
            }
        }

        @Override
        public void releaseTimedWakeLock(int id) {
            // The isHeld check makes a release after the timeout has already expired harmless.
            switch (id) {
                case ALARM_ID_NATIVE_NAT_PROCEDURE:
                case ALARM_ID_NATIVE_SOCKET_READ: {
                    PowerManager.WakeLock w = getWakeLock(mContext, id);
                    synchronized (w) {
                        if (w.isHeld()) {
                            w.release();
                        }
                    }
                    break;
                }
                default: {
                    OLog.e(LOG_TAG, "releaseTimedWakeLock, invalid id, " + id);
                    break;
                }
            }
        }

        @Override
        public int getMaxKeepAliveWaitTime() {
            return MAX_KEEP_ALIVE_WAIT_TIME_SHORT_NAT_TIMEOUT;
        }
    }

    /**
     * Used for logging. Ids 1 to 3 get short names, and any other id is printed as its number, so
     * 4 gives "4".
     */
    static private String alarmIdToString(int id) {
        switch(id) {
            case ALARM_ID_REGISTRATION:
            {
                return "REG";
            }
            case ALARM_ID_REGISTRATION_RENEWAL:
            {
                return "REG_RENEW";
            }
            case ALARM_ID_KEEP_ALIVE:
            {
                return "KEEP_ALIVE";
            }
            default:
            {
                return Integer.toString(id);
            }
        }
    }

    /**
     * Runs every NDM command and configuration step on mHandlerThread, so these steps never
     * overlap with each other.
     */
    class NdmHandler extends Handler {
        public NdmHandler(Looper thread) {
            super(thread);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The timestamp is non-zero only while a message is being handled, so a watchdog
            // reading getWatchDogTimestamp can tell how long the current message has run. A
            // reading of 0 means the handler is idle.
            mWatchDogTimestamp = SystemClock.elapsedRealtime();
            super.dispatchMessage(msg);
            mWatchDogTimestamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != EVENT_CREATE && mNdmClient == null) {
                OLog.w(LOG_TAG, "no NDM Client, tossing msg " + msg.what);
                return;
            }

            switch (msg.what) {
                case EVENT_CREATE:
                {
                    mNdmClient.setNativeLogLevel(OLog.getLogLevel());
                    mNdmClient.init(mNdmClientListener, NDM_DISPATCH_CALL_ID);
                    break;
                }
                case EVENT_CONNECT:
                {
                    connect((ConnectData) msg.obj);

                    break;
                }
                // A second affiliation while one is pending reports success without a new client
                // request. It fails when unauthorized or while a download runs. Otherwise it
                // stores the talkgroup, starts the 10-second timeout and asks the client to
                // affiliate.
                case EVENT_AFFILIATE_GROUP:
                {
                    int talkgroup = msg.arg1;
                    Message result = (Message) msg.obj;

                    boolean success = false;

                    if (mIsAffiliating) {
                        OLog.w(LOG_TAG, "EVENT_AFFILIATE_GROUP, already affiliating, " +
                                "ignore request!");
                        success = true;
                    } else if (!mIsAuthorized || mIsPtxCfgDownloadInProgress) {
                        OLog.w(LOG_TAG, "EVENT_AFFILIATE_GROUP, invalid state, " +
                                "reject affil request");
                    } else {
                        mIsAffiliating = true;
                        mTalkgroupId = talkgroup;
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT),
                                AFFILIATION_TIMEOUT_VALUE);
                        mNdmClient.affiliateGroup(mTalkgroupId);
                        success = true;
                    }

                    if (result != null) {
                        AsyncResult.forMessage(result, null,
                                success ? null : new CommandException(CommandException.Error.GENERIC_FAILURE));
                        result.sendToTarget();
                    }

                    break;
                }
                case EVENT_REQUEST_FLOOR:
                {
                    Message result = (Message) msg.obj;

                    // A client return code of 1 is the only success. Any other value becomes
                    // GENERIC_FAILURE for the caller.
                    int retCode = mNdmClient.requestFloor();

                    if (retCode != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.requestFloor returned error: " + retCode);
                    }
                    if (result != null) {
                        AsyncResult.forMessage(result, null,
                                retCode == 1 ? null : new CommandException(
                                        CommandException.Error.GENERIC_FAILURE));
                        result.sendToTarget();
                    }
                    break;
                }
                case EVENT_RELEASE_FLOOR:
                {
                    Message result = (Message) msg.obj;

                    int retCode = mNdmClient.releaseFloor();

                    if (retCode != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.releaseFloor returned error: " + retCode);
                    }
                    if (result != null) {
                        AsyncResult.forMessage(result, null,
                                retCode == 1 ? null : new CommandException(
                                        CommandException.Error.GENERIC_FAILURE));
                        result.sendToTarget();
                    }
                    break;
                }
                case EVENT_HANGUP_DISPATCH:
                {
                    Message result = (Message) msg.obj;

                    int retCode = mNdmClient.abort();

                    if (retCode != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.hangupDispatch returned error: " + retCode);
                    }
                    if (result != null) {
                        AsyncResult.forMessage(result, null,
                                retCode == 1 ? null : new CommandException(
                                        CommandException.Error.GENERIC_FAILURE));
                        result.sendToTarget();
                    }

                    break;
                }
                case EVENT_SET_TALKGROUP_SILENT:
                {
                    // msg.obj is the Boolean boxed by setTalkgroupSilent, unboxed here.
                    boolean silence_talkgroup = (boolean) msg.obj;

                    mIsTalkgroupSilent = silence_talkgroup;

                    mNdmClient.setTalkgroupSilent(silence_talkgroup);

                    break;
                }
                // The address must be three fields separated by '*', each parsed with
                // Integer.valueOf. A field that is not numeric is rejected with 33952. The
                // binding on the OMICRON RIL is invalidated before dialing.
                // The caller's result is sent before the call-sent notification.
                case EVENT_DIAL_PRIVATE:
                {
                    DialData data = (DialData)msg.obj;

                    XmppRil ril = ((XmppRil)((IdenDispatchPhone)MainApp.getInstance().getIpDispatch())
                            .getDispatchCommandsInterface(Dispatch.Technology.OMICRON));
                    ril.mAudioClientListener.notifyBindingInvalidated();

                    // "1*2*3" splits into three fields and dials (1, 2, 3). "1*2" and "1*2*" both
                    // give two fields, because split drops trailing empty strings, and are
                    // rejected as invalid targets.
                    String[] ufmis = data.address.split("\\*");

                    CommandException ce = null;

                    int retCode = 0;

                    if (ufmis.length == 3) {
                        try {
                            retCode = mNdmClient.dialPrivate(Integer.valueOf(ufmis[0]),
                                    Integer.valueOf(ufmis[1]),
                                    Integer.valueOf(ufmis[2]));

                            if (retCode != 1) {
                                OLog.w(LOG_TAG, "mNdmClient.dialPrivate returned error: " + retCode);
                                ce = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                            }
                        } catch (NumberFormatException e) {
                            OLog.e(LOG_TAG, "EVENT_DIAL_PRIVATE, invalid UFMI");
                            ce = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                        }
                    } else {
                        OLog.e(LOG_TAG, "EVENT_DIAL_PRIVATE, invalid UFMI");
                        ce = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                    }

                    if (data.result != null) {
                        AsyncResult.forMessage(data.result, null, ce);
                        data.result.sendToTarget();
                    }

                    // retCode stays 0 after a parse or field-count error, so the call-sent
                    // notification only follows a client result of 1.
                    if (retCode == 1) {
                        notifyDispatchCallSent(data.address, CallSentData.SERVICE_PRIVATE, 1);
                    }

                    break;
                }
                // The group dial takes no target from the caller. The client dials with its
                // current affiliation state, and the call-sent notice carries an empty address.
                case EVENT_DIAL_GROUP:
                {
                    Message result = (Message) msg.obj;

                    XmppRil ril = ((XmppRil)((IdenDispatchPhone)MainApp.getInstance().getIpDispatch())
                            .getDispatchCommandsInterface(Dispatch.Technology.OMICRON));
                    ril.mAudioClientListener.notifyBindingInvalidated();

                    CommandException ce = null;

                    int retCode = mNdmClient.dialGroup();

                    if (retCode != 1) {
                        OLog.w(LOG_TAG, "nNdmClient.dialGroup returned error: " + retCode);
                        ce = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                    }

                    if (result != null) {
                        AsyncResult.forMessage(result, null, ce);
                        result.sendToTarget();
                    }

                    if (retCode == 1) {
                        notifyDispatchCallSent("", CallSentData.SERVICE_GROUP, 1);
                    }

                    break;
                }
                case EVENT_DIAL_CALL_ALERT:
                {
                    DialData data = (DialData) msg.obj;

                    // Parsed the same way as a private dial, but no binding on the OMICRON RIL is
                    // invalidated first.
                    String[] ufmis = data.address.split("\\*");

                    CommandException ce = null;

                    int retCode = 0;

                    if (ufmis.length == 3) {
                        try {
                            retCode = mNdmClient.dialCallAlert(Integer.valueOf(ufmis[0]),
                                    Integer.valueOf(ufmis[1]),
                                    Integer.valueOf(ufmis[2]));

                            if (retCode != 1) {
                                OLog.w(LOG_TAG, "nNdmClient.dialCallAlert returned error: " + retCode);
                                ce = CommandException.fromRilErrno(100, ERR_OUT_OF_SERVICE);
                            }
                        } catch (NumberFormatException e) {
                            OLog.e(LOG_TAG, "EVENT_DIAL_CALL_ALERT, invalid UFMI");
                            ce = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                        }
                    } else {
                        OLog.e(LOG_TAG, "EVENT_DIAL_CALL_ALERT, invalid UFMI");
                        ce = CommandException.fromRilErrno(100, ERR_INVALID_TARGET);
                    }

                    if (data.result != null) {
                        AsyncResult.forMessage(data.result, null, ce);
                        data.result.sendToTarget();
                    }

                    if (retCode == 1) {
                        notifyDispatchCallSent(data.address, CallSentData.SERVICE_CALL_ALERT, 1);
                    }

                    break;
                }
                case EVENT_CFG_START_DOWNLOAD:
                {
                    // The data is null when the download comes from EVENT_CFG_NEW_VERSION, which
                    // keeps the current talkgroup values.
                    ConnectData data = (ConnectData) msg.obj;
                    if (data != null) {
                        mTalkgroupId = data.talkgroupId;
                        mIsTalkgroupSilent = data.isTalkgroupSilent;
                        mRanType = data.ranType;
                    }

                    mOldCfgVersion = readCfgVersion();

                    if (!mIsPtxCfgDownloadInProgress) {
                        mIsPtxCfgDownloadInProgress = true;
                        // The worker receives true for an attach-triggered download and false for
                        // a version-triggered one. It runs on a new thread so the handler stays
                        // responsive.
                        mPtxClient = new NdmPtxAsClient(mContext, NdmRil.this, !mRegAsgCfgRequired);
                        new Thread(mPtxClient).start();
                    } else {
                        OLog.w(LOG_TAG, "PTX Config Download already in progress, ignore request");
                    }
                    break;
                }
                // Marks the download as version-triggered before queueing the start, so the start
                // and the outcome handlers treat it that way.
                case EVENT_CFG_NEW_VERSION:
                {
                    OLog.d(LOG_TAG, "EVENT_CFG_NEW_VERSION");

                    if (!mIsPtxCfgDownloadInProgress) {
                        mRegAsgCfgRequired = true;

                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD));
                    } else {
                        OLog.d(LOG_TAG, "PTX Config Download already in progress, ignore request");
                    }
                    break;
                }
                case EVENT_CFG_FAILED_NETWORK_ERROR:
                {
                    OLog.e(LOG_TAG, "EVENT_CFG_FAILED_NETWORK_ERROR");
                    mIsPtxCfgDownloadInProgress = false;

                    notifyServiceConfigFailed(0);

                    // A failed attach-triggered download detaches with state notification and
                    // deregistration. A failed version-triggered download leaves the existing
                    // registration in place.
                    if (!mRegAsgCfgRequired ) {
                        detach(null, true, true);
                    }
                    mRegAsgCfgRequired = false;
                    break;
                }
                case EVENT_CFG_FAILED_AUTHENTICATION:
                {
                    // Authorization is cleared persistently, so later attaches are rejected until
                    // a download succeeds. The detach skips the state notification because
                    // notifyServiceConfigFailed already reported it.
                    OLog.e(LOG_TAG, "EVENT_CFG_FAILED_AUTHENTICATION");
                    mIsPtxCfgDownloadInProgress = false;

                    notifyServiceConfigFailed(1);

                    mRegAsgCfgRequired = false;
                    writeIsAuthorized(false);
                    detach(null, false, true);
                    break;
                }
                case EVENT_CFG_INVALID_SERVER:
                {
                    OLog.e(LOG_TAG, "EVENT_CFG_INVALID_SERVER");
                    mIsPtxCfgDownloadInProgress = false;

                    notifyServiceConfigFailed(4);

                    mRegAsgCfgRequired = false;
                    writeIsAuthorized(false);
                    detach(null, false, true);
                    break;
                }
                case EVENT_CFG_DOWNLOADED:
                {
                    // A result that arrives after disconnect has cleared the in-progress flag is
                    // ignored. On success the attach guard is cleared, a full registration is
                    // forced, and the device is marked authorized.
                    if (mIsPtxCfgDownloadInProgress) {
                        mIsPtxCfgDownloadInProgress = false;
                        mAlreadyRequestedAttach = false;
                        mForceFullReg = true;
                        writeIsAuthorized(true);

                        if (mRegAsgCfgRequired) {
                            mRegAsgCfgRequired = false;

                            // After a version-triggered download the client reconnects only if the
                            // version changed. For example, "3" stored before and "4" after leads
                            // to a reconnect, while "4" both times leaves the connection as it is.
                            if (!mOldCfgVersion.equals(readCfgVersion())) {
                                // detach posts EVENT_DISCONNECT before EVENT_CONNECT is posted
                                // from this same thread, so the disconnect runs first and clears
                                // the attach guard for the connect.
                                detach(null, true, true);

                                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));

                                mIsAttachingAfterPtxCfg = true;
                            }
                        } else {
                            // An attach-triggered download starts the attach timeout so that a
                            // missing registration accept ends in out of service.
                            mHandler.sendMessageDelayed(
                                    mHandler.obtainMessage(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT),
                                    ATTACH_TIMEOUT_VALUE);

                            mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT));

                            mIsAttachingAfterPtxCfg = true;
                        }
                    }
                    break;
                }
                case EVENT_DISCONNECT:
                {
                    // The array holds notifyStateChange and then sendDeregister, packed by the
                    // private detach.
                    Object[] variadicArg = (Object[]) msg.obj;

                    disconnect((boolean) variadicArg[0], (boolean) variadicArg[1]);

                    break;
                }
                case EVENT_ATTACH_OR_AFFILIATION_TIMEOUT:
                {
                    OLog.d(LOG_TAG, "EVENT_ATTACH_OR_AFFILIATION_TIMEOUT");

                    mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);
                    transitionOutOfService(0);
                    break;
                }
                case EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK:
                {
                    int id = (int) msg.obj;

                    PowerManager.WakeLock w = getWakeLock(mContext, id);

                    synchronized (w) {
                        if (w.isHeld()) {
                            w.release();
                        } else {
                            OLog.e(LOG_TAG, "EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK, id=" +
                                    alarmIdToString(id) + " is under-locked!");
                        }
                    }

                    break;
                }
                case EVENT_ALARM_MANAGER_TIMER:
                {
                    int alarmTimerId = (int) msg.obj;

                    // Mobile data on an LTE modem is passed to the client as TYPE_WIMAX. Other
                    // mobile network types and non-mobile network types are passed unchanged.
                    int networkType = sApp.getIpDispatch().getIpDispatchNetworkType();

                    // mobile network and the modem is on LTE
                    if (networkType == ConnectivityManager.TYPE_MOBILE &&
                            TelephonyUtils.getNetworkType(mContext) == TelephonyManager.NETWORK_TYPE_LTE) {
                        networkType = ConnectivityManager.TYPE_WIMAX;
                    }

                    mNdmClient.onAlarmManagerTimeout(alarmTimerId, networkType);
                    break;
                }
                case EVENT_SERVICE_HANGUP:
                {
                    sApp.getMainServiceBinder().hangup();
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        /**
         * The service counts as configured when "CfgStatus" equals "SRVC_CFG_SUCCESS" and at least
         * one server address is stored. The attach is rejected when unauthorized, unconfigured,
         * already requested or downloading. Otherwise the config is built from preferences and the
         * client connects.
         */
        private void connect(ConnectData data) {
            SharedPreferences shPrefs;

            shPrefs = mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE);

            boolean isConfigured = shPrefs.getString("CfgStatus", "").equals("SRVC_CFG_SUCCESS")
                                   && (shPrefs.getString("asp1Ip", "").length() != 0
                                   ||shPrefs.getString("asp2Ip", "").length() != 0) ? true : false;

            // A null data, as sent by maskService, keeps the talkgroup values from the previous
            // attach.
            if (data != null) {
                mTalkgroupId = data.talkgroupId;
                mIsTalkgroupSilent = data.isTalkgroupSilent;
                mRanType = data.ranType;
            }

            if(!mIsAuthorized || !isConfigured || mAlreadyRequestedAttach
                    || mIsPtxCfgDownloadInProgress) {
                OLog.d(LOG_TAG, "attach rejected, " +
                        "isAuthorized=" + mIsAuthorized +
                        ", isConfigured=" + isConfigured +
                        ", mAlreadyRequestedAttach=" + mAlreadyRequestedAttach +
                        ", mIsPtxCfgDownloadInProgress=" + mIsPtxCfgDownloadInProgress);
            } else {
                mAlreadyRequestedAttach = true;

                setNdmCfg();

                mNdmClient.connect(mNdmCfg);

                // setNdmCfg has already copied the flag into mNdmCfg, so clearing it here limits
                // the full registration to this single connect.
                mForceFullReg = false;

                // The tick thread is created on the first successful connect and reused for all
                // later connects.
                if (mTimerTaskRunnable == null && mTimerTaskThread == null) {
                    mTimerTaskRunnable = new TimerTask();
                    mTimerTaskThread = new Thread(mTimerTaskRunnable);
                    mTimerTaskThread.start();
                }
            }

        }

        /**
         * Any running download is closed and its flag cleared before the client disconnects. The
         * attach guard and the version-download flag are reset. Service then goes out of service,
         * or when no notification is wanted, only an active call is ended.
         */
        private void disconnect(boolean notifyStateChange, boolean sendDeregister) {

            if (mIsPtxCfgDownloadInProgress) {
                mPtxClient.ptxCloseConnection(false);
                mIsPtxCfgDownloadInProgress = false;
            }

            mMissedNdmCallReceived = false;

            mNdmClient.disconnect(sendDeregister);
            mAlreadyRequestedAttach = false;
            mRegAsgCfgRequired = false;

            if (notifyStateChange) {
                transitionOutOfService(0);
            } else {
                cleanupDispatchCall();
            }
        }
    }

    /**
     * Starts the handler thread and loads the cached UFMI and authorization. It queues client
     * creation, registers the receiver for the three alarm actions and builds the app-info suffix
     * for the KPI.
     */
    public NdmRil(Context context) {

        super(context);

        OLog.v(LOG_TAG, "+NdmRil");

        mHandlerThread = new HandlerThread("NdmHandler" + "-Omega");
        mHandlerThread.start();

        Looper looper = mHandlerThread.getLooper();
        mHandler = new NdmHandler(looper);

        mStoredUfmi = readOwnUfmi();
        mIsAuthorized = readIsAuthorized();

        // Queued before any other message can reach the handler, so init runs before every later
        // command that uses the client.
        mHandler.sendEmptyMessage(EVENT_CREATE);

        AlarmReceiver alarmReceiver = new AlarmReceiver();
        IntentFilter ufilter = new IntentFilter();
        ufilter.addAction(ALARM_ASG_CONN_MGR_REG);
        ufilter.addAction(ALARM_ASG_CONN_MGR_KEEP_ALIVE);
        ufilter.addAction(ALARM_ASG_CONN_MGR_REG_RENEWAL);
        mContext.registerReceiver(alarmReceiver, ufilter);

        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version falls back to an empty name and code 0 in
            // sAppInfo.
            OLog.e(LOG_TAG, e.getMessage());
        }
        sAppInfo = ","
                + versionCode
                + "," + versionName
                + "," + Build.MANUFACTURER
                + "," + Build.MODEL
                + "," + Build.FINGERPRINT;
    }

    protected void notifyTimeout() {
        // The payload has the same two-element shape cleanupDispatchCall sends, with a fixed end
        // code for a message timeout.
        int[] arg = {1, 33536};
        if (mCallEndedRegistrants != null) {
            mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, arg, null));
        }
    }

    @Override
    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    /**
     * A full-duplex request is answered with ERR_UNSUPPORTED on the caller's thread and never
     * reaches the handler.
     */
    @Override
    public void dialPrivate(String address, Message result, boolean fullDuplex) {
        if (fullDuplex) {
            if (result != null) {
                AsyncResult.forMessage(result, null,  CommandException.fromRilErrno(
                        100,
                        ERR_UNSUPPORTED));
                result.sendToTarget();
            }
            return;
        }

        mHandler
                .sendMessage(mHandler.obtainMessage(EVENT_DIAL_PRIVATE, new DialData(
                        address, result)));
    }

    /**
     * areaType and area are not used; the handler performs a plain group dial.
     */
    @Override
    public void dialGroup(int areaType, int area, Message result) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DIAL_GROUP, result));
    }

    @Override
    public void dialCrowd(String crowdId, Message result) {
        unsupported(result);
    }

    @Override
    public void dialCallAlert(String address, Message result) {
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DIAL_CALL_ALERT, new DialData(
                address, result)));
    }

    @Override
    public void requestFloor(Message result) {
        OLog.v(LOG_TAG, "requestFloor");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_REQUEST_FLOOR, result));
    }

    /**
     * The callId is ignored because this class runs one call, with the fixed id given at init.
     */
    @Override
    public void requestFloor(int callId, Message result) {
        requestFloor(result);
    }

    @Override
    public void releaseFloor(Message result) {
        OLog.v(LOG_TAG, "releaseFloor");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_RELEASE_FLOOR, result));
    }

    @Override
    public void releaseFloor(int callId, Message result) {
        releaseFloor(result);
    }

    @Override
    public void upgradeToFullDuplex(Message result) {
        throw new UnsupportedOperationException("API is currently unsupported for non-OMICRON technologies!");
    }

    @Override
    public void respondToFullDuplex(String address, boolean accept) {
        throw new UnsupportedOperationException("API is currently unsupported for non-OMICRON technologies!");
    }

    @Override
    public void hangupDispatch(Message result) {
        OLog.v(LOG_TAG, "hangupDispatch");
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_HANGUP_DISPATCH, result));
    }

    @Override
    public void hangupDispatch(int callId, Message result) {
        hangupDispatch(result);
    }

    /**
     * The talkgroup is parsed on the caller's thread, so a non-numeric address throws
     * NumberFormatException here and nothing is queued.
     */
    @Override
    public void affiliateGroup(String address, Message result) {
        int talkgroup = Integer.parseInt(address);

        mHandler.sendMessage(mHandler.obtainMessage(EVENT_AFFILIATE_GROUP, talkgroup, 0, result));
    }

    /**
     * The attach is ignored unless the device is Omega-capable and DIG is enabled. With ptxCfg,
     * the current connection is dropped without state notice or deregistration and a download is
     * started with the attach data; without it, the client connects directly.
     */
    @Override
    public void attach(final int talkgroupId, final boolean isTalkgroupSilent, boolean ptxCfg,
            final int ranType) {

        OLog.d(LOG_TAG, "attach to talkgroup, isTalkgroupSilent="+isTalkgroupSilent+
                ", ptxCfg="+ptxCfg+", ranType="+ranType);

        boolean digDisabled = MainApp.getInstance().isDigDisabled();

        if (!CapabilityManager.getInstance(mContext).isSelfOmegaCapable()
                || digDisabled) {
            OLog.w(LOG_TAG, "attach, digDisabled=" + digDisabled + ", ignoring");
        } else {
            if (ptxCfg) {
                detach(null, false, false);

                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_START_DOWNLOAD,
                        new ConnectData(talkgroupId, isTalkgroupSilent, ranType)));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CONNECT,
                        new ConnectData(talkgroupId, isTalkgroupSilent, ranType)));
            }
        }
    }

    public long getWatchDogTimestamp() {
        return mWatchDogTimestamp;
    }

    /**
     * When authorized, this queues a version-triggered configuration download to check the stored
     * credentials. It does nothing when DIG is disabled or the device is unauthorized.
     */
    public void validatePtxAuthentication() {
        boolean digDisabled = MainApp.getInstance().isDigDisabled();
        MainApp.getInstance().isOmicronAllowed();

        if (digDisabled) {
            OLog.w(LOG_TAG, "validatePtxAuthentication, digDisabled=" + digDisabled
                    + ", ignoring");
        } else {
            if (mIsAuthorized) {
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_CFG_NEW_VERSION));
            } else {
                OLog.w(LOG_TAG, "validatePtxAuthentication, mIsAuthorized=" + mIsAuthorized
                        + ", ignoring");
            }
        }
    }

    @Override
    public void detach(Message result, boolean sendDeregRequest) {
        detach(result, true, sendDeregRequest);
    }

    /**
     * The disconnect is only queued. The caller's result reports success right away, before the
     * disconnect has run on the handler.
     */
    private void detach(Message result, boolean notifyStateChange, boolean sendDeregister) {
        OLog.d(LOG_TAG, "detach, notifyChange=" + notifyStateChange + ", sendDereg=" +
                sendDeregister);

        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DISCONNECT, new Object[] {
            notifyStateChange, sendDeregister
        }));

        if (result != null) {
            AsyncResult.forMessage(result, null, null);
            result.sendToTarget();
        }
    }

    /**
     * Runs on the handler thread. Only the six call services are forwarded to the client.
     * Unmasking incoming private calls after a missed NDM private call, when outgoing Omicron
     * calls are not forced, reattaches to the DIG.
     */
    @Override
    public void maskService(final int service, final boolean shouldMask) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OLog.v(LOG_TAG, "maskService, "
                        + (Boolean.valueOf(shouldMask) ? "mask "
                                : "unmask ") + "service=" + ServiceMask.serviceToString(service));

                if (service == ServiceMask.INCOMING_CALL_ALERT ||
                        service == ServiceMask.OUTGOING_CALL_ALERT ||
                        service == ServiceMask.INCOMING_PRIVATE_CALL ||
                        service == ServiceMask.OUTGOING_PRIVATE_CALL ||
                        service == ServiceMask.INCOMING_GROUP_CALL ||
                        service == ServiceMask.OUTGOING_GROUP_CALL) {

                    mNdmClient.maskService(ServiceMask.serviceToRilValue(service),
                            ServiceMask.serviceToRilDirection(service),
                            ServiceMask.maskActionToRilValue(shouldMask));
                }

                if (service == ServiceMask.INCOMING_PRIVATE_CALL) {
                    if (!shouldMask && mMissedNdmCallReceived &&
                            !MainApp.getInstance().shouldForceOutgoingOmicronCalls()) {
                        OLog.d(LOG_TAG, "Reattaching to DIG to clear service conflict flag " +
                                "since we previously had a missed NDM PC");

                        // disconnect clears mAlreadyRequestedAttach, which lets connect(null)
                        // proceed with the previous talkgroup values. No deregistration is sent.
                        mHandler.disconnect(true, false);
                        mHandler.connect(null);
                        mMissedNdmCallReceived = false;
                    }

                }
            }
        });
    }

    @Override
    public void setTalkgroupSilent(boolean enable) {
        // The value is boxed so the handler can take it back out of msg.obj.
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_SET_TALKGROUP_SILENT,
                (Boolean) enable));
    }

    @Override
    public void sendEarlyWakeup(String jid, int additionalDataSize) {
        OLog.e(LOG_TAG, "sendPing API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendBulkEarlyWakeup(String jidNodesAsCsl, int additionalDataSize) {
        OLog.e(LOG_TAG, "sendBulkPing API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void startBindingRequest() {
        OLog.e(LOG_TAG, "startBindingRequest API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void voteToGoDormant() {
        OLog.e(LOG_TAG, "voteToGoDormant API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void resetNumAuthenticationFailures() {
        OLog.e(LOG_TAG, "resetNumAuthenticationFailures API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public Dispatch.Technology getDispatchTechnology() {
        return Dispatch.Technology.NDM;
    }

    @Override
    public void setNativeLogLevel(int logLevel) {
        mNdmClient.setNativeLogLevel(logLevel);
    }

    /**
     * True once a UFMI is known, from preferences or from a registration accept.
     */
    @Override
    public boolean isInterfaceConfigured() {
        return !TextUtils.isEmpty(getDispatchId());
    }

    @Override
    public void setPrivateFleet(boolean enabled) {
        mNdmClient.setPrivateFleet(enabled);
    }

    @Override
    public boolean isAuthenticated() {
        OLog.e(LOG_TAG, "isAuthenticated API is currently unsupported for non-XMPP technologies!");
        return false;
    }

    @Override
    public void sendCapabilityReq(String targetJID) {
        OLog.e(LOG_TAG, "sendVnCapabilityReq API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendOmicronMessage(OmicronMessageRequestData message) {
        OLog.e(LOG_TAG, "sendOmicronMessage API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendPresenceRequest(String to) {
        OLog.e(LOG_TAG, "sendPresenceRequest API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendPendingContentRequest() {
        OLog.e(LOG_TAG, "sendPendingContentRequest API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendClearFirebaseTokenMessage() {
        OLog.e(LOG_TAG, "sendClearTokenMessage API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendStartLocationIq(StartLocationIq startLocationIq) {
        OLog.e(LOG_TAG, "sendStartLocationIq API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public void sendEndLocationMessage(EndLocationMessage endLocationMessage) {
        OLog.e(LOG_TAG, "sendEndLocationMessage API is currently unsupported for non-XMPP technologies!");
    }

    @Override
    public String getDispatchId() {
        return mStoredUfmi;
    }

    // client states 6..22 are the call-related ones
    private boolean isInDispatchCall() {
        switch (mState) {
            case NdmClientListener.STATE_PC_CHANNEL_LOCKED_LOCAL:
            case NdmClientListener.STATE_PC_CHANNEL_LOCKED_REMOTE:
            case NdmClientListener.STATE_PC_INCALL_IDLE:
            case NdmClientListener.STATE_PC_WAIT_FOR_BOT_RSP:
            case NdmClientListener.STATE_PC_WAIT_FOR_CHANNEL:
            case NdmClientListener.STATE_PC_RCV_PAGING_REQ:
            case NdmClientListener.STATE_PC_SENT_PAGE_RSP:
            case NdmClientListener.STATE_PC_ABORTING:
            case NdmClientListener.STATE_GC_RCV_PAGING_REQ:
            case NdmClientListener.STATE_GC_WAIT_FOR_BOT_RSP:
            case NdmClientListener.STATE_GC_CHANNEL_LOCKED_LOCAL:
            case NdmClientListener.STATE_GC_CHANNEL_LOCKED_REMOTE:
            case NdmClientListener.STATE_GC_INCALL_IDLE:
            case NdmClientListener.STATE_GC_WAIT_FOR_CHANNEL:
            case NdmClientListener.STATE_GC_SENT_PAGE_RSP:
            case NdmClientListener.STATE_CA_WAIT_FOR_RSP:
            case NdmClientListener.STATE_CA_RCV_REQ:
                return true;
            default: {
                break;
            }
        }

        return false;
    }

    /**
     * Ends the call toward registrants with ERR_ABORTED_NORMAL_RELEASE, and only when the last
     * recorded client state is a call state.
     */
    private void cleanupDispatchCall() {
        if (isInDispatchCall()) {
            int[] arg = {1, ERR_ABORTED_NORMAL_RELEASE};
            if (mCallEndedRegistrants != null) {
                mCallEndedRegistrants.notifyRegistrants(new AsyncResult(null, arg, null));
            }
        }
    }

    /**
     * Cancels the attach or affiliation timeout and ends any call. It snapshots and clears the
     * affiliation and post-download flags under the lock, then reports not-in-service with the
     * given reason outside it.
     */
    private void transitionOutOfService(int outOfServiceReason) {
        OLog.d(LOG_TAG, "transitionOutOfService(" + outOfServiceReason + ")");

        mHandler.removeMessages(EVENT_ATTACH_OR_AFFILIATION_TIMEOUT);

        IpDispatchNetworkStateInfo stateInfo = null;

        synchronized (mNdmNetworkStateInfoLock) {
            cleanupDispatchCall();

            stateInfo =
                    new IpDispatchNetworkStateInfo(false, 0,
                            mIsAffiliating,
                            mIsAttachingAfterPtxCfg, outOfServiceReason);

            mIsAffiliating = false;
            mIsAttachingAfterPtxCfg = false;
        }

        notifyServiceStateChanged(stateInfo);
    }

    /**
     * Reports a not-in-service state with the attaching-after-config flag set and the given
     * reason: 0 for network error, 1 for authentication, 4 for invalid server. Unlike
     * transitionOutOfService, it leaves the stored flags and timeouts untouched.
     */
    void notifyServiceConfigFailed(int outOfServiceReason) {
        OLog.d(LOG_TAG, "notifyServiceConfigFailed, " + outOfServiceReason);

        IpDispatchNetworkStateInfo stateInfo =
                new IpDispatchNetworkStateInfo(false, 0, false, true, outOfServiceReason);

        notifyServiceStateChanged(stateInfo);
    }

    /**
     * Only the cached value is cleared. The "ownUfmi" preference keeps its old value, so the next
     * NdmRil construction loads it again.
     */
    public void clearOwnUfmi() {
        mStoredUfmi = "";
    }

    /**
     * Updates the cache at once. apply() writes the preference asynchronously.
     */
    public void writeOwnUfmi(String ufmi) {
        mStoredUfmi = ufmi;
        SharedPreferences.Editor shPrefed =
                mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE).edit();
        shPrefed.putString("ownUfmi", ufmi);
        shPrefed.apply();
    }

    private String readOwnUfmi() {
        SharedPreferences shPrefed =
                mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE);
        return shPrefed.getString("ownUfmi", "");
    }

    private String readCfgVersion() {
        SharedPreferences shPrefed =
                mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE);
        // An unset version reads as "0", so any non-empty server version other than "0" triggers a
        // download.
        return shPrefed.getString("CfgVersion", "0");
    }

    private void writeIsAuthorized(boolean isAuthorized) {
        mIsAuthorized = isAuthorized;
        SharedPreferences.Editor shPrefed =
                mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE).edit();
        shPrefed.putInt("isAuthorized", isAuthorized ? 1 : 0);
        shPrefed.apply();
    }

    private boolean readIsAuthorized() {
        SharedPreferences shPrefed =
                mContext.getSharedPreferences(CFG_NAME, Context.MODE_PRIVATE);
        // Stored as int 1 or 0; a missing key counts as not authorized.
        return shPrefed.getInt("isAuthorized", 0) == 1 ? true : false;
    }

    /**
     * Builds "NDM_REGISTERED," followed by the network description, or "UNKNOWN" when ipDispatch
     * is null, then the operator name and sAppInfo.
     */
    private void logRegistrationKpi() {
        StringBuilder msg = new StringBuilder();

        msg.append("NDM_REGISTERED").append(",");

        if(sApp.ipDispatch != null ) {
            msg.append(sApp.ipDispatch.getIpDispatchNetworkDescription());
        } else {
            msg.append("UNKNOWN");
            OLog.e(LOG_TAG, "ipDispatch is NULL, cannot get network description");
        }

        msg.append(TelephonyUtils.getNetworkOperatorName(mContext));

        msg.append(sAppInfo);

        OLog.customerKpi(msg.toString(), Dispatch.Technology.NDM);
    }

    /**
     * For each of the three alarm actions it holds that id's wake lock and posts the timer to the
     * handler. It also posts a release 21000 ms later as a fallback; scheduleNdmAlarmManagerTimer
     * removes that release when the client reschedules sooner.
     */
    class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ALARM_ASG_CONN_MGR_REG.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock w = getWakeLock(context, ALARM_ID_REGISTRATION);
                    synchronized (w) {
                        // Acquired before the message is posted, so the device stays awake until
                        // the handler and client have processed the alarm.
                        w.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                (Integer) (ALARM_ID_REGISTRATION)));
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                                        (Integer) (ALARM_ID_REGISTRATION)),
                                21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_KEEP_ALIVE.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock w = getWakeLock(context, ALARM_ID_KEEP_ALIVE);
                    synchronized (w) {
                        w.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                (Integer) (ALARM_ID_KEEP_ALIVE)));
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                                        (Integer) (ALARM_ID_KEEP_ALIVE)),
                                21000);
                    }
                }
            } else if (ALARM_ASG_CONN_MGR_REG_RENEWAL.equals(action)) {
                if (mNdmClient != null) {
                    PowerManager.WakeLock w = getWakeLock(context, ALARM_ID_REGISTRATION_RENEWAL);
                    synchronized (w) {
                        w.acquire();
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ALARM_MANAGER_TIMER,
                                (Integer) (ALARM_ID_REGISTRATION_RENEWAL)));
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                EVENT_RELEASE_POWER_MANAGER_WAKE_LOCK,
                                (Integer) (ALARM_ID_REGISTRATION_RENEWAL)),
                                21000);
                    }
                }
            }
        }
    }

    /**
     * Each call creates a fresh config. Preference values and the talkgroup fields are copied only
     * when authorized, with empty asp ports defaulting to "10020" and an empty dm port to "16800".
     * Account credentials come from NdmSettings when that account is configured.
     */
    public void setNdmCfg() {
        mNdmCfg = new NdmConfigData();

        if(mIsAuthorized){
            SharedPreferences shPrefs = mContext.getSharedPreferences(CFG_NAME,
                    Context.MODE_PRIVATE);
            mNdmCfg.regRenewalBaseTimer = shPrefs.getString("RenewalBT", "");
            mNdmCfg.regRenewalSpreadTimer = shPrefs.getString("RenewalST", "");
            mNdmCfg.regRetryBaseTimer = shPrefs.getString("RetryBT", "");
            mNdmCfg.regRetrySpreadTimer = shPrefs.getString("RetryST", "");
            mNdmCfg.reconnBaseTimer = shPrefs.getString("ReconnBT", "");
            mNdmCfg.reconnSpreadTimer = shPrefs.getString("ReconnST", "");
            mNdmCfg.asp1IpAddr = shPrefs.getString("asp1Ip", "");
            mNdmCfg.asp1Port = shPrefs.getString("asp1Port", "");
            if(mNdmCfg.asp1Port.equals("")) {
                mNdmCfg.asp1Port = "10020";
            }
            mNdmCfg.asp2IpAddr = shPrefs.getString("asp2Ip", "");
            mNdmCfg.asp2Port = shPrefs.getString("asp2Port", "");
            if(mNdmCfg.asp2Port.equals("")) {
                mNdmCfg.asp2Port = "10020";
            }
            mNdmCfg.ttsVoiceUri = shPrefs.getString("ttsURI", "");
            mNdmCfg.ttsVoiceFontUri = shPrefs.getString("ttsFontURI", "");
            mNdmCfg.pbUri = shPrefs.getString("pbURI", "");
            mNdmCfg.pwdUri = shPrefs.getString("pwdURI", "");
            mNdmCfg.egcAvail = shPrefs.getString("egcAvail", "");
            mNdmCfg.dmPort = shPrefs.getString("dmPort", "");
            if(mNdmCfg.dmPort.equals("")) {
                mNdmCfg.dmPort = "16800";
            }

            mNdmCfg.talkgroupId = mTalkgroupId;
            mNdmCfg.isTalkgroupSilent = mIsTalkgroupSilent;
            mNdmCfg.ranType = mRanType;
            // The force-full-registration flag is read here; connect clears it right after the
            // client connect that uses this config.
            mNdmCfg.forceFullReg = mForceFullReg;
        } else {
            OLog.e(LOG_TAG, "setNdmCfg, shared prefs file does not exist");
        }

        NdmSettings settings = NdmSettings.getInstance(mContext);
        if (settings.getBoolean(NdmSettings.WIFI_PTT_ACCOUNT_CONFIGURED)) {
            mNdmCfg.username = settings.getString(NdmSettings.WIFI_PTT_USERID);
            mNdmCfg.passwd = settings.getString(NdmSettings.WIFI_PTT_PASSWORD);
            mNdmCfg.buid = settings.getString(NdmSettings.WIFI_PTT_BUID);
            mNdmCfg.domain = settings.getString(NdmSettings.WIFI_PTT_SERVER_ADDRESS);
        } else {
            OLog.w(LOG_TAG, "setNdmCfg, NDM Account not configured");
        }
    }

    /**
     * Both are assigned once in the constructor. All messages and posted runnables run on this
     * thread's looper.
     */
    final HandlerThread mHandlerThread;

    final NdmHandler mHandler;

    /**
     * Set and reset by NdmHandler.dispatchMessage and read through getWatchDogTimestamp. It is
     * volatile because the reader runs on another thread.
     */
    private volatile long mWatchDogTimestamp = 0;
}
