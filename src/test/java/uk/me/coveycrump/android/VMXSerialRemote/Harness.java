/*
 * Static helpers for Robolectric tests. They write and read the default shared preferences, and
 * they poll with the main looper idled until a condition holds or time runs out. They also read
 * what the app shows: the action bar subtitle, a TextView's text, the channel grid's rows and the
 * aux spinner's entries. Row text is built from the row views the grid adapter returns.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests and the start runner do as a person at the app would. */
final class Harness {
    private Harness() {}

    /** Stores settings as the Settings screen does: Booleans as booleans, the rest as text. */
    static void prefs(Object... keyValues) {
        SharedPreferences.Editor editor = prefs().edit();
        // Arguments are read as key, value pairs, so an odd count fails on the last key. A port
        // given as the Integer 4321 is stored as the string "4321".
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else editor.putString(key, value.toString());
        }
        // commit writes at once, so the settings are in place before an activity is launched.
        editor.commit();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Lets the app's threads and main looper run until the condition holds. */
    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling first runs the messages the app's threads have posted, so the condition sees
            // their effects. The condition is checked at least once, even when millis is zero.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is tested only after a failed check, so a condition met on the last
            // pass still succeeds.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        }
        // A final idle runs whatever was posted during the last pause.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    static String subtitle(MainActivity activity) {
        CharSequence s = activity.getActionBar().getSubtitle();
        return s == null ? "" : s.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The grid's rows as the adapter draws them: name and port, then the fader text and bar. */
    static List<String> rows(MainActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.in);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        // A grid with no adapter yet yields an empty list rather than failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(rowText(row(activity, i)));
        }
        return rows;
    }

    static String rowText(View row) {
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.faderIndicator1);
        // A row reads as name, fader text and bar progress separated by spaces, then "%" and the
        // mute button text with no space before it.
        return text(row, R.id.channelNameField1) + " " + text(row, R.id.faderText1) + " "
                + bar.getProgress() + "%" + (((TextView) row.findViewById(R.id.muteButton1)).getText());
    }

    /** The row view at a grid position, drawn the way the grid draws it. */
    static View row(MainActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.in);
        // Passing null as the view to reuse asks the adapter for a newly built row.
        return grid.getAdapter().getView(position, null, grid);
    }

    static List<String> spinnerEntries(MainActivity activity) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.auxFaderSpinner);
        List<String> entries = new ArrayList<>();
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            entries.add(spinner.getAdapter().getItem(i).toString());
        }
        return entries;
    }
}
