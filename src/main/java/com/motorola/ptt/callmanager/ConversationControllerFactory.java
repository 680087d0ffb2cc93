/*
 * Process-wide singleton that builds the controller for the conversation being shown and remembers
 * it as the one current controller. Each request destroys the previous controller, picks a
 * controller type from the address type and hands it the address. The query methods answer about
 * that current controller only, returning false or null when none exists or the screen is off.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.callmanager.crowd.CrowdCallController;
import com.motorola.ptt.callmanager.privatecall.PrivateCallController;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PowerManagerUtils;
import com.motorola.ptt.util.PttUtils;

public class ConversationControllerFactory {
    /**
     * Created lazily on first getInstance call, with a double check around the class lock.
     */
    private static ConversationControllerFactory sSingleton;

    private IConversationController mCurrentCallActivityController;

    private ConversationControllerFactory() {
    }

    public static ConversationControllerFactory getInstance() {
        if (sSingleton == null) {
            synchronized (ConversationControllerFactory.class) {
                if (sSingleton == null) {
                    sSingleton = new ConversationControllerFactory();
                }
            }
        }
        return sSingleton;
    }

    public IConversationController getConversationController(IConversationContainer container,
                                                             String address) {
        IConversationController controller;
        // Destroying the old controller first cancels its contact lookups and observers before a
        // new one replaces it.
        if (mCurrentCallActivityController != null) {
            mCurrentCallActivityController.destroy();
        }
        // For example, a Crowd address yields CrowdCallController, a TalkGroup address yields
        // TalkgroupCallController only when the feature is on, and every other type yields
        // PrivateCallController.
        AddressType addressType = PttUtils.getAddressType(address);
        switch (addressType) {
            case Crowd:
                controller = new CrowdCallController(container);
                break;
            case TalkGroup:
                if (MainApp.isTalkGroupFeatureOn()) {
                    controller = new TalkgroupCallController(container);
                    break;
                }
                // talk group feature off, fall through to handle it as default
            default:
                controller = new PrivateCallController(container);
                break;
        }
        mCurrentCallActivityController = controller;
        // The controller is stored before its address is set, so queries made during setAddress
        // already see it.
        mCurrentCallActivityController.setAddress(address);
        return controller;
    }

    public boolean isConversationVisible(String address) {
        // Visible means screen on, an exact address match and the controller itself reporting
        // visible.
        if (PowerManagerUtils.isScreenOn() && mCurrentCallActivityController != null && mCurrentCallActivityController.getAddress() != null) {
            return mCurrentCallActivityController.getAddress().equals(address) && mCurrentCallActivityController.isVisible();
        }

        return false;
    }

    public boolean isConversationActive(String address) {
        // A null address matches whatever controller is current; for example
        // isConversationActive(null) with the screen on returns that controller's isActive().
        if (PowerManagerUtils.isScreenOn() && mCurrentCallActivityController != null && (address == null || (mCurrentCallActivityController.getAddress() != null &&
                mCurrentCallActivityController.getAddress().equals(address)))) {
            return mCurrentCallActivityController.isActive();
        }
        return false;
    }

    public boolean isConversationActive() {
        return isConversationActive(null);
    }

    public boolean isVoiceNoteRecording() {
        return mCurrentCallActivityController != null && mCurrentCallActivityController.isVoiceNoteRecording();
    }

    public String getCurrentActiveAddress() {
        if (mCurrentCallActivityController == null) {
            return null;
        }

        String address = mCurrentCallActivityController.getAddress();
        if (address == null) {
            return null;
        }

        // The address is returned only when that same conversation is active with the screen on.
        if (isConversationActive(address)) {
            return address;
        }

        return null;
    }
}
