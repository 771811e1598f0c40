/*
 * Tests the app's sync paths against the local backend server: the home screen's sync button, auto
 * sync by kind of change, and sharing a dive with text built by the server. Each test logs in and
 * prepares local and server data through the inherited helpers, starts the work, then polls with
 * waitFor. It then checks both the home screen labels and the BackendServer.Account kept for
 * EMAIL. PersonalInfoStore is initialised before each test because the tests write and read it.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import backend.BackendServer;
import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.AutoSyncTask.SyncType;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.PersonalInfoStore;
import welnetra.testas.du.helpers.Prefs;
import welnetra.testas.du.helpers.SyncHelper;

public class SyncJobsTest extends BackendJobTestCase {
    /**
     * One database helper over the Robolectric application, read by the tests after syncs finish.
     */
    private final DiveLogDbManager db = new DiveLogDbManager(RuntimeEnvironment.getApplication());

    @Before
    public void initPersonalInfo() {
        PersonalInfoStore.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Text of a TextView on the home screen; home must already be started.
     */
    private String label(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void syncNowExchangesEverythingAndBringsOtherDevicesDives() throws Exception {
        logIn();
        otherDeviceSaves("50", "Reef");
        serverHasProfileAndCertificate();
        // Any bytes do; the upload below relates the file to the other device's dive 50 in the
        // logbook_gallery album.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        CommunicationManager.uploadImage(EMAIL, PASSWORD, "logbook_gallery", photo, "50");
        saveDive("1400000001", "Blue Hole");
        // A local count of 3, so the stock_size check below shows it was replaced by the server's
        // count of 10.
        Prefs.putInt("amount_of_logs", 3);
        home = startHome();

        home.findViewById(R.id.sync_holder).performClick();
        waitFor(() -> toastIs(R.string.msg_sync_complete));
        // Two logs used: the local dive plus dive 50 pulled from the server.
        assertEquals("2", label(R.id.logs_used));
        assertEquals("10", label(R.id.stock_size));
        assertEquals("Ann", PersonalInfoStore.getString("name", ""));
        assertEquals("7", db.getJoinedCertificateIds());
        // The photo uploaded for dive 50 is now listed among that entry's remote files.
        assertEquals(photo.getName(), db.getRelatedFilenames("logbook", "50", "just_remote", false).get(0));
        BackendServer.Account account = BackendServer.accounts.get(EMAIL);
        assertTrue(account.dives.containsKey("1400000001"));
        // The app sent its settings too; booleans reach the server as "1" or "0".
        assertEquals("1", account.preferences.get("show_buddy"));
        assertTrue(account.personalInfo.contains("Ann"));
        // last_sync is read only once the sync task has finished, and must then have left the "-"
        // it shows before.
        waitFor(() -> Sample2Activity.syncTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNotEquals("-", label(R.id.last_sync));

        otherDeviceSaves("51", "Wreck");
        // The sync handler accepts a null view; this second sync pulls dive 51 and raises the
        // count to 3.
        home.doSync(null);
        waitFor(() -> "3".equals(label(R.id.logs_used)));
        assertEquals("Wreck", db.getGeneralInfo("51").get("site"));
    }

    @Test
    public void autoSyncAfterChangesSendsThemToTheServer() throws Exception {
        logIn();
        // Last syncs 100 s back, in seconds; the local changes below are made only after home has
        // started.
        Prefs.putLong("last_sync_date", System.currentTimeMillis() / 1000L - 100);
        Prefs.putLong("last_certificate_sync_date", System.currentTimeMillis() / 1000L - 100);
        home = startHome();
        saveDive("1400000001", "Blue Hole");
        PersonalInfoStore.putString("name", "Ann");
        Prefs.putBoolean("show_buddy", false);
        HashMap<String, String> certificate = new HashMap<>();
        certificate.put("name", "Rescue");
        db.addCertificate(certificate);

        // One auto sync per kind of change; the wait below passes only once the server holds all
        // four.
        for (SyncType type : new SyncType[]{SyncType.DIVES, SyncType.PERSONAL_DATA, SyncType.SETTINGS, SyncType.CERTIFICATES}) {
            SyncHelper.startAutoSync(type);
        }
        BackendServer.Account account = BackendServer.accounts.get(EMAIL);
        waitFor(() -> account.dives.containsKey("1400000001") && account.personalInfo != null
                && "0".equals(account.preferences.get("show_buddy")) && !account.certificates.isEmpty());
        assertTrue(account.personalInfo.contains("Ann"));
        // show_buddy false arrived as "0", and the certificate sent keeps its name.
        assertEquals("Rescue", account.certificates.values().iterator().next().get("name"));
    }

    @Test
    public void autoSyncOfEverythingSendsTheDives() throws Exception {
        logIn();
        Prefs.putLong("last_sync_date", System.currentTimeMillis() / 1000L - 100);
        home = startHome();
        saveDive("1400000001", "Blue Hole");
        // ALL includes the dives.
        SyncHelper.startAutoSync(SyncType.ALL);
        waitFor(() -> BackendServer.accounts.get(EMAIL).dives.containsKey("1400000001"));
    }

    @Test
    public void shareSendsTheServersTextToTheChooserOrAsksForLogin() throws Exception {
        logIn();
        saveDive("1400000001", "Blue Hole");
        // Opens the saved dive by its id, passed as a long extra.
        ViewEntryActivity entry = Robolectric.buildActivity(ViewEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewEntryActivity.class).putExtra("entry_id", 1400000001L)).setup().get();
        entry.shareEntry(null);
        waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        // The chooser wraps the share intent in EXTRA_INTENT; its text is built by the server from
        // the dive fields the app sends, and parts that are missing, empty or "0" are left out, so
        // no time, buddy or comments appear here.
        Intent share = shadowOf(entry).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My dive at Blue Hole, Egypt on 2014.05.17, 18 m deep.", share.getStringExtra(Intent.EXTRA_TEXT));

        // Without a stored password the same call shows the login chooser.
        Prefs.remove("password");
        entry.shareEntry(null);
        waitFor(() -> entry.getSupportFragmentManager().findFragmentByTag("login_chooser_dialog") != null);
    }
}
