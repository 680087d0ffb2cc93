/*
 * Shows a padlock view and, when it is tapped, asks the system keyguard to confirm the device
 * credential before telling the host activity, through IConversationContainer.onKeyguardDismiss,
 * to remove the lock. The host is captured in onAttach and released in onDetach, so a dismissal
 * arriving after detach does nothing. A static flag blocks a second credential prompt until
 * onActivityResult runs, and a cancelled or failed prompt leaves the padlock in place.
 */
package com.motorola.ptt.conversation;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.motorola.ptt.R;
import com.motorola.ptt.callmanager.IConversationContainer;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * A simple padlock
 */
public final class PadlockFragment extends Fragment {
    private static final String TAG = PadlockFragment.class.getSimpleName();

    /**
     * Request code checked in onActivityResult to recognise the result of the credential screen.
     */
    private static final int RC_UNLOCK_DEVICE = 1;

    /**
     * Static, so it is shared by every instance of this fragment; it is set by the tap that
     * launches a prompt and cleared by any activity result.
     */
    private static boolean mWasAlreadyClicked;

    private IConversationContainer mConversationContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement IConversationContainer; otherwise the cast failure
            // is rethrown with a message naming the context.
            mConversationContainer = (IConversationContainer) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IConversationContainer");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mConversationContainer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.padlock_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView padlock = view.findViewById(R.id.padlock);
        padlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Context context = requireContext();
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                    // On API 22 and above an unlocked device dismisses the padlock without a
                    // prompt; on older versions, or on a locked device, control falls through to
                    // the credential prompt.
                    if (keyguardManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !keyguardManager.isDeviceLocked()) {
                        dismiss();
                    } else if (keyguardManager != null && !mWasAlreadyClicked) {
                        mWasAlreadyClicked = true;

                        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);

                        // createConfirmDeviceCredentialIntent returns null when no secure lock is
                        // set, and in that case the padlock is dismissed directly.
                        if (intent != null) {
                            startActivityForResult(intent, RC_UNLOCK_DEVICE);
                        } else {
                            dismiss();
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // The padlock stays shown when no activity can confirm the credential.
                    OLog.e(TAG, "No activity found to confirm user credential.");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for any result, including a cancel, so the next tap can prompt again.
        mWasAlreadyClicked = false;

        if (requestCode == RC_UNLOCK_DEVICE && resultCode == Activity.RESULT_OK) {
            dismiss();
        }
    }

    /**
     * Does nothing once the fragment has been detached.
     */
    private void dismiss() {
        if (mConversationContainer != null) {
            mConversationContainer.onKeyguardDismiss();
        }
    }

}
