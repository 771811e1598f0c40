package welnetra.testas.du;

import android.widget.TabHost;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import backend.BackendServer;
import welnetra.testas.du.helpers.Prefs;

/**
 * Runs the app under Robolectric against the backend stand-in, started on a free port for each
 * test. Robolectric's own TabHost shadows create no tab views, so the real TabHost runs here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestCase.RealTabHost.class, AppTestCase.RealTabSpec.class})
public abstract class AppTestCase {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Before
    public void startBackend() throws Exception {
        String url = "http://127.0.0.1:" + BackendServer.start(0) + "/ajax.php";
        System.setProperty("backend.url", url);
        System.setProperty("service.url", url);
        Prefs.init(RuntimeEnvironment.getApplication());
        // Every test starts signed out of the Facebook stand-in.
        Session.setActiveSession(null);
        for (String field : new String[]{"email", "first_name", "middle_name", "last_name", "birthday"}) {
            System.clearProperty("facebook.user." + field);
        }
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
        System.clearProperty("backend.url");
        System.clearProperty("service.url");
    }

    protected Sample2Activity startHome() {
        return Robolectric.buildActivity(Sample2Activity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("welnetra.testas.du")).setup().get();
    }
}
