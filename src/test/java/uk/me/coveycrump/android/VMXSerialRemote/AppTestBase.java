/*
 * Gives each Robolectric test the same setup. Shared singleton settings are reset before it, a
 * StandInMixer is started, and the app's preferences are pointed at it. MainActivity is then built
 * through its lifecycle. Helpers drive the options menu, wait for the channel grid and read the
 * latest toast. After each test, every activity opened is destroyed and the mixer closed.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import android.app.Activity;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandInMixer;

/** Starts MainActivity as the launcher does, against the stand-in mixer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String MODEL = "8-input console:8:4";
    StandInMixer mixer;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Activities opened through open(), kept so tearDown can destroy them.
     */
    private final List<ActivityController<?>> others = new ArrayList<>();

    @Before
    public void resetSharedState() {
        // The singleton outlives the application that Robolectric makes anew for each test
        SharedResources.initInstance();
        SharedResources shared = SharedResources.getInstance();
        // Reset so one test's channel, selector and aux choices do not carry into the next.
        shared.showAllChannels = false;
        shared.showSelector = false;
        shared.auxIndex = -1;
        shared.auxFaderSelection = -1;
    }

    @After
    public void tearDown() throws Exception {
        // Secondary activities are destroyed before MainActivity, and the mixer is closed only
        // after all of them.
        for (ActivityController<?> other : others) other.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        if (mixer != null) mixer.close();
    }

    /** Starts the stand-in and stores the settings that point the app at it. */
    void mixer(String mode, String passcode, String permissions) throws Exception {
        mixer = new StandInMixer(mode, 8, 4, passcode, permissions);
        // The port that listen returns is the one stored, so each test connects to its own
        // listener.
        int port = mixer.listen(0);
        // Without a passcode, the uses-passcode flag is stored as false, yet "0000" is still
        // written as the passcode text.
        Harness.prefs("firstrun", false, "vmixerModelPref", MODEL, "vmixerConnectionModePref", mode,
                "serverAddressPref", "127.0.0.1", "serverPortPref", port,
                "serverUsesPasscodePref", passcode != null, "serverPasscodePref", passcode == null ? "0000" : passcode);
    }

    void launch() {
        // setup drives the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    <T extends Activity> T open(Class<T> cls, android.content.Intent intent) {
        ActivityController<T> other = Robolectric.buildActivity(cls, intent).setup();
        others.add(other);
        return other.get();
    }

    /** Opens the options menu and picks an item, as a person does. */
    static boolean menu(Activity activity, int id) {
        // The PopupMenu only supplies a Menu instance for the activity's own create and prepare
        // calls to fill before the item is picked.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return activity.onOptionsItemSelected(menu.findItem(id));
    }

    void connect() {
        menu(activity, R.id.request_connect);
        awaitGrid();
    }

    void awaitGrid() {
        Harness.waitFor("the grid to fill", 10000, () -> {
            List<String> rows = Harness.rows(activity);
            // The grid counts as full once it has eight rows and the eighth contains Mic8; after
            // 10 seconds the wait fails.
            return rows.size() == 8 && rows.get(7).contains("Mic8");
        });
    }

    static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }

    String unconnectedText() {
        return Harness.text(activity.getWindow().getDecorView(), R.id.unconnectedTextView);
    }
}
