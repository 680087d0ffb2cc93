/*
 * Holds a backup error response's status code, code and message, all nullable.
 */
package com.motorola.ptt.error

data class BackupErrorBody(
    var statusCode: Int?=null,
    var code: String?=null,
    var message: String?=null
)
