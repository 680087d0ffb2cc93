/*
 * Collects push-to-talk call timing and media statistics, turns them into XML reports, keeps the
 * reports one per line in a private file, and uploads them to a metrics server. Callers post
 * events through update(), which stamps the time and hands each event to a single background
 * looper. There, StatLogHandler runs a small state machine that builds a CallRecord with its
 * FloorRecords, and on call end, activation or logout it builds a report and appends it to the
 * file. checkToPushLogToServer() starts a thread that sends each stored line, keeps the failed
 * ones and rewrites the file, while parseResult() reads the server reply, which can switch logging
 * off or assign an anonymous user id. Queued call records are shared between threads under a lock
 * on mLogRecord, and the log file under mFileLock.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.CbsNetworkBinder;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.NetworkUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.TelephonyUtils;
import com.motorola.ptt.util.UrlUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A single instance is created lazily by getInstance() and owns one background HandlerThread.
 * Call-state fields are touched from that thread, while the call record queue and the log file
 * have their own locks because upload threads reach them too.
 */
public class StatisticsLogger {

    /**
     * Event codes used as Message.what values by update() and StatLogHandler. The PTT and PAGE
     * codes start a call, OP_SERIAL_NUM carries a serial number and track id, and OP_CALL_END
     * closes the call.
     */
    public static final int OP_SERIAL_NUM       = 0;
    public static final int OP_PC_PTT           = 1;
    public static final int OP_GC_PTT           = 2;
    public static final int OP_TALK_PERMIT      = 3;
    public static final int OP_LISTEN_PERMIT    = 4;
    public static final int OP_TALK_INHIBIT     = 5;
    public static final int OP_LISTEN_INHIBIT   = 6;
    public static final int OP_REKEY            = 7;
    public static final int OP_CALL_END         = 8;
    public static final int OP_GC_PAGE          = 9;
    public static final int OP_PC_PAGE          = 10;
    public static final int OP_LOGOUT           = 11;
    public static final int OP_ACTIVATION       = 12;

    /**
     * NONE means no PTT press was recorded. PHYSICAL_PTT replaces the device's native PTT key code
     * in development reports, so a hardware button press reports one fixed value.
     */
    public static final int PTT_KEY_CODE_NONE = -1;
    public static final int PTT_KEY_CODE_PHYSICAL_PTT = -3;

    /**
     * Only DISABLED (0) stops collection. DEVELOPMENT (3) adds per-floor KPIs, status records,
     * remote user ids, the real dispatch id and larger queue and pk-sum caps.
     */
    private static final int LOGGING_LEVEL_DISABLED = 0;
    private static final int LOGGING_LEVEL_STANDARD = 1;
    private static final int LOGGING_LEVEL_DEVELOPMENT = 3;

    /**
     * Column indices into loggingLevelTable: DEV_BUILD is chosen when the app log level is
     * VERBOSE, NON_DEV_BUILD otherwise.
     */
    private static final int DEV_BUILD = 0;
    private static final int NON_DEV_BUILD = 1;

    /**
     * Fallback when no level has been stored in preferences; through loggingLevelTable it gives
     * DEVELOPMENT on verbose builds and STANDARD on other builds.
     */
    private static final String DEFAULT_LOGGING_LEVEL_STR = "STANDARD";
    private static final String LOG_TAG = "StatLogger";
    /**
     * Separates the date-time from the milliseconds inside formatted start times, so buildReport
     * can split them into the at and ms attributes.
     */
    private static final String DELIMITER = "#";

    private static final String ROLE_ORIGINATOR = "ORIGINATOR";
    private static final String ROLE_TARGET = "TARGET";

    private static final String PLATFORM_ANDROID = "ANDROID";

    /**
     * Cap on floors kept per call; floors past the cap are dropped with a debug log.
     */
    private static final int MAX_FLOOR_RECORDS_PER_CALL = 500;

    /**
     * Queue caps for finished call records; when the cap is reached, the oldest record is removed
     * before the new one is added.
     */
    private static final int MAX_CALL_RECORDS_QUEUED_REL = 50;
    private static final int MAX_CALL_RECORDS_QUEUED_DEV = 700;

    /**
     * Caps on pk-sum stanzas per call; when a call has more packet summaries, buildReport picks a
     * random subset of this size.
     */
    private static final int MAX_PK_SUM_STANZAS_PER_CALL_REL = 10;
    private static final int MAX_PK_SUM_STANZAS_PER_CALL_DEV = 50;

    /**
     * Each call record starts with this time-to-live and loses one on every report build that
     * includes it; at zero it is removed right after being emitted.
     */
    private static final int DEFAULT_TIME_TO_LIVE = 5;
    /**
     * When the log has not been fully flushed for this many days, an upload is attempted on any
     * available network, not only the preferred one.
     */
    private static final int MAX_DAYS_WITHOUT_SENDING_METRICS = 4;

    /**
     * checkToPushLogToServer only acts once every REPORT_INTERLEAVE calls; with 1 it acts on every
     * call.
     */
    private static final int REPORT_INTERLEAVE = 1;

    /**
     * Maps the advertised level name to {level on verbose builds, level on other builds}. For
     * example, STANDARD gives DEVELOPMENT on a verbose build and STANDARD otherwise, while
     * EXPANDED disables logging on both.
     */
    private static final HashMap<String, int[]> loggingLevelTable = new HashMap<String, int[]>() {
        {
            put("DISABLED",         new int[]{LOGGING_LEVEL_DISABLED,    LOGGING_LEVEL_DISABLED});
            put("STANDARD",         new int[]{LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_STANDARD});
            put("EXPANDED",         new int[]{LOGGING_LEVEL_DISABLED,    LOGGING_LEVEL_DISABLED});
            put("DEVELOPMENT",      new int[]{LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_DISABLED});

            put("STANDARD2",        new int[]{LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_STANDARD});
            put("DEVELOPMENT2",     new int[]{LOGGING_LEVEL_DEVELOPMENT, LOGGING_LEVEL_DISABLED});
        }
    };

    private final NdmClient mNdmClient;

    /**
     * mDateFormat renders call start times in GMT with '#' before the milliseconds.
     * mTimeZoneFormat renders the local RFC 822 offset such as +0100, and its zone is reset to the
     * default before each use.
     */
    private final SimpleDateFormat mDateFormat;
    private final SimpleDateFormat mTimeZoneFormat;

    /**
     * Handler on the logger's own thread; events are processed there one at a time in posting
     * order, so the state machine needs no further locking between events.
     */
    private final Handler mHandler;

    /**
     * Serialises appends in saveLogsToFile with the whole read-upload-rewrite pass in handleLogs,
     * so an append waits instead of landing in a file that is about to be replaced.
     */
    private final Object mFileLock = new Object();

    /**
     * Read when the handler processes a PTT or rekey event, not when update() is called; reset to
     * NONE at call end.
     */
    private int mLastPttPressKeyCode = PTT_KEY_CODE_NONE;
    private boolean mServiceActivated;
    private boolean mLocationSharingEnabled;

    private String mLocalUserId;
    private String mRemoteId;

    /**
     * mLogRecord queues finished calls across threads, and mGeneralRecord holds the report header
     * that each event overwrites. mCallRecord and mFloorRecord are the call and floor in progress;
     * both are null while idle.
     */
    private final LogRecord mLogRecord;
    private final GeneralRecord mGeneralRecord;
    private CallRecord mCallRecord;
    private FloorRecord mFloorRecord;

    /**
     * mLoggingState is the state machine position, and mReportInterleave counts down to the next
     * push check. mPkSumNumStanzas is the current pk-sum cap; it is set only when getLoggingLevel
     * sees the level change.
     */
    private int mLoggingState;
    private int mReportInterleave;
    private int mLoggingLevel;
    private int mPkSumNumStanzas;

    /**
     * Set by the constructor from the application instance, and used for preferences, files and
     * system services.
     */
    private static Context mContext;
    private static StatisticsLogger sInstance;

    private static final String LOCAL_LOGS_FILE_DIR = "local_logs";
    private static final String LOCAL_LOGS_FILE_NAME = "local_logs.txt";
    private static final String LOCAL_TEMP_LOGS_FILE_NAME = "local_temp_logs.txt";
    /**
     * Limit for the local log file: 2 * 1024 * 1024 = 2,097,152 bytes. At this size uploads are
     * allowed on any available network, and handleLogs discards a leftover file that is larger.
     */
    private static final long LOCAL_LOGS_FILE_MAX_SIZE = 2 * 1024 * 1024;

    /**
     * Marker for a timing that was never reached; it matches the -1 that FloorRecord starts with
     * for start, permit and inhibit.
     */
    private static final long TIMING_INIT = -1;

    /**
     * States of the per-call machine. IDLE has no call, WAIT_FOR_PERMIT has a floor requested,
     * WAIT_FOR_INHIBIT has a floor granted, and FLOOR_END waits for the next floor or for the call
     * end.
     */
    private static final int LOGGING_STATE_IDLE = 0;
    private static final int LOGGING_STATE_WAIT_FOR_PERMIT = 1;
    private static final int LOGGING_STATE_WAIT_FOR_INHIBIT = 2;
    private static final int LOGGING_STATE_FLOOR_END = 3;

    /**
     * The handler copies this value when it processes the next PTT or rekey event, so it must be
     * set before that event is handled.
     */
    public void setLastPttKeyCode(int keyCode) {
        mLastPttPressKeyCode = keyCode;
    }

    /**
     * Read only by buildReport for activation reports, to choose ACTIVATE or DEACTIVATE.
     */
    public void setServiceActivated(boolean status) {
        mServiceActivated = status;
    }

    /**
     * Copied into the call record when OP_CALL_END is processed, so the value at call end is the
     * one reported.
     */
    public void setLocationEnabled(boolean status) {
        mLocationSharingEnabled = status;
    }

    /**
     * Creates the logger on first use with the application instance; the constructor also assigns
     * sInstance itself.
     */
    public static StatisticsLogger getInstance() {
        if (sInstance == null) {
            sInstance = new StatisticsLogger(MainApp.getInstance());
        }
        return sInstance;
    }
    /**
     * Called from within the getInstance() method
     */
    private StatisticsLogger(Context context) {

        mContext = context;
        sInstance = this;


        // Starts idle, with the push counter primed so that the first checkToPushLogToServer call
        // acts.
        mLoggingState = LOGGING_STATE_IDLE;
        mReportInterleave = REPORT_INTERLEAVE;

        mNdmClient = new NdmClient();
        // mLoggingLevel is still 0 here, so a non-disabled result makes getLoggingLevel create the
        // native audio statistics and set the pk-sum cap.
        mLoggingLevel = getLoggingLevel();

        // CallRecord initialization
        mCallRecord = null;
        mFloorRecord = null;

        mLogRecord = new LogRecord();
        mGeneralRecord = new GeneralRecord();
        // Anonymous id that the server assigned in an earlier reply, or empty until one arrives.
        mLocalUserId = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference_stat_logging_local_user_id", "");

        // Produces yyyy-MM-dd HH:mm:ss#SSS in GMT; a start 45 ms past a second ends in #045.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" + DELIMITER + "SSS");
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        mTimeZoneFormat = new SimpleDateFormat("ZZZ");

        OLog.v(LOG_TAG, "StatisticsLogger Constructed");

        // All event processing happens on this dedicated thread, off the callers' threads.
        HandlerThread handlerThread = new HandlerThread(LOG_TAG);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new StatLogHandler(looper);
    }

    /*
     * Get the logging level advertised by the server
     */
    private int getLoggingLevel() {
        String loggingLevelStr = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("preference setMetricReportLevel", DEFAULT_LOGGING_LEVEL_STR);
        int[] table = loggingLevelTable.get(loggingLevelStr);
        int result = LOGGING_LEVEL_DISABLED;
        if (table == null) {
            OLog.w(LOG_TAG, "server advertises an un-recognized logging level. Logging disabled.");
        }
        else {
            // For example, DEVELOPMENT on a non-verbose build selects index 1 and yields DISABLED.
            int index = DEV_BUILD;
            int level = OLog.getLogLevel();
            if (level != OLog.VERBOSE) {
                index = NON_DEV_BUILD;
            }

            result = table[index];
        }

        // Side effects run only on a change, so if the level stays DISABLED from construction on,
        // mPkSumNumStanzas keeps its default of 0.
        if (mLoggingLevel != result) {
            if (mLoggingLevel == LOGGING_LEVEL_DISABLED) {
                // 0 (i.e. disabled) to something else
                mNdmClient.statLogAudioCreate();
            } else if (result == LOGGING_LEVEL_DISABLED) {
                // something else to 0 (i.e. disabled)
                mNdmClient.statLogAudioDestroy();
            }

            // Any change sets the pk-sum cap: 50 for DEVELOPMENT, 10 for every other level.
            if (result == LOGGING_LEVEL_DEVELOPMENT) {
                mPkSumNumStanzas = MAX_PK_SUM_STANZAS_PER_CALL_DEV;
            } else {
                mPkSumNumStanzas = MAX_PK_SUM_STANZAS_PER_CALL_REL;
            }
        }

        return result;
    }

    /*
     * Finish the current call record and queue it for reporting
     */
    private void wrapUpCallRecord(long timeMsec, String argStr) {
        if (mCallRecord == null) {
            return;
        }

        // A floor still open at call end, such as a burst with no inhibit yet, is kept with
        // inhibit -1, so its start and permit are still reported.
        if (mFloorRecord != null) {
            if (mCallRecord.floorRecords.size() <= MAX_FLOOR_RECORDS_PER_CALL) {
                mCallRecord.floorRecords.add(mFloorRecord);
            }
            else {
                OLog.d(LOG_TAG, "exceeded max floor records for call!");
            }
            mFloorRecord = null;
        }

        // The start time is written in GMT, while the zone attribute records the device's local
        // offset at wrap-up.
        Date d = new Date(mCallRecord.startTime);
        mCallRecord.startTimeStr = mDateFormat.format(d);
        mTimeZoneFormat.setTimeZone(TimeZone.getDefault());
        mCallRecord.timeZone = mTimeZoneFormat.format(d);

        // Only development reports carry the real dispatch id; other levels use the
        // server-assigned anonymous id and leave remoteUserIdType unset.
        if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
            mCallRecord.localUserIdType = "UFMI";
            mCallRecord.remoteUserIdType = "UFMI";
            mCallRecord.localUserId = MainApp.getInstance().ipDispatch.getDispatchId();
        }
        else {
            mCallRecord.localUserIdType = "ANON";
            mCallRecord.localUserId = mLocalUserId;
        }

        // argument is "reason:code"
        if (argStr != null) {
            String[] termParts = argStr.split(":");
            mCallRecord.termReason = termParts[0];
            mCallRecord.termCode = termParts[1];
        }

        // Setup time is the first floor's permit offset, so a permit 350 ms after the PTT press
        // reports 350; it stays 0 when no permit arrived.
        if (mCallRecord.floorRecords.getFirst() != null
                && mCallRecord.floorRecords.getFirst().permit != TIMING_INIT) {
            mCallRecord.setupTime = mCallRecord.floorRecords.getFirst().permit;
        }

        // Takes the first talker floor after the opening one that got a permit: start 8000 and
        // permit 8250 give firstRekey 250; it stays 0 when no floor qualifies.
        int floorCount = mCallRecord.floorRecords.size();
        if (floorCount > 1) {
            for (int i = 1; i < floorCount; i++) {
                FloorRecord floorRecord = mCallRecord.floorRecords.get(i);
                if (floorRecord.isTalker && floorRecord.permit != TIMING_INIT) {
                    mCallRecord.firstRekey = floorRecord.permit - floorRecord.start;
                    break;
                }
            }
        }

        // Uses the CALL_END event's posting time, not the time it was processed.
        mCallRecord.duration = timeMsec - mCallRecord.startTime;

        // For technologies other than OMICRON, the serial number from OP_SERIAL_NUM is replaced by
        // the initial transmit slot for an originator or the initial receive slot for a target.
        if (!Dispatch.Technology.OMICRON.name().equals(mCallRecord.tech)) {
            if (mCallRecord.role.equals(ROLE_ORIGINATOR)) {
                mCallRecord.serialNum = String.valueOf(MDTAudioSystem.getInstance().getInitialTxSlot());
            }
            else {
                mCallRecord.serialNum = String.valueOf(MDTAudioSystem.getInstance().getInitialRxSlot());
            }
        }

        // For example, at STANDARD level with 50 records queued, the oldest is removed, so the
        // queue is back at 50 after this add.
        int maxCallRecords = (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT)
                ? MAX_CALL_RECORDS_QUEUED_DEV : MAX_CALL_RECORDS_QUEUED_REL;
        synchronized (mLogRecord) {
            if (mLogRecord.callRecords.size() >= maxCallRecords) {
                OLog.d(LOG_TAG, "too many record, deleting oldest");
                mLogRecord.callRecords.removeFirst();
            }
            mLogRecord.callRecords.add(mCallRecord);
        }
        mCallRecord = null;
    }

    /**
     * Attaches a status record to the call in progress and drops it when no call is open; it
     * synchronizes on the logger, like update().
     */
    public synchronized void addStatusRecord(StatusRecord statusRecord) {
    	if (mCallRecord != null) {
    		mCallRecord.statusRecords.add(statusRecord);
    	}
    }

    /**
     * Entry point for event producers on any thread. The timestamp is taken here so that queueing
     * delay does not shift the offsets, and nothing is posted while logging is DISABLED.
     */
    public synchronized void update(int msgWhat, String argStr, String trackIdSLogMsg, Dispatch.Technology mTech) {
        if (mLoggingLevel != LOGGING_LEVEL_DISABLED) {
            long timeMsec = System.currentTimeMillis();
            StatLogMsg msg = new StatLogMsg(argStr, trackIdSLogMsg, mTech, timeMsec);
            mHandler.sendMessage(mHandler.obtainMessage(msgWhat, msg));
        }
    }

    /**
     * Payload of one event: the string argument (remote id, serial number or reason:code), the
     * track id, the technology and the posting time.
     */
    private class StatLogMsg {
        private final String argString;
        private final String trackIdSLogMsg;
        private final Dispatch.Technology argTech;
        private final long timeMsec;

        private StatLogMsg (String arg, String trackId, Dispatch.Technology tech, long time){
            argString = arg;
            trackIdSLogMsg = trackId;
            argTech = tech;
            timeMsec = time;
        }
    }

    /**
     * Status record for the Wi-Fi network seen at call start, written as a wifi-ssid element.
     */
    public class WifiSsidStatusRecord extends StatusRecord {
        public final String ssid;
        public final String bssid;

        public WifiSsidStatusRecord(String ssid, String bssid) {
            super();
            // Removes the quotes that surround SSIDs, so a quoted lab becomes lab; an SSID without
            // both quotes is kept as is.
            this.ssid =
                    (ssid.startsWith("\"") && ssid.endsWith("\"")) ? ssid.substring(1, ssid.length() - 1) : ssid;
            this.bssid = bssid;
        }

        @Override
        public String toXml() {
            // Only the SSID is XML-escaped before it goes into the attribute.
            String escapedSsid = StringUtils.escapeForXML(ssid);
            return "<wifi-ssid dt=\"" + deltaTime + "\" ssid=\"" + escapedSsid + "\" bssid=\"" + bssid + "\" />";
        }
    }

    /**
     * Base for time-stamped entries attached to a call; subclasses render themselves with toXml()
     * inside the development report's status element.
     */
    public abstract class StatusRecord {
        // time delta in milliseconds since beginning of a call
        protected final long deltaTime;

        /**
         * The offset is taken at construction against the current call's start: a record created
         * 1200 ms after the PTT press reports dt=1200, and with no call it is 0.
         */
        public StatusRecord() {
            deltaTime = (mCallRecord != null) ? (System.currentTimeMillis() - mCallRecord.startTime) : 0;
        }

        public abstract String toXml();
    }

    /**
     * Runs the per-call state machine for each posted event on the logger's HandlerThread.
     */
    class StatLogHandler extends Handler {
        public StatLogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            StatLogMsg statLogMsg = (StatLogMsg)msg.obj;
            long timeMsec = statLogMsg.timeMsec;

            Date d = new Date(timeMsec);

            // update user
            ((StatisticsLogger.this.mGeneralRecord)).localUserId =
                    MainApp.getInstance().ipDispatch.getDispatchId();

            mGeneralRecord.startTimeStr = mDateFormat.format(d);

            // signup or login or...
            if (msg.what == OP_ACTIVATION) {
                mGeneralRecord.table = "activation_rec";
                storeLog();
                return;
            }

            if (msg.what == OP_LOGOUT) {
                mGeneralRecord.table = "logout_rec";
                storeLog();
                return;
            }

            // Call end is honoured in any non-idle state; in IDLE it falls through to the switch,
            // which logs it and ignores it.
            if (msg.what == OP_CALL_END && mLoggingState != LOGGING_STATE_IDLE) {

                mGeneralRecord.table = "call_rec";

                // Volume, audio path, location and CBS binding are sampled at call end, not at
                // call start.
                mCallRecord.volume = NDMAudioManager.getInstance().getCurrentVolumeLevel();

                switch (NDMAudioManager.getInstance().getActivePath()) {
                    case MDTAudioSystem.DEVICE_OUT_SPEAKER:
                        mCallRecord.audioSource = "speakers";
                        break;
                    case MDTAudioSystem.DEVICE_OUT_EARPIECE:
                        mCallRecord.audioSource = "earpiece";
                        break;
                    case MDTAudioSystem.DEVICE_OUT_WIRED_HEADSET:
                        mCallRecord.audioSource = "wired headset";
                        break;
                    case MDTAudioSystem.DEVICE_OUT_BLUETOOTH_SCO:
                        mCallRecord.audioSource = "bluetooth headset";
                        break;
                    default:
                        mCallRecord.audioSource = "unknown";
                }

                mCallRecord.locationEnabled = mLocationSharingEnabled;

                CbsNetworkBinder binder = CbsNetworkBinder.getInstance();
                mCallRecord.cbsApn = binder.isBoundToCbsNetwork();

                // Order matters: wrapUpCallRecord queues the record before storeLog builds the
                // report that includes it, and the state returns to IDLE so the next PTT or page
                // can start a call.
                wrapUpCallRecord(timeMsec, statLogMsg.argString);
                mLoggingState = LOGGING_STATE_IDLE;
                mLastPttPressKeyCode = PTT_KEY_CODE_NONE;
                storeLog();
                return;
            }
            // Every other event marks the header as a call report, but nothing is stored until
            // call end.
            mGeneralRecord.table = "call_rec";
            switch (mLoggingState) {
                case LOGGING_STATE_IDLE:
                    // Only a PTT or page starts a call: a PTT makes this device the originator and
                    // talker, a page makes it the target and listener.
                    if (msg.what == OP_PC_PTT || msg.what == OP_GC_PTT
                            || msg.what == OP_PC_PAGE || msg.what == OP_GC_PAGE) {
                        mCallRecord = new CallRecord();
                        mFloorRecord = new FloorRecord();
                        // The opening floor starts at offset 0, so its pc-ptt or pc-page element
                        // reports dt=0.
                        mFloorRecord.start = 0;
                        if (msg.what == OP_PC_PTT || msg.what == OP_PC_PAGE) {
                            mCallRecord.callType = "PC";
                        } else {
                            mCallRecord.callType  =  "GC";
                        }
                        if (msg.what == OP_PC_PAGE || msg.what == OP_GC_PAGE) {
                            mCallRecord.role = ROLE_TARGET;
                            mFloorRecord.isTalker = false;
                            mCallRecord.pttKeyCode = PTT_KEY_CODE_NONE;
                        } else {
                            mCallRecord.role = ROLE_ORIGINATOR;

                            mCallRecord.pttKeyCode = mLastPttPressKeyCode;
                            mFloorRecord.pttKeyCode = mLastPttPressKeyCode;
                            mFloorRecord.isTalker = true;
                        }

                        // For call-starting events, the string argument is the remote user id.
                        mCallRecord.tech = statLogMsg.argTech.name();
                        mCallRecord.remoteUserId = statLogMsg.argString;

                        mCallRecord.startTime = timeMsec;
                        mCallRecord.lpermitCount = 0;
                        mCallRecord.tpermitCount = 0;

                        // Network class 1 is handled as the Wi-Fi case. The cellular type and
                        // MCC/MNC are read only for other classes, and the SSID only for class 1
                        // at DEVELOPMENT level.
                        mCallRecord.netClass = MainApp.getInstance()
                            .ipDispatch.getIpDispatchNetworkType();

                        //Record the network type.
                        if (mCallRecord.netClass != 1) {
                            mCallRecord.netType = TelephonyUtils.getNetworkType(mContext);
                            mCallRecord.netMccMnc =
                                TelephonyUtils.getNetworkOperator(mContext);
                        }

                        //For Wi-Fi, record the SSID
                        if ((mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) &&
                            (mCallRecord.netClass == 1)) {
                            WifiManager wifiManager = (WifiManager)
                                    mContext.getApplicationContext().
                                            getSystemService(Context.WIFI_SERVICE);
                            // The Wi-Fi record is built after startTime is set, so its offset is
                            // close to 0.
                            if (wifiManager != null) {
                                WifiInfo info = wifiManager.getConnectionInfo();
                                StatusRecord wifiRecord = new WifiSsidStatusRecord(info.getSSID(),
                                        info.getBSSID());
                                addStatusRecord(wifiRecord);
                            }
                        }
                        mLoggingState = LOGGING_STATE_WAIT_FOR_PERMIT;
                    }
                    else {
                        OLog.d(LOG_TAG, "ignoring unexpected " + opToString(msg.what)
                                + " in LOGGING_STATE_IDLE");
                    }

                break;
                // A permit stamps the open floor with its offset and counts a talk or listen
                // permit. Serial number and track id may arrive more than once before the permit;
                // the last value wins.
                case LOGGING_STATE_WAIT_FOR_PERMIT:
                    if (msg.what == OP_TALK_PERMIT || msg.what == OP_LISTEN_PERMIT) {
                        mFloorRecord.permit = timeMsec - mCallRecord.startTime;
                        if (msg.what == OP_TALK_PERMIT) {
                            mCallRecord.tpermitCount++;
                        }
                        else {
                            mCallRecord.lpermitCount++;
                        }
                        mLoggingState = LOGGING_STATE_WAIT_FOR_INHIBIT;
                    }
                    else if (msg.what == OP_SERIAL_NUM) {
                        mCallRecord.serialNum = statLogMsg.argString;
                        mCallRecord.trackId = statLogMsg.trackIdSLogMsg;
                    }
                    else {
                        OLog.d(LOG_TAG, "ignoring unexpected " + opToString(msg.what)
                                + " in LOGGING_STATE_WAIT_FOR_PERMIT");
                    }
                break;
                case LOGGING_STATE_WAIT_FOR_INHIBIT:
                    if (msg.what == OP_TALK_INHIBIT || msg.what == OP_LISTEN_INHIBIT) {
                        // Once the cap is reached, the inhibit is dropped along with its floor,
                        // but mFloorRecord is still cleared below.
                        if (mCallRecord.floorRecords.size() <= MAX_FLOOR_RECORDS_PER_CALL) {
                            mFloorRecord.inhibit = timeMsec - mCallRecord.startTime;
                            /*
                             * Ask the native media module to pass us statistics. Note that we
                             * can get this data only if we are not the talker for this floor
                             */
                            if (msg.what == OP_LISTEN_INHIBIT) {
                                mFloorRecord.mPacketSummary =
                                        mFloorRecord.new PacketSummary();
                                mFloorRecord.mPacketSummary.pktWr = mNdmClient.statLogAudioGetSum();

                                if (mFloorRecord.mPacketSummary.pktWr
                                        >= mFloorRecord.mPacketSummary.MINIMUM_PACKETS_AUDIO_PROCESS) {
                                    int n = mNdmClient.statLogAudioGetCDFN();
                                    // The first qualifying listen floor creates the call-wide
                                    // media record and sizes its CDF from the native bucket count
                                    // n; later floors reuse it and only raise pkNumOfSummary.
                                    if (mCallRecord.mMediaRecord == null) {
                                        //mCallRecord is valid, since mFloorRecord is valid
                                        mCallRecord.mMediaRecord = mCallRecord.new mediaRecord();
                                        mCallRecord.mMediaRecord.pkCDF = new
                                                int[n];
                                        mNdmClient.statLogAudioPopulateMedia(mCallRecord.mMediaRecord);
                                        mCallRecord.mMediaRecord.pkNumOfSummary = 0;
                                    }
                                    // exchangeIndex is the number of permits so far, so the third
                                    // granted floor of a call gets 3.
                                    mFloorRecord.mPacketSummary.exchangeIndex =
                                            mCallRecord.tpermitCount + mCallRecord.lpermitCount;
                                    mFloorRecord.mPacketSummary.pktTDVCDF = new
                                            int[n];
                                    mNdmClient.statLogAudioPopulate(mFloorRecord.mPacketSummary);
                                    mCallRecord.mMediaRecord.pkNumOfSummary++;
                                }
                            }
                            // A floor is appended only after its inhibit, so floorRecords holds
                            // finished floors apart from one closed by wrapUpCallRecord.
                            mLoggingState = LOGGING_STATE_FLOOR_END;
                            mCallRecord.floorRecords.add(mFloorRecord);
                        }
                        else {
                            OLog.d(LOG_TAG, "exceeded max floor records for call!");
                        }
                        mFloorRecord = null;
                    }
                    else {
                        OLog.d(LOG_TAG, "ignoring unexpected " + opToString(msg.what)
                                + " in LOGGING_STATE_WAIT_FOR_INHIBIT");
                    }
                break;
                case LOGGING_STATE_FLOOR_END:
                    // After a floor, a listen permit opens a listener floor with no start time, so
                    // only its permit and inhibit are reported. A rekey opens a talker floor that
                    // must wait for its permit.
                    if (msg.what == OP_LISTEN_PERMIT) {
                        mCallRecord.lpermitCount++;
                        mFloorRecord = new FloorRecord();
                        mFloorRecord.isTalker = false;
                        mFloorRecord.permit = timeMsec - mCallRecord.startTime;
                        mLoggingState = LOGGING_STATE_WAIT_FOR_INHIBIT;
                    }
                    else if (msg.what == OP_REKEY) {
                        mFloorRecord = new FloorRecord();
                        mFloorRecord.start = timeMsec - mCallRecord.startTime;
                        mFloorRecord.isTalker = true;
                        mFloorRecord.pttKeyCode = mLastPttPressKeyCode;
                        // A call started by a page takes its key code from the first rekey.
                        if (mCallRecord.pttKeyCode == PTT_KEY_CODE_NONE) {
                            mCallRecord.pttKeyCode = mLastPttPressKeyCode;
                        }
                        mLoggingState = LOGGING_STATE_WAIT_FOR_PERMIT;
                    }
                    else {
                        OLog.d(LOG_TAG, "ignoring unexpected " + opToString(msg.what)
                                + " in LOGGING_STATE_FLOOR_END");
                    }
                break;
            }
        }
    }

    /*
     *
     * This class holds a single record to be sent to server
     *
     */
    private class GeneralRecord {
        private String accountOwner;
        private String omegaServer;
        private String omicronServer;
        private String localUserId;
        private String startTimeStr;

        private String table;
        private String hwModel;
        private String manufacture;
        private String platform;
        private String osVersion;
        private String appVersion;

        private GeneralRecord() {
            hwModel = DeviceProfile.getModel();
            manufacture = DeviceProfile.getManufacturer();
            platform = "ANDROID";
            osVersion = String.valueOf(Build.VERSION.RELEASE);

            // appVersion stays null when the package lookup fails.
            try {
                appVersion = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                OLog.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Queue of finished calls waiting for a report. Every access synchronizes on this LogRecord,
     * because the handler thread, upload replies and the push check all touch it.
     */
    private class LogRecord {
        private final LinkedList<CallRecord> callRecords;

        private LogRecord() {
            callRecords = new LinkedList<CallRecord>();
        }

        public void clear() {
            if (callRecords.size() > 0) {
                callRecords.clear();
            }
        }
    }

    /**
     * Data for one call, filled by the state machine and finished in wrapUpCallRecord; times are
     * in milliseconds, offsets relative to startTime.
     */
    public class CallRecord {
        private String localUserIdType;
        private String localUserId;
        private String remoteUserIdType;
        private String remoteUserId;

        private String callType; //eg. GC or PC
        private String role; // target or originator
        private String serialNum;
        private String trackId;
        private String tech;
        private int netClass;
        private int netType;
        private String netMccMnc = null;
        private String termReason;
        private String termCode;

        private long startTime;
        private String startTimeStr;
        private String timeZone;

        private long setupTime;  //from call start to the 1st permit
        private long duration;
        private long firstRekey; //time from the 1st rekey to its permit

        private String audioSource;
        private int volume;

        private int tpermitCount;
        private int lpermitCount;
        private int pttKeyCode;

        private boolean locationEnabled;

        private boolean cbsApn;


        /**
         * floorRecords keeps floors in order, with the opening floor first; timeToLive counts the
         * report builds left.
         */
        private final LinkedList<FloorRecord> floorRecords;
        private final LinkedList<StatusRecord> statusRecords;
        private int timeToLive;

        private mediaRecord mMediaRecord;

        /**
         * Call-wide packet parameters and CDF filled by statLogAudioPopulateMedia; pkNumOfSummary
         * counts the listen floors that received a detailed packet summary.
         */
        public class mediaRecord {
            private int pkInt;
            private int pkSlotNumberIncrement;
            private int pkSize;
            private int[] pkCDF;
            private int pkNumOfSummary;
        }

        /**
         * Creating a call record also refreshes the shared header's account owner and server
         * fields from the current account, using empty strings when there is none.
         */
        private CallRecord() {
            floorRecords = new LinkedList<FloorRecord>();
            statusRecords = new LinkedList<StatusRecord>();
            timeToLive = DEFAULT_TIME_TO_LIVE;
            mMediaRecord = null;

            final NdmAccount account = NdmAccount.getCurrentNdmAccount();
            if (account != null) {
                mGeneralRecord.accountOwner = account.getServer();
                mGeneralRecord.omegaServer = mGeneralRecord.accountOwner;
            } else {
                mGeneralRecord.accountOwner = "";
                mGeneralRecord.omegaServer = "";
            }
            mGeneralRecord.omicronServer = XmppAccount.getServerAddr();

        }
    }

    /**
     * One talk or listen burst; start, permit and inhibit are offsets from the call start, or -1
     * when not reached.
     */
    public class FloorRecord {
        private long start; //milliseconds from call start
        private long permit;
        private long inhibit;
        private int pttKeyCode;
        private boolean isTalker;
        private PacketSummary mPacketSummary;

        private FloorRecord() {
            start = -1;
            permit = -1;
            inhibit = -1;
            pttKeyCode = PTT_KEY_CODE_NONE;
            mPacketSummary = null;
        }

        /**
         * Per-floor receive statistics filled by statLogAudioPopulate; pktWr is fetched first to
         * decide whether the rest is read.
         */
        public class PacketSummary {
            public int exchangeIndex;
            public int pktWr;
            public int pktTx;
            public int pktRx;
            public int pktLoss;
            public int pktMaxLoss;
            public int pktOOS;
            public int pktMaxOOS;
            public int pktDup;
            public int[] pktTDVCDF;
            public int pktTDVAvg;
            public int pktTDVVar;
            public int pktEC;
            public int pktMOS;

            /**
             * Floors with fewer written packets than this get no detailed statistics.
             */
            private final int MINIMUM_PACKETS_AUDIO_PROCESS = 20;
        }
    }

    /**
     * Debug names for event codes in the ignore logs; OP_ACTIVATION prints as OP_ACCT.
     */
    private static String opToString(int msgWhat) {
        switch(msgWhat) {
            case OP_SERIAL_NUM:
                return "OP_SERIAL_NUM";
            case OP_PC_PTT:
                return "OP_PC_PTT";
            case OP_GC_PTT:
                return "OP_GC_PTT";
            case OP_TALK_PERMIT:
                return "OP_TALK_PERMIT";
            case OP_LISTEN_PERMIT:
                return "OP_LISTEN_PERMIT";
            case OP_TALK_INHIBIT:
                return "OP_TALK_INHIBIT";
            case OP_LISTEN_INHIBIT:
                return "OP_LISTEN_INHIBIT";
            case OP_REKEY:
                return "OP_REKEY";
            case OP_CALL_END:
                return "OP_CALL_END";
            case OP_GC_PAGE:
                return "OP_GC_PAGE";
            case OP_PC_PAGE:
                return "OP_PC_PAGE";
            case OP_LOGOUT:
                return "OP_LOGOUT";
            case OP_ACTIVATION:
                return "OP_ACCT";
            default:
                return "unknown: " + msgWhat;        }
    }

    /**
     * Debug names for the LOGGING_STATE_* values.
     */
    private static String stateToString(int state) {
        switch(state) {
            case LOGGING_STATE_IDLE:
                return "LOGGING_STATE_IDLE";
            case LOGGING_STATE_WAIT_FOR_PERMIT:
                return "LOGGING_STATE_WAIT_FOR_PERMIT";
            case LOGGING_STATE_WAIT_FOR_INHIBIT:
                return "LOGGING_STATE_WAIT_FOR_INHIBIT";
            case LOGGING_STATE_FLOOR_END:
                return "LOGGING_STATE_FLOOR_END";
            default:
                return "unknown: " + state;
        }
    }

    /**
     * Builds one XML report for the current header table: activation reports carry an acct-rec
     * element, call reports carry every queued call record, and other tables carry only the
     * header. Each emitted call record loses one time-to-live and is dropped from the queue when
     * it reaches zero.
     */
    private String buildReport() {

        // The root element name tells the server the detail level, development or standard.
        String report = "stats-log-standard";

        if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
            report = "stats-log-development";
        }
        StringBuilder sb = new StringBuilder();

        CallRecord callRecord;
        StringBuilder pkCdfSb;

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<").append(report).append(" ver=\"3\"").append(" mode=\"OP\"").append(">");

        sb.append("<general>");
        sb.append("<table name=\"").append(mGeneralRecord.table).append("\" />");
        sb.append("<hw model=\"").append(mGeneralRecord.hwModel).
                append("\" manuf=\"").append(mGeneralRecord.manufacture).append("\" />");
        sb.append("<os platform=\"").append(mGeneralRecord.platform).
                append("\" os-ver=\"").append(mGeneralRecord.osVersion).append("\" />");
        sb.append("<app app-ver=\"").append(mGeneralRecord.appVersion).append("\" />");
        sb.append("<acct owner=\"").append(mGeneralRecord.accountOwner).append("\" />");
        sb.append("<svr ndm=\"").append(mGeneralRecord.omegaServer).
                append("\" omicron=\"").append(mGeneralRecord.omicronServer).append("\" />");
        sb.append("<localuser id=\"").append(mGeneralRecord.localUserId).append("\" />");
        sb.append("<start_general at=\"").append(mGeneralRecord.startTimeStr).append("\" />");

        sb.append("</general>");

        // Native PTT key code of this device, compared with each floor's key code so that hardware
        // presses are reported as -3.
        int codeForPhysicalPtt = PttUtils.getNativePttKeyCode(mContext);

        if (mGeneralRecord.table.equals("activation_rec")) {
            if (mServiceActivated) {
                sb.append("<acct-rec action=\"ACTIVATE\">");
            }
            else {
                sb.append("<acct-rec action=\"DEACTIVATE\">");
            }
            sb.append("</acct-rec>");
        }
        else if (mGeneralRecord.table.equals("call_rec")) {
            // Held for the whole walk, so the handler cannot add a record while the iterator is in
            // use.
            synchronized (mLogRecord) {
                Iterator<CallRecord> iter = mLogRecord.callRecords.iterator();
                while(iter.hasNext()) {
                    callRecord  = iter.next();
                    callRecord.timeToLive--;
                    sb.append("<call-rec tech=\"").append(callRecord.tech).append("\"").
                            append(" call-type=\"").append(callRecord.callType).append("\"").
                            append(" role=\"").append(callRecord.role).append("\" ");


                    sb.append("sn=\"").append(callRecord.serialNum).append("\"");
                    sb.append(" track-id=\"").append(callRecord.trackId).append("\"");

                    sb.append(" > ");
                    // Only development reports list per-floor KPIs and status records.
                    if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
                        sb.append("<kpi>");
                        for (int i = 0; i < callRecord.floorRecords.size(); i++) {
                            FloorRecord floorRecord = callRecord.floorRecords.get(i);
                            if (codeForPhysicalPtt == floorRecord.pttKeyCode) {
                                //use a special internal key code here
                                floorRecord.pttKeyCode = PTT_KEY_CODE_PHYSICAL_PTT;
                            }
                            // For talker floors, the first is written as pc-ptt and later ones as
                            // rekey-ptt. Listener floors write pc-page only for the opening floor,
                            // plus permit and inhibit for every floor; timings of -1 are omitted.
                            if (floorRecord.isTalker) {
                                if (i != 0) {
                                    if (floorRecord.start != TIMING_INIT) {
                                        sb.append("<rekey-ptt dt=\"").append(floorRecord.start).
                                                append("\"").
                                                append(" key-code=\"").append(floorRecord.pttKeyCode).append("\"").
                                                append(" />");
                                    }
                                }
                                else {
                                    if (floorRecord.start != TIMING_INIT) {
                                        sb.append("<pc-ptt dt=\"").append(floorRecord.start).append("\"").
                                                append(" key-code=\"").append(floorRecord.pttKeyCode).append("\"").
                                                append(" />");
                                    }
                                }
                                if (floorRecord.permit != TIMING_INIT) {
                                    sb.append("<t-permit dt=\"").append(floorRecord.permit).append("\" />");
                                }
                                if (floorRecord.inhibit != TIMING_INIT) {
                                    sb.append("<t-inhibit dt=\"").append(floorRecord.inhibit).append("\" />");
                                }
                            }
                            else {
                                if (i == 0) {
                                    if (floorRecord.start != TIMING_INIT) {
                                        sb.append("<pc-page dt=\"").append(floorRecord.start).append("\" />");
                                    }
                                }
                                if (floorRecord.permit != TIMING_INIT) {
                                    sb.append("<l-permit dt=\"").append(floorRecord.permit).append("\" />");
                                }
                                if (floorRecord.inhibit != TIMING_INIT) {
                                    sb.append("<l-inhibit dt=\"").append(floorRecord.inhibit).append("\" />");
                                }
                            }
                        }
                        sb.append("<call-end dt=\"").append(callRecord.duration).append("\" />");
                        sb.append("</kpi>");

                        if (callRecord.statusRecords.size() > 0) {
                            sb.append("<status>");
                            for (StatusRecord statusRecord : callRecord.statusRecords) {
                                sb.append(statusRecord.toXml());
                            }
                            sb.append("</status>");
                        }
                    }

                    if (callRecord.mMediaRecord != null) {
                        pkCdfSb = new StringBuilder();

                        for (int p : callRecord.mMediaRecord.pkCDF) {
                            if (pkCdfSb.length() != 0) {
                                pkCdfSb.append(",");
                            }
                            pkCdfSb.append(p);
                        }

                        sb.append("<pk-call pk-int=\"").append(callRecord.mMediaRecord.pkInt).
                                append("\" pk-si=\"").append(callRecord.mMediaRecord.pkSlotNumberIncrement).
                                append("\" pk-sz=\"").append(callRecord.mMediaRecord.pkSize).
                                append("\" pk-p=\"").append(pkCdfSb).append("\">");

                        // Emits at most mPkSumNumStanzas pk-sum elements. When there are more
                        // summaries, positions are drawn at random and sorted so they can be
                        // matched in floor order.
                        int maxNumOfPkSum = callRecord.mMediaRecord.pkNumOfSummary >
                                mPkSumNumStanzas ? mPkSumNumStanzas :
                                callRecord.mMediaRecord.pkNumOfSummary;
                        int pksum = 0;
                        int pi = 0;
                        int[] pksumIndex = new int[maxNumOfPkSum];
                        // For example, 12 summaries with a cap of 10 draw 10 positions from 0 to
                        // 11, such as 0,1,2,3,5,6,7,8,9,11, so summaries 4 and 10 are skipped. A
                        // taken position is redrawn up to mPkSumNumStanzas times.
                        if (callRecord.mMediaRecord.pkNumOfSummary > mPkSumNumStanzas) {
                            Random randomGen = new Random();
                            int[] tempIndex = new int[callRecord.mMediaRecord.pkNumOfSummary];
                            int tempIndex2;
                            for (int i = 0; i < maxNumOfPkSum; i++) {
                                pksum = 0;
                                tempIndex2 = randomGen.nextInt(callRecord.mMediaRecord.pkNumOfSummary);
                                while (tempIndex[tempIndex2] == 1 && pksum < mPkSumNumStanzas) {
                                    tempIndex2 = randomGen.nextInt(callRecord.mMediaRecord.pkNumOfSummary);
                                    pksum++;
                                }
                                tempIndex[tempIndex2] = 1;
                                pksumIndex[i] = tempIndex2;
                            }
                            Arrays.sort(pksumIndex);
                        } else {
                            for (int i = 0; i < maxNumOfPkSum; i++) {
                                pksumIndex[i] = i;
                            }
                        }
                        pksum = 0;

                        // pi counts floors whose summary has more than 20 written packets. A floor
                        // is written when pi equals the next selected position, and pksum then
                        // moves on to the following one.
                        for (int floorIndex = 0; floorIndex < callRecord.floorRecords.size(); floorIndex++) {
                            FloorRecord fRecord = callRecord.floorRecords.get(floorIndex);

                            if (fRecord.mPacketSummary != null &&
                                    fRecord.mPacketSummary.pktWr > 20
                                    && pksum < maxNumOfPkSum) {

                                if (pksumIndex[pksum] == pi) {
                                    StringBuilder pktTDVCDFStr = new StringBuilder();

                                    for (int p : fRecord.mPacketSummary.pktTDVCDF) {
                                        if (pktTDVCDFStr.length() != 0) {
                                            pktTDVCDFStr.append(",");
                                        }
                                        pktTDVCDFStr.append(p);
                                    }

                                    sb.append("<pk-sum i=\"").append(fRecord.mPacketSummary.exchangeIndex).append("\"");
                                    sb.append(" wtr=\"").append(fRecord.mPacketSummary.pktWr).append(",")
                                            .append(fRecord.mPacketSummary.pktTx).append(",")
                                            .append(fRecord.mPacketSummary.pktRx).append("\"");
                                    sb.append(" ls=\"").append(fRecord.mPacketSummary.pktLoss).append(",")
                                            .append(fRecord.mPacketSummary.pktMaxLoss).append("\"");
                                    sb.append(" oos=\"").append(fRecord.mPacketSummary.pktOOS).append(",")
                                            .append(fRecord.mPacketSummary.pktMaxOOS).append("\"");
                                    sb.append(" dp=\"").append(fRecord.mPacketSummary.pktDup).append("\"");
                                    sb.append(" cdf=\"").append(pktTDVCDFStr).append("\"");
                                    sb.append(" tdv=\"").append(fRecord.mPacketSummary.pktTDVAvg).append(",")
                                            .append(fRecord.mPacketSummary.pktTDVVar).append("\"");
                                    sb.append(" mos=\"").append(fRecord.mPacketSummary.pktEC).append(",")
                                            .append(fRecord.mPacketSummary.pktMOS).append("\"");
                                    sb.append("/>");
                                    pksum++;
                                }
                                pi++;
                            }
                        }
                        sb.append("</pk-call>");
                    }

                    // The local user is always written; the remote user only at DEVELOPMENT level.
                    sb.append("<l-usr ").append("id-type=\"").
                            append(callRecord.localUserIdType).append("\" ").
                            append("id=\"").append(callRecord.localUserId).append("\"").
                            append(" />");

                    if (mLoggingLevel == LOGGING_LEVEL_DEVELOPMENT) {
                        sb.append("<r-usr-list>");
                        sb.append("<r-usr ").append("id-type=\"").
                                append(callRecord.remoteUserIdType).append("\" ").
                                append("id=\"").append(callRecord.remoteUserId).append("\"").
                                append(" />");
                        sb.append("</r-usr-list>");
                    }

                    // A call without termination data reports code 0.
                    if (callRecord.termCode == null) {
                        callRecord.termCode = "0";
                    }
                    sb.append("<term ").
                            append("code=\"").append(callRecord.termCode).append("\" ").
                            append("reason=\"").append(callRecord.termReason).append("\" ").
                            append("/>");

                    // The operator string is split after three digits: 00101 gives mcc 001 and mnc
                    // 01. A null string, or one of three characters or fewer, gives 0 and 0.
                    String mcc = "0";
                    String mnc = "0";
                    if (callRecord.netMccMnc != null && callRecord.netMccMnc.length() > 3) {
                        mcc = callRecord.netMccMnc.substring(0, 3);
                        mnc = callRecord.netMccMnc.substring(3);
                    }

                    sb.append("<net ").
                            append("class=\"").append(callRecord.netClass).append("\" ").
                            append("type=\"").append(callRecord.netType).append("\" ").
                            append("mcc=\"").append(mcc).append("\" ").
                            append("mnc=\"").append(mnc).append("\" ").
                            append("/>");

                    // Splits the #-joined start string from wrapUpCallRecord into the date-time
                    // and the milliseconds.
                    String[] times = callRecord.startTimeStr.split(DELIMITER);
                    sb.append("<start at=\"").append(times[0]).append("\" ").
                            append("ms=\"").append(times[1]).append("\" ").
                            append("tz=\"").append(callRecord.timeZone).append("\" ").
                            append("/>");


                    sb.append("<setup ms=\"").append(callRecord.setupTime).append("\" />");
                    sb.append("<duration ms=\"").append(callRecord.duration).append("\" />");
                    sb.append("<ptt ").
                            append("first-rekey-ms=\"").append(callRecord.firstRekey).append("\" ").
                            append("tprmt=\"").append(callRecord.tpermitCount).append("\" ").
                            append("lprmt=\"").append(callRecord.lpermitCount).append("\" ").
                            append("key-code=\"").append(callRecord.pttKeyCode).append("\" ").
                            append("/>");
                    sb.append("<audio ").
                            append("volume=\"").append(callRecord.volume).append("\" ").
                            append("source=\"").append(callRecord.audioSource).append("\" ").
                            append("/>");
                    sb.append("<location ").
                            append("enabled=\"").append(callRecord.locationEnabled).append("\" ").
                            append("/>");
                    sb.append("<cbs_apn ").
                            append("enabled=\"").append(callRecord.cbsApn).append("\" ").
                            append("/>");

                    sb.append("</call-rec>");

                    // After five builds that include it, the record is removed, so this report is
                    // the last one to carry it.
                    if (callRecord.timeToLive == 0) {
                        OLog.d(LOG_TAG, "deleted expired logRecord (startTime=" +
                                callRecord.startTimeStr + ") - last attempt at sending");
                        iter.remove();
                    }
                }
            }
        }
        sb.append("</").append(report).append(">");
        return sb.toString();
    }

    /**
     * Appends the report as one line of the log file; saveLogsToFile then drops the call records
     * that the report included.
     */
    private void storeLog() {
        saveLogsToFile(Collections.singletonList(buildReport()), true);
    }

    /**
     * Returns whether a stored line parses as XML; failures are logged to Firebase Crashlytics,
     * and handleLogs drops the line.
     */
    private boolean validateXml(String content) {

        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder();
            // never resolve external entities
            documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            StringReader reader = new StringReader(content);
            InputSource is = new InputSource(reader);

            documentBuilder.parse(is);

            return true;

        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().log("Invalid statistics log XML file.");
            FirebaseCrashlytics.getInstance().recordException(exception);
            return false;
        }
    }

    /**
     * Uploads stored reports on a new thread. Each valid line is sent, lines whose upload fails go
     * to the temp file, and the temp file then replaces the log file.
     */
    private void handleLogs() {
        new Thread(new Runnable() {
            public void run() {
                // The whole pass runs under mFileLock, so concurrent passes and appends from
                // saveLogsToFile wait their turn.
                synchronized (mFileLock) {
                OLog.d(LOG_TAG, "Metrics file dump started");
                File file = getFile(LOCAL_LOGS_FILE_NAME);
                File tempFile = getFile(LOCAL_TEMP_LOGS_FILE_NAME);
                if (file == null || tempFile == null) {
                    return;
                }

                BufferedReader bufferedReader = null;
                BufferedWriter bufferedWriter = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));

                    String line;
                    // One report per line; buildReport's own markup contains no line breaks.
                    while ((line = bufferedReader.readLine()) != null) {
                        if (validateXml(line)) {
                            if (!pushLogToServer(line)) {
                                bufferedWriter.write(line);
                                bufferedWriter.newLine();
                            }
                        }
                    }
                } catch (IOException e) {
                    OLog.e(LOG_TAG, "Unable to get log from file:", e);
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            OLog.e(LOG_TAG, "Unable to close file:", e);
                        }
                    }
                    if (bufferedWriter != null) {
                        try {
                            bufferedWriter.close();
                        } catch (IOException e) {
                            OLog.e(LOG_TAG, "Unable to close file:", e);
                        }
                    }

                    // A leftover over 2 MiB is discarded; a deleted file reports length 0, so that
                    // case also counts as flushed below.
                    if (tempFile.length() > LOCAL_LOGS_FILE_MAX_SIZE) {
                        tempFile.delete();
                    }

                    // everything was sent, remember when
                    if (tempFile.length() == 0) {
                        // An empty remainder means nothing is pending, so the time is stored for
                        // the four-day check in checkToPushLogToServer.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putLong("preference_last_metrics_dump",
                            Calendar.getInstance().getTimeInMillis());
                        editor.apply();
                    }

                    // The temp file replaces the log only after the old file has been deleted.
                    if (file.delete()) {
                        tempFile.renameTo(file);
                    }
                }
                }
            }
        }).start();
    }

    /**
     * It checks if reporting should be turned off based on the level and
     * if not needs to take care of pushing the logs to the server...
     */
    public void checkToPushLogToServer() {
        // With REPORT_INTERLEAVE at 1, the counter goes from 1 to 0 on each call, so the check
        // runs every time and the counter is reset at the end.
        if ((--mReportInterleave) == 0) {
            if (mLoggingLevel != LOGGING_LEVEL_DISABLED) {
                File localMetricsFile = getFile(LOCAL_LOGS_FILE_NAME);

                long fileSize = (localMetricsFile != null) ? localMetricsFile.length() : 0;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

                long currentTime = Calendar.getInstance().getTimeInMillis();
                // A missing timestamp defaults to now, which gives 0 days.
                long lastMetricsDump = sp.getLong("preference_last_metrics_dump", currentTime);

                long timeSinceDump = currentTime - lastMetricsDump;
                // For example, 100 hours since the last full flush gives 4 days, which meets
                // MAX_DAYS_WITHOUT_SENDING_METRICS.
                long days = TimeUnit.MILLISECONDS.toDays(timeSinceDump);

                // When NetworkUtils.isNetworkConnected with argument 1 holds, the upload starts at
                // once. On any other available network it starts only when the file has reached 2
                // MiB or four days have passed.
                if (NetworkUtils.isNetworkConnected(mContext, 1)) {
                    // Network is connected, so try to push the logs out right away
                    handleLogs();
                } else if (MainApp.getInstance().isNetworkAvailable() && (fileSize >= LOCAL_LOGS_FILE_MAX_SIZE || days >= MAX_DAYS_WITHOUT_SENDING_METRICS)) {
                    // Handle logs only if the network is available and storage is full or no metrics were sent for 4 days or more
                    handleLogs();
                }
            }
            else {
                // While disabled, queued call records are dropped instead of being sent.
                synchronized (mLogRecord) {
                    mLogRecord.clear();
                }
            }

            mReportInterleave = REPORT_INTERLEAVE;
        }
    }

    /**
     * Posts one report line to the metrics URL. It returns false on an I/O error or when there is
     * no response, and otherwise whether parseResult accepted the reply.
     */
    private boolean pushLogToServer(String statXmlRecord) {
        byte[] resp = null;
        String metricsServerUrl = UrlUtils.getMetricsServerUrl(mContext);

        OLog.d(LOG_TAG, "Call Metrics File Upload Begin.");
        try {
            resp = HttpsUtils.httpConnection(mContext,
                    metricsServerUrl,
                    statXmlRecord.getBytes(),
                    1,
                    false,
                    null,
                    0,
                    false);

        } catch (IOException e) {
            OLog.e(LOG_TAG, "Call Metrics File Upload End: " +
                    "exception in http connection:", e);
            resp = null;
        }
        if (resp == null) {
            OLog.d(LOG_TAG, "Call Metrics File Upload End: " +
                    "did not get a response from server");
            return false;
        }

        OLog.d(LOG_TAG, "Call Metrics File Upload End: got a response from server.");
        return parseResult(resp);
    }

    /**
     * SAX handler for the server reply. A result element with value OK or OFF marks success, and
     * OFF also disables logging at once and resets the stored level preference to the default
     * name. An l-usr id is captured only after a successful result has been seen.
     */
    public class TagHandler extends DefaultHandler {
        String id = null;
        boolean success = false;
        boolean off = false;
        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {
            if (qName.equals("result")) {
                String att = attributes.getValue("value");
                if (att != null) {
                    if (att.equals("OK")) {
                        success = true;
                    } else if (att.equals("OFF")) {
                        success = true;
                        off = true;
                        // logging level to disable because server is telling us to turn off metrics collection
                        mLoggingLevel = LOGGING_LEVEL_DISABLED;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("preference setMetricReportLevel", DEFAULT_LOGGING_LEVEL_STR);
                        editor.apply();
                    }
                }
            } else if (qName.equals("l-usr") && success) {
                id = attributes.getValue("id");
            }
        }
    }

    /**
     * Any parse error, caught as Throwable, counts as failure. On success, reported records are
     * dropped, the level is read again unless the server said OFF, and a returned user id replaces
     * and persists the anonymous local id.
     */
    private boolean parseResult(byte b[]) {
        boolean result = true;
        int previousLevel = mLoggingLevel;
        TagHandler h = new TagHandler();

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser p;

            p = spf.newSAXParser();
            XMLReader xr = p.getXMLReader();
            xr.setContentHandler(h);
            // never resolve external entities
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            xr.parse(new InputSource(bis));

            bis.close();
        }
        catch (Throwable e) {
            OLog.e(LOG_TAG, "parseResult, unable to parse", e);
            h.success = false;
        }

        result = h.success;
        if (result) {
            // After success, records that have been reported at least once are dropped, and unless
            // the server turned logging off, the level is read again from preferences.
            clearCallRecords();
            // In the OFF case TagHandler has already set the level to DISABLED, so
            // getLoggingLevel's transition check would not fire; the native statistics are
            // destroyed here when they had been active.
            if (!h.off) {
                mLoggingLevel = getLoggingLevel();
            } else if (previousLevel != LOGGING_LEVEL_DISABLED) {
                mNdmClient.statLogAudioDestroy();
            }

            OLog.v(LOG_TAG, "Server updates with local ID:" + h.id);
            if (h.id != null) {
                mLocalUserId = h.id;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("preference_stat_logging_local_user_id", h.id);
                editor.apply();
            }
        }

        return result;
    }

    /**
     * Writes each string as a line, appending when recordFailures is true and truncating
     * otherwise; the file lock keeps this from interleaving with handleLogs.
     */
    private void saveLogsToFile(List<String> recordsToFile, boolean recordFailures) {
        File file = getFile(LOCAL_LOGS_FILE_NAME);
        if (file == null) {
            return;
        }

        synchronized (mFileLock) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(file, recordFailures); // true -> Append in logfile
            for (String record : recordsToFile) {
                fw.append(record).append(String.valueOf('\n'));
            }
        } catch (IOException e) {
            OLog.e(LOG_TAG, "Unable to save log to file:", e);
        } finally {
            if (fw != null) {
                try {
                    fw.flush();
                    fw.close();
                    // Runs whenever the writer was opened and then closed, removing the records
                    // that buildReport already emitted.
                    clearCallRecords();
                } catch (IOException e) {
                    OLog.e(LOG_TAG, "Unable to save log to file:", e);
                }
            }
        }
        }
    }

    /**
     * Removes every queued record whose time-to-live is below the default, meaning each record
     * included in at least one report; fresh records stay queued.
     */
    private void clearCallRecords() {
        synchronized (mLogRecord) {
            Iterator<CallRecord> iter = mLogRecord.callRecords.iterator();
            while (iter.hasNext()) {
                CallRecord callRecord = iter.next();
                if (callRecord.timeToLive < DEFAULT_TIME_TO_LIVE) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Returns the named file in the app-private local_logs directory, creating it when missing.
     * Errors are logged, and null comes back only when the File itself could not be built.
     */
    private File getFile(String fileName) {
        File file = null;

        try {
            file = new File(mContext.getDir(LOCAL_LOGS_FILE_DIR, Context.MODE_PRIVATE), fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            OLog.e(LOG_TAG, "Couldn't get file:", e);
        } catch (SecurityException e) {
            OLog.e(LOG_TAG, "Couldn't get file:", e);
        }

        return file;
    }
}
