/*
 * Drawer update that passes a count, fixed at construction, to the captured manager's
 * setNotificationCount; any handling of zero or negative counts belongs to that method.
 */
package com.motorola.ptt.ui

internal class NavigationDrawerManagerUpdateNotificationsClosure(
    private val manager: NavigationDrawerManager,
    private val newNotificationsCount: Int
) : (NavigationDrawerManager) -> Unit {

    /**
     * The parameter is ignored; the count goes to the manager captured at construction.
     */
    override fun invoke(it: NavigationDrawerManager) {
        manager.setNotificationCount(newNotificationsCount)
    }
}
