/*
 * Builds a searchable multi-select dialog over the view model's spinner items. show() wires the
 * inflated layout's buttons, search field and list to a ReportHeaderAdapter, then setItems pushes
 * the current list in. Typing stores the text in viewModel.headerSearchFilter, and filter()
 * narrows itemsList by normalized substring match. The negative button flips between select-all
 * and clear-all after its own click, or whenever headerPositions changes, depending on whether any
 * shown item id is among the selected positions.
 */
package com.motorola.ptt.dialogs

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.R
import com.motorola.ptt.report.view.ReportDetailsActivity
import com.motorola.ptt.report.viewmodel.ReportViewModel
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.enumerate
import java.util.Locale

class ReportHeaderDialog(
    val activity: ReportDetailsActivity,
    val viewModel: ReportViewModel
) : AlertDialog.Builder(activity) {
    /**
     * Inflated once with no parent and reused on every show(), so show() must detach it first.
     */
    private val dialogView = LayoutInflater.from(context).inflate(
        R.layout.searchable_dialog,
        null
    )

    private var headerAdapter = ReportHeaderAdapter(context, viewModel)

    /**
     * The default positive action only dismisses the dialog and makes no change of its own to the
     * selection.
     */
    private var positiveCallback = { _: View -> dialog?.dismiss(); Unit }
    private var positiveColorRes = R.color.theme_color
    private var positiveText = R.string.select_label

    // The negative button toggles between "clear all" and "select all" after each click
    private val clearAllColorRes = R.color.error
    private val clearAllText = R.string.filter_clear_all
    /**
     * Clears every selection through the adapter, then turns the clicked button into the
     * select-all variant so the next click does the opposite.
     */
    private val clearAllCallback: (View) -> Unit = { clicked: View ->
        headerAdapter.clearAll()
        if (clicked is TextView) {
            val view = clicked
            view.setTextColor(ContextCompat.getColor(view.context, selectAllColorRes))
            view.setOnClickListener(selectAllCallback)
            view.text = view.context.getString(selectAllText)
        }
    }

    private val selectAllColorRes = R.color.task_done
    private val selectAllText = R.string.filter_mark_all
    private val selectAllCallback: (View) -> Unit = { clicked: View ->
        headerAdapter.selectAll()
        if (clicked is TextView) {
            val v = clicked
            v.setTextColor(ContextCompat.getColor(v.context, clearAllColorRes))
            v.setOnClickListener(clearAllCallback)
            v.text = v.context.getString(clearAllText)
        }
    }

    /**
     * Snapshot of the spinner items taken at construction; show() refreshes it, and an unset value
     * gives an empty list.
     */
    private var itemsList: List<Pair<Int, String>> = viewModel.spinnerItems.value?.enumerate() ?: listOf()

    init {
        // Observed against the activity's lifecycle, so the button keeps tracking selection
        // changes for as long as the activity lives, judged against whatever items the adapter
        // holds at that moment.
        viewModel.headerPositions.observe {
            updateNegativeButton(it, headerAdapter.items)
        }
    }

    private var dialog: AlertDialog? = null

    override fun show(): AlertDialog {
        dialog = create()
        (dialogView.parent as? ViewGroup)?.removeView(dialogView)
        setView(dialogView)
        dialogView.apply {
            // Starts in select-all mode; setItems below switches it to clear-all if any shown item
            // is already selected.
            findViewById<TextView>(R.id.btn_negative)?.apply {
                setTextColor(ContextCompat.getColor(context, selectAllColorRes))
                setOnClickListener(selectAllCallback)
                text = context.getString(selectAllText)
            }
            findViewById<TextView>(R.id.btn_positive)?.apply {
                setTextColor(ContextCompat.getColor(context, positiveColorRes))
                setOnClickListener(positiveCallback)
                text = context.getString(positiveText)
            }
            findViewById<EditText>(R.id.edit_text_header_search)?.apply {
                // Each keystroke stores the raw text in the view model and re-filters the list.
                onTextChanged { str ->
                    viewModel.headerSearchFilter = str
                    filter()
                }
            }
            findViewById<RecyclerView>(R.id.recycler_view_items)?.apply {
                layoutManager = LinearLayoutManager(this.context)
                adapter = headerAdapter
            }
        }

        itemsList = viewModel.spinnerItems.value?.enumerate() ?: listOf()

        setItems()
        // super.show() creates and shows a fresh dialog that replaces the one from create() above,
        // so the callbacks act on the dialog actually shown.
        dialog = super.show()
        return dialog!!
    }

    private fun EditText.onTextChanged(onChange: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                onChange(this@onTextChanged.text.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun <T> LiveData<T>.observe(f: (T) -> Unit) {
        observe(activity as LifecycleOwner) {
            f(it)
        }
    }

    /**
     * Lowercases with the root locale and trims before normalizing, so "  Foo " and "foo" compare
     * the same.
     */
    private fun simplify(str: String) =
        StringUtils.getNormalizedString(str.lowercase(Locale.ROOT).trim())

    /**
     * Only ids present in items count: with items (0,A),(1,B), headers [3] gives select-all mode,
     * while headers [1] gives clear-all.
     */
    private fun updateNegativeButton(headers: List<Int>, items: List<Pair<Int, String>>) {
        items.filter {
            headers.contains(it.first)
        }.let {
            dialogView.findViewById<TextView>(R.id.btn_negative)
                ?.apply {
                    text = if (it.isEmpty()) {
                        setTextColor(ContextCompat.getColor(context, selectAllColorRes))
                        setOnClickListener(selectAllCallback)
                        context.getString(selectAllText)
                    } else {
                        setTextColor(ContextCompat.getColor(context, clearAllColorRes))
                        setOnClickListener(clearAllCallback)
                        context.getString(clearAllText)
                    }
                }
        }
    }

    private fun filter() {
        val filter = viewModel.headerSearchFilter?.let { simplify(it) } ?: ""
        // A null or empty filter keeps the whole list; otherwise an item stays when its simplified
        // label contains the simplified query, e.g. query " Ab" keeps "cAB".
        val filtered = itemsList
            .takeIf { filter.isEmpty() }
            ?: itemsList.filter { simplify(it.second).contains(simplify(filter)) }
        setItems(filtered)
    }

    fun setItems(
        items: List<Pair<Int, String>> = this.itemsList
    ) {
        dialogView.apply {
            findViewById<androidx.constraintlayout.widget.Group>(R.id.group_not_empty_list)
                ?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
            findViewById<androidx.constraintlayout.widget.Group>(R.id.group_empty_list)?.visibility =
                if (items.isEmpty()) View.VISIBLE else View.GONE
            // The button is judged against the items being set rather than the adapter's old list,
            // because the adapter is only updated after this.
            viewModel.headerPositions.value?.let {
                updateNegativeButton(it, items)
            }
        }
        headerAdapter.items = items
    }

    companion object {
        const val TAG = "SearchableDialog"
    }
}
