/*
 * Drives MainActivity from outside in Robolectric tests. The activity is launched from the
 * package's launcher intent, plugin messages are posted through the WebView's androidBridge
 * interface, and the last permission request is answered. call and answerDialog first record the
 * last evaluated JavaScript. answer then runs the loopers and accepts a reply only if that
 * JavaScript changed.
 */
package bd.com.traintracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/** Plays the host's part: the launcher, the page calling the plugin, the user answering a dialog. */
final class Host {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Incremented before use, so the first message has id 1 and each later message gets a new id.
     */
    private static int callbackId;

    private Host() {}

    static ActivityController<MainActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bd.com.traintracker");
        // setup() takes the activity through create, start, resume and visible, so the bridge and
        // its WebView exist once this returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The page calls TrainTracker.method(options); returns the data answered, null if none yet. */
    static JSObject call(MainActivity activity, String method, String options) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"TrainTracker\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        return answer(webView, before);
    }

    /** The user answers the last permission dialog, granting the given permissions alone. */
    static JSObject answerDialog(MainActivity activity, String... granted) throws JSONException {
        String before = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        // Builds one result per requested permission, in request order, granted only when it is
        // named in granted. For example, calling with no names denies every permission.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Delivers the answer through the activity-result path that Activity uses for
        // requestPermissions, so the permission callback runs as it would after a real dialog.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return answer(activity.getBridge().getWebView(), before);
    }

    /** Runs the plugin thread and the main thread, then takes the answer sent to the page. */
    private static JSObject answer(WebView webView, String before) throws JSONException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // A reply looks like window.Capacitor.fromNative({...}). The substring drops that prefix
        // and the closing parenthesis, and a missing data field gives an empty object. If the
        // JavaScript is unchanged or different, the plugin has not resolved yet, so the result is
        // null.
        return js == null || js.equals(before) || !js.startsWith(FROM_NATIVE) ? null
                : new JSObject(js.substring(FROM_NATIVE.length(), js.length() - 1)).getJSObject("data", new JSObject());
    }
}
