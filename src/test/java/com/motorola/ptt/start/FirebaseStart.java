package com.motorola.ptt.start;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * On a device FirebaseInitProvider starts FirebaseApp at process start from the google-services
 * values; Robolectric creates that provider only on first use. The tests start it the same way
 * (options from res/values/google_services.xml: placeholders of no real project), dropping first
 * the one a previous test left in this sandbox.
 */
final class FirebaseStart {

    private FirebaseStart() {
    }

    static void start(Context context) {
        // Clearing first means the app is built with this test's context and not kept from an
        // earlier test's sandbox.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
    }
}
