package com.motorola.ptt.start;

import static org.junit.Assert.assertNotNull;

import org.robolectric.util.ReflectionHelpers;

/**
 * On a device Retrofit hands the answers of enqueued calls to the main thread (it knows Android by
 * the VM name "Dalvik"); under Robolectric the VM is a plain JVM and the callbacks would run on
 * OkHttp's threads, where the app's LiveData.setValue calls fail. This sets Retrofit's platform up
 * as on a device. Call it before the test's first Retrofit call (a test class has its own JVM).
 */
public final class MainThreadCallbacks {

    private MainThreadCallbacks() {
    }

    public static void install() throws ClassNotFoundException {
        // Kept so the real name can be restored.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class<?> platform;
        try {
            // initialize=true runs Platform's static setup while the VM name reads Dalvik; a class
            // already loaded would ignore the changed name.
            platform = Class.forName("retrofit2.Platform", true, MainThreadCallbacks.class.getClassLoader());
        } finally {
            // Restored even if loading fails, so the rest of the run sees the real VM name.
            System.setProperty("java.vm.name", vm);
        }
        // A null callbackExecutor means Retrofit chose a non-Android platform.
        assertNotNull("Retrofit was set up before install()",
                ReflectionHelpers.getStaticField(platform, "callbackExecutor"));
    }
}
