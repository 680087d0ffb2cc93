package com.motorola.ptt.frameworks.dispatch.internal;

/** The talkgroup a technology is affiliated to ("0" for none), sent on affiliation changes. */
public class DispatchAffilInfo {
    public final Dispatch.Technology technology;
    public final String talkgroupId;

    /**
     * Both values are stored as given; nothing here checks the technology or the talkgroup id.
     */
    public DispatchAffilInfo(Dispatch.Technology technology, String talkgroupId) {
        this.technology = technology;
        this.talkgroupId = talkgroupId;
    }
}
