/*
 * Stands in for the device's https URL handler. On Android, URL.openConnection gives the
 * platform's own OkHttp-based HttpsURLConnection (com.android.okhttp, shipped in android-all); on
 * a plain JVM it gives the JDK's, which drops the body of a 401 answer to a streamed POST (so
 * VpsApi would read INVALID_LOGIN or UNAUTHENTICATED as UNEXPECTED_RESPONSE). install() makes the
 * platform's handler the JVM's https handler, with the platform's default hostname verifier.
 * Installed by the tests and the launcher.
 */
package com.velsania.stubs;

import com.android.okhttp.HttpsHandler;
import com.android.okhttp.internal.tls.OkHostnameVerifier;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;

public final class DeviceUrlHandlers {
    private DeviceUrlHandlers() {}

    /** Once per JVM: URL accepts one handler factory, so a system property marks it as done. */
    public static synchronized void install() {
        if (Boolean.getBoolean("stubs.deviceUrlHandlers")) return;
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsHandler() : null);
        System.setProperty("stubs.deviceUrlHandlers", "true");
    }
}
