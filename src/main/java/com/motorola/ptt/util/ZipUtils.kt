/*
 * Packs files and directory trees into one zip archive and unpacks an archive into a folder,
 * copying through 4096-byte buffers. zipFolders opens the archive and passes each directory to the
 * recursive zipSubFolder, which keeps the directory's own name in entry paths. Failures on single
 * inputs are logged and skipped. extractZip reports its outcome as an ErrorCodes.Backup value.
 */
package com.motorola.ptt.util

import com.motorola.ptt.error.ErrorCodes
import com.motorola.ptt.frameworks.logger.OLog

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ZipUtils {

    const val TAG = "ZipUtils"
    const val BUFFER = 4096

    /**
     * Entry names are file paths with the first basePathLength characters cut off. For example,
     * parent "/sdcard" (7) turns "/sdcard/logs/a.txt" into "/logs/a.txt". A null listFiles result
     * adds nothing.
     */
    private fun zipSubFolder(zipOutputStream: ZipOutputStream, folder: File, basePathLength: Int) {
        val files = folder.listFiles()
        files?.let {
            for (file in files) {
                if (file.isDirectory) {
                    zipSubFolder(zipOutputStream, file, basePathLength)
                } else {
                    // A failure on one file is logged and the walk continues with the next file.
                    try {
                        val buffer = ByteArray(BUFFER)
                        val fileInputStream = FileInputStream(file.path)
                        val origin = BufferedInputStream(fileInputStream, BUFFER)
                        val entry = ZipEntry(file.path.substring(basePathLength))
                        entry.time = file.lastModified()
                        zipOutputStream.putNextEntry(entry)
                        var count: Int
                        // read returns -1 at end of stream, and the assignment to count makes
                        // write copy only the bytes actually read.
                        while (origin.read(buffer, 0, BUFFER).also { count = it } != -1) {
                            zipOutputStream.write(buffer, 0, count)
                        }
                        origin.close()
                    } catch (ex: Exception) {
                        OLog.d(TAG, ex.toString())
                    }
                }
            }
        }
    }

    /**
     * IOException can escape from opening outputFile or from the final close, and close throws
     * ZipException if no entry was written. Missing inputs are ignored.
     */
    @Throws(IOException::class)
    fun zipFolders(outputFile: String, inputDirs: List<String>) {
        val out = ZipOutputStream(BufferedOutputStream(
            FileOutputStream(outputFile)))
        for (input in inputDirs) {
            val file = File(input)
            try {
                if (file.exists()) {
                    if (file.isDirectory) {
                        val parentFile = file.parent
                        // A directory with no parent, such as a bare relative name, has no prefix
                        // to cut and is skipped.
                        if (parentFile == null) {
                            continue
                        }
                        val basePathLength = file.parent.length
                        zipSubFolder(out, file, basePathLength)
                    } else {
                        val buffer = ByteArray(BUFFER)
                        val fileInputStream = FileInputStream(input)
                        val origin = BufferedInputStream(fileInputStream, BUFFER)
                        // "/data/a.txt" gives entry "/a.txt". A path with no slash makes
                        // substring(-1) throw, which the catch below logs.
                        val fileName = input.substring(input.lastIndexOf("/"))
                        val entry = ZipEntry(fileName)
                        entry.time = file.lastModified()
                        out.putNextEntry(entry)
                        var count: Int
                        while (origin.read(buffer, 0, BUFFER).also { count = it } != -1) {
                            out.write(buffer, 0, count)
                        }
                        origin.close()
                    }
                }
            } catch (ex: Exception) {
                OLog.d(TAG, ex.toString())
            }
        }
        out.close()
    }

    /**
     * Returns UNKNOWN if inputFile is absent, NO_ERROR after all entries are processed, and
     * CANNOT_EXTRACT_MEDIA if any step throws. Files already written before a failure remain.
     */
    fun extractZip(inputFile: String, outputDir: String): ErrorCodes.Backup {
        val file = File(inputFile)
        var result: ErrorCodes.Backup = ErrorCodes.Backup.UNKNOWN
        if (file.exists()) {
            try {
                val destinationDir = File(outputDir)
                destinationDir.mkdirs()
                // The trailing separator stops the root "/data/out/" from matching a sibling like
                // "/data/outX". An entry "../x" resolves to "/data/x" and is skipped.
                val destinationRoot = destinationDir.canonicalPath + File.separator
                val zipFile = ZipFile(file)
                val es: Enumeration<*> = zipFile.entries()
                while (es.hasMoreElements()) {
                    val entry: ZipEntry = es.nextElement() as ZipEntry
                    val entryName = entry.name
                    val destination = File(outputDir, entryName)
                    // Skip entries that would resolve outside the output directory
                    if (!destination.canonicalPath.startsWith(destinationRoot)) {
                        continue
                    }
                    // Parents are created first, so nested entries extract in any order. Directory
                    // entries write nothing themselves.
                    val parent = destination.parentFile
                    if (parent != null) {
                        if (!parent.exists()) {
                            parent.mkdirs()
                        }
                    }
                    if (!entry.isDirectory) {
                        val buIs = BufferedInputStream(zipFile.getInputStream(entry))
                        val buffer = ByteArray(BUFFER)
                        val buOs = BufferedOutputStream(
                            FileOutputStream(destination), BUFFER
                        )
                        var count: Int
                        while (buIs.read(buffer, 0, BUFFER).also { count = it } != -1) {
                            buOs.write(buffer, 0, count)
                        }
                        buOs.flush()
                        buOs.close()
                        buIs.close()
                    }
                }
                zipFile.close()
                // The archive is deleted only on this success path.
                file.delete()
                result = ErrorCodes.Backup.NO_ERROR
            } catch (ex: Exception) {
                OLog.e(TAG, ex.toString())
                result = ErrorCodes.Backup.CANNOT_EXTRACT_MEDIA
            }
        }
        return result
    }
}
