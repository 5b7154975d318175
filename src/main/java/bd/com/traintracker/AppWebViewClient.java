/*
 * Decides which followed links stay in the Capacitor WebView. A URL whose origin is in
 * MainActivity.EXTRA_ORIGINS is never overridden and loads in place; every other URL gets
 * BridgeWebViewClient's decision. Both overloads share this rule.
 */
package bd.com.traintracker;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * TrainTracker's link policy. Capacitor's client keeps links on the app's own
 * origin in the WebView and opens any other link outside the app; this one
 * also keeps the extra origins that MainActivity gives the bridge.
 */
public class AppWebViewClient extends BridgeWebViewClient {

    public AppWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The short-circuit means the parent never sees an extra origin, so it cannot open one
        // outside the app.
        return !isExtraOrigin(request.getUrl()) && super.shouldOverrideUrlLoading(view, request);
    }

    // Called instead of the method above by the WebView of Android 6.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !isExtraOrigin(Uri.parse(url)) && super.shouldOverrideUrlLoading(view, url);
    }

    private static boolean isExtraOrigin(Uri url) {
        return MainActivity.EXTRA_ORIGINS.contains(url.getScheme() + "://" + url.getAuthority());
    }
}
