/*
 * Checks media paths and file operations against the Robolectric application's real folders.
 * Expected paths are built from getExternalFilesDir and getFilesDir, files are written with
 * java.nio, and each test checks both the returned paths and the files on disk. The expected
 * layout is a format folder, or files when there is none, then sent or received. Generated names
 * are matched with regular expressions because their numeric parts vary.
 */
package com.motorola.ptt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.media.MediaUtils;
import com.motorola.ptt.vn.VoiceNoteUtils;

import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Where media files go and the file operations the content manager and media mover rely on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNdmClient.class)
public class FileUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mediaPathsAreUnderTheFormatAndDirectionFolders() {
        // An empty name gives the external files folder itself, the base of every expected path.
        String root = context.getExternalFilesDir("").getPath();
        assertEquals(root + "/vhd", MediaUtils.generateFolderName(context, "vhd"));
        assertEquals(root + "/files/received",
                MediaUtils.generateFolderName(context, ConversationEvent.EventDirection.Incoming, null));

        String voiceNote = VoiceNoteUtils.generateFilePath(context, "100*200*3",
                ConversationEvent.EventDirection.Outgoing, true);
        // The number's asterisks stay in the name (escaped here), followed by an 8-digit and a
        // 9-digit part; the true flag gives a .vhd file, which isOpus accepts.
        assertTrue(voiceNote, voiceNote.matches(root + "/vhd/sent/100\\*200\\*3_\\d{8}_\\d{9}\\.vhd"));
        assertTrue(VoiceNoteUtils.isOpus(voiceNote));
        // With false the file is .vnf, and the leading # of the number is dropped.
        assertTrue(VoiceNoteUtils.generateFilePath(context, "#12", ConversationEvent.EventDirection.Incoming, false)
                .matches(root + "/vnf/received/12_.*\\.vnf"));
    }

    @Test
    public void forwardedVoiceNoteGetsItsOwnCopy() throws Exception {
        File original = new File(MediaUtils.generateFolderName(context, ConversationEvent.EventDirection.Incoming, "vhd"),
                "note.vhd");
        original.getParentFile().mkdirs();
        Files.write(original.toPath(), new byte[]{1, 2, 3});

        // The copy goes to the sent folder under the target number, so it is a separate file with
        // the same bytes.
        String clone = FileUtils.cloneVoiceNoteFile(context, original.getPath(), "100*200*4");

        assertNotEquals(original.getPath(), clone);
        assertTrue(clone, clone.contains("/vhd/sent/100*200*4_"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(clone).toPath()));
        FileUtils.FileInfo info = FileUtils.getFileInfo(context, Uri.fromFile(new File(clone)));
        assertEquals(3, info.getSize());
        assertEquals(clone, info.getPath());
        // A missing file gives null rather than an exception.
        assertNull(FileUtils.getFileInfo(context, Uri.fromFile(new File(clone + ".gone"))));
    }

    @Test
    public void movedFilesLeaveOnlyEmptyFoldersToDelete() throws Exception {
        File oldFolder = new File(context.getFilesDir(), "media/images");
        oldFolder.mkdirs();
        Files.write(new File(oldFolder, "a.jpg").toPath(), new byte[]{7});
        String target = MediaUtils.generateFolderName(context, ConversationEvent.EventDirection.Outgoing, "jpg");

        // A folder still holding a file is kept and false is returned; once the move empties it,
        // it is deleted.
        assertFalse(FileUtils.checkAndDeleteFolder(oldFolder));
        assertTrue(FileUtils.moveFile(oldFolder.getPath(), "a.jpg", target));
        assertTrue(new File(target, "a.jpg").exists());
        assertTrue(FileUtils.checkAndDeleteFolder(oldFolder));
        assertFalse(oldFolder.exists());

        File sentFiles = new File(MediaUtils.generateFolderName(context, ConversationEvent.EventDirection.Outgoing, null));
        sentFiles.mkdirs();
        Files.write(new File(sentFiles, "report.pdf").toPath(), new byte[]{1});
        // report.pdf already exists, so the next free name gets (1) before the extension.
        assertEquals(new File(sentFiles, "report (1).pdf").getPath(),
                MediaUtils.generateUniqueFilePath(context, ConversationEvent.EventDirection.Outgoing, "report.pdf"));
    }
}
