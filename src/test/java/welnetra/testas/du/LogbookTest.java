/*
 * Robolectric tests that drive the logbook screens from the home activity. Each test stores dives,
 * opens the list, the entry view or the statistics screen, then checks what is shown and what the
 * database still holds. logbookWithThreeDives and rows are the shared setup and read-back. Dives
 * are stored with dates out of id order, so the assertions prove the list orders them by date.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.Prefs;

public class LogbookTest extends DiveLogTestCase {

    /**
     * Stores dives 101, 102 and 103 dated 2013, 2012 and 2014 with sites B, A and C, so date order
     * (A, B, C) differs from id order, then opens the logbook from the home menu.
     */
    LogbookActivity_ logbookWithThreeDives() {
        Sample2Activity home = startHome();
        dive(home, "101", "2013.05.07", "B");
        dive(home, "102", "2012.01.02", "A");
        dive(home, "103", "2014.03.04", "C");
        click(home, R.string.menu_logbook);
        return next(home, LogbookActivity_.class);
    }

    /**
     * Joins each row's number and site text into a token such as "1A", separated by single spaces.
     * Only child views currently attached to the list are read, so rows outside the visible area
     * would not appear.
     */
    static String rows(LogbookActivity_ book) {
        ListView list = book.findViewById(android.R.id.list);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += text(list.getChildAt(i), R.id.logbook_dive_id) + text(list.getChildAt(i), R.id.logbook_dive_site) + " ";
        }
        return rows.trim();
    }

    @Test
    public void listNumbersDivesByDateInEitherOrderAndOpensThem() {
        LogbookActivity_ book = logbookWithThreeDives();
        // Numbers follow the dive date: 102 (2012, A) is 1, 101 (2013, B) is 2 and 103 (2014, C)
        // is 3.
        assertEquals("1A 2B 3C", rows(book));
        book.findViewById(R.id.sort_by_id).performClick();
        idle();
        // After the sort toggle the rows come in reverse, but each number stays with its dive
        // instead of its row position.
        assertEquals("3C 2B 1A", rows(book));

        ListView list = book.findViewById(android.R.id.list);
        // Row 1 now holds 2B, so tapping it must open dive 101.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent view = shadowOf(book).getNextStartedActivity();
        assertEquals(ViewEntryActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("101", view.getExtras().get("entry_id").toString());

        // The long-press is sent straight to the listener, so the latest dialog is that row's
        // action menu, and all four actions must be visible.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Dialog menu = ShadowDialog.getLatestDialog();
        for (int item : new int[] {R.id.select_share, R.id.select_edit, R.id.select_clone, R.id.select_delete}) {
            assertTrue(menu.findViewById(item).isShown());
        }
    }

    /**
     * instantiateItem returns the fragment for the pager's current position, so its view can be
     * searched for the site text.
     */
    static String shownSite(ViewEntryActivity entry) {
        ViewPager pager = entry.findViewById(R.id.pager);
        Fragment page = (Fragment) entry.pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
        return text(page.getView(), R.id.site_value);
    }

    @Test
    public void entryViewOpensOnTappedDiveSwipesAndItsDrawerEditsSharesAndDeletes() {
        LogbookActivity_ book = logbookWithThreeDives();
        ListView list = book.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ViewEntryActivity entry = next(book, ViewEntryActivity.class);
        // Row 1 is B (101). The pager runs in date order, so item 2 is C.
        assertEquals("B, Malta", shownSite(entry));
        ((ViewPager) entry.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        assertEquals("C, Malta", shownSite(entry));

        click(entry, R.string.edit);
        // Edit starts the editor for the page currently shown, 103, not for the row that was
        // tapped.
        assertEquals("103", shadowOf(entry).getNextStartedActivity().getStringExtra("entry_id"));
        click(entry, R.string.share);
        assertTrue(sharing());

        // Deleting the last page moves back one page: C then B are removed, leaving A. Deleting
        // the only remaining dive finishes the view with RESULT_DELETED and the id of that last
        // dive, 102.
        click(entry, R.string.delete);
        assertEquals("B, Malta", shownSite(entry));
        click(entry, R.string.delete);
        assertEquals("A, Malta", shownSite(entry));
        click(entry, R.string.delete);
        assertTrue(entry.isFinishing());
        assertEquals(ViewEntryActivity.RESULT_DELETED, shadowOf(entry).getResultCode());
        assertEquals("102", shadowOf(entry).getResultIntent().getStringExtra("entry_id"));
        assertEquals(0, new DiveLogDbManager(entry).getDiveCount());
    }

    @Test
    public void deleteFromListRemovesEveryPartAndRemembersTheId() {
        LogbookActivity_ book = logbookWithThreeDives();
        DiveLogDbManager db = new DiveLogDbManager(book);
        // An image link on 102 lets the test check that deletion also clears the dive's image
        // links.
        db.addImageLink("logbook", "102", "a.jpg", true, false);
        ListView list = book.findViewById(android.R.id.list);
        // Row 0 is 1A, the oldest dive, 102.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.select_delete).performClick();
        idle();

        assertEquals(book.getString(R.string.entry_deleted_ok), ShadowToast.getTextOfLatestToast());
        // The remaining dives are numbered again from 1.
        assertEquals("1B 2C", rows(book));
        assertNull(db.getGeneralInfo("102"));
        assertNull(db.getGearInfo("102"));
        assertNull(db.getConditionsInfo("102"));
        assertNull(db.getComments("102"));
        assertTrue(db.getRelatedFilenames("logbook", "102", "local", true).isEmpty());
        // The deleted id is recorded in prefs under "deleted_dives".
        assertEquals("102", Prefs.getString("deleted_dives", null));
    }

    @Test
    public void statisticsComeFromStoredDives() {
        Sample2Activity home = startHome();
        dive(home, "101", "2013.05.07", "A", "depth", "20", "bottom_time", "50", "air_consumed", "150", "weight", "6",
                "water_type", "salty", "air_temperature", "25", "bottom_temperature", "18", "comments", "Nice");
        dive(home, "102", "2012.01.02", "B", "depth", "10", "bottom_time", "80", "air_consumed", "90", "weight", "6",
                "country", "Egypt", "entry", "boat", "bottom_temperature", "22");
        new DiveLogDbManager(home).addImageLink("logbook", "101", "a.jpg", true, false);
        click(home, R.string.menu_stats);
        StatsActivity stats = next(home, StatsActivity.class);
        String shown = "";
        // Collects each statistic's text in a fixed order with "|" after each one, so a single
        // string comparison covers all of them.
        for (int id : new int[] {R.id.nr_of_dives_value, R.id.first_dive_value, R.id.last_dive_value, R.id.max_depth_value,
                R.id.avg_depth_value, R.id.total_time_value, R.id.max_air_cons_value, R.id.avg_air_cons_value,
                R.id.country_count_value, R.id.common_weight_value, R.id.weight_unit_value, R.id.salty_value,
                R.id.fresh_value, R.id.boat_value, R.id.max_air_temp_value, R.id.max_water_temp_value,
                R.id.min_water_temp_value, R.id.comments_count_value, R.id.photo_count_value}) {
            shown += text(stats.getWindow().getDecorView(), id) + "|";
        }
        String h = stats.getString(R.string.hour_short);
        String min = stats.getString(R.string.minute_short);
        // Traced from the two dives: 2 dives; first and last dates; maximum depth 20 and average
        // (20+10)/2 = 15; time 50+80 = 130 min, shown as 2 h 10 min; maximum air 150 and average
        // (150+90)/2 = 120; weight 6; one boat entry; air temperature 25; water temperature 22
        // maximum and 18 minimum; one comment; one photo from the link on 101.
        assertEquals("2|2012.01.02|2013.05.07|20|15|2" + h + " 10 " + min + "|150|120|2|6|"
                + stats.getString(R.string.kilogram_short) + "|1|1|1|25|22|18|1|1|", shown);
    }
}
