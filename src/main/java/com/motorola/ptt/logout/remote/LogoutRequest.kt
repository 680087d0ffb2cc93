/*
 * Request body carrying the PIN that is validated for a locked logout.
 */
package com.motorola.ptt.logout.remote

data class LogoutRequest (val lockedLogoutPin: String)
