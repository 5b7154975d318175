/*
 * Prints the launch sequence instead of asserting it. It shows whether the splash holds the first
 * draw right after launch and again after the first page is reported finished, and whether the
 * TrainTracker plugin is registered.
 */
package bd.com.traintracker;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewTreeObserver;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, with Robolectric as the device: {@code mvn test -Dtest=Start}.
 * It plays the host's part alone: the launcher, and the WebView's report that the first page
 * has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Host.launch().get();
        WebView webView = activity.getBridge().getWebView();
        // dispatchOnPreDraw answers whether the splash still holds the first draw back.
        ViewTreeObserver splash = activity.findViewById(android.R.id.content).getViewTreeObserver();
        System.out.println("Launched; splash holds: " + splash.dispatchOnPreDraw());

        // The page-finished report is made by hand here, because this is the event that lifts the
        // splash.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        System.out.println("Loaded " + webView.getUrl() + "; splash holds: " + splash.dispatchOnPreDraw()
                + "; plugin TrainTracker registered: " + (activity.getBridge().getPlugin("TrainTracker") != null));
    }
}
