package com.motorola.ptt.callmanager.crowd.loader;

import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.crowd.Crowd;

import java.util.List;

/**
 * Immutable pair of a crowd and its participants, carrying the background result to onPostExecute;
 * the list is stored as given and is not copied.
 */
class LoadedCrowd {
    private final Crowd crowd;
    private final List<CrowdCallParticipant> participants;

    public LoadedCrowd(Crowd crowd, List<CrowdCallParticipant> participants) {
        this.crowd = crowd;
        this.participants = participants;
    }

    public Crowd getCrowd() {
        return crowd;
    }

    public List<CrowdCallParticipant> getParticipants() {
        return participants;
    }
}
