package com.motorola.ptt.crowd;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant;
import com.motorola.ptt.util.PttUtils;

import java.util.Comparator;

/**
 * Used to compare crowd members for the sake of sorting the member list. The
 * priority is:
 * <ol>
 * <li>Yourself</li>
 * <li>Joined members</li>
 * <li>Left members</li>
 * <li>Members with any other status</li>
 * <li>and finally crowd members with inferior capabilities</li>
 * </ol>
 * The members within a group are sorted by display name.
 */
public final class CrowdMemberComparator implements Comparator<CrowdCallParticipant> {
    /**
     * Read once when the comparator is built. A comparator kept across a change of user still
     * ranks the old ID as "self".
     */
    private final String mOwnUfmi;

    public CrowdMemberComparator() {
        MainApp ctx = MainApp.getInstance();
        mOwnUfmi = ctx.getIpDispatch().getDispatchId();
    }

    private int compareNames(String name1, String name2) {
        boolean isMotoId1 = PttUtils.isValidPttAddress(name1);
        boolean isMotoId2 = PttUtils.isValidPttAddress(name2);

        // Within one priority group, names that are valid PTT addresses sort before other names.
        // Within each kind, names sort by plain String order, which is case-sensitive.
        if (isMotoId1 == isMotoId2) {
            return name1.compareTo(name2);
        }

        return isMotoId1 ? -1 : 1;
    }

    private int getGroupPriority(final CrowdCallParticipant member) {
        boolean self = member.getAddress().equals(mOwnUfmi);

        if (self) {
            return 0;
        }

        switch (member.getStatus()) {
            case Joined:
                return 1;

            case Left:
                return 2;

            // NotCapable gets 4 so that it sorts after the default group 3. It is listed here
            // before the default only because of the switch layout.
            case NotCapable:
                return 4;

            default:
                return 3;
        }
    }

    @Override
    public int compare(CrowdCallParticipant member1, CrowdCallParticipant member2) {
        final int g1 = getGroupPriority(member1);
        final int g2 = getGroupPriority(member2);

        if (g1 == g2) {
            return compareNames(member1.getDisplayName(), member2.getDisplayName());
        }

        // Lower group numbers come first: self 0, Joined 1, Left 2, other statuses 3, NotCapable
        // 4.
        return g1 < g2 ? -1 : 1;
    }
}
