/*
 * Immutable value holding a contact's name, dispatch id (ufmi) and optional lookup, photo and
 * thumbnail URIs. It is built either from a contacts-provider row or, for the local user, from the
 * profile image and the own dispatch id. The constructor turns blank names into null so that
 * getDisplayName can fall back to the ufmi. equals and hashCode cover all five fields.
 */
package com.motorola.ptt.util.contactLoad;

import android.content.Context;
import android.net.Uri;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.media.image.ImageUtils;
import com.motorola.ptt.profile.ProfileUtils;

import java.io.File;
import java.util.Objects;

public final class Contact {
    private final String mName;
    private final String mUfmi;
    private final Uri mLookupUri;
    private final Uri mPhotoUri;
    private final Uri mThumbnailUri;

    public Contact(String ufmi) {
        this(null, ufmi, null, null, null);
    }

    public Contact(String name, String ufmi) {
        this(name, ufmi, null, null, null);
    }

    /**
     * Names are trimmed, and a blank name becomes null: " Team A " is stored as "Team A", while "
     * " is stored as null, so getDisplayName then returns the ufmi.
     */
    public Contact(String name, String ufmi, Uri lookupUri, Uri photoUri, Uri thumbnailUri) {
        if (name != null) {
            name = name.trim();
            if (name.isEmpty()) {
                name = null;
            }
        }

        mName = name;
        mUfmi = ufmi;
        mLookupUri = lookupUri;
        mPhotoUri = photoUri;
        mThumbnailUri = thumbnailUri;
    }

    /**
     * Builds the local user's contact with no name, so its display name is the own dispatch id.
     * The photo URI comes from the profile image path, and the lookup and thumbnail URIs stay
     * null.
     */
    public static Contact getMeContact(Context context) {
        String imagePath = ProfileUtils.getMyProfile().getImagePath(context);
        File imageFile = new File(imagePath);
        Uri photoUri = ImageUtils.getUriFromFile(context, imageFile);
        String selfUfmi = MainApp.getInstance().getIpDispatch().getDispatchId();
        return new Contact(null, selfUfmi, null, photoUri, null);
    }

    public String getName() {
        return mName;
    }

    public String getUfmi() {
        return mUfmi;
    }

    public String getDisplayName() {
        return (mName != null) ? mName : mUfmi;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    public Uri getPhotoUri() {
        return mPhotoUri;
    }

    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        Contact contact = (Contact) object;

        // ufmi is compared with equals here and hashed directly in hashCode, so both methods
        // expect a non-null ufmi; the other four fields may be null.
        if (!mUfmi.equals(contact.mUfmi)) {
            return false;
        }
        if (!Objects.equals(mLookupUri, contact.mLookupUri)) {
            return false;
        }
        if (!Objects.equals(mPhotoUri, contact.mPhotoUri)) {
            return false;
        }
        if (!Objects.equals(mName, contact.mName)) {
            return false;
        }
        return Objects.equals(mThumbnailUri, contact.mThumbnailUri);
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme over the same five fields that equals compares, so equal
        // contacts always hash alike.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + mUfmi.hashCode();
        result = 31 * result + (mLookupUri != null ? mLookupUri.hashCode() : 0);
        result = 31 * result + (mPhotoUri != null ? mPhotoUri.hashCode() : 0);
        result = 31 * result + (mThumbnailUri != null ? mThumbnailUri.hashCode() : 0);
        return result;
    }
}
