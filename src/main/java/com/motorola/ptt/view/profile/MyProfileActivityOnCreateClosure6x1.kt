package com.motorola.ptt.view.profile

typealias MyProfileActivityOnCreateClosure6x1 = (MyProfileActivity) -> Unit
/**
 * Defers setUpProfileItems on the captured activity. The lambda argument is ignored.
 */
fun MyProfileActivityOnCreateClosure6x1 (
    activity: MyProfileActivity
): (MyProfileActivity) -> Unit {
    return {
        activity.setUpProfileItems()
    }
}
