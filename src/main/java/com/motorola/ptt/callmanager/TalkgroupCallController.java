/*
 * Drives the conversation screen for a talkgroup call. It shows who is currently talking and
 * handles the join, dispatch-button and cancel actions of the talkgroup control bar. Affiliation
 * and call-status events from the IP dispatch layer arrive as messages on a main-thread handler.
 * Affiliation events refresh the join button, and call-status events look up the current talker
 * id. The talker id is shown at once as a subtitle, then replaced by a contact name once a
 * background lookup finds one, but only while the call is listening. destroy() unregisters both
 * event sources and cancels any pending lookup.
 */
package com.motorola.ptt.callmanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TalkgroupControlBar;
import com.motorola.ptt.conversation.buttonbar.ui.TalkgroupControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall.State;
import com.motorola.ptt.input.DeviceInputEvent.Source;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.permission.PermissionManager;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadTask;

import java.util.HashMap;

public class TalkgroupCallController extends ContactBasedCallController {
    private static final String TAG = "TalkgroupCallController";

    //messages to aggregate
    private static final int AFFILIATION_CHANGED = 0;
    private static final int TALKER_CHANGED = 1;

    /**
     * Bound to the main looper, so both event types run on the UI thread no matter which thread
     * the dispatch layer posts from; msg.what carries one of the two codes above.
     */
    private final Handler mTalkgroupMessagesHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AFFILIATION_CHANGED:
                    onAffiliationChanged();
                    break;
                case TALKER_CHANGED:
                    talkerChanged();
                    break;
            }
        };
    };
    /**
     * Only the most recent talker lookup is kept here, so a newer talker cancels the older lookup
     * before it can overwrite the subtitle.
     */
    private ContactLoadTask mTalkerLoadTask = null;
    /**
     * Cache keyed by the contact's UFMI, holding only contacts that have a non-empty name; it is
     * filled from the lookup's background step and read in setTalkerId.
     */
    private final HashMap<String, Contact> mTalkerMap = new HashMap<String, Contact>();

    TalkgroupCallController(IConversationContainer conversationContainer) {
        super(conversationContainer);
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        dispatch.registerForAffiliationChanged(mTalkgroupMessagesHandler, AFFILIATION_CHANGED, null);
        dispatch
                .registerForDispatchCallStatus(mTalkgroupMessagesHandler, TALKER_CHANGED, null);
    }

    @Override
    protected TwoButtonsControlBar<? extends ControlBarListener> newBottomFragment(boolean startActive) {

        // The control bar is built for this group's address; touch events from it are tagged
        // SOURCE_CUSTOM, while start() forwards the hardware button as SOURCE_DEDICATED.
        final TalkgroupControlBar fragment = TalkgroupControlBar.newInstance(getAddress(),
                startActive);

        fragment.setControlBarListener(new TalkgroupControlBarListener() {
            @Override
            public void onRequestJoinGroup() {
                // A join request is dropped silently when no main service binder is available.
                MainService.MainServiceBinder mainServiceBinder = getMainServiceBinder();
                if (mainServiceBinder != null) {
                    mainServiceBinder.joinGroup(getAddress());
                }
            }

            @Override
            public void onDispatchButtonTouchUp() {
                sendDispatchButtonUpEvent(Source.SOURCE_CUSTOM);
            }

            @Override
            public void onDispatchButtonTouchDown() {
                sendDispatchButtonDownEvent(Source.SOURCE_CUSTOM);
            }

            @Override
            public void onCancelCall() {
                endCall();
            }
        });
        return fragment;
    }

    @Override
    protected boolean isValidAddress() {
        return PttUtils.isValidGroupNumber(getAddress());
    }

    private void onAffiliationChanged() {
        ((TalkgroupControlBar) mControlBarFragment).updateJoinButton();
    }

    @Override
    public void start() {
        super.start();

        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        dispatch.registerForAffiliationChanged(mTalkgroupMessagesHandler, AFFILIATION_CHANGED, null);
        dispatch.registerForDispatchCallStatus(mTalkgroupMessagesHandler, TALKER_CHANGED, null);

        // Reads the current talker right away, so the subtitle is correct without waiting for the
        // next call-status event.
        talkerChanged();

        requestRemoteRecording();

        // If the dedicated dispatch button is already held when the screen starts, it is replayed
        // as a button-down so the press is not lost.
        Boolean isDispatchButtonDown = InputManager.getInstance().isDispatchButtonDown();
        if (isDispatchButtonDown) {
            onDispatchButtonDown(Source.SOURCE_DEDICATED);
        }
    }

    /**
     * Updates the recording views for a non-private recording while the foreground call is
     * listening or talking.
     */
    private void requestRemoteRecording() {
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        DispatchCall call = dispatch.getForegroundDispatchCall();
        State callState = call.getState();
        // Recording views are refreshed only while audio is flowing, whether listening or talking.
        if (callState == State.LISTENING || callState == State.TALKING) {
            boolean isPrivate = false;

            updateUiForPttRecording(new RecordingInfo(mContext, isPrivate));
        }
    }

    @Override
    public void destroy() {
        super.destroy();

        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        dispatch.unregisterForAffiliationChanged(mTalkgroupMessagesHandler);
        dispatch
                .unregisterForDispatchCallStatus(mTalkgroupMessagesHandler);

        // Cancelling the pending lookup and clearing the field keeps a late result from setting
        // the subtitle on a destroyed screen.
        if (mTalkerLoadTask != null) {
            mTalkerLoadTask.cancel();
            mTalkerLoadTask = null;
        }
    }

    @Override
    public int getAutoVoiceNoteConfiguration() {
        return -1;
    }

    @Override
    public void updateUiForDispatchCallState(State state) {
        // The talker name applies only while listening; any other state stops the lookup and drops
        // the subtitle override before the base class updates the UI.
        if (state != State.LISTENING) {
            if (mTalkerLoadTask != null) mTalkerLoadTask.cancel();
            setSubtitleOverride(null);
        }

        requestRemoteRecording();

        super.updateUiForDispatchCallState(state);
    }

    @Override
    public int getMenuResource() {
        // The view menu is offered when a stored contact exists for this group; otherwise the add
        // menu is used.
        return mContact != null ?
                R.menu.conversation_view_talkgroup_menu : R.menu.conversation_add_talkgroup_menu;
    }

    @Override
    public boolean onOptionsItemSelected(int itemId) {
        switch (itemId) {
            // Both menu items go to the same handler; any other id falls through to the base
            // class.
            case R.id.menu_view_talkgroup:
            case R.id.menu_add_talkgroup:
                handleAddOrViewContact();
                return true;
        }
        return super.onOptionsItemSelected(itemId);
    }

    private void setTalkerId(final String talkerId) {
        Contact contact;
        // A cached talker with a contact shows its name at once; an unknown id shows the raw id
        // until the lookup finishes. A key stored with a null value leaves the subtitle as it was.
        if (mTalkerMap.containsKey(talkerId)) {
            contact = mTalkerMap.get(talkerId);
            if (null != contact) {
                setSubtitleOverride(contact.getName());
            }
        } else {
            setSubtitleOverride(talkerId);
        }

        if (mTalkerLoadTask != null) {
            mTalkerLoadTask.cancel();
        }

        // A new lookup always runs, even on a cache hit, so a changed contact name still reaches
        // the subtitle.
        mTalkerLoadTask = new ContactLoadTask(mContext,
                PermissionManager.hasContactsPermissions(mContext)) {
            @Override
            protected Contact doInBackground(String[] address) {
                Contact c = super.doInBackground(address);
                // Contacts without a name are not cached, so their next lookup falls back to
                // showing the raw id first.
                if (c != null && !TextUtils.isEmpty(c.getName())) {
                    // save on cache
                    mTalkerMap.put(c.getUfmi(), c);
                }
                return c;
            }

            @Override
            protected void onPostExecute(Contact contact) {
                if (contact != null) {
                    // The result is applied only if the group call is still listening, since the
                    // talker may have stopped while the lookup ran.
                    if (PttUtils.getCallState(getAddress()) == State.LISTENING) {
                        setSubtitleOverride(contact.getDisplayName());
                    }
                }
            }
        };
        mTalkerLoadTask.execute(talkerId);
    }

    private void talkerChanged() {
        final String talkerId = PttUtils.getTgTalkerId();

        // An empty talker id is ignored and the current subtitle is left in place.
        if (!TextUtils.isEmpty(talkerId)) {
            setTalkerId(talkerId);
        }
    }
}
