/*
 * Host side of a conversation screen that a controller drives: it places fragments in the content,
 * bottom and top frames, sets the title, shows dialogs, progress and errors, and updates the
 * options menu. Permission requests are passed through it, with the outcome reported back to a
 * PermissionRequestHandler. It also receives the dispatch call-state and voice-note callbacks and
 * exposes a lifecycle.
 */
package com.motorola.ptt.callmanager;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.motorola.ptt.conversation.TopBarFragment;

import java.util.List;

public interface IConversationContainer extends IConversationDispatcher, LifecycleOwner {

        void setContentFrame(Fragment fragment, String tag);

        void setBottomFrame(Fragment fragment);

        void setTopFrame(TopBarFragment fragment);

        void setTitle(String title, String description, String contactUfmi, boolean showParticipantsList);

        void dimContent(boolean enabled);

        void setUserInteractionEnabled(boolean enabled);

        void onKeyguardDismiss();

        void dismissProgress();

        void updateOptionsMenu();

        void setProximityWakeLock(boolean enabled, boolean honorProximitySensor);

        void showDialog(DialogFragment dialog);

        void showSubscriptionPendingErrorDialog();

        void showAppIsOffDialog();

        void showErrorMessage(final int resourceId);

        ProgressDialog showProgress(final int textResource);

        void requestProfiles(List<String> addresses);

        Bundle getExtras();

        boolean isConversationLocked();

        boolean canStartCall();

        /**
         * The request code and handler travel together, so the result for that code is routed to
         * that handler.
         */
        void requestPermission(String permission, int requestCode, PermissionRequestHandler handler);

        boolean shouldShowPadlock();
}
