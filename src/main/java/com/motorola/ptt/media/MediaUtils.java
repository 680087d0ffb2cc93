package com.motorola.ptt.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the conversation media live and what they are. Files sit under the app's external files
 * folder, one folder per format (MediaFormats: "jpg", "vhd", "vnf", "chd", "vcf"; "files" for
 * other files), split into "sent" and "received" when a direction is given.
 */
public class MediaUtils {

    private static final String FILES_FOLDER = "files";
    private static final String THUMBNAILS_FOLDER = "thumbnails";
    private static final String SENT_FOLDER = "sent";
    private static final String RECEIVED_FOLDER = "received";

    protected MediaUtils() {
    }

    private static File getRootFolder(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and internal
        // storage is used instead. Files saved under one root are not found under the other.
        File root = context.getExternalFilesDir("");
        return root != null ? root : context.getFilesDir();
    }

    /** The folder of one format, e.g. ".../vhd". */
    public static String generateFolderName(Context context, String extension) {
        // Unlike the overload below, this does not create the folder.
        return new File(getRootFolder(context), extension).getPath();
    }

    /** The folder (made) of a format and direction, e.g. ".../jpg/sent"; a null format means "files". */
    public static String generateFolderName(Context context, ConversationEvent.EventDirection direction,
                                            String extension) {
        // A null extension, used for files that keep their own name, goes to the "files" folder.
        File folder = new File(getRootFolder(context), extension != null ? extension : FILES_FOLDER);
        if (direction != null) {
            folder = new File(folder, direction == ConversationEvent.EventDirection.Outgoing
                    ? SENT_FOLDER : RECEIVED_FOLDER);
        }
        // the new file's folder exists, so writers (a vCard, a download) can create the file
        folder.mkdirs();
        return folder.getPath();
    }

    /**
     * A new file path for a conversation's media: the contact and the current time name it, e.g.
     * ".../vhd/sent/100*200*3_20240131_093000123.vhd".
     */
    public static String generateFilePath(Context context, String contact,
                                           ConversationEvent.EventDirection direction, String extension) {
        // The millisecond stamp keeps names apart for the same contact within one second;
        // Locale.US keeps the digits ASCII.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        // A null contact leaves only the stamp, e.g. "20240131_093000123.vhd".
        String name = (contact != null ? contact + "_" : "") + stamp + "." + extension;
        return new File(generateFolderName(context, direction, extension), name).getPath();
    }

    /**
     * A path for a file that keeps its own name, in the files folder of the direction; when the
     * name is taken, " (1)", " (2)"... is added before the extension.
     */
    public static String generateUniqueFilePath(Context context, ConversationEvent.EventDirection direction,
                                                 String fileName) {
        File folder = new File(generateFolderName(context, direction, null));
        // dot > 0 treats a leading dot as part of the name. "photo.jpg" becomes "photo (1).jpg",
        // "a.tar.gz" becomes "a.tar (1).gz" and ".profile" becomes ".profile (1)".
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        File file = new File(folder, fileName);
        // The path is only checked, not reserved: the file does not exist until the caller writes
        // it.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, base + " (" + i + ")" + extension);
        }
        return file.getPath();
    }

    /** The folder of the contact cards (vCards) sent and received. */
    public static String getRootContactFolder() {
        return generateFolderName(MainApp.getInstance(), MediaFormats.CONTACT);
    }

    /** A new vCard path for the conversation (address may be null), e.g. ".../vcf/sent/x_....vcf". */
    public static String generateNewContactFilePath(String address, ConversationEvent.EventDirection direction) {
        return generateFilePath(MainApp.getInstance(), address, direction, MediaFormats.CONTACT);
    }

    public static File getThumbnailDir() {
        File dir = new File(getRootFolder(MainApp.getInstance()), THUMBNAILS_FOLDER);
        dir.mkdirs();
        return dir;
    }

    public static boolean isThumbnailPath(String path) {
        // The trailing separator keeps a sibling such as ".../thumbnails2/x" from matching; the
        // call also creates the thumbnails folder.
        return path != null && path.startsWith(getThumbnailDir().getPath() + File.separator);
    }

    /** Whether the media storage can take a file of this many bytes. */
    public static boolean hasSufficientSpace(Context context, long size) {
        // Strictly greater, so a size equal to the free bytes is refused; a size of 0 passes
        // whenever any space is usable.
        return getRootFolder(context).getUsableSpace() > size;
    }

    /** Tells the media scanner about a new file, so galleries show it. */
    public static void requestMediaScan(Context context, String path) {
        // The scan runs asynchronously; the call returns at once and no callback reports the
        // result.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void requestMediaScan(Context context, File file) {
        requestMediaScan(context, file.getPath());
    }

    /**
     * The provider's type of the content, else the type of the file's extension; null for no uri
     * (a shared text) or an unknown type.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (isContentUri(uri)) {
            // A content uri whose provider gives no type falls through to the extension in the uri
            // text.
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                return type;
            }
        }
        // The extension comes from the uri text, so a content uri with no extension yields null.
        // It is lowercased so that "JPG" finds the same type as "jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension == null || extension.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /** The MIME types shared into the app: "image/...", "text/x-vcard" and "text/plain". */
    public static boolean filterMimeType(String mimeType) {
        // The vCard type must match exactly; a parameter such as "; charset=utf-8" makes it fail.
        return mimeType != null && (mimeType.startsWith("image/") || mimeType.equals("text/x-vcard")
                || mimeType.equals("text/plain"));
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /** A URI of the contacts provider. */
    public static boolean isContactUri(Uri uri) {
        return isContentUri(uri) && ContactsContract.AUTHORITY.equals(uri.getAuthority());
    }

    /** A contacts URI that asks for contacts as vCards (as_vcard / as_multi_vcard). */
    public static boolean isContactVCardUri(Uri uri) {
        // Whole path segments are compared, so a segment that merely contains as_vcard does not
        // match.
        return isContactUri(uri) && (uri.getPathSegments().contains("as_vcard")
                || uri.getPathSegments().contains("as_multi_vcard"));
    }

    /** The local file path behind a URI: the path of a file URI, the data column of content; else null. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file uri needs no query; its path is returned as is.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!isContentUri(uri)) {
            return null;
        }
        // A provider that rejects the DATA column throws. That, a null or empty cursor, and a null
        // column value all give null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
