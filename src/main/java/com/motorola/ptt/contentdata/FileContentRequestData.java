/*
 * Request data for sending a file, typed FILE, that adds the file's complete name to the metadata
 * under "fileName".
 */
package com.motorola.ptt.contentdata;

import android.net.Uri;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.util.FileUtils;

class FileContentRequestData extends AbstractFileContentRequestData {

    private static final String FILE_NAME = "fileName";

    FileContentRequestData(String originatorJid, String destinationJid, Uri fileUri)
            throws InvalidUserException {
        super(originatorJid, destinationJid, fileUri);

        FileUtils.FileInfo fileInfo = FileUtils.getFileInfo(MainApp.getInstance(), fileUri);

        // When FileUtils finds no info for the URI, the metadata simply has no name entry.
        if (fileInfo != null) {
            mMetaData.put(FILE_NAME, fileInfo.getCompleteName());
        }
    }

    @Override
    public ContentTypes getType() {
        return ContentTypes.FILE;
    }
}
