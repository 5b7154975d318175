/*
 * Gives WebView fixed answers: the WebView package and a progress of 100 are constants. The
 * service-worker controller returns null settings and ignores the client it is given. The real
 * WebView reports its installed package, live progress and usable settings.
 */
package webview;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's Chromium WebView, which Robolectric lacks: the parts of it that
 * Capacitor and androidx.webkit reach beyond Robolectric's own ShadowWebView. Nothing renders;
 * a page counts as fully loaded as soon as it is loaded.
 */
@Implements(WebView.class)
public class ChromiumWebView extends ShadowWebView {

    /** The installed WebView package, which Capacitor checks against its minimum version. */
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.6723.58";
        return info;
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }

    /** The WebView's service-worker controller: it takes the client that Capacitor gives it. */
    @Implements(ServiceWorkerController.class)
    public static class Controller {

        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                // No page runs service workers here, so nothing calls the client.
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }

    /** The WebView's side of androidx.webkit's settings: it keeps each WebView's setting. */
    @Implements(WebSettingsCompat.class)
    public static class Settings {

        private static final Map<WebSettings, Boolean> DARKENING_ALLOWED = new WeakHashMap<>();

        @Implementation
        protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
            DARKENING_ALLOWED.put(settings, allow);
        }

        @Implementation
        protected static boolean isAlgorithmicDarkeningAllowed(WebSettings settings) {
            return DARKENING_ALLOWED.getOrDefault(settings, false);
        }
    }
}
