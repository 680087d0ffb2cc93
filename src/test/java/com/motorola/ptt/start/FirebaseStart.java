package com.motorola.ptt.start;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * On a device FirebaseApp is started at process start from the project's google-services options.
 * There is no Firebase project here, so the tests start it with placeholder options; nothing
 * reaches a Firebase server.
 */
final class FirebaseStart {

    private FirebaseStart() {
    }

    static void start(Context context) {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:0:android:0").setApiKey("none").setProjectId("none").build());
    }
}
