package bd.com.traintracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Plays the host's part that Robolectric lacks: the launcher, the page calling the plugin
 * through Capacitor's bridge, and the user answering a permission dialog.
 */
final class Host {

    private Host() {}

    /** Starts the app as the launcher does, from the launcher intent of the manifest. */
    static ActivityController<MainActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bd.com.traintracker");
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The page calls {@code TrainTracker.method(options)}; returns the bridge's answer to the page. */
    static JSObject call(MainActivity activity, String method, String options) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"TrainTracker\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        return answer(webView, before);
    }

    /** The user answers the last permission dialog, granting the given permissions alone. */
    static JSObject answerDialog(MainActivity activity, String... granted) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return answer(webView, before);
    }

    /** Runs the plugin thread, then the main thread; the data sent to the page, or null if none. */
    private static JSObject answer(WebView webView, String before) throws JSONException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || js.equals(before) || !js.startsWith("window.Capacitor.fromNative(")) {
            return null;
        }
        JSObject result = new JSObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
        return result.getJSObject("data", new JSObject());
    }
}
