package com.motorola.ptt.start;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for Crashlytics, which needs a Firebase project (options, API key) that does not
 * exist here: getInstance gives an instance that records nothing.
 */
@Implements(FirebaseCrashlytics.class)
public class ShadowFirebaseCrashlytics {

    /**
     * One instance per JVM, handed out to every caller.
     */
    private static FirebaseCrashlytics sInstance;

    @Implementation
    protected static FirebaseCrashlytics getInstance() {
        // Built lazily on the first call.
        if (sInstance == null) {
            // Built with a null CrashlyticsCore; setUserId, log and recordException below do
            // nothing, so those calls never use that null.
            sInstance = ReflectionHelpers.callConstructor(FirebaseCrashlytics.class,
                    ClassParameter.from(CrashlyticsCore.class, null));
        }
        return sInstance;
    }

    @Implementation
    protected void setUserId(String identifier) {
    }

    @Implementation
    protected void log(String message) {
    }

    @Implementation
    protected void recordException(Throwable throwable) {
    }
}
