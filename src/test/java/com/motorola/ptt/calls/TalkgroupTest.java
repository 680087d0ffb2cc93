package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.contacts.ContactTestSetupKt;
import com.motorola.ptt.contacts.DeviceContacts;
import com.motorola.ptt.conversation.Conversation;
import com.motorola.ptt.conversation.ConversationDAO;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.servers.StandInServerRule;
import com.motorola.ptt.settings.TestWaitKt;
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
 * Talkgroups on the NDM dispatch network. Ivo (55*400*21, whose company has NDM at the
 * back-end stand-in) signed in; the configuration registration lets the app attach NDM, whose
 * service configuration and registration (the engine's stand-in) bring it into service. A talkgroup
 * joined by the JOIN_TALKGROUP broadcast, then one from the talkgroup list (its conversation's join
 * button); PTT talks, the release frees the floor, another member talks (listening), the end
 * button ends the call, which lands in the talkgroup's conversation. A number out of 1..255 is
 * refused before anything reaches the network.
 * One test: the dispatch layer's singletons keep the first test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowNdmClient.ShadowXml.class, ShadowMediaEngine.class,
        ShadowMDTAudioSystem.class, ShadowToneAudioManager.class, ShadowCallRecorderManager.class,
        ShadowFirebaseCrashlytics.class})
public class TalkgroupTest {
    private static final String ME = "55*400*21";

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Dispatch dispatch = MainApp.getInstance().getIpDispatch();

    /**
     * A Delta Couriers user (Ivo here) as the login and activation leave him, MainService bound,
     * NDM attached as the app does.
     */
    static void signIn(StandInServerRule stand, String user, String password, String ufmi) {
        Application app = RuntimeEnvironment.getApplication();
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        TestWaitKt.forgetOldApplication();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preferences_welcome_complete", true)
                .putBoolean("preference_new_terms_and_condition", true)
                .putBoolean("service_enabled", true).commit();
        AccountHelper.newAccount(app, user, password);
        AccountHelper.updateAccount(app, password, user + ";" + password + ";delta-bu-1;localhost:8443;0",
                null, null);
        NdmSettings.getInstance(app).refresh();
        dispatch.setDispatchId(ufmi);
        AccountHelper.setAuthToken(app, stand.server().tokenFor(user));
        AccountHelper.setXmppAccount(app, ufmi + "@ptt.example;secret;localhost;5222");
        XmppAccount.initialize(app);
        OmicronConfigRegistration.getInstance();
        OmicronConfigRegistration.startConfigRequest(null);

        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
        MainApp.getInstance().startMainService();
        CallSession.idle();
        MainApp.getInstance().attach();
        await(() -> dispatch.getDispatchServiceState(Dispatch.Technology.NDM).getState() == 0);
    }

    /** Joined as the account, the NDM service and the talkgroup's conversation say. */
    private void awaitJoined(String talkgroup) {
        await(() -> talkgroup.equals(PttUtils.getNdmAccountTgId())
                && dispatch.getDispatchServiceState(Dispatch.Technology.NDM).getTalkgroupId()
                == Integer.parseInt(talkgroup) && joinedEventIn("#" + talkgroup));
    }

    private boolean joinedEventIn(String address) {
        Conversation conversation = new ConversationDAO().getConversation(app, address, false);
        return conversation != null && new ConversationEventDAO().getContentEvents(app,
                ConversationEvent.EventType.Control).stream().anyMatch(event ->
                event.getConversationId() == conversation.getId() && event.getSubtype()
                        == ConversationEvent.EventControlSubtype.TalkgroupJoined.getValue());
    }

    static DispatchCall.State state() {
        return MainApp.getInstance().getMainServiceBinder().getDispatchDetailState();
    }

    static void touch(ConversationActivity screen, int action) {
        long now = SystemClock.uptimeMillis();
        screen.findViewById(R.id.ptt_button)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        CallSession.idle();
    }

    @Test
    public void talkgroupIsJoinedAndTalkedIn() {
        signIn(stand, "2001", "Delta#2024a", ME);
        ShadowNdmClient engine = ShadowNdmClient.engine();

        // refused by the app: nothing is asked of the network
        PttUtils.joinGroup(app, "#256");
        await(() -> app.getString(R.string.message_dispatch_invalid_number)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", PttUtils.getNdmAccountTgId());
        // the broadcast other apps send
        PttUtils.joinGroup(app, "#47");
        awaitJoined("47");

        // from the talkgroup list: its conversation, then its join button
        DeviceContacts contacts = DeviceContacts.install();
        long contact = contacts.add("Dispatch", "#131");
        MainActivity main = ContactTestSetupKt.mainScreenWithList(7);
        TestWaitKt.waitFor("the talkgroup", 20000,
                () -> ContactTestSetupKt.listRows(main).contains("Dispatch"));
        ContactTestSetupKt.contextItem(main, 1, R.id.menu_talk_group_call);
        Intent conversation = shadowOf(main).getNextStartedActivity();
        assertEquals("#131", conversation.getStringExtra("address"));
        ConversationActivity screen =
                Robolectric.buildActivity(ConversationActivity.class, conversation).setup().get();
        CallSession.idle();
        screen.findViewById(R.id.right_button).performClick();
        awaitJoined("131");
        await(() -> !screen.findViewById(R.id.right_button).isEnabled());

        // PTT: talking; released; another member talks: listening; ended with the end button
        touch(screen, MotionEvent.ACTION_DOWN);
        await(() -> state() == DispatchCall.State.TALKING);
        touch(screen, MotionEvent.ACTION_UP);
        await(() -> state() != DispatchCall.State.TALKING && PttUtils.isDispatchCallActive());
        engine.memberTalks("55*400*22");
        await(() -> state() == DispatchCall.State.LISTENING);
        assertEquals("55*400*22", PttUtils.getTgTalkerId());
        engine.memberStops();
        await(() -> state() != DispatchCall.State.LISTENING && PttUtils.isDispatchCallActive());
        screen.findViewById(R.id.left_button).performClick();
        await(() -> state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
        ConversationEvent call = new ConversationEventDAO().getNewestPttEvent(app, "#131");
        assertEquals(ConversationEvent.EventType.Call, call.getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, call.getDirection());

        // a member's group call paged in: listening, and the incoming call is in the conversation
        engine.pageIn();
        engine.memberTalks("55*400*22");
        await(() -> state() == DispatchCall.State.LISTENING);
        engine.memberStops();
        screen.findViewById(R.id.left_button).performClick();
        await(() -> state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
        assertEquals(ConversationEvent.EventDirection.Incoming,
                new ConversationEventDAO().getNewestPttEvent(app, "#131").getDirection());

        // its contact deleted: the title falls back to the number
        TextView title = screen.findViewById(R.id.text_view_title);
        assertEquals("Dispatch", title.getText().toString());
        contacts.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact), null, null);
        await(() -> "#131".equals(title.getText().toString()));
    }

    @After
    public void logOut() {
        MainApp.getInstance().detach();
        await(() -> !dispatch.isXmppConnected());
    }
}
