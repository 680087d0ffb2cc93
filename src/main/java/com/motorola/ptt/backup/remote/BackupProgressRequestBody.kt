/*
 * Streams a file as an application/zip request body in 4096-byte chunks. After each chunk is read,
 * the cumulative byte count and percentage go to BackupNotificationManager, and then the chunk is
 * written to the sink.
 */
package com.motorola.ptt.backup.remote

import com.motorola.ptt.notification.backup.BackupNotificationManager
import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class BackupProgressRequestBody(private val file: File) : RequestBody() {

    companion object {
        private const val TAG = "BackupProgressRequestBody"
        private const val BUFFER_SIZE = 4096
        /**
         * This flag is shared by all instances; setting it true ends a running upload loop before
         * its next read.
         */
        var stopUpload = false
    }

    var path: String? = null
    override fun contentType(): MediaType? {
        return "application/zip".toMediaTypeOrNull()
    }

    override fun writeTo(sink: BufferedSink) {

        val fileLength = file.length()
        val buffer = ByteArray(BUFFER_SIZE)
        val inputStream = FileInputStream(file)
        var uploaded = 0L

        inputStream.use {
            var read: Int
            while (!stopUpload) {
                read = inputStream.read(buffer)
                if (read == -1) break
                uploaded += read
                // For example, 2048 of 8192 bytes gives 25. An empty file never reaches this line,
                // because its first read returns -1.
                val percentUploaded = (100 * uploaded / fileLength).toInt()
                BackupNotificationManager.update(uploaded, fileLength, percentUploaded, false)

                sink.write(buffer, 0, read)
            }
        }
    }
}
