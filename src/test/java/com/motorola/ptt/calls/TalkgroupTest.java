package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.await;
import static org.junit.Assert.assertFalse;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.util.PttUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16 as far as it runs here: talkgroups live on the NDM (iDEN) network, which has no server
 * or engine here and stays out of service. The JOIN_TALKGROUP broadcast reaches MainReceiver and
 * GroupCallInterface: a number out of 1..255 is refused at once, a valid one is refused as the
 * service is restricted; the talkgroup's conversation screen (TalkgroupCallController) dials the
 * group call, refused the same way (a private call controller would call "#12" invalid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class TalkgroupTest {
    private final CallSession s = new CallSession();

    private void awaitToast(int text) {
        await(() -> s.app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void joinAndGroupCallGoToTheTalkgroupInterface() {
        s.logIn();

        PttUtils.joinGroup(s.app, "300");
        awaitToast(R.string.message_dispatch_invalid_number);
        PttUtils.joinGroup(s.app, "12");
        awaitToast(R.string.message_service_restricted);

        s.openConversation("#12");
        s.ptt(true);
        awaitToast(R.string.message_service_restricted);
        s.ptt(false);
        assertFalse(PttUtils.isDispatchCallActive());
    }

    @After
    public void logOut() {
        s.logOut();
    }
}
