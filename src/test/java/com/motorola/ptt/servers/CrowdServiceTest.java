package com.motorola.ptt.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager.CrowdManagerException;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * CrowdManager against the crowd management stand-in: a crowd created is stored with the address
 * the server gave, one with a member the server does not know is refused, and the owner's delete
 * removes it at the server and disables it here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class CrowdServiceTest {

    @Rule
    public final StandInServerRule stand = new StandInServerRule();

    /** Results of create (address, or the exception) and delete, in order. */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);

    /** Held here: the manager keeps its listeners weakly. */
    private final CrowdManager.CrowdManagerListener listener = new CrowdManager.CrowdManagerListener() {
        public void onCrowdCreated(String address, CrowdManagerException e) { }
        public void onCreateCrowdResultReceived(String address, CrowdManagerException e) {
            results.add(e != null ? e : address);
        }
        public void onCrowdDeleted(String address, CrowdManagerException e) { }
        public void onDeleteCrowdResultReceived(String address, CrowdManagerException e) {
            results.add(e != null ? e : "deleted " + address);
        }
        public void onCrowdUpdated(String address, CrowdManagerException e) { }
        public void onCrowdsQueryAllCompleted(CrowdManagerException e) { }
    };

    private Object next() throws InterruptedException {
        Object result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no crowd result " + stand.server().requests(), result);
        return result;
    }

    @Test
    public void createdCrowdIsStoredAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountHelper.newAccount(app, "5511990000002", "Acme#2024b");
        AccountHelper.updateAccount(app, "Acme#2024b",
                "5511990000002;Acme#2024b;acme-bu-1;localhost:" + stand.server().port() + ";0", null, null);
        MainApp.getInstance().ipDispatch.setDispatchId("55*100*2");
        AccountHelper.setXmppAccount(app, "55*100*2@ptt.example;x;localhost;5222");
        XmppAccount.initialize(app);
        CrowdManager manager = CrowdManager.getInstance();
        manager.addCrowdManagerListener(listener);

        manager.createCrowd("Shelf team", List.of("55*100*3"));
        String address = (String) next();
        Crowd crowd = new CrowdDAO().getCrowd(app, address, true);
        assertEquals("Shelf team", crowd.getAlias());
        assertEquals(2, crowd.getCrowdMembers().size());
        assertEquals(1, stand.server().list("crowds").size());

        manager.createCrowd("Nobody", List.of("55*999*9"));
        assertTrue(next() instanceof CrowdManagerException);
        assertEquals(1, stand.server().list("crowds").size());

        manager.deleteCrowd(address);
        assertEquals("deleted " + address, next());
        assertEquals(0, stand.server().list("crowds").size());
        assertFalse(new CrowdDAO().getCrowd(app, address, false).isActive());
    }
}
