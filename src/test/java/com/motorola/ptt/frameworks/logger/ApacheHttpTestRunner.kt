package com.motorola.ptt.frameworks.logger

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Test helper: Robolectric with the app's Apache HttpClient 4.5 instead of the old org.apache.http
 * classes that android-all still carries (an app targeting API 28+ no longer sees those). They are
 * named one by one: a sandbox is reused for another test class unless its class list differs.
 */
class ApacheHttpTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Starts from the default configuration so every other sandbox setting stays, then adds the
     * exclusions on top; the result is asked for per test method.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).apply {
            // Classes that are not acquired come from the parent class loader, so these resolve to
            // the test classpath rather than android-all.
            listOf(
                "conn.ConnectTimeoutException", "conn.scheme.HostNameResolver",
                "conn.scheme.LayeredSocketFactory", "conn.scheme.SocketFactory",
                "conn.ssl.AbstractVerifier", "conn.ssl.AllowAllHostnameVerifier",
                "conn.ssl.BrowserCompatHostnameVerifier", "conn.ssl.SSLSocketFactory",
                "conn.ssl.StrictHostnameVerifier", "conn.ssl.X509HostnameVerifier",
                "params.CoreConnectionPNames", "params.HttpConnectionParams", "params.HttpParams"
            ).forEach { doNotAcquireClass("org.apache.http.$it") }
        }.build()
}
