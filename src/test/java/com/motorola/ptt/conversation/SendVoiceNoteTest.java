package com.motorola.ptt.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ui.ConversationActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.audio.ShadowToneAudioManager;
import com.motorola.ptt.recorder.ShadowCallRecorderManager;
import com.motorola.ptt.vn.VoiceNotePlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The conversation's voice note button shows VoiceNoteControlBar; holding its record
 * button records through VoiceNoteRecorder (the engine writes the file), releasing it offers the
 * note, and accepting sends it: uploaded to the content server stand-in, paged to the recipient
 * as a voice note and Delivered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingNdmClient.class, ShadowMDTAudioSystem.class, ShadowToneAudioManager.class,
        ShadowCallRecorderManager.class})
public class SendVoiceNoteTest extends SignedIn {

    @Test
    public void recordedNoteIsSentAndDelivered() {
        ConversationActivity activity = openConversation(OTHER, 0).get();
        activity.findViewById(R.id.right_button).performClick();
        View record = awaitValue(() -> activity.findViewById(R.id.voice_note_button));
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        // the confirmation bar: send
        await(() -> activity.findViewById(R.id.voice_note_button) == null);
        activity.findViewById(R.id.right_button).performClick();

        ConversationEvent event = onlyEvent(ConversationEvent.EventType.Media);
        assertEquals(ConversationEvent.EventDirection.Outgoing, event.getDirection());
        assertTrue(new File(event.getRemoteMedia().getPath()).length() > 0);
        await(() -> signalling.received(OTHER).stream().anyMatch(s -> s.contains("content-page")
                && (s.contains("ctype='vn'") || s.contains("ctype='vhd'"))));
        awaitStatus(ConversationEvent.EventType.Media, EventStatus.Status.Delivered);
    }

    @Test
    public void noteDeletedWhilePausedStopsThePlayer() throws IOException {
        File file = new File(app.getFilesDir(), "note.vnf");
        Files.write(file.toPath(), new byte[1600]);
        Media note = new Media();
        note.setId(1);
        note.setPath(file.getPath());
        VoiceNotePlayer player = VoiceNotePlayer.getInstance();
        player.load(note);
        player.play();
        player.pause();
        assertTrue(file.delete());
        // the failed resume unloads the note and ends its stream, so a next note starts afresh
        player.play();
        assertEquals(VoiceNotePlayer.Status.STOPPED, player.getStatus());
    }
}
