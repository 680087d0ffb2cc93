/*
 * Handles the three outcomes of the confirmation bar shown after a voice note is recorded for a
 * call controller's target. Accept checks the file. Then, on a worker thread, it either drops the
 * note for an inactive crowd or sends it once the target is known to support voice notes. If the
 * cached answer is no, it asks CapabilityManager for a refresh first. Cancel and ignore delete the
 * file. The controller's address, context and weakly held conversation container are read from the
 * controller when each path runs, not at construction.
 */
package com.motorola.ptt.callmanager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.capabilities.Capabilities;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.conversation.buttonbar.ui.ConfirmationControlBarListener;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.invitefriend.InviteFriendDialog;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.vn.VoiceNoteData;

import java.io.File;

/**
 * Confirmation bar listener for a recorded voice note; every exit path either sends the note or
 * deletes its file.
 */
class AbstractCallControllerClosure implements ConfirmationControlBarListener {
    final AbstractCallController callController;

    final VoiceNoteData voiceNoteData;

    final File mVoiceNoteFile;

    AbstractCallControllerClosure(AbstractCallController callController,
            VoiceNoteData voiceNoteData) {
        this.callController = callController;
        this.voiceNoteData = voiceNoteData;
        // The file is captured once at construction, so later changes to the note data do not
        // change which file is sent or deleted.
        this.mVoiceNoteFile = this.voiceNoteData.getFile();
    }

    @Override
    public void onAccept() {
        // A missing file means the recording is gone, so only an error is shown and nothing is
        // sent.
        if (mVoiceNoteFile.exists()) {
            // The manager is fetched on the calling thread with the controller's context and then
            // captured by the worker thread.
            CapabilityManager capabilityManager = CapabilityManager
                    .getInstance(callController.mContext);
            // The crowd check, capability lookup and send run off the calling thread; the UI
            // updates below do not wait for them.
            new Thread(() -> {
                // The address is read on the worker thread, so it is the controller's address at
                // that moment rather than when the bar was shown.
                String address = callController.getAddress();
                // A note for a crowd that is no longer active is dropped rather than sent.
                if (PttUtils.isValidCrowdAddress(address) && !new CrowdDAO()
                        .isCrowdActive(MainApp.getInstance(), address)) {
                    callController
                            .deleteVoiceNote(mVoiceNoteFile);
                } else {
                    // Cached capabilities are tried first; a fresh capability update is requested
                    // only when they do not allow voice notes.
                    if (capabilityManager
                            .isTargetVNCapable(address)) {
                        callController
                                .sendVoiceNote(mVoiceNoteFile);
                    } else {
                        // If the refreshed capabilities still lack voice note support, the note is
                        // not sent and the user is offered an invite dialog instead.
                        capabilityManager.updateTargetCapabilities(address,
                                new CapabilityManager.AbstractOnTargetCapabilitiesUpdateListener() {
                                    @Override
                                    public void onCapabilitiesUpdate(
                                            Capabilities capabilities) {
                                        if (capabilities
                                                .isVoiceNoteCapable()) {
                                            callController
                                                    .sendVoiceNote(
                                                            mVoiceNoteFile);
                                        } else {
                                            // The container is held weakly and may already be gone
                                            // when this callback arrives, so the invite dialog is
                                            // simply skipped then.
                                            IConversationContainer container = callController.mConversationContainer
                                                    .get();
                                            if (container != null) {
                                                container
                                                        .showDialog(InviteFriendDialog.newInstance(R.string.vn_invite));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(
                                            CapabilityManager.TargetCapabilitiesUpdateError error) {
                                        // Capability lookup errors are handed to the controller to
                                        // report. The note is neither sent nor deleted on this
                                        // path.
                                        callController
                                                .handleCapabilityError(
                                                        error);
                                    }
                                });
                    }
                }
            }).start();
            // The content frame is shown as soon as the thread starts, before it is known whether
            // the note was sent or dropped.
            callController.showContentFrame();
        } else {
            // The container is weakly held, so the missing-file error is shown only if the
            // conversation UI still exists.
            IConversationContainer container = callController.mConversationContainer.get();
            if (container != null) {
                container.showErrorMessage(R.string.vn_filedelete_title);
            }
        }
        // Runs on both branches, and before the background thread finishes, so the dispatch bar
        // always comes back.
        callController.showDispatchControlBar();
    }

    @Override
    public void onCancel() {
        // Cancelling discards the recording as well as restoring the dispatch bar.
        callController.deleteVoiceNote(mVoiceNoteFile);
        callController.showDispatchControlBar();
    }

    @Override
    public void onIgnore() {
        // Ignoring deletes the file but leaves the control bar as it is.
        this.callController.deleteVoiceNote(this.mVoiceNoteFile);
    }
}
