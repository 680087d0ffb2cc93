/*
 * Shows a non-cancelable single-choice dialog of call alert timeout labels and stores the chosen
 * timeout value, not its index, under "alertdurationId" in the default shared preferences. On
 * open, the stored value is mapped to a list index through a parallel integer array; on OK, the
 * clicked index is mapped back to its value, and any dismissal finishes the activity.
 */
package com.motorola.ptt;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.settings.ui.SettingsFragment;

public class CallAlertTimeoutActivity extends BaseActivity implements DialogInterface.OnDismissListener{
	/**
	 * Parallel to the label array: the label at position i stands for the value mItemsValue[i].
	 */
	private int[] mItemsValue;

	private int mItem = 0;
	private int mOriItem = 0;
	private ArrayAdapter<?> mItems = null;
	private AlertDialog  mDialog = null;
    private static final String RINGTONE_TIMEOUT_PICKUP_INDEX = "ringtone_timeout_pickup_index";
    private static final String RINGTONE_TIMEOUT_LIST_STATUS = "ringtone_timeout_list_status";
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mItems= ArrayAdapter.createFromResource(this,R.array.preferences_alert_timeout_labels, android.R.layout.select_dialog_singlechoice);
		mItemsValue = this.getResources().getIntArray(R.array.preferences_alert_timeout_values);
		QuerySettingsPreference();
		mDialog =CreateAlertDlg();
		if(mDialog == null)
			finish();
		else
			mDialog.show();
	}
	@Override
    public void onResume() {
        super.onResume();
        if(AccountHelper.getCurrentAccount(this) == null){
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(resultIntent);
            finish();
        }
    }
	private AlertDialog CreateAlertDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.call_alert_timeout_title);
		// The dialog opens with the stored timeout's row checked.
		builder.setSingleChoiceItems(mItems, mOriItem, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int item){
					mItem = item;
				}
			});
		builder.setCancelable(false).setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
					// Writes only on a change, so an unmatched stored value is left alone unless
					// the user clicks a row.
					if(mItem!=mOriItem)
					    UpdateSettingsPreference();
				}
			});
		builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Cancelling dismisses the dialog, reaching onDismiss, which finishes without
				// saving.
				dialog.cancel();
				}
			});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The dialog is not cancelable, so Back dismisses it here and finishes the
				// activity.
				if(android.view.KeyEvent.KEYCODE_BACK==keyCode){
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		AlertDialog dlg = builder.create();
		dlg.setOnDismissListener(this);
		return dlg ;
	}
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // Only the clicked index is restored; mOriItem is rebuilt from preferences in onCreate.
        mItem = savedInstanceState.getInt(RINGTONE_TIMEOUT_PICKUP_INDEX);
        if(null != mDialog){
            ListView listView = mDialog.getListView();
            if(null != listView){
                Parcelable listState = savedInstanceState.getParcelable(RINGTONE_TIMEOUT_LIST_STATUS);
                if(null != listState){
                    listView.onRestoreInstanceState(listState);
                }
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(RINGTONE_TIMEOUT_PICKUP_INDEX, mItem);
        if(null != mDialog){
            ListView listView = mDialog.getListView();
            if(null != listView){
                outState.putParcelable(RINGTONE_TIMEOUT_LIST_STATUS, listView.onSaveInstanceState());
            }
        }
    }
	
	private void QuerySettingsPreference(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if(pref == null)
			return;
		int timeout = pref.getInt("alertdurationId", SettingsFragment.DEFAULT_DURATION);
		// Linear search for the stored timeout; if no entry matches, the loop ends with mOriItem
		// equal to the array length.
		for(mOriItem = 0; mOriItem < mItemsValue.length; mOriItem++){
			if(timeout == mItemsValue[mOriItem]){
				break;
			}
		}
		mItem = mOriItem;

	}

	private void UpdateSettingsPreference(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if(pref == null)
			return;
		SharedPreferences.Editor editor = pref.edit();
		// Stores the value, not the index, e.g. clicking row 1 saves mItemsValue[1].
		editor.putInt("alertdurationId", mItemsValue[mItem]);
		editor.apply();
	
	}
	@Override
	public void onDismiss(DialogInterface dlg){
		finish();	
	}
}
