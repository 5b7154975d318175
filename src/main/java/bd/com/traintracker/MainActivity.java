package bd.com.traintracker;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ExtraOrigins;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * TrainTracker's Android shell.
 *
 * <p>The UI is a web app rendered in a Capacitor {@code WebView}; this class
 * only provides the native container around it:
 *
 * <ul>
 *   <li>Back button: the page first, then web history, then park to the
 *       background while sharing, otherwise finish.</li>
 *   <li>Link handling through {@link AppWebViewClient}.</li>
 *   <li>WebView defaults: force dark off, renderer priority set.</li>
 * </ul>
 */
public class MainActivity extends BridgeActivity {

    /**
     * Asked of the page on a back press: dispatch a cancelable
     * {@code traintracker:back} event and report whether the page prevented it,
     * i.e. whether the web app consumed the press.
     */
    static final String PAGE_BACK_JS =
            "(function(){try{var e=new CustomEvent('traintracker:back',{cancelable:true});"
            + "window.dispatchEvent(e);return e.defaultPrevented===true;}"
            + "catch(x){return false;}})()";

    /**
     * How long the page gets to answer a back press before the press is
     * assumed unhandled, so a page that never answers cannot stall back.
     */
    private static final long PAGE_BACK_WAIT_MS = 2000L;

    /** Hard ceiling on the native splash, in case the first page never reports. */
    private static final long SPLASH_MAX_MS = 4000L;

    /** Origins that also get Capacitor's native↔JS bridge script injected. */
    static final Set<String> EXTRA_ORIGINS =
            new HashSet<>(Arrays.asList("https://railwatch.example", "https://www.railwatch.example"));

    /**
     * Both timers below post here, so they and the evaluateJavascript callback all run on the main
     * thread; that is why the back-press flag needs no lock.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the splash condition reads it while the timer, the page listener and the
     * null-bridge path write it.
     */
    private volatile boolean keepSplash = true;

    /**
     * True from the moment the error page loads until the next page load
     * completes; that load then clears the history again.
     */
    private boolean recovering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hold the splash over the WebView's first paint. keepSplash starts
        // true and flips in onPageLoaded; SPLASH_MAX_MS below guarantees the
        // condition always resolves even if the cold load never reports.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> keepSplash);
        // Register the native bridge plugin before the Bridge is created.
        registerPlugin(TrainTrackerPlugin.class);
        super.onCreate(savedInstanceState);
        // Posted before the null-bridge return so the ceiling holds on every path; onDestroy
        // removes it if it has not fired yet.
        main.postDelayed(() -> keepSplash = false, SPLASH_MAX_MS);

        if (bridge == null) {
            keepSplash = false;   // don't leave the splash covering an empty window
            return;
        }

        WebView webView = bridge.getWebView();
        WebSettings settings = webView.getSettings();

        // Disable WebView Force Dark where supported so web CSS stays authoritative.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.setForceDarkAllowed(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With false, the renderer keeps its important priority even while the app is not
            // visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // Own the link policy explicitly and register the extra origins for
        // JS bridge injection.
        bridge.setWebViewClient(new AppWebViewClient(bridge));
        // The result is ignored: on false the bridge still works, but only on the app's own
        // origin.
        ExtraOrigins.inject(bridge, EXTRA_ORIGINS);

        // Lift the splash at the first loaded page, which may be the error page.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                keepSplash = false;
                // Arm recovery when the error page loads and drop the history
                // leading up to it.
                String loaded = view.getUrl();
                String errorUrl = bridge.getErrorUrl();  // null when no errorPath is configured
                // A prefix match, so the error URL with a query or fragment still counts as the
                // error page.
                if (loaded != null && errorUrl != null && loaded.startsWith(errorUrl)) {
                    recovering = true;
                    // Arms recovery and returns, so this same load cannot also run the clear
                    // below.
                    view.clearHistory();
                    return;
                }
                // The first non-error load after the error page clears history again.
                if (recovering) {
                    recovering = false;
                    // Clears again so back from the recovered page cannot return to the error
                    // page.
                    view.clearHistory();
                }
            }
        });

        // Enabled from the start, so every back press is routed through the page first.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        askPageThenGoBack();
                    }
                }
        );
    }

    /**
     * The web app gets first claim on the press (via {@link #PAGE_BACK_JS},
     * bounded by {@link #PAGE_BACK_WAIT_MS}). If it does not consume the press,
     * or does not answer in time, the native back handling runs.
     */
    private void askPageThenGoBack() {
        WebView webView = (bridge == null) ? null : bridge.getWebView();
        if (webView == null) {
            goBack();
            return;
        }
        // Exactly-once settle: either the page answers or the bound fires.
        final boolean[] settled = { false };
        final Runnable bound = () -> {
            if (settled[0]) {
                return;
            }
            settled[0] = true;
            goBack();
        };
        // Posted before the script runs so the answer callback always has a bound to remove.
        main.postDelayed(bound, PAGE_BACK_WAIT_MS);
        webView.evaluateJavascript(PAGE_BACK_JS, result -> {
            // A bound that already fired settled this press: its goBack ran,
            // and this late answer must not navigate again.
            if (settled[0]) {
                return;
            }
            settled[0] = true;
            main.removeCallbacks(bound);
            // The result is the script value as JSON, so only a literal true consumes the press;
            // "null" from a failed script falls through to native back.
            if ("true".equals(result)) {
                return;                 // the web app consumed the press
            }
            goBack();
        });
    }

    /**
     * Native back: step back in web history; at a history root, a live share
     * parks to the background; otherwise finish.
     */
    private void goBack() {
        WebView webView = (bridge == null) ? null : bridge.getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        if (isSharing()) {
            // With true, the task moves back even though this activity may not be its root.
            moveTaskToBack(true);   // keep the share alive in the background
            return;
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // The null token drops every pending runnable, including an unfired back bound that would
        // otherwise call goBack after destroy.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Live-share check for back handling, answered by the plugin's state. */
    private boolean isSharing() {
        // The name must match @CapacitorPlugin on TrainTrackerPlugin, or this always reads as not
        // sharing.
        PluginHandle handle = (bridge == null) ? null : bridge.getPlugin("TrainTracker");
        return handle != null
                && handle.getInstance() instanceof TrainTrackerPlugin
                && ((TrainTrackerPlugin) handle.getInstance()).isSharing();
    }
}
