/*
 * Creates real files in the app's files directory and stores an outgoing Call event for each, with
 * that file as media and dated age milliseconds in the past. adjustAlarm is called once, as at
 * start-up. The test polls up to 1000 times every 10 ms (ten seconds) for the first file to
 * vanish, then joins any thread running PttRecordDeleter code so its provider updates finish
 * before new rows are added. It then fires the scheduled alarm's PendingIntent and idles the main
 * looper, expecting only the two-day-old file to be removed.
 */
package com.motorola.ptt.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The daily alarm deletes call recordings older than the kept time, and only those. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class})
public class PttRecordDeleterTest {

    // Makes an empty file and an event whose media path points at it, dated age ms before now. The
    // asserts stop the test if the file or the row can't be created.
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
    public void theDailyAlarmDeletesRecordingsOlderThanTheKeptTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // kept for one day (the preference is in seconds)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("preference_record_ptt", 86400L).commit();
        // as at the app's start: a clean-up at once (its look-up is done once this file is gone)
        // and the daily alarm
        File atStart = recordCall(app, "start.amr", 2 * 86400_000L);
        PttRecordDeleter.adjustAlarm(app);
        // Polls at most 1000 times, 10 ms apart: ten seconds in all before the assert below fails.
        for (int i = 0; i < 1000 && atStart.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(atStart.exists());
        // the clean-up thread still updates the provider after the file is gone
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(PttRecordDeleter.class.getName())) {
                    thread.join();
                    break;
                }
            }
        }
        File old = recordCall(app, "old.amr", 2 * 86400_000L);
        // 3600_000 ms is one hour, inside the one day kept, so this file must survive the alarm.
        File recent = recordCall(app, "recent.amr", 3600_000L);

        // the alarm goes off: Android sends its broadcast to the receiver the manifest declares
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm is the daily one adjustAlarm set. send() fires its
        // PendingIntent, and idleMainLooper delivers the broadcast.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
