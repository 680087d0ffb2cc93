/*
 * Holds an address tied to the origin that set it. InputManager queues these to override button
 * targets.
 */
package com.motorola.ptt.input;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class OverriddenAddress {

    @Nullable
    private String mAddress;
    @NonNull
    private final OverriddenOrigin mOrigin;

    public OverriddenAddress(@Nullable String address, @NonNull OverriddenOrigin origin) {
        mAddress = address;
        mOrigin = origin;
    }

    @Nullable
    public String getAddress() {
        return mAddress;
    }

    /**
     * The address is mutable so that a queued entry can be updated in place. The origin stays
     * final because queue order depends on it.
     */
    public void setAddress(@Nullable String address) {
        mAddress = address;
    }

    @NonNull
    OverriddenOrigin getOrigin() {
        return mOrigin;
    }

}
