package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static com.motorola.ptt.calls.CallSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.util.PttUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A crowd the server created for us; its conversation screen's PTT key starts the crowd
 * call (CrowdCallController, MainService.dialCrowd, XmppRil's cc request with the stored crowd
 * version); we hold the floor, the member is paged, and the call ends into the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class CrowdCallTest {
    private static final String CROWD = "0a1b2c3d-0000-4000-8000-00000000abcd";

    private final CallSession s = new CallSession();

    @Test
    public void crowdCallFromTheConversationScreen() {
        s.server.addUser(OTHER, null);
        s.logIn();
        s.server.createCrowd(CROWD, "Team", ME, List.of(ME, OTHER));
        await(() -> new CrowdDAO().getCrowdVersion(s.app, CROWD) == 1);

        s.openConversation(CROWD);
        s.ptt(true);
        await(() -> s.server.activeCall(ME) != null);
        String sid = s.server.activeCall(ME);
        assertTrue(s.server.requests().stream().anyMatch(r -> r.contains("<cc ") && r.contains(CROWD)));
        await(() -> s.state() == DispatchCall.State.TALKING);
        assertEquals(ME, s.server.floorHolder(sid));
        assertTrue(s.server.received(OTHER).contains("page " + sid));

        s.ptt(false);
        await(() -> s.server.floorHolder(sid) == null);
        s.server.endCall(OTHER, sid);
        await(() -> s.state() == DispatchCall.State.IDLE_OR_DISCONNECTED && !PttUtils.isDispatchCallActive());
        ConversationEvent event = new ConversationEventDAO().getNewestPttEvent(s.app, CROWD);
        assertEquals(ConversationEvent.EventType.Call, event.getType());
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());
    }

    /**
     * The server adds a member while the crowd's member list is open; the reloaded list is laid
     * out with one row a member.
     */
    @Test
    public void openMemberListFollowsAnAddedMember() {
        String third = "100*200*3003";
        s.server.addUser(OTHER, null);
        s.server.addUser(third, null);
        s.logIn();
        s.server.createCrowd(CROWD, "Team", ME, List.of(ME, OTHER));
        await(() -> new CrowdDAO().getCrowdVersion(s.app, CROWD) == 1);

        ConversationActivity screen = s.openConversation(CROWD).get();
        screen.findViewById(R.id.member_list_button).performClick();
        await(() -> screen.findViewById(R.id.crowd_member_recycler) != null);
        RecyclerView list = screen.findViewById(R.id.crowd_member_recycler);
        await(() -> rows(list) == 2);

        s.server.updateCrowd(CROWD, null, List.of(third), List.of());
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, rows(list));
    }

    /** Lays the list out as the screen would and counts the rows it shows. */
    private static int rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
