/*
 * Robolectric tests for the map features: the sites map built from stored dives that have
 * coordinates, the site dialog that starts a dive prefilled from a site, the spot picker that
 * returns coordinates to the new-dive form, and site suggestions that carry their coordinates.
 * addDive writes dives straight through DiveLogDbManager, and follow moves from an activity to the
 * one it started, so each test walks the screens in the order a user would. Coordinates are stored
 * as integers. The asserted values show degrees times one million, plus 2 for latitude and plus 32
 * for longitude, so 43.5 becomes 43500002. Markers are read as child views of the map fragment's
 * view and are found by their content description.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.Prefs;

public class MapJobsTest extends AppTestCase {

    /**
     * Saves a boat dive in Croatia whose date's day is the id, so the id must be a single digit
     * for the date to be well formed. Coordinates are written only when lat is given, and then lng
     * must not be null or toString throws.
     */
    static void addDive(String id, String site, Integer lat, Integer lng) {
        HashMap<String, String> dive = new HashMap<String, String>();
        dive.put("_id", id);
        dive.put("date", "2020.05.0" + id);
        dive.put("country", "Croatia");
        dive.put("site", site);
        dive.put("weight_unit", "kg");
        dive.put("water_type", "salty");
        dive.put("entry", "boat");
        if (lat != null) {
            dive.put("latitude", lat.toString());
            dive.put("longtitude", lng.toString());
        }
        // The result of saveDive is asserted, so a failed insert stops the test here.
        assertTrue(new DiveLogDbManager(RuntimeEnvironment.getApplication()).saveDive(dive));
    }

    /** Builds the activity that the given one started last. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second follow from the
        // same activity sees the next start, or none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The activity is built with the very intent that was started, so the extras it reads are
        // the real ones.
        T started = Robolectric.buildActivity(cls, next).setup().get();
        // Idling the main looper runs the work the new activity posted during setup before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    static ViewGroup mapView(FragmentActivity a) {
        // The tests count this view's children as map markers.
        return (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
    }

    @Test
    public void sitesMapShowsEverySiteAndItsDialogStartsAPresetDive() {
        // Two sites with coordinates and one without them.
        addDive("1", "Blue Hole", 45000002, 14000032);
        addDive("2", "Wreck", 46000002, 16000032);
        addDive("3", "Pool", null, null);
        Sample2Activity home = startHome();
        home.showSites(null);
        SitesActivity sites = follow(home, SitesActivity.class);

        ViewGroup map = mapView(sites);
        // Only the two dives with coordinates get markers.
        assertEquals(2, map.getChildCount());
        LatLng target = sites.map.getCameraPosition().target;
        // The camera centres between the sites: latitudes 45 and 46 give 45.5, and longitudes 14
        // and 16 give 15.0. The zoom is below the 16 used for a single site.
        assertEquals(45.5, target.latitude, 1e-9);
        assertEquals(15.0, target.longitude, 1e-9);
        assertTrue(sites.map.getCameraPosition().zoom < 16);

        // A marker's content description is the dive id, so "2" picks the Wreck dive.
        findMarker(map, "2").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wreck, Croatia", ((TextView) dialog.findViewById(R.id.site_name)).getText().toString());
        assertEquals("2020.05.02", ((TextView) dialog.findViewById(R.id.dive_date)).getText().toString());

        // New dive closes the dialog and opens the form prefilled with the site, the country and
        // the stored integer latitude.
        dialog.findViewById(R.id.new_dive).performClick();
        assertFalse(dialog.isShowing());
        NewLogEntryActivity form = follow(sites, NewLogEntryActivity.class);
        assertEquals("Wreck", ((TextView) form.findViewById(R.id.location_and_site)).getText().toString());
        assertEquals("Croatia", ((TextView) form.findViewById(R.id.country_suggest)).getText().toString());
        assertEquals(Integer.valueOf(46000002), form.latitude);
    }

    @Test
    public void siteDialogCancelsAndShowsTheStockDialogWhenNoLogsAreLeft() {
        addDive("1", "Pool", null, null);
        Sample2Activity home = startHome();
        home.showSites(null);
        // The only dive has no coordinates, so the map has no markers.
        assertEquals(0, mapView(follow(home, SitesActivity.class)).getChildCount());

        addDive("2", "Reef", 45000002, 14000032);
        // With "amount_of_logs" at 2 and two dives stored, new dive shows the purchase dialog
        // instead of the form. The site dialog stays open and no activity is started.
        Prefs.putInt("amount_of_logs", 2);
        home.showSites(null);
        SitesActivity sites = follow(home, SitesActivity.class);
        findMarker(mapView(sites), "2").performClick();
        Dialog siteDialog = ShadowDialog.getLatestDialog();
        siteDialog.findViewById(R.id.new_dive).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button));
        assertTrue(siteDialog.isShowing());
        assertNull(shadowOf(sites).getNextStartedActivity());

        siteDialog.findViewById(R.id.cancel).performClick();
        assertFalse(siteDialog.isShowing());
    }

    @Test
    public void pickedSpotIsSavedWithTheDiveAndShownOnTheSitesMap() {
        Sample2Activity home = startHome();
        home.showCreateNewLog(null);
        NewLogEntryActivity form = follow(home, NewLogEntryActivity.class);
        form.findViewById(R.id.map_button).performClick();
        // peek leaves the request in the queue for follow to consume. The request kept here is
        // handed back with the result later.
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        SpotLocationActivity spot = follow(form, SpotLocationActivity.class);
        // With no spot stored, the picker opens with a hint toast.
        assertEquals(spot.getString(R.string.choose_site_location), ShadowToast.getTextOfLatestToast());

        ViewGroup map = mapView(spot);
        // A tap 40 px right of and 20 px above the map centre sets resultLocationSet and places
        // one marker. The test only requires the picked integers to exceed 2 and 32.
        tap(map, map.getWidth() / 2f + 40, map.getHeight() / 2f - 20);
        assertEquals(SpotLocationActivity.resultLocationSet, shadowOf(spot).getResultCode());
        Intent picked = shadowOf(spot).getResultIntent();
        assertTrue(picked.getIntExtra("lat", 0) > 2 && picked.getIntExtra("long", 0) > 32);
        assertEquals(1, map.getChildCount());

        // Valid typed coordinates close the dialog and replace the tapped result. 43.5 is stored
        // as 43500002, as the saved dive shows below.
        assertFalse(coordDialog(spot, "43.5", "16.25").isShowing());
        // The picker's final result is handed to the form by hand, because the test starts the two
        // activities separately.
        shadowOf(form).receiveResult(request, shadowOf(spot).getResultCode(), shadowOf(spot).getResultIntent());
        // Once a spot is set, the map button's background switches to map_edit.
        assertEquals(R.drawable.map_edit,
                shadowOf(form.findViewById(R.id.map_button).getBackground()).getCreatedFromResId());

        ((EditText) form.findViewById(R.id.country_suggest)).setText("Croatia");
        ((EditText) form.findViewById(R.id.location_and_site)).setText("Vis");
        form.saveLog(null);
        // This is the only stored dive, so index 0 is its id.
        String id = new DiveLogDbManager(form).getDiveIdsOrdered(null)[0];
        assertEquals("43500002", new DiveLogDbManager(form).findValue("latitude", id));

        home.showSites(null);
        SitesActivity sites = follow(home, SitesActivity.class);
        assertEquals(1, mapView(sites).getChildCount());
        assertEquals(43.5, sites.map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16.25, sites.map.getCameraPosition().target.longitude, 1e-9);
        // A single site is centred exactly, at zoom 16.
        assertEquals(16, sites.map.getCameraPosition().zoom, 0);
    }

    @Test
    public void spotPickerOpensOnTheStoredSpotAndChecksTypedCoordinates() {
        addDive("1", "Reef", 45000002, 14000032);
        // With this pref set and entry 1 holding coordinates, the picker opens without the hint
        // toast, on the stored spot with one marker. The stored 45000002 and 14000032 read back as
        // exactly 45 and 14.
        Prefs.putInt("first_spot_location", 1);
        NewLogEntryActivity form = Robolectric.buildActivity(NewLogEntryActivity.class,
                new Intent().putExtra("entry_id", "1")).setup().get();
        form.pickLocation(null);
        SpotLocationActivity spot = follow(form, SpotLocationActivity.class);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, mapView(spot).getChildCount());
        assertEquals(new LatLng(45, 14), spot.map.getCameraPosition().target);
        assertEquals(16, spot.map.getCameraPosition().zoom, 0);

        // An empty latitude keeps the dialog open without an error toast.
        Dialog dialog = coordDialog(spot, "", "14");
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
        // Non-numeric text, latitude 80.5 and longitude -180.5 are each rejected with the
        // incorrect_coords toast while the dialog stays open. The toast is reset each time so each
        // rejection is checked on its own.
        for (String[] bad : new String[][] {{"north", "14"}, {"80.5", "14"}, {"45", "-180.5"}}) {
            ShadowToast.reset();
            assertTrue(coordDialog(spot, bad[0], bad[1]).isShowing());
            assertEquals(spot.getString(R.string.incorrect_coords), ShadowToast.getTextOfLatestToast());
        }
        // Rejected entries leave the picker's result cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(spot).getResultCode());
        // -80 and 180 are accepted and stored as -80×10⁶+2 = -79999998 and 180×10⁶+32 = 180000032.
        assertFalse(coordDialog(spot, "-80", "180").isShowing());
        assertEquals(-79999998, shadowOf(spot).getResultIntent().getIntExtra("lat", 0));
        assertEquals(180000032, shadowOf(spot).getResultIntent().getIntExtra("long", 0));
    }

    @Test
    public void aSuggestedSiteBringsItsOwnCoordinates() throws Exception {
        addDive("1", "Alpha", 45000002, 14000032);
        addDive("2", "Beta", 46000002, 16000032);
        NewLogEntryActivity form = Robolectric.buildActivity(NewLogEntryActivity.class).setup().get();
        AutoCompleteTextView site = (AutoCompleteTextView) form.findViewById(R.id.location_and_site);
        ((Filterable) site.getAdapter()).getFilter().filter("Be");
        for (int i = 0; i < 100 && site.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No popup list exists in the test, so a ListView over the site adapter is passed as the
        // click's parent. Position 0 is Beta.
        ListView suggestions = new ListView(form);
        suggestions.setAdapter(site.getAdapter());
        site.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("Beta", site.getText().toString());
        // Choosing a suggestion copies that site's stored coordinates into the form.
        assertEquals(Integer.valueOf(46000002), form.latitude);
        assertEquals(Integer.valueOf(16000032), form.longitude);
    }

    /**
     * Returns the dialog so callers can check the outcome: accepted input closes it, rejected
     * input leaves it showing.
     */
    static Dialog coordDialog(SpotLocationActivity spot, String lat, String lng) {
        spot.showCoordEntryDialog(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.latitude)).setText(lat);
        ((EditText) dialog.findViewById(R.id.longtitude)).setText(lng);
        dialog.findViewById(R.id.set_coords).performClick();
        return dialog;
    }

    /**
     * A down and an up at the same instant and point make a tap. x and y are relative to the view.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns null when no child has that description, so a caller that clicks the result would
     * throw.
     */
    static View findMarker(ViewGroup map, String title) {
        for (int i = 0; i < map.getChildCount(); i++) {
            if (title.equals(map.getChildAt(i).getContentDescription())) {
                return map.getChildAt(i);
            }
        }
        return null;
    }
}
