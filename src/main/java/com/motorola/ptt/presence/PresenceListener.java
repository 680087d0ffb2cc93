/*
 * Callback receiving a presence update, which may be null.
 */
package com.motorola.ptt.presence;

import androidx.annotation.Nullable;

public interface PresenceListener {
    void onPresenceChanged(@Nullable PresenceInfo presenceInfo);
}
