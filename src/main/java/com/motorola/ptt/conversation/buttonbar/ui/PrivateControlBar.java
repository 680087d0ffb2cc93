/*
 * Shows the side buttons of a conversation bar chosen from the user's own capabilities: a message
 * button on the left and a voice note button on the right, each hidden when it is not supported.
 * updateCapabilities sets the capability flags that setLeftButton, setRightButton and onResume
 * read, and call-state changes rebuild or hide the buttons. The inner hint controller is started
 * on resume only while the call is idle, runs at most once while its stored preference stays
 * false, and is unhooked on pause.
 */
package com.motorola.ptt.conversation.buttonbar.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.ViewUtils;

import java.lang.ref.WeakReference;

public class PrivateControlBar<T extends PrivateControlBarListener> extends ContentControlBar<T> {
    private OptionsBarHintController mOptionsBarHintController;
    /**
     * True when at least two of message, full duplex and voice note are supported; it gates the
     * hint in onResume.
     */
    private boolean mShowOptionsDialog;
    private boolean mFullDuplexCapable;
    private PrivateOptionsBarFragment mOptionsBarDialog;

    /**
     * The address and focus flag go in a Bundle so they survive the fragment being re-created by
     * the system; the keys match those used by TalkgroupControlBar.newInstance.
     */
    public static PrivateControlBar newInstance(String address, boolean requestFocusOnCreate) {
        Bundle args = new Bundle();
        args.putString("address", address);
        args.putBoolean("requestFocusOnCreate", requestFocusOnCreate);
        PrivateControlBar privateControlBar = new PrivateControlBar();
        privateControlBar.setArguments(args);
        return privateControlBar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOptionsBarHintController = new OptionsBarHintController(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hint starts only when an options menu is worth offering, no options dialog is held,
        // and the call for this address is idle.
        if (mShowOptionsDialog) {
            if (mOptionsBarDialog == null
                    && PttUtils.getCallState(mAddress) == DispatchCall.State.IDLE_OR_DISCONNECTED) {
                mOptionsBarHintController.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pre-draw listener so it does not stay attached to the view while the
        // fragment is paused.
        mOptionsBarHintController.stop();
    }

    @Override
    public void updateUiForDispatchCallState(DispatchCall.State state) {
        super.updateUiForDispatchCallState(state);

        switch (state) {
        // Back to idle: both buttons are rebuilt from the current capabilities, which restores a
        // right button hidden in the states below.
        case IDLE_OR_DISCONNECTED:
            setLeftButton();
            setRightButton();
            break;
        // While connecting, the right button is hidden and also disabled; the active call states
        // only hide it, and any other state leaves the buttons as they are.
        case CONNECTING:
            setRightButtonVisible(false);
            setRightButtonEnabled(false);
            break;
        case LISTENING:
        case TALKING:
        case LISTEN_INHIBIT:
        case TALK_INHIBIT:
            setRightButtonVisible(false);
            break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private boolean canUpgradeCall() {
        // True only when the user supports full duplex and the current call uses the OMICRON
        // technology.
        return mFullDuplexCapable
                && MainApp.getInstance().getMainServiceBinder().getCurrentCallTech() == Dispatch.Technology.OMICRON;
    }

    @Override
    protected void setRightButton() {
        if (mVoiceNoteCapable) {
            setVoiceNoteButton();
        } else {
            setRightButtonVisible(false);
        }
    }

    @Override
    protected void setLeftButton() {
        if (mMessageCapable) {
            setMessageButton();
        } else {
            setLeftButtonVisible(false);
        }
    }

    @Override
    protected void updateCapabilities() {
        mVoiceNoteCapable = mCapabilityManager.isSelfVoiceNoteCapable();
        mMessageCapable = mCapabilityManager.isSelfMessageCapable();
        mFullDuplexCapable = mCapabilityManager.isSelfFullDuplexCapable();
        // True when at least two of the three capabilities hold: message plus voice note gives
        // true, while full duplex alone gives false.
        mShowOptionsDialog = (mMessageCapable && (mFullDuplexCapable || mVoiceNoteCapable))
                || (mFullDuplexCapable && mVoiceNoteCapable);
    }

    public void updateUiForScreenLocked(boolean isScreenLocked) {
        ViewUtils.setViewEnabledAnimated(isScreenLocked, mRightButton, mLeftButton);
    }

    private class OptionsBarHintController implements ViewTreeObserver.OnPreDrawListener {

        /**
         * Held weakly so this controller, which the fragment keeps, does not hold on to a
         * destroyed view.
         */
        private WeakReference<View> mWeakView;

        private OptionsBarHintController(View view) {
            mWeakView = new WeakReference<>(view);
        }

        public void start() {
            View view = mWeakView.get();
            if (view != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                // The preference defaults to true and is written false as soon as the listener is
                // attached, so later resumes skip the hint until the preference is set back to
                // true.
                if (prefs.getBoolean("preference_show_private_options_menu", true)) {
                    view.getViewTreeObserver().addOnPreDrawListener(this);
                    prefs.edit()
                        .putBoolean("preference_show_private_options_menu", false)
                        .apply();
                }
            }
        }

        @Override
        public boolean onPreDraw() {
            View view = mWeakView.get();
            if (view != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            return true;
        }

        public void stop() {
            View view = mWeakView.get();
            if (view != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
            }
        }
    }
}
