/*
 * Enumerates whitelist states, each paired with an optional Android string resource describing it.
 */
package com.motorola.ptt.contacts.model

import com.motorola.ptt.R

enum class WhitelistStatus(val stringResource: Int?) {
    /**
     * A null resource means this state has no description text attached.
     */
    WHITELISTED(null),
    NOT_WHITELISTED(R.string.outside_communication_restricted_description),
    UPDATING_WHITELIST(R.string.updating_whitelist_description)
}
