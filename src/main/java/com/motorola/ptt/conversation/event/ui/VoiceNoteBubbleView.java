/*
 * Drives a voice note bubble from the shared VoiceNotePlayer. bind reads the note's duration, and
 * open either loads the note or toggles the player. Every player callback is posted to the UI
 * thread and ends in refresh, which redraws the icon, bar and label from the player's state. A
 * bubble counts as the active one only while the player's media id equals its own media's id, so
 * many bubbles can listen to the one player. Listening lasts only while the view is attached to a
 * window.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ui.ConversationAdapterData;
import com.motorola.ptt.conversation.ui.ConversationListItem;
import com.motorola.ptt.recorder.RecordingInfo;
import com.motorola.ptt.util.DateUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.vn.VoiceNotePlayer;

/**
 * Bubble of a voice note (also an auto voice note): transferred like the other media, and played
 * in place through VoiceNotePlayer. The icon shows play or pause, the bar and the label follow
 * the playing position (the label shows the note's length otherwise).
 */
public final class VoiceNoteBubbleView extends TransferBubbleView
        implements VoiceNotePlayer.VoiceNotePlayerListener {

    private ImageView mPlayIcon;
    private SeekBar mSeekBar;
    private TextView mDuration;
    /**
     * Serves as the seek bar maximum and, when not playing, as the label, so it shares units with
     * the player's position.
     */
    private long mEventDuration;

    public VoiceNoteBubbleView(Context context, boolean isOutgoing) {
        super(context, isOutgoing);
    }

    public VoiceNoteBubbleView(Context context) {
        super(context);
    }

    public VoiceNoteBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onContentCreated() {
        super.onContentCreated();
        mPlayIcon = (ImageView) findViewById(R.id.bubble_icon);
        mSeekBar = (SeekBar) findViewById(R.id.voice_note_seek);
        mDuration = (TextView) findViewById(R.id.voice_note_duration);
        mDuration.setTextColor(getColor(R.color.bubble_theme_details_color));
        // The bar only shows progress. It is disabled so it can't be dragged to seek.
        mSeekBar.setEnabled(false);
    }

    @Override
    public void bind(ConversationAdapterData data, ConversationListItem listItem,
                     Contact contact, RecordingInfo recordingInfo) {
        super.bind(data, listItem, contact, recordingInfo);
        ConversationEvent event = listItem.getNewestConversationEvent();
        mEventDuration = event.getDuration();
        // Cast to int, and the position in refresh is cast the same way, so progress and max stay
        // comparable.
        mSeekBar.setMax((int) mEventDuration);
        mBubble.setContentDescription(mContext.getString(R.string.conversation_voice_note));
        // Redraws at once, so a recycled bubble doesn't keep the state of the note it showed
        // before.
        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so detached or recycled views stop receiving player
        // callbacks.
        VoiceNotePlayer.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        VoiceNotePlayer.getInstance().removeListener(this);
        super.onDetachedFromWindow();
    }

    private boolean isLoaded() {
        // A bubble with no media never counts as loaded.
        return mMedia != null && VoiceNotePlayer.getInstance().getMediaId() == mMedia.getId();
    }

    /**
     * A click on a valid, present voice note plays it, or pauses / resumes the one loaded.
     */
    @Override
    protected void open() {
        VoiceNotePlayer player = VoiceNotePlayer.getInstance();
        // Already loaded: a PLAYING status pauses, and any other status resumes.
        if (isLoaded()) {
            if (player.getStatus() == VoiceNotePlayer.Status.PLAYING) {
                player.pause();
            } else {
                player.play();
            }
        } else {
            // Not loaded: load switches the player to this note before playing it.
            player.load(mMedia);
            player.play();
        }
        // Redraws right away rather than waiting for the player's callbacks.
        refresh();
    }

    private void refresh() {
        boolean loaded = isLoaded();
        boolean playing = loaded
                && VoiceNotePlayer.getInstance().getStatus() == VoiceNotePlayer.Status.PLAYING;
        mPlayIcon.setImageResource(playing ? R.drawable.ic_action_voicenote_pause
                : R.drawable.ic_action_voicenote_play);
        // A bubble that is not loaded resets its bar to the start.
        long position = loaded ? VoiceNotePlayer.getInstance().getPosition() : 0;
        mSeekBar.setProgress((int) position);
        // Shows the elapsed position only once it has moved past zero, and the full length
        // otherwise. Example: length 12000 and position 3500 show 3500, with the bar at 3500 of
        // 12000. Position 0, or a bubble that is not loaded, shows 12000.
        mDuration.setText(DateUtils.getFormattedClockMs(loaded && position > 0 ? position : mEventDuration));
    }

    @Override
    public void onFail(long mediaId, VoiceNotePlayer.VoiceNotePlayerError error) {
        // Only the bubble whose media failed reacts; the others ignore the failure.
        if (mMedia != null && mediaId == mMedia.getId()) {
            post(() -> {
                // A corrupted file gets its own message. Any other error reuses the deleted-file
                // title.
                Toast.makeText(getContext(), error == VoiceNotePlayer.VoiceNotePlayerError.FILE_CORRUPTED
                        ? R.string.event_details_corrupted_media : R.string.vn_filedelete_title,
                        Toast.LENGTH_SHORT).show();
                refresh();
            });
        }
    }

    @Override
    public void onPlay(long mediaId) {
        // Every bubble redraws on play, pause or stop, not just the loaded one. A bubble whose
        // note was swapped out therefore returns to the play icon and its full length.
        post(this::refresh);
    }

    @Override
    public void onPause(long mediaId) {
        post(this::refresh);
    }

    @Override
    public void onStop(long mediaId) {
        post(this::refresh);
    }

    @Override
    public void onUpdate(int position) {
        // Position ticks redraw only the loaded bubble, so the others stay idle during playback.
        if (isLoaded()) {
            post(this::refresh);
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.view_bubble_content_voice_note;
    }

    @Override
    protected void showInternetWarningDialog() {
        // This override and the two below give the base class voice-note wording for its dialogs.
        showInternetWarningDialog(R.string.network_not_available_download_voice_note);
    }

    @Override
    protected void showDeletedDialog() {
        showDeletedDialog(R.string.vn_filedelete_title, R.string.vn_filedelete_open);
    }

    @Override
    protected void showInsufficientStorageDialog() {
        showInsufficientStorageDialog(R.string.insufficient_storage_to_save_voice_note);
    }
}
