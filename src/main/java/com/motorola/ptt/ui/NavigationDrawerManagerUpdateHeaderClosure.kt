/*
 * Drawer update that writes the captured manager's current name into the header's user-name view,
 * or hides that view when the name is null or empty.
 */
package com.motorola.ptt.ui

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.motorola.ptt.R

internal class NavigationDrawerManagerUpdateHeaderClosure(
    private val manager: NavigationDrawerManager
) : (NavigationDrawerManager) -> Unit {

    override fun invoke(it: NavigationDrawerManager) {
        // A null or empty name hides the name view, but a later non-empty name only sets the text
        // and does not make the view visible again.
        if (manager.name.isNullOrEmpty()) {
            // The name is read from the manager when this runs, not at construction. Both views
            // are looked up again on each call, the name view inside drawer_profile_component.
            manager.header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_name).visibility =
                View.GONE
        } else {
            manager.header.findViewById<ConstraintLayout>(R.id.drawer_profile_component).findViewById<TextView>(R.id.drawer_info_user_name).text =
                manager.name
        }
    }
}
