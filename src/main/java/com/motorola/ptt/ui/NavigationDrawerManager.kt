/*
 * Builds and runs the app's left navigation drawer. It fills the NavigationView menu with one item
 * per DrawerAction, fills the header with the user's status, dispatch id and picture, and turns
 * item taps into list-fragment swaps or activity launches. A tap goes from
 * onNavigationItemSelected, which logs analytics, to selectDrawerAction, which only marks the item
 * and closes the drawer. The fragment swap itself happens later, in the toggle's onDrawerClosed.
 * newCheckedItemId holds the pending choice and navigationCheckedItemId the shown one; they are
 * synced once the drawer has closed. Profile names and new-contact and notification counts are
 * read on background threads via doAsync and handed back to the UI thread through closure objects.
 */
package com.motorola.ptt.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.accounts.AccountOverrides.Env
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.analytics.AnalyticsWrapper.DialerOpenedAction
import com.motorola.ptt.analytics.AnalyticsWrapper.InviteFriendsAction
import com.motorola.ptt.analytics.AnalyticsWrapper.LeftDrawerAction
import com.motorola.ptt.analytics.AnalyticsWrapper.PublicProfile
import com.motorola.ptt.contacts.discovery.NewContactDAO
import com.motorola.ptt.conversation.ui.ConversationActivity
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.internal.repository.NotificationRepository
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.settings.ui.SettingsActivity
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.view.profile.MyProfileActivity

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Passed as the gravity argument to every closeDrawer, openDrawer and isDrawerOpen call below, so
 * all of them address the same drawer.
 */
const val FIRST_POS = 8388611

/**
 * The activity must be a MainActivity, because several methods cast it. Its layout must contain
 * tool_bar and navigation_view, since both are looked up while the fields are initialized.
 */
class NavigationDrawerManager(val drawer: DrawerLayout, val activity: Activity) : NavigationView.OnNavigationItemSelectedListener {

    /**
     * Profile name loaded on a background thread in updateHeader. It is null until that load
     * finishes or when no profile is found.
     */
    internal var name: String? = null
    /**
     * Set by callers. selectDrawerAction reads it only for RECENTS, to decide whether to swap the
     * fragment at once, and resets it to false whenever a selection goes through.
     */
    var isResumed: Boolean = false
    /**
     * Set by updateFragment after a real fragment swap. Once true, every later drawer close copies
     * newCheckedItemId into navigationCheckedItemId; nothing in this class sets it back to false.
     */
    private var shouldChangeDrawerAction: Boolean = false
    private var isUserOnline = false

    private val toolbar: Toolbar = activity.findViewById(R.id.tool_bar)

    internal val navView: NavigationView = activity.findViewById(R.id.navigation_view)
    private val navToggle: ActionBarDrawerToggle

    /**
     * Id of the item whose fragment is treated as shown. It starts as TALK_GROUPS (7), which
     * differs from newCheckedItemId's RECENTS (0).
     */
    @JvmField
    var navigationCheckedItemId = DrawerAction.TALK_GROUPS.id
    /**
     * Pending selection set by setCheckedItem. onDrawerClosed uses it to decide which fragment to
     * load.
     */
    var newCheckedItemId = DrawerAction.RECENTS.id
    val header: View
    private val userThumbnail: ImageView

    /**
     * Used as NavigationView menu group ids, so the settings item sits in its own group apart from
     * the conversation items.
     */
    enum class DrawerGroup(val id: Int) {
        CONVERSATION(0),
        SETTINGS(1)
    }

    /**
     * Each id is used directly as the menu item id, so findItem and the when branches below match
     * on these numbers.
     */
    enum class DrawerAction(val id: Int) {
        RECENTS(0),
        CONTACTS(1),
        DIALER(2),
        INVITE_FRIENDS(3),
        SETTINGS(4),
        TALK_GROUPS(7),
        CROWD_CALL(8),
        SCHEDULE(9),
        NOTIFICATION(10),
        MONITORING(11),
        REPORTS(12)
    }

    init {
        navToggle = object :
            ActionBarDrawerToggle(activity, drawer, toolbar, R.string.app_name, R.string.app_name) {
            // Runs when the close animation ends, after selectDrawerAction's close(). Only ids
            // that map to list fragments trigger a swap; DIALER, INVITE_FRIENDS and SETTINGS are
            // handled in selectDrawerAction.
            override fun onDrawerClosed(drawerView: View) {
                (activity as MainActivity).supportFragmentManager
                when (newCheckedItemId) {
                    DrawerAction.RECENTS.id,
                    DrawerAction.CONTACTS.id,
                    DrawerAction.TALK_GROUPS.id,
                    DrawerAction.CROWD_CALL.id,
                    DrawerAction.NOTIFICATION.id,
                    DrawerAction.REPORTS.id,
                    DrawerAction.MONITORING.id,
                    DrawerAction.SCHEDULE.id -> updateFragment(newCheckedItemId)
                }
                // Commits the pending id. Example: shown is TALK_GROUPS (7) and the user taps
                // CONTACTS (1). updateFragment sees 7 != 1, swaps in the contacts list and sets
                // the flag, then navigationCheckedItemId becomes 1.
                if (shouldChangeDrawerAction) {
                    navigationCheckedItemId = newCheckedItemId
                }

                super.onDrawerClosed(drawerView)
            }

            // Skips the swap when the pending id equals the one already shown, so closing the
            // drawer without a new choice does not reload the same fragment.
            private fun updateFragment(actionId: Int) {
                if (navigationCheckedItemId == newCheckedItemId) {
                    return
                }
                (activity as MainActivity).replaceListFragment(actionId)
                shouldChangeDrawerAction = true
            }

            // Called on every slide step, so the soft keyboard is hidden as soon as the drawer
            // starts moving.
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                hideKeyboard()
                super.onDrawerSlide(drawerView, slideOffset)
            }
        }

        // The toggle must be registered as a drawer listener, or the close and slide callbacks
        // above never run.
        drawer.addDrawerListener(navToggle)

        // Syncs the toolbar's drawer indicator with the drawer's current open or closed state.
        navToggle.syncState()

        // Header index 0 is the only header this class reads. userThumbnail must be assigned
        // before addHeader, which attaches listeners to it.
        header = navView.getHeaderView(0)

        userThumbnail = header.findViewById(R.id.drawer_info_user_picture) as ImageView

        addHeader()

        // All items use order 0, so they are listed in the order added. The ids given here are the
        // ones updateDrawer and setNotificationCount later find by findItem.
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.RECENTS.id, R.string.tab_conversation, R.drawable.ic_drawer_recents)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.CONTACTS.id, R.string.tab_contacts, R.drawable.ic_drawer_contacts)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.TALK_GROUPS.id, R.string.menu_talkgroup, R.drawable.ic_drawer_group)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.CROWD_CALL.id, R.string.menu_crowd_call, R.drawable.ic_drawer_group)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.SCHEDULE.id, R.string.schedule_title, R.drawable.ic_drawer_workday)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.NOTIFICATION.id, R.string.notifications_title, R.drawable.ic_notifications)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.MONITORING.id, R.string.monitoring_label, R.drawable.ic_drawer_monitoring)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.REPORTS.id, R.string.reports_label, R.drawable.ic_drawer_report)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.DIALER.id, R.string.activity_label_dialer, R.drawable.ic_drawer_dialer)
        addItem(DrawerGroup.CONVERSATION.id, DrawerAction.INVITE_FRIENDS.id, R.string.invite_title_registration_dialog, R.drawable.ic_drawer_invite_friend)
        addItem(DrawerGroup.SETTINGS.id, DrawerAction.SETTINGS.id, R.string.activity_label_settings, R.drawable.ic_drawer_settings)

        // Must follow the addItem calls, since updateDrawer looks the items up by id to set their
        // visibility.
        updateDrawer()

        (activity as MainActivity).replaceListFragment(DrawerAction.CONTACTS.id, false)

        // The listener is set last, so taps are only handled once the menu and header are fully
        // built.
        navView.setNavigationItemSelectedListener(this)
    }

    private fun addHeader() {
        val drawerInfo = header.findViewById<ConstraintLayout>(R.id.drawer_profile_component)
        // The whole profile block and the thumbnail both open the user's profile screen.
        drawerInfo.setSafeOnClickListener {
            openProfileActivity()
        }
        userThumbnail.setSafeOnClickListener {
            openProfileActivity()
            OLog.d(TAG, "Clicked on the Thumbnail")
        }
        // Lets a D-pad center or Enter press open the profile through performClick. Only the first
        // ACTION_DOWN is handled, so held keys with repeatCount above 0 are ignored, and the key
        // is consumed only in that case.
        userThumbnail.setOnKeyListener { _, _, event ->
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                val keyCode = event.keyCode
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    userThumbnail.performClick()
                    return@setOnKeyListener true
                }
            }
            false
        }

        // Placeholder picture shown until setUserProfilePicture loads the real image at the end of
        // updateHeader.
        userThumbnail
            .setImageResource(R.drawable.ic_contact_picture_holo_light)
        updateHeader()
    }

    private fun openProfileActivity() {
        AnalyticsWrapper.logPublicProfileOpened(PublicProfile.MY_PROFILE)
        val profileIntent = Intent(activity, MyProfileActivity::class.java)
        activity.startActivity(profileIntent)
    }

    /**
     * Refreshes the online state, status text, dispatch id and picture. The name lookup runs in
     * the background, while the remaining views are set on the calling thread.
     */
    private fun updateHeader() {
        isUserOnline = MainApp.getInstance().isAttached
        val accountOverridesEnv = AccountOverrides.environment

        // Environment suffix for the status line. For example, DEVELOPMENT gives " - DEV". It is
        // appended only to the online text, never to the offline text.
        var envString = when (accountOverridesEnv) {
            Env.DEVELOPMENT -> {
                " - DEV"
            }

            Env.STAGING -> {
                " - STAG"
            }

            else -> {
                ""
            }
        }

        // ProfileUtils.getMyProfile(app) runs off the UI thread. The result goes into name, and
        // the closure is then posted back to the UI thread.
        doAsync {
            val myProfile = MainApp.getInstance().let { app ->
                return@let ProfileUtils.getMyProfile(app)
            }
            name = myProfile?.name
            uiThread(NavigationDrawerManagerUpdateHeaderClosure(this@NavigationDrawerManager))
        }
        header.findViewById<ConstraintLayout>(R.id.drawer_profile_component)
            .findViewById<TextView>(R.id.drawer_info_user_status).text =
            if (isUserOnline) activity.getString(R.string.service_online_indicator) + envString else activity.getString(
                R.string.service_offline_indicator
            )


        // Shows the dispatch id when one is set; otherwise it shows the unknown-name string.
        MainApp.getInstance().ipDispatch.dispatchId?.let { dispatchId ->
            header.findViewById<ConstraintLayout>(R.id.drawer_profile_component)
                .findViewById<TextView>(R.id.drawer_info_user_ufmi).text = dispatchId
        } ?: run {
            header.findViewById<ConstraintLayout>(R.id.drawer_profile_component)
                .findViewById<TextView>(R.id.drawer_info_user_ufmi)
                .setText(R.string.ptxcontact_unknow_name)
        }
        setUserProfilePicture()
    }

    /**
     * Looks up the header picture view again, copies the current name field into the profile, and
     * passes both to ProfileUtils.loadImage.
     */
    fun setUserProfilePicture() {
        val userThumbnail = navView.getHeaderView(0)
            .findViewById(R.id.drawer_info_user_picture) as ImageView
        val profile = ProfileUtils.getMyProfile()
        profile.name = name
        ProfileUtils.loadImage(profile, userThumbnail)
    }

    /**
     * Adds a menu item with the given group, id, title and icon resources. The order is fixed at
     * 0.
     */
    private fun addItem(groupId: Int, actionId: Int, title: Int, icon: Int) {
        navView.menu.add(groupId, actionId, 0, title).setIcon(icon)
    }

    /**
     * Refreshes the header and the badges, then sets item visibility from feature flags. SCHEDULE
     * shows if either the task or the workday feature is on. INVITE_FRIENDS needs both its feature
     * and useNiiResourcePackage.
     */
    fun updateDrawer() {
        updateContacts()
        updateHeader()
        updateContacts()
        updateNotifications()
        navView.menu.findItem(DrawerAction.TALK_GROUPS.id).isVisible =
            MainApp.isTalkGroupFeatureOn()
        navView.menu.findItem(DrawerAction.SCHEDULE.id)
            .setVisible(MainApp.isTaskFeatureOn() || MainApp.isWorkDayFeatureOn())
        navView.menu.findItem(DrawerAction.INVITE_FRIENDS.id)
            .setVisible(MainApp.isInviteFriendsFeatureOn() && MainActivity.useNiiResourcePackage())
        navView.menu.findItem(DrawerAction.REPORTS.id).setVisible(MainApp.isReportFeatureOn())
        navView.menu.findItem(DrawerAction.MONITORING.id)
            .setVisible(MainApp.isMonitoringFeatureOn())

    }

    private fun updateContacts() {
        doAsync {
            // Without contacts permission the DAO is never queried, and the count passed on is 0.
            val contactsSize = if (PermissionManager.hasContactsPermissions(activity)) {
                val contactDAO = NewContactDAO()
                val newContacts = contactDAO.getAllNewContacts(activity)
                newContacts.size
            } else {
                0
            }
            OLog.d(TAG, "new Contacts: $contactsSize")
            // Hands the count back to the UI thread through the closure object.
            uiThread(NavigationDrawerManagerUpdateContactsClosure(contactsSize, this@NavigationDrawerManager))
        }
    }

    private fun updateNotifications() {
        doAsync {
            // Reads the new notifications off the UI thread and passes the list to the closure on
            // the UI thread.
            val notificationRepository =
                NotificationRepository(MainApp.getInstance() as Application)
            val allNewNotifications = notificationRepository.getAllNewNotifications()
            uiThread(NavigationDrawerManagerUpdateNotificationsClosure(this@NavigationDrawerManager, allNewNotifications))
        }
    }

    /**
     * A count above 0 attaches a badge view to the notification item. A count of 0 or less sets
     * the action view to null, which removes any badge.
     */
    fun setNotificationCount(newNotificationsCount: Int) {
        navView.menu.findItem(DrawerAction.NOTIFICATION.id)
            .setActionView(if (newNotificationsCount > 0) buildDrawerBagdeLayout(newNotificationsCount) else null)
    }

    /**
     * Builds a badge: a white centered count on new_drawer_shape inside a full-size, vertically
     * centered RelativeLayout.
     */
    internal fun buildDrawerBagdeLayout(newBadgeCount: Int): RelativeLayout {
        val rl = RelativeLayout(activity)
        rl.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        )
        rl.gravity = Gravity.CENTER_VERTICAL

        val textView = TextView(activity)
        textView.gravity = Gravity.CENTER
        textView.setBackgroundResource(R.drawable.new_drawer_shape)
        textView.setTextColor(ContextCompat.getColor(activity, R.color.WHITE))

        // Counts above 99 show the max-value string instead. For example, 150 shows that string,
        // while 42 shows "42".
        if (newBadgeCount > 99) {
            textView.text = activity.resources.getString(R.string.new_drawer_badge_max_value)
        } else {
            textView.text = "$newBadgeCount"
        }

        rl.addView(textView)
        return rl
    }

    /**
     * Logs the analytics event for the tapped item, then returns selectDrawerAction's result.
     * NavigationView treats true as "show this item as selected".
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            DrawerAction.CONTACTS.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.CONTACTS)
            DrawerAction.TALK_GROUPS.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.TALKGROUP)
            DrawerAction.CROWD_CALL.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.GROUPS)
            DrawerAction.INVITE_FRIENDS.id -> {
                AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.INVITE_FRIENDS)
                AnalyticsWrapper.logInviteFriendsDialogAction(InviteFriendsAction.LEFT_DRAWER)
            }
            DrawerAction.SCHEDULE.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.SCHEDULE)
            DrawerAction.NOTIFICATION.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.NOTIFICATION)
            DrawerAction.REPORTS.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.REPORTS)
            DrawerAction.MONITORING.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.MONITORING)
            DrawerAction.DIALER.id -> {
                AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.GROUPS)
                AnalyticsWrapper.logDialerOpenedAction(DialerOpenedAction.LEFT_DRAWER)
            }
            DrawerAction.SETTINGS.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.SETTINGS)
            DrawerAction.RECENTS.id -> AnalyticsWrapper.logLeftDrawerAction(LeftDrawerAction.RECENTS)
        }
        return selectDrawerAction(menuItem.itemId)
    }

    /**
     * Returns true only for items that map to list fragments. It marks the item as pending, then
     * closes the drawer; the fragment itself changes in onDrawerClosed.
     */
    fun selectDrawerAction(newItemId: Int): Boolean {
        val fragmentManager = (activity as MainActivity).supportFragmentManager
        var triggerIntent: Intent? = null
        val navigationActionHasChanged: Boolean

        // Re-selecting the current item does nothing except close the drawer. RECENTS is the
        // exception and is always processed.
        if (navigationCheckedItemId != newItemId || newItemId == DrawerAction.RECENTS.id) {
            navigationActionHasChanged = when (newItemId) {
                DrawerAction.CONTACTS.id,
                DrawerAction.TALK_GROUPS.id,
                DrawerAction.CROWD_CALL.id,
                DrawerAction.NOTIFICATION.id,
                DrawerAction.REPORTS.id,
                DrawerAction.MONITORING.id -> true
                // Dialogs and new activities return false, so the checked item stays on the
                // current list.
                DrawerAction.INVITE_FRIENDS.id -> {
                    (activity as MainActivity).showInviteFriendsDialog()
                    false
                }
                // Opens ConversationActivity with the "fragment_to_launch" extra set to
                // "dialer_fragment".
                DrawerAction.DIALER.id -> {
                    val dialerLaunchIntent = Intent(activity, ConversationActivity::class.java)
                    dialerLaunchIntent.putExtra("fragment_to_launch", "dialer_fragment")
                    triggerIntent = dialerLaunchIntent
                    false
                }
                DrawerAction.SCHEDULE.id -> {
                    OLog.d(TAG, "Schedule item selected in the left drawer")
                    true
                }
                DrawerAction.SETTINGS.id -> {
                    triggerIntent = Intent(activity, SettingsActivity::class.java)
                    false
                }
                // RECENTS swaps its fragment at once only when isResumed was set. It then still
                // returns true, so it is also marked as pending.
                DrawerAction.RECENTS.id -> {
                    if (isResumed) {
                        (activity as MainActivity).replaceListFragment(DrawerAction.RECENTS.id)
                    }
                    true
                }
                else -> false
            }
            // Reset here so a later RECENTS tap does not swap again unless a caller sets isResumed
            // anew.
            isResumed = false

        } else {
            navigationActionHasChanged = false
        }

        if (navigationActionHasChanged) {
            setCheckedItem(newItemId)
        }

        if (triggerIntent != null) {
            activity.startActivity(triggerIntent)
        }

        // Always closes the drawer, which leads to onDrawerClosed performing any fragment swap
        // made pending above.
        close()

        return navigationActionHasChanged
    }

    fun close() {
        drawer.closeDrawer(FIRST_POS, true)
    }

    fun open() {
        drawer.openDrawer(FIRST_POS, true)
    }

    fun isOpen(): Boolean {
        return drawer.isDrawerOpen(FIRST_POS)
    }

    /**
     * Toggles the drawer based on its current open state.
     */
    fun switchDrawer() {
        if (isOpen()) {
            close()
        } else {
            open()
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden no matter which view has
     * focus.
     */
    private fun hideKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().windowToken, 0)
    }

    /**
     * Moves the check mark from the shown item to newItemId and records it as pending. The
     * null-safe calls skip ids with no menu item.
     */
    fun setCheckedItem(newItemId: Int, shouldUpdateCheckedItem: Boolean = false) {
        navView.menu.findItem(navigationCheckedItemId)?.isChecked = false
        navView.menu.findItem(newItemId)?.isChecked = true
        newCheckedItemId = newItemId
        // Committing right away makes navigationCheckedItemId equal the pending id, so the next
        // onDrawerClosed skips the fragment swap for it.
        if (shouldUpdateCheckedItem) {
            navigationCheckedItemId = newItemId
        }
    }

    companion object {
        const val TAG = "NavigationDrawerManager"
    }
}
