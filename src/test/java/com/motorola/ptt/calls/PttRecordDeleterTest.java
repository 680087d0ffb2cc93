package com.motorola.ptt.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.Media;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.recorder.PttRecordDeleter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job 25: the daily alarm deletes call recordings older than the kept time, and only those. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class})
public class PttRecordDeleterTest {

    private File recordCall(Application app, String name, long age) throws Exception {
        File file = new File(app.getFilesDir(), name);
        assertTrue(file.createNewFile());
        Media media = new Media();
        media.setPath(file.getAbsolutePath());
        media.setSize(0);
        ConversationEvent event = new ConversationEvent();
        event.setType(ConversationEvent.EventType.Call);
        event.setDirection(ConversationEvent.EventDirection.Outgoing);
        event.setTimestamp(System.currentTimeMillis() - age);
        assertTrue(new ConversationEventDAO().addEvent(app, "123*45*678", event, media));
        return file;
    }

    @Test
    public void recordingsOlderThanTheKeptTimeAreDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // kept for one day (the preference is in seconds)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("preference_record_ptt", 86400L).commit();
        File old = recordCall(app, "old.amr", 2 * 86400_000L);
        File recent = recordCall(app, "recent.amr", 3600_000L);

        new PttRecordDeleter().onReceive(app, new Intent());

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
