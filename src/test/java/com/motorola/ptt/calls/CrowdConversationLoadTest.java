package com.motorola.ptt.calls;

import static com.motorola.ptt.calls.CallSession.ME;
import static com.motorola.ptt.calls.CallSession.OTHER;
import static com.motorola.ptt.calls.CallSession.await;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.CoroutineContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A crowd conversation loads its crowd (CrowdLoadTask, an AsyncTaskWrapper) even when the task's
 * background work asks isCancelled() before execute() has stored its job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaEngine.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class, CrowdConversationLoadTest.ShadowBackgroundFirst.class})
public class CrowdConversationLoadTest {
    private static final String CROWD = "0a1b2c3d-0000-4000-8000-00000000abcd";

    private final CallSession s = new CallSession();

    @Test
    public void crowdConversationLoadsItsCrowd() {
        s.server.addUser(OTHER, null);
        s.logIn();
        s.server.createCrowd(CROWD, "Team", ME, List.of(ME, OTHER));
        // Opening before the crowd is stored would leave the load with nothing to find, so version
        // 1 must be seen first.
        await(() -> new CrowdDAO().getCrowdVersion(s.app, CROWD) == 1);

        ConversationActivity screen = s.openConversation(CROWD).get();
        TextView title = screen.findViewById(R.id.text_view_title);
        // The title only turns to "Team" once the crowd has loaded, so this wait is the test's
        // only check.
        await(() -> "Team".equals(title.getText().toString()));
    }

    @After
    public void logOut() {
        s.logOut();
    }

    /**
     * Work the main thread hands to Dispatchers.Default runs before the main thread goes on, as
     * when the background thread wins the race (bounded: at most 10 s).
     */
    @Implements(className = "kotlinx.coroutines.scheduling.SchedulerCoroutineDispatcher", isInAndroidSdk = false)
    public static class ShadowBackgroundFirst {
        @RealObject
        private Object realDispatcher;

        @Implementation
        protected void dispatch(CoroutineContext context, Runnable block) throws InterruptedException {
            DispatcherReflector real = reflector(DispatcherReflector.class, realDispatcher);
            // Work dispatched from other threads passes straight through, so a worker thread is
            // never blocked waiting for its own pool.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                real.dispatch(context, block);
                return;
            }
            CountDownLatch ran = new CountDownLatch(1);
            // Counting down in finally releases the main thread even when the block throws.
            real.dispatch(context, () -> {
                try {
                    block.run();
                } finally {
                    ran.countDown();
                }
            });
            // The await result is ignored, so after 10 s the main thread goes on as if the block
            // had run.
            ran.await(10, TimeUnit.SECONDS);
        }
    }

    @ForType(className = "kotlinx.coroutines.scheduling.SchedulerCoroutineDispatcher")
    interface DispatcherReflector {
        /**
         * Direct reaches the real dispatch method rather than this shadow, which would otherwise
         * call itself without end.
         */
        @Direct
        void dispatch(CoroutineContext context, Runnable block);
    }
}
