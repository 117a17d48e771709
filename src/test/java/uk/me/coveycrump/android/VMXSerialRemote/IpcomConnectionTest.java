/*
 * Checks the app against a mixer in IPCOM mode. Each test sets the mixer's state, launches the
 * main screen and connects. It then reads the subtitle, toasts, grid rows, scene text or aux
 * spinner that result. The cases are a first connection with a passcode, a status the mixer pushes
 * unasked, a link the mixer drops, and a disconnect from the menu.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class IpcomConnectionTest extends AppTestBase {

    @Test
    public void connectsWithThePasscodeAndShowsTheMixer() throws Exception {
        mixer("IPCOM", "1234", null);
        // Input 5 at 0.0 dB must read 0.0dB 75% on its row, against -10.0dB 50% for each untouched
        // input.
        mixer.inputs[4].fader = "0.0";
        // MU on turns the row's last word from MUTE to MUTED, as the assertion on row position 3
        // (input 6) shows.
        mixer.inputs[5].switches.put("MU", true);
        // The trailing space pads the name to six characters; the spinner shows it trimmed, as
        // AUX2: Stage.
        mixer.auxNames[1] = "Stage ";
        launch();
        connect();
        assertEquals("connected to 127.0.0.1:" + Harness.prefs().getString("serverPortPref", ""),
                Harness.subtitle(activity));
        assertEquals("Connected to 127.0.0.1:" + Harness.prefs().getString("serverPortPref", ""), toast());
        List<String> rows = Harness.rows(activity);
        // Two columns, read down: I1 I5 / I2 I6 / ...
        assertEquals("I1: Mic1    [IN01] -10.0dB 50%MUTE", rows.get(0));
        assertEquals("I5: Mic5    [IN05] 0.0dB 75%MUTE", rows.get(1));
        assertEquals("I6: Mic6    [IN06] -10.0dB 50%MUTED", rows.get(3));
        // Scene number 1 is shown zero padded to three digits, under the scene name.
        assertEquals("Opening\nScene 001", Harness.text(activity.getWindow().getDecorView(), R.id.sceneTextView));
        assertEquals(Arrays.asList("MAIN", "AUX1: Mon1", "AUX2: Stage", "AUX3: Mon3", "AUX4: Mon4"),
                Harness.spinnerEntries(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.unconnectedTextView).getVisibility());
    }

    @Test
    public void aStatusTheMixerSendsUnaskedShowsAsAToast() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        // Lets the connection settle before the unasked status is pushed.
        Harness.run(300);
        mixer.report("ERS:1");
        Harness.waitFor("the status toast", 5000, () -> toast().equals("Mixer Battery is Low"));
        // The link still carries commands and replies
        Harness.row(activity, 0).findViewById(R.id.muteButton1).performClick();
        Harness.waitFor("the mute", 5000, () -> Harness.rows(activity).get(0).endsWith("MUTED"));
    }

    @Test
    public void aLostLinkClosesTheGridWithAToast() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        // Closing the mixer breaks the link from the mixer's side, so the app sees a lost link
        // rather than a disconnect it asked for.
        mixer.close();
        Harness.waitFor("the grid to close", 5000, () -> Harness.rows(activity).isEmpty());
        assertEquals("Device connection was lost", toast());
        assertEquals("not connected", Harness.subtitle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unconnectedTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.auxFaderSpinner).getVisibility());
    }

    @Test
    public void disconnectClosesTheGridWithoutAToast() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        String connectedToast = toast();
        menu(activity, R.id.request_disconnect);
        Harness.run(200);
        assertTrue(Harness.rows(activity).isEmpty());
        // The last toast is still the connect toast, so a disconnect from the menu shows no toast
        // of its own.
        assertEquals(connectedToast, toast());
        assertEquals("not connected", Harness.subtitle(activity));
        assertTrue(unconnectedText().startsWith("You are currently disconnected.  Connect"));
    }
}
