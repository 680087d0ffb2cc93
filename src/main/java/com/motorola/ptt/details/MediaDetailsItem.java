/*
 * Holds one recipient's EventStatus together with contact details that the loader fills in after
 * construction: name, photo URI, lookup URI, and whether the target supports the media type. Only
 * the status is fixed; the other fields start as null or false until set.
 */
package com.motorola.ptt.details;

import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.conversation.EventStatus;

final class MediaDetailsItem {
    private final EventStatus mEventStatus;
    private String mName;
    private Uri mPhotoUri;
    private Uri mLookupUri;
    private boolean mIsMediaCapable;

    MediaDetailsItem(EventStatus eventStatus) {
        mEventStatus = eventStatus;
    }

    public EventStatus getEventStatus() {
        return mEventStatus;
    }

    public String getDisplayName() {
        // A null or empty name falls back to the status address, so an unmatched member is both
        // listed and sorted by its address.
        return TextUtils.isEmpty(mName) ? mEventStatus.getAddress() : mName;
    }

    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    void setName(String name) {
        mName = name;
    }

    void setPhotoUri(Uri photoUri) {
        mPhotoUri = photoUri;
    }

    public void setLookupUri(Uri lookupUri) {
        mLookupUri = lookupUri;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    public boolean isMediaCapable() {
        return mIsMediaCapable;
    }

    public void setIsMediaCapable(boolean isMediaCapable) {
        mIsMediaCapable = isMediaCapable;
    }
}
