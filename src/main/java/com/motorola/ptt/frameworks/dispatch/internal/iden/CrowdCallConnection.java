package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.ptt.crowd.Crowd;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.crowd.CrowdMember;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connection for a crowd call; the address, participants, originator and talker are crowd-specific
 * state on top of the base dispatch connection.
 */
public class CrowdCallConnection extends IdenDispatchConnection {
    private static final String TAG = "CrowdCallConnection";

    /**
     * Held weakly so the connection does not keep the context alive; setCrowdAddress passes
     * whatever get() returns, which may be null once the context is gone.
     */
    private final WeakReference<Context> mContext;
    private String mOriginator;
    private String mTalker;
    /**
     * Null until a non-empty member list is set; afterwards an empty or null list only clears it,
     * so it stays non-null.
     */
    private HashMap<String, CrowdCallParticipant> mParticipants;
    /**
     * Holds the map passed to the last updateParticipantStatus call, including entries that
     * matched no participant.
     */
    private HashMap<String, CrowdCallParticipantStatus> mLastParticipantStatusUpdate;
    private String mCrowdAddress;

    public CrowdCallConnection(Context context, IdenCallTracker tracker, int id, boolean isIncoming,
            Dispatch.Technology callTechnology) {
        // Leaves address and originator unset, so the participant map stays null until
        // setCrowdAddress is called.
        this(context, null, null, tracker, id, isIncoming, callTechnology);
    }

    public CrowdCallConnection(Context context, String crowdAddress, String originator,
            IdenCallTracker tracker, int id, boolean isIncoming, Dispatch.Technology callTechnology) {
        super(context, tracker, id, isIncoming, callTechnology);
        mContext = new WeakReference<Context>(context);
        mOriginator = originator;
        // Skipped for null so no crowd lookup runs without an address.
        if (crowdAddress != null) {
            setCrowdAddress(crowdAddress);
        }
    }

    /**
     * Sets the participants from the addresses of the given crowd members.
     */
    private void setParticipants(List<CrowdMember> crowdMembers) {
        // A null member list ends up as an empty list, which clears any existing participants.
        List<String> crowdMemberStringArray = new ArrayList<String>();
        if (crowdMembers != null) {
            for (CrowdMember crowdMember : crowdMembers) {
                crowdMemberStringArray.add(crowdMember.getAddress());
            }
        }
        setParticipantAddresses(crowdMemberStringArray);
    }

    /**
     * Sets the list of participants involved in this dispatch connection.
     *
     * All parties are initially set to PENDING state. An empty or null list clears the
     * current participants.
     *
     * @param participants list of crowd member addresses participating in this call.
     */
    private void setParticipantAddresses(List<String> participants) {
        if (participants != null && !participants.isEmpty()) {
            // A fresh map replaces the old one, so statuses from earlier updates are discarded. A
            // repeated address keeps one entry, the last one put.
            mParticipants = new HashMap<String, CrowdCallParticipant>();
            for (String member : participants) {
                mParticipants.put(member, new CrowdCallParticipant(member,
                        new CrowdCallParticipantStatus(CrowdCallParticipantStatus.Status.PENDING)));
            }
        } else if (mParticipants != null) {
            mParticipants.clear();
        }
    }

    /**
     * Updates the current status of the given participants.
     */
    public void updateParticipantStatus(HashMap<String, CrowdCallParticipantStatus> updates) {
        // Stored before the loop, so it is recorded even when no key matches a participant.
        mLastParticipantStatusUpdate = updates;
        CrowdCallParticipant participant;
        // Unknown keys are logged and skipped, so one bad key does not stop the rest of the
        // update.
        for (Map.Entry<String, CrowdCallParticipantStatus> entry : updates.entrySet()) {
            participant = getParticipant(entry.getKey());
            if (participant == null) {
                OLog.e(TAG, "updateParticipantStatus(): participant not found");
                continue;
            }
            participant.setStatus(entry.getValue());
        }
    }

    /**
     * Returns the live map, not a copy; this may be null if no members were ever set.
     */
    public HashMap<String, CrowdCallParticipant> getAllParticipants() {
        return mParticipants;
    }

    /**
     * Returns the reference to the participant that matches the provided JID.
     */
    public CrowdCallParticipant getParticipant(String jid) {
        // Throws on a null jid once participants exist.
        if (mParticipants != null) {
            // It can be either just the bare JID or a full JID
            if (jid.contains("@")) {
                // Keeps only the part before the first "@", so "alice@host/res" looks up "alice";
                // participants are keyed by that bare part.
                jid = jid.split("@")[0];
            }

            return mParticipants.get(jid);
        }
        return null;
    }

    /**
     * Set crowd address.
     */
    public void setCrowdAddress(String crowdAddress) {
        mCrowdAddress = crowdAddress;

        CrowdDAO cDao = new CrowdDAO();
        // The final argument is passed to the DAO as given; a missing crowd leads to an empty
        // participant set rather than an error.
        Crowd crowd = cDao.getCrowd(mContext.get(), crowdAddress, true);
        if (crowd == null) {
            setParticipants(null);
        } else {
            setParticipants(crowd.getCrowdMembers());
        }
    }

    /**
     * Set the crowd call talker id.
     */
    public void setTalker(String talker) {
        if (talker != null) {
            // Strips everything from the first "@", matching how participant keys are stored; null
            // is stored as is.
            int indexAt = talker.indexOf("@");
            if (indexAt != -1) {
                talker = talker.substring(0, indexAt);
            }
        }
        mTalker = talker;
    }

    /**
     * Get the crowd call talker id.
     */
    public String getTalker() {
        return mTalker;
    }

    /**
     * Set the Originator of the call. Only takes effect while no originator is set.
     */
    public void setOriginator(String originator) {
        // The first non-empty originator wins, including one given to the constructor, so later
        // calls are ignored; that constructor value is stored without stripping "@".
        if (TextUtils.isEmpty(mOriginator)) {
            if (originator != null) {
                int indexAt = originator.indexOf("@");
                if (indexAt != -1) {
                    originator = originator.substring(0, indexAt);
                }
            }
            mOriginator = originator;
        }
    }

    /**
     * Get the Originator of the call.
     */
    public String getOriginator() {
        return mOriginator;
    }

    /**
     * Get the call address.
     */
    @Override
    public String getAddress() {
        return mCrowdAddress;
    }
}
