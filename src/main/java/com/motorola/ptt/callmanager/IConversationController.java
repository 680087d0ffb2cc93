/*
 * Contract for the per-address controller that the factory creates and a container hosts:
 * setAddress, start, stop and destroy drive its lifecycle, and the remaining methods supply state,
 * fragments for the top, content and bottom areas, menu handling and crowd settings.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.conversation.ConversationContentFragment;
import com.motorola.ptt.conversation.TopBarFragment;
import com.motorola.ptt.conversation.buttonbar.ui.ControlBarListener;
import com.motorola.ptt.conversation.buttonbar.ui.TwoButtonsControlBar;

public interface IConversationController extends IConversationDispatcher {
    void start();

    void setAddress(String address);

    void stop();

    /**
     * The factory calls this on the previous controller before creating a new one.
     */
    void destroy();

    boolean isActive();

    boolean isVisible();

    boolean isVoiceNoteRecording();

    ConversationContentFragment getContentFragment();

    TopBarFragment getTopFragment();

    TwoButtonsControlBar<? extends ControlBarListener> getBottomFragment(boolean isResumed);

    void setInitCallRequested(boolean b);

    String getAddress();

    void startEarlyWakeup();

    void onBackStackEntryChanged(String backStackEntryName);

    int getMenuResource();

    int getAutoVoiceNoteConfiguration();

    boolean getCrowdIsEnterprisePttFeatureEnabled();

    boolean getCrowdIsEnterpriseCommunicationAllowed();

    boolean getCrowdIsCommunicationAllowed();

    boolean getCrowdIsExitNotRestricted();

    boolean getCrowdIsEnterprise();

    boolean onOptionsItemSelected(int itemId);

    void onResume();

    void onBundleUpdated();

    boolean canDismissConversationContainer();
}
