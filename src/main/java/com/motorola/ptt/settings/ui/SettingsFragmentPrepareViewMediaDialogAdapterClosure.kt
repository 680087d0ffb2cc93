/*
 * Adapter for a list of checkboxes, one per media content item, each showing and toggling the
 * networkType bit of that item's settings mask. Every getView call inflates a fresh row and writes
 * changes straight into the item object.
 */
package com.motorola.ptt.settings.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import com.motorola.ptt.R

class SettingsFragmentPrepareViewMediaDialogAdapterClosure(private val callerFragment: SettingsFragment, private val networkType: Int,
                            activity: FragmentActivity, data: List<ContentTransferItem>)
    : ArrayAdapter<ContentTransferItem>(activity, R.layout.item_media_settings, data) {

    inner class ViewHolder {
        var checkBox: CheckBox? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val viewHolder: ViewHolder
        // Rows read MediaOptionsDownloadHelper.items by position, so that list must hold at least
        // as many entries as the adapter's data.
        val item: ContentTransferItem = MediaOptionsDownloadHelper.items[position]
        val layoutInflater = LayoutInflater.from(callerFragment.requireActivity())
        viewHolder = ViewHolder()

        val view = layoutInflater.inflate(R.layout.item_media_settings, parent, false).apply {
            viewHolder.checkBox = findViewById(R.id.check_box)
            tag = viewHolder
        }

        viewHolder.checkBox?.text = item.name

        viewHolder.checkBox?.isChecked = (item.settings and networkType) != 0
        // The listener is attached after isChecked is set, so the initial state does not trigger
        // it. For example, settings 0b101 with networkType 0b100 shows ticked, and unticking gives
        // 0b101 and not 0b100, which is 0b001.
        viewHolder.checkBox?.setOnCheckedChangeListener { _, newValue ->
            // Setting flag
            item.settings = if (newValue) {
                item.settings or networkType
            } else {
                item.settings and networkType.inv()
            }
        }
        return view
    }
}
