/*
 * Serializable record of a local media item: its row id, a path string and a size in bytes, with
 * getPathUri turning the stored path into a Uri.
 */
package com.motorola.ptt.conversation;

import android.net.Uri;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.motorola.ptt.MainApp;

import java.io.File;
import java.io.Serializable;

public class Media implements Serializable {

    private static final int UNKNOWN_SIZE = -1;

    private long mId = -1;
    private String mPath;
    /**
     * Stays -1 until set; MediaDAO writes a null size for any value that is not above zero.
     */
    private long mSize = UNKNOWN_SIZE;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public Uri getPathUri() {
        return mPath != null
                ? URLUtil.isContentUrl(mPath) || URLUtil.isFileUrl(mPath)
                ? Uri.parse(mPath)
                : FileProvider.getUriForFile(
                MainApp.getInstance(),
                "com.motorola.ptt.file.provider",
                new File(mPath))
                : null;
    }
}
