/*
 * Checks the new-dive form, NewLogEntryActivity, as a user works it: filling its tabs and saving,
 * the required fields, the success dialog, the limit on stored logs, editing and cloning from the
 * logbook list, and the settings that hide parts of the form. Forms are reached through the home
 * screen's menu text. Results are read back from DiveLogDbManager, whose dives are split into
 * general, gear, conditions and comments parts.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.Prefs;

public class DiveFormTest extends DiveLogTestCase {

    /**
     * Counts the tab indicators on the form's TabHost, a number that drops when settings hide
     * tabs.
     */
    static int tabs(NewLogEntryActivity form) {
        return ((TabHost) form.findViewById(R.id.my_tabhost)).getTabWidget().getTabCount();
    }

    @Test
    public void newDiveSavesEveryTabAndRemembersUnits() {
        NewLogEntryActivity form = newDiveForm();
        assertEquals(4, tabs(form));
        // The date picker's month is zero-based, so 2013, 4, 7 is stored as 2013.05.07; 09:15 to
        // 10:05 gives a bottom time of 50 minutes.
        pick(form, R.id.dive_date, 2013, 4, 7);
        pick(form, R.id.time_in, 9, 15);
        pick(form, R.id.time_out, 10, 5);
        assertEquals("50 " + form.getString(R.string.minute_short), text(form.getWindow().getDecorView(), R.id.bottom_time));
        // Gloves is tapped twice, so it ends unset and is stored as null, while hood, tapped once,
        // is stored as 1.
        for (int id : new int[] {R.id.psi, R.id.depth_feet, R.id.gas_nitrox, R.id.lbs, R.id.salty, R.id.boat, R.id.waves,
                R.id.exposure_hood, R.id.exposure_gloves, R.id.exposure_gloves}) {
            form.findViewById(id).performClick();
        }
        type(form, R.id.country_suggest, "Malta");
        type(form, R.id.location_and_site, "Blue Hole");
        type(form, R.id.air_start, "200");
        type(form, R.id.air_end, "60");
        // Consumption is start minus end: 200 - 60 = 140, shown in the psi unit picked above.
        assertEquals("140 psi", text(form.getWindow().getDecorView(), R.id.consumed));
        type(form, R.id.comments, "Nice");
        click(form, R.string.label_save);
        // A successful save shows the success dialog with its share button.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.share_button).isShown());

        DiveLogDbManager db = new DiveLogDbManager(form);
        // The database started empty, so the first id is the dive just saved.
        String id = db.getDiveIdsOrdered(null)[0];
        HashMap<String, String> general = db.getGeneralInfo(id);
        assertEquals("2013.05.07 09:15 10:05 50 140 psi ft nitrox", general.get("date") + " " + general.get("time_in") + " "
                + general.get("time_out") + " " + general.get("bottom_time") + " " + general.get("air_consumed") + " "
                + general.get("pressure_unit") + " " + general.get("depth_unit") + " " + general.get("gas_mix"));
        HashMap<String, String> gear = db.getGearInfo(id);
        assertEquals("1 null lbs", gear.get("hood") + " " + gear.get("gloves") + " " + gear.get("weight_unit"));
        HashMap<String, String> conditions = db.getConditionsInfo(id);
        assertEquals("salty boat 1", conditions.get("water_type") + " " + conditions.get("entry") + " " + conditions.get("waves"));
        assertEquals("Nice", db.getComments(id).get("comments"));

        // A second new form opens with the units of the last save already ticked.
        NewLogEntryActivity nextForm = newDiveForm();
        for (int id2 : new int[] {R.id.psi, R.id.depth_feet, R.id.gas_nitrox, R.id.lbs}) {
            assertTrue(checked(nextForm, id2));
        }
    }

    @Test
    public void emptyCountryThenSiteShowRequiredToastAndFocusTheField() {
        NewLogEntryActivity form = newDiveForm();
        TabHost tabs = form.findViewById(R.id.my_tabhost);
        // Saving from the last tab jumps back to the first tab when the country is missing.
        tabs.setCurrentTab(3);
        click(form, R.string.label_save);
        assertEquals(0, tabs.getCurrentTab());
        // The toast ends with the field's title, its colon removed.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(form.getString(R.string.Title_Country).replace(":", "")));
        assertTrue(form.findViewById(R.id.country_suggest).isFocused());

        // Once the country is filled the site is checked next, and nothing is saved while either
        // is empty.
        type(form, R.id.country_suggest, "Malta");
        click(form, R.string.label_save);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(form.getString(R.string.Title_Site).replace(":", "")));
        assertTrue(form.findViewById(R.id.location_and_site).isFocused());
        assertEquals(0, new DiveLogDbManager(form).getDiveCount());
    }

    @Test
    public void successDialogSharesClosesAndClones() {
        NewLogEntryActivity form = newDiveForm();
        type(form, R.id.country_suggest, "Malta");
        type(form, R.id.location_and_site, "Blue Hole");
        type(form, R.id.comments, "Nice");
        click(form, R.string.label_save);
        Dialog success = ShadowDialog.getLatestDialog();

        // Sharing counts as started once a progress dialog has been shown.
        success.findViewById(R.id.share_button).performClick();
        assertTrue(sharing());
        // Close finishes the form, and the clone button still works on the same dialog afterwards.
        success.findViewById(R.id.close_button).performClick();
        assertTrue(form.isFinishing());

        success.findViewById(R.id.clone_button).performClick();
        // The clone keeps country and site but starts with empty comments.
        NewLogEntryActivity clone = next(form, NewLogEntryActivity.class);
        assertEquals("Malta", text(clone.getWindow().getDecorView(), R.id.country_suggest));
        assertEquals("Blue Hole", text(clone.getWindow().getDecorView(), R.id.location_and_site));
        assertEquals("", text(clone.getWindow().getDecorView(), R.id.comments));
    }

    @Test
    public void usedUpStockShowsExceededDialogInsteadOfForm() {
        Sample2Activity home = startHome();
        // Set after the home screen starts, to a stock of one log, which the one saved dive uses
        // up.
        Prefs.putInt("amount_of_logs", 1);
        dive(home, "101", "2013.05.07", "Reef");
        click(home, R.string.menu_new_log);
        // No activity is started; the dialog with a purchase button shows instead.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button) != null);
    }

    @Test
    public void editFromListUpdatesTheDiveAndCloneSavesANewOneWithBlankComments() {
        Sample2Activity home = startHome();
        // Time in without time out, as the logbook-time form stores it when only time in is picked.
        dive(home, "101", "2013.05.07", "Reef", "time_in", "09:15", "comments", "Nice", "hood", "1");
        click(home, R.string.menu_logbook);
        LogbookActivity_ book = next(home, LogbookActivity_.class);

        // Edit opens the form filled from row 101, with time in shown even though no time out was
        // stored.
        NewLogEntryActivity edit = fromListMenu(book, R.id.select_edit);
        assertEquals("Reef", text(edit.getWindow().getDecorView(), R.id.location_and_site));
        assertEquals("09:15", text(edit.getWindow().getDecorView(), R.id.time_in));
        assertEquals("Nice", text(edit.getWindow().getDecorView(), R.id.comments));
        type(edit, R.id.location_and_site, "Wall");
        click(edit, R.string.label_save);
        // Saving an edit finishes the form and updates row 101 in place, keeping its gear value.
        assertTrue(edit.isFinishing());
        DiveLogDbManager db = new DiveLogDbManager(home);
        assertEquals("Wall 1", db.getGeneralInfo("101").get("site") + " " + db.getGearInfo("101").get("hood"));

        // The clone is started from the same list row, which now holds the edited dive.
        NewLogEntryActivity clone = fromListMenu(book, R.id.select_clone);
        assertEquals("", text(clone.getWindow().getDecorView(), R.id.comments));
        click(clone, R.string.label_save);
        // Ordered by _id, the original 101 comes first and the clone's new id second.
        String[] ids = db.getDiveIdsOrdered("_id");
        assertEquals(2, ids.length);
        assertEquals("Wall", db.getGeneralInfo(ids[1]).get("site"));
        // The clone's comments are stored as null, while the original keeps its own.
        assertNull(db.getComments(ids[1]).get("comments"));
        assertEquals("Nice", db.getComments("101").get("comments"));
    }

    /**
     * Long-presses the first row by calling the list's listener directly, taps the chosen item in
     * the dialog it shows, and builds the activity that tap started.
     */
    static NewLogEntryActivity fromListMenu(LogbookActivity_ book, int item) {
        ListView list = book.findViewById(android.R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return next(book, NewLogEntryActivity.class);
    }

    @Test
    public void settingsHideFormPartsAndChooseComputerTimeInput() {
        Sample2Activity home = startHome();
        click(home, R.string.menu_settings);
        // The settings screen is built from the intent the home screen started.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Each tap flips one setting: the gear, conditions and comment tabs, air consumption and
        // buddy are hidden, and the cpu time input is chosen, which leaves the logbook choice
        // unchecked.
        for (int id : new int[] {R.id.show_gear_tab, R.id.show_conditions, R.id.show_comment, R.id.show_air_consumption,
                R.id.show_buddy, R.id.cpu}) {
            settings.get().findViewById(id).performClick();
        }
        assertFalse(checked(settings.get(), R.id.logbook));
        // The stored time input type is checked in the MyDivingLog preferences after the settings
        // screen is paused and stopped.
        settings.pause().stop();
        SharedPreferences stored = home.getSharedPreferences("MyDivingLog", 0);
        assertEquals("cpu", stored.getString("time_input_type", null));

        NewLogEntryActivity form = newDiveForm();
        // Only the general tab is left, and the cpu input hides the time out field.
        assertEquals(1, tabs(form));
        assertEquals(View.GONE, form.findViewById(R.id.buddy_box).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.air_consumption_box).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.time_out).getVisibility());
        pick(form, R.id.time_in, 9, 15);
        // With the cpu input, bottom time is typed and time out is worked out from it: 09:15 plus
        // 50 minutes is 10:05.
        type(form, R.id.bottom_time_value, "50");
        type(form, R.id.country_suggest, "Malta");
        type(form, R.id.location_and_site, "Reef");
        click(form, R.string.label_save);
        DiveLogDbManager db = new DiveLogDbManager(form);
        HashMap<String, String> saved = db.getGeneralInfo(db.getDiveIdsOrdered(null)[0]);
        assertEquals("10:05 50", saved.get("time_out") + " " + saved.get("bottom_time"));

        // Written straight to the preferences; a form built after the change hides the time and
        // depth box.
        stored.edit().putBoolean("show_time_and_depth", false).commit();
        assertEquals(View.GONE, newDiveForm().findViewById(R.id.time_and_depth_box).getVisibility());
    }
}
