/*
 * Manages the local file that receives downloaded content: it picks a path, creates the file when
 * needed, opens it for appending and reports how many bytes are already stored. ContentDownloader
 * calls prepareNewFile before a fresh download and then getFileOutputStream to write. It reads
 * getOffset to resume from the stored length. Subclasses supply the path of a new file through
 * generateNewFilePath.
 */
package com.motorola.ptt.contentdata;

import com.motorola.ptt.contentdata.exception.InsufficientStorageException;
import com.motorola.ptt.contentdata.exception.InvalidUserException;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

abstract class AbstractFileContentRemoteData extends AbstractContentRemoteData {

    private static final String TAG = AbstractFileContentRemoteData.class.getSimpleName();

    /**
     * Package-visible; null until a path is given or prepareNewFile creates one.
     */
    File mFile;

    AbstractFileContentRemoteData(String originatorJid, String crowdId, String addressJid,
            String requestId)
            throws InvalidUserException {
        super(originatorJid, crowdId, addressJid, requestId);
    }

    AbstractFileContentRemoteData(String originatorJid, String crowdId, String addressJid,
            String requestId, String filePath)
            throws InvalidUserException {
        super(originatorJid, crowdId, addressJid, requestId);
        setFilePath(filePath);
    }

    private void setFilePath(String filePath) {
        mFile = new File(filePath);
    }

    String getFileName() {
        return mFile == null ? null : mFile.getName();
    }

    String getFilePath() {
        return mFile == null ? null : mFile.getAbsolutePath();
    }

    protected abstract String generateNewFilePath();

    /**
     * A new path is generated only when no file is set or the current file already exists, so an
     * existing file is not reused. A null path from the subclass is reported as
     * InsufficientStorageException. Creation failures are only logged, and the result is whether
     * the file exists afterwards.
     */
    boolean prepareNewFile()
            throws InsufficientStorageException {

        if ((mFile == null) || (mFile.exists())) {
            String fileName = generateNewFilePath();
            if (fileName == null) {
                throw new InsufficientStorageException();
            }
            mFile = new File(fileName);
        }

        try {
            boolean fileCreated = mFile.createNewFile();
            if (!fileCreated) {
                OLog.e(TAG, "Fail to create new file.");
            }
        } catch (IOException e) {
            OLog.e(TAG, "Fail to create new file.", e);
        }

        return mFile.exists();
    }

    /**
     * Opens in append mode so new bytes follow any stored partial content, and creates the parent
     * directories first. Returns null when no file is set.
     */
    OutputStream getFileOutputStream()
            throws FileNotFoundException {
        FileOutputStream fos = null;
        if (mFile != null) {
            // make sure directory exists
            File f = new File(mFile.getParent());
            f.mkdirs();
            fos = new FileOutputStream(mFile, true);
        }
        return fos;
    }

    /**
     * The stored length serves as the resume offset. It is 0 when no file is set or the file does
     * not exist yet.
     */
    long getOffset() {
        long storedBytes = 0L;
        if (mFile != null && mFile.exists()) {
            storedBytes = mFile.length();
        }
        return storedBytes;
    }

}
