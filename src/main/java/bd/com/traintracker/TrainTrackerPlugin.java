package bd.com.traintracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Native capability plugin for the TrainTracker shell. Exposes runtime
 * permission grants and live-share lifecycle state to the page.
 */
@CapacitorPlugin(
        name = "TrainTracker",
        permissions = {
                @Permission(
                        alias = "location",
                        strings = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
                ),
                @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
        }
)
public class TrainTrackerPlugin extends Plugin {

    /**
     * The active live-share watcher id, or null when not sharing. Pushed by the
     * page via {@link #setSharing}; also the source behind {@link #isSharing()}
     * for back handling.
     */
    private volatile String sharingWatcher = null;

    /** Whether a live share is active (back: background rather than finish). */
    public boolean isSharing() {
        // Volatile because plugin calls write it on the plugin thread while back handling reads it
        // on the main thread.
        return sharingWatcher != null;
    }

    /**
     * Ask for the permissions a live share needs before any watcher starts.
     *
     * Resolves (never rejects) with:
     * <pre>
     *   { location: "granted" | "coarse" | "denied",   // fine GPS, coarse, or none
     *     notifications: "granted" | "denied",
     *     locationEnabled: boolean }                   // device location toggle on?
     * </pre>
     *
     * Location is requested first; notifications are only asked for once fine
     * location is granted.
     */
    @PluginMethod
    public void prepareShare(PluginCall call) {
        // Fine location already granted skips the location dialog entirely.
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            askNotifications(call);
        } else {
            // Location first, then notifications in the callback.
            requestPermissionForAlias("location", call, "locationAnswered");
        }
    }

    // Capacitor finds this callback by the name passed to requestPermissionForAlias, so a rename
    // must change both.
    @PermissionCallback
    private void locationAnswered(PluginCall call) {
        // Coarse-only counts as not ready: the call resolves here, and notifications are reported
        // but never requested.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            JSObject data = new JSObject();
            data.put(
                    "location",
                    granted(Manifest.permission.ACCESS_COARSE_LOCATION) ? "coarse" : "denied"
            );
            data.put("notifications", notificationsOn() ? "granted" : "denied");
            data.put("locationEnabled", locationEnabled());
            call.resolve(data);
            return;
        }
        askNotifications(call);
    }

    private void askNotifications(PluginCall call) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; below that nothing is
        // requested and ready reports the current setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissionForAlias("notifications", call, "notificationsAnswered");
        } else {
            ready(call);
        }
    }

    // Resolves whether the user granted or denied; ready re-reads the actual state.
    @PermissionCallback
    private void notificationsAnswered(PluginCall call) {
        ready(call);
    }

    private void ready(PluginCall call) {
        JSObject data = new JSObject();
        // Reaching here proves fine is granted.
        data.put("location", "granted");
        // Read from the system setting rather than the dialog result, so notifications switched
        // off in app settings also report denied.
        data.put("notifications", !notificationsOn() ? "denied" : "granted");
        data.put("locationEnabled", locationEnabled());
        call.resolve(data);
    }

    /**
     * Page → plugin lifecycle signal. The page pushes the current watcher id
     * when a live share starts and {@code null} (or empty) when it stops, so
     * the native layer can answer {@link #getSharing} and {@link #isSharing()}.
     */
    @PluginMethod
    public void setSharing(PluginCall call) {
        String watcherId = call.getString("watcherId", null);
        // An empty id stops sharing just like null or a missing key, so isSharing never sees an
        // empty string.
        sharingWatcher = (watcherId == null || watcherId.isEmpty()) ? null : watcherId;
        call.resolve();
    }

    /**
     * Returns the active live-share watcher id, if any. Resolves with no
     * {@code watcherId} when not sharing.
     */
    @PluginMethod
    public void getSharing(PluginCall call) {
        JSObject data = new JSObject();
        // A local copy so the null check and the put see the same value.
        String watcherId = sharingWatcher;
        if (watcherId != null) {
            data.put("watcherId", watcherId);
        }
        call.resolve(data);
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether notifications are enabled for the app. */
    private boolean notificationsOn() {
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    /** Device location toggle only; app permission is checked separately. */
    private boolean locationEnabled() {
        LocationManager lm =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager is reported as location off.
        return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    }
}
