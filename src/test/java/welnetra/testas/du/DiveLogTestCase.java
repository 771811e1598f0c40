/*
 * Helpers shared by the dive log tests. They find views by their visible text, tap them and let
 * the main looper run, open the activity a tap started, set picker dialogs, and store dives
 * straight into DiveLogDbManager. click and pick run the looper after each tap, so the next step
 * sees the screen that tap produced.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import welnetra.testas.dive.db.DiveLogDbManager;

/** Helpers for driving the dive log screens the way a user does. */
public abstract class DiveLogTestCase extends AppTestCase {

    /**
     * Depth-first search from v, the root included, for the first TextView whose whole text
     * matches; returns null when none does, and click then throws on that null.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity a, int textRes) {
        withText(a.getWindow().getDecorView(), a.getString(textRes)).performClick();
        idle();
    }

    static void idle() {
        // Moves the looper's clock on by one second, so both posted and delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Builds the activity from the next intent recorded for from; getNextStartedActivity takes
        // each recorded intent only once.
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Taps a date or time field and confirms its picker set to the given year, month, day or hour, minute. */
    static void pick(Activity a, int field, int... v) {
        // The month given to a date picker is zero-based; button1 is the picker's positive button.
        a.findViewById(field).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        if (picker instanceof TimePickerDialog) ((TimePickerDialog) picker).updateTime(v[0], v[1]);
        else ((DatePickerDialog) picker).updateDate(v[0], v[1], v[2]);
        picker.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** True once a share has started: its progress dialog was shown. */
    static boolean sharing() {
        // Looks at every dialog shown so far in the test, not only the latest.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) return true;
        return false;
    }

    NewLogEntryActivity newDiveForm() {
        Sample2Activity home = startHome();
        click(home, R.string.menu_new_log);
        return next(home, NewLogEntryActivity.class);
    }

    /** Stores a dive the way the form does: every tab's row, with the units the form always sets. */
    static HashMap<String, String> dive(Context c, String id, String date, String site, String... more) {
        HashMap<String, String> m = new HashMap<>();
        String[] base = {"_id", id, "date", date, "site", site, "country", "Malta", "depth_unit", "m",
                "gas_mix", "air", "pressure_unit", "bar", "weight_unit", "kg", "water_type", "fresh", "entry", "shore"};
        // Pairs are read two at a time, and the pairs in more are put after the base ones, so they
        // override base keys such as site.
        for (int i = 0; i < base.length; i += 2) m.put(base[i], base[i + 1]);
        for (int i = 0; i < more.length; i += 2) m.put(more[i], more[i + 1]);
        // Fails the test at once if the save returns false.
        assertTrue(new DiveLogDbManager(c).saveDive(m));
        return m;
    }
}
