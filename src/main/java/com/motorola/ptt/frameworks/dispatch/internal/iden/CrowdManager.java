/*
 * Keeps the device's group ("crowd") list in step with a remote crowd management server and with
 * the local crowd database. Public request methods only post messages. handleMessage runs them one
 * at a time on its own HandlerThread, alongside the created, deleted and updated indications that
 * XmppRil pushes. Each request is sent as a Base64-valued JSON body over HTTPS by post, with
 * retries. The reply is then applied through CrowdDAO, recorded as conversation control events,
 * and reported to weakly held listeners. Crowd version numbers decide whether an update is
 * applied, skipped or replaced by a full resync, and mUserUpdatingCrowdAddress marks the crowd the
 * local user is editing.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountOverrides;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.contacts.repository.ContactRepository;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEvent.EventControlSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventType;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.location.ui.LocationUtils;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.crowd.CrowdOperationException;
import com.motorola.ptt.database.dao.LiveLocationDao;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdData;
import com.motorola.ptt.frameworks.dispatch.internal.crowd.CrowdUpdateMessageData;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.model.livelocation.LiveLocation;
import com.motorola.ptt.notification.event.EventNotificationManager;
import com.motorola.ptt.util.HttpsUtils;
import com.motorola.ptt.util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Handler so that every server round trip and database write ordered through handleMessage
 * runs serially on the CrowdManagerThread looper; a slow or retrying post therefore delays every
 * later queued request and indication.
 */
public final class CrowdManager extends Handler implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Carries a numeric cause code next to the usual cause or message. Server codes arrive as hex
     * strings, so they never exceed FF = 255 when two digits long. The locally raised codes 256 to
     * 259 therefore sit above that range and cannot collide with them.
     */
    public final static class CrowdManagerException extends Exception {

        public final static int SUCCESS = 255;
        public final static int INTERNAL_SERVER_ERROR = 254;
        public final static int MEMBER_BELONGS_OTHER_COMPANY = 7;
        public final static int PRIVATE_FLEET_RESTRICTION = 4;
        public final static int CANNOT_CREATE_JSON_REQUEST = 256;
        public final static int CANNOT_PARSE_JSON_RESPONSE = 257;
        public final static int IO_EXCEPTION = 258;
        public final static int ACCOUNT_NOT_READY = 259;

        /**
         * Left at 0 by the two constructors that take only a Throwable; listeners reading it must
         * treat 0 as "no code given" rather than as a server value.
         */
        public int mCauseCode;

        public CrowdManagerException(int causeCode) {
            super();
            mCauseCode = causeCode;
        }

        /**
         * Wraps a lower-level failure (JSON, database, runtime) without a cause code, so
         * mCauseCode keeps its default of 0.
         */
        public CrowdManagerException(Throwable throwable) {
            super(throwable);
        }

        /**
         * The string doubles as the message and as a hex code, for example "FF" gives 255
         * (SUCCESS) and "07" gives 7. Free text such as "Unable to deactivate crowd" fails to
         * parse and becomes INTERNAL_SERVER_ERROR, 254.
         */
        public CrowdManagerException(String causeCode) {
            super(causeCode);
            try {
                mCauseCode = Integer.parseInt(causeCode, 16);
            } catch (NumberFormatException ignore) {
                mCauseCode = INTERNAL_SERVER_ERROR;
            }
        }

        /**
         * Used for local validation failures where the code should name the stage that failed,
         * such as too few members at request building time.
         */
        public CrowdManagerException(Throwable throwable, int causeCode) {
            super(throwable);
            mCauseCode = causeCode;
        }
    }

    /**
     * When a notify method is reached from handleMessage, its callbacks run on the
     * CrowdManagerThread, not the main thread. The create and delete pairs differ by origin: the
     * *Result callbacks answer this device's own create or delete request, while the others follow
     * server-pushed indications.
     */
    public interface CrowdManagerListener {
        void onCrowdCreated(String crowdAddress, CrowdManagerException exception);

        void onCreateCrowdResultReceived(String crowdAddress, CrowdManagerException exception);

        void onCrowdDeleted(String crowdAddress, CrowdManagerException exception);

        void onDeleteCrowdResultReceived(String crowdAddress, CrowdManagerException exception);

        void onCrowdUpdated(String crowdAddress, CrowdManagerException exception);

        void onCrowdsQueryAllCompleted(CrowdManagerException exception);
    }

    private static final String TAG = "CrowdManager";

    /**
     * Values 0 to 2 are the indication codes registered with XmppRil in getInstance, and values 3
     * to 8 are requests posted by the public methods. All share one "what" space in handleMessage,
     * so they must stay distinct.
     */
    private static final int JOINED_CROWD_INDICATION = 0;
    private static final int CROWD_DELETED_INDICATION = 1;
    private static final int CROWD_UPDATED_INDICATION = 2;
    private static final int CREATE_CROWD_REQUEST = 3;
    private static final int DELETE_CROWD_REQUEST = 4;
    private static final int UPDATE_CROWD_REQUEST = 5;
    private static final int QUERY_ALL_CROWDS_REQUEST = 6;
    private static final int QUERY_CROWD_REQUEST = 7;
    private static final int REMOVE_ME_REQUEST = 8;

    /**
     * Each command name becomes the last path segment of the request URL in post, for example the
     * server address plus "/update".
     */
    private static final String CMD_CROWD_CREATE = "create";
    private static final String CMD_CROWD_DELETE = "delete";
    private static final String CMD_CROWD_UPDATE = "update";
    private static final String CMD_QUERY_ALL_CROWDS = "query";
    private static final String CMD_QUERY_CROWD = "get";

    /**
     * JSON keys shared by requests and responses. In responses every top-level value except the
     * one under "rsp" is Base64 encoded and must go through decodeJsonResponse before it is read.
     */
    private static final String TAG_RSP = "rsp";
    private static final String TAG_CODE = "code";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_CROWDS = "crowds";
    private static final String TAG_CROWD_ID = "crowd-id";
    private static final String TAG_CROWD_VERSION = "version";
    private static final String TAG_ALIAS = "alias";
    private static final String TAG_MEMBERS = "members";
    private static final String TAG_OWNER = "owner";
    private static final String TAG_COMPANY_ID = "companyId";
    /**
     * These three server flags are phrased in the negative. allowNonAdminInteract is sent as "0"
     * for a broadcast crowd, and allowUserLeaveGroup as "0" for an exit-restricted crowd.
     * disablePttFeature is not inverted: "1" means the feature is disabled.
     */
    private static final String TAG_IS_NOT_BROADCAST = "allowNonAdminInteract";
    private static final String TAG_IS_EXIT_NOT_RESTRICTED = "allowUserLeaveGroup";
    private static final String TAG_IS_PTT_FEATURE_DISABLED = "disablePttFeature";
    private static final String TAG_MEMBERS_TO_ADD = "add";
    private static final String TAG_MEMBERS_TO_REMOVE = "remove";

    /**
     * Compared against the response code after toUpperCase, so both "FF" and "ff" count as
     * success.
     */
    private static final String RSP_CODE_SUCCESS = "FF";

    private static final String TRUE_STRING = "1";
    private static final String FALSE_STRING = "0";

    /**
     * Fallback for getMaxCrowdMembers when the "preference_max_crowdcall_size" preference has
     * never been written.
     */
    public static final int DEFAULT_MAX_CROWD_SIZE = 21;

    /**
     * Slept after every failed attempt in post, including the last. Three failing attempts
     * therefore keep the handler thread asleep for 3 x 1500 = 4500 ms on top of the connection
     * time.
     */
    private static final long DELAY_BETWEEN_EACH_POST_RETRY = 1500;

    /**
     * Created lazily by getInstance; the constructor is private and getInstance is its only
     * caller, so this is the only CrowdManager.
     */
    private static CrowdManager sInstance;

    /**
     * Backed by a WeakHashMap, so a listener that nobody else references can be collected and
     * silently drop out. Registrants must keep their own reference for as long as they want
     * callbacks.
     */
    private final Set<CrowdManagerListener> mCrowdManagerListeners =
            Collections.newSetFromMap(new WeakHashMap<CrowdManagerListener, Boolean>());

    /**
     * Held weakly, so getContext can return null once the referenced context is collected.
     * getInstance always stores the application context here.
     */
    private WeakReference<Context> mContext;
    /**
     * Loaded from preferences with the string resource as default, refreshed by
     * onSharedPreferenceChanged, and used by getCrowdManagementServer only while the account
     * override environment is DEFAULT.
     */
    private String mCrowdManagementServer;
    /**
     * Created on first use by getCrowdDAO and then reused. deleteInactiveCrowds builds its own
     * instance instead.
     */
    private CrowdDAO mCrowdDAO;
    /**
     * Address of the crowd the local user is currently editing. dispatchUpdateCrowd sets it before
     * the request goes out, and updateCrowdFromUpdateMessage clears it when a matching update is
     * applied. updateCrowdFromQuery reads it without clearing. It decides whether member removal
     * events count as triggered by the local user.
     */
    private String mUserUpdatingCrowdAddress;

    /**
     * Binds the handler to the given looper, so every posted message runs on that thread. It also
     * reads the server address once; later changes arrive through onSharedPreferenceChanged.
     */
    private CrowdManager(Looper looper) {
        super(looper);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
        mCrowdManagementServer = prefs.getString("preference_crowd_management_server", getDefaultCrowdManagementServer());
    }

    /**
     * The first call starts the CrowdManagerThread and creates the single instance. It then
     * registers that instance for the three XmppRil crowd indications and for preference changes.
     * Those registrations route server pushes and server address changes into this object, so they
     * must happen before any such events can be handled.
     */
    public static CrowdManager getInstance() {
        if (sInstance == null) {
            final HandlerThread thread = new HandlerThread("CrowdManagerThread");
            thread.start();

            sInstance = new CrowdManager(thread.getLooper());
            sInstance.setContext(MainApp.getInstance().getApplicationContext());
            XmppRil commandsInterface =
                    (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                            .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
            commandsInterface.registerForCrowdCreated(sInstance, JOINED_CROWD_INDICATION, null);
            commandsInterface.registerForCrowdDeleted(sInstance, CROWD_DELETED_INDICATION, null);
            commandsInterface.registerForCrowdUpdated(sInstance, CROWD_UPDATED_INDICATION, null);
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance());
            preferences.registerOnSharedPreferenceChangeListener(sInstance);
            long lastShutdownNot =
                    preferences.getLong("preference_last_xmpp_detach", 0);
            // Runs a full crowd query only while no detach timestamp is stored and the app is
            // attached. It then writes the current time, so later first calls skip this branch
            // while the stored value stays non-zero. The query is queued, not run inline.
            if (lastShutdownNot == 0 && MainApp.getInstance().isAttached()) {
                sInstance.queryAllCrowds();
                preferences
                        .edit()
                        .putLong("preference_last_xmpp_detach", System.currentTimeMillis())
                        .apply();
            }
        }
        return sInstance;
    }

    /**
     * Wraps the context weakly; must be called before any method that reaches getContext.
     */
    private void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Throws IllegalStateException when setContext was never called, but returns null, without
     * throwing, if the weakly held context has been collected.
     */
    private Context getContext() {
        if (mContext == null) {
            throw new IllegalStateException("Context must be initialized. See method setContext(Context context)");
        }
        return mContext.get();
    }

    /**
     * Runs on the caller's thread with a fresh CrowdDAO, not on the handler thread. Every
     * exception is logged and swallowed, so callers get no failure signal.
     */
    public void deleteInactiveCrowds(Context context) {
        try {
            CrowdDAO crowdDAO = new CrowdDAO();
            crowdDAO.deleteInactiveCrowds(context);
        } catch (Exception e) {
            Log.e(TAG, "deleteInactiveCrowds, Unexpected exception on removing inactive crowds.", e);
        }
    }

    /**
     * Shorthand for a plain crowd: not broadcast, not exit-restricted and not enterprise, so
     * sendCreateCrowdRequest adds none of the company keys.
     */
    public void createCrowd(String alias, List<String> members) {
        createCrowd(alias, members, false, false, false);
    }

    /**
     * Only packages the request and queues it, so it returns before the server answers; the
     * outcome arrives through onCreateCrowdResultReceived. The analytics event uses the requested
     * member count, before the own username is added, and members must not be null because size()
     * is called.
     */
    public void createCrowd(String alias, List<String> members, boolean isBroadcast, boolean isExitRestricted, boolean isEnterprise) {
        OLog.v(TAG, "CREATE_CROWD_REQUEST");
        CrowdData data = new CrowdData();
        data.setAlias(alias);
        data.setMembers(members);
        data.setEnterprise(isEnterprise);
        data.setExitRestricted(isExitRestricted);
        data.setBroadcast(isBroadcast);
        sendMessage(obtainMessage(CrowdManager.CREATE_CROWD_REQUEST, data));
        AnalyticsWrapper.logCrowdCreated(members.size());
    }

    /**
     * Leaving a crowd is sent to the server as an update that removes only the local user. Live
     * locations are ended immediately on the caller's thread, before the queued request reaches
     * the server, so they are ended even if the leave later fails.
     */
    public void removeMe(final String crowdAddress, boolean isEnterprise, boolean isBroadcast, boolean isExitRestricted, boolean isPttFeatureDisabled) {
        OLog.v(TAG, "REMOVE_ME_REQUEST");
        CrowdData data = new CrowdData();
        data.setAddress(crowdAddress);
        data.setEnterprise(isEnterprise);
        data.setBroadcast(isBroadcast);
        data.setExitRestricted(isExitRestricted);
        data.setPttFeatureDisabled(isPttFeatureDisabled);
        sendMessage(obtainMessage(CrowdManager.REMOVE_ME_REQUEST, data));
        AnalyticsWrapper.logCrowdLeft();
        endLiveLocations(crowdAddress);
    }

    /**
     * The delete itself is queued, but live locations are ended right away on the caller's thread,
     * whatever the server later answers.
     */
    public void deleteCrowd(String crowdAddress) {
        OLog.v(TAG, "DELETE_CROWD_REQUEST");
        sendMessage(obtainMessage(CrowdManager.DELETE_CROWD_REQUEST, crowdAddress));
        endLiveLocations(crowdAddress);
    }

    /**
     * Queues the update, then starts a separate thread that reads the local crowd to tell whether
     * the alias changed for analytics. That thread needs the crowd to exist locally and both
     * member lists to be non-null, because it calls size() and getAlias() without checks.
     */
    public void updateCrowd(final String crowdAddress, final String newAlias, final List<String> membersToAdd,
                            final List<String> membersToRemove, boolean isEnterprise,
                            boolean isBroadcast, boolean isExitRestricted, boolean isPttFeatureDisabled) {
        OLog.v(TAG, "UPDATE_CROWD_REQUEST");
        CrowdUpdateMessageData data = new CrowdUpdateMessageData();
        data.setAddress(crowdAddress);
        data.setAlias(newAlias);
        data.setMembersToAdd(membersToAdd);
        data.setMembersToRemove(membersToRemove);
        data.setEnterprise(isEnterprise);
        data.setBroadcast(isBroadcast);
        data.setExitRestricted(isExitRestricted);
        data.setPttFeatureDisabled(isPttFeatureDisabled);
        sendMessage(obtainMessage(CrowdManager.UPDATE_CROWD_REQUEST, data));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Crowd crowd = getCrowdDAO().getCrowd(getContext(), crowdAddress, true);
                AnalyticsWrapper.logCrowdEdited(membersToAdd.size(), membersToRemove.size(), !crowd.getAlias().equals(newAlias));
            }
        });
        thread.start();
    }

    /**
     * Queues a full resync; its result reaches listeners through onCrowdsQueryAllCompleted only
     * when the request itself succeeds.
     */
    public void queryAllCrowds() {
        sendMessage(obtainMessage(QUERY_ALL_CROWDS_REQUEST));
    }

    /**
     * Queues a single crowd refresh; the outcome always reaches listeners through onCrowdUpdated,
     * with or without an exception.
     */
    public void queryCrowd(String crowdAddress) {
        sendMessage(obtainMessage(QUERY_CROWD_REQUEST, crowdAddress));
    }

    /**
     * Runs on the handler thread. It adds the local username when missing, so for example members
     * ["a","b"] with user "me" are sent as three members. Duplicates collapse in the HashSet. On
     * success the data gets the server address, the full member list, the local owner and version
     * 1. On failure the address stays unset and the result is still reported, with the exception.
     */
    void dispatchCreateCrowd(CrowdData crowdIncludeData) {
        CrowdManagerException exception = null;
        try {

            // getUsername throws ACCOUNT_NOT_READY when the XMPP account has no JID node yet; the
            // catch below turns that into the reported exception.
            List<String> fullMembers = new ArrayList<>(crowdIncludeData.getMembers());
            if (!fullMembers.contains(getUsername())) {
                fullMembers.add(getUsername());
            }
            String address = sendCreateCrowdRequest(
                    crowdIncludeData.getAlias(),
                    new HashSet<>(fullMembers),
                    crowdIncludeData.isBroadcast(),
                    crowdIncludeData.isExitRestricted(),
                    crowdIncludeData.isEnterprise()
            );
            // Version 1 makes createNewCrowd record a CrowdCallJoined event rather than a
            // CrowdCallUserAdded one when the new crowd is written locally.
            String ownerAddress = getUsername();
            crowdIncludeData.setAddress(address);
            crowdIncludeData.setMembers(fullMembers);
            crowdIncludeData.setOwnerAddress(ownerAddress);
            crowdIncludeData.setVersion(1);
        } catch (CrowdManagerException e) {
            OLog.e(TAG, "dispatchCreateCrowd, Unable to add new crowd", e);
            exception = e;
        }

        handleCreateCrowdResult(crowdIncludeData, exception);
    }

    /**
     * Sends an update with no alias and no additions, only the local username to remove, so
     * sendUpdateCrowdRequest sends an empty alias and an empty "add" value. The returned server
     * version is not kept. The local side is handled by handleDeleteCrowdResult with
     * CrowdCallLeft, which marks the crowd inactive and records a Left event.
     */
    void dispatchRemoveMe(CrowdData crowd) {

        CrowdManagerException exception = null;
        Set<String> membersToRemoveFromCrowd = new HashSet<>();
        try {
            membersToRemoveFromCrowd.add(getUsername());
            sendUpdateCrowdRequest(crowd.getAddress(), null, null,
                    membersToRemoveFromCrowd,
                    crowd.isEnterprise(), crowd.isBroadcast(),
                    crowd.isExitRestricted(), crowd.isPttFeatureDisabled());
        } catch (CrowdManagerException e) {
            OLog.e(TAG, "dispatchRemoveMe, Unable to leave crowd", e);
            exception = e;
        }

        handleDeleteCrowdResult(crowd.getAddress(),
                exception, EventControlSubtype.CrowdCallLeft);
    }

    /**
     * Any failure, including runtime ones, is wrapped as a CrowdManagerException without a cause
     * code. The analytics thread starts only after handleDeleteCrowdResult has run, so it reads
     * the crowd after the local disable attempt.
     */
    void dispatchDeleteCrowd(final String crowdAddress) {
        CrowdManagerException exception = null;
        try {
            sendDeleteCrowdRequest(crowdAddress);
        } catch (Exception e) {
            OLog.e(TAG, "dispatchDeleteCrowd, Unable to delete crowd [address=" + crowdAddress + "]", e);
            exception = new CrowdManagerException(e);
        }

        handleDeleteCrowdResult(crowdAddress, exception, EventControlSubtype.CrowdCallDeleted);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Crowd crowd = getCrowdDAO().getCrowd(getContext(), crowdAddress, true);
                AnalyticsWrapper.logCrowdDeleted(crowd.getCrowdMembers().size());
            }
        });
        thread.start();
    }

    /**
     * The in-progress marker is set before the request so that member removals applied for this
     * crowd count as the local user's action. On success the server's new version goes into the
     * message, and handleCrowdUpdated applies it like a pushed update: local version 5 and
     * returned version 6 apply the delta. Both member lists must be non-null for the HashSet
     * copies.
     */
    void dispatchUpdateCrowd(CrowdUpdateMessageData crowdUpdateMessage) {
        String crowdAddress = crowdUpdateMessage.getAddress();

        String alias = crowdUpdateMessage.getAlias();

        mUserUpdatingCrowdAddress = crowdAddress;

        CrowdManagerException exception = null;
        try {
            int version = sendUpdateCrowdRequest(crowdAddress, alias,
                    new HashSet<>(crowdUpdateMessage.getMembersToAdd()),
                    new HashSet<>(crowdUpdateMessage.getMembersToRemove()),
                    crowdUpdateMessage.isEnterprise(), crowdUpdateMessage.isBroadcast(),
                    crowdUpdateMessage.isExitRestricted(), crowdUpdateMessage.isPttFeatureDisabled()
            );

            crowdUpdateMessage.setVersion(version);
        } catch (CrowdManagerException e) {
            OLog.e(TAG, "dispatchUpdateCrowd, Unable to delete crowd", e);
            exception = e;
        }

        handleCrowdUpdated(crowdUpdateMessage, exception);
    }

    /**
     * Called both from handleMessage and directly from handleCrowdUpdated and
     * handleDeleteCrowdResult, in which case it runs inline on the handler thread. When the
     * request fails the error is only logged, and no onCrowdsQueryAllCompleted callback is sent.
     */
    private void dispatchQueryAllCrowds() {
        OLog.v(TAG, "QUERY_ALL_CROWDS_REQUEST");
        try {
            List<CrowdData> crowds = sendQueryAllCrowdsRequest();
            handleCrowdQueryAll(crowds);
        } catch (Exception e) {
            OLog.e(TAG, "dispatchQueryAllCrowds, Unable to query all crowds", e);
        }
    }

    /**
     * A failed query leaves crowdData null and reports the exception through onCrowdUpdated. A
     * successful one goes through handleCrowdQuery, which applies the snapshot. Either way the
     * XMPP layer is then asked to send pending content.
     */
    private void dispatchQueryCrowd(String crowdAddress) {
        OLog.v(TAG, "QUERY_CROWD_REQUEST");
        CrowdData crowdData = null;
        CrowdManagerException exception = null;
        try {
            crowdData = sendQueryCrowdRequest(crowdAddress);
        } catch (Exception e) {
            OLog.e(TAG, "dispatchQueryCrowd, Unable to query crowd [address=" + crowdAddress + "]", e);
            exception = new CrowdManagerException(e);
        }

        if (crowdData == null) {
            notifyCrowdUpdated(crowdAddress, exception);
        } else {
            handleCrowdQuery(crowdData, exception);
        }
        sendPendingContentRequest();
    }

    /**
     * Every request and server indication is handled here one at a time on the CrowdManagerThread.
     * The blocking network calls inside the dispatch methods therefore delay all later messages.
     * After any message, whatever its type, the contact whitelist is refreshed when company
     * communication is restricted.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Indications arrive as AsyncResult objects whose result is a CrowdUpdateMessageData;
            // the Throwable is passed through and wrapped later by the handle method.
            case JOINED_CROWD_INDICATION: {
                OLog.v(TAG, "JOINED_CROWD_INDICATION");
                AsyncResult result = (AsyncResult) msg.obj;
                Throwable exceptionFromResult = result.exception;
                CrowdUpdateMessageData crowdUpdateData = (CrowdUpdateMessageData) result.result;
                handleCrowdCreated(crowdUpdateData, exceptionFromResult);
            }
            break;

            case CROWD_DELETED_INDICATION: {
                OLog.v(TAG, "CROWD_DELETED_INDICATION");
                AsyncResult result = (AsyncResult) msg.obj;
                Throwable exceptionFromResult = result.exception;
                CrowdUpdateMessageData crowdData =
                        (CrowdUpdateMessageData) result.result;
                handleCrowdDeleted(crowdData, exceptionFromResult);
                // Runs after handleCrowdDeleted, so live locations are ended even when the crowd
                // was not found locally and the deletion itself was ignored. crowdData must be
                // non-null here.
                endLiveLocations(crowdData.getAddress());
            }
            break;

            case CROWD_UPDATED_INDICATION: {
                OLog.v(TAG, "CROWD_UPDATED_INDICATION");
                AsyncResult result = (AsyncResult) msg.obj;
                CrowdManagerException exception = null;
                // Unlike the other two indications, this one wraps the Throwable here, because
                // handleCrowdUpdated expects a CrowdManagerException or null.
                if (result.exception != null) {
                    exception = new CrowdManagerException(result.exception);
                }
                CrowdUpdateMessageData crowdData =
                        (CrowdUpdateMessageData) result.result;
                handleCrowdUpdated(crowdData, exception);
            }
            break;

            case CREATE_CROWD_REQUEST:
                OLog.v(TAG, "CREATE_CROWD_REQUEST");
                CrowdData crowdIncludeData = (CrowdData) msg.obj;
                dispatchCreateCrowd(crowdIncludeData);
                break;

            case REMOVE_ME_REQUEST:
                OLog.v(TAG, "REMOVE_ME_REQUEST");
                CrowdData crowd = (CrowdData) msg.obj;
                dispatchRemoveMe(crowd);
                break;                

            case DELETE_CROWD_REQUEST:
                OLog.v(TAG, "DELETE_CROWD_REQUEST");
                String crowdAddress = (String) msg.obj;
                dispatchDeleteCrowd(crowdAddress);
                break;

            case UPDATE_CROWD_REQUEST:
                OLog.v(TAG, "UPDATE_CROWD_REQUEST");
                CrowdUpdateMessageData crowdUpdateMessage = (CrowdUpdateMessageData) msg.obj;
                dispatchUpdateCrowd(crowdUpdateMessage);
                break;

            case QUERY_ALL_CROWDS_REQUEST:
                OLog.v(TAG, "QUERY_ALL_CROWDS_REQUEST");
                dispatchQueryAllCrowds();
                break;

            case QUERY_CROWD_REQUEST:
                OLog.v(TAG, "QUERY_CROWD_REQUEST");
                // Reuses the crowdAddress variable declared in the DELETE_CROWD_REQUEST case; Java
                // scopes a declaration in an unbraced case to the whole switch block.
                crowdAddress = (String) msg.obj;
                dispatchQueryCrowd(crowdAddress);

                break;
        }

        // Runs after every message, whatever its type, because crowd membership changes can change
        // who counts as reachable.
        if (MainApp.isCompanyCommunicationRestricted()) {
            ContactRepository contactRepository = new ContactRepository(MainApp.getInstance());
            contactRepository.updateWhitelisted();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("preference_crowd_management_server".equals(key)) {
            mCrowdManagementServer = sharedPreferences.getString("preference_crowd_management_server", getDefaultCrowdManagementServer());
            OLog.v(TAG, "onSharedPreferenceChanged,  " + "preference_crowd_management_server" + " = " + mCrowdManagementServer);
        }
    }

    /**
     * Looks up the XMPP command interface on each call instead of caching it.
     */
    private void sendPendingContentRequest() {
        XmppRil commandsInterface =
                (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch()).getDispatchCommandsInterface(
                        Dispatch.Technology.OMICRON);
        commandsInterface.sendPendingContentRequest();
    }

    /**
     * A non-default account override environment takes precedence over the preference, so server
     * address changes have no effect while an override is active.
     */
    public String getCrowdManagementServer() {
        return AccountOverrides.environment == AccountOverrides.Env.DEFAULT ? mCrowdManagementServer : AccountOverrides.environment.crowdServer;
    }

    private String getDefaultCrowdManagementServer() {
        return MainApp.getInstance().getResources().getString(R.string.default_crowd_management_server);
    }

    /**
     * Builds and posts the create request. The response's "rsp" object holds the code and message
     * in plain form, while "crowd-id" is Base64. The crowd id is read before decodeJsonResponse
     * rewrites the object, so the captured value is still encoded and is decoded separately below.
     */
    private String sendCreateCrowdRequest(String alias, Set<String> members, boolean newBroadcastFeature, boolean newExitRestrictedFeature, boolean isEnterprise)
            throws CrowdManagerException {
        String crowdAddress = null;

        // The creator counts toward the minimum: for example one other member plus the local user,
        // added by dispatchCreateCrowd, gives 2 and passes.
        if (members == null || members.size() < 2) {
            String info = "Number of members must be at least 2";
            Log.e(TAG, "createCrowd_, " + info);
            throw new CrowdManagerException(new IllegalArgumentException(info),
                    CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        Map<String, String> attributes = new HashMap<>();
        attributes.put(TAG_ALIAS, alias);

        StringBuilder memberCsl = new StringBuilder();
        Iterator<String> iterator = members.iterator();

        // The first member is appended without a leading comma; iterator.next() cannot fail here
        // because at least two members were checked above. For example {a,b,c} becomes "a,b,c", in
        // the HashSet's unspecified order.
        memberCsl.append(iterator.next());

        while (iterator.hasNext()) {
            memberCsl.append(",");
            memberCsl.append(iterator.next());
        }

        attributes.put(TAG_MEMBERS, memberCsl.toString());
        Long companyId = MainApp.getCompanyId();
        // Company keys are sent only for enterprise crowds when a company id is known; otherwise
        // the request leaves all three flags out. The values are inverted, so a broadcast crowd
        // sends allowNonAdminInteract "0".
        if (isEnterprise && companyId != null) {
            attributes.put(TAG_COMPANY_ID, companyId.toString());
            if (newExitRestrictedFeature) {
                attributes.put(TAG_IS_EXIT_NOT_RESTRICTED, FALSE_STRING);
            } else {
                attributes.put(TAG_IS_EXIT_NOT_RESTRICTED, TRUE_STRING);
            }

            if (newBroadcastFeature) {
                attributes.put(TAG_IS_NOT_BROADCAST, FALSE_STRING);
            } else {
                attributes.put(TAG_IS_NOT_BROADCAST, TRUE_STRING);
            }
        }

        CrowdRequest crowdReq = new CrowdRequest(getUsername(), CMD_CROWD_CREATE, attributes);
        byte[] payload = crowdReq.toJson();
        if (payload != null) {
            String json = post(CMD_CROWD_CREATE, payload);
            try {
                JSONObject jsonResponse = new JSONObject(json);

                JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
                String code = rsp.getString(TAG_CODE);
                String message = rsp.getString(TAG_MESSAGE);

                if (jsonResponse.has(TAG_CROWD_ID)) {
                    crowdAddress = jsonResponse.getString(TAG_CROWD_ID);
                }

                // Success needs both the "FF" code and a non-empty crowd id. The raw code string
                // becomes the exception, so a non-hex code maps to 254.
                if (!RSP_CODE_SUCCESS.equals(code.toUpperCase()) || TextUtils.isEmpty(crowdAddress)) {
                    OLog.e(TAG, "Request (" + CMD_CROWD_CREATE + ") failed: " + message);
                    throw new CrowdManagerException(code);
                }

                // Must run once, after the success check. A second call would Base64-decode the
                // already decoded values again.
                decodeJsonResponse(jsonResponse);
                // Decodes the copy captured before decodeJsonResponse ran, which is why the
                // address is decoded here and not read back from the rewritten object.
                crowdAddress = new String(Base64.decode(crowdAddress, Base64.DEFAULT));

                OLog.v(TAG, "Request (" + CMD_CROWD_CREATE + ") success: " + message);
            } catch (JSONException e) {
                OLog.e(TAG, "Unable to parse json response", e);
                throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
            }
        } else {
            // toJson returns null only after a JSONException while building the body.
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        return crowdAddress;
    }

    /**
     * Returns nothing on success. The emptiness check on crowdAddress tests the argument sent, not
     * a value from the response.
     */
    private void sendDeleteCrowdRequest(String crowdAddress) throws CrowdManagerException {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(TAG_CROWD_ID, crowdAddress);
        CrowdRequest crowdReq = new CrowdRequest(getUsername(), CMD_CROWD_DELETE, attributes);
        byte[] payload = crowdReq.toJson();
        if (payload != null) {
            String json = post(CMD_CROWD_DELETE, payload);

            try {
                JSONObject jsonResponse = new JSONObject(json);

                JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
                String code = rsp.getString(TAG_CODE);
                String message = rsp.getString(TAG_MESSAGE);

                if (!RSP_CODE_SUCCESS.equals(code.toUpperCase()) || TextUtils.isEmpty(crowdAddress)) {
                    OLog.e(TAG, "Request (" + CMD_CROWD_DELETE + ") failed: " + message);
                    throw new CrowdManagerException(code);
                }

                OLog.v(TAG, "Request (" + CMD_CROWD_DELETE + ") success: " + message);
            } catch (JSONException e) {
                OLog.e(TAG, "Unable to parse json response", e);
                throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
            }
        } else {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }
    }

    /**
     * Every update request carries crowd-id, alias, "add" and "remove". Missing values are sent as
     * empty strings so the keys are always present. Returns the crowd version the server reports
     * after the change. It never returns -1, because each failure path throws instead.
     */
    private int sendUpdateCrowdRequest(String crowdAddress, String alias,
                                       Set<String> membersToAddToCrowd,
                                       Set<String> membersToRemoveFromCrowd,
                                       boolean isEnterprise, boolean isBroadcast,
                                       boolean isExitRestricted, boolean isPttFeatureDisabled)
            throws CrowdManagerException {
        int version = -1;

        Map<String, String> attributes = new HashMap<>();
        attributes.put(TAG_CROWD_ID, crowdAddress);
        attributes.put(TAG_ALIAS, alias != null ? alias : "");

        if (membersToAddToCrowd != null && !membersToAddToCrowd.isEmpty()) {
            StringBuilder memberCsl = new StringBuilder();

            // Appends a comma after every member and then drops the last character, so {a,b} gives
            // "a,b," and then "a,b"; a single member {a} gives "a".
            for (String member : membersToAddToCrowd) {
                memberCsl.append(member).append(",");
            }
            attributes.put(TAG_MEMBERS_TO_ADD, memberCsl.substring(0, memberCsl.length() - 1));
        } else {
            attributes.put(TAG_MEMBERS_TO_ADD, "");
        }

        if (membersToRemoveFromCrowd != null && !membersToRemoveFromCrowd.isEmpty()) {
            StringBuilder memberCsl = new StringBuilder();
            for (String member : membersToRemoveFromCrowd) {
                memberCsl.append(member).append(",");
            }

            attributes.put(TAG_MEMBERS_TO_REMOVE, memberCsl.substring(0, memberCsl.length() - 1));
        } else {
            attributes.put(TAG_MEMBERS_TO_REMOVE, "");
        }

        Long companyId = MainApp.getCompanyId();
        if (isEnterprise && companyId != null) {
            attributes.put(TAG_COMPANY_ID, companyId.toString());

            // The broadcast and exit flags are inverted as on create: isBroadcast true sends "0"
            // and false sends "1".
            if (isBroadcast) {
                attributes.put(TAG_IS_NOT_BROADCAST, FALSE_STRING);
            } else {
                attributes.put(TAG_IS_NOT_BROADCAST, TRUE_STRING);
            }

            if (isExitRestricted) {
                attributes.put(TAG_IS_EXIT_NOT_RESTRICTED, FALSE_STRING);
            } else {
                attributes.put(TAG_IS_EXIT_NOT_RESTRICTED, TRUE_STRING);
            }

            // Not inverted, unlike the two flags above: a disabled PTT feature sends "1".
            if (isPttFeatureDisabled) {
                attributes.put(TAG_IS_PTT_FEATURE_DISABLED, TRUE_STRING);
            } else {
                attributes.put(TAG_IS_PTT_FEATURE_DISABLED, FALSE_STRING);
            }
        }

        CrowdRequest cr = new CrowdRequest(getUsername(), CMD_CROWD_UPDATE, attributes);
        byte[] payload = cr.toJson();
        if (payload != null) {
            String json = post(CMD_CROWD_UPDATE, payload);
            try {
                JSONObject jsonResponse = new JSONObject(json);

                JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
                String code = rsp.getString(TAG_CODE);
                String message = rsp.getString(TAG_MESSAGE);

                if (!RSP_CODE_SUCCESS.equals(code.toUpperCase()) || TextUtils.isEmpty(crowdAddress)) {
                    OLog.e(TAG, "Request (" + CMD_CROWD_UPDATE + ") failed: " + message);
                    throw new CrowdManagerException(code);
                }

                // Every non-rsp value, including "version", is Base64 until this call, so it must
                // precede the version lookup.
                decodeJsonResponse(jsonResponse);

                OLog.v(TAG, "Request (" + CMD_CROWD_UPDATE + ") success: " + message);

                // After decoding, the version is always a string, so it is parsed here. A missing
                // key raises JSONException, and text such as "x" raises NumberFormatException;
                // both become CANNOT_PARSE_JSON_RESPONSE.
                String crowdVersion = jsonResponse.getString(TAG_CROWD_VERSION);
                try {
                    version = Integer.parseInt(crowdVersion);
                } catch (NumberFormatException e) {
                    OLog.e(TAG, "Unknown crowd version " + crowdVersion);
                    throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
                }
            } catch (JSONException e) {
                OLog.e(TAG, "Unable to parse json response", e);
                throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
            }
        } else {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        return version;
    }

    /**
     * Sends only the "from" field. When the response has no "crowds" key, the returned list is
     * empty, and handleCrowdQueryAll then treats every locally active crowd as gone.
     */
    private List<CrowdData> sendQueryAllCrowdsRequest() throws CrowdManagerException {
        List<CrowdData> crowds = new ArrayList<>();
        CrowdRequest cr = new CrowdRequest(getUsername(), CMD_QUERY_ALL_CROWDS);
        byte[] payload = cr.toJson();
        if (payload != null) {
            String json = post(CMD_QUERY_ALL_CROWDS, payload);
            OLog.d(TAG, "CrowdResponse: " + json);
            try {
                JSONObject jsonResponse = new JSONObject(json);

                JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
                String code = rsp.getString(TAG_CODE);
                String message = rsp.getString(TAG_MESSAGE);

                if (!RSP_CODE_SUCCESS.equals(code.toUpperCase())) {
                    OLog.e(TAG, "Request (" + CMD_QUERY_ALL_CROWDS + ") failed: " + message);
                    throw new CrowdManagerException(code);
                }

                if (jsonResponse.has(TAG_CROWDS)) {
                    JSONArray jsonCrowds = jsonResponse.getJSONArray(TAG_CROWDS);
                    for (int i = 0; i < jsonCrowds.length(); i++) {
                        JSONObject jsonCrowd = jsonCrowds.getJSONObject(i);
                        // Each crowd entry is decoded on its own; the outer response object is not
                        // passed to decodeJsonResponse here.
                        decodeJsonResponse(jsonCrowd);
                        String stringVersion = jsonCrowd.getString(TAG_CROWD_VERSION);
                        try {
                            // getCrowdData parses the version with Integer.parseInt, so a bad
                            // version shows up here as NumberFormatException, while a missing
                            // required key escapes as JSONException to the outer catch.
                            crowds.add(getCrowdData(jsonCrowd, stringVersion));
                        } catch (NumberFormatException e) {
                            OLog.e(TAG, "Unknown crowd version " + stringVersion, e);
                            throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
                        }
                    }
                }

                OLog.v(TAG, "Request (" + CMD_QUERY_ALL_CROWDS + ") success: " + message);
            } catch (JSONException e) {
                OLog.e(TAG, "Unable to parse json response", e);
                throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
            }
        } else {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        return crowds;
    }

    /**
     * Expects an object that decodeJsonResponse has already processed. The crowd id, alias,
     * members, owner and version are required, and a missing one throws JSONException. The member
     * list is split from a comma-separated string, and both owner and members are normalized by
     * XmppRil before use. A crowd counts as enterprise when a companyId key is present, whatever
     * its value.
     */
    private CrowdData getCrowdData(JSONObject jsonCrowd, String stringVersion) throws JSONException {
        String crowdAddress = jsonCrowd.getString(TAG_CROWD_ID);
        String alias = jsonCrowd.getString(TAG_ALIAS);
        List<String> members = StringUtils.cslToList(jsonCrowd.getString(TAG_MEMBERS));
        String crowdOwner = jsonCrowd.getString(TAG_OWNER);
        int version = Integer.parseInt(stringVersion);
        crowdOwner = XmppRil.normalizeAddress(crowdOwner);
        XmppRil.normalizeParticipantAddresses(members);
        boolean isEnterprise = false;
        boolean isBroadcast = false;
        boolean isExitRestricted = false;
        boolean isPttFeatureDisabled = false;
        try {
            isEnterprise = jsonCrowd.has(TAG_COMPANY_ID);
        } catch (Exception e) {
            OLog.e(TAG, e.toString());
        }
        // Each flag falls back to false when its key is missing, since getString then throws and
        // the catch only logs. Reading inverts as writing does: allowNonAdminInteract "0" means
        // broadcast, "1" means not.
        if (isEnterprise) {
            try {
                isBroadcast = jsonCrowd.getString(TAG_IS_NOT_BROADCAST).equals(FALSE_STRING);
            } catch (Exception e) {
                OLog.e(TAG, e.toString());
            }

            try {
                isExitRestricted = jsonCrowd.getString(TAG_IS_EXIT_NOT_RESTRICTED).equals(FALSE_STRING);
            } catch (Exception e) {
                OLog.e(TAG, e.toString());
            }

            try {
                isPttFeatureDisabled = jsonCrowd.getString(TAG_IS_PTT_FEATURE_DISABLED).equals(TRUE_STRING);
            } catch (Exception e) {
                OLog.e(TAG, e.toString());
            }
        }

        CrowdData newCrowdData = new CrowdData();
        newCrowdData.setAddress(crowdAddress);
        newCrowdData.setAlias(alias);
        newCrowdData.setMembers(members);
        newCrowdData.setOwnerAddress(crowdOwner);
        newCrowdData.setVersion(version);
        newCrowdData.setBroadcast(isBroadcast);
        newCrowdData.setExitRestricted(isExitRestricted);
        newCrowdData.setEnterprise(isEnterprise);
        newCrowdData.setPttFeatureDisabled(isPttFeatureDisabled);

        return newCrowdData;
    }

    /**
     * Fetches one crowd's full snapshot. The result is never null: every failure path throws, and
     * recoveryQueryCrowd is what turns failure into null.
     */
    private CrowdData sendQueryCrowdRequest(String crowdAddress) throws CrowdManagerException {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(TAG_CROWD_ID, crowdAddress);
        CrowdRequest crowdReq = new CrowdRequest(getUsername(), CMD_QUERY_CROWD, attributes);
        byte[] payload = crowdReq.toJson();
        CrowdData crowdData;
        if (payload != null) {
            String json = post(CMD_QUERY_CROWD, payload);

            try {
                JSONObject jsonResponse = new JSONObject(json);

                JSONObject rsp = jsonResponse.getJSONObject(TAG_RSP);
                String code = rsp.getString(TAG_CODE);
                String message = rsp.getString(TAG_MESSAGE);

                if (!RSP_CODE_SUCCESS.equals(code.toUpperCase())) {
                    OLog.e(TAG, "Request (" + CMD_QUERY_CROWD + ") failed: " + message);
                    throw new CrowdManagerException(code);
                }

                decodeJsonResponse(jsonResponse);
                OLog.v(TAG, "Request (" + CMD_QUERY_CROWD + ") success: " + message);
                // The single-crowd response carries the crowd fields at the top level beside rsp,
                // which is why the whole response object is decoded and passed to getCrowdData.
                String stringVersion = jsonResponse.getString(TAG_CROWD_VERSION);
                try {
                    crowdData = getCrowdData(jsonResponse, stringVersion);
                } catch (NumberFormatException e) {
                    OLog.e(TAG, "Unknown crowd version " + stringVersion, e);
                    throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
                }
            } catch (JSONException e) {
                OLog.e(TAG, "Unable to parse json response", e);
                throw new CrowdManagerException(CrowdManagerException.CANNOT_PARSE_JSON_RESPONSE);
            }
        } else {
            throw new CrowdManagerException(CrowdManagerException.CANNOT_CREATE_JSON_REQUEST);
        }

        return crowdData;
    }

    /**
     * Posts with authorization to the server address plus "/" and the command. At most three
     * attempts are made. Only IOException is retried; any other exception from the HTTPS helper
     * propagates at once. The body is turned into a String with the platform default charset.
     */
    private String post(String command, byte[] payload) throws CrowdManagerException {
        URL url;
        String postUrl = getCrowdManagementServer() + "/" + command;
        byte[] response = null;
        int retries = 0;

        // The labeled block lets a success and an exhausted retry count both leave the endless
        // do-while through the same check below.
        label:
        {
            do {
                if (retries >= 3) {
                    break label;
                }

                try {
                    url = new URL(postUrl);
                    response = HttpsUtils.sendPayloadWithAuthorization(
                            url,
                            payload,
                            "application/json",
                            false).getBody();
                    break label;
                } catch (IOException e) {
                    OLog.e(TAG, "IOException: " + e.getMessage());
                }

                try {
                    // The delay also follows the third failure before the loop notices retries
                    // reached 3. An interrupt is only logged, so the retry loop continues.
                    Thread.sleep(DELAY_BETWEEN_EACH_POST_RETRY);
                } catch (InterruptedException e) {
                    OLog.w(TAG, e.getMessage());
                }

                retries++;
            } while (true);
        }

        // After three failures retries is exactly 3 and response is still null. A successful call
        // that returns a null body also ends here; both cases report IO_EXCEPTION.
        if (retries == 3 || response == null) {
            throw new CrowdManagerException(CrowdManagerException.IO_EXCEPTION);
        }

        return new String(response);
    }

    /**
     * Rewrites the object in place, replacing every top-level value except "rsp" with its
     * Base64-decoded text. Non-string values go through toString first, and every decoded value
     * becomes a String. Only existing keys are overwritten, so no key is added while iterating. It
     * must run exactly once per object.
     */
    private void decodeJsonResponse(JSONObject crowd) throws JSONException {
        Iterator<String> iterator = crowd.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();

            // Don't base64 decode rsp code and message
            if (!TAG_RSP.equals(key)) {
                crowd.put(key, new String(Base64.decode(crowd.get(key).toString().getBytes(), Base64.DEFAULT)));
            }
        }
    }

    /**
     * The XMPP JID node is both the "from" field of every request and the member added to new
     * crowds. A null or empty node throws ACCOUNT_NOT_READY before any network traffic.
     */
    private String getUsername() throws CrowdManagerException {
        String username = XmppAccount.getJidNode();

        if (TextUtils.isEmpty(username)) {
            OLog.e(TAG, "Xmpp username not available");
            throw new CrowdManagerException(CrowdManagerException.ACCOUNT_NOT_READY);
        }

        return username;
    }

    /**
     * Adding the same listener twice has no effect, because the backing map keys by the listener
     * object.
     */
    public void addCrowdManagerListener(CrowdManagerListener listener) {
        mCrowdManagerListeners.add(listener);
    }

    public void removeCrowdManagerListener(CrowdManagerListener listener) {
        mCrowdManagerListeners.remove(listener);
    }

    /**
     * All notify methods iterate the weak set directly, so a listener must not add or remove
     * listeners from inside its callback.
     */
    public void notifyCrowdCreated(String crowdAddress, CrowdManagerException exception) {
        for (CrowdManagerListener listener : mCrowdManagerListeners) {
            listener.onCrowdCreated(crowdAddress, exception);
        }
    }

    /**
     * Reached through handleCreateCrowdResult with a null address when the create request failed,
     * since the address is only set on success.
     */
    public void notifyCreateCrowdResult(String crowdAddress, CrowdManagerException exception) {
        for (CrowdManagerListener listener : mCrowdManagerListeners) {
            listener.onCreateCrowdResultReceived(crowdAddress, exception);
        }
    }

    public void notifyCrowdDeleted(String crowdAddress, CrowdManagerException exception) {
        for (CrowdManagerListener listener : mCrowdManagerListeners) {
            listener.onCrowdDeleted(crowdAddress, exception);
        }
    }

    public void notifyDeleteCrowdResult(String crowdAddress, CrowdManagerException exception) {
        for (CrowdManagerListener listener : mCrowdManagerListeners) {
            listener.onDeleteCrowdResultReceived(crowdAddress, exception);
        }
    }

    /**
     * The shared outcome channel for updates, single queries, and indications that a crowd was
     * deleted. A null exception means the local database was updated.
     */
    public void notifyCrowdUpdated(String crowdAddress, CrowdManagerException exception) {
        for (CrowdManagerListener listener : mCrowdManagerListeners) {
            listener.onCrowdUpdated(crowdAddress, exception);
        }
    }


    /**
     * Reached through handleCrowdQueryAll once a successful full query has been applied, with the
     * first local failure, if any, attached.
     */
    public void notifyCrowdsQueryAll(CrowdManagerException exception) {
        for (CrowdManagerListener listener : mCrowdManagerListeners) {
            listener.onCrowdsQueryAllCompleted(exception);
        }
    }

    /**
     * Lazily created and reused by the handler-thread methods and the analytics threads started by
     * updateCrowd and dispatchDeleteCrowd.
     */
    private CrowdDAO getCrowdDAO() {
        if (mCrowdDAO == null) {
            mCrowdDAO = new CrowdDAO();
        }

        return mCrowdDAO;
    }

    /**
     * Writes the new crowd locally only when the server call succeeded, passing isFromPortal as
     * false because the local user created it. A database failure turns success into a reported
     * error, so listeners always receive one result per create request.
     */
    private void handleCreateCrowdResult(CrowdData crowdData, CrowdManagerException exception) {
        if (exception == null) {
            try {
                addCrowd(crowdData, false);
            } catch (CrowdOperationException e) {
                exception = new CrowdManagerException(e);
            }
        }

        notifyCreateCrowdResult(crowdData.getAddress(), exception);
    }


    /**
     * Rejects stale or duplicate versions without notifying anyone. For example, with local
     * version 5, incoming 6 applies the delta, 7 triggers the resync, and 5 or 4 do nothing. A
     * crowd missing locally reads as -1, so incoming version 3 gives 3 - (-1) = 4 and also
     * resyncs.
     */
    private void handleCrowdUpdated(CrowdUpdateMessageData crowdData, CrowdManagerException throwable) {
        if (throwable != null) {
            notifyCrowdUpdated(crowdData.getAddress(), throwable);
            return;
        }

        CrowdDAO crowdDAO = getCrowdDAO();
        int myCrowdVersion = crowdDAO.getCrowdVersion(getContext(), crowdData.getAddress());

        // A version more than one ahead of the local copy (updates were missed) triggers a full
        // resync instead of applying the delta. This path does not send notifyCrowdUpdated;
        // listeners hear about it through onCrowdsQueryAllCompleted. The next version applies the
        // delta.
        if (((crowdData.getVersion() - myCrowdVersion) > 1)) {
            dispatchQueryAllCrowds();
        } else if (crowdData.getVersion() > myCrowdVersion) {
            CrowdManagerException exception = null;
            try {
                // Any failure, including a missing local crowd, is caught and reported through
                // onCrowdUpdated rather than escaping the handler.
                updateCrowdFromUpdateMessage(crowdData);
            } catch (Exception e) {
                exception = new CrowdManagerException(e);
            }

            notifyCrowdUpdated(crowdData.getAddress(), exception);
        }
    }

    /**
     * Applies a server-pushed join. After the crowd is stored, the XMPP layer is asked for pending
     * content, which only happens when addCrowd succeeded because the request sits inside the try.
     * Listeners hear about every join indication through onCrowdCreated, with or without an
     * exception.
     */
    private void handleCrowdCreated(CrowdUpdateMessageData crowdUpdateData, Throwable throwable) {
        CrowdManagerException exception = (throwable != null) ? new CrowdManagerException(throwable) : null;
        if (exception == null) {
            try {
                addCrowd(crowdUpdateData, crowdUpdateData.isFromPortal());
                sendPendingContentRequest();
            } catch (Exception e) {
                exception = new CrowdManagerException(e);
            }
        }

        notifyCrowdCreated(crowdUpdateData.getAddress(), exception);
    }

    /**
     * Only crowds already in the local database are disabled and recorded as CrowdCallDeleted. An
     * unknown address is logged and produces no callback. Listeners learn of a successful deletion
     * through onCrowdUpdated, not onCrowdDeleted.
     */
    private void handleCrowdDeleted(CrowdUpdateMessageData crowdData, Throwable throwable) {
        String crowdAddress = crowdData.getAddress();
        CrowdManagerException exception;
        if (throwable == null) {
            CrowdDAO crowdDAO = getCrowdDAO();
            if (crowdDAO.getCrowdId(getContext(), crowdAddress) != -1) {
                exception = null;
                try {
                    disableCrowd(crowdAddress, EventControlSubtype.CrowdCallDeleted, crowdData.isFromPortal());
                } catch (Exception e) {
                    exception = new CrowdManagerException(e);
                }

                notifyCrowdUpdated(crowdAddress, exception);
            } else {
                OLog.w(TAG,
                        "Ignoring DISPATCH_CROWD_DELETED because the group was not found in local db");
            }
        } else {
            notifyCrowdUpdated(crowdAddress, new CrowdManagerException(throwable));
        }
    }

    /**
     * Shared by delete and leave, with reason selecting how disableCrowd changes the local row. A
     * crowd missing locally counts as success with no exception. When disableCrowd returns false
     * or throws, listeners get a message-only exception whose text is not hex, so its code is 254.
     */
    private void handleDeleteCrowdResult(String crowdAddress, Throwable throwable, EventControlSubtype reason) {
        CrowdManagerException exception;
        if (throwable == null) {
            CrowdDAO crowdDAO = getCrowdDAO();
            int crowdVersion = crowdDAO.getCrowdVersion(getContext(), crowdAddress);
            exception = null;
            if (crowdVersion != -1) {
                boolean result = false;
                try {
                    result = disableCrowd(crowdAddress, reason, false);
                } catch (Exception e) {
                    exception = new CrowdManagerException(e);
                }

                // Also runs after a thrown exception, because result then stays false, so the
                // wrapped exception from the catch is replaced by the generic one.
                if (!result) {
                    exception = new CrowdManagerException("Unable to deactivate crowd");
                }
            } else {
                OLog.w(TAG,
                        "Ignoring DISPATCH_DELETE_CROWD_RESULT because the group was not found in local db");
            }
        } else {
            // After a failed server request a full query runs inline to bring local state back in
            // line with the server before the failure is reported.
            dispatchQueryAllCrowds();
            exception = new CrowdManagerException("Unable to deactivate crowd: "
                    + throwable.getMessage());
        }

        notifyDeleteCrowdResult(crowdAddress, exception);
    }

    private void handleCrowdQuery(CrowdData newCrowdData, Throwable exception) {
        // A failed query leaves crowdData null; dispatchQueryCrowd reports that case to listeners
        // itself, so it does not reach this point.
        if (newCrowdData == null) {
            throw new IllegalArgumentException("Parameter crowdData is null");
        }

        // dispatchQueryCrowd always passes a null exception here, so in that path the snapshot is
        // always applied through updateCrowdFromQuery with isFromPortal false.
        CrowdManagerException ex = null;
        if (exception != null) {
            ex = new CrowdManagerException(exception);
        } else {
            try {
                updateCrowdFromQuery(newCrowdData, false);
            } catch (Exception e) {
                ex = new CrowdManagerException(e);
            }
        }

        notifyCrowdUpdated(newCrowdData.getAddress(), ex);
    }

    /**
     * Makes the local set of active crowds match the server list. For example, local active
     * {A,B,C} and server {B,D} disable A and C as CrowdCallDeleted, update B and create D. Crowds
     * in the server list are created with no control event and marked as from the portal. The two
     * phases have separate try blocks, so a failure while disabling does not stop the updates.
     */
    private void handleCrowdQueryAll(List<CrowdData> newCrowds) {
        String columns[] = new String[1];
        columns[0] = "address";

        List<String> localCommunitiesAddress = new ArrayList<>();

        CrowdDAO crowdDAO = getCrowdDAO();

        // Only active rows are read, so crowds already inactive locally are never disabled again
        // here.
        Cursor cursor = crowdDAO.getCrowdsCursor(getContext(),
                "is_active = 1", null, columns, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    localCommunitiesAddress.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        // exclude all existing crowds
        CrowdManagerException exception = null;
        // Resolves to this same singleton, since getInstance returns the one instance already
        // created.
        final CrowdManager crowdManager = CrowdManager.getInstance();
        try {
            for (CrowdData newCrowd : newCrowds) {
                localCommunitiesAddress.remove(newCrowd.getAddress());
            }
            for (String address : localCommunitiesAddress) {
                crowdManager.disableCrowd(address, EventControlSubtype.CrowdCallDeleted, true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on removing crowds market to remotion.", e);
            exception = new CrowdManagerException(e);
        }

        try {
            // One try covers the whole loop, so the first crowd that fails stops processing of the
            // remaining ones, and that failure is the one reported.
            for (CrowdData newCrowd : newCrowds) {
                long crowdPrimaryKey = getCrowdDAO().getCrowdId(getContext(), newCrowd.getAddress());
                CrowdData newCrowd1;
                // Entries without members are fetched again one by one; recoveryQueryCrowd returns
                // null if that query fails.
                if (newCrowd.getMembers() == null || newCrowd.getMembers().isEmpty()) {
                    newCrowd1 = recoveryQueryCrowd(newCrowd.getAddress());
                } else {
                    newCrowd1 = newCrowd;
                }
                if (crowdPrimaryKey == -1) {
                    createNewCrowd(newCrowd1, false, true);
                } else {
                    updateCrowdFromQuery(newCrowd1, true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception on updating crowds.", e);
            exception = new CrowdManagerException(e);
        }

        crowdManager.notifyCrowdsQueryAll(exception);
    }

    /**
     * Fills in missing members with a single-crowd query first. It then creates the row, with a
     * control event, or reactivates an existing one. The reactivation only reaches the database
     * when the versions differ, because updateCrowdFromQuery returns early on an equal version.
     */
    private void addCrowd(CrowdData newCrowd, boolean isFromPortal) throws CrowdOperationException {
        String crowdAddress = newCrowd.getAddress();

        if (newCrowd.getMembers() == null || newCrowd.getMembers().isEmpty()) {
            newCrowd = recoveryQueryCrowd(crowdAddress);
        }

        long crowdId = getCrowdDAO().getCrowdId(getContext(), crowdAddress);

        if (crowdId == -1) {
            createNewCrowd(newCrowd, true, isFromPortal);
        } else {
            newCrowd.setActive(true);
            updateCrowdFromQuery(newCrowd, isFromPortal);
        }
    }

    /**
     * Turns any query failure into a logged null result, so callers must handle a null crowd.
     */
    private CrowdData recoveryQueryCrowd(String crowdAddressCrowd) {
        CrowdData crowdData = null;
        try {
            crowdData = sendQueryCrowdRequest(crowdAddressCrowd);
        } catch (Exception e) {
            OLog.e(TAG, "dispatchQueryCrowd, Unable to query crowd [address="
                    + crowdAddressCrowd + "]", e);
        }
        return crowdData;
    }

    /**
     * Returns false, changing no preferences, when the crowd is not stored locally. Both handled
     * reasons mark the row inactive and raise its version by one, for example 4 to 5, so a later
     * update carrying version 5 is ignored by handleCrowdUpdated. Any other reason changes nothing
     * in the database but still clears the PTT preferences and returns false.
     */
    private boolean disableCrowd(String crowdAddress, EventControlSubtype reason, boolean isFromPortal) throws CrowdOperationException {
        CrowdDAO crowdDAO = getCrowdDAO();
        Context context = getContext();
        Crowd crowd = crowdDAO.getCrowd(context, crowdAddress, true);

        boolean isModified = false;
        if (crowd == null) {
            Log.w(TAG, "deleteCrowd, crowd no longer exists [ address = " + crowdAddress + "]");
        } else {
            switch (reason) {
                // We left crowd
                case CrowdCallLeft:
                    List<String> list = new ArrayList<>();

                    // Removes the local dispatch id from the stored members, so after leaving, the
                    // local user is no longer listed in the crowd.
                    list.add(MainApp.getInstance().ipDispatch.getDispatchId());
                    crowd.setActive(false);
                    crowd.setVersion(crowd.getVersion() + 1);

                    isModified = crowdDAO.updateCrowd(
                            context,
                            crowd,
                            null,
                            new HashSet<>(list));

                    // Records a Left event with the local user as originator and nonUserAction
                    // false, so it never refreshes the event notification.
                    addCrowdControlEvent(crowd,
                            MainApp.getInstance().getIpDispatch().getDispatchId());
                    break;
                case CrowdCallDeleted:
                    crowd.setActive(false);
                    crowd.setVersion(crowd.getVersion() + 1);

                    isModified = crowdDAO.updateCrowd(
                            context,
                            crowd,
                            null,
                            null);

                    String ownerAddress = crowd.getOwnerAddress();
                    // A deletion not made by the owner counts as a non-user action, which lets
                    // addCrowdControlEvent refresh the notification when the conversation is not
                    // on screen. Zero timestamps make the event time the current local time.
                    boolean isNotOwner = !MainApp.getInstance().ipDispatch.getDispatchId().equals(ownerAddress);
                    addCrowdControlEvent(
                            crowd,
                            EventControlSubtype.CrowdCallDeleted,
                            null,
                            null,
                            isNotOwner,
                            0,
                            0,
                            isFromPortal
                            );

                    break;
                default:
                    break;
            }
            // Runs for every stored crowd whatever the reason, so PTT shortcuts never keep
            // pointing at an inactive crowd.
            updateSecondaryPTTAddress(crowdAddress);
            updateOneTouchPreference(crowdAddress);
        }
        return isModified;
    }

    /**
     * Stores a new row with the given members and, when asked, one control event. Version 1 means
     * a newly created crowd and records CrowdCallJoined, counted as a non-user action when someone
     * else owns it. Any later version, for example 3, means the local user was added to an
     * existing crowd. That records CrowdCallUserAdded naming the local address, always as a
     * non-user action.
     */
    private void createNewCrowd(CrowdData newCrowdData, boolean addControlEvent, boolean isFromPortal) throws CrowdOperationException {
        Crowd newCrowd = new Crowd();

        newCrowd.setActive(newCrowdData.isActive());
        newCrowd.setAlias(newCrowdData.getAlias());
        newCrowd.setAddress(newCrowdData.getAddress());
        newCrowd.setOwnerAddress(newCrowdData.getOwnerAddress());
        newCrowd.setVersion(newCrowdData.getVersion());
        newCrowd.setBroadcast(newCrowdData.isBroadcast());
        newCrowd.setExitRestricted(newCrowdData.isExitRestricted());
        newCrowd.setEnterprise(newCrowdData.isEnterprise());
        newCrowd.setPttFeatureDisabled(newCrowdData.isPttFeatureDisabled());

        getCrowdDAO().addCrowd(getContext(), newCrowd, new HashSet<>(newCrowdData.getMembers()));
        if (addControlEvent) {
            String myAddress = MainApp.getInstance().getIpDispatch().getDispatchId();
            EventControlSubtype subType;
            boolean nonUserAction = false;
            String extra = null;

            if (newCrowd.getVersion() == 1) {
                subType = EventControlSubtype.CrowdCallJoined;
                nonUserAction = !newCrowd.getOwnerAddress().equals(myAddress);
            } else {
                subType = EventControlSubtype.CrowdCallUserAdded;
                nonUserAction = true;
                extra = myAddress;
            }

            addCrowdControlEvent(
                    newCrowd,
                    subType,
                    extra,
                    null,
                    nonUserAction,
                    newCrowdData.getServerCurrentDate(),
                    newCrowdData.getServerReceivingDate(),
                    isFromPortal
            );
        }
    }

    /**
     * Applies a delta update to the stored crowd, which must exist: a null crowd throws here, and
     * handleCrowdUpdated reports it. The message's lists are trimmed in place. For example,
     * current {a,b,c}, add [c,d] and remove [b,x] become add [d] and remove [b]. A matching
     * in-progress marker is consumed, so only the first update for that crowd counts as local.
     */
    private void updateCrowdFromUpdateMessage(CrowdUpdateMessageData newCrowdData) throws CrowdOperationException {
        String crowdAddress = newCrowdData.getAddress();

        CrowdDAO crowdDAO = getCrowdDAO();
        Crowd crowd = crowdDAO.getCrowd(getContext(), crowdAddress, true);

        Set<String> currentMembers = makeAddressListFromCrowdMembers(crowd.getCrowdMembers());
        List<String> addedMembers = newCrowdData.getMembersToAdd();
        List<String> removedMembers = newCrowdData.getMembersToRemove();
        removedMembers.retainAll(currentMembers);
        addedMembers.removeAll(currentMembers);

        boolean isLocalUpdate = mUserUpdatingCrowdAddress != null && mUserUpdatingCrowdAddress.equals(crowdAddress);
        if (isLocalUpdate) {
            mUserUpdatingCrowdAddress = null;
        }

        updateCrowd(
                crowd,
                newCrowdData.getAlias(),
                newCrowdData.getOwnerAddress(),
                newCrowdData.isActive(),
                newCrowdData.getVersion(),
                addedMembers,
                removedMembers,
                isLocalUpdate,
                newCrowdData.getServerCurrentDate(),
                newCrowdData.getServerReceivingDate(),
                newCrowdData.isBroadcast(),
                newCrowdData.isExitRestricted(),
                newCrowdData.isFromPortal(),
                newCrowdData.isPttFeatureDisabled()
        );
    }

    /**
     * Diffs a full snapshot against the stored members. For example, current {a,b,c} and new
     * [b,c,d] give added [d] and removed [a]. It returns without changes when the crowd is unknown
     * or the version is equal. Any other version, older or newer, is applied. The in-progress
     * marker is read but left in place.
     */
    private void updateCrowdFromQuery(CrowdData newCrowdData, boolean isFromPortal) throws CrowdOperationException {
        CrowdDAO crowdDAO = getCrowdDAO();

        String crowdAddress = newCrowdData.getAddress();
        Crowd crowd = crowdDAO.getCrowd(getContext(), crowdAddress, true);

        if (crowd == null || crowd.getVersion() == newCrowdData.getVersion()) {
            return;
        }

        Set<String> currentMembers = makeAddressListFromCrowdMembers(crowd.getCrowdMembers());
        List<String> newMembers = newCrowdData.getMembers();
        List<String> addedMembers = new ArrayList<>(newMembers);
        List<String> removedMembers;
        addedMembers.removeAll(currentMembers);
        removedMembers = new ArrayList<>(currentMembers);
        removedMembers.removeAll(newMembers);

        boolean triggeredByLocalUser = (mUserUpdatingCrowdAddress != null && mUserUpdatingCrowdAddress.equals(crowdAddress));

        updateCrowd(
                crowd,
                newCrowdData.getAlias(),
                newCrowdData.getOwnerAddress(),
                newCrowdData.isActive(),
                newCrowdData.getVersion(),
                addedMembers,
                removedMembers,
                triggeredByLocalUser,
                newCrowdData.getServerCurrentDate(),
                newCrowdData.getServerReceivingDate(),
                newCrowdData.isBroadcast(),
                newCrowdData.isExitRestricted(),
                isFromPortal,
                newCrowdData.isPttFeatureDisabled()
        );
    }

    /**
     * Records control events first and writes the row last, so the events refer to the crowd's
     * address before the database changes. Active state follows the local user's membership: added
     * means active, removed means inactive with PTT preferences cleared and live locations ended,
     * and otherwise the given value. The broadcast, exit and owner values replace stored ones only
     * when non-null, while the PTT-disabled flag is always overwritten.
     */
    private void updateCrowd(Crowd crowd, String alias, String crowdOwnerAddress, boolean active,
                             int newVersion, List<String> addedMembers,
                             List<String> removedMembers,
                             boolean triggeredByLocalUser,
                             long serverCurrentDate, long serverReceivingDate,
                             Boolean isBroadcast, Boolean isExitRestricted, boolean isFromPortal, boolean isPttFeatureDisabled)
            throws CrowdOperationException {
        String myAddress = MainApp.getInstance().ipDispatch.getDispatchId();

        if (addedMembers.remove(myAddress)) {
            addedMembers.add(0, myAddress); // so that added member events appear immediately below the
            // crowd join event
        }
        for (String addedMember : addedMembers) {
            // Only the event for the local user's own addition counts as a non-user action, so
            // only that one can refresh the notification.
            boolean nonUserAction = addedMember.equals(myAddress);
            addCrowdControlEvent(crowd, EventControlSubtype.CrowdCallUserAdded, addedMember, null,
                    nonUserAction, serverCurrentDate, serverReceivingDate, isFromPortal);
        }

        String oldAlias = crowd.getAlias();
        // An empty alias means "unchanged". A rename made by someone other than the owner is not
        // flagged; nonUserAction is true only when the local user does not own the crowd.
        if (!TextUtils.isEmpty(alias) && !oldAlias.equals(alias)) {
            crowd.setAlias(alias);
            boolean nonUserAction = !crowd.getOwnerAddress().equals(myAddress);
            addCrowdControlEvent(crowd, EventControlSubtype.CrowdCallAliasChanged, null, alias,
                    nonUserAction, serverCurrentDate, serverReceivingDate, isFromPortal);
        }

        // Checked before any reordering of removedMembers; if the local user appears in both
        // lists, the addition wins and the crowd stays active.
        if (addedMembers.contains(myAddress)) {
            crowd.setActive(true);
        } else if (removedMembers.contains(myAddress)) {
            crowd.setActive(false);

            String crowdAddress = crowd.getAddress();
            updateSecondaryPTTAddress(crowdAddress);
            updateOneTouchPreference(crowdAddress);
            endLiveLocations(crowdAddress);
        } else {
            crowd.setActive(active);
        }

        crowd.setVersion(newVersion);

        if (removedMembers.remove(myAddress)) {
            removedMembers.add(myAddress); // so that removed member events appear immediately below
        }
        // the crowd left event

        boolean isMyselfCrowdOwner = myAddress.equals(crowd.getOwnerAddress());
        for (String removedMember : removedMembers) {
            boolean removedItself = removedMember.equals(myAddress);
            EventControlSubtype subType = removedItself ?
                    triggeredByLocalUser && !isMyselfCrowdOwner ? EventControlSubtype.CrowdCallLeft :
                            EventControlSubtype.CrowdCallUserRemoved :
                    triggeredByLocalUser && isMyselfCrowdOwner ? EventControlSubtype.CrowdCallUserRemoved :
                            EventControlSubtype.CrowdCallLeft;

            addCrowdControlEvent(crowd, subType, removedMember, null,
                    removedItself, serverCurrentDate, serverReceivingDate, isFromPortal);
        }

        if (isBroadcast != null) {
            crowd.setBroadcast(isBroadcast);
        }

        if (isExitRestricted != null) {
            crowd.setExitRestricted(isExitRestricted);
        }

        if (crowdOwnerAddress != null) {
            crowd.setOwnerAddress(crowdOwnerAddress);
        }

        crowd.setPttFeatureDisabled(isPttFeatureDisabled);

        // Sets are built from the lists after the reordering above; order no longer matters here,
        // only membership.
        getCrowdDAO().updateCrowd(getContext(), crowd, new HashSet<>(addedMembers),
                new HashSet<>(removedMembers)
        );
    }

    /**
     * Writes one control event into the crowd's conversation unless the crowd's version is -1. The
     * event is marked new only when that conversation is not currently on screen. The notification
     * is refreshed only when it is not on screen and the action counts as non-user. An empty
     * address falls back to the crowd owner as originator.
     */
    private void addCrowdControlEvent(Crowd crowd, EventControlSubtype subType,
                                      String address, String alias, boolean nonUserAction,
                                      long serverCurrentDate, long serverReceivingDate, boolean isFromPortal) {
        if (crowd.getVersion() != -1) {
            ConversationEvent event = new ConversationEvent();
            event.setType(EventType.Control);
            event.setSubtype(subType.getValue());
            event.setTimestamp(getEventTimestamp(serverCurrentDate, serverReceivingDate));

            Context context = getContext();
            boolean eventVisibleAtMoment = ConversationControllerFactory
                    .getInstance()
                    .isConversationVisible(crowd.getAddress());
            event.setNewEvent(!eventVisibleAtMoment);

            if (TextUtils.isEmpty(address)) {
                address = crowd.getOwnerAddress();
            }
            event.setOriginatorAddress(address);
            event.setControlMessageData(alias);
            event.setIsFromPortal(isFromPortal);

            ConversationEventDAO conversationEventDAO =
                    new ConversationEventDAO();
            conversationEventDAO.addEvent(context, crowd.getAddress(), event);

            if (!eventVisibleAtMoment && nonUserAction) {
                EventNotificationManager.INSTANCE.updateNotification();
            }
        } else {
            OLog.w(TAG, "Ignoring addCrowdControlEvent, Group was not found in local db");
        }
    }

    /**
     * Shifts the local clock by the server's receiving time minus its current time. For example,
     * now 10000, serverCurrentDate 9000 and serverReceivingDate 8500 give 9500. Callers passing 0
     * for both get the current local time.
     */
    private long getEventTimestamp(long serverCurrentDate, long serverReceivingDate) {
        return System.currentTimeMillis() - serverCurrentDate + serverReceivingDate;
    }

    /**
     * Shortcut for a Left event raised by the user's own action, which never refreshes the
     * notification and is stamped with the current local time.
     */
    private void addCrowdControlEvent(Crowd crowd, String address) {
        addCrowdControlEvent(crowd, EventControlSubtype.CrowdCallLeft, address, null, false, 0, 0, false);
    }

    /**
     * Null-safe: a crowd with no member list yields an empty set, so every new member then counts
     * as added.
     */
    private static Set<String> makeAddressListFromCrowdMembers(List<CrowdMember> crowdMembers) {
        Set<String> members = new HashSet<>();
        if (crowdMembers != null) {
            for (CrowdMember crowdMember : crowdMembers) {
                members.add(crowdMember.getAddress());
            }
        }

        return members;
    }

    /**
     * Reads the limit through getContext, so it needs setContext to have run, as getInstance does;
     * 21 is used when the preference is absent.
     */
    public int getMaxCrowdMembers() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sp.getInt("preference_max_crowdcall_size", DEFAULT_MAX_CROWD_SIZE);
    }

    /**
     * Builds the request body. Each parameter and the "from" username become JSON string values,
     * which are then Base64 encoded without line wrapping or padding.
     */
    private static class CrowdRequest {

        private final String mCmd;
        private final Map<String, String> mParams;
        private final String mXmppUsername;

        public CrowdRequest(String username, String cmd) {
            this(username, cmd, null);
        }

        public CrowdRequest(String username, String cmd,
                            Map<String, String> parameters) {
            mCmd = cmd;
            mParams = parameters;
            mXmppUsername = username;
        }

        /**
         * Returns null instead of throwing when JSON building fails; every caller maps null to
         * CANNOT_CREATE_JSON_REQUEST.
         */
        public byte[] toJson() {
            try {
                JSONObject jsonRequest = new JSONObject();

                if (mParams != null) {
                    Set<Entry<String, String>> params = mParams.entrySet();
                    for (Entry<String, String> param : params) {
                        jsonRequest.put(param.getKey(), param.getValue());
                    }
                }

                // Put after the parameters, so a parameter named "from" would be overwritten by
                // the username.
                jsonRequest.put("from", mXmppUsername);

                // Only existing keys are overwritten while iterating, so the key set stays
                // unchanged. The String cast holds because every value placed above is a String.
                Iterator<String> iterator = jsonRequest.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    jsonRequest.put(key, Base64.encodeToString(((String) jsonRequest.get(key)).getBytes(), Base64.NO_WRAP | Base64.NO_PADDING));
                }

                OLog.d(TAG, "CrowdRequest: " + jsonRequest.toString());
                // Encoded with the platform default charset, which Android fixes as UTF-8.
                return jsonRequest.toString().getBytes();
            } catch (JSONException e) {
                OLog.e(TAG, "Cannot create JSON String");
            }

            return null;
        }
    }

    /**
     * Clears the secondary PTT shortcut only when it points at this crowd. The context is read
     * from the weak reference directly, without the initialization check in getContext.
     */
    private void updateSecondaryPTTAddress(String crowdAddress) {
        SharedPreferences refPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        String secondaryPTTAddress = refPreferences.getString("preference_secondary_ptt_address", null);

        if (crowdAddress.equals(secondaryPTTAddress)) {
            SharedPreferences.Editor refEditor;
            refEditor = refPreferences.edit();
            refEditor.remove("preference_secondary_ptt_address");
            refEditor.apply();
        }
    }

    /**
     * Clears a dedicated PTT slot that targets this crowd, removing both its address and its
     * companion key. Slot 1 is checked first, so if both slots hold the same crowd, only slot 1 is
     * cleared in this call.
     */
    private void updateOneTouchPreference(String crowdAddress) {
        SharedPreferences refPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        String ptt1Address = refPreferences.getString("preference_dedicated_ptt1_address", null);
        String ptt2Address = refPreferences.getString("preference_dedicated_ptt2_address", null);

        if (crowdAddress.equals(ptt1Address)) {
            SharedPreferences.Editor refEditor;
            refEditor = refPreferences.edit();
            refEditor.remove("preference_dedicated_ptt1_address");
            refEditor.remove("preference_dedicated_ptt1");
            refEditor.apply();
        } else if (crowdAddress.equals(ptt2Address)) {
            SharedPreferences.Editor refEditor;
            refEditor = refPreferences.edit();
            refEditor.remove("preference_dedicated_ptt2_address");
            refEditor.remove("preference_dedicated_ptt2");
            refEditor.apply();

        }
    }

    /**
     * Runs on whatever thread calls it: the caller's thread for removeMe and deleteCrowd, and the
     * handler thread elsewhere. The end message is sent only for sessions that isMyLiveLocation
     * reports as the user's own. Every live location of the conversation is reset and saved, with
     * no session number, and last update and duration set to -1.
     */
    private void endLiveLocations(String crowdAddress) {
        ConversationDAO conversationDAO = new ConversationDAO();
        Conversation conversation = conversationDAO.getConversation(getContext(), crowdAddress);

        // A crowd without a conversation has no live locations to end.
        if (conversation == null) {
            return;
        }
        ArrayList<LiveLocation> liveLocationArrayList = new ConversationEventDAO().selectLiveLocationsByConversationId((int) conversation.getId(), getContext());
        if (liveLocationArrayList != null) {
            for (LiveLocation liveLocation : liveLocationArrayList) {
                if (liveLocation.getLiveLocationId() != null && new ConversationEventDAO().isMyLiveLocation(getContext(), liveLocation.getLiveLocationId())) {
                    LocationUtils.INSTANCE.sendLiveLocationEndMessage(liveLocation);
                }
                liveLocation.setSessionNumber(null);
                liveLocation.setLastUpdated(-1);
                liveLocation.setDuration(-1);
                LiveLocationDao liveLocationDAO = new LiveLocationDao();
                liveLocationDAO.updateLiveLocation(liveLocation, getContext());
            }
        }
    }
}
