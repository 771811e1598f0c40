/*
 * Base for tests that talk to the local BackendServer. It shares the home activity and a test
 * account, resets and drains the app's static sync tasks around each test, and offers helpers to
 * wait on background work, read toasts, find dialog views and fill fields. Other helpers put data
 * straight into the local database or onto the server, so a test can begin from a known state
 * without going through the UI.
 */
package welnetra.testas.du;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import welnetra.testas.dive.db.CommentsDbHelper;
import welnetra.testas.dive.db.ConditionsDbHelper;
import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.dive.db.GearInfoDbHelper;
import welnetra.testas.dive.db.GeneralInfoDbHelper;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.SyncHelper;

/** Jobs against the backend stand-in: waits for background work and drives dialogs. */
public abstract class BackendJobTestCase extends AppTestCase {
    /**
     * Test account used by logIn and by tests that register or log in through the UI.
     */
    static final String EMAIL = "diver@example.com", PASSWORD = "secret1";
    /**
     * Each test sets this before calling dialogView, which looks fragments up on this activity.
     */
    Sample2Activity home;

    @Before
    public void resetSignInAndSyncs() throws Exception {
        syncTasks().clear();
        Sample2Activity.syncTask = null;
    }

    /** Lets the syncs a test started end before the next test. */
    @After
    public void finishSyncs() throws Exception {
        // As the subclass's @After it runs before AppTestCase.stopBackend, so running syncs can
        // still reach the server while they finish.
        waitFor(() -> (Sample2Activity.syncTask == null || Sample2Activity.syncTask.getStatus() == AsyncTask.Status.FINISHED)
                && syncTasks().values().stream().allMatch(task -> task.getStatus() == AsyncTask.Status.FINISHED));
    }

    @SuppressWarnings("unchecked")
    static Map<Object, AsyncTask<?, ?, ?>> syncTasks() throws Exception {
        // The tasks map is a private static field of SyncHelper, read by reflection.
        Field tasks = SyncHelper.class.getDeclaredField("runningSyncTasks");
        tasks.setAccessible(true);
        return (Map<Object, AsyncTask<?, ?, ?>>) tasks.get(null);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds with 20 ms sleeps, about ten seconds plus idling time, before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null result counts as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    static boolean toastIs(int message) {
        // Compares only with the latest toast, so a matching toast followed by any other gives
        // false.
        return RuntimeEnvironment.getApplication().getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    View dialogView(String tag) throws Exception {
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    static void fill(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void logIn() {
        CommunicationManager.registerUser(EMAIL, PASSWORD);
        DialogHelper.saveCredentials(RuntimeEnvironment.getApplication(), EMAIL, PASSWORD);
    }

    /** Saves a dive on this device. */
    static void saveDive(String id, String site) {
        // Only these fields are set; the rest of the dive is left out of the map.
        HashMap<String, String> dive = new HashMap<>();
        dive.put("_id", id);
        dive.put("date", "2014.05.17");
        dive.put("site", site);
        dive.put("country", "Egypt");
        dive.put("depth", "18");
        dive.put("depth_unit", "m");
        new DiveLogDbManager(RuntimeEnvironment.getApplication()).saveDive(dive);
    }

    /** Another device of the account uploads a dive with every column, as the app sends them. */
    static void otherDeviceSaves(String id, String site) {
        HashMap<String, String> request = new HashMap<>();
        // Every column of the four tables is first put with the _1 suffix and a null value, then
        // the few below overwrite their entries.
        for (String[] columns : new String[][]{GeneralInfoDbHelper.allColumns, GearInfoDbHelper.COLUMNS,
                ConditionsDbHelper.COLUMNS, CommentsDbHelper.COLUMNS}) {
            for (String column : columns) {
                request.put(column + "_1", null);
            }
        }
        request.put("_id_1", id);
        request.put("site_1", site);
        request.put("date_1", "2014-06-01");
        request.put("country_1", "Malta");
        // Sent under its own device id string, other-device.
        CommunicationManager.saveDives(EMAIL, PASSWORD, request, "other-device");
    }

    /** The account's profile (name Ann) and certificate 7, saved from another device. */
    static void serverHasProfileAndCertificate() throws Exception {
        HashMap<String, String> profile = new HashMap<>();
        profile.put("name", "Ann");
        CommunicationManager.savePersonalInfo(EMAIL, PASSWORD, profile);
        CommunicationManager.saveCertificates(EMAIL, PASSWORD, "", new JSONArray().put(new JSONObject().put("_id", "7").put("name", "Open Water")));
    }
}
