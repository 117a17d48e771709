/*
 * Checks the settings screen that opens from the main menu. It covers that every preference is
 * listed, that a change shows in the main screen's unconnected message, the version toast, and
 * exporting and importing settings as a QR code through a scanner app's intents. openSettings
 * takes the intent the main screen started, pauses the main screen and opens the settings activity
 * with it. installScanner must run before a QR menu item is used, so that the shadow package
 * manager has an activity for that action.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class SettingsTest extends AppTestBase {
    /**
     * Every preference key that the settings fragment must contain.
     */
    private static final String[] KEYS = {"vmixerModelPref", "vmixerConnectionModePref",
        "serverAddressPref", "serverPortPref", "serverUsesPasscodePref", "serverPasscodePref",
        "searchForServerPref", "autoConnectPref", "autoUpdateEnablePref",
        "suppressInputAdjustmentActivity", "showCommandTextBoxPref", "startWithMainPref", "faderLock"};

    private SettingsActivity openSettings() {
        menu(activity, R.id.request_settings_menu);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pauses the main screen, as happens when another activity comes to the front.
        controller.pause();
        return open(SettingsActivity.class, intent);
    }

    /** The scanner app, installed so that the integration finds it. */
    private void installScanner(String action) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "Scanner");
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);
    }

    @Test
    public void listsEveryPreferenceAndTheMainScreenFollowsAChange() throws Exception {
        launch();
        SettingsActivity settings = openSettings();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        for (String key : KEYS) assertNotNull(key, fragment.findPreference(key));
        ((ListPreference) fragment.findPreference("vmixerConnectionModePref")).setValue("VMXProxy");
        ((ListPreference) fragment.findPreference("vmixerModelPref")).setValue("24-input console:24:8");
        ((EditTextPreference) fragment.findPreference("serverAddressPref")).setText("mixer.local");
        assertEquals("10000", Harness.prefs().getString("serverPortPref", ""));

        // Returns RESULT_CANCELED to the main screen and resumes it; its message then reflects the
        // new mode, address, port and model.
        shadowOf(activity).receiveResult(new Intent(activity, SettingsActivity.class), Activity.RESULT_CANCELED, null);
        controller.resume();
        String message = unconnectedText();
        assertTrue(message, message.contains("via VMXProxy at mixer.local:10000 (unsecured)"));
        assertTrue(message, message.contains("with 24 inputs and 8 outputs"));
    }

    @Test
    public void showsTheVersion() {
        launch();
        menu(openSettings(), R.id.display_version_option);
        assertEquals("Version 1.0", toast());
    }

    @Test
    public void exportsTheSettingsAsAQrCode() {
        Harness.prefs("vmixerConnectionModePref", "IPCOM", "autoConnectPref", true);
        launch();
        installScanner("com.google.zxing.client.android.ENCODE");
        SettingsActivity settings = openSettings();
        menu(settings, R.id.show_settings_qr);
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.ENCODE", share.getAction());
        String code = share.getStringExtra("ENCODE_DATA");
        // The export starts with VMXSR:Settings:0; and writes a boolean true as 1, as
        // autoConnectPref=1 shows.
        assertTrue(code, code.startsWith("VMXSR:Settings:0;autoConnectPref=1;"));
        assertTrue(code, code.contains(";vmixerConnectionModePref=IPCOM"));
    }

    @Test
    public void importsAScannedQrCode() {
        launch();
        installScanner("com.google.zxing.client.android.SCAN");
        SettingsActivity settings = openSettings();
        // faderLock=0 is read as false and SelectedAux=2 as an int, so each value takes its
        // preference's type.
        scan(settings, "VMXSR:Settings:0;vmixerConnectionModePref=VMXProxy;serverPortPref=4000;faderLock=0;SelectedAux=2");
        assertEquals("Successfully imported settings", toast());
        assertEquals("VMXProxy", Harness.prefs().getString("vmixerConnectionModePref", ""));
        assertEquals("4000", Harness.prefs().getString("serverPortPref", ""));
        assertEquals(false, Harness.prefs().getBoolean("faderLock", true));
        assertEquals(2, Harness.prefs().getInt("SelectedAux", 0));

        scan(settings, "https://example.org/");
        assertEquals("Not a VMX Serial Remote Settings QR code", toast());
        // The bad value and the unknown key bring up the error toast, yet serverPortPref=5000 is
        // still saved while SelectedAux keeps 2.
        scan(settings, "VMXSR:Settings:0;serverPortPref=5000;SelectedAux=two;noSuchKey=1");
        assertEquals("Invalid Setting(s) in QR code", toast());
        assertEquals("5000", Harness.prefs().getString("serverPortPref", ""));
        assertEquals(2, Harness.prefs().getInt("SelectedAux", 0));
    }

    private void scan(SettingsActivity settings, String contents) {
        menu(settings, R.id.scan_settings_qr);
        Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Answers the scan request as the scanner would, with the text in SCAN_RESULT.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }
}
