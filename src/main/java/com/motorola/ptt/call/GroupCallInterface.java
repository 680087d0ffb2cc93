/*
 * Manages talk-group affiliation and group calls on top of the generic call handler. Join requests
 * from dialCall, joinGroup, silentJoinGroup and service-state changes are queued as
 * AffiliateCommand entries in mCmdList. They run one at a time through EVENT_AFFILICATE_NEXT_GROUP
 * messages. The head command stays queued until the AFFILIATION_CHANGED callback, or a branch that
 * sends no request, removes it. Affiliation results write left and joined conversation events,
 * close the join progress dialog, and may dial the group call that needed the join (tracked by
 * mPlaceGroupCall). A local hang-up masks incoming group calls and blocks talk-group notifications
 * for a while, using delayed messages.
 */
package com.motorola.ptt.call;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.PttErrorMessage;
import com.motorola.ptt.PttErrorType;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEvent.EventCallSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventControlSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventDirection;
import com.motorola.ptt.conversation.ConversationEvent.EventType;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.DispatchState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.Technology;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection.DisconnectCause;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.PttUtils;

import java.util.LinkedList;

public class GroupCallInterface extends GenericCallInterface<GroupCallConnection> {

    private static final String TAG = "GroupCallInterface";
    /**
     * Delay in milliseconds used twice: to clear mBlockTGNotifications after a local hang-up, and
     * to delay EVENT_JOIN_TALK_GROUP_PROCESSED after a user join finishes.
     */
    private static final int BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION = 6000;// MS
    private static final int BLOCK_TALK_GROUP_NOTIFICATIONS = 0xDEAD;
    /**
     * Static and public, so it is shared by all instances and readable from other classes. It is
     * set true on a local disconnect and cleared by the BLOCK_TALK_GROUP_NOTIFICATIONS message
     * 6000 ms later.
     */
    public static boolean mBlockTGNotifications = false;
    /**
     * Current talk group as last reported by a service-state change or an affiliation result; 0
     * means no group.
     */
    private int mTalkGroupId;
    private boolean mGroupCallActive;
    private static final int EVENT_JOIN_TALK_GROUP_PROCESSED = 100;
    private static final int EVENT_AFFILICATE_NEXT_GROUP = 101;
    /**
     * Set when a user join arrives during an active group call: the call is hung up, and
     * processCallDisconnect re-queues a join of mJoinTGNumber.
     */
    private boolean mWaitForTalkGroupDisconnect = false;
    private int mJoinTGNumber = 0;
    /**
     * Last non-zero mTalkGroupId. It is used when mTalkGroupId is 0, so that a TalkgroupLeft event
     * can still name the previous group, and it is cleared once that event is written.
     */
    private int mLastValidTalkGroupId;
    /**
     * Set when dialCall must join a group before dialing. The affiliation callbacks then dial "#"
     * plus the new id and clear it, or just clear it when the join fails.
     */
    private boolean mPlaceGroupCall = false;
    private ProgressDialog mJoinTGProgressDialog = null;
    /**
     * FIFO of pending affiliations. Only the head is ever sent, and it is removed either by the
     * matching callback or by the branch that decides no request is needed.
     */
    private final LinkedList<AffiliateCommand> mCmdList = new LinkedList<AffiliateCommand>();

    public GroupCallInterface(Context context, Dispatch ipDispatch, MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
        mIpDispatch.registerForAffiliationChanged(this, MainService.AFFILIATION_CHANGED, null);
    }

    @Override
    public void handleMessage(Message msg) {
        OLog.v(TAG, "handleMessage, msg.what = " + msg.what);
        switch (msg.what) {
            case MainService.AFFILIATION_CHANGED: {

                AsyncResult r = (AsyncResult) msg.obj;
                DispatchAffilInfo response = (DispatchAffilInfo)r.result;
                
                if(response == null) {
                    OLog.e(TAG,"onAffiliationChanged: NULL AsyncResult");
                } else {
                    OLog.d(TAG, "handleMessage, affiliation changed.");
                    // Falls back to the last valid group when none is current. Example:
                    // mTalkGroupId 0 and mLastValidTalkGroupId 12 give lTgId 12, so a response for
                    // group 20 records leaving #12 and joining #20.
                    int lTgId = mTalkGroupId == 0 ? mLastValidTalkGroupId : mTalkGroupId;
            
                    AffiliateCommand cmd = mCmdList.peekFirst();
                    // History events are written only when the group really changed and the head
                    // command targets a real group. A silent join of group 0 therefore writes
                    // none.
                    if ((lTgId != Integer.valueOf(response.talkgroupId).intValue()) && (cmd != null) && (cmd.getGroupId() != 0)) {
            
                        if (lTgId != 0) {
                            ConversationEvent cEvent = new ConversationEvent();
                            cEvent.setType(EventType.Control);
                            cEvent.setSubtype(EventControlSubtype.TalkgroupLeft.getValue());
                            cEvent.setNewEvent(true);
                            String phone = '#' + String.valueOf(lTgId);
                            ConversationEventDAO eventDao = new ConversationEventDAO();
                            eventDao.addEvent(mContext, phone, cEvent);
                            mLastValidTalkGroupId = 0;
                        }
                    // A "0" result means no group, so no joined event is recorded.
                    if (!response.talkgroupId.equals("0")) {
                            ConversationEvent cEvent = new ConversationEvent();
                            cEvent.setType(EventType.Control);
                            cEvent.setSubtype(EventControlSubtype.TalkgroupJoined.getValue());
                            String phone = '#' + String.valueOf(response.talkgroupId);
                            ConversationEventDAO eventDao = new ConversationEventDAO();
                            eventDao.addEvent(mContext, phone, cEvent);
                        }
                    }
                    // Closes the dialog for every affiliation change, including unsolicited ones
                    // with no queued command.
                    joinGroupFinished();
                    // With no queued command the change is ignored past this point: mTalkGroupId
                    // is not updated and nothing is dequeued.
                    if (cmd != null) {
                        if(cmd.getCmdtype() == AffiliateCommand.JOIN_GROUP) {
                        onAffiliationChanged((AsyncResult) msg.obj);
                    }else{
                        onSilentAffiliationChanged((AsyncResult) msg.obj);
                        }
                    
                        // Dequeue only after the callback has used the result, then start the next
                        // command. removeMessages keeps at most one pending start message.
                        mCmdList.removeFirst();
                        removeMessages(EVENT_AFFILICATE_NEXT_GROUP);
                        sendMessage(obtainMessage(EVENT_AFFILICATE_NEXT_GROUP));
                    }
                }
                break;
                }
            // Arrives BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION after a user join; when auto-join is
            // enabled it queues a silent join of group 0.
            case EVENT_JOIN_TALK_GROUP_PROCESSED: {
                boolean autoJoin = getTalkgroupSilentSetting();
                if (autoJoin) {
                    silentJoinGroup(0);
                }
                break;
            }
            case EVENT_AFFILICATE_NEXT_GROUP: {
                if (mCmdList.size() > 0) {
                    AffiliateCommand cmd = mCmdList.peekFirst();
                    // The in-progress flag stops repeated start messages from re-sending the head
                    // while its request is still outstanding.
                    if (cmd != null && !cmd.getAffilicateStatus()) {
                        cmd.setAffilicateStatus(true);
                        if (cmd.getCmdtype() == AffiliateCommand.JOIN_GROUP) {
                            affiliateGroup(cmd.getGroupId());
                        } else {
                            silentAfflicateGroup(cmd.getGroupId());
                        }
                    }
                }
                break;
            }
            case BLOCK_TALK_GROUP_NOTIFICATIONS: {
                mBlockTGNotifications = false;
                break;
            }
            default:
                break;
        }

        // The base class handles the message only while the current connection is a group-call
        // connection.
        if (getConnection() instanceof GroupCallConnection) {
            super.handleMessage(msg);
        }
    }

    @Override
    public boolean dialCall(String addr) throws DispatchCallStateException {

        if (!super.dialCall(addr)) {
            return false;
        }

        boolean fromTG = false;
        try {
            // Drops the first character of the address and parses the rest, so "#12" gives 12. A
            // non-numeric remainder shows the invalid-number error and returns false.
            int groupId = Integer.parseInt(addr.substring(1));

            if (groupId == mTalkGroupId) {
                mGroupCallActive = true;
                mIpDispatch.dialGroup(-1, -1);
                fromTG = true;
            } else {
                mPlaceGroupCall = true;
                boolean autoJoin = getTalkgroupSilentSetting();
                // Dialing the account's own talk group with auto-join on uses a silent join, which
                // shows no progress dialog or result message.
                if (autoJoin && (groupId == Integer.parseInt(PttUtils.getNdmAccountTgId()))) {
                    silentJoinGroup(groupId);
                } else {
                    joinGroup(groupId);
                }
            }
        } catch (NumberFormatException e) {
            OLog.e(TAG, "Unable to dial to call.");
            PttErrorMessage.showErrorMessageFromApp(mContext,
                    PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
        }

        // The CDR and the outgoing talk-group event with recorded-PTT media are written only for
        // an immediate dial. Deferred dials go through mBinder.dialGroup from the callback.
        if (fromTG) {
            createCdrData(addr, ServerCallType.TALK_GROUP, EventDirection.Outgoing);

            ConversationEvent cEvent = new ConversationEvent();
            cEvent.setType(EventType.Call);
            cEvent.setSubtype(EventCallSubtype.Talkgroup.ordinal());
            cEvent.setDirection(EventDirection.Outgoing);
            Media recordPttMedia = createRecordPttMedia(addr);

            ConversationEventDAO eventDao = new ConversationEventDAO();
            eventDao.addEvent(mContext, addr, cEvent, recordPttMedia);
            updateCurrentRecordedPtt(cEvent);
        }

        return fromTG;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops affiliation callbacks, then drops any commands still pending.
        mIpDispatch.unregisterForAffiliationChanged(this);
        mCmdList.clear();
    }

    /**
     * User join. Only ids 1 to 255 are queued; 0 or 256 shows the invalid-number error instead.
     */
    public void joinGroup(int id) {
        if ((id > 0) && (id <= 255)) {
            mCmdList.add(new AffiliateCommand(AffiliateCommand.JOIN_GROUP, id));
            removeMessages(EVENT_AFFILICATE_NEXT_GROUP);
            sendMessage(obtainMessage(EVENT_AFFILICATE_NEXT_GROUP));
        } else {
            PttErrorMessage.showErrorMessageFromApp(mContext,
                    PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
        }
    }

    /**
     * Unlike joinGroup this also accepts 0, which the service-state and auto-join paths send. Ids
     * outside 0 to 255 are dropped without any message.
     */
    public void silentJoinGroup(int id) {
        if ((id >= 0) && (id <= 255)) {
            mCmdList.add(new AffiliateCommand(AffiliateCommand.SILENT_JION_GROUP, id));
            removeMessages(EVENT_AFFILICATE_NEXT_GROUP);
            sendMessage(obtainMessage(EVENT_AFFILICATE_NEXT_GROUP));
        }
    }

    private void silentAfflicateGroup(int groupId) {
        // Sends a request only when the dispatch is idle, the NDM service state is 0 and the group
        // differs. Every other case dequeues the head itself, because no callback will follow.
        if ((getDispatchState() == DispatchState.IDLE)
                && (mIpDispatch.getDispatchServiceState(Technology.NDM).getState() == 0)) {
            if (mTalkGroupId != groupId) {
                // Incoming group calls stay masked while the request is outstanding; both
                // affiliation callbacks lift the mask.
                mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
                mIpDispatch.affiliateGroup(String.valueOf(groupId));
            } else {
                mCmdList.removeFirst();
            }
        } else {
            mCmdList.removeFirst();
        }
    }

    /**
     * Runs the head JOIN_GROUP command. In every branch that sends no affiliation request, it
     * dequeues the head itself.
     */
    private void affiliateGroup(int id) {
        OLog.v(TAG, "affiliateGroup");
        boolean inService = mIpDispatch.getDispatchServiceState(Technology.NDM).getState() == 0;
        if (inService) {
            if (getDispatchState() != DispatchState.IDLE) {
                // During a group call the join is deferred: the call is hung up and
                // processCallDisconnect queues the join again. If the dispatch is busy without a
                // group call, the join fails at once.
                if (mGroupCallActive) {
                    mBinder.hangup();
                    mJoinTGNumber = id;
                    mWaitForTalkGroupDisconnect = true;
                } else {
                    NotificationBoss.getInstance().showJoiningTalkgroupMessage(NotificationBoss.JOINING_FAILED);
                }

                mCmdList.removeFirst();
            } else {
                // The account's talk-group id is stored before the request is sent, even when it
                // already equals the current group.
                NdmAccount.setTalkgroupId(String.valueOf(id));
                if (mTalkGroupId != id) {
                    joiningGroupStarted();

                    mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
                    mIpDispatch.affiliateGroup(String.valueOf(id));
                } else if (!mPlaceGroupCall) {
                    NotificationBoss.getInstance().showJoiningTalkgroupMessage(NotificationBoss.JOINING_SUCCESSFUL);
                    mCmdList.removeFirst();
                }
            }
        } else {
            OLog.w(TAG, "affiliateGroup, service restricted so bailing");
            PttErrorMessage.showErrorMessageFromApp(mContext, PttErrorType.MESSAGE_SERVICE_RESTRICTED);
            mCmdList.removeFirst();
        }
    }

    /**
     * Shows the indeterminate join dialog. If the window token is rejected, it falls back to a
     * short centered toast with the same text.
     */
    public void joiningGroupStarted() {
        mJoinTGProgressDialog = createJoinTalkgroupProgressDialog();
        if (mJoinTGProgressDialog != null) {
            try {
                mJoinTGProgressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                Toast toast = Toast.makeText(mContext, mContext.getResources()
                        .getString(R.string.join_group_dlg_msg), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    }

    /**
     * Safe to call repeatedly; the dialog is dismissed and released only while it is showing.
     */
    public void joinGroupFinished() {
        if ((mJoinTGProgressDialog != null) && mJoinTGProgressDialog.isShowing()) {
            mJoinTGProgressDialog.dismiss();
            mJoinTGProgressDialog = null;
        }
    }

    public ProgressDialog createJoinTalkgroupProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(mContext);
        if (progressDialog.getWindow() != null) {
            // The window type is picked from two values by SDK level, with Android O as the
            // boundary.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 2038 : 2003;
            progressDialog.getWindow().setType(flag);
        }
        progressDialog.setMessage(mContext.getResources().getString(R.string.join_group_dlg_msg));
        progressDialog.setIndeterminate(true);
        // Returning true consumes every key, including back, so the dialog can only be closed
        // through joinGroupFinished.
        progressDialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        return progressDialog;
    }

    @Override
    public void processCallDisconnect(GroupCallConnection conn) {
        super.processCallDisconnect(conn);
        // Clears the active flag before a deferred join is re-queued, so affiliateGroup does not
        // hang up again.
        mGroupCallActive = false;
        DisconnectCause cause = conn.getDisconnectCause();
        if (mWaitForTalkGroupDisconnect) {
            joinGroup(mJoinTGNumber);
            mWaitForTalkGroupDisconnect = false;
        }

        // After a local hang-up, incoming group calls are masked and an unmask is scheduled on the
        // mask handler. Removing the earlier message first means repeated hang-ups restart the
        // window instead of unmasking early.
        if (cause == DisconnectCause.LOCAL) {
            mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, true, ServiceMask.SOURCE_PHONE_APP);
            mMainServiceMaskHandler
                    .removeMessages(MainServiceMaskHandler.EVENT_UNMASK_INCOMING_GROUP_CALL);

            Message msg =
                    mMainServiceMaskHandler
                            .obtainMessage(MainServiceMaskHandler.EVENT_UNMASK_INCOMING_GROUP_CALL);

            mMainServiceMaskHandler.sendMessageDelayed(msg,
                    MainServiceMaskHandler.INCOMING_GROUP_CALL_MASK_DURATION);

            mBlockTGNotifications = true;

            // Clears mBlockTGNotifications after BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION.
            Message lMsg = obtainMessage();
            lMsg.what = BLOCK_TALK_GROUP_NOTIFICATIONS;
            sendMessageDelayed(lMsg, BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION);

        }
    }

    @Override
    protected void onServiceStateChanged(AsyncResult r) {
        if (r == null) {
            OLog.e(TAG, "onServiceStateChanged, AsynResult was null");
            return;
        }
        // Any service change discards pending commands and the dialog. A request still in flight
        // is forgotten, so its callback finds the queue empty.
        mCmdList.clear();
        joinGroupFinished();
        DispatchServiceState state = (DispatchServiceState) r.result;
        // On state 0 with technology 3, the saved auto-join preference is pushed to dispatch. Then
        // a silent join is queued: group 0 when auto-join is on, otherwise the account's talk
        // group.
        if (state.getState() == 0
                && state.getDispatchTechnology() == 3) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            boolean autoJoin = prefs.getBoolean("preferences_talkgroup", false);
            mIpDispatch.setTalkgroupSilentSetting(autoJoin);
            if (autoJoin) {
                silentJoinGroup(0);
            } else {
                silentJoinGroup(Integer.parseInt(PttUtils.getNdmAccountTgId()));
            }
        }
        // Adopts the service's current group, and keeps the last non-zero id for the TalkgroupLeft
        // event.
        mTalkGroupId = state.getTalkgroupId();
        if (mTalkGroupId != 0) {
            mLastValidTalkGroupId = mTalkGroupId;
        }
    }

    @Override
    public void processIncomingCall(GroupCallConnection conn) {
        // Marks a group call active and records the CDR, conversation event and heads-up
        // notification only if the connection is still alive after base processing.
        super.processIncomingCall(conn);
        if (conn.isAlive()) {
            mGroupCallActive = true;
            String origPhone = conn.getAddress();

            createCdrData(origPhone, ServerCallType.TALK_GROUP, EventDirection.Incoming);

            addEvent(conn, origPhone);

            handlePttHeadsUpNotification(origPhone);
        }
    }

    /**
     * Stores an incoming talk-group call event with its recorded-PTT media and makes it the
     * current recorded PTT.
     */
    private void addEvent(GroupCallConnection conn, String phone) {
        DispatchCall dCall = conn.getDispatchCall();
        ConversationEvent cEvent = new ConversationEvent();
        cEvent.setDirection(EventDirection.Incoming);
        cEvent.setType(EventType.Call);
        cEvent.setSubtype(EventCallSubtype.Talkgroup.ordinal());
        // New unless the user has interacted with the call
        cEvent.setNewEvent((dCall == null) || !dCall.hasUserInteracted());
        Media recordPttMedia = createRecordPttMedia(phone);

        ConversationEventDAO eventDao = new ConversationEventDAO();
        eventDao.addEvent(mContext, phone, cEvent, recordPttMedia);
        updateCurrentRecordedPtt(cEvent);
    }

    private void onAffiliationChanged(AsyncResult r) {

        // The mask is lifted before the null check, so even an empty result unmasks incoming group
        // calls.
        mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);
        DispatchAffilInfo affilInfo = (DispatchAffilInfo) r.result;

        if (affilInfo == null) {
            OLog.e(TAG, "onAffiliationChanged, AsynResult was null");
            return;
        }

        String newTGId = affilInfo.talkgroupId;

        joinGroupFinished();

        // A "0" id means the join failed. The account id becomes "0", failure is shown, and any
        // pending dial is dropped.
        if ("0".equals(newTGId)) {
            NdmAccount.setTalkgroupId(newTGId);
            NotificationBoss.getInstance().showJoiningTalkgroupMessage(NotificationBoss.JOINING_FAILED);

            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
            }
        } else {
            mTalkGroupId = Integer.parseInt(newTGId);

            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
                try {
                    mBinder.dialGroup("#" + newTGId);
                } catch (DispatchCallStateException e) {
                    OLog.e(TAG, "Unable to dial to group.", e);
                }
            } else {
                NotificationBoss.getInstance().showJoiningTalkgroupMessage(NotificationBoss.JOINING_SUCCESSFUL);
            }
        }

        // Replaces any earlier follow-up so that only one EVENT_JOIN_TALK_GROUP_PROCESSED stays
        // scheduled.
        removeMessages(EVENT_JOIN_TALK_GROUP_PROCESSED);
        sendMessageDelayed(obtainMessage(EVENT_JOIN_TALK_GROUP_PROCESSED),
                BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION);
    }

    /**
     * Silent counterpart of onAffiliationChanged. It unmasks, updates mTalkGroupId and places a
     * pending dial, but shows no result, leaves the account id unchanged and schedules no
     * follow-up.
     */
    private void onSilentAffiliationChanged(AsyncResult r) {

        mIpDispatch.maskServices(ServiceMask.INCOMING_GROUP_CALL, false, ServiceMask.SOURCE_PHONE_APP);
        DispatchAffilInfo affilInfo = (DispatchAffilInfo) r.result;

        if (affilInfo == null) {
            OLog.e(TAG, "onAffiliationChanged, AsyncResult was null");
            return;
        }

        String newTGId = affilInfo.talkgroupId;
        if ("0".equals(newTGId)) {
            if (mPlaceGroupCall)
                mPlaceGroupCall = false;
        } else {
            mTalkGroupId = Integer.parseInt(newTGId);

            if (mPlaceGroupCall) {
                mPlaceGroupCall = false;
                try {
                    mBinder.dialGroup("#" + newTGId);
                } catch (DispatchCallStateException e) {
                    OLog.e(TAG, "Unable to dial to group.", e);
                }
            }
        }
    }

    /**
     * Reads the same auto-join preference key as onServiceStateChanged, with a default of false
     * when it is unset.
     */
    private boolean getTalkgroupSilentSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("preferences_talkgroup", false);
    }

    public int getCurrentTgId() {
        return mTalkGroupId;
    }

    @Override
    protected boolean mustUpdateCallDuration() {
        return true;
    }

    /**
     * One queued affiliation request: its type, its target group, and whether the request has
     * already been sent.
     */
    private class AffiliateCommand {
        public static final int JOIN_GROUP = 0;
        public static final int SILENT_JION_GROUP = 1;
        private final int mCmdType;
        private final int mAddress;
        private boolean mIsAffiliating;

        AffiliateCommand(int cmdtype, int groupId) {
            mCmdType = cmdtype;
            mAddress = groupId;
        }

        public int getCmdtype() {
            return mCmdType;
        }

        public int getGroupId() {
            return mAddress;
        }

        public void setAffilicateStatus(boolean status) {
            mIsAffiliating = status;
        }

        public boolean getAffilicateStatus() {
            return mIsAffiliating;
        }


        @Override
        public String toString() {
            return "JoinCmd: " + mCmdType + ", Address:" + mAddress + ", affiliate status:"
                    + mIsAffiliating;
        }
    };
}
