/*
 * Checks connections made in VMXProxy mode. The cases are the passcode handshake, a wrong
 * passcode, server permissions that lock outputs, and finding the server through network service
 * discovery under Robolectric's NsdManager shadow. The first commands sent are ###CFA and then
 * ###PWD with the passcode. The reply can carry a permissions string that decides which faders and
 * mutes may be changed.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

public class ProxyConnectionTest extends AppTestBase {

    @Test
    public void connectsWithThePasscodeAndTheServersDefaultPermissions() throws Exception {
        mixer("VMXProxy", "1234", null);
        launch();
        connect();
        // The handshake comes before any other command: ###CFA, then ###PWD: with the stored
        // passcode.
        assertEquals(Arrays.asList("###CFA", "###PWD:1234"), mixer.heard.subList(0, 2));
        assertEquals("AUX2: Mon2", Harness.spinnerEntries(activity).get(2));
        assertTrue(Harness.row(activity, 0).findViewById(R.id.muteButton1).isEnabled());
    }

    @Test
    public void aWrongPasscodeIsReported() throws Exception {
        mixer("VMXProxy", "1234", null);
        // 9999 does not match the mixer's 1234, so the mixer answers ERR:6 and the app reports it
        // with the toast below.
        Harness.prefs("serverPasscodePref", "9999");
        launch();
        menu(activity, R.id.request_connect);
        Harness.waitFor("the passcode error", 10000,
                () -> toast().equals("Unknown Error (Passcode incorrect?)"));
    }

    @Test
    public void serverPermissionsLockForbiddenOutputs() throws Exception {
        // In this string the M after the star allows MAIN and the 1 allows AUX1, while the dash in
        // the next place forbids AUX2; the spinner still lists every output.
        mixer("VMXProxy", "1234", "*M1---------------");
        launch();
        connect();
        assertEquals(Arrays.asList("MAIN", "AUX1: Mon1", "AUX2: Mon2", "AUX3: Mon3", "AUX4: Mon4"),
                Harness.spinnerEntries(activity));
        View row = Harness.row(activity, 0);
        assertTrue("mutes follow MAIN, which is allowed", row.findViewById(R.id.muteButton1).isEnabled());
        row.findViewById(R.id.upFaderButton).performLongClick();
        // White fader text after the long press shows that the MAIN faders unlocked.
        assertEquals("MAIN unlocks", 0xFFFFFFFF,
                ((TextView) Harness.row(activity, 0).findViewById(R.id.faderText1)).getCurrentTextColor());

        // AUX2 is forbidden: its faders stay locked
        ((Spinner) activity.findViewById(R.id.auxFaderSpinner)).setSelection(2);
        Harness.run(300);
        row = Harness.row(activity, 0);
        // On the forbidden AUX2 a long press only toasts, and a click then reports the lock; 300
        // ms later input 1's AUX2 send is still INF.
        row.findViewById(R.id.upFaderButton).performLongClick();
        assertEquals("Fader Adjustment not permitted", toast());
        row.findViewById(R.id.upFaderButton).performClick();
        assertEquals("Fader Adjustment Locked", toast());
        Harness.run(300);
        assertEquals("INF", mixer.inputs[0].aux[1]);
    }

    @Test
    public void mutesAreLockedWhenTheServerForbidsMain() throws Exception {
        // A dash in the MAIN place disables the mute buttons.
        mixer("VMXProxy", "1234", "*-1---------------");
        launch();
        connect();
        assertFalse(Harness.row(activity, 0).findViewById(R.id.muteButton1).isEnabled());
    }

    @Test
    public void searchForServerConnectsToTheResolvedServer() throws Exception {
        mixer("VMXProxy", null, null);
        Harness.prefs("searchForServerPref", true);
        // Reads the real port before the address and port are overwritten with values that cannot
        // reach the mixer, so only the resolved service can supply a working address.
        int port = Integer.parseInt(Harness.prefs().getString("serverPortPref", ""));
        Harness.prefs("serverAddressPref", "0.0.0.0", "serverPortPref", "1");
        launch();
        menu(activity, R.id.request_connect);
        // Runs pending tasks so that the subtitle shows the search has started.
        Harness.run(0);
        assertEquals("searching…", Harness.subtitle(activity));

        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        // Waits until the app has started discovery for the _telnet._tcp. service type before any
        // services are fed in.
        Harness.waitFor("discovery", 5000, () -> {
            List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_telnet._tcp.");
            return listeners != null && !listeners.isEmpty();
        });
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_telnet._tcp.").get(0);
        NsdServiceInfo stage = telnetService("vmxproxy-stage");
        discovery.onServiceFound(stage);
        // A second server is found before the first resolves; it is the one that answers
        NsdServiceInfo foyer = telnetService("vmxproxy-foyer");
        discovery.onServiceFound(foyer);
        // Each found service gets its own resolve request; the stage request is never answered.
        assertEquals(1, nsd.getResolveListeners(stage).size());
        // The resolved info carries the loopback host and the real port, and the connection goes
        // there.
        NsdServiceInfo resolved = telnetService("vmxproxy-foyer");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        List<NsdManager.ResolveListener> resolvers = nsd.getResolveListeners(foyer);
        assertEquals(1, resolvers.size());
        resolvers.get(0).onServiceResolved(resolved);
        awaitGrid();
        assertEquals("connected to 127.0.0.1:" + port, Harness.subtitle(activity));
    }

    /**
     * Builds a telnet type service with a name but no host or port, as discovery reports it before
     * it is resolved.
     */
    private static NsdServiceInfo telnetService(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType("_telnet._tcp.");
        return service;
    }

    @Test
    public void searchForServerFindingNothingSaysSo() throws Exception {
        mixer("VMXProxy", null, null);
        Harness.prefs("searchForServerPref", true);
        launch();
        menu(activity, R.id.request_connect);
        // With no service found, the search gives up within 15 s, resets the subtitle and toasts
        // that no proxy was found.
        Harness.waitFor("the search to end", 15000, () -> Harness.subtitle(activity).equals("not connected"));
        assertEquals("Unable to find VMX Proxy Service", toast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unconnectedTextView).getVisibility());
    }
}
