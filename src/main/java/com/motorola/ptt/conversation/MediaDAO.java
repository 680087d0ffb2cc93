/*
 * Persists media rows through the content resolver at NdmContract.MEDIA_URI and removes the
 * content those rows point to. Two value types feed it: plain Media, stored with remote_id 0 and
 * most text columns null, and RemoteMedia, stored with all its fields. An insert writes the
 * provider-assigned id back into the object, and later updates and deletes address rows by that
 * id. Deletion acts on both the stored content found through the row's path and the row itself.
 * Bulk deletes and bulk updates go through applyBatch on one provider authority, and getMedia
 * rebuilds a RemoteMedia from a cursor queried with MEDIA_PROJECTION.
 */
package com.motorola.ptt.conversation;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.media.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaDAO {
    private static final String TAG = MediaDAO.class.getSimpleName();

    /**
     * Caps how many update operations go into one applyBatch call; a list of 65 items is sent as
     * batches of 30, 30 and 5.
     */
    private static final int MAX_UPDATE_OPERATIONS = 30;

    /**
     * Column order must match MediaProjectionIndexes, because getMedia reads columns by the
     * ordinal of the matching enum constant.
     */
    public final static String[] MEDIA_PROJECTION = new String[]{
            "_id",
            "remote_id",
            "text",
            "path",
            "size",
            "name",
            "thumbnail_path"
    };

    private enum MediaProjectionIndexes {
        Id,
        RemoteId,
        Text,
        Path,
        Size,
        Name,
        ThumbnailPath
    }

    /**
     * Returns true only if the provider returned a row URI with a non-negative id, which is then
     * stored in media for later updates and deletes.
     */
    boolean addMedia(Context ctx, RemoteMedia media) {

        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = resolver.insert(NdmContract.MEDIA_URI, getContentValues(media));
        if (uri != null) {
            media.setId(ContentUris.parseId(uri));
        }

        return uri != null && media.getId() >= 0;
    }

    /**
     * Same flow as the RemoteMedia overload, but the row gets the reduced values built for plain
     * Media.
     */
    boolean addMedia(Context ctx, Media media) {

        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = resolver.insert(NdmContract.MEDIA_URI, getContentValues(media));
        if (uri != null) {
            media.setId(ContentUris.parseId(uri));
        }

        return uri != null && media.getId() >= 0;
    }

    /**
     * Each item's content is deleted right away inside the loop, while the row deletes are
     * collected and applied together afterwards. A failed batch is logged and not rethrown, and
     * content deletion does not depend on the batch result.
     */
    public void deleteMultipleMedia(Context ctx, List<Media> medias) {
        ContentResolver resolver = ctx.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (Media media : medias) {
            // The selection matches on _id, so a Media whose id is still -1 matches no row.
            ops.add(ContentProviderOperation.newDelete(NdmContract.MEDIA_URI)
                    .withSelection("_id =? ", new String[]{String.valueOf(media.getId())})
                    .build());

            String path = media.getPath();

            // A null or empty path skips content deletion, but the row delete is still queued.
            if (!TextUtils.isEmpty(path)) {
                deleteMediaContent(ctx, Uri.parse(path));
            }
        }

        // An empty list sends no batch at all.
        if (!ops.isEmpty()) {
            try {
                resolver.applyBatch("com.motorola.ptt.data.v2.com.motorola.ptt", ops);
            } catch (RemoteException | OperationApplicationException e) {
                OLog.e(TAG, "Fail to delete media.", e);
            }
        }
    }

    /**
     * Looks up the stored path for mediaId, deletes the content it points to and returns that
     * result; with no row or no path there is nothing to delete, and it returns true.
     */
    boolean deleteMediaContent(Context ctx, Long mediaId) {
        Uri uri = ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId);
        Cursor cur = null;

        try {
            cur = ctx.getContentResolver().query(uri, new String[]{"path"}, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                String path = cur.getString(0);

                if (!TextUtils.isEmpty(path)) {
                    return deleteMediaContent(ctx, Uri.parse(path));
                }
            }
            return true;
        } finally {
            if (cur != null) {
                cur.close();
            }
            //for any cases that path is null
            deleteMedia(ctx, mediaId);
        }
    }

    /**
     * The number of deleted rows is ignored.
     */
    private void deleteMedia(Context ctx, Long mediaId) {
        Uri uri = ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId);
        ctx.getContentResolver().delete(uri, null, null);
    }

    /**
     * Tries three ways in order: a file path resolved by MediaUtils, then a content Uri deleted
     * through its own provider, then the Uri string taken as a plain file path.
     */
    private static boolean deleteMediaContent(Context context, Uri mediaUri) {
        boolean result = false;
        String fileName = MediaUtils.getPathFromUri(context, mediaUri);

        if (fileName != null) {
            File file = new File(fileName);
            result = file.delete();
        } else if (MediaUtils.isContentUri(mediaUri)) {
            try {
                int rowsDeleted = context.getContentResolver().delete(mediaUri, null, null);
                result = (rowsDeleted != 0);
            } catch (UnsupportedOperationException e) {
                OLog.e(TAG, "Fail to delete using Uri.");
                return result;
            }
        } else {
            fileName = mediaUri.toString();
            File file = new File(fileName);
            if (file.exists()) {
                if (file.delete()) {
                    OLog.d(TAG, "File removed.");
                    result = true;
                } else {
                    return result;
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Requires a stored id, so a RemoteMedia with id -1 is not updated and false is returned;
     * otherwise the result is true only when exactly one row changed.
     */
    public boolean updateMedia(Context ctx, RemoteMedia media) {

        boolean rValue = false;

        if (media.getId() >= 0) {
            Uri uri = ContentUris.withAppendedId(NdmContract.MEDIA_URI, media.getId());
            int updatedRows = ctx.getContentResolver().update(uri, getContentValues(media), null, null);
            rValue = (updatedRows == 1);
        }

        return rValue;
    }

    /**
     * Returns the total of the row counts the provider reports across all batches; a batch that
     * fails adds nothing, and the next batch still runs.
     */
    public int updateMedia(Context ctx, List<RemoteMedia> mediaList) {
        int rValue = 0;
        // This is the initial capacity only; the same list is cleared and reused for every batch.
        int opsSize = Math.min(MAX_UPDATE_OPERATIONS, mediaList.size());
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(opsSize);

        for (int i = 0; i < mediaList.size(); i++) {
            RemoteMedia media = mediaList.get(i);
            Uri uri = NdmContract.MEDIA_URI;
            String selection = null;
            String[] selectionValues = null;

            // Items with a stored id are addressed by row URI; the others are matched on
            // remote_id, which can update several rows or none.
            if (media.getId() >= 0) {
                uri = ContentUris.withAppendedId(uri, media.getId());
            } else {
                selectionValues = new String[]{media.getRemoteId()};
                selection = "remote_id=?";
            }

            ContentProviderOperation update = ContentProviderOperation.newUpdate(uri)
                    .withSelection(selection, selectionValues)
                    .withValues(getContentValues(media)).build();
            ops.add(update);

            // A batch is sent when it reaches 30 operations or at the last item, so a remainder is
            // never left unsent; an empty list runs no iteration and returns 0.
            if (ops.size() == MAX_UPDATE_OPERATIONS || i == mediaList.size() - 1) {
                try {
                    ContentProviderResult[] result = ctx.getContentResolver().applyBatch(
                            "com.motorola.ptt.data.v2.com.motorola.ptt", ops);

                    for (ContentProviderResult updateResult : result) {
                        rValue += updateResult.count;
                    }
                } catch (RemoteException | OperationApplicationException e) {
                    OLog.e(TAG, "Fail to update media.", e);
                }

                // Cleared after success and after failure alike, so a failed batch is dropped and
                // not retried.
                ops.clear();
            }
        }

        return rValue;
    }

    /**
     * True only if exactly one row took the new remote id.
     */
    public boolean setRemoteId(Context ctx, long mediaId, String remoteId) {
        Uri uri = ContentUris.withAppendedId(NdmContract.MEDIA_URI, mediaId);
        ContentValues cv = new ContentValues();
        cv.put("remote_id", remoteId);

        final ContentResolver resolver = ctx.getContentResolver();
        int updatedRows = resolver.update(uri, cv, null, null);
        return (updatedRows == 1);
    }

    /**
     * Plain media gets remote_id 0 and nulls for text, name and thumbnail_path, so an update with
     * these values clears those columns.
     */
    private static ContentValues getContentValues(Media media) {
        ContentValues values = new ContentValues();
        values.put("remote_id", 0L);
        values.putNull("text");

        if (TextUtils.isEmpty(media.getPath())) {
            values.putNull("path");
        } else {
            values.put("path", media.getPath());
        }

        // Sizes of zero or below, including the -1 default, are stored as null.
        if (media.getSize() > 0) {
            values.put("size", media.getSize());
        } else {
            values.putNull("size");
        }

        values.putNull("name");
        values.putNull("thumbnail_path");

        return values;
    }

    /**
     * Writes every column except _id, turning an empty path or thumbnail string and a non-positive
     * size into null.
     */
    private static ContentValues getContentValues(RemoteMedia media) {
        ContentValues cv = new ContentValues();
        cv.put("remote_id", media.getRemoteId());
        cv.put("text", media.getText());

        if (TextUtils.isEmpty(media.getPath())) {
            cv.putNull("path");
        } else {
            cv.put("path", media.getPath());
        }

        if (media.getSize() > 0) {
            cv.put("size", media.getSize());
        } else {
            cv.putNull("size");
        }

        cv.put("name", media.getName());

        if (TextUtils.isEmpty(media.getThumbnailPath())) {
            cv.putNull("thumbnail_path");
        } else {
            cv.put("thumbnail_path", media.getThumbnailPath());
        }

        return cv;
    }


    /**
     * The cursor must be positioned on a row queried with MEDIA_PROJECTION.
     */
    public static RemoteMedia getMedia(Cursor cur) {
        RemoteMedia rValue = new RemoteMedia();
        rValue.setId(cur.getLong(MediaProjectionIndexes.Id.ordinal()));
        rValue.setRemoteId(cur.getString(MediaProjectionIndexes.RemoteId.ordinal()));
        rValue.setText(cur.getString(MediaProjectionIndexes.Text.ordinal()));
        rValue.setPath(cur.getString(MediaProjectionIndexes.Path.ordinal()));
        // A null size column leaves the RemoteMedia's size unset.
        if (!cur.isNull(MediaProjectionIndexes.Size.ordinal())) {
            rValue.setSize(cur.getLong(MediaProjectionIndexes.Size.ordinal()));
        }
        rValue.setName(cur.getString(MediaProjectionIndexes.Name.ordinal()));
        rValue.setThumbnailPath(cur.getString(MediaProjectionIndexes.ThumbnailPath.ordinal()));

        return rValue;
    }

}
