/*
 * Concrete picker that reads its address type from the launching intent. After loading, it
 * preselects the entry whose address matches the string stored under
 * preference_secondary_ptt_address. It returns the picked name and address as the activity result,
 * while an address that PttUtils rates Invalid raises a dialog instead.
 */
package com.motorola.ptt.entry;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;

import java.util.List;

public class EntryPickerActivity extends AbstractEntryPickerActivity {

    @Override
    protected EntryPickerAdapter createAdapter() {
        return new EntryPickerAdapter(this);
    }

    @Override
    protected AddressType getAddressType() {
        // Read from the intent once and cached. The base onCreate calls this, and later code reads
        // the field directly.
        if (mAddressType == null) {
            mAddressType =
                    (AddressType) getIntent().getSerializableExtra(
                            "extra_entry_picker_type");
        }
        return mAddressType;
    }

    @Override
    protected void setData(List<Entry> data) {
        super.setData(data);

        // Runs after the base class has filled the adapter, so the position lookup sees the new
        // entries.
        if (data != null && !data.isEmpty()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String callAddress =
                    preferences.getString("preference_secondary_ptt_address", null);

            if (!TextUtils.isEmpty(callAddress)) {
                int position = mAdapter.getItemPositionForAddress(callAddress);
                // Only when the stored address is in the list: scroll to it and mark it focused,
                // replacing the base class's scroll to the top. notifyDataSetChanged rebinds the
                // rows so the focus change shows.
                if (position != RecyclerView.NO_POSITION) {
                    mRecyclerView.scrollToPosition(position);
                    mAdapter.setFocusedPosition(position);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onEntryClicked(Entry entry) {
        // An invalid address keeps the picker open with an explanation. Any other address returns
        // RESULT_OK with the extras "name" and "address".
        if (PttUtils.getAddressType(entry.getAddress()) == AddressType.Invalid) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message_dispatch_invalid_number)
                    .setMessage(R.string.entry_picker_user_cannot_assign_the_address)
                    .setPositiveButton(R.string.got_it, null)
                    .show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("name", entry.getName());
            intent.putExtra("address", entry.getAddress());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
