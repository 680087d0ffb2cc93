/*
 * Result callback for a permission request; on denial the flag lets callers decide whether to show
 * an error.
 */
package com.motorola.ptt.callmanager;

public interface PermissionRequestHandler {
    void onPermissionGranted();

    void onPermissionDenied(boolean neverAsk);
}
