package com.motorola.ptt.frameworks.audio;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Robolectric's AudioManager insists that parameters end with ';'; the platform also takes the
 * single "key=value" form that TonePlayer sends (vendor audio parameter, no effect here).
 */
@Implements(AudioManager.class)
public class ShadowToneAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        // Appends ';' only when it is missing: "a=b" becomes "a=b;", while "a=b;" passes unchanged
        // and never ends in ";;".
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
