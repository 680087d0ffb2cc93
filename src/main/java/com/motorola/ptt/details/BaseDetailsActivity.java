/*
 * Base for the event details screens. It keeps the conversation address, taken from the launching
 * intent or, after recreation, from saved state, and it points input at that address while the
 * screen is in the foreground. onSaveInstanceState copies every intent extra into the saved
 * bundle, so subclasses that read "address" or their event extras from a restored bundle find the
 * launch values. onResume starts early wakeup of the target and installs an overridden address
 * tagged EVENT_DETAILS. onPause stops the wakeup, and onStop clears overrides from that origin.
 * getBarTitle maps an event's type and subtype to a toolbar title.
 */
package com.motorola.ptt.details;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.input.InputManager;
import com.motorola.ptt.input.OverriddenAddress;
import com.motorola.ptt.input.OverriddenOrigin;

/**
 * The base class for conversation event details.
 */
public abstract class BaseDetailsActivity extends BaseActivity {

    /**
     * Conversation address. It stays null when neither the extras nor the saved state carry
     * "address", and it is then passed unchanged to the wakeup and override calls in onResume.
     */
    protected String mAddress;

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Copying the whole extras bundle lets subclasses restore any launch extra from
            // savedInstanceState, not only the address.
            outState.putAll(extras);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mAddress = extras.getString("address", null);
            }
        } else {
            // On recreation the address comes from the bundle filled by onSaveInstanceState, which
            // holds the copied intent extras.
            mAddress = savedInstanceState.getString("address", null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        /* Remove overridden address */
        InputManager.getInstance().clearOverriddenAddressFrom(OverriddenOrigin.EVENT_DETAILS);
    }

    @Override
    protected void onPause() {
        // Wakeup is stopped before super.onPause, mirroring onResume, which starts it after
        // super.onResume.
        MainApp.getInstance().stopEarlyWakeupOfTarget();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApp.getInstance().startEarlyWakeupOfTarget(mAddress);

        final OverriddenAddress overriddenAddress =
                new OverriddenAddress(mAddress, OverriddenOrigin.EVENT_DETAILS);

        InputManager.getInstance().setOverriddenAddress(overriddenAddress);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        boolean ret = false;

        if (id == android.R.id.home) {
            onBackPressed();
            // Up navigation behaves like Back; only other items fall through to super.
            ret = true;
        }

        return ret || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Returning true without calling super keeps the menu shown as it was built in
        // onCreateOptionsMenu.
        return true;
    }

    /**
     * The event must be non-null. For example, a Call event with the Talkgroup subtype gives
     * details_tg, and a type with no case falls back to the generic details string.
     */
    protected String getBarTitle(final ConversationEvent event) {
        final int titleId;

        switch (event.getType()) {
            case Location:
                titleId = R.string.details_location;
                break;
            case Media:
                titleId = getMediaDetailsTitle(event.getSubtype());
                break;
            case Alert:
                titleId = R.string.details_alert;
                break;
            case Call:
                titleId = getCallDetailsTitle(event.getSubtype());
                break;
            default:
                titleId = R.string.details;
                break;
        }

        return getString(titleId);
    }

    private int getCallDetailsTitle(final int subtype) {
        final int titleId;
        // The int subtype is used as an ordinal of EventCallSubtype, so it must lie within
        // values(); an out-of-range value throws ArrayIndexOutOfBoundsException.
        final ConversationEvent.EventCallSubtype cSubType = ConversationEvent.EventCallSubtype.values()[subtype];

        switch (cSubType) {
            case FullDuplex:
                titleId = R.string.details_fd_call;
                break;
            case Private:
                titleId = R.string.details_ptt_call;
                break;
            case Talkgroup:
                titleId = R.string.details_tg;
                break;
            case Crowd:
                titleId = R.string.details_crowd;
                break;
            default:
                titleId = R.string.details;
                break;
        }

        return titleId;
    }

    private int getMediaDetailsTitle(final int subtype) {
        final int titleId;
        // The subtype is read the same way as an EventMediaSubtype ordinal and must be in range.
        final ConversationEvent.EventMediaSubtype mSubType = ConversationEvent.EventMediaSubtype.values()[subtype];

        switch (mSubType) {
            case TextOnly:
                titleId = R.string.details_message;
                break;
            case VoiceNote:
                titleId = R.string.details_voice_note;
                break;
            case Image:
                titleId = R.string.details_image;
                break;
            case File:
                titleId = R.string.details_file;
                break;
            case Contact:
                titleId = R.string.details_contact;
                break;
            default:
                titleId = R.string.details;
                break;
        }

        return titleId;
    }
}
