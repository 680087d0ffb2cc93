/*
 * Lists audio quality levels from POOR to GOOD, plus UNKNOWN.
 */
package com.motorola.ptt.frameworks.audio;

public enum AudioQuality {
    POOR, FAIR, GOOD, UNKNOWN
}
