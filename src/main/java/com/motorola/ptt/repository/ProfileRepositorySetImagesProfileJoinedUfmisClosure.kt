package com.motorola.ptt.repository

import com.motorola.ptt.model.profile.Profile

/**
 * Wraps a profile's ufmi in double quotes.
 */
object ProfileRepositorySetImagesProfileJoinedUfmisClosure : (Profile) -> CharSequence {
    /**
     * For example, ufmi 123*45 becomes "123*45" with the quotes included.
     */
    override fun invoke(it: Profile) = """"${it.ufmi}""""
}
