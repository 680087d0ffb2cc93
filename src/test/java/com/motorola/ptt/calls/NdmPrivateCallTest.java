package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.await;
import static com.motorola.ptt.calls.TalkgroupTest.state;
import static com.motorola.ptt.calls.TalkgroupTest.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.servers.StandInServerRule;
import com.motorola.ptt.start.ShadowFirebaseCrashlytics;
import com.motorola.ptt.util.PttUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Private calls and alerts on the NDM dispatch network: Joana (55*400*22, whose company has NDM at
 * the back-end stand-in) signed in as in TalkgroupTest calls Ivo (55*400*21), whom the app does
 * not reach over Omicron: PTT talks, the release frees the floor, the end button ends the call,
 * which lands in his conversation; a call alert to him is sent; his private call paged in is
 * listened to, and his call alert posts its notification.
 * One test: the dispatch layer's singletons keep the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowNdmClient.ShadowXml.class, ShadowMediaEngine.class,
        ShadowMDTAudioSystem.class, ShadowToneAudioManager.class, ShadowCallRecorderManager.class,
        ShadowFirebaseCrashlytics.class})
public class NdmPrivateCallTest {
    // The one peer address in this test: its conversation is opened, and every engine event below
    // is paged in from it.
    private static final String IVO = "55*400*21";
    // The notification id the incoming alert is looked up under. The test only checks that a
    // notification exists at this id and that it carries IVO.
    private static final int ALERT_NOTIFICATION_ID = 25;

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    // Both conditions must hold at the same poll, so a phase never starts while either the call
    // state or PttUtils still shows a call.
    private void awaitEnded() {
        await(() -> state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
    }

    @Test
    public void privateCallsAndCallAlertsGoOverNdm() {
        // Signs in the way TalkgroupTest does, with this test's own address. The engine shadow is
        // taken only after sign-in.
        TalkgroupTest.signIn(stand, "2002", "Delta#2024b", "55*400*22");
        ShadowNdmClient engine = ShadowNdmClient.engine();
        // commit() rather than apply() writes the value before the screen below is built and the
        // alert menu item is clicked.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("has_alert_confirmation", false).commit();
        // setup() runs the whole lifecycle up to visible, so the PTT touch and the menu click work
        // on a live screen.
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("address", IVO)
                        .putExtra("CAN_START_CALL", true)).setup().get();
        CallSession.idle();

        // PTT: talking; released; ended with the end button
        touch(screen, MotionEvent.ACTION_DOWN);
        await(() -> state() == DispatchCall.State.TALKING);
        // The talking call must be carried by NDM, checked on the main service binder.
        assertEquals(Dispatch.Technology.NDM, MainApp.getInstance().getMainServiceBinder().getCurrentCallTech());
        touch(screen, MotionEvent.ACTION_UP);
        // After release the call is still active but no longer TALKING. Checking both tells a
        // freed floor apart from an ended call.
        await(() -> state() != DispatchCall.State.TALKING && PttUtils.isDispatchCallActive());
        // left_button ends the call, both here and for the incoming call below.
        screen.findViewById(R.id.left_button).performClick();
        awaitEnded();
        // The newest PTT event in IVO's conversation must be the call that just ended, recorded as
        // outgoing.
        ConversationEvent call = new ConversationEventDAO().getNewestPttEvent(app, IVO);
        assertEquals(ConversationEvent.EventType.Call, call.getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, call.getDirection());

        // a call alert from the conversation's menu: Ivo's paging response ends it as sent
        shadowOf(screen).clickMenuItem(R.id.menu_alert);
        // The expected toast is the success string with IVO appended. The wait ends only when the
        // latest toast equals it exactly.
        await(() -> (app.getString(R.string.alert_successful_toast) + IVO)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The alert also runs as a dispatch call, so it must end before the incoming call is paged
        // in.
        awaitEnded();

        // Ivo's private call paged in: listening while he talks, then ended
        engine.privateCallIn(IVO);
        // privateCallIn pages the call in, then memberTalks gives IVO the floor, which the app
        // shows as LISTENING.
        engine.memberTalks(IVO);
        await(() -> state() == DispatchCall.State.LISTENING);
        // memberStops frees the floor. The call stays active until the end button below is
        // pressed.
        engine.memberStops();
        await(() -> state() != DispatchCall.State.LISTENING && PttUtils.isDispatchCallActive());
        screen.findViewById(R.id.left_button).performClick();
        awaitEnded();
        // The incoming call is now the newest PTT event, ahead of the outgoing one checked
        // earlier.
        assertEquals(ConversationEvent.EventDirection.Incoming,
                new ConversationEventDAO().getNewestPttEvent(app, IVO).getDirection());

        // Ivo's call alert paged in: its notification
        engine.callAlertIn(IVO);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID) != null);
        // The notification's content intent must carry IVO as its address extra.
        assertEquals(IVO, shadowOf(shadowOf(nm).getNotification(ALERT_NOTIFICATION_ID).contentIntent)
                .getSavedIntent().getStringExtra("address"));
    }

    @After
    public void logOut() {
        MainApp.getInstance().detach();
        await(() -> !MainApp.getInstance().getIpDispatch().isXmppConnected());
    }
}
