package com.motorola.ptt.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.vn.VoiceNoteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File operations of the media features: file details of a URI, copies, moves and deletes. */
public final class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    /** Name, size and, when known, local path of a file behind a URI. */
    public static final class FileInfo {
        private final String mCompleteName;
        private final long mSize;
        private final String mPath;

        FileInfo(String completeName, long size, String path) {
            mCompleteName = completeName;
            mSize = size;
            mPath = path;
        }

        /** The file name with its extension. */
        public String getCompleteName() {
            return mCompleteName;
        }

        public long getSize() {
            return mSize;
        }

        /** The local path, or null for content that is not a local file. */
        public String getPath() {
            return mPath;
        }
    }

    /**
     * Details of a file:// or content:// URI; null when the file does not exist or the provider
     * does not know it.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            File file = new File(uri.getPath());
            return file.isFile() ? new FileInfo(file.getName(), file.length(), file.getPath()) : null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String name = nameIndex >= 0 ? cursor.getString(nameIndex) : uri.getLastPathSegment();
            long size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : 0;
            String path = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
            return new FileInfo(name, size, path);
        } catch (RuntimeException e) {
            OLog.e(TAG, "getFileInfo: cannot query " + uri, e);
            return null;
        }
    }

    /** Copies what the URI holds to the path, creating its folders. */
    public static void copy(Context context, Uri source, String destinationPath) throws IOException {
        File destination = new File(destinationPath);
        File folder = destination.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            if (in == null) {
                throw new IOException("Cannot open " + source);
            }
            transfer(in, out);
        }
    }

    private static void transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Deletes a local file given by a file:// URI, or the provider's row for a content:// one. */
    public static boolean deleteFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                return context.getContentResolver().delete(uri, null, null) > 0;
            } catch (RuntimeException e) {
                OLog.e(TAG, "deleteFileFromUri: cannot delete " + uri, e);
                return false;
            }
        }
        String path = uri.getPath();
        return path != null && new File(path).delete();
    }

    /** Moves the named file from one folder into another, creating the target folder. */
    public static boolean moveFile(String sourceFolder, String fileName, String targetFolder) {
        File target = new File(targetFolder);
        if (!target.exists() && !target.mkdirs()) {
            OLog.e(TAG, "moveFile: cannot create " + targetFolder);
            return false;
        }
        File source = new File(sourceFolder, fileName);
        File moved = new File(target, fileName);
        if (source.renameTo(moved)) {
            return true;
        }
        // A rename across file systems fails: copy, then remove the original.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(moved)) {
            transfer(in, out);
        } catch (IOException e) {
            OLog.e(TAG, "moveFile: cannot move " + source, e);
            return false;
        }
        return source.delete();
    }

    /** Deletes the folder when it exists and is empty; returns whether it is gone. */
    public static boolean checkAndDeleteFolder(File folder) {
        if (!folder.exists()) {
            return true;
        }
        String[] children = folder.list();
        if (folder.isDirectory() && children != null && children.length == 0) {
            return folder.delete();
        }
        return false;
    }

    /**
     * Copies a voice note into a new file of the given conversation, so a forwarded voice note
     * has its own file; returns the new path, or the original one when the copy fails.
     */
    public static String cloneVoiceNoteFile(Context context, String path, String address) {
        String clonePath = VoiceNoteUtils.generateFilePath(context, address,
                ConversationEvent.EventDirection.Outgoing, VoiceNoteUtils.isOpus(path));
        File clone = new File(clonePath);
        File folder = clone.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            OLog.e(TAG, "cloneVoiceNoteFile: cannot create " + folder);
            return path;
        }
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(clone)) {
            transfer(in, out);
            return clonePath;
        } catch (IOException e) {
            OLog.e(TAG, "cloneVoiceNoteFile: cannot copy " + path, e);
            return path;
        }
    }
}
