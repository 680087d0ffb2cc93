/*
 * Shows a non-cancelable single-choice dialog of call alert tones, previews the highlighted tone,
 * and on OK stores the chosen list index under "alerttoneId" in the default shared preferences.
 * onCreate decides tuning mode from tuning files in the storage path or the "omega.audiotuning"
 * system property; that mode picks the tuning tone list and loads tuning data. Every preview
 * request goes through playPreviewRingtone, which cancels pending work and posts mRunnable on
 * mHandler after a delay. mRunnable reads AudioTest_Config.xml, then starts ToneTuningThread or
 * plays a tone, in tuning mode through mToneRunnable after a further delay. Any dismissal of the
 * dialog finishes the activity.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.audio.ToneTuningThread;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CallAlertRingtoneActivity extends BaseActivity implements DialogInterface.OnDismissListener{

	protected static final String TAG = "CallAlertRingtoneActivity";
	/**
	 * mItem is the clicked index that OK saves; mOriItem is the stored index when the dialog
	 * opened and is used to skip writes that change nothing.
	 */
	private int mItem = 0;
	private int mOriItem = 0;
        /**
         * Index of the tone being previewed; keyboard selection moves it without changing mItem.
         */
        private int mPreviewItem = 0;
        private static final String RINGTONE_PICKUP_INDEX = "ringtone_pickup_index";
        private static final String RINGTONE_PREVIEW_INDEX = "ringtone_preview_index";
        private static final String RINGTONE_LIST_STATUS = "ringtone_list_status";
	/**
	 * The config file is read again on each preview, and its values replace the fields only when
	 * loading returns 0. Delay values are in seconds and are scaled to milliseconds, e.g. "30"
	 * gives 30000.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
		    Map<String, String> confMap = new HashMap<String, String>();
		    int result = ConfigurationUpdateClient.loadSettingsFromFile("AudioTest_Config.xml", confMap);
		    if(result == 0){
		        String  opSetupDlyString = confMap.get("OPERATOR_SETUP_DELAY");
		        if(opSetupDlyString != null){
		                            operator_setup_delay = Integer.parseInt(opSetupDlyString) * 1000;
		        }
		                    String  gapBtwTones = confMap.get("GAP_BETWEEN_TONES");
		                    if(gapBtwTones != null ){
		                        gap_between_tones = Integer.parseInt(gapBtwTones) * 1000;
		                    }
		                    String  tonePlyAuto = confMap.get("TONE_PLAY_AUTO");
		                    if(tonePlyAuto != null){
		                        tone_play_auto = tonePlyAuto.equalsIgnoreCase("true");
		                    }
		    }
		    // isTuningOngoing is only set here, so automatic tuning starts its thread at most once
		    // per activity instance.
		    if(tuning_flag && tone_play_auto){
		        if(!isTuningOngoing){
		            isTuningOngoing =true;
		            new ToneTuningThread(operator_setup_delay,gap_between_tones).start();
		        }
		    }else{
		        // Outside tuning mode the tone id is the list position offset from
		        // TONE_CA_STYLE_1, e.g. position 2 gives TONE_CA_STYLE_1 + 2, so the alertTones
		        // array order must follow the tone constants.
		        int toneId = mPreviewItem + PttTonePlayer.TONE_CA_STYLE_1;
		        // In tuning mode the id comes from the tone's name in toneArray rather than from
		        // its position.
		        if(tuning_flag){
		            toneId = PttTonePlayer.getToneIDForName(toneArray[mPreviewItem]);
		            try{
		                toneId = PttTonePlayer.getToneIDForName(toneArray[mPreviewItem]);
		                // Starts the tone after the operator setup delay, e.g. 180000 ms, without
		                // blocking the handler's thread.
		                mPendingToneId = toneId;
		                mHandler.postDelayed(mToneRunnable, operator_setup_delay);
		                return;
                            }catch(Exception e){
                                OLog.e(TAG,e.getMessage());
                            }
                        }
                        PttTonePlayer.startTone(toneId);
                    }
                }
        };

   /**
    * Holds the tone id for mToneRunnable, which reads it when it fires, so a newer preview
    * replaces it; stopPreviewRingtone removes that runnable.
    */
   private int mPendingToneId = 0;
   private final Runnable mToneRunnable = new Runnable() {
       public void run() {
           PttTonePlayer.startTone(mPendingToneId);
       }
   };

   private Handler mHandler = null;
   private Context mContext = null;

   private ArrayAdapter<?>  mItems = null;
   private String dir;
   private boolean tuning_flag=false;
   private AlertDialog  mDialog = null;
   /**
    * Defaults in milliseconds, used until the config file supplies values.
    */
   private int operator_setup_delay = 180000;
private int gap_between_tones = 20000;
private boolean tone_play_auto = true;
private String[] toneArray ;
private boolean isTuningOngoing = false;
@Override
public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    try{
        // SystemProperties is reached by reflection; an exception anywhere in this block is logged
        // and skips the remaining steps in it.
        Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
        Method get = SystemPropertiesClass.getMethod("get", String.class);
        dir = DeviceProfile.getStoragePath();
        Object value = get.invoke(SystemPropertiesClass.newInstance(), new String("omega.audiotuning"));
        // tuningFileExists also shows a toast naming which tuning files it found.
        if((tuningFileExists() == 1) || value.equals("1")){
            tuning_flag =true;
            PttTonePlayer.loadToneTuningData();
            PttTonePlayer.loadEQValues();
            OLog.v(TAG, "tuning flag is enabled "+value);
        } else {
            tuning_flag =false;
            OLog.v(TAG, "tuning flag is disabled "+value);
        }
        // Noise-suppression tuning mode depends only on ns_config.txt, independent of tuning_flag.
        NdmClient.setNsTuningMode(new File(dir,"ns_config.txt").exists());
    }catch (Exception e){
        OLog.i(TAG, "failed in reading tuning flag");
    }
    // The array is chosen after tuning_flag is final, so toneArray and the adapter share one list
    // and preview indexes stay valid for both.
    int arrayIndex = R.array.alertTones;
    if(tuning_flag)
    		arrayIndex = R.array.alertTones_tuning;
    toneArray = getResources().getStringArray(arrayIndex);
    mItems= ArrayAdapter.createFromResource(this,arrayIndex, android.R.layout.select_dialog_singlechoice);
    mHandler = new Handler();
    mContext = this;
    // Must run before CreateAlertDlg, because the dialog's initially checked row is mItem.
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
    // Without an account the activity starts MainActivity and closes itself.
    if(AccountHelper.getCurrentAccount(this) == null){
        OLog.d(TAG, "Account not found.");
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(resultIntent);
        finish();
    }
}
@Override
protected void onStop(){
	super.onStop();
	// Stops the tone and any pending preview so nothing plays after the activity leaves the
	// screen.
	stopPreviewRingtone();
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState){
    super.onRestoreInstanceState(savedInstanceState);
    // This runs after onCreate has built the dialog from preferences, so the saved indexes and
    // list state replace those values.
    mItem = savedInstanceState.getInt(RINGTONE_PICKUP_INDEX);
    mPreviewItem = savedInstanceState.getInt(RINGTONE_PREVIEW_INDEX);
    if(null != mDialog){
        ListView listView = mDialog.getListView();
        if(null != listView){
            Parcelable listState = savedInstanceState.getParcelable(RINGTONE_LIST_STATUS);
            if(null != listState){
                listView.onRestoreInstanceState(listState);
            }
        }
    }
}
@Override
protected void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
    outState.putInt(RINGTONE_PICKUP_INDEX, mItem);
    outState.putInt(RINGTONE_PREVIEW_INDEX, mPreviewItem);
    if(null != mDialog){
        ListView listView = mDialog.getListView();
        if(null != listView){
            outState.putParcelable(RINGTONE_LIST_STATUS, listView.onSaveInstanceState());
        }
    }
}

private AlertDialog CreateAlertDlg(){
	
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.call_alert_tone_picker_title);
	// A click both selects and previews; clicks within 500 ms of each other cancel the earlier
	// preview.
	builder.setSingleChoiceItems(mItems, mItem, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item){
				mItem = item;
                mPreviewItem = item;
				playPreviewRingtone(500);
			}
		});
	builder.setCancelable(false).setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int arg1) {
				// Writes only when the choice differs from the stored one.
				if(mItem!=mOriItem){
					UpdateSettingsPreference();
				}
			}
		});
	builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int arg1) {
			// Cancelling dismisses the dialog, which reaches onDismiss and finishes without
			// saving.
			dialog.cancel();
			}
		});
	// Keyboard selection previews a tone but leaves mItem unchanged, so OK saves only a clicked
	// row.
	builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			mPreviewItem = position;
			playPreviewRingtone(500);
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	});
	// The dialog is not cancelable, so Back is handled here by dismissing, which also finishes the
	// activity.
	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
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
/**
 * Removes any pending preview and stops the current tone before posting, so only the latest
 * request plays.
 */
protected void playPreviewRingtone(int delayInMs) {
	mHandler.removeCallbacks(mRunnable);
	stopPreviewRingtone();
	mHandler.postDelayed(mRunnable,delayInMs);

}
private void stopPreviewRingtone() {
	mHandler.removeCallbacks(mRunnable);
	mHandler.removeCallbacks(mToneRunnable);
	PttTonePlayer.stopTone();
}

private void QuerySettingsPreference(){
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
	if(pref == null)
		return;
	// Defaults to 0, the first list row, when no tone has been stored.
	int toneId = pref.getInt("alerttoneId", 0);
	mItem = toneId;
	mOriItem = toneId;

}

private void UpdateSettingsPreference(){
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
	if(pref == null)
		return;
	SharedPreferences.Editor editor = pref.edit();
	editor.putInt("alerttoneId", mItem);
	editor.apply();
}
@Override
public void onDismiss(DialogInterface dlg){
	finish();	
}
/**
 * Returns 1 when the tone file or either EQ file exists, else 0. Branches are tested in order:
 * tone plus any EQ file, tone only, standard EQ, then Opus EQ, each with its own toast.
 */
private int tuningFileExists(){
    File defaultToneTuningFile = new File(dir,"tuning_default_tone.xml");
    File defaultEqTuningFile = new File(dir,"tuning_default_eq.xml");
    File defaultEqTuningFileOpus = new File(dir,"tuning_default_eq_opus.xml");
    if (defaultToneTuningFile.exists() && (defaultEqTuningFile.exists()||defaultEqTuningFileOpus.exists())){
        OLog.v(TAG, "find the tone and eq tuning files on sdcard :"+defaultToneTuningFile.getAbsolutePath()+"/"+defaultToneTuningFile.getName()+"/"+defaultEqTuningFile.getName());
        Toast.makeText(this, R.string.alert_ringtone_tone_and_eq_runing, Toast.LENGTH_SHORT).show();
    }else if(defaultToneTuningFile.exists()){
        OLog.v(TAG, "find the tone tuning file on sdcard :"+defaultToneTuningFile.getAbsolutePath()+"/"+defaultToneTuningFile.getName());
        Toast.makeText(this, R.string.alert_ringtone_tone_tunng, Toast.LENGTH_SHORT).show();
    }else if(defaultEqTuningFile.exists()){
        OLog.v(TAG, "find the eq tuning file on sdcard :"+defaultToneTuningFile.getAbsolutePath()+"/"+defaultEqTuningFile.getName());
        Toast.makeText(this, R.string.alert_ringtone_eq_tuning, Toast.LENGTH_SHORT).show();
    }else if (defaultEqTuningFileOpus.exists()){
        OLog.v(TAG, "find the eq tuning file on sdcard :"+defaultToneTuningFile.getAbsolutePath()+"/"+defaultEqTuningFileOpus.getName());
        Toast.makeText(this, R.string.alert_ringtone_eq_tuning, Toast.LENGTH_SHORT).show();
    }else{
        OLog.e(TAG, "did not find the tone or eq tuning file on sdcard :"+defaultToneTuningFile.getAbsolutePath()+"/"+defaultToneTuningFile.getName()+"/"+defaultEqTuningFile.getName());
        return 0;
    }
    return 1;
}
}
