/*
 * Turns PTT, alert and headset key broadcasts into DeviceInputEvent presses and releases for the
 * InputManager singleton. onReceive matches the intent action to a PTT1, PTT2 or alert action and
 * picks a source, then forwards it through onKeyDown or onKeyUp. Some actions carry their source
 * in an extra, which getEventSourceFromIntent reads. Broadcasts that wrap a KeyEvent go through
 * handleCyrusIntent, which accepts only key codes from the app's configured list. The class holds
 * no state, so each broadcast is handled on its own.
 */
package com.motorola.ptt.thirds;

import static com.motorola.ptt.input.DeviceInputEvent.Action.ACTION_ALERT;
import static com.motorola.ptt.input.DeviceInputEvent.Action.ACTION_PTT1;
import static com.motorola.ptt.input.DeviceInputEvent.Action.ACTION_PTT2;
import static com.motorola.ptt.input.DeviceInputEvent.Source.SOURCE_ACCESSORY;
import static com.motorola.ptt.input.DeviceInputEvent.Source.SOURCE_CUSTOM;
import static com.motorola.ptt.input.DeviceInputEvent.Source.SOURCE_DEDICATED;
import static com.motorola.ptt.input.DeviceInputEvent.Source.SOURCE_HEADSET;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.input.DeviceInputEvent;
import com.motorola.ptt.input.InputManager;

import java.util.ArrayList;

public final class DeviceInputBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = DeviceInputBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Switching on a null String throws NullPointerException, so broadcasts without an action
        // are dropped here.
        if (intent.getAction() == null) return;

        switch (intent.getAction()) {

            // Headset key broadcasts always count as PTT1 from the headset source, whatever extras
            // they carry.
            case "com.motorola.ptt.ACTION_HEADSET_KEY_UP":
                onKeyUp(ACTION_PTT1, SOURCE_HEADSET);
                break;
            case "com.motorola.ptt.ACTION_HEADSET_KEY_DOWN":
                onKeyDown(ACTION_PTT1, SOURCE_HEADSET);
                break;

            // <editor-fold defaultstate="collapsed" desc="PTT1 events">

            // PTT1 (with specific source)
            case "com.motorola.ptt.ACTION_PTT_UP":
                onKeyUp(ACTION_PTT1, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_PTT_DOWN":
                onKeyDown(ACTION_PTT1, getEventSourceFromIntent(intent));
                break;

            // PTT1 - generic events
            case "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_DOWN":
            // Each of these action strings gives the same dedicated-source PTT1 press, and the
            // matching release strings follow below.
            case "com.sonim.intent.action.PTT_KEY_DOWN":
            case "com.motorola.ptt.DEDICATED_PTT_DOWN":
            case "com.android.ptt.down":
            case "com.vsnmobil.ptt.KEY_DOWN":
            case "android.intent.action.PTT.down":
                onKeyDown(ACTION_PTT1, SOURCE_DEDICATED);
                break;
            case "com.motorolasolutions.intent.action.ACTION_PTT_BUTTON_UP":
            case "com.sonim.intent.action.PTT_KEY_UP":
            case "com.motorola.ptt.DEDICATED_PTT_UP":
            case "com.android.ptt.up":
            case "com.vsnmobil.ptt.KEY_UP":
            case "android.intent.action.PTT.up":
                onKeyUp(ACTION_PTT1, SOURCE_DEDICATED);
                break;

            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="PTT2 events">

            // PTT2 (with specific source)
            case "com.motorola.ptt.ACTION_PTT2_DOWN":
                onKeyDown(ACTION_PTT2, getEventSourceFromIntent(intent));
                break;
            case "com.motorola.ptt.ACTION_PTT2_UP":
                onKeyUp(ACTION_PTT2, getEventSourceFromIntent(intent));
                break;

            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="Alert events">

            // Alert (with specific source)
            case "com.motorola.ptt.ACTION_ALERT_DOWN":
            // Both actions start an alert from the source named in the extra, and the release is
            // handled by the case below.
            case "android.intent.action.SOS":
                onKeyDown(ACTION_ALERT, getEventSourceFromIntent(intent));
                break;

            case "com.motorola.ptt.ACTION_ALERT_UP":
                onKeyUp(ACTION_ALERT, getEventSourceFromIntent(intent));
                break;

            // </editor-fold>

            // <editor-fold defaultstate="collapsed" desc="Cyrus events">
            case "com.mototalk.intent.action.PTT_BUTTON":
            // These broadcasts carry a KeyEvent extra instead of an up or down action name, so
            // handleCyrusIntent decides the direction.
            case "com.cyrus.intent.action.PTT_BUTTON":
                handleCyrusIntent(intent);
                break;

            // </editor-fold>

            default:
                break;
        }
    }

    private void onKeyDown(@NonNull final DeviceInputEvent.Action action,
                           @NonNull final DeviceInputEvent.Source source) {
        // A new DeviceInputEvent is built for every call, and onKeyUp does the same for releases.
        InputManager.getInstance().onKeyDown(new DeviceInputEvent(action, source));
    }

    private void onKeyUp(@NonNull final DeviceInputEvent.Action action,
                         @NonNull final DeviceInputEvent.Source source) {
        InputManager.getInstance().onKeyUp(new DeviceInputEvent(action, source));
    }

    private DeviceInputEvent.Source getEventSourceFromIntent(@NonNull Intent intent) {
        // Only the exact extra value "accessory" gives SOURCE_ACCESSORY. A missing extra or any
        // other value gives SOURCE_CUSTOM; for example "Accessory" yields SOURCE_CUSTOM because
        // equals is case-sensitive.
        return "accessory".equals(intent.getStringExtra("extra_event_source"))
                ? SOURCE_ACCESSORY
                : SOURCE_CUSTOM;
    }

    private void handleCyrusIntent(@NonNull Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final KeyEvent keyEvent = bundle.getParcelable(Intent.EXTRA_KEY_EVENT);
            // The int key code is autoboxed for contains, and Integer equality compares values, so
            // a configured code matches by value.
            final ArrayList<Integer> cyrusKeycodes = MainApp.getInstance().getCyrusKeycodes();

            if (keyEvent != null && cyrusKeycodes.contains(keyEvent.getKeyCode())) {
                // Only ACTION_DOWN and ACTION_UP are forwarded, both as dedicated PTT1; any other
                // KeyEvent action is ignored without logging.
                switch (keyEvent.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        onKeyDown(ACTION_PTT1, SOURCE_DEDICATED);
                        break;
                    case KeyEvent.ACTION_UP:
                        onKeyUp(ACTION_PTT1, SOURCE_DEDICATED);
                        break;
                }
            } else if (keyEvent != null) {
                OLog.e(TAG, "Unexpected KeyCode " + keyEvent.getKeyCode() + " on Cyrus intent.");
            } else {
                OLog.e(TAG, "Missing KeyEvent on Cyrus intent.");
            }
        } else {
            OLog.e(TAG, "Missing Bundle on Cyrus intent.");
        }
    }
}
