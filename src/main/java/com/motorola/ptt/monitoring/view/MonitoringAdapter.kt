/*
 * Shows a list of employees with their current task in a RecyclerView, and gives each row the
 * actions for reaching that employee. The fragment hands the adapter a list through setItems or
 * filter. Each bind resets the holder, starts a whitelist lookup when company communication is
 * restricted, and fills in photo, name, task status and task name. The overflow icon opens or
 * closes the row's actions. Each action click checks the last whitelist status seen before it
 * either shows the restriction dialog or goes on to the conversation, call or alert helpers.
 */
package com.motorola.ptt.monitoring.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.capabilities.CapabilityManager
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.monitoring.viewmodel.MonitoringViewModel
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.schedule.task.model.TaskStatus
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.simplify
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Rows are built from the fragment's context, so a holder created or bound while the fragment is
 * detached skips the context-dependent parts, namely the photo, the status text and the actions.
 */
class MonitoringAdapter(
    val fragment: MonitoringFragment,
    val viewModel: MonitoringViewModel
) : RecyclerView.Adapter<MonitoringAdapter.MonitoringViewHolder>() {

    companion object {
        private const val TAG = "MonitoringAdapter"
    }

    /**
     * Holds the rows on screen. getItemCount and onBindViewHolder read only this list, never
     * filteredList.
     */
    private var taskEmployees: List<TaskEmployee> = emptyList()
    /**
     * Keeps the last result of filter, which is then passed to setItems.
     */
    private var filteredList: List<TaskEmployee> = emptyList()

    /**
     * Read once, when the adapter is built. If the fragment has no context at that moment, both
     * capability flags stay false for the adapter's whole life.
     */
    val capability = fragment.context?.let { CapabilityManager.getInstance(it) }
    val isSelfMessageCapable = capability?.isSelfMessageCapable ?: false
    val isSelfFullDuplexCapable = capability?.isSelfFullDuplexCapable ?: false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitoringViewHolder {
        val itemView = LayoutInflater.from(fragment.context)
            .inflate(R.layout.item_monitoring, parent, false)
        return MonitoringViewHolder(itemView)
    }

    override fun getItemCount(): Int = taskEmployees.size

    override fun onBindViewHolder(holder: MonitoringViewHolder, position: Int) {
        holder.bind(taskEmployees[position])
    }

    /**
     * Replaces the whole list and redraws every row, with no item diffing.
     */
    fun setItems(newTaskEmployees: List<TaskEmployee>) {
        this.taskEmployees = newTaskEmployees
        notifyDataSetChanged()
    }

    /**
     * Always filters viewModel.allEmployees, not the rows on screen, so successive queries never
     * narrow each other. Both the name and the query pass through simplify before the contains
     * test.
     */
    fun filter(query: String?) {
        filteredList = if (query == null || query.isEmpty()) {
            viewModel.allEmployees
        } else {
            // An employee whose name is null falls through to true and is always kept. For
            // example, with the query "x", a nameless employee stays listed.
            val groupedUsers = viewModel.allEmployees.groupBy {
                if (it.employeeName != null) {
                    val name = it.employeeName?.simplify()
                    val filterKey = query?.simplify() ?: ""
                    if (name?.contains(filterKey) == false) {
                        return@groupBy false
                    }
                }
                true
            }
            // When nothing matches there is no true group, so the result is an empty list.
            groupedUsers[true] ?: emptyList()
        }
        setItems(filteredList)
    }

    inner class MonitoringViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val employeePhoto: CircleImageView? =
            itemView.findViewById(R.id.image_view_employee_photo)
        private val employeeName = itemView.findViewById<TextView?>(R.id.text_view_employee_name)
        private val taskStatus = itemView.findViewById<TextView?>(R.id.text_view_task_status)
        private val taskName = itemView.findViewById<TextView?>(R.id.text_view_task_name)
        private val overflowMenu = itemView.findViewById<ImageView?>(R.id.image_view_overflow_menu)

        private var actionsVisibility = false
        private val actionPushToTalk = itemView.findViewById<TextView?>(R.id.text_view_ptt)
        private val actionMessage = itemView.findViewById<TextView?>(R.id.text_view_message)
        private val actionFullDuplex = itemView.findViewById<TextView?>(R.id.text_view_call)
        private val actionAlert = itemView.findViewById<TextView?>(R.id.text_view_alert)
        private val inferiorDivider = itemView.findViewById<View?>(R.id.view_inferior_divider)

        /**
         * Lives on the holder and is reset on every bind, so a recycled row starts from
         * UPDATING_WHITELIST until the new lookup emits.
         */
        private var isWhitelisted: WhitelistStatus = WhitelistStatus.UPDATING_WHITELIST
        private var stopWhitelistObserver: (() -> Unit)? = null

        /**
         * Holders are recycled, so all per-row state is cleared before the new employee is
         * applied.
         */
        fun bind(taskEmployee: TaskEmployee) {
            val employeeUfmi = taskEmployee.ufmi

            // Detaches the lookup from the previous employee. Otherwise an old emission could
            // overwrite isWhitelisted for the row now showing someone else.
            stopWhitelistObserver?.invoke()
            stopWhitelistObserver = null
            isWhitelisted = WhitelistStatus.UPDATING_WHITELIST
            actionsVisibility = false
            listOf(
                actionPushToTalk,
                actionMessage,
                actionFullDuplex,
                actionAlert,
                inferiorDivider
            ).forEach { view ->
                view?.visibility = View.GONE
            }

            // When this check fails, isWhitelisted stays UPDATING_WHITELIST for the whole life of
            // the row.
            if (employeeUfmi != null &&
                MainApp.isCompanyCommunicationRestricted() &&
                PttUtils.isValidPttAddress(employeeUfmi)
            ) {
                // Observed with the fragment as owner; the previous observer of a recycled
                // holder is removed on rebind.
                val whitelistLiveData = viewModel.checkIsWhitelisted(employeeUfmi)
                val whitelistObserver = Observer<WhitelistStatus> {
                    isWhitelisted = it
                }
                whitelistLiveData.observe(fragment, whitelistObserver)
                stopWhitelistObserver = { whitelistLiveData.removeObserver(whitelistObserver) }
            }

            // Tapping the row also flips actionsVisibility, so the next overflow tap works from
            // the flipped value.
            itemView.setSafeOnClickListener {
                actionsVisibility = !actionsVisibility
                val intent = Intent(
                    fragment.activity,
                    MonitoringDetailsActivity::class.java
                )
                intent.putExtra("extra_task_ufmi", taskEmployee.ufmi)
                intent.putExtra("name", taskEmployee.employeeName)
                fragment.activity?.startActivity(intent)
                fragment.onDestroyOptionsMenu()
            }

            val context = fragment.context

            // When the layout has no photo view, the image is loaded into a throwaway ImageView
            // that is never shown.
            if (context != null && employeeUfmi != null) {
                ProfileUtils.loadImage(
                    Profile(employeeUfmi, taskEmployee.employeeName),
                    employeePhoto ?: ImageView(context)
                )
            }

            employeeName?.text = taskEmployee.employeeName

            // Any status not listed here gets the error label and GREY. For UNDEFINED the label is
            // replaced below by "--", but it keeps the grey color.
            val (statusStringId, statusColorId) = when (taskEmployee.taskStatus) {
                TaskStatus.NEW -> R.string.task_todo_status to R.color.task_new
                TaskStatus.LATE -> R.string.task_late_status to R.color.task_late
                TaskStatus.WORKING -> R.string.task_working_status to R.color.task_working
                TaskStatus.DONE -> R.string.task_complete_status to R.color.task_done
                TaskStatus.PENDING -> R.string.task_pending_status to R.color.task_impossible
                else -> R.string.error_label to R.color.GREY
            }

            if (context != null) {
                val statusColor = ContextCompat.getColor(context, statusColorId)
                taskStatus?.let {
                    it.text = if (taskEmployee.taskStatus == TaskStatus.UNDEFINED) {
                        "--"
                    } else {
                        context.getString(statusStringId)
                    }
                    it.setTextColor(statusColor)
                }
            }

            taskName?.text = taskEmployee.taskName

            // Each tap toggles the panel. An action is shown only when the panel is open, its view
            // exists, the employee has a ufmi and its capability condition holds. For example,
            // with isSelfMessageCapable false, the message action stays hidden even while the
            // panel is open.
            overflowMenu?.setOnClickListener {
                actionsVisibility = !actionsVisibility
                inferiorDivider?.visibility = View.GONE
                listOf(
                    Triple(actionPushToTalk, this::sendPushToTalk, true),
                    Triple(actionMessage, this::sendMessage, isSelfMessageCapable),
                    Triple(actionFullDuplex, this::callFullDuplex, isSelfFullDuplexCapable),
                    Triple(actionAlert, this::alert, true)
                ).forEach { (view, action, condition) ->
                    if (view == null) return@forEach
                    val targetAddress = taskEmployee.ufmi ?: return@forEach
                    view.visibility = if (actionsVisibility && condition) {
                        view.setSafeOnClickListener {
                            // isWhitelisted is read when the action is clicked, not when the panel
                            // opens, so a lookup result that arrives later is still applied.
                            if (PttUtils.isOutsideCommunicationRestricted(isWhitelisted)) {
                                isWhitelisted.stringResource?.let {
                                    context?.let { context ->
                                        PttUtils.showCommunicationRestrictedDialog(
                                            context,
                                            it
                                        )
                                    }
                                }
                            } else {
                                action(targetAddress)
                            }
                        }
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
                // Computed after the loop has set each action's visibility. The divider shows only
                // if at least one action ended up visible.
                inferiorDivider?.visibility = listOf(
                    actionPushToTalk,
                    actionMessage,
                    actionFullDuplex,
                    actionAlert
                ).any { it?.visibility == View.VISIBLE }.let {
                    if (it) View.VISIBLE else View.GONE
                }
            }
        }

        /**
         * Runs only with a context. It opens the conversation with the message bar, then hides the
         * panel. Because it is called only while the panel is open, flipping actionsVisibility
         * sets it back to false.
         */
        fun sendMessage(address: String) {
            fragment.context?.let {
                PttUtils.openConversation(it, address, PttUtils.SHOW_MESSAGE_BAR, false)

                listOf(
                    actionPushToTalk,
                    actionMessage,
                    actionFullDuplex,
                    actionAlert,
                    inferiorDivider
                ).forEach { view ->
                    view?.visibility = View.GONE
                }

                actionsVisibility = !actionsVisibility
            }
        }

        /**
         * Same as sendMessage, but the conversation opens in DEFAULT mode.
         */
        fun sendPushToTalk(address: String) {
            fragment.context?.let {
                PttUtils.openConversation(it, address, PttUtils.DEFAULT, false)

                listOf(
                    actionPushToTalk,
                    actionMessage,
                    actionFullDuplex,
                    actionAlert,
                    inferiorDivider
                ).forEach { view ->
                    view?.visibility = View.GONE
                }

                actionsVisibility = !actionsVisibility
            }
        }

        /**
         * Dials through the main service binder and returns its result. Unlike the conversation
         * actions, it leaves the panel open.
         */
        fun callFullDuplex(ufmi: String): Boolean {
            return MainApp.getInstance().mainServiceBinder.dialPrivate(ufmi, true)
        }

        /**
         * Shows the alert dialog only when a context is available, and leaves the panel open.
         */
        fun alert(address: String) {
            fragment.context?.let {
                PttUtils.showCallAlertDialog(it, address)
            }
        }
    }
}
