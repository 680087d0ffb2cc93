package com.motorola.ptt.contentdata;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronStates;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketListener;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.signalling.SignallingServer;

/** Logs this test's real XmppRil in through the signalling-server stand-in (as XmppRilSignallingTest). */
final class XmppSession {
    static final String ME = "100*200*3001";
    static final String OTHER = "100*200*3002";

    static XmppRil logIn() throws Exception {
        return logIn(ME, "secret");
    }

    static XmppRil logIn(String me, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SignallingServer server = SignallingServer.getInstance();
        server.reset();
        server.addUser(OTHER, null);
        XmppRil ril = (XmppRil) ((IdenDispatchPhone) MainApp.getInstance().getIpDispatch())
                .getDispatchCommandsInterface(Dispatch.Technology.OMICRON);
        idle();
        keepOnlyListenerOf(ril);
        OmicronStates.setOmicronStateAndEvent(1, 12);
        // a ContentManager of an earlier test's application is registered with its XmppRil
        Field instance = ContentManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        AccountHelper.newAccount(app, me, password);
        AccountHelper.setXmppAccount(app, me + "@ptt.example;" + password + ";localhost;5222");
        XmppAccount.initialize(app);
        ril.attachInternal(false);
        IdenDispatchPhone phone = (IdenDispatchPhone) MainApp.getInstance().getIpDispatch();
        await(() -> ril.isConnected() && phone.isXmppConnected());
        return ril;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            String name = looper.getThread().getName();
            if (looper == Looper.getMainLooper() || "JingleHandler".equals(name)
                    || "ContentMessageThread".equals(name)) {
                shadowOf(looper).idle();
            }
        }
    }

    private static void keepOnlyListenerOf(XmppRil ril) throws Exception {
        Field field = PacketManager.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        List<?> wrappers = (List<?>) field.get(PacketManager.getInstance());
        for (Object wrapper : new ArrayList<>(wrappers)) {
            Field listenerField = wrapper.getClass().getDeclaredField("listener");
            listenerField.setAccessible(true);
            PacketListener listener = (PacketListener) listenerField.get(wrapper);
            Field outer = listener.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            if (outer.get(listener) != ril) {
                wrappers.remove(wrapper);
            }
        }
    }

    private XmppSession() {
    }
}
