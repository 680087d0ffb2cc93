/*
 * Turns missed-call notifications from the dispatch layer into stored conversation events, and may
 * play a tone as well. The constructor registers this handler for MSG_MISSED_CALL and builds a
 * SoundPool. handleMessage passes each result to onMissedCall. That method maps the numeric call
 * type to an event type, a subtype and a conversation id, and may play a tone. It then stores a
 * missed incoming ConversationEvent and refreshes the event notification when that conversation is
 * not on screen. onDestroy releases the pool and unregisters, so no tone or event follows
 * destruction.
 */
package com.motorola.ptt.call;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.ConversationControllerFactory;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.notification.event.EventNotificationManager;

public class MissedCallInterface extends GenericCallInterface {
    private static final String TAG = "MissedCallInterface";

    /**
     * Built once in the constructor and released in onDestroy; it stays null if the builder threw.
     */
    private SoundPool mSoundPool;

    public MissedCallInterface(
            final Context context, final Dispatch ipDispatch,
            final MainService.MainServiceBinder binder) {
        super(context, ipDispatch, binder);
        mIpDispatch.registerForMissedCallNotification(this, MainService.MSG_MISSED_CALL,
                null);
        initSoundPool();
    }

    private void initSoundPool() {
        try {
            // At most three tone streams can play at the same time.
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(3)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build())
                    .build();
        }
        catch (RuntimeException e) {
            // The failure is logged and reported but not rethrown, so construction still completes
            // and missed events are still stored.
            final String sMsg = "Failed to init SoundPool";
            FirebaseCrashlytics.getInstance().log(sMsg);
            FirebaseCrashlytics.getInstance().recordException(e);
            OLog.e(TAG, sMsg, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling after release keeps a second onDestroy from releasing the pool twice.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        mIpDispatch.unregisterForMissedCallNotification(this);
    }

    @Override
    public void handleMessage(final Message msg) {
        // Only the missed-call message is handled; every other message is ignored.
        if (msg.what == MainService.MSG_MISSED_CALL) {
            onMissedCall((AsyncResult) msg.obj);
        }
    }

    private void onMissedCall(final AsyncResult arg) {
        // A null result is logged at the end and nothing is stored.
        final DispatchCallMissedEvent missedEvent = (DispatchCallMissedEvent) arg.result;

        if (missedEvent != null) {
            OLog.v(TAG, "onMissedCall, missedEvent = " + missedEvent.toString());

            final int callType = missedEvent.getCallType();

            // Blocked talkgroup misses (type 3) return before any tone or stored event. Other
            // types are still stored while the flag is set, though they play no tone.
            if (callType == 3 && GroupCallInterface.mBlockTGNotifications) {
                // TG notifications are blocked
                return;
            }

            // Defaults used for type 1 and for any unlisted code: a private Call keyed by the
            // caller address.
            ConversationEvent.EventType eventType = ConversationEvent.EventType.Call;
            ConversationEvent.EventCallSubtype eventSubtype = ConversationEvent.EventCallSubtype.Private;
            String conversationId = missedEvent.getAddress();
            String originator = null;
            switch (callType) {
                case 1:
                    eventSubtype = ConversationEvent.EventCallSubtype.Private;
                    break;

                case 3:
                    eventSubtype = ConversationEvent.EventCallSubtype.Talkgroup;
                    // The "#" prefix keys talkgroups apart from private chats; for example,
                    // address "1001" becomes conversation "#1001".
                    conversationId = "#" + conversationId;
                    break;

                case 4:
                    // Type 4 is stored as an Alert rather than a Call.
                    eventType = ConversationEvent.EventType.Alert;
                    eventSubtype = ConversationEvent.EventCallSubtype.Private;
                    break;

                case 5:
                    eventSubtype = ConversationEvent.EventCallSubtype.FullDuplex;
                    break;

                case 6:
                    eventSubtype = ConversationEvent.EventCallSubtype.Crowd;
                    // For crowd calls the caller address is kept as the originator, and the
                    // conversation is keyed by the crowd id when one is present.
                    originator = conversationId;
                    // Fall back to the caller address when no crowd id is present
                    final String crowdId = missedEvent.getCrowdId();
                    if (crowdId != null) {
                        conversationId = crowdId;
                    }
                    break;

                default:
                    break;
            }

            // No tone plays when there is no MDT audio system, when talkgroup notifications are
            // blocked (for any call type) or while the dispatch mode is talk.
            if (mBinder.getMDTAudioSystem() != null && !GroupCallInterface.mBlockTGNotifications) {
                if (!(NDMAudioManager.getDispatchMode() == MDTAudioSystem.MODE_DISPATCH_TALK)) {

                    final Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
                    // Full-duplex misses (type 5) sound only when dispatch is not IDLE. For
                    // example, type 5 while IDLE is silent, while type 1 always reaches the tone.
                    if (callType != 5
                            || (callType == 5
                                && ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE)) {
                        // Play the missed call tone
                        try {
                            // The tone is loaded again for each missed call. It plays from the
                            // load-complete listener, because a sample cannot play before loading
                            // finishes, at half volume on both channels with no loop at normal
                            // rate.
                            final int soundId = mSoundPool.load(mContext, R.raw.tone_call_waiting, 1);
                            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                    soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1.0f);
                                }
                            });
                        }
                        catch (RuntimeException e) {
                            final String sMsg2 = "Failed to play missed call tone!";
                            FirebaseCrashlytics.getInstance().log(sMsg2);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            OLog.e(TAG, sMsg2, e);
                        }

                        // In full-duplex ringing mode the MDT ringer starts 2000 ms later on the
                        // calling thread's looper. The mode is checked again then, so a state
                        // change in between suppresses it.
                        if (NDMAudioManager.getDispatchMode() == MDTAudioSystem.MODE_FD_RINGING) {
                            // Also start a tone on the MDT audio system after a delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Only sound tone if state is still the same
                                    if (NDMAudioManager.getDispatchMode()
                                            == MDTAudioSystem.MODE_FD_RINGING) {
                                        mBinder.getMDTAudioSystem().startTone(MDTAudioSystem.TONE_FD_RINGER);
                                    }
                                }
                            }, 2000);
                        }
                    }
                }
            }

            // Visibility decides both whether the event counts as new and whether the notification
            // is refreshed.
            final boolean isVisible =
                    ConversationControllerFactory.getInstance().isConversationVisible(
                            conversationId);

            final ConversationEvent event = new ConversationEvent();

            event.setDirection(ConversationEvent.EventDirection.Incoming);
            event.setMissed(true);
            event.setType(eventType);
            // The subtype is stored as its enum ordinal, so the order of that enum defines the
            // stored values.
            event.setSubtype(eventSubtype.ordinal());

            // Only mark as new when the conversation is not currently visible
            event.setNewEvent(!isVisible);

            // Add timestamp of the missed event
            event.setTimestamp(missedEvent.getTimestamp());

            // Only crowd events carry an originator, since for them the conversation id is no
            // longer the caller.
            if (callType == 6) {
                event.setOriginatorAddress(originator);
            }

            // The event is stored under the possibly rewritten id: "#"-prefixed for talkgroups,
            // the crowd id for crowds.
            new ConversationEventDAO().addEvent(mContext, conversationId, event);

            if (!isVisible) {
                EventNotificationManager.INSTANCE.updateNotification();
            }
        }
        else {
            OLog.e(TAG, "onMissedCall, missedEvent was null");
        }
    }

    /**
     * Missed calls never accumulate a call duration.
     */
    @Override
    protected boolean mustUpdateCallDuration() {
        return false;
    }
}
