/*
 * Drives the dedicated PTT key preference in the settings activity, then tests the entry picker on
 * its own. openChooser clicks the preference and returns the view of whichever fragment then fills
 * content_frame, so each radio click acts on a freshly opened chooser. Each choice is read back
 * from the default shared preferences. The contacts choice goes through a started-for-result
 * picker: the test checks the picker intent, feeds back OTHER as the result, and expects both the
 * mode key and the address key to be set. The second half stores a crowd, opens the picker for
 * crowds, and checks the result the picker finishes with.
 */
package com.motorola.ptt.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.R;
import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.entry.EntryPickerActivity;
import com.motorola.ptt.frameworks.audio.ShadowMDTAudioSystem;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.ShadowNdmClient;
import com.motorola.ptt.settings.ui.OneTouchSettingsActivity;
import com.motorola.ptt.util.AddressType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Set;

/**
 * The button shortcut settings set the dedicated PTT key's target: a choice saved at once
 * (last caller), and a contact picked in EntryPickerActivity; the picker lists the crowds and
 * hands back the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdmClient.class, ShadowMDTAudioSystem.class})
public class OneTouchSettingsTest {
    // A fixed crowd address. The test only compares the picker's returned address with it.
    private static final String CROWD = "0a1b2c3d-0000-4000-8000-00000000abcd";

    // content_frame is looked up again after the click instead of reusing settings, so the
    // returned view belongs to the fragment shown after the click.
    private View openChooser(OneTouchSettingsActivity screen) {
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // preference_dedicated_ptt1 holds the mode; the same key with _address appended holds the
        // picked address.
        settings.findPreference("preference_dedicated_ptt1").performClick();
        CallSession.idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    @Test
    public void dedicatedKeyTargetsAreSetAndPicked() throws Exception {
        ActivityController<OneTouchSettingsActivity> controller =
                Robolectric.buildActivity(OneTouchSettingsActivity.class).setup();
        OneTouchSettingsActivity screen = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);

        // The last-caller choice is saved at once with no further step, so only the mode key is
        // checked.
        openChooser(screen).findViewById(R.id.lastCallerRadio).performClick();
        CallSession.idle();
        assertEquals("preference_dedicated_last_caller", prefs.getString("preference_dedicated_ptt1", null));

        openChooser(screen).findViewById(R.id.contactsRadio).performClick();
        // The contacts radio starts the picker for a result, and the intent must ask for private
        // addresses.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EntryPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(AddressType.Private, picker.getSerializableExtra("extra_entry_picker_type"));
        // receiveResult hands the result to the activity as a finished picker would. idle() then
        // lets the save complete before the keys are read.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("address", CallSession.OTHER));
        CallSession.idle();
        assertEquals("preference_dedicated_contacts", prefs.getString("preference_dedicated_ptt1", null));
        assertEquals(CallSession.OTHER, prefs.getString("preference_dedicated_ptt1_address", null));

        // the picker lists the crowds and returns the one tapped
        Crowd crowd = new Crowd();
        crowd.setAddress(CROWD);
        crowd.setAlias("Team");
        crowd.setOwnerAddress(CallSession.OTHER);
        crowd.setActive(true);
        crowd.setVersion(1);
        // The crowd is stored active, owned by OTHER and with OTHER as its one member, so the
        // picker has a crowd to list.
        new CrowdDAO().addCrowd(screen, crowd, Set.of(CallSession.OTHER));
        EntryPickerActivity entries = Robolectric.buildActivity(EntryPickerActivity.class,
                new Intent(screen, EntryPickerActivity.class)
                        .putExtra("extra_entry_picker_type", AddressType.Crowd)).setup().get();
        RecyclerView list = entries.findViewById(R.id.entries_recycler_view);
        // The RecyclerView gets no layout pass on its own here. Each poll measures it and lays it
        // out at 480 by 800 until the adapter's rows appear as children.
        CallSession.await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            return list.getChildCount() > 0;
        });
        // Taps the last laid-out row, which is expected to be the crowd stored above.
        list.getChildAt(list.getChildCount() - 1).performClick();
        // The tap must finish the picker with RESULT_OK and the crowd's address as the result.
        assertTrue(entries.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entries).getResultCode());
        assertEquals(CROWD, shadowOf(entries).getResultIntent().getStringExtra("address"));
    }
}
