/*
 * Drives the main screen's input grid against a connected mixer, in IPCOM or VMXProxy mode. Each
 * test checks that a grid action changes the mixer's state and that the row text follows the
 * mixer's reply. Small helpers find a button in a grid row, wait up to five seconds for a row's
 * text, and pick an entry in the aux fader spinner. The tests cover mutes, the fader lock, the
 * fader source, the channel selector, column order, refresh, auto update, the command box, help,
 * and connecting from the home and refresh items.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    private View rowButton(int position, int id) {
        return Harness.row(activity, position).findViewById(id);
    }

    /**
     * Tests the row count as well as the text, since the grid can be empty or short while a
     * connection is still filling it.
     */
    private void awaitRow(int position, String text) {
        Harness.waitFor("row " + position + " to read " + text, 5000,
                () -> Harness.rows(activity).size() > position && Harness.rows(activity).get(position).equals(text));
    }

    /**
     * Position 0 is MAIN and positions 1 onwards are AUX1 onwards, as the spinner entries list
     * them; the 100 ms run lets the selection be handled before the next step.
     */
    private void chooseFaderSource(int position) {
        ((Spinner) activity.findViewById(R.id.auxFaderSpinner)).setSelection(position);
        Harness.run(100);
    }

    @Test
    public void muteFromTheGridReachesTheMixer() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        rowButton(0, R.id.muteButton1).performClick();
        awaitRow(0, "I1: Mic1    [IN01] -10.0dB 50%MUTED");
        assertTrue(mixer.inputs[0].switches.get("MU"));
        // Only input 1 changed: the mute went to that row's channel and to no other.
        assertEquals(false, mixer.inputs[1].switches.get("MU"));
    }

    @Test
    public void fadersStepOnlyOnceALongPressUnlocksThem() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        rowButton(0, R.id.upFaderButton).performClick();
        // With the lock on, a short click only toasts; 200 ms later the mixer's fader is still at
        // its default of -10.0.
        assertEquals("Fader Adjustment Locked - press and hold to unlock", toast());
        Harness.run(200);
        assertEquals("-10.0", mixer.inputs[0].fader);

        // The long press unlocks; each click then moves one step, -10.0 to -8.0 dB, which the row
        // shows as 55%.
        rowButton(0, R.id.upFaderButton).performLongClick();
        rowButton(0, R.id.upFaderButton).performClick();
        awaitRow(0, "I1: Mic1    [IN01] -8.0dB 55%MUTE");
        assertEquals("-8.0", mixer.inputs[0].fader);
        rowButton(0, R.id.downFaderButton).performClick();
        awaitRow(0, "I1: Mic1    [IN01] -10.0dB 50%MUTE");

        // On an aux source the buttons step that send
        chooseFaderSource(1);
        // Aux 1 of every input starts at INF, shown as OFF 0%; one step up lands on -60.0 dB (5%)
        // while the main fader stays at -10.0.
        awaitRow(0, "I1: Mic1    [IN01] OFF 0%MUTE");
        rowButton(0, R.id.upFaderButton).performClick();
        awaitRow(0, "I1: Mic1    [IN01] -60.0dB 5%MUTE");
        assertEquals("-60.0", mixer.inputs[0].aux[0]);
        assertEquals("-10.0", mixer.inputs[0].fader);
    }

    @Test
    public void theFaderSourceIsRememberedUnlessStartWithMainIsSet() throws Exception {
        mixer("IPCOM", null, null);
        // Aux 2 of input 1 at 0.0 dB makes spinner position 2 show that row at 75%, which tells it
        // apart from MAIN at 50%.
        mixer.inputs[0].aux[1] = "0.0";
        Harness.prefs("startWithMainPref", false);
        launch();
        connect();
        chooseFaderSource(2);
        awaitRow(0, "I1: Mic1    [IN01] 0.0dB 75%MUTE");
        // The choice is stored as SelectedAux, and the next connect picks it back up.
        assertEquals(2, Harness.prefs().getInt("SelectedAux", 0));

        menu(activity, R.id.request_disconnect);
        connect();
        awaitRow(0, "I1: Mic1    [IN01] 0.0dB 75%MUTE");
        assertEquals(2, ((Spinner) activity.findViewById(R.id.auxFaderSpinner)).getSelectedItemPosition());

        // With startWithMainPref on, the next connect starts at MAIN (position 0) and the row
        // shows the main fader again.
        Harness.prefs("startWithMainPref", true);
        menu(activity, R.id.request_disconnect);
        connect();
        awaitRow(0, "I1: Mic1    [IN01] -10.0dB 50%MUTE");
        assertEquals(0, ((Spinner) activity.findViewById(R.id.auxFaderSpinner)).getSelectedItemPosition());
    }

    @Test
    public void theChannelSelectorHidesChannelsUntilShowAll() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        menu(activity, R.id.show_selector);
        View box = rowButton(0, R.id.selectCheckbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Unticking input 1 hides it once the selector closes, leaving seven rows;
        // channelVisibility keeps one character per input, '.' for hidden and '1' for shown.
        box.performClick();
        menu(activity, R.id.show_selector);
        assertEquals(7, Harness.rows(activity).size());
        assertEquals(".1111111", Harness.prefs().getString("channelVisibility", ""));

        menu(activity, R.id.request_disconnect);
        // Reconnects and waits for seven rows, since the hidden channel stays hidden across
        // connections.
        connect7();
        assertEquals("Not all input channels are selected", toast());
        // Show all toggles: the first press shows all eight rows, the second hides input 1 again.
        menu(activity, R.id.show_all_channels);
        assertEquals(8, Harness.rows(activity).size());
        menu(activity, R.id.show_all_channels);
        assertEquals(7, Harness.rows(activity).size());

        // A long press sets every channel as that box is
        menu(activity, R.id.show_selector);
        // Row position 1 holds input 5, which is ticked, so the long press ticks all eight inputs
        // and channelVisibility becomes all ones.
        rowButton(1, R.id.selectCheckbox).performLongClick();
        menu(activity, R.id.show_selector);
        assertEquals(8, Harness.rows(activity).size());
        assertEquals("11111111", Harness.prefs().getString("channelVisibility", ""));
    }

    @Test
    public void aGridOfMoreColumnsReadsDownEachColumn() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        // Eight inputs in five columns: the first three columns hold two, the last two hold one
        VMixerInputAdapter adapter = new VMixerInputAdapter(activity, R.layout.vmi_basic_view,
                SharedResources.getInstance().mVMSM.inputChannels, 5);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Appends only the first three characters of each name field, such as I1:.
            order.append(Harness.text(adapter.getView(i, null, null), R.id.channelNameField1), 0, 3);
        }
        assertEquals("I1:I3:I5:I7:I8:I2:I4:I6:", order.toString());
    }

    private void connect7() {
        menu(activity, R.id.request_connect);
        // Waiting for the (N/A) text to go makes sure every row has the mixer's values, not just
        // that seven rows exist.
        Harness.waitFor("the grid to fill", 10000, () -> Harness.rows(activity).size() == 7
                && !Harness.rows(activity).toString().contains("(N/A)"));
    }

    @Test
    public void refreshQueriesTheMixerAgain() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        connect();
        // The mixer changes without telling the app, so only the refresh query can bring it in;
        // INF is shown as OFF 0%.
        mixer.inputs[0].name = "Vocal ";
        mixer.inputs[0].fader = "INF";
        menu(activity, R.id.refresh_vmi);
        awaitRow(0, "I1: Vocal   [IN01] OFF 0%MUTE");
    }

    @Test
    public void autoUpdateRepeatsTheCachedQueriesThroughTheProxy() throws Exception {
        mixer("VMXProxy", null, null);
        Harness.prefs("autoUpdateEnablePref", true);
        launch();
        connect();
        mixer.inputs[0].name = "Vocal ";
        // The app waits 30 s between updates
        Harness.waitFor("the automatic update", 40000,
                () -> Harness.rows(activity).get(0).startsWith("I1: Vocal"));
        // CNq is a lower case query, which only the VMXProxy mode answers; hearing it shows the
        // update was sent as those queries.
        assertTrue(mixer.heard.contains("CNq:I1"));
    }

    @Test
    public void theCommandBoxSendsByButtonAndByTheDoneKey() throws Exception {
        mixer("IPCOM", null, null);
        Harness.prefs("showCommandTextBoxPref", true);
        launch();
        connect();
        EditText box = (EditText) activity.findViewById(R.id.edit_text_out);
        assertEquals(View.VISIBLE, box.getVisibility());
        // FDQ:I2 asks for input 2's fader, and the FDS reply comes back as a toast.
        box.setText("FDQ:I2");
        activity.findViewById(R.id.button_send).performClick();
        Harness.waitFor("the reply", 5000, () -> toast().equals("FDS:I2,-10.0"));
        // 20 dB is above the +10 dB limit, so the mixer answers ERR:5, which the app shows as
        // Parameter Out of Range.
        box.setText("FDC:I2,20");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Harness.waitFor("the error", 5000, () -> toast().equals("Parameter Out of Range"));
    }

    @Test
    public void helpOpensTheSupportPage() {
        launch();
        menu(activity, R.id.request_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://vmxserialremote.example/support"), intent.getData());
    }

    @Test
    public void homeAndRefreshConnectWhenUnconnected() throws Exception {
        mixer("IPCOM", null, null);
        launch();
        // The home item connects when the app is unconnected, and so does refresh after the
        // disconnect below.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        awaitGrid();
        menu(activity, R.id.request_disconnect);
        menu(activity, R.id.refresh_vmi);
        awaitGrid();
    }
}
