/*
 * List entry with a name, address, photo, lookup URI and profile name. Entries sort by display
 * name through a locale collator, and equality depends on the address plus the NamedListItem
 * check.
 */
package com.motorola.ptt.entry;

import android.net.Uri;
import android.text.TextUtils;

import java.text.Collator;

public class Entry extends NamedListItem implements Comparable<Entry> {

    private String mProfileName;
    private String mAddress;
    /**
     * Package-private so ContactEntry can clear it and cache its lazily built lookup URI.
     */
    Uri mLookupUri;
    private Uri mPhotoUri;
    private String mPhotoUriString;

    public Entry(String name, String address, String photoUri) {
        this(0, name, address, photoUri);
    }

    protected Entry(int type, String name, String address, String photoUri) {
        super(type, name);
        mAddress = address;
        mPhotoUriString = photoUri;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    public void setLookupUri(Uri lookupUri) {
        mLookupUri = lookupUri;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public Uri getPhoto() {
        // Parsed once on first access. A null string gives Uri.EMPTY; null is returned only if
        // setPhoto stored null.
        if (mPhotoUri == null) {
            mPhotoUri = mPhotoUriString == null ? Uri.EMPTY : Uri.parse(mPhotoUriString);
        }
        return mPhotoUri;
    }

    public void setPhoto(Uri photo) {
        mPhotoUri = photo;
        mPhotoUriString = null;
    }

    public String getDisplayName() {
        // Falls back to the address when the name is null or empty.
        return TextUtils.isEmpty(mName) ? mAddress : mName;
    }

    private String getCompareName() {
        // Names are lower-cased and addresses are not, but the primary-strength collator ignores
        // case anyway, so "Bob" and "bob" compare equal.
        return TextUtils.isEmpty(mName) ? mAddress : mName.toLowerCase();
    }

    @Override
    public int compareTo(Entry other) {
        // A new default-locale Collator is fetched on every comparison.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(getCompareName(), other.getCompareName());
    }

    @Override
    public boolean equals(Object o) {
        // Requires a non-null address on this entry, plus whatever NamedListItem.equals checks.
        return o instanceof Entry &&
                mAddress.equals(((Entry) o).mAddress) &&
                super.equals(o);
    }

    public String getProfileName() {
        return mProfileName;
    }

    public void setProfileName(String profileName) {
        this.mProfileName = profileName;
    }
}
