/*
 * The typealias names the function type, and the factory of the same name returns a new lambda
 * bound to one fragment. The profile name and the view are read when the lambda runs, not when it
 * is made.
 */
package com.motorola.ptt.view.profile

import android.widget.EditText
import com.motorola.ptt.R

typealias MandatoryProfileFragmentSetUserProfileInfoClosure = (MandatoryProfileFragment) -> Unit
/**
 * Fills the name field from the fragment's profile, then refreshes the avatar. The lambda argument
 * is ignored and the captured fragment is used.
 */
fun MandatoryProfileFragmentSetUserProfileInfoClosure (
    fragment: MandatoryProfileFragment
): (MandatoryProfileFragment) -> Unit {
    return {
        // A null profile or name yields null, which setText receives. A missing view skips the
        // field.
        fragment.profile?.name.apply {
            // apply is used only to bind the nullable name as this; it goes straight to setText.
            fragment.view?.findViewById<EditText>(R.id.first_field_edit)?.setText(this)
        }
        // The avatar refresh runs even when the view or the field was missing.
        fragment.setUserProfileImage()
    }
}
