package com.motorola.ptt.frameworks.audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native audio engine (JNI, not loadable under Robolectric) behind
 * MDTAudioSystem's native methods: init does nothing and the other native calls answer 0, so the
 * Java side (tones through NDMAudioManager, routing) runs.
 */
@Implements(MDTAudioSystem.class)
public class ShadowMDTAudioSystem {

    @Implementation
    protected void init() {
    }
}
