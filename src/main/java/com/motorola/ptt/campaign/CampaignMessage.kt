/*
 * A Serializable holder for a campaign message's id, title, instructions and upgrade link. Its
 * type and action setters replace missing values with defaults, so reads never return null: a null
 * type becomes APP, and a null or empty action becomes NOACTION.
 */
package com.motorola.ptt.campaign

import android.text.TextUtils

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult

import java.io.Serializable

class CampaignMessage : Serializable {
    var messageId: String? = null
    private var defaultType: OmicronConfigRegistrationResult.MessageType = OmicronConfigRegistrationResult.MessageType.APP
        var title: String? = null
        var instructions: String? = null
        var upgradeLink: String? = null
        private var defaultAction = "NOACTION"

    /**
     * Declared nullable so callers may assign null, but the getter always returns a non-null value
     * backed by defaultType.
     */
    var type: OmicronConfigRegistrationResult.MessageType?
        get() = defaultType
        set(value) {
            defaultType = value ?: OmicronConfigRegistrationResult.MessageType.APP
        }


    var action: String
        get() = defaultAction
        set(value) {
            defaultAction = if (TextUtils.isEmpty(value)) "NOACTION" else value
        }

    companion object {
        /**
         * A fixed serialVersionUID keeps serialized instances readable while the class fields stay
         * compatible.
         */
        private const val serialVersionUID = 6281193488286392018L
    }
}
