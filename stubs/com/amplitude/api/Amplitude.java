/*
 * Stand-in for the Amplitude Android SDK's entry point (com.amplitude.api.Amplitude), which no
 * registry reachable here serves. Hands out the one client instance that AmplitudeWrapper uses.
 */
package com.amplitude.api;

public final class Amplitude {
    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    private Amplitude() {
    }

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
