package bd.com.traintracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheStartPageAndHoldsTheSplashUntilItLoads() {
        MainActivity activity = Host.launch().get();
        WebView webView = activity.getBridge().getWebView();
        ViewTreeObserver splash = activity.findViewById(android.R.id.content).getViewTreeObserver();

        assertEquals("https://localhost", webView.getUrl());
        assertNotNull(activity.getBridge().getPlugin("TrainTracker"));
        assertFalse(WebSettingsCompat.isAlgorithmicDarkeningAllowed(webView.getSettings()));
        assertFalse(webView.isForceDarkAllowed());
        // dispatchOnPreDraw answers whether the draw is held back.
        assertTrue("held before the first load", splash.dispatchOnPreDraw());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertFalse("lifted by the first load", splash.dispatchOnPreDraw());
    }

    @Test
    public void splashLiftsAfterFourSecondsWithoutAPageLoad() {
        MainActivity activity = Host.launch().get();
        ViewTreeObserver splash = activity.findViewById(android.R.id.content).getViewTreeObserver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(splash.dispatchOnPreDraw());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(splash.dispatchOnPreDraw());
    }

    @Test
    public void extraOriginsStayInTheWebViewAndOtherLinksOpenOutside() {
        MainActivity activity = Host.launch().get();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://railwatch.example/trains/7")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/map")));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/timetable")));
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.org/timetable", next.getDataString());
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
    }
}
