package welnetra.testas.du;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.Callable;

import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.DialogHelper;

/** Jobs against the backend stand-in: waits for background work and drives dialogs. */
public abstract class BackendJobTestCase extends AppTestCase {
    static final String EMAIL = "diver@example.com", PASSWORD = "secret1";
    Sample2Activity home;

    @Before
    public void resetSignIn() {
        Session.setActiveSession(null);
        for (String field : new String[]{"email", "first_name", "middle_name", "last_name", "birthday"}) {
            System.clearProperty("facebook.user." + field);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    static boolean toastIs(int message) {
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

    /** Saves a dive on this device and returns its id. */
    static String saveDive(String site) {
        HashMap<String, String> dive = new HashMap<>();
        dive.put("date", "2014.05.17");
        dive.put("site", site);
        dive.put("country", "Egypt");
        dive.put("depth", "18");
        new DiveLogDbManager(RuntimeEnvironment.getApplication()).saveDive(dive);
        return new DiveLogDbManager(RuntimeEnvironment.getApplication()).getJoinedDiveIds().replaceAll(".*\\|", "");
    }
}
