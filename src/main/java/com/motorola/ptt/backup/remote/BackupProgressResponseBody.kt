/*
 * Wraps a ResponseBody so that every read from its source reports download progress to an optional
 * callback. The buffered source is created once and cached, so repeated source() calls share one
 * counting ForwardingSource.
 */
package com.motorola.ptt.backup.remote

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class BackupProgressResponseBody(
    private val responseBody: ResponseBody,
    private val downloadCallback: ((progress: Int, totalRead: Long, totalRemain: Long) -> Unit)? = null,
) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null
    override fun contentLength() = responseBody.contentLength()
    override fun contentType() = responseBody.contentType()
    override fun source() =
        bufferedSource ?: source(responseBody.source()).buffer()
            .also { bufferedSource = it }

    private fun source(source: Source) = object : ForwardingSource(source) {
        var totalBytesRead = 0L
        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)
            // End of stream returns -1, which is kept out of the running total.
            totalBytesRead += if (bytesRead != -1L) bytesRead else 0
            // A zero content length counts as complete; otherwise, for example, 512 of 2048 bytes
            // gives 25.
            val progress = if (contentLength() == 0L) 100 else (100 * totalBytesRead / contentLength()).toInt()
            downloadCallback?.invoke(progress, totalBytesRead, contentLength())
            return bytesRead
        }
    }
}
