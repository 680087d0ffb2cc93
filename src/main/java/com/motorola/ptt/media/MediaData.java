/*
 * Pairs a media item's local file with the RemoteMedia it came from, if any, and a duration.
 * File-only instances return null from getMedia. For remote media, the file is derived from the
 * media's path.
 */
package com.motorola.ptt.media;

import com.motorola.ptt.conversation.RemoteMedia;

import java.io.File;

public class MediaData {
    /**
     * Stays 0 unless a subclass or code in this package sets it.
     */
    protected long mDuration;
    private final File mFile;
    private final RemoteMedia mMedia;

    public MediaData(File file) {
        this.mFile = file;
        this.mMedia = null;
    }

    public MediaData(RemoteMedia media) {
        mFile = new File(media.getPath());
        mMedia = media;
    }

    public long getDuration() {
        return mDuration;
    }

    public RemoteMedia getMedia() {
        return mMedia;
    }

    public File getFile() {
        return mFile;
    }

    public String getFilePath() {
        return mFile.getAbsolutePath();
    }

}
