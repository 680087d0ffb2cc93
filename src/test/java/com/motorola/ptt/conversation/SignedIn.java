/*
 * Base class for the conversation tests. logIn builds a signed-in session before each test, logOut
 * ends it, and the helpers open the conversation screen, read stored events and poll for
 * conditions. Polling is done by await. It checks the condition, then runs idle, which drains only
 * the main looper and the JingleHandler thread, then sleeps 10 ms, and fails after 15 seconds by
 * default. The signalling server is one process-wide instance, reset both before and after each
 * test. logIn's steps run in a fixed order: permissions, signalling users, preference, dispatch
 * interface, account, config registration, connection, then the main service.
 */
package com.motorola.ptt.conversation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.conversation.attachment.ui.ShareContentActivity;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.entry.Entry;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistration;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.servers.StandInServerRule;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.signalling.SignallingServer;

/**
 * The app signed in as ME (an active user of the back-end stand-in, with its token) and logged in
 * to the signalling stand-in, which holds OTHER as a simulated user; the content server address
 * is the back-end stand-in's, as the config registration hands it out. One test per class: the
 * dispatch layer's singletons keep the first test's application.
 */
@Config(shadows = {ShadowNdmClient.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public abstract class SignedIn {
    // ME is the account this session signs in as, and OTHER is the only user added to the
    // signalling server.
    protected static final String ME = "55*100*1";
    protected static final String OTHER = "55*100*2";

    // Each test gets its own HTTP server through this rule. Tokens and the request log come from
    // http.server().
    @Rule
    public final StandInServerRule http = new StandInServerRule();

    // getInstance returns the same object for every test, which is why logIn and logOut both reset
    // it.
    protected final SignallingServer signalling = SignallingServer.getInstance();
    protected Application app;
    protected XmppRil ril;

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // Permissions that every conversation test needs. Subclasses grant further ones
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Reset runs before addUser, so users from an earlier test are gone before OTHER is added.
        signalling.reset();
        signalling.addUser(OTHER, null);
        // commit writes synchronously, so the flag is stored before the dispatch phone is fetched
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("service_enabled", true)
                .commit();
        // The cast fails with ClassCastException if the dispatch object is not an
        // IdenDispatchPhone. The XMPP interface is then taken from it for the OMICRON technology.
        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        ril = (XmppRil) phone.getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        idle();
        // what the account activation and login store
        AccountHelper.newAccount(app, ME, "secret");
        // The token is issued by this test's HTTP server for that number.
        AccountHelper.setAuthToken(app, http.server().tokenFor("5511990000001"));
        // The XMPP account is written as four semicolon-separated fields, ending in host localhost
        // and port 5222.
        AccountHelper.setXmppAccount(app, ME + "@ptt.example;secret;localhost;5222");
        // the configuration registration: own capabilities, content server address
        OmicronConfigRegistration.getInstance();
        OmicronConfigRegistration.startConfigRequest(null);
        // The dispatch id is set before XmppAccount.initialize and the attach, and await then
        // allows up to 15 seconds to connect.
        phone.setDispatchId(ME);
        XmppAccount.initialize(app);
        ril.attachInternal(false);
        await(ril::isConnected);

        // The service is built by Robolectric, and its binder is registered for that component.
        // Any bindService to MainService from startMainService onward therefore receives this
        // binder.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.onBind(new Intent(app, MainService.class)));
        MainApp.getInstance().startMainService();
        idle();
    }

    /** Logs out, so that later tests in this process find no session of this one. */
    @After
    public void logOut() {
        // The test waits until the interface reports itself disconnected, then clears the
        // signalling server's state.
        MainApp.getInstance().detach();
        await(() -> !ril.isConnected());
        signalling.reset();
    }

    /** The conversation screen as PttUtils.openConversation starts it. */
    protected ActivityController<ConversationActivity> openConversation(String address, int options) {
        // setup drives the activity through create, start and resume, and the extras are those
        // PttUtils.openConversation is said to send.
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(
                ConversationActivity.class, new Intent(app, ConversationActivity.class)
                        .putExtra("address", address).putExtra("extra_conversation_options", options)
                        .putExtra("extra_force_back_to_main_activity", false)).setup();
        idle();
        return controller;
    }

    /** The only event of the type, once there is one. */
    protected ConversationEvent onlyEvent(ConversationEvent.EventType type) {
        // Polls until exactly one event of the type exists, so zero or several fail after 15
        // seconds. The event list is then read again for the result.
        await(() -> new ConversationEventDAO().getContentEvents(app, type).size() == 1);
        return new ConversationEventDAO().getContentEvents(app, type).get(0);
    }

    // Requires exactly one event of the type, with written status rows and the given global
    // status.
    protected void awaitStatus(ConversationEvent.EventType type, EventStatus.Status status) {
        await(() -> {
            List<ConversationEvent> events = new ConversationEventDAO().getContentEvents(app, type);
            // an event whose status rows are not written yet counts as Delivered
            return events.size() == 1 && !events.get(0).getEventStatusMap().isEmpty()
                    && events.get(0).getGlobalStatus() == status;
        });
    }

    /** On the share screen, picks the first entry that the test takes and confirms the share. */
    protected static void shareTo(ShareContentActivity activity, Predicate<Entry> target) {
        ListView list = activity.findViewById(R.id.list_view);
        // The lambda returns the index of the first adapter item that is an Entry and passes the
        // test. It returns null while none does, so awaitValue keeps polling.
        int entry = awaitValue(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Entry && target.test((Entry) item)) {
                    return i;
                }
            }
            return null;
        });
        // The click passes a freshly created row view from getView together with that row's id.
        list.performItemClick(list.getAdapter().getView(entry, null, list), entry,
                list.getAdapter().getItemId(entry));
        // Takes the first DialogFragment whose dialog exists, then presses its positive button.
        DialogFragment confirmation = awaitValue(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    return (DialogFragment) fragment;
                }
            }
            return null;
        });
        ((AlertDialog) confirmation.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // A one-element array holds the value, because the lambda cannot assign a local variable. The
    // non-null value that ends the wait is the one returned.
    protected static <T> T awaitValue(Supplier<T> value) {
        Object[] found = new Object[1];
        await(() -> (found[0] = value.get()) != null);
        @SuppressWarnings("unchecked")
        T result = (T) found[0];
        return result;
    }

    // The default timeout is 15 seconds.
    protected static void await(BooleanSupplier condition) {
        await(15000, condition);
    }

    // The deadline is fixed once. A condition true at the first check returns at once, without
    // running idle. An interrupted sleep becomes an AssertionError.
    protected static void await(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is queued on the main looper and on XmppRil's JingleHandler thread. */
    protected static void idle() {
        // Loopers of any other thread are left untouched.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper()
                    || "JingleHandler".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }
}
