package com.getcapacitor;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Registers extra origins for Capacitor's native↔JS message bridge.
 *
 * <p>Reuses Capacitor's internal {@code JSInjector} via reflection so the
 * script injected at document start on the extra origins is the one
 * Capacitor generates for the main page. The script is only added for the
 * supplied allow-list of origins.
 */
public final class ExtraOrigins {

    private ExtraOrigins() {}

    /**
     * Make Capacitor's native↔JS bridge injectable on the given extra origins.
     *
     * @param bridge the {@link Bridge} instance returned by {@link BridgeActivity#getBridge()}
     * @param extraOrigins allow-list of origins (e.g. {@code https://api.example.com}); use
     *     full scheme+host with no trailing slash.
     * @return {@code true} if the script was registered, {@code false} otherwise (null bridge,
     *     empty set, unsupported WebView or reflection failure).
     */
    public static boolean inject(Bridge bridge, Set<String> extraOrigins) {
        // Null bridge or empty set returns before the WebView is touched.
        if (bridge == null || extraOrigins.isEmpty()) {
            return false;
        }
        // Checked first because addDocumentStartJavaScript needs this feature.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // WebView without document-start scripts: extra-origin bridge injection unavailable.
            return false;
        }
        try {
            // Looked up by name because it is not public; a renamed or removed method lands in the
            // catch and returns false.
            Method getJSInjector = Bridge.class.getDeclaredMethod("getJSInjector");
            getJSInjector.setAccessible(true);
            JSInjector injector = (JSInjector) getJSInjector.invoke(bridge);
            if (injector == null) {
                return false;
            }
            // Runs Capacitor's own bridge script at document start, only in frames whose origin
            // matches an entry; entries must be scheme and host, without a path or trailing slash.
            WebViewCompat.addDocumentStartJavaScript(
                bridge.getWebView(),
                injector.getScriptString(),
                extraOrigins
            );
            return true;
        } catch (Exception e) {
            // Reflection failure: the bridge stays limited to its own origin.
            Logger.warn("ExtraOrigins: bridge not added for " + extraOrigins + ": " + e);
            return false;
        }
    }
}
