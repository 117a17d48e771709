/*
 * Tests the per-input settings screen reached by tapping a channel name in the grid. The screen
 * changes mute, fader and gain on the StandInMixer, is refused by either a local setting or the
 * server's permissions, and closes with RESULT_CONNECTION_CHANGE when the mixer goes away. Each
 * test connects MainActivity first and then builds the screen itself from the intent MainActivity
 * started.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import org.junit.Test;

public class InputAdjustmentTest extends AppTestBase {
    // Two columns read down: I1 I5 I2 I6 I3 ...
    private static final int GRID_POSITION_OF_I3 = 4;


    /**
     * Under Robolectric the tap only records a started intent, so its target is checked and the
     * screen is built from it with open.
     */
    private InputAdjustmentActivity openInput3() {
        Harness.row(activity, GRID_POSITION_OF_I3).findViewById(R.id.channelNameField1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InputAdjustmentActivity.class.getName(), intent.getComponent().getClassName());
        return open(InputAdjustmentActivity.class, intent);
    }

    @Test
    public void adjustsTheTappedInputOnTheMixer() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        InputAdjustmentActivity screen = openInput3();
        View root = screen.getWindow().getDecorView();
        assertEquals("I3: Mic3    [IN03]", Harness.text(root, R.id.inputName));
        // The gain text is awaited rather than read at once, since it arrives over the mixer
        // connection.
        Harness.waitFor("the input's gain", 5000, () -> Harness.text(root, R.id.gaindb).equals("30dB"));

        root.findViewById(R.id.muteButton).performClick();
        root.findViewById(R.id.fader0Button).performClick();
        ((CompoundButton) root.findViewById(R.id.lockSwitch)).setChecked(true);
        root.findViewById(R.id.gainUpButton).performClick();
        // One gain-up press takes the gain from 30dB to 36dB here, and the fader button sets MAIN
        // to 0.0dB.
        Harness.waitFor("the screen to show the new values", 5000, () ->
                ((ToggleButton) root.findViewById(R.id.muteButton)).isChecked()
                && Harness.text(root, R.id.faderdb).equals("MAIN\n0.0dB")
                && Harness.text(root, R.id.gaindb).equals("36dB"));
        // inputs is zero-based, so index 2 is input 3. The first input's fader still reading -10.0
        // shows that only the tapped input changed.
        assertTrue(mixer.inputs[2].switches.get("MU"));
        assertEquals("0.0", mixer.inputs[2].fader);
        assertEquals(36, mixer.inputs[2].gain);
        assertEquals("-10.0", mixer.inputs[0].fader);
    }

    @Test
    public void isRefusedWhenTheSettingBlocksIt() throws Exception {
        mixer("IPCOM", null, null);
        Harness.prefs("suppressInputAdjustmentActivity", true);
        assertRefused("Access to input settings not permitted by settings");
    }

    @Test
    public void isRefusedWhenTheServerPermissionsLackSettings() throws Exception {
        // The passcode and the permissions string go to the mixer; the test only expects the
        // server's refusal message.
        mixer("VMXProxy", "1234", "-M1---------------");
        assertRefused("Access to input settings not permitted by server");
    }

    private void assertRefused(String message) {
        launch();
        connect();
        Harness.row(activity, GRID_POSITION_OF_I3).findViewById(R.id.channelNameField1).performClick();
        assertEquals(message, toast());
        // A refusal must show the toast and start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closesWhenTheConnectionChanges() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        InputAdjustmentActivity screen = openInput3();
        // Closing the mixer ends the connection while the screen is open.
        mixer.close();
        Harness.waitFor("the screen to close", 5000, screen::isFinishing);
        assertEquals(InputAdjustmentActivity.RESULT_CONNECTION_CHANGE, shadowOf(screen).getResultCode());
        // The screen's result is passed back to MainActivity by hand, which must then show the
        // unconnected text and the not-connected subtitle.
        shadowOf(activity).receiveResult(new Intent(activity, InputAdjustmentActivity.class),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unconnectedTextView).getVisibility());
        assertTrue(unconnectedText().startsWith("You are currently disconnected.  Connect"));
        assertEquals("not connected", Harness.subtitle(activity));
    }
}
