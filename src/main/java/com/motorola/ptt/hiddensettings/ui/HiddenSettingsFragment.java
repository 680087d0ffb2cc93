/*
 * Builds a hidden settings screen from an XML resource and links each entry to an app action:
 * contact sync and discovery, client-mode switches, vocoder choice, a debug overlay, profile
 * deletion, forced upgrade screens and audio tuning. The vocoder list is on the screen only while
 * the client-allowed checkbox is set. That state is read from shared preferences at creation and
 * followed on each change, and setUpVocoderListPreference then syncs the list from
 * FloorStatus.DEFAULT_VOCODER. Turning on the overlay may first open the system overlay-permission
 * screen, and onActivityResult starts the overlay once it is granted. The audio tuning entry
 * writes or deletes a config file before asking the audio manager to check its configuration.
 */
package com.motorola.ptt.hiddensettings.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MainService;
import com.motorola.ptt.R;
import com.motorola.ptt.download.view.ForceUpgradeActivity;
import com.motorola.ptt.campaign.CampaignMessage;
import com.motorola.ptt.contacts.discovery.ContactDiscoveryManager;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronConfigRegistrationResult;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.FloorStatus;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.sync.SyncAdapter;
import com.motorola.ptt.viewmodel.ProfileViewModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HiddenSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Request code that ties the overlay-permission intent started in the overlay listener to its
     * result in onActivityResult.
     */
    private static final int RC_OVERLAY_PERMISSION = 101;
    private ListPreference mListPreferenceVocoders;
    /**
     * Filled once in onCreatePreferences; position i holds the label for entry value i, so the
     * label and value arrays must stay the same length and order.
     */
    private String[] mVocoderLabels;
    /**
     * Link carried by the campaign message of the release force-upgrade entry; the next constant
     * is used by the debug entry.
     */
    private static final String DEFAULT_UPGRADE_URL = "https://portal.example/downloads/app.apk";
    private static final String DEFAULT_UPGRADE_URL_DEBUG = "http://portal.example/downloads/test_upgrade.apk";

    /**
     * File name created in the external storage root while audio tuning is on.
     */
    private static final String AUDIO_TUNING_CONFIG_FILE = "AudioTest_Config.xml";

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.settings_hidden, s);
        // Scoped to this fragment and used only by the delete-profile listener.
        ProfileViewModel profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        mVocoderLabels = getResources().getStringArray(R.array.omicron_vocoder_labels);

        // Read here only to decide whether the vocoder list starts out visible.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Preference contactsSync = getPreferenceScreen().findPreference("preference_contacts_sync");
        contactsSync.setOnPreferenceClickListener(e -> {
            Toast.makeText(getActivity(), getText(R.string.running_contacts_sync), Toast.LENGTH_SHORT).show();
            SyncAdapter.requestSync(getActivity());
            // Returning false reports the click as not consumed, so the preference's default click
            // handling still runs.
            return false;
        });

        final CheckBoxPreference omegaClientAllowedCheckPreference = (CheckBoxPreference) findPreference("preference_omega_client_allowed");
        omegaClientAllowedCheckPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            MainApp.setOmegaClientAllowed((Boolean) newValue);
            // The checkbox stays disabled for 2000 ms after each change, so it cannot be toggled
            // again during that time.
            omegaClientAllowedCheckPreference.setEnabled(false);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    omegaClientAllowedCheckPreference.setEnabled(true);
                }
            }, 2000);
            // Returning true lets the framework save the new checked state.
            return true;
        });

        mListPreferenceVocoders = (ListPreference) findPreference("preference_omicron_vocoder_type");
        mListPreferenceVocoders.setOnPreferenceChangeListener((preference, newValue) -> {
            // Finds the chosen value's position to pick its label. The value is then parsed as an
            // int, so every entry value must be an integer string.
            int CurrentValueID = mListPreferenceVocoders.findIndexOfValue(newValue.toString());
            String CurrentLabel = mVocoderLabels[CurrentValueID];
            mListPreferenceVocoders.setSummary(CurrentLabel);
            int vocoderSelected = Integer.parseInt(newValue.toString());
            // A static field, so the new default applies to every later use in the process, not
            // just this screen.
            FloorStatus.DEFAULT_VOCODER = vocoderSelected;
            return true;
        });

        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("settings_screen");
        final CheckBoxPreference omicronClientAllowedCheckPreference = (CheckBoxPreference) findPreference("preference_omicron_client_allowed_v2");
        // Uses the saved checkbox state, so the list is shown on entry only if the client was
        // already allowed.
        if (prefs.getBoolean("preference_omicron_client_allowed_v2", false)) {
            preferenceScreen.addPreference(mListPreferenceVocoders);
            setUpVocoderListPreference();
        } else {
            preferenceScreen.removePreference(mListPreferenceVocoders);
        }

        omicronClientAllowedCheckPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            MainApp.getInstance().setOmicronClientAllowed((Boolean) newValue);
            omicronClientAllowedCheckPreference.setEnabled(false);
            Handler handler = new Handler();
            handler.postDelayed(() -> omicronClientAllowedCheckPreference.setEnabled(true), 2000);

            // Visibility follows the new value, and the list is re-synced from the current default
            // vocoder each time it is added.
            if ((Boolean) newValue) {
                preferenceScreen.addPreference(mListPreferenceVocoders);
                setUpVocoderListPreference();
            } else {
                preferenceScreen.removePreference(mListPreferenceVocoders);
            }
            return true;
        });

        final CheckBoxPreference overlayDebugCheckPreference = (CheckBoxPreference) findPreference("preference_debug_overlay_enabled");
        overlayDebugCheckPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if ((Boolean) newValue) {
                // Permission is requested only on M or later when it is not yet granted, and
                // onActivityResult finishes the job. Otherwise, including when there is no
                // activity, the overlay starts at once.
                if (getActivity() != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(getContext())) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
                            .parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(intent, RC_OVERLAY_PERMISSION);
                } else {
                    MainService.getInstance().initDebugOverlay();
                }
            } else {
                MainService.getInstance().resetDebugOverlay();
            }
            return true;
        });

        Preference preferenceContactDiscovery = getPreferenceScreen().findPreference("preference_contact_discovery");
        preferenceContactDiscovery.setOnPreferenceClickListener(e -> {
            Toast.makeText(getActivity(), getText(R.string.running_contact_discover), Toast.LENGTH_SHORT).show();
            ContactDiscoveryManager.getInstance().runContactDiscovery();
            return false;
        });

        Preference deleteMyself = getPreferenceScreen().findPreference("preference_delete_my_profile");
        deleteMyself.setOnPreferenceClickListener(e -> {
            // Each click starts a new delete request and observes its result for as long as the
            // fragment's lifecycle lasts.
            profileViewModel.deleteProfile(ProfileUtils.getMyProfile()).observe(this, result -> {
                // Null results are ignored, and only SUCCESS and ERROR show a toast.
                if (result == null) return;
                switch (result.getStatus()) {
                    case SUCCESS:
                        Toast.makeText(getContext(), R.string.my_profile_deleted, Toast.LENGTH_SHORT).show();
                        break;
                    case ERROR:
                        // An error without a code shows nothing. Known HTTP codes get a fixed
                        // text, and any other code, for example 403, shows "GENERIC ERROR".
                        if (result.getErrorCode() != null) {
                            int errorCode = result.getErrorCode();
                            String errorMessage;

                            switch (errorCode) {
                                case 500:
                                    errorMessage = "SERVER ERROR";
                                    break;

                                case 404:
                                    errorMessage = "NOT FOUND";
                                    break;

                                case 401:
                                    errorMessage = "UNAUTHORIZED";
                                    break;

                                case 400:
                                    errorMessage = "BAD REQUEST";
                                    break;

                                default:
                                    errorMessage = "GENERIC ERROR";
                            }
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            });
            return true;
        });

        Preference forceUpdateSW = getPreferenceScreen().findPreference("preference_force_upgrade");
        // Either upgrade entry may be missing from the XML, so its listener is attached only when
        // it is found.
        if (forceUpdateSW != null) {
            forceUpdateSW.setOnPreferenceClickListener(e -> {
                CampaignMessage campaignMessage = new CampaignMessage();
                campaignMessage.setUpgradeLink(DEFAULT_UPGRADE_URL);
                campaignMessage.setAction("FORCE_UPGRADE");
                campaignMessage.setType(OmicronConfigRegistrationResult.MessageType.APP);
                final String message = getContext().getString(R.string.notif_sw_update_warn_desc);
                campaignMessage.setInstructions(message);
                Intent updateAppIntent = new Intent(getActivity(), ForceUpgradeActivity.class);
                // NEW_TASK lets the upgrade activity start in its own task.
                updateAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                updateAppIntent.putExtra("campaign_message", campaignMessage);
                startActivity(updateAppIntent);
                return true;
            });
        }

        Preference forceUpdateSWDebug = getPreferenceScreen().findPreference("preference_force_upgrade_debug");
        if (forceUpdateSWDebug != null) {
            forceUpdateSWDebug.setOnPreferenceClickListener(e -> {
                CampaignMessage campaignMessage = new CampaignMessage();
                campaignMessage.setUpgradeLink(DEFAULT_UPGRADE_URL_DEBUG);
                campaignMessage.setAction("FORCE_UPGRADE");
                campaignMessage.setType(OmicronConfigRegistrationResult.MessageType.APP);
                // The debug entry uses fixed HTML instruction text instead of the localized string
                // resource used by the release entry.
                final String message = "<p>Temos uma nova vers&atilde;o do Mototalk dispon&iacute;vel, por favor atualize para continuar usando o aplicativo</p>";
                campaignMessage.setInstructions(message);

                Intent updateAppIntent = new Intent(getActivity(), ForceUpgradeActivity.class);
                updateAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                updateAppIntent.putExtra("campaign_message", campaignMessage);
                startActivity(updateAppIntent);
                return true;
            });
        }
        // Attaches the audio tuning listener after all other entries are set up.
        audioTuningMode();
    }

    /**
     * Sets up the audio tuning entry. Each click copies the saved checkbox state into
     * ConfigurationUpdateClient.TUNING_CONFIG_DEV_MODE, writes the raw config resource to external
     * storage when tuning is on, removes it when off, then asks NDMAudioManager to check for a
     * configuration update.
     */
    private void audioTuningMode() {
        Preference audioTuningPreference = getPreferenceScreen().findPreference("preference_audio_tuning_mode");
        audioTuningPreference.setOnPreferenceClickListener((preference) -> {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Reads the saved value at click time, so the result reflects the checkbox state after
            // the click.
            boolean audioTuningEnable = prefs.getBoolean("preference_audio_tuning_mode", false);
            ConfigurationUpdateClient.TUNING_CONFIG_DEV_MODE = audioTuningEnable;

            String root = Environment.getExternalStorageDirectory().toString();
            File dir = new File(root);

            File file = new File(dir, AUDIO_TUNING_CONFIG_FILE);

            // Any earlier copy is removed first, so turning tuning off leaves no file and turning
            // it on always writes a fresh one.
            file.delete();

            if (audioTuningEnable) {
                InputStream inputStream = getContext().getResources()
                        .openRawResource(R.raw.audio_teste_config);

                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                String line;
                StringBuilder text = new StringBuilder();

                try {
                    // Copies the resource line by line and ends each line with '\n', so CRLF line
                    // endings in the resource become LF in the file.
                    while ((line = bufferedReader.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    bufferedReader.close();

                    FileOutputStream f = new FileOutputStream(file);
                    // getBytes() encodes with the platform default charset.
                    f.write(text.toString().getBytes());
                    f.flush();
                    f.close();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            // Runs after the file has been written or removed, whether or not tuning is on.
            NDMAudioManager.getInstance().checkConfigurationUpdate();
            Toast.makeText(getActivity(),"Audio Tuning " + (audioTuningEnable ? "On" : "Off"), Toast.LENGTH_SHORT).show();
            // Returning false leaves the click unconsumed, so the checkbox's own toggling and
            // saving still take place.
            return false;
        });
    }

    /**
     * Loads the vocoder entries and selects the one matching FloorStatus.DEFAULT_VOCODER, setting
     * the summary to its label.
     */
    private void setUpVocoderListPreference() {
        mListPreferenceVocoders.setEntries(R.array.omicron_vocoder_labels);
        mListPreferenceVocoders.setEntryValues(R.array.omicron_vocoder_values);
        // The vocoder value is a bit flag; its list index is the position of the highest set bit
        int lastIndexOfVocoder = 31 - Integer.numberOfLeadingZeros(FloorStatus.DEFAULT_VOCODER);
        // Example: DEFAULT_VOCODER 4 (binary 100) has 29 leading zeros, which gives index 2 and
        // the third label.
        String VocoderLabels = mVocoderLabels[lastIndexOfVocoder];
        mListPreferenceVocoders.setSummary(VocoderLabels);
        // setValueIndex also saves the chosen entry value to preferences.
        mListPreferenceVocoders.setValueIndex(lastIndexOfVocoder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. The grant is checked directly through canDrawOverlays
        // instead of relying on resultCode.
        if (requestCode == RC_OVERLAY_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Settings.canDrawOverlays(getContext())) {
                MainService.getInstance().initDebugOverlay();
            }
        }
    }
}
