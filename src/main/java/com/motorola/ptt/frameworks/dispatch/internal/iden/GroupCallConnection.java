/*
 * Keeps a group dispatch call's area type, area, address and current talker on top of
 * IdenDispatchConnection; the address is fixed at construction while the others change through
 * setters.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

public class GroupCallConnection extends IdenDispatchConnection {
    public static final int AREA_TYPE_UNKNOWN = 0xFF;

    private int areaType;

    private int area;

    private String talkerId = null;

    private final String mAddress;

    /**
     * Package-private, so only code in this package creates it; gseSelected becomes the area type
     * and gssi the area, unchecked.
     */
    GroupCallConnection(Context context, int gseSelected, int gssi, IdenCallTracker tracker,
            int id, boolean incoming, Dispatch.Technology callTechnology, String address) {
        super(context, tracker, id, incoming, callTechnology);

        areaType = gseSelected;
        area = gssi;
        mAddress = address;
    }

    public int getAreaType() {
        return areaType;
    }

    public int getArea() {
        return area;
    }

    public String getTalkerId() {
        return talkerId;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    public void setAreaType(int type) {
        areaType = type;
    }

    public void setArea(int area) {
        this.area = area;
    }

    /**
     * Stores the id as given, without the "@" trimming that CrowdCallConnection.setTalker applies;
     * it stays null until first set.
     */
    public void setTalkerId(String id) {
        talkerId = id;
    }
}
