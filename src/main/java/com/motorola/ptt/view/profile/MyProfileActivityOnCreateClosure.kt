/*
 * Factory that returns a lambda bound to one MyProfileActivity, which calls that activity's
 * setUpProfileItems when run; the typealias names that function type.
 */
package com.motorola.ptt.view.profile

typealias MyProfileActivityOnCreateClosure = (MyProfileActivity) -> Unit
/**
 * Defers setUpProfileItems on the captured activity. The lambda argument is ignored.
 */
fun MyProfileActivityOnCreateClosure (
    activity: MyProfileActivity
): (MyProfileActivity) -> Unit {
    return {
        activity.setUpProfileItems()
    }
}
