/*
 * Drawer update that sets a badge, built by the captured manager for the captured count, as the
 * action view of the contacts menu item.
 */
package com.motorola.ptt.ui

internal class NavigationDrawerManagerUpdateContactsClosure(
    private val newContactsCount: Int,
    private val manager: NavigationDrawerManager
) : (NavigationDrawerManager) -> Unit {

    /**
     * The parameter is ignored; the drawer is always the one captured at construction.
     */
    override fun invoke(it: NavigationDrawerManager) {
        // A zero or negative count leaves any existing badge in place rather than clearing it.
        if (newContactsCount > 0) {
            // findItem's result is used without a null check, so the navigation menu must contain
            // the CONTACTS id.
            manager.navView.menu.findItem(NavigationDrawerManager.DrawerAction.CONTACTS.id)
                .actionView = manager.buildDrawerBagdeLayout(newContactsCount)
        }
    }
}
