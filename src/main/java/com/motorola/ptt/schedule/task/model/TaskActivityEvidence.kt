/*
 * Pairs an evidence type with its value and converts it into an upload request, embedding photo
 * files as Base64 text.
 */
package com.motorola.ptt.schedule.task.model

import com.motorola.ptt.schedule.task.remote.DetailsEvidenceRequest
import com.motorola.ptt.schedule.task.remote.TaskActivityEvidenceRequest

import ezvcard.util.org.apache.commons.codec.binary.Base64

import java.io.File
import java.io.FileNotFoundException

data class TaskActivityEvidence(
    var type: TaskActivityEvidenceType = TaskActivityEvidenceType.NONE,
    var evidence: String? = null
) {
    /**
     * The type name is always sent; details exist only for TEXT and PHOTO, while NONE sends null
     * details.
     */
    fun toTaskActivityEvidenceRequest() =
        TaskActivityEvidenceRequest(
            type.name,
            when (type) {
                // For text, the evidence string itself is the content and no path is sent.
                TaskActivityEvidenceType.TEXT ->
                    DetailsEvidenceRequest(
                        TEXT_EXTENSION, evidence, null
                    )
                // For photo, the evidence is a file path: its bytes go as Base64 content and the
                // path is also passed on.
                TaskActivityEvidenceType.PHOTO ->
                    DetailsEvidenceRequest(
                        PHOTO_EXTENSION,
                        evidence?.let {
                            // A missing file or null evidence yields an empty string instead of
                            // failing; other I/O errors are not caught here.
                            try {
                                // Reads the whole file into memory before encoding.
                                File(it).readBytes()
                            } catch (e: FileNotFoundException) {
                                null
                            }
                                ?.let { b64 ->
                                    Base64.encodeBase64String(b64)
                                }
                        } ?: "",
                        evidence
                    )
                else -> null
            }
        )

    companion object {
        const val TEXT_EXTENSION = "txt"
        const val PHOTO_EXTENSION = "jpg"
    }
}
