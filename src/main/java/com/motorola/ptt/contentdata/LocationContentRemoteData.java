/*
 * Holds a received location item. The originator JID goes to the base class, and the Location is
 * supplied afterwards through setLocation rather than through the constructor.
 */
package com.motorola.ptt.contentdata;

import android.location.Location;

import com.motorola.ptt.contentdata.exception.InvalidUserException;

public class LocationContentRemoteData extends AbstractContentRemoteData {
    private Location mLocation;

    public LocationContentRemoteData(String originatorJid) throws InvalidUserException {
        super(originatorJid);
    }

    public Location getLocation() {
        return mLocation;
    }
    public void setLocation(Location location) {
        mLocation = location;
    }

    public ContentTypes getType() {
        return ContentTypes.LOCATION;
    }

    public String toString() {
        StringBuilder b = new StringBuilder("LocationContentRemoteData");
        b.append("[mOriginatorJid=").append(getOriginatorJid());
        b.append(", mId=").append(getId());
        b.append(", mLocation=").append("(");
        // Latitude and longitude are read straight from the stored Location, so setLocation must
        // already have been given a Location before this runs.
        b.append(getLocation().getLatitude()).append(" - ").append(getLocation().getLongitude());
        b.append(")]");

        return b.toString();
    }
}
