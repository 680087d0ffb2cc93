package com.motorola.ptt.frameworks.dispatch.internal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class OslConstants {
    /**
     * Compile-time constant; code guarded by it is always taken.
     */
    public static final boolean SERVICE_LAYER_OMICRON_ENABLED = true;


    public static final int TECH_TYPE_OMICRON = 1;
    public static final int TECH_TYPE_IOTA = 2;

    /**
     * Transport values are not contiguous: relay is 1 and peer-to-peer is 128, with -1 for none.
     */
    public static final int TRANSPORT_TYPE_NONE = -1;
    public static final int TRANSPORT_TYPE_RELAY = 1;
    public static final int TRANSPORT_TYPE_P2P = 128;


    /**
     * Vocoder values are powers of two, so several can be combined as bit flags; for example OPUS
     * with AMR gives 10.
     */
    public static final int VOCODER_NONE = 0; //No vocoder.
    public static final int VOCODER_VSELP = 1; // Vector Sum Excitation Linear Prediction
    public static final int VOCODER_OPUS = 2;
    public static final int VOCODER_EVRC = 4;
    public static final int VOCODER_AMR = 8; // Adaptive Multi-Rate

    /**
     * Talk-session states run 0 to 3 and are plain values, not flags.
     */
    public static final int VS_STATE_OPEN = 0; // VS Idle state.
    public static final int VS_STATE_TALKING = 1; // VS Tx state
    public static final int VS_STATE_LISTENING = 2; // VS Rx state
    public static final int VS_STATE_FULL_DUPLEX = 3; // VS Floor free state

    /**
     * Source-only marker for call-channel integer parameters; it is not kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CallChannel {
    }
}
