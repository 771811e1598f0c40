/*
 * Checks the home screen's navigation drawer, its swipe hint arrow, the rate prompt, the drawer
 * items and when the Facebook connect items show. Each visit is a new startHome; state that
 * outlives a visit, such as the drawer having been opened or the count of visits, is seen only
 * through what the next home screen shows.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import welnetra.testas.du.helpers.Prefs;

public class HomeScreenTest extends DiveLogTestCase {

    @Test
    public void menuKeyOpensDrawerAndSwipeHintShowsUntilThen() {
        Sample2Activity home = startHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View arrow = home.findViewById(R.id.left_arrow);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Before the drawer has ever been opened, the arrow hinting at it is shown.
        assertEquals(View.VISIBLE, arrow.getVisibility());

        // The menu key opens the options panel, which asks the screen for its menu.
        home.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(View.GONE, arrow.getVisibility());

        // A later home screen hides the arrow as well, so the drawer having been opened is
        // remembered.
        assertEquals(View.GONE, startHome().findViewById(R.id.left_arrow).getVisibility());
    }

    /** Lets the drawer's slide animation run to its end. */
    static void settle(DrawerLayout drawer) {
        // Five rounds of scrolling, each followed by a one-second idle, give the slide time to
        // finish.
        for (int i = 0; i < 5; i++) {
            drawer.computeScroll();
            idle();
        }
    }

    @Test
    public void ratePromptOnlyOnFourthVisit() {
        // Each round starts a new home screen, which counts as one visit.
        for (int visit = 1; visit <= 5; visit++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            startHome();
            AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
            // A prompt counts only if a new dialog appeared, it is showing, and its title is the
            // rate title.
            boolean prompted = after != before && after.isShowing()
                    && shadowOf(after).getTitle().toString().equals(after.getContext().getString(R.string.rate_title));
            assertEquals("visit " + visit, visit == 4, prompted);
        }
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        Sample2Activity home = startHome();
        click(home, R.string.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With nobody signed in, purchase opens the login chooser.
        click(home, R.string.menu_purchase);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("login_chooser_dialog"));
    }

    @Test
    public void facebookConnectItemsOnlyForEmailLoginNotYetConnected() {
        // Without stored credentials the connect item is hidden.
        assertEquals(View.GONE, startHome().findViewById(R.id.drawer_fb_connect).getVisibility());

        Prefs.putString("email", "diver@example.com");
        Prefs.putString("password", "secret1");
        Sample2Activity home = startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.drawer_fb_connect).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.drawer_fb_connect_line).getVisibility());
        click(home, R.string.menu_fb_connect);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("fb_connect_dialog"));

        // Once connected, a new home screen hides the item again.
        Prefs.putBoolean("fb_connected", true);
        assertEquals(View.GONE, startHome().findViewById(R.id.drawer_fb_connect).getVisibility());
    }

    @Test
    public void helpFromDrawerShowsHelpText() {
        Sample2Activity home = startHome();
        click(home, R.string.menu_help);
        HelpActivity help = next(home, HelpActivity.class);
        assertNotNull(withText(help.getWindow().getDecorView(), help.getString(R.string.help_text)));
    }
}
