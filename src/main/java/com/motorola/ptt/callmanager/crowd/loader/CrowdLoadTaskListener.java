package com.motorola.ptt.callmanager.crowd.loader;

import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.Crowd;

import java.util.List;

/**
 * Listener that will be called after loading is done in {@link CrowdLoadTask}.
 */
public interface CrowdLoadTaskListener {

    /**
     * Called in the Main Thread.
     */
    void onCrowdUpdated(Crowd crowd, List<CrowdCallParticipant> participantList);
}
