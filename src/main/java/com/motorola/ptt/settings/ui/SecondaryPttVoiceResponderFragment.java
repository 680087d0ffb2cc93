/*
 * Shows the stored accessory address and starts a scanner task when Search is tapped. While the
 * screen is resumed, it listens to the default shared preferences. Whenever the address key
 * changes, it redraws the address at once. The listener is registered in onResume and removed in
 * onPause, and it relies on mAddressView, which onViewCreated sets before the first resume.
 */
package com.motorola.ptt.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.R;

/**
 * Finds the Bluetooth PTT accessory: the search scans the connected Bluetooth devices and stores
 * the address of the supported one, which this screen shows.
 */
public final class SecondaryPttVoiceResponderFragment extends Fragment {
    public static final String TAG = SecondaryPttVoiceResponderFragment.class.getSimpleName();

    private TextView mAddressView;

    /**
     * Kept in a field because shared preferences hold their listeners only weakly, so an inline
     * lambda could be collected and stop firing. Unregistering also needs this same instance.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mListener = (prefs, key) -> {
        if ("preference_ptt_voice_responder_address".equals(key)) {
            // Changes to other keys are ignored.
            showAddress(prefs);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voice_responder_secondary_ptt_fragment, container, false);
    }

    @Override
    public void onViewCreated(final @NonNull View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAddressView = view.findViewById(R.id.text_view_voice_responder_address);
        view.findViewById(R.id.btn_voice_responder_search).setOnClickListener(
                v -> new PttVoiceResponderScannerTask(requireActivity()).execute());
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.voice_responder_device_title);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        prefs.registerOnSharedPreferenceChangeListener(mListener);
        // The address is also read once here, because the listener reports only changes made after
        // it is registered.
        showAddress(prefs);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here keeps changes made while the screen is hidden from reaching
        // showAddress; onResume reads the current value again anyway.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(mListener);
    }

    private void showAddress(SharedPreferences prefs) {
        String address = prefs.getString("preference_ptt_voice_responder_address", null);
        mAddressView.setText(address != null ? address : getString(R.string.voice_responder_device_none));
    }
}
