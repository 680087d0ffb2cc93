/*
 * Serializable value object holding a location's latitude and longitude along with its local row
 * id and its remote id string; LocationDAO fills and reads it, and getLatLng converts it to the
 * Google Maps LatLng model.
 */
package com.motorola.ptt.conversation;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Location coordinates with their local and remote ids.
 */
public class LocationInfo implements Serializable {

    /**
     * -1 marks a location not yet stored; LocationDAO sets the real id only after a successful
     * insert.
     */
    private long mId = -1;
    private String mRemoteId;
    private double mLatitude;
    private double mLongitude;

    public long getId() {
        return mId;
    }

    void setId(long id) {
        mId = id;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Latitude and longitude are always set together, with no range check.
     */
    public void setCoordinates(double latitude, double longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }
}
