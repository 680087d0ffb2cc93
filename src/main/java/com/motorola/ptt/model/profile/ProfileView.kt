/*
 * Groups a profile with its phones, emails and ufmis.
 */
package com.motorola.ptt.model.profile

class ProfileView {
    var profile = Profile()
    var phones = mutableListOf<Phone>()
    var emails = mutableListOf<Email>()
    var ufmis = mutableListOf<Ufmi>()

    /**
     * Keeps the first entry per value, in order; the fields get new lists, so old references stay
     * unchanged.
     */
    fun removeDuplicates() {
        emails = emails.distinctBy { it.email }.toMutableList()

        phones = phones.distinctBy { it.number }.toMutableList()

        ufmis = ufmis.distinctBy { it.ufmi }.toMutableList()
    }
}
