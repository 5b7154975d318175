/*
 * Tests the TrainTracker plugin's prepareShare, setSharing and getSharing through Host, which
 * plays the page and the permission dialogs. prepareShare asks for location first, and asks for
 * notifications only once fine location is held. It then resolves with location as granted, coarse
 * or denied, notifications as granted or denied, and whether system location is on.
 */
package bd.com.traintracker;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.location.LocationManager;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainTrackerPluginTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Host.launch().get();
    }

    @Test
    public void prepareShareAsksLocationThenNotificationsAndReadsTheSystemSetting() throws Exception {
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(true);

        // null means no reply yet, because the call stays open while the dialog is shown.
        assertNull("waits for the location dialog", Host.call(activity, "prepareShare", "{}"));
        assertTrue(requested().contains(ACCESS_FINE_LOCATION));
        // Granting fine and coarse location still gives no reply, because a second dialog follows
        // that asks for POST_NOTIFICATIONS alone.
        assertNull("waits for the notifications dialog",
                Host.answerDialog(activity, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION));
        assertEquals(java.util.List.of(POST_NOTIFICATIONS), requested());

        JSObject ready = Host.answerDialog(activity, POST_NOTIFICATIONS);
        assertEquals("granted", ready.getString("location"));
        // The permission is granted, but NotificationManager has notifications off, so the reply
        // is denied.
        assertEquals("notifications off in the system", "denied", ready.getString("notifications"));
        assertTrue(ready.getBool("locationEnabled"));
    }

    @Test
    public void prepareShareWithFineGrantedAsksNothing() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);

        JSObject ready = Host.call(activity, "prepareShare", "{}");
        assertEquals("granted", ready.getString("location"));
        assertEquals("granted", ready.getString("notifications"));
        assertFalse(ready.getBool("locationEnabled"));
        // With both permissions already held, the reply comes at once and no dialog is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutFineLocationPrepareShareResolvesWithoutAskingNotifications() throws Exception {
        Host.call(activity, "prepareShare", "{}");
        assertEquals("denied", Host.answerDialog(activity).getString("location"));

        Host.call(activity, "prepareShare", "{}");
        // Granting coarse alone ends the flow without a notifications dialog, so the last request
        // is still the location one.
        JSObject coarse = Host.answerDialog(activity, ACCESS_COARSE_LOCATION);
        assertEquals("coarse", coarse.getString("location"));
        assertEquals("granted", coarse.getString("notifications"));
        assertFalse(requested().contains(POST_NOTIFICATIONS));
    }

    @Test
    public void sharingStartsWithAnIdAndStopsWithNullOrEmpty() throws Exception {
        Host.call(activity, "setSharing", "{\"watcherId\":\"w1\"}");
        assertEquals("w1", Host.call(activity, "getSharing", "{}").getString("watcherId"));

        // An empty id and an explicit null both clear sharing, leaving getSharing with no
        // watcherId key.
        Host.call(activity, "setSharing", "{\"watcherId\":\"\"}");
        assertFalse(Host.call(activity, "getSharing", "{}").has("watcherId"));

        Host.call(activity, "setSharing", "{\"watcherId\":\"w2\"}");
        Host.call(activity, "setSharing", "{\"watcherId\":null}");
        assertFalse(Host.call(activity, "getSharing", "{}").has("watcherId"));
    }

    private java.util.List<String> requested() {
        // Lists the permissions in the last request. Throws NullPointerException if no request was
        // made.
        return java.util.List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
