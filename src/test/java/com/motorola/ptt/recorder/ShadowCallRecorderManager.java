package com.motorola.ptt.recorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native call recorder (JNI, not loadable under Robolectric): the recording
 * starts and stops without writing audio.
 */
@Implements(CallRecorderManager.class)
public class ShadowCallRecorderManager {

    /**
     * Does nothing, so no file named outputFilename is made.
     */
    @Implementation
    protected void startNewRecord(String outputFilename) {
    }

    /**
     * Does nothing, whether or not a record was started.
     */
    @Implementation
    protected void stop() {
    }
}
