/*
 * Runs the app as a manual check that makes no assertions. Its settings come from system
 * properties, and the Connect item is clicked. The screen state is then sampled every 200 ms and
 * printed only when it differs from the previous sample.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, in Robolectric as the launcher starts it: stores the settings given on the
 * command line, builds MainActivity (the application class first), connects through the Connect
 * menu item and prints what the screen shows as it changes, for -Dseconds (default 15). Settings:
 * -Dmode, -Daddress, -Dport, -Dmodel, -Dpasscode, -DautoUpdate, -DstartWithMain, or any key as
 * -Dpref.KEY=VALUE.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Short property names, each paired with the preference key it sets.
     */
    private static final String[][] ALIASES = {
        {"mode", "vmixerConnectionModePref"}, {"address", "serverAddressPref"},
        {"port", "serverPortPref"}, {"model", "vmixerModelPref"},
        {"passcode", "serverPasscodePref"}, {"autoUpdate", "autoUpdateEnablePref"},
        {"startWithMain", "startWithMainPref"},
    };

    @Test
    public void run() {
        List<Object> settings = new ArrayList<>();
        // An alias whose property is not set adds nothing, because addSetting drops null values.
        for (String[] alias : ALIASES) addSetting(settings, alias[1], System.getProperty(alias[0]));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("pref.")) addSetting(settings, name.substring(5), System.getProperty(name));
        }
        // Giving a passcode also sets serverUsesPasscodePref to true.
        if (System.getProperty("passcode") != null) addSetting(settings, "serverUsesPasscodePref", "true");
        // firstrun false keeps the first run help overlays from opening over the screen.
        addSetting(settings, "firstrun", "false");
        Harness.prefs(settings.toArray());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("== " + ((TextView) activity.findViewById(R.id.unconnectedTextView)).getText());
        shadowOf(activity).clickMenuItem(R.id.request_connect);

        String shown = "";
        // Long.getLong reads -Dseconds with a default of 15, so by default the loop runs for 15000
        // ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 15);
        while (System.currentTimeMillis() < end) {
            Harness.run(200);
            String now = "subtitle: " + Harness.subtitle(activity) + "\ntoast: " + AppTestBase.toast() + "\nscene: "
                    + Harness.text(activity.getWindow().getDecorView(), R.id.sceneTextView).replace('\n', ' ')
                    + "\nspinner: " + Harness.spinnerEntries(activity) + "\n"
                    + String.join("\n", Harness.rows(activity));
            if (!now.equals(shown)) System.out.println("== " + now);
            shown = now;
        }
        // Takes the activity through the rest of its lifecycle before the test returns.
        controller.pause().stop().destroy();
    }

    /**
     * Stores the text true or false as a Boolean so that boolean preferences get a boolean value;
     * anything else stays a String, so -Dport=4000 is stored as "4000".
     */
    private static void addSetting(List<Object> settings, String key, String value) {
        if (value == null) return;
        settings.add(key);
        settings.add(value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
    }
}
