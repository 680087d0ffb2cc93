/*
 * Carries an optional content identifier, null when not given.
 */
package com.motorola.ptt.backup.remote

class ContentInfoResponse(
    val contentId: String? = null
)
