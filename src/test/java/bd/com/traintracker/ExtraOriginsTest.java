/*
 * Checks that ExtraOrigins.inject returns false for a null bridge, for an empty origin set and on
 * a WebView without document-start scripts. It also checks that the plugin still answers a call
 * afterwards.
 */
package bd.com.traintracker;

import static org.junit.Assert.*;

import com.getcapacitor.Bridge;
import com.getcapacitor.ExtraOrigins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExtraOriginsTest {

    @Test
    public void injectIsFalseWithoutBridgeOriginsOrDocumentStartScriptsAndTheBridgeStillWorks() throws Exception {
        MainActivity activity = Host.launch().get();
        Bridge bridge = activity.getBridge();

        assertFalse(ExtraOrigins.inject(null, MainActivity.EXTRA_ORIGINS));
        assertFalse(ExtraOrigins.inject(bridge, Collections.emptySet()));
        // Robolectric's WebView, like an old one, runs no document-start scripts.
        assertFalse(ExtraOrigins.inject(bridge, MainActivity.EXTRA_ORIGINS));
        // A non-null reply shows that plugin calls still pass through the bridge after the refused
        // injections.
        assertNotNull(Host.call(activity, "getSharing", "{}"));
    }
}
