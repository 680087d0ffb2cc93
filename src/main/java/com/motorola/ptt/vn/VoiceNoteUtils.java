package com.motorola.ptt.vn;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.motorola.ptt.contentdata.ContentTypes;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaFormats;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Voice note files: Opus voice notes have the "vhd" extension, VSELP ones "vnf"; the vocoder
 * numbers are those the voice engine takes (1 VSELP, 2 Opus).
 */
public final class VoiceNoteUtils {

    private static final String TAG = VoiceNoteUtils.class.getSimpleName();

    public static final int VOCODER_VSELP = 1;
    public static final int VOCODER_OPUS = 2;

    private VoiceNoteUtils() {
    }

    public static boolean isOpus(ContentTypes type) {
        return type == ContentTypes.VOICE_NOTE_OPUS;
    }

    /** Whether a voice note file name or path is an Opus one (".vhd"). */
    public static boolean isOpus(String path) {
        // Locale.ROOT makes the lower-casing independent of the device language, so "NOTE.VHD" is
        // Opus everywhere.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith("." + MediaFormats.VOICE_NOTE_OPUS);
    }

    private static String extension(boolean isOpus) {
        return isOpus ? MediaFormats.VOICE_NOTE_OPUS : MediaFormats.VOICE_NOTE_VSELP;
    }

    /** A new voice note path in the conversation's folder of that direction. */
    public static String generateFilePath(Context context, String ufmi,
                                          ConversationEvent.EventDirection direction, boolean isOpus) {
        // "#" is removed from the address before it becomes part of the path.
        return MediaUtils.generateFilePath(context, clean(ufmi), direction, extension(isOpus));
    }

    /** The name a received voice note is stored under, e.g. "100*200*3_20240131_093000123.vhd". */
    public static String generateFileName(String address, boolean isOpus) {
        // Locale.US keeps the stamp in ASCII digits whatever the device language.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        return clean(address) + "_" + stamp + "." + extension(isOpus);
    }

    /**
     * "100*200*3#" gives "100*200*3"; a null address gives "", so the name then starts with "_".
     */
    private static String clean(String address) {
        return address == null ? "" : address.replace("#", "");
    }

    /**
     * The vocoder a voice note file needs, from its format: 2 for Opus, 1 for VSELP; -1 when the
     * file is missing, empty or of neither format.
     */
    public static int getAudioFileVocoder(String path) {
        File file = path == null ? null : new File(path);
        // An empty file gives -1 even when its extension is known.
        if (file == null || !file.isFile() || file.length() == 0) {
            return -1;
        }
        if (isOpus(path)) {
            return VOCODER_OPUS;
        }
        // Only the extension decides the format; the file's content is never read.
        return path.toLowerCase(Locale.ROOT).endsWith("." + MediaFormats.VOICE_NOTE_VSELP) ? VOCODER_VSELP : -1;
    }

    /** The length of a voice note in milliseconds; 0 when it cannot be read. */
    public static long calculateDuration(File file) {
        if (file == null || !file.isFile()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a string of milliseconds; a non-numeric value throws
            // NumberFormatException, which is caught below and gives 0.
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (RuntimeException e) {
            OLog.w(TAG, "calculateDuration: cannot read " + file);
            return 0;
        } finally {
            // A failing release must not replace the value already being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // already released
            }
        }
    }
}
