package com.motorola.ptt.crowd.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.motorola.ptt.R;
import com.motorola.ptt.entry.EntryPickerAdapter;
import com.motorola.ptt.entry.EntrySelectedListener;
import com.motorola.ptt.entry.NamedListItem;
import com.motorola.ptt.entry.ui.NamedItemViewHolder;

/**
 * The group list of AddToCrowdActivity: group rows are shown by AddToCrowdViewHolder, which
 * disables the groups the contact cannot be added to and says why.
 */
public class AddToCrowdAdapter extends EntryPickerAdapter {

    public AddToCrowdAdapter(EntrySelectedListener listener) {
        super(listener);
    }

    @NonNull
    @Override
    public NamedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only plain item rows get the crowd-specific holder. Other view types keep the base
        // adapter's holders.
        if (viewType == NamedListItem.LIST_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.entry_list_item, parent, false);
            // Focusable so the row can be reached by key or d-pad navigation.
            view.setFocusable(true);
            return new AddToCrowdViewHolder(view, parent);
        }
        return super.onCreateViewHolder(parent, viewType);
    }
}
