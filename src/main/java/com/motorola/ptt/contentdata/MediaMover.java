/*
 * Moves media out of an older folder tree under the app's external files directory and into the
 * folders that MediaUtils.generateFolderName produces. moveMedia runs the steps in a fixed order:
 * first the files are moved, then the stored paths of Media events are rewritten, and last the old
 * folders are deleted. Every old path is built once, when the object is created, from the
 * application context and the app label. If the old root folder is absent, nothing is moved,
 * updated or deleted.
 */
package com.motorola.ptt.contentdata;

import android.content.Context;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.conversation.MediaDAO;
import com.motorola.ptt.conversation.RemoteMedia;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.util.FileUtils;
import com.motorola.ptt.vn.VoiceNoteUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class MediaMover {
    /**
     * The application context is used to find directories, read the app label, and make the DAO
     * calls.
     */
    private final Context mContext = MainApp.getInstance().getApplicationContext();

    /**
     * The old root is the external files directory, then the app's display label, then "media".
     * With a directory "/ext" and a label "App", this gives "/ext/App/media".
     */
    private final String mOldMediaPath = String.format("%s/%s/%s",
            mContext.getExternalFilesDir("").getAbsolutePath(), mContext.getApplicationInfo()
                    .loadLabel(mContext.getPackageManager()).toString(), "media");

    private final String mOldImagePath = String.format("%s/%s", mOldMediaPath, "images");

    private final String mOldVnPath = String.format("%s/%s", mOldMediaPath, "voicenotes");

    private final String mOldFilesPath = String.format("%s/%s", mOldMediaPath, "files");

    // Moves media out of the legacy folder layout and updates the stored paths.
    void moveMedia() {
        File oldMediaDir = new File(mOldMediaPath);
        // Only the old root folder's existence is checked; the subfolders are each checked later
        // as they are walked.
        if (oldMediaDir.exists()) {
            migrateMedia();
            migrateDb();
            deleteFolders();
        }
    }

    private void migrateMedia() {
        final File vnDir = new File(mOldVnPath);
        // One extension is chosen for the whole voice-note folder, based on its path: "vhd" when
        // VoiceNoteUtils.isOpus returns true, "vnf" otherwise.
        String ext = VoiceNoteUtils.isOpus(mOldVnPath) ? "vhd"
                : "vnf";
        traverseAndMoveFiles(vnDir, ext);

        final File imgDir = new File(mOldImagePath);
        traverseAndMoveFiles(imgDir, "jpg");

        final File fileDir = new File(mOldFilesPath);
        // Generic files pass no extension to generateFolderName.
        traverseAndMoveFiles(fileDir, null);

        final File mediaDir = new File(mOldMediaPath);
        // The root is walked last, after its three subfolders. This catches files lying directly
        // in it as well as those in any other subfolders, which are all handled with no extension.
        traverseAndMoveFiles(mediaDir, null);
    }

    private void traverseAndMoveFiles(final File folder, final String extension) {
        if (folder.exists()) {
            // Subfolders are walked recursively and keep the same extension. Each plain file is
            // moved on its own.
            for (File file : folder.listFiles()) {
                if (!file.isDirectory()) {
                    final File parent = new File(file.getParent());
                    // A file sitting directly in a folder named "media" moves up to that folder's
                    // parent instead of going into a generated folder.
                    if (parent.getName().equals("media")) {
                        FileUtils.moveFile(folder.getPath(), file.getName(), parent.getParent());
                    } else {
                        // Only a parent folder named "sent" counts as Outgoing. Any other name,
                        // such as "received" or even "images", is treated as Incoming.
                        ConversationEvent.EventDirection dir = parent.getName()
                                .equals("sent") ? ConversationEvent.EventDirection.Outgoing
                                : ConversationEvent.EventDirection.Incoming;
                        String imageFolder = MediaUtils.generateFolderName(mContext, dir, extension);
                        // The source is the folder being walked. Because listFiles returns only
                        // direct children, that folder is the file's parent.
                        FileUtils.moveFile(folder.getPath(), file.getName(), imageFolder);
                    }
                } else {
                    traverseAndMoveFiles(file, extension);
                }
            }
        }
    }

    /**
     * Loads every Media event and keeps the RemoteMedia whose path still starts with the old
     * folder for its subtype. All of them are then written back in a single updateMedia call.
     */
    private void migrateDb() {
        final ConversationEventDAO eventDao = new ConversationEventDAO();
        final MediaDAO mediaDao = new MediaDAO();
        final List<ConversationEvent> medias = eventDao.getContentEvents(mContext, ConversationEvent.EventType.Media);
        final List<RemoteMedia> mediasToUpdate = new ArrayList<RemoteMedia>(medias.size());

        for (ConversationEvent media : medias) {
            RemoteMedia rm = media.getRemoteMedia();
            String ext = null;
            boolean update = false;
            // The stored subtype is used as an ordinal into EventMediaSubtype.values(), so it has
            // to lie within that array's range. Subtypes not listed here are left unchanged.
            switch (ConversationEvent.EventMediaSubtype.values()[media.getSubtype()]) {
                case Image:
                    update = rm != null
                    && (rm.getPath() != null && rm.getPath().startsWith(mOldImagePath));
                    ext = "jpg";
                    break;
                case VoiceNote:
                case AutoVoiceNotes:
                    update = rm != null
                    && (rm.getPath() != null && rm.getPath().startsWith(mOldVnPath));
                    // This is the same extension test migrateMedia uses, so the rewritten paths
                    // target the same folder type the files were moved to.
                    ext = VoiceNoteUtils.isOpus(mOldVnPath) ? "vhd"
                            : "vnf";
                    break;
                case File:
                    update = rm != null
                    && (rm.getPath() != null && rm.getPath().startsWith(mOldFilesPath));
                    ext = null;
                    break;
                default:
                    update = false;
                    break;
            }

            if (update) {
                // When no name is stored, it is taken from the old path, so
                // "/ext/App/media/images/sent/a.jpg" gives "a.jpg". The new path is the generated
                // folder for the event's direction with this name appended.
                if (rm.getName() == null) {
                    rm.setName(new File(rm.getPath()).getName());
                }
                String path = MediaUtils.generateFolderName(mContext,
                        media.getDirection(), ext);
                rm.setPath(String.format("%s/%s", path, rm.getName()));
                mediasToUpdate.add(rm);
            }
        }

        // The update runs even when no media matched, in which case it gets an empty list.
        mediaDao.updateMedia(mContext, mediasToUpdate);
    }

    private void deleteFolders() {
        FileUtils.checkAndDeleteFolder(new File(mOldVnPath));
        FileUtils.checkAndDeleteFolder(new File(mOldImagePath));
        FileUtils.checkAndDeleteFolder(new File(mOldFilesPath));
        // The root is removed last, after its three subfolders.
        FileUtils.checkAndDeleteFolder(new File(mOldMediaPath));
    }
}
