/*
 * Code and message pair carried inside a remote user response.
 */
package com.motorola.ptt.contacts.remote

data class ResultResponse(var code: String? = null,
    var message: String? = null)
