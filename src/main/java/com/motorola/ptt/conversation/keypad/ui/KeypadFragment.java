/*
 * Provides a dialer-style keypad that types digits, star and pound into a text field and reports
 * every change to a KeypadListener. On-screen button touches, focused-key presses and hardware
 * keys passed to onKeyDown and onKeyUp all reach processEvent, which plays a DTMF tone on press
 * and injects the matching key event into the field. The field's text watcher checks for special
 * codes, sorts the address by its star-separated parts, translates valid PTT addresses and
 * notifies the listener. Button styling is reapplied on each resume and whenever multi-window mode
 * changes.
 */
package com.motorola.ptt.conversation.keypad.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;
import com.motorola.ptt.analytics.EventSource;
import com.motorola.ptt.conversation.keypad.KeypadListener;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.hiddensettings.ui.HiddenSettingsActivity;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

/**
 * Number keypad emulation
 */
public class KeypadFragment extends Fragment implements View.OnTouchListener, View.OnKeyListener {
    private static final String TAG = KeypadFragment.class.getSimpleName();

    /**
     * Typing exactly this text turns on customer logging and clears the field instead of notifying
     * the listener.
     */
    private static final String UNLOCK_KPI_STRING = "##574#";

    /**
     * Set in onCreate only when an activity is attached; startTone reads the ringer mode from it.
     */
    private AudioManager mAudioManager;

    /**
     * Relative volume passed to ToneGenerator, on its 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;

    /**
     * Holds at most one live generator; startTone releases the previous one before creating
     * another, and stopTone nulls it after release.
     */
    private ToneGenerator mToneGenerator;

    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;
    private Button mButton5;
    private Button mButton6;
    private Button mButton7;
    private Button mButton8;
    private Button mButton9;
    private Button mButton0;
    private Button mButtonStar;
    private Button mButtonPound;
    private ImageButton mBackSpace;

    private EditText mDigits;
    private ConstraintLayout mKeyPadLayout;
    /**
     * Mirrors the system "DTMF tone when dialing" setting and is refreshed on each resume.
     */
    private boolean mDTMFToneEnabled;
    /**
     * May be null; the text watcher then skips classification and translation entirely.
     */
    private KeypadListener mListener;
    /**
     * Updated only on API 24 and later, so older devices always use the full-screen style.
     */
    private boolean mIsInMultiWindow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ContentResolver cr = getActivity().getContentResolver();
            // An unset setting defaults to 1, so tones play unless the user has turned them off.
            mDTMFToneEnabled = Settings.System.getInt(cr, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mIsInMultiWindow = super.getActivity().isInMultiWindowMode();
        }
        // Relies on onViewCreated having already assigned the layout and the star and pound
        // buttons.
        if (mIsInMultiWindow) {
            applyButtonChildren(mKeyPadLayout, R.style.DialerButtonSplit);
            mButtonStar.setTextAppearance(getActivity(), R.style.DialerButtonSplit);
            mButtonPound.setTextAppearance(getActivity(), R.style.DialerButtonSplit);
        } else {
            applyButtonChildren(mKeyPadLayout, R.style.DialerButton);
            mButtonStar.setTextAppearance(getActivity(), R.style.DialerButton);
            mButtonPound.setTextAppearance(getActivity(), R.style.DialerButton);
        }
    }

    /**
     * Walks the view tree depth first and restyles every plain Button. The split style clears the
     * background and, on API 23 and later, sets the theme's selectable-item drawable as
     * foreground; any other style clears the foreground and restores the action button background.
     * Non-group views end the recursion.
     */
    public void applyButtonChildren(final View v, final int resourceLayout) {
        if (equalsClass(v, ViewGroup.class)) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i <= vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (equalsClass(child, Button.class)) {
                    Button buttonChild = (Button) child;
                    buttonChild.setBackground(null);
                    if (resourceLayout == R.style.DialerButtonSplit) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            TypedValue value = new TypedValue();
                            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                            buttonChild.setForeground(ContextCompat.getDrawable(getContext(), value.resourceId));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            buttonChild.setForeground(null);
                        }
                        buttonChild.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.action_btn_bkg));
                    }
                    buttonChild.setTextAppearance(v.getContext(), resourceLayout);
                }
                applyButtonChildren(child, resourceLayout);
            }
        }
    }

    private static boolean equalsClass(final View view, final Class<?> clazz) {
        // Matches the exact class or its direct superclass, so a direct subclass of Button is
        // restyled but a deeper subclass is not.
        return (view != null) && (view.getClass().equals(clazz) || (view.getClass().getSuperclass().equals(clazz)));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and releases any sounding tone so it cannot keep playing while the fragment is
        // paused.
        stopTone();
    }

    /**
     * Set the listener before the user types; text changes made while it is null are not reported.
     */
    public void setListener(KeypadListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.keypad_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mButton1 = view.findViewById(R.id.one);
        mButton2 = view.findViewById(R.id.two);
        mButton3 = view.findViewById(R.id.three);
        mButton4 = view.findViewById(R.id.four);
        mButton5 = view.findViewById(R.id.five);
        mButton6 = view.findViewById(R.id.six);
        mButton7 = view.findViewById(R.id.seven);
        mButton8 = view.findViewById(R.id.eight);
        mButton9 = view.findViewById(R.id.nine);
        mButton0 = view.findViewById(R.id.zero);
        mButtonStar = view.findViewById(R.id.star);
        mButtonPound = view.findViewById(R.id.pound);
        mKeyPadLayout = view.findViewById(R.id.keypad);

        // These touch listeners return false, so buttons still get their normal pressed state and
        // the backspace still receives its long click.
        mButton1.setOnTouchListener(this);
        mButton2.setOnTouchListener(this);
        mButton3.setOnTouchListener(this);
        mButton4.setOnTouchListener(this);
        mButton5.setOnTouchListener(this);
        mButton6.setOnTouchListener(this);
        mButton7.setOnTouchListener(this);
        mButton8.setOnTouchListener(this);
        mButton9.setOnTouchListener(this);
        mButton0.setOnTouchListener(this);
        mButtonStar.setOnTouchListener(this);
        mButtonPound.setOnTouchListener(this);

        mButton1.setOnKeyListener(this);
        mButton2.setOnKeyListener(this);
        mButton3.setOnKeyListener(this);
        mButton4.setOnKeyListener(this);
        mButton5.setOnKeyListener(this);
        mButton6.setOnKeyListener(this);
        mButton7.setOnKeyListener(this);
        mButton8.setOnKeyListener(this);
        mButton9.setOnKeyListener(this);
        mButton0.setOnKeyListener(this);
        mButtonStar.setOnKeyListener(this);
        mButtonPound.setOnKeyListener(this);

        mBackSpace = view.findViewById(R.id.backspace);
        mBackSpace.setOnTouchListener(this);
        mBackSpace.setOnKeyListener(this);
        // A long press on backspace empties the whole field rather than deleting one character.
        mBackSpace.setOnLongClickListener(v -> {
            clear();
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            mDigits.setCursorVisible(false);
            return true;
        });

        mDigits = view.findViewById(R.id.digits);

        mDigits.setKeyListener(DialerKeyListener.getInstance());
        mDigits.setOnTouchListener(this);
        // The field takes its input only from the keypad buttons and hardware keys, never from the
        // soft keyboard.
        mDigits.setShowSoftInputOnFocus(false);
        mDigits.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String typed = s.toString();
                // Hidden-settings code: clearing here re-enters this watcher with empty text,
                // which then goes to the listener.
                if (HiddenSettingsActivity.openSesame(getActivity(), typed)) {
                    clear();
                }
                else if (UNLOCK_KPI_STRING.equals(typed)) {
                    unlockKpiLogging();
                }
                else {
                    if (mListener != null) {
                        // The address type is worked out from the raw text before any translation,
                        // so it reflects what the user typed.
                        EventSource.AddressTypeSource addressType = getAddressTyped(typed);
                        if (PttUtils.isValidPttAddress(typed)) {
                            typed = DispatchNumberUtils.amendNumberToDispatchNumber(typed);
                        }
                        mListener.onNumberChanged(typed, addressType);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int textLength = s.length();
                // enable delete button if has some text
                if (textLength == 1) {
                    enableBackspace(true);
                } else if (textLength == 0) {
                    enableBackspace(false);
                }
            }
        });

        // Every callback returns false, so no copy or paste selection menu can open on the field.
        mDigits.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });

        // The cursor shows only while the field has focus.
        mDigits.setOnFocusChangeListener((v, hasFocus) -> mDigits.setCursorVisible(hasFocus));

        // make sure disabled
        enableBackspace(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        processEvent(v, event.getAction());
        // Returning false lets the view go on with its default touch handling after the keypad has
        // reacted.
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int code = event.getKeyCode();
        int repeat = event.getRepeatCount();

        // Enter or centre on a focused button acts like touching it, but only for the first event,
        // not auto-repeats.
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (repeat == 0) {  // 1st click process keypad on
                processEvent(v, event.getAction());
            }
        } else if (code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_CLEAR) {
            // The fourth repeat of a held delete key clears the field through the backspace
            // long-click handler.
            if (repeat == 3) {  // key held down: clear everything
                mBackSpace.performLongClick();
            }
        }
        return false;
    }

    /**
     * Group numbers come first; otherwise the star-separated part count decides. For example,
     * "1234" gives 1 part (MemberOnly), "1234*5678" gives 2 (FleetAndMember) and "1*2*3" gives 3
     * (CompleteUFMI). Trailing empty parts are dropped, so "1234*" counts as 1, while a leading
     * star keeps an empty first part. Four or more parts, or null input, return null.
     */
    private EventSource.AddressTypeSource getAddressTyped(String typed) {
        EventSource.AddressTypeSource address = null;
        if (typed != null) {
            if (PttUtils.isValidGroupNumber(typed)) {
                address = EventSource.AddressTypeSource.TalkGroup;
            }
            else {
                int trunks = typed.split("[*]").length;

                if (trunks == 1) {      //memberOnly trunk             //1234
                    address = EventSource.AddressTypeSource.MemberOnly;
                }
                else if (trunks == 2) { //fleetAndMember trunk  //1234*5678
                    address = EventSource.AddressTypeSource.FleetAndMember;
                }
                else if (trunks == 3) { //complete iden
                    address = EventSource.AddressTypeSource.CompleteUFMI;
                }
            }
        }

        return address;
    }

    private void processEvent(View v, int type) {

        int id = v.getId();
        // Hides the cursor when a button is pressed while the field is selected, when the caret
        // sits at the end, or when the field is empty.
        if((mDigits.isSelected() && id != R.id.digits) || (mDigits.getSelectionStart() == mDigits.length())
                || mDigits.length() == 0) {
            mDigits.setCursorVisible(false);
        }
        // Touch actions and key actions are compared against the same KeyEvent constants; this
        // works because MotionEvent and KeyEvent both use 0 for down and 1 for up.
        if (type == KeyEvent.ACTION_DOWN) {
            switch (id) {
                case R.id.one:
                    startTone(1);
                    keyPressed(KeyEvent.KEYCODE_1);
                    break;
                case R.id.two:
                    startTone(2);
                    keyPressed(KeyEvent.KEYCODE_2);
                    break;
                case R.id.three:
                    startTone(3);
                    keyPressed(KeyEvent.KEYCODE_3);
                    break;
                case R.id.four:
                    startTone(4);
                    keyPressed(KeyEvent.KEYCODE_4);
                    break;
                case R.id.five:
                    startTone(5);
                    keyPressed(KeyEvent.KEYCODE_5);
                    break;
                case R.id.six:
                    startTone(6);
                    keyPressed(KeyEvent.KEYCODE_6);
                    break;
                case R.id.seven:
                    startTone(7);
                    keyPressed(KeyEvent.KEYCODE_7);
                    break;
                case R.id.eight:
                    startTone(8);
                    keyPressed(KeyEvent.KEYCODE_8);
                    break;
                case R.id.nine:
                    startTone(9);
                    keyPressed(KeyEvent.KEYCODE_9);
                    break;
                case R.id.star:
                    // ToneGenerator numbers DTMF tones 0 to 9 for the digits, 10 for star and 11
                    // for pound.
                    startTone(10);
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    break;
                case R.id.zero:
                    startTone(0);
                    keyPressed(KeyEvent.KEYCODE_0);
                    break;
                case R.id.pound:
                    startTone(11);
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    break;
                default:
                    break;
            }

        } else if (type == KeyEvent.ACTION_UP) {
            // Release ends the tone for any key, so holding a button sustains its tone until the
            // finger lifts.
            stopTone();
            if (id == R.id.backspace) {
                // Backspace deletes on release rather than press, leaving room for a long press to
                // clear everything instead.
                keyPressed(KeyEvent.KEYCODE_DEL);
            } else if (id == R.id.digits) {
                mDigits.setCursorVisible(mDigits.length() != 0);
            }
        }
    }

    private void keyPressed(int keyCode) {
        // Only a down event is sent; the field's dialer key listener inserts the character at the
        // cursor, or deletes for DEL, and that fires the text watcher.
        mDigits.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mDigits.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    private void enableBackspace(boolean enabled) {
        mBackSpace.setEnabled(enabled);
        ViewUtils.setViewEnabled(enabled, mBackSpace);
    }

    private void startTone(int tone) {
        // No tone is played when the system DTMF setting is off or the ringer is in silent or
        // vibrate mode.
        if (!mDTMFToneEnabled) {
            return;
        }

        int ringerMode = mAudioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        stopTone();

        if (getActivity() != null) {
            // Points the hardware volume keys at the DTMF stream while tones are playing.
            getActivity().setVolumeControlStream(AudioManager.STREAM_DTMF);
        }

        mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_RELATIVE_VOLUME);
        mToneGenerator.startTone(tone);
    }

    private void stopTone() {
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /**
     * Returns the raw field text, not the dispatch-translated form passed to the listener.
     */
    public String getNumber() {
        Editable editable = mDigits.getText();
        return editable.toString();
    }

    public void clear() {
        mDigits.getText().clear();
    }

    /**
     * Saves the flag in the default shared preferences and also switches logging on in the running
     * process, then clears the field so the code text is not left on screen.
     */
    private void unlockKpiLogging() {
        // Save it on sharedPref
        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        sharedPref.putBoolean("preference_olog_customer_logging_enabled", true);
        sharedPref.apply();

        OLog.i(TAG, "Customer logging enabled");

        // update UI
        OLog.enableCustomerLogging();
        clear();
        Toast.makeText(getActivity(), "KPI Logging Enabled!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a hardware digit, star or pound key to its on-screen button and runs the same path as a
     * touch, since a key-down action equals the touch down value. Auto-repeats return true, so a
     * held key is consumed without typing more characters; unhandled keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int repeat = event.getRepeatCount();
        if (repeat == 0) {  // 1st click process keypad on
            View buttonPressed = null;
            switch (keyCode) {
                case KeyEvent.KEYCODE_1:
                    buttonPressed = mButton1;
                    break;
                case KeyEvent.KEYCODE_2:
                    buttonPressed = mButton2;
                    break;
                case KeyEvent.KEYCODE_3:
                    buttonPressed = mButton3;
                    break;
                case KeyEvent.KEYCODE_4:
                    buttonPressed = mButton4;
                    break;
                case KeyEvent.KEYCODE_5:
                    buttonPressed = mButton5;
                    break;
                case KeyEvent.KEYCODE_6:
                    buttonPressed = mButton6;
                    break;
                case KeyEvent.KEYCODE_7:
                    buttonPressed = mButton7;
                    break;
                case KeyEvent.KEYCODE_8:
                    buttonPressed = mButton8;
                    break;
                case KeyEvent.KEYCODE_9:
                    buttonPressed = mButton9;
                    break;
                case KeyEvent.KEYCODE_STAR:
                    buttonPressed = mButtonStar;
                    break;
                case KeyEvent.KEYCODE_0:
                    buttonPressed = mButton0;
                    break;
                case KeyEvent.KEYCODE_POUND:
                    buttonPressed = mButtonPound;
                    break;

                default:
                    return false;
            }

            if (buttonPressed != null) {
                processEvent(buttonPressed, event.getAction());
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Digit keys only stop the tone, because their characters were already typed on key down.
     */
    public boolean onKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_POUND:
                stopTone();
                return true;
            case KeyEvent.KEYCODE_CLEAR:
            case KeyEvent.KEYCODE_DEL:
                // When the field has focus, false is returned so the field's own key handling
                // performs the delete and a character is not removed twice.
                if (!mDigits.isFocused()) {
                    keyPressed(KeyEvent.KEYCODE_DEL);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Runs the resume logic again so the split or full button style matches the new mode.
        onResume();
    }
}
