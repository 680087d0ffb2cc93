/*
 * Pairs a ufmi with its profile image hash and image URL.
 */
package com.motorola.ptt.model.profile.remote

data class ProfileImageResponse(val ufmi: String, val imageHash: String, val url: String)
