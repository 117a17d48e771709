/*
 * Checks what the app does when it starts. It builds the unconnected message from the settings and
 * shows two help overlays on the first run. With auto connect on, it connects by itself. A touch
 * dismisses each overlay, and the firstrun setting they clear keeps them from coming back on a
 * later start.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void unconnectedMessageFollowsTheSettings() {
        launch();
        assertTrue(unconnectedText().startsWith("You are currently disconnected.  Set your configuration"));
        // Pausing and then resuming makes the screen rebuild its message from the settings written
        // in between.
        controller.pause();
        Harness.prefs("vmixerConnectionModePref", "IPCOM", "vmixerModelPref", MODEL,
                "serverAddressPref", "127.0.0.1", "serverPortPref", "10001",
                "serverUsesPasscodePref", true, "suppressInputAdjustmentActivity", true);
        controller.resume();
        String message = unconnectedText();
        assertTrue(message, message.contains("having an 8-input console with 8 inputs and 4 outputs"));
        assertTrue(message, message.contains("via IPCOM at 127.0.0.1:10001 with a passcode"));
        assertTrue(message, message.contains("block access to the input adjustment view"));
        assertEquals(View.GONE, activity.findViewById(R.id.auxFaderSpinner).getVisibility());
    }

    @Test
    public void firstRunShowsTheTwoHelpOverlaysAndATouchDismissesEach() {
        launch();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(2, shown.size());
        // The description overlay is shown first and the splash after it, and the splash is
        // dismissed first.
        Dialog description = shown.get(0), splash = shown.get(1);
        assertNotNull(splash.findViewById(R.id.overlayLayout));
        assertNotNull(description.findViewById(R.id.overlayLayout2));
        touch(splash);
        assertFalse(splash.isShowing());
        assertTrue(description.isShowing());
        touch(description);
        assertFalse(description.isShowing());
        assertFalse(Harness.prefs().getBoolean("firstrun", true));

        // Not again on the next start
        controller.pause().stop().destroy();
        launch();
        // Shown dialogs are counted from the start of the test, so a count still at two means the
        // second launch showed none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void autoConnectConnectsOnStart() throws Exception {
        mixer("IPCOM", null, null);
        Harness.prefs("autoConnectPref", true);
        launch();
        awaitGrid();
    }

    private static void touch(Dialog dialog) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at 10,10 is enough to dismiss an overlay.
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
