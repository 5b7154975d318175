/*
 * Tests MainActivity through its bridge WebView: the start page and the splash hold, which links
 * stay in the WebView, history clearing after an error page, and the back press. A back press
 * first evaluates PAGE_BACK_JS and waits for the page. An answer of true consumes the press. false
 * or null falls to WebView history, then to moving the task back while a watcher is set, and
 * otherwise finishes the activity. With no answer, the native step runs after two seconds.
 */
package bd.com.traintracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void launch() {
        app = Host.launch();
        activity = app.get();
        webView = activity.getBridge().getWebView();
        page = shadowOf(webView);
    }

    @Test
    public void launchLoadsTheStartPageAndHoldsTheSplashUntilItLoads() {
        // dispatchOnPreDraw answers whether the splash holds the draw back.
        ViewTreeObserver splash = activity.findViewById(android.R.id.content).getViewTreeObserver();
        assertEquals("https://localhost", webView.getUrl());
        assertNotNull(activity.getBridge().getPlugin("TrainTracker"));
        assertFalse(WebSettingsCompat.isAlgorithmicDarkeningAllowed(webView.getSettings()));
        assertFalse(webView.isForceDarkAllowed());
        // true before any page has finished means the splash still blocks drawing.
        assertTrue(splash.dispatchOnPreDraw());

        page.getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertFalse(splash.dispatchOnPreDraw());
    }

    @Test
    public void splashLiftsByFourSecondsWithoutAPageLoad() {
        ViewTreeObserver splash = activity.findViewById(android.R.id.content).getViewTreeObserver();
        // At 3500 ms the splash still holds. 500 ms more reaches 4000 ms, and it lifts without
        // onPageFinished.
        idle(3500);
        assertTrue(splash.dispatchOnPreDraw());
        idle(500);
        assertFalse(splash.dispatchOnPreDraw());
    }

    @Test
    public void extraOriginsStayInTheWebViewAndOtherLinksOpenOutside() {
        // false means the WebView loads these itself. The null from getNextStartedActivity
        // confirms that nothing was opened outside the app.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, link("https://railwatch.example/t/7")));
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, link("https://localhost/map")));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // true means the client handled the link itself by starting an ACTION_VIEW intent for the
        // same URL.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link("https://example.org/t")));
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://example.org/t", next.getDataString());
    }

    @Test
    public void errorPageLoadClearsHistoryAndTheNextLoadClearsItOnceMore() {
        page.performSuccessfulPageLoadClientCallbacks();
        // Each load first adds two history entries, so a false canGoBack shows the load cleared
        // them. The error page clears history, the next load clears it again, and the third load
        // keeps it.
        loadAfterHistory(activity.getBridge().getErrorUrl() + "?code=500");
        assertFalse(webView.canGoBack());
        loadAfterHistory("https://localhost/");
        assertFalse(webView.canGoBack());
        loadAfterHistory("https://localhost/map");
        assertTrue("recovery is over", webView.canGoBack());
    }

    @Test
    public void backAsksThePageFirstAndTrueConsumesThePress() {
        back("true");
        assertEquals(MainActivity.PAGE_BACK_JS, page.getLastEvaluatedJavascript());
        idle(2000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unconsumedBackGoesBackInHistoryThenParksWhileSharingElseFinishes() throws Exception {
        history(2);
        back("false");
        assertEquals(1, page.getGoBackInvocations());

        Host.call(activity, "setSharing", "{\"watcherId\":\"w1\"}");
        // After one goBack, history is at its first entry. With a watcherId set, the press
        // therefore moves the task back instead of finishing, and the answer null is handled like
        // false.
        back("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        // An empty options object clears the watcher, so the next unconsumed press finishes the
        // activity.
        Host.call(activity, "setSharing", "{}");
        back("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unansweredBackRunsNativeBackAfterTwoSecondsAndALateAnswerDoesNothing() {
        history(3);
        back(null);
        // The page never answers. At 1999 ms nothing has happened, and at 2000 ms the native back
        // runs once.
        idle(1999);
        assertEquals(0, page.getGoBackInvocations());
        idle(1);
        assertEquals(1, page.getGoBackInvocations());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void destroyDropsAPendingBackBound() {
        history(2);
        back(null);
        // Destroying the activity must cancel the pending two-second timer, so no goBack follows.
        app.pause().stop().destroy();
        idle(2000);
        assertEquals(0, page.getGoBackInvocations());
    }

    /** The user presses back and the page answers, unless the answer is null. */
    private void back(String answer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        if (answer != null) {
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
    }

    private void history(int pages) {
        for (int i = 0; i < pages; i++) {
            page.pushEntryToHistory("https://localhost/" + i);
        }
    }

    private void loadAfterHistory(String url) {
        history(2);
        webView.loadUrl(url);
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A link the user follows; Capacitor's link policy reads its URL alone. */
    private static WebResourceRequest link(String url) {
        // Every method of the proxy returns the parsed Uri. This fits getUrl, so getUrl is the
        // only method that may be called on the proxy.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
