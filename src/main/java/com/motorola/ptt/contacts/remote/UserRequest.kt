package com.motorola.ptt.contacts.remote

/**
 * Body of the whitelist query (ContactApi.getWhitelisted): the caller's address, the base64 form
 * of its XMPP JID node.
 */
data class UserRequest(var sourceAddress: String? = null)
