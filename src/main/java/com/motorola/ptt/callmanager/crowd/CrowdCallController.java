/*
 * Drives the conversation screen for a crowd push-to-talk call. CrowdLoadTask loads the crowd and
 * reports back through onCrowdUpdated, which rebuilds the participant map, picks a bottom control
 * bar from the crowd's flags, refreshes the title and top bar, and then starts or ends the call.
 * Call-status messages reach a main-looper Handler, registered in the constructor and removed in
 * destroy, which updates each participant's status, the joined count, the title, the recording
 * indicator and, while listening, the talker's name. CrowdManager events and contact changes both
 * re-run the crowd load, and setAddress resets this state whenever a different crowd is addressed.
 */
package com.motorola.ptt.callmanager.crowd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.motorola.ptt.CrowdManagementActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.analytics.AnalyticsWrapper;
import com.motorola.ptt.callmanager.AbstractCallController;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.callmanager.crowd.loader.CrowdLoadTask;
import com.motorola.ptt.callmanager.crowd.loader.CrowdLoadTaskListener;
import com.motorola.ptt.contentdata.ContentManager;
import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ContentControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdNotAvailableControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdWithoutPttControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.CrowdWithoutPttControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.OnlyAdminsControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.conversation.crowd.ui.CrowdAutoVoiceNoteDialog;
import com.motorola.ptt.conversation.crowd.ui.CrowdMemberListFragment;
import com.motorola.ptt.conversation.crowd.ui.CrowdSilentDialog;
import com.motorola.ptt.conversation.crowd.ui.CrowdTopBarFragment;
import com.motorola.ptt.conversation.crowd.ui.CrowdTopBarListener;
import com.motorola.ptt.conversation.crowd.ui.DeleteCrowdDialog;
import com.motorola.ptt.conversation.crowd.ui.EmptyCrowdDialog;
import com.motorola.ptt.conversation.crowd.ui.LeaveCrowdDialog;
import com.motorola.ptt.conversation.ui.ContentTopBarFragment;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdOperationException;
import com.motorola.ptt.dialogs.BaseDialog;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipantStatus;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.AccountUtils;
import com.motorola.ptt.util.PttUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements CrowdLoadTaskListener so the load started in requestCrowdInfo delivers the loaded
 * crowd and its members to onCrowdUpdated.
 */
public class CrowdCallController extends AbstractCallController implements CrowdLoadTaskListener {
    private static final String TAG = CrowdCallController.class.getSimpleName();

    private static final String MEMBER_LIST_FRAGMENT_TAG = "MemberList";

    /**
     * Message code passed when registering for dispatch call status; the handler acts only on
     * messages carrying this code.
     */
    private final static int CALL_STATUS = 1;

    /**
     * Listen the add/remove contacts
     */
    private ContentObserver mContactObserver;

    /**
     * Null until the first load for the current address finishes, and null again after setAddress
     * switches crowds; most getters below return false or -1 while it is null.
     */
    private Crowd mCrowd;
    /**
     * Count of participants treated as joined in the latest call status; it is reset to 0 when the
     * call goes idle, and updateTitle picks its title string by whether this is zero.
     */
    private int mJoinedCount;

    /**
     * Keyed by participant address and replaced as a whole on every crowd load; null between an
     * address change and the next load.
     */
    private Map<String, CrowdCallParticipant> mCrowdParticipantMap;
    /**
     * Non-null only while the member list is shown, so toggleMemberList uses it as its on/off
     * state.
     */
    private CrowdMemberListFragment mMembersListFragment;

    private CrowdManager.CrowdManagerListener mCrowdManagerListener;

    /**
     * Read from the "preferences_crowd" preference on every start; while true, dial shows the
     * silent dialog instead of sending a PTT event.
     */
    private boolean mIsSilent;

    /**
     * Makes updateTopBarFragment honour the "show_member_list_crowd" extra only once per address
     * change or destroy.
     */
    private boolean mShouldCheckExtras = true;

    /* Async tasks */
    private CrowdLoadTask mCrowdLoadTask;

    /**
     * Kept so destroy can dismiss the auto voice note dialog if it is still open.
     */
    private BaseDialog mAutoVoiceNoteDialog = null;

    public CrowdCallController(IConversationContainer conversationContainer) {
        super(conversationContainer);
        // Starts empty rather than null, so startEarlyWakeup and the other map users can run
        // before the first load.
        mCrowdParticipantMap = new HashMap<>();
        // Registered here, removed in destroy.
        MainApp.getInstance().getIpDispatch().registerForDispatchCallStatus(mCrowdCallMessagesHandler, CALL_STATUS,
                null);
    }

    @Override
    public void startEarlyWakeup() {
        final MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();

        // Wakes targets only when the crowd allows PTT and no dispatch call is in progress.
        if (mCrowdParticipantMap != null && !mCrowd.isPttDisabled() && mainServiceBinder != null &&
                mainServiceBinder.getDispatchDetailState() == DispatchCall.State.IDLE_OR_DISCONNECTED) {

            // The array leaves out one slot for the current user, whose entry the loop skips by
            // address; for example, four entries including the user give three targets.
            final int numParticipants = mCrowdParticipantMap.size() - 1;

            if (numParticipants > 0) {
                final String myId = MainApp.getInstance().getIpDispatch().getDispatchId();
                int index = 0;

                String[] params = new String[numParticipants];
                for (final CrowdCallParticipant crowdParticipant : mCrowdParticipantMap.values()) {
                    if (!myId.equals(crowdParticipant.getAddress())) {
                        params[index++] = crowdParticipant.getAddress();
                    }
                }
                MainApp.getInstance().startEarlyWakeupOfTargets(params);
            }
        }
    }

    @Override
    protected TopBarFragment newTopBarFragment() {
        // The top bar listener forwards two actions: the attachment button goes to the content top
        // bar, and the member list button goes to toggleMemberList.
        final CrowdTopBarFragment crowdTopBarFragment = CrowdTopBarFragment.newInstance(
                getAddress(), false);

        crowdTopBarFragment.setListener(new CrowdTopBarListener() {

            @Override
            public void onAttachmentButtonClicked() {
                // Skips the request when no top bar fragment is held yet.
                if (mTopBarFragment != null) {
                    ((ContentTopBarFragment) mTopBarFragment).showAttachmentFragment();
                }
            }

            @Override
            public void onToggleMemberList() {
                toggleMemberList();
            }
        });

        return crowdTopBarFragment;
    }

    @Override
    public ConversationContentFragment getContentFragment() {
        final ConversationContentFragment conversationContentFragment = super.getContentFragment();

        // A retained fragment keeps its instance across configuration changes, so the content view
        // survives a rotation.
        conversationContentFragment.setRetainInstance(true);

        return conversationContentFragment;
    }

    private CrowdMemberListFragment newMembersListFragment() {
        CrowdMemberListFragment membersFragment = new CrowdMemberListFragment();

        // The fragment gets a snapshot list of the participants, so every later status change has
        // to push a fresh list through loadMembers.
        if (mCrowdParticipantMap != null) {
            AnalyticsWrapper.logMemberListOpened(mCrowdParticipantMap.size());
            AnalyticsWrapper.logMemberListOpenedCallState();
            membersFragment.loadMembers(new ArrayList<>(mCrowdParticipantMap.values()));
        }

        return membersFragment;
    }

    @Override
    protected TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(
            boolean requestRecordingFocus) {
        TwoButtonsControlBar<? extends ControlBarListener> bottomFragment = null;

        // The checks run in priority order: an inactive crowd gets the not-available bar, a
        // communication-restricted crowd gets the admins-only bar, and an enterprise crowd with
        // PTT turned off gets the text and voice note bar. Every other crowd gets the full PTT
        // bar. When no crowd is loaded the result is null.
        if (mCrowd != null) {
            if (!mCrowd.isActive()) {
                bottomFragment = CrowdNotAvailableControlBar.newInstance();
            } else if (mCrowd.isEnterpriseCommunicationRestricted()) {
                bottomFragment = OnlyAdminsControlBar.Companion.newInstance();
            } else if (mCrowd.isEnterprise() && mCrowd.isPttFeatureDisabled()) {
                bottomFragment = newCrowdWithoutPttControlBar();
            } else {
                bottomFragment = newCrowdControlBar();
            }
        }
        return bottomFragment;
    }

    private CrowdControlBar newCrowdControlBar() {
        final CrowdControlBar crowdControlBar = CrowdControlBar.newInstance(getAddress());

        // Touches on the on-screen button count as SOURCE_CUSTOM input, so they follow the same
        // down/up path as hardware PTT keys.
        crowdControlBar.setControlBarListener(new ContentControlBarListener() {

            @Override
            public void onDispatchButtonTouchDown() {
                sendDispatchButtonDownEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onDispatchButtonTouchUp() {
                sendDispatchButtonUpEvent(DeviceInputEvent.Source.SOURCE_CUSTOM);
            }

            @Override
            public void onCancelCall() {
                endCall();
            }

            @Override
            public void onMessageClicked() {
                showMessageControlBar();
            }

            @Override
            public void onVoiceNoteClicked() {
                showVoiceNoteControlBar();
            }
        });

        return crowdControlBar;
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State detailedState) {
        super.updateUiForDispatchCallState(detailedState);

        // In the active non-listening states the subtitle is cleared so no talker name is left
        // over. Going idle also resets the joined count and every status to Pending. In LISTENING
        // the full dispatch bar is put back if another bar is showing.
        switch (detailedState) {
            case CONNECTING:
            case TALK_INHIBIT:
            case TALKING:
            case LISTEN_INHIBIT:
                updateSubtitle(null);
                break;

            case IDLE_OR_DISCONNECTED:
                mJoinedCount = 0;
                clearParticipantStatus();
                updateSubtitle(null);
                break;

            case LISTENING:
                if (!(mControlBarFragment instanceof CrowdControlBar)) {
                    showDispatchControlBar();
                }
                break;

            default:
                break;
        }
        // Runs after the switch so the idle reset of mJoinedCount shows up in the title at once.
        updateTitle();
    }

    @Override
    protected void onCallSetupUpdated(long time) {
        if (mCrowd != null) {
            // Setup time is logged with the member count and the joined count at that moment.
            AnalyticsWrapper.logCrowdCallSetup(time, getMemberCount(), mJoinedCount);
        }
    }

    @Override
    protected void onFloorEstablished(boolean fromMeToOther) {
        if (mCrowd != null) {
            AnalyticsWrapper.logCrowdFloorEvent(getMemberCount(), mJoinedCount);
        }
    }

    @Override
    public void setAddress(String address) {
        super.setAddress(address);

        // A reload is needed only when no crowd is loaded or the loaded crowd has another address.
        // Clearing the control bar makes onCrowdUpdated build a fresh one for the new crowd.
        if ((mCrowd == null) || (!mCrowd.getAddress().equals(address))) {
            mShouldCheckExtras = true;
            mCrowd = null;
            mCrowdParticipantMap = null;
            mControlBarFragment = null;

            requestCrowdInfo();
        }

        // The CrowdManager listener is added at most once per controller and removed in destroy.
        if (mCrowdManagerListener == null) {
            mCrowdManagerListener = new CrowdListener();
            CrowdManager.getInstance().addCrowdManagerListener(mCrowdManagerListener);
        }
    }

    @Override
    public void start() {
        super.start();

        /*
         * Register ContactObserver to be notified of when contacts are added/removed.
         */
        if (mContactObserver == null && PermissionManager.hasContactsPermissions(mContext)) {
            mContactObserver = new ContactObserver();
            mContext.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
        }

        // If the crowd is already loaded, for example on a restart with the same address, the top
        // bar is refreshed and the call requested now; otherwise onCrowdUpdated does both once the
        // load finishes.
        if (mCrowd != null) {
            updateTopBarFragment();
            requestStartCall();
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // The value is re-read on every start, so a flag cleared from the silent dialog applies
        // only until the next start.
        mIsSilent = prefs.getBoolean("preferences_crowd", false);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Resetting this flag makes the next load honour the intent's member-list extra again; the
        // member list reference is dropped along with the screen.
        mShouldCheckExtras = true;
        mMembersListFragment = null;

        if (mAutoVoiceNoteDialog != null) {
            mAutoVoiceNoteDialog.dismiss();
        }

        if (mContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }
        if (mCrowdManagerListener != null) {
            CrowdManager.getInstance().removeCrowdManagerListener(mCrowdManagerListener);
            mCrowdManagerListener = null;
        }
        // Matches the registration made in the constructor.
        MainApp.getInstance().getIpDispatch().unregisterForDispatchCallStatus(mCrowdCallMessagesHandler);
    }

    @Override
    protected boolean isValidAddress() {
        return PttUtils.isValidCrowdAddress(getAddress());
    }

    @Override
    protected boolean dial(DeviceInputEvent.Source deviceInputSource) {
        boolean sendDone = false;

        // When silent, no key event is sent and false is returned; the dialog lets the user turn
        // silent mode off for this controller.
        if (!mIsSilent) {
            MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();

            if (null != mainServiceBinder) {
                // Sends an ACTION_DOWN PTT event addressed to this crowd; the result is false when
                // the service binder is not available.
                sendDone = mainServiceBinder.processPttKeyEvent(
                        MotionEvent.ACTION_DOWN,
                        isDedicatedOrAccessory(deviceInputSource),
                        getAddress(),
                        true);
            }
        } else {
            showCrowdSilentDialog();
        }
        return sendDone;
    }

    private CrowdWithoutPttControlBar newCrowdWithoutPttControlBar() {
        final CrowdWithoutPttControlBar crowdWithoutPttControlBar = CrowdWithoutPttControlBar.Companion
                .newInstance(getAddress());

        crowdWithoutPttControlBar.setControlBarListener(new CrowdWithoutPttControlBarListener() {
            @Override
            public void onSend(String text) {
                // The message is sent on a background thread, and nothing is sent if
                // ContentManager has no instance. The content frame is shown straight away,
                // without waiting for the send.
                new Thread(() -> {
                    ContentManager contentManager = ContentManager.getInstance();
                    if (contentManager == null) return;
                    contentManager.sendMessage(text, getAddress(), false);
                }).start();
                showContentFrame();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onVoiceNoteClicked() {
                showVoiceNoteControlBar();
            }
        });

        return crowdWithoutPttControlBar;
    }

    private void showCrowdSilentDialog() {
        // No dialog is shown when the container cannot be obtained.
        final IConversationContainer conversationContainer = mConversationContainer.get();

        if (conversationContainer != null) {

            CrowdSilentDialog dialog = new CrowdSilentDialog();
            // The callback changes only this field, not the stored preference.
            dialog.setListener(() -> mIsSilent = false);

            conversationContainer.showDialog(dialog);
        }
    }

    private void showAutoVoiceNoteDialog() {
        // Runs only when the crowd's enterprise PTT is not disabled and the container is a
        // ConversationActivity, since showBaseDialog is called on that type.
        if (getCrowdIsEnterprisePttFeatureEnabled()) {
            final IConversationContainer conversationContainer = mConversationContainer.get();

            if (conversationContainer != null
                    && conversationContainer instanceof ConversationActivity) {
                final ConversationActivity conversationActivity =
                        (ConversationActivity) conversationContainer;

                // Held in mAutoVoiceNoteDialog so destroy can dismiss it.
                mAutoVoiceNoteDialog = new CrowdAutoVoiceNoteDialog(mCrowd)
                        .make(conversationActivity);
                conversationActivity.showBaseDialog(mAutoVoiceNoteDialog);
            }
        }
    }

    private void toggleMemberList() {
        final IConversationContainer conversationContainer =
                mConversationContainer.get();

        if (conversationContainer != null) {
            // Shows the list in the content frame under MEMBER_LIST_FRAGMENT_TAG, which
            // onBackStackEntryChanged checks; the other branch clears the frame. The top bar
            // button follows the new state in both branches.
            if (mMembersListFragment == null) {
                mMembersListFragment = newMembersListFragment();
                conversationContainer.setContentFrame(mMembersListFragment, MEMBER_LIST_FRAGMENT_TAG);

                ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(true);
            } else {
                mMembersListFragment = null;
                conversationContainer.setContentFrame(null, null);

                ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(false);
            }
        }
    }

    @Override
    public void onBackStackEntryChanged(String backStackEntryName) {
        // A return to the content fragment closes the member list, or the map if no member list is
        // open.
        if ("CONTENT_FRAGMENT".equals(backStackEntryName)) {

            if ((mCrowd != null) && (mMembersListFragment != null)) {
                toggleMemberList();
            } else if (isMapFragmentVisible()) {
                setMapFragment(null);
            }
        }

        /*
         * If there is no member list fragment on top, sets the button to false.
         */
        if (!MEMBER_LIST_FRAGMENT_TAG.equals(backStackEntryName)) {
            ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(false);
        }
    }

    @Override
    public void onCrowdUpdated(Crowd crowd, List<CrowdCallParticipant> crowdMembers) {
        // Read before mCrowd is replaced, since later steps need to know whether this is the first
        // load for the address.
        boolean isNewCrowd = (mCrowd == null);

        /*
         * If the new one and the previous don't have the same configurations we must forcibly
         * create a new ControlBars.
         */
        final IConversationContainer conversationContainer = mConversationContainer.get();

        // The control bar is rebuilt when there is none, the crowd is new, or the owner, active,
        // broadcast or PTT-disabled flag has changed. mCrowd is set first so getBottomFragment
        // sees the new flags; for example, a crowd that becomes inactive gets the not-available
        // bar.
        if (conversationContainer != null) {
            /* Crowd Update */
            if ((mControlBarFragment == null)
                    || (isNewCrowd)
                    || (mCrowd.isCurrentUserOwner() != crowd.isCurrentUserOwner())
                    || (mCrowd.isActive() != crowd.isActive())
                    || (mCrowd.isBroadcast() != crowd.isBroadcast())
                    || (mCrowd.isPttFeatureDisabled() != crowd.isPttFeatureDisabled())) {
                mControlBarFragment = null;
                mCrowd = crowd;
                conversationContainer.setBottomFrame(getBottomFragment(true));
            }

            mCrowd = crowd;
            conversationContainer.updateOptionsMenu();
        }

        // Assigned here as well so the crowd is stored even when the container is gone.
        mCrowd = crowd;

        // A value of 0 on an active crowd brings up the auto voice note dialog on every update
        // where both still hold.
        if (mCrowd.isActive() && mCrowd.getAutoVoiceNoteEnabled() == 0) {
            showAutoVoiceNoteDialog();
        }

        /* Crowd Members Statues Update */
        setCrowdParticipantsMap(crowdMembers);

        // Runs after the map is replaced, so the status and membership checks use the new members.
        processParticipants();

        updateTitle();

        IdenDispatchPhone ipDispatch = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();

        // The early wakeup runs only on the first load for an address, with XMPP connected and PTT
        // allowed.
        if (isNewCrowd && ipDispatch.isXmppConnected() && !mCrowd.isPttDisabled()) {
            startEarlyWakeup();
        }

        // The top bar is touched only while its fragment is attached.
        if (mTopBarFragment.isAdded() && (!mTopBarFragment.isDetached())) {
            updateTopBarFragment();
        }

        if (!mCrowd.isActive()) {
            // Ends the call, but doesn't delete the crowd.
            endCall();
        } else {
            requestStartCall();
        }
    }

    @Override
    public boolean getCrowdIsEnterprise() {
        return (mCrowd != null && mCrowd.isEnterprise());
    }

    private void updateTopBarFragment() {
        if (mShouldCheckExtras) {
            mShouldCheckExtras = false;

            boolean showMemberList = getExtras().getBoolean("show_member_list_crowd", false);

            if (showMemberList) {
                toggleMemberList();
            }

            ((CrowdTopBarFragment) mTopBarFragment).updateMemberListButton(showMemberList);
        }

        ((CrowdTopBarFragment) mTopBarFragment).onCrowdUpdated(mCrowd);
    }

    private void processParticipants() {
        final Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        final DispatchCall dispatchCall = ipDispatch.getForegroundDispatchCall();
        final DispatchConnection connection = dispatchCall.getConnection();
        CrowdCallConnection crowdCallConnection = null;

        // The middle clause just assigns the cast connection, and the status check skips a call
        // that is already idle.
        if ((connection instanceof CrowdCallConnection) &&
                ((crowdCallConnection = (CrowdCallConnection) connection) == crowdCallConnection) &&
                (dispatchCall.getState() != DispatchCall.State.IDLE_OR_DISCONNECTED)) {

            final String myId = ipDispatch.getDispatchId();
            final String talkerId = crowdCallConnection.getTalker();

            // If the current user or the current talker is no longer in the member map, the call
            // is ended; statuses are still refreshed afterwards.
            if ((!mCrowdParticipantMap.containsKey(myId))
                    || (!TextUtils.isEmpty(talkerId) && !mCrowdParticipantMap
                    .containsKey(talkerId))) {
                endCall();
            }

            updateParticipantsStatus(crowdCallConnection);
            if (dispatchCall.getState() == DispatchCall.State.LISTENING) {
                talkerChanged(crowdCallConnection);
            }
        } else if (mMembersListFragment != null) {
            mMembersListFragment.loadMembers(new ArrayList<>(mCrowdParticipantMap
                    .values()));
        }
    }

    private void setCrowdParticipantsMap(List<CrowdCallParticipant> crowdMembers) {
        // If addresses repeat, the later entry wins; statuses on the previous map's objects are
        // not carried over.
        Map<String, CrowdCallParticipant> crowdMembersMap = new HashMap<>();

        for (CrowdCallParticipant crowdMember : crowdMembers) {
            crowdMembersMap.put(crowdMember.getAddress(), crowdMember);
        }

        mCrowdParticipantMap = crowdMembersMap;
    }

    private void updateTitle() {
        if (mCrowd != null) {
            final int count = getMemberCount();
            // For example, 5 members with 3 joined use title_members with (3, 5), while an idle
            // call uses title_members_idle with 5.
            if (mJoinedCount != 0) {
                super.setTitle(mCrowd.getAlias(), null,
                        mContext.getString(R.string.title_members, mJoinedCount, count));
            } else {
                super.setTitle(mCrowd.getAlias(), null,
                        mContext.getString(R.string.title_members_idle, count));
            }
        }
    }

    private int getMemberCount() {
        // Falls back to the crowd's own member list when no participant map is held.
        return mCrowdParticipantMap != null ? mCrowdParticipantMap.size() : mCrowd.getCrowdMembers().size();
    }

    private void updateParticipantsStatus(CrowdCallConnection connection) {
        if (mCrowdParticipantMap == null) {
            return;
        }
        // The connection's participants are keyed by address and matched against the local map;
        // local members missing from the connection keep their previous status.
        HashMap<String, com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipant> participants =
                connection.getAllParticipants();

        String originator = connection.getOriginator();
        String dispatchId = MainApp.getInstance().getIpDispatch().getDispatchId();

        int joinedCount = 0;
        boolean recording = false;

        for (CrowdCallParticipant participant : mCrowdParticipantMap.values()) {
            final com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdCallParticipant crowdParticipant =
                    participants.get(participant.getAddress());

            if (crowdParticipant != null) {
                final CrowdCallParticipantStatus callStatus = crowdParticipant.getStatus();
                // The call originator and the current user always count as joined, whatever status
                // the connection reports for them.
                if ((originator != null && originator.equals(participant.getAddress()))
                        || (participant.getAddress().equals(dispatchId))) {
                    participant.setStatus(ParticipantStatus.Joined);
                    joinedCount++;
                } else {

                    // For example, if the current user is A, B is the originator, C is JOINED and
                    // D was DROPPED with ACCT_NOT_FOUND, then A, B and C are Joined and D is
                    // NotCapable, giving a joined count of 3. An unlisted status means Pending.
                    switch (callStatus.status) {
                        case JOINED:
                            participant.setStatus(ParticipantStatus.Joined);
                            joinedCount++;
                            break;
                        case DROPPED:
                            participant.setStatus(getDroppedStatus(callStatus.droppedReason));
                            break;
                        case INVALID:
                            participant.setStatus(ParticipantStatus.NotCapable);
                            break;
                        default:
                            participant.setStatus(ParticipantStatus.Pending);
                    }
                }

                // The recording indicator turns on if any participant other than the current user
                // is recording the call.
                if (!participant.getAddress().equals(dispatchId)
                        && callStatus.recordingCall
                        && !recording) {
                    recording = true;
                }
            }
        }

        if (mMembersListFragment != null) {
            mMembersListFragment.loadMembers(new ArrayList<>(mCrowdParticipantMap
                    .values()));
        }

        // Stored before updateTitle so the title shows the new count.
        mJoinedCount = joinedCount;

        updateTitle();

        updateUiForPttRecording(new RecordingInfo(mContext, recording));
    }

    private void clearParticipantStatus() {
        if (mCrowdParticipantMap != null) {
            for (CrowdCallParticipant participant : mCrowdParticipantMap.values()) {
                // Every member goes back to Pending when the call ends, so no statuses are left
                // from the last call.
                participant.setStatus(ParticipantStatus.Pending);
            }

            if (mMembersListFragment != null) {
                mMembersListFragment.loadMembers(new ArrayList<>(mCrowdParticipantMap
                        .values()));
            }
        }
    }

    private ParticipantStatus getDroppedStatus(CrowdCallParticipantStatus.DroppedReason droppedReason) {
        ParticipantStatus stats;
        // An unknown account means the member cannot take part; an unavailable user or a page
        // reject stays Pending, which shows them as still reachable. Any other reason counts as
        // Left.
        switch (droppedReason) {
            case ACCT_NOT_FOUND:
                stats = ParticipantStatus.NotCapable;
                break;
            case USER_NOT_AVAILABLE:
            case PAGE_REJECT:
                stats = ParticipantStatus.Pending;
                break;
            default:
                stats = ParticipantStatus.Left;
                break;
        }
        return stats;
    }

    /**
     * Bound to the main looper so status updates touch the UI on the main thread.
     */
    private final Handler mCrowdCallMessagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALL_STATUS:
                    AsyncResult ar = (AsyncResult) msg.obj;
                    DispatchCallStatusData statusData =
                            (DispatchCallStatusData) ar.result;
                    // Only crowd-call status data is handled, and its connection is cast to
                    // CrowdCallConnection.
                    if (statusData.getStatusType() == DispatchCallStatusData.StatusType.CROWDCALL_DATA) {
                        updateParticipantsStatus(
                                (CrowdCallConnection) statusData.getDispatchConnection());

                        // The talker subtitle is updated only while this crowd's call is in
                        // LISTENING.
                        if (PttUtils.getCallState(getAddress()) == DispatchCall.State.LISTENING) {
                            talkerChanged((CrowdCallConnection) statusData.getDispatchConnection());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void requestCrowdInfo() {
        // Any load still running is cancelled before a new one starts for the current address; the
        // contacts permission state is passed to the task.
        if (mCrowdLoadTask != null) {
            mCrowdLoadTask.cancel();
        }

        mCrowdLoadTask = new CrowdLoadTask(mContext, PermissionManager
                .hasContactsPermissions(mContext), this);

        mCrowdLoadTask.execute(getAddress());
    }

    private void leaveCrowd() {
        final IConversationContainer conversationContainer = mConversationContainer.get();

        // Leaving needs a network. The call is ended before removeMe, which gets the crowd's
        // address and its restriction flags.
        if (MainApp.getInstance().canBeOnline()) {
            if (conversationContainer != null) {
                conversationContainer
                        .showProgress(R.string.crowd_leave_inprogress);
            }

            endCall();

            CrowdManager.getInstance().removeMe(mCrowd.getAddress(),
                    mCrowd.isEnterprise(),
                    mCrowd.isBroadcast(),
                    mCrowd.isExitRestricted(),
                    mCrowd.isPttFeatureDisabled());
        } else {
            if (conversationContainer != null) {
                conversationContainer
                        .showErrorMessage(R.string.network_not_available);
            }
        }
    }

    private void deleteCrowd() {
        final IConversationContainer conversationContainer = mConversationContainer.get();

        // Deleting also needs a network. The progress shown here is dismissed by
        // CrowdListener.onCrowdDeleted when that event matches this crowd.
        if (MainApp.getInstance().canBeOnline()) {
            if (conversationContainer != null) {
                conversationContainer
                        .showProgress(R.string.crowd_delete_inprogress);
            }

            endCall();

            CrowdManager.getInstance().deleteCrowd(mCrowd.getAddress());
        } else {
            if (conversationContainer != null) {
                conversationContainer
                        .showErrorMessage(R.string.network_not_available);
            }
        }
    }

    private void editCrowd() {
        // Opens crowd management in edit mode for this crowd id; FLAG_ACTIVITY_NEW_TASK lets the
        // activity start from a context that is not an Activity.
        if (!AccountUtils.hasSubscriptionError(mContext)) {
            Intent intent = new Intent(mContext, CrowdManagementActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("crowdId", mCrowd.getId());
            intent.putExtra("edit", true);
            mContext.startActivity(intent);
        } else {
            final IConversationContainer conversationContainer = mConversationContainer.get();

            if (conversationContainer != null) {
                conversationContainer.showSubscriptionPendingErrorDialog();
            }
        }
    }

    //Updates the header with the participant name.
    private void talkerChanged(CrowdCallConnection callConnection) {
        // Nothing changes once the connection is no longer alive.
        if (!callConnection.isAlive()) {
            return;
        }

        String talker = callConnection.getTalker();

        if (!TextUtils.isEmpty(talker)) {
            // A talker id without an urban part is prefixed with the user's own urban id and "*"
            // so it matches the map keys; for example, own urban id U and talker 123 give U*123.
            if (!DispatchNumberUtils.isUrbanPresent(talker)) {
                String user = DispatchNumberUtils.getOwnUrbanId();
                talker = user + "*" + talker;
            }
            updateSubtitle(talker);
        }

    }

    private void updateSubtitle(String participantID) {
        // Shows the member's display name when the id is in the map, otherwise the raw id; a null
        // or empty id clears the override.
        if (!TextUtils.isEmpty(participantID) && mCrowdParticipantMap != null) {
            CrowdCallParticipant participant = mCrowdParticipantMap.get(participantID);
            if (participant != null) {
                setSubtitleOverride(participant.getDisplayName());
                return;
            }
        }
        setSubtitleOverride(participantID);

    }

    private Bundle getExtras() {
        final IConversationContainer conversationContainer = mConversationContainer.get();

        Bundle extras = null;
        if (conversationContainer != null) {
            extras = conversationContainer.getExtras();
        }
        // Falls back to Bundle.EMPTY so callers can read extras without null checks.
        if (extras == null) {
            extras = Bundle.EMPTY;
        }

        return extras;
    }

    @Override
    public void onDispatchButtonDown(DeviceInputEvent.Source deviceInputSource) {
        // A crowd whose map holds a single entry has nobody to call, so the empty-crowd dialog is
        // shown instead, and it offers deletion.
        if (mCrowdParticipantMap.size() == 1) {
            showEmptyCrowdDialog();
        } else {
            super.onDispatchButtonDown(deviceInputSource);
        }
    }

    private void showEmptyCrowdDialog() {
        final IConversationContainer conversationContainer = mConversationContainer.get();
        if (conversationContainer != null) {
            final EmptyCrowdDialog dialog = new EmptyCrowdDialog();
            dialog.setListener(new EmptyCrowdDialog.Callback() {
                @Override
                public void onDelete() {
                    deleteCrowd();
                }
            });

            conversationContainer.showDialog(dialog);
        }
    }

    private void showDeleteCrowdDialog() {
        final IConversationContainer conversationContainer = mConversationContainer.get();

        if (conversationContainer != null) {
            // A subscription error shows the pending-subscription dialog instead of the delete
            // confirmation; the leave dialog below uses the same check.
            if (!AccountUtils.hasSubscriptionError(mContext)) {
                final DeleteCrowdDialog dialog = new DeleteCrowdDialog();
                dialog.setListener(new DeleteCrowdDialog.Callback() {
                    @Override
                    public void onDelete() {
                        deleteCrowd();
                    }
                });

                conversationContainer.showDialog(dialog);
            } else {
                conversationContainer.showSubscriptionPendingErrorDialog();
            }
        }
    }

    private void showLeaveCrowdDialog() {
        final IConversationContainer conversationContainer = mConversationContainer.get();

        if (conversationContainer != null) {
            if (!AccountUtils.hasSubscriptionError(mContext)) {
                final LeaveCrowdDialog dialog = new LeaveCrowdDialog();
                dialog.setListener(new LeaveCrowdDialog.Callback() {
                    @Override
                    public void onLeave() {
                        leaveCrowd();
                    }
                });

                conversationContainer.showDialog(dialog);
            } else {
                conversationContainer.showSubscriptionPendingErrorDialog();
            }
        }
    }

    @Override
    public int getMenuResource() {
        // 0 means no crowd menu; the crowd owner and other members get different menus, and only
        // while the crowd is active.
        int menuResourceId = 0;
        if ((mCrowd != null) && (mCrowd.isActive())) {
            if (mCrowd.isCurrentUserOwner()) {
                menuResourceId = R.menu.conversation_crowd_owner_menu;
            } else {
                menuResourceId = R.menu.conversation_crowd_member_menu;
            }
        }
        return menuResourceId;
    }

    @Override
    public boolean onOptionsItemSelected(int itemId) {
        boolean handled = true;
        switch (itemId) {
            case R.id.auto_voice_note_permission:
                switchAutoVoiceNote();
                break;
            case R.id.remove_me:
                showLeaveCrowdDialog();
                break;

            case R.id.delete_crowd:
                showDeleteCrowdDialog();
                break;

            case R.id.edit_crowd:
                editCrowd();
                break;

            default:
                handled = super.onOptionsItemSelected(itemId);
        }
        return handled;
    }

    @Override
    public int getAutoVoiceNoteConfiguration() {
        // -1 signals that no crowd is loaded.
        return (mCrowd != null ? mCrowd.getAutoVoiceNoteEnabled()
                : -1);
    }

    @Override
    public boolean getCrowdIsExitNotRestricted() {
        return mCrowd != null && !mCrowd.isExitRestricted();
    }

    @Override
    public boolean getCrowdIsEnterpriseCommunicationAllowed() {
        return mCrowd != null && !mCrowd.isEnterpriseCommunicationRestricted();
    }

    @Override
    public boolean getCrowdIsCommunicationAllowed() {
        return mCrowd != null && !mCrowd.isCommunicationRestricted();
    }

    @Override
    public boolean getCrowdIsEnterprisePttFeatureEnabled() {
        return mCrowd != null && !mCrowd.isEnterprisePttDisabled();
    }

    private boolean getCrowdIsPttFeatureEnabled() {
        return mCrowd != null && !mCrowd.isPttDisabled();
    }

    private void switchAutoVoiceNote() {
        int currentAutoVoiceNoteValue = mCrowd.getAutoVoiceNoteEnabled();
        int newAutoVoiceNoteValue = currentAutoVoiceNoteValue;

        // -1 or 0 becomes 1, and 1 becomes 0; any other value is written back unchanged.
        if (currentAutoVoiceNoteValue == -1 || currentAutoVoiceNoteValue == 0) {
            newAutoVoiceNoteValue = 1;
        } else if (currentAutoVoiceNoteValue == 1) {
            newAutoVoiceNoteValue = 0;
        }

        mCrowd.setAutoVoiceNoteEnabled(newAutoVoiceNoteValue);

        // The crowd is saved on a background thread with empty sets of added and removed members.
        // A failure is only logged, and the in-memory value stays switched.
        new Thread(() -> {
            try {
                new CrowdDAO().updateCrowd(mContext, mCrowd,
                        Collections.emptySet(), Collections.emptySet());
            } catch (CrowdOperationException e) {
                OLog.e(TAG, "Error updating crowd: " + e);
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(DeviceInputEvent deviceInputEvent) {
        // When PTT is disabled for the crowd, the base handler is skipped and the key is reported
        // as not handled; onKeyUp follows the same rule.
        return ((getCrowdIsPttFeatureEnabled()) && super.onKeyDown(deviceInputEvent));
    }

    @Override
    public boolean onKeyUp(DeviceInputEvent deviceInputEvent) {
        return ((getCrowdIsPttFeatureEnabled()) && super.onKeyUp(deviceInputEvent));
    }

    private class CrowdListener implements CrowdManager.CrowdManagerListener {

        @Override
        public void onCrowdDeleted(String crowdAddress, CrowdManager.CrowdManagerException exception) {
            // Reacts only to events for the crowd shown here; it dismisses the progress dialog and
            // reloads the crowd.
            if (mCrowd != null && mCrowd.getAddress().equals(crowdAddress)) {
                final IConversationContainer conversationContainer =
                        mConversationContainer.get();

                if (conversationContainer != null) {
                    conversationContainer.dismissProgress();
                    conversationContainer.updateOptionsMenu();
                }
                requestCrowdInfo();
            }
        }

        @Override
        public void onCrowdCreated(String crowdAddress, CrowdManager.CrowdManagerException exception) {
            if (mCrowd != null && mCrowd.getAddress().equals(crowdAddress)) {
                requestCrowdInfo();
                final IConversationContainer conversationContainer =
                        mConversationContainer.get();
                if (conversationContainer != null) {
                    conversationContainer.updateOptionsMenu();
                }
            }
        }

        @Override
        public void onCreateCrowdResultReceived(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            // DO NOTHING
        }

        @Override
        public void onDeleteCrowdResultReceived(String crowdAddress, CrowdManager.CrowdManagerException ex) {
            // Handled like a deletion event, with a further menu refresh.
            onCrowdDeleted(crowdAddress, ex);

            final IConversationContainer conversationContainer = mConversationContainer.get();
            if (conversationContainer != null) {
                conversationContainer.updateOptionsMenu();
            }
        }

        @Override
        public void onCrowdsQueryAllCompleted(CrowdManager.CrowdManagerException exception) {
            // DO NOTHING
        }

        @Override
        public void onCrowdUpdated(String crowdAddress, CrowdManager.CrowdManagerException exception) {
            // Reloads whatever address the update names, since no address check is made here.
            requestCrowdInfo();
            final IConversationContainer conversationContainer =
                    mConversationContainer.get();
            if (conversationContainer != null) {
                conversationContainer.updateOptionsMenu();
            }
        }
    }

    /**
     * Listen the add/remove contacts
     */
    private final class ContactObserver extends ContentObserver {

        ContactObserver() {
            // The handler binds to the looper of the thread that builds the observer, which is the
            // one running start.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any contact change reloads the crowd, so contact-derived member details are fetched
            // again.
            requestCrowdInfo();
        }
    }
}
