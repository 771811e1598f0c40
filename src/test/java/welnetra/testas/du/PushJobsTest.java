/*
 * Checks push handling end to end under Robolectric: starting the home screen registers the app's
 * push id with the local backend server, and pushes passed through the broadcast receiver make the
 * intent service show a notification or pull dives, certificates and personal data from the
 * server. Each test logs in and prepares data through the inherited helpers, then calls push for
 * each message. It uses waitFor because the service's results are checked only after they appear.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import backend.BackendServer;
import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.PersonalInfoStore;
import welnetra.testas.du.helpers.Prefs;
import welnetra.testas.du.services.GcmIntentService;

public class PushJobsTest extends BackendJobTestCase {
    /**
     * The Robolectric application, shared by push and the tests so broadcasts, started services
     * and system services all come from one context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** GCM delivers a push to the app's receiver, which hands it to the service. */
    private void push(Intent message) {
        // An ordered broadcast with the GCM receive action and the package as category; the extras
        // of message form the payload the service reads.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()), null);
        // Robolectric queues the broadcast on the main looper; idling it runs the receiver, so its
        // service start is recorded before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService calls without running them, so the recorded intent is
        // used to build the service and run one start command with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Payload of an autosync push; callers add further extras, such as the ids as JSON-array text.
     */
    private Intent autosync(String type) {
        return new Intent().putExtra("type", "autosync").putExtra("autosync_type", type);
    }

    @Test
    public void appSendsItsPushIdAndPushesShowNotificationsAndUpdateDives() throws Exception {
        logIn();
        saveDive("1400000001", "Blue Hole");
        Prefs.putLong("last_sync_date", System.currentTimeMillis() / 1000L);
        home = startHome();
        // Starting home must have sent the push id stored under gcm_device_id to the server,
        // together with the logged-in email.
        assertEquals(EMAIL, BackendServer.devices.get(Prefs.getString("gcm_device_id", "")).get("email").getAsString());

        push(new Intent().putExtra("type", "notification").putExtra("title", "News").putExtra("content", "New sites").putExtra("open_app", "true"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled, as the notification may be posted after startCommand returns.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Sample2Activity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getResources().getColor(R.color.notification_led), shown.ledARGB);

        // The server now holds a new site for the same dive; an autosync push naming its id must
        // bring that site into the local database.
        otherDeviceSaves("1400000001", "Blue Lagoon");
        push(autosync("dives").putExtra("ids", "[1400000001]"));
        DiveLogDbManager db = new DiveLogDbManager(app);
        waitFor(() -> "Blue Lagoon".equals(db.getGeneralInfo("1400000001").get("site")));
    }

    @Test
    public void autosyncPushesDownloadCertificatesAndPersonalData() throws Exception {
        logIn();
        Prefs.putLong("last_sync_date", System.currentTimeMillis() / 1000L - 100);
        Prefs.putLong("last_certificate_sync_date", System.currentTimeMillis() / 1000L - 100);
        home = startHome();
        serverHasProfileAndCertificate();

        push(autosync("certificates"));
        push(autosync("personal_data"));
        // The store must be initialised with the app before getString is used in the wait below.
        PersonalInfoStore.init(app);
        // Passes only when both pushes are handled: the test expects certificate id 7 and the name
        // Ann from the server data prepared above.
        waitFor(() -> "7".equals(new DiveLogDbManager(app).getJoinedCertificateIds())
                && "Ann".equals(PersonalInfoStore.getString("name", "")));
    }
}
