package welnetra.testas.du;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsHomeScreenWithStockAndNoSync() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("welnetra.testas.du");
        Sample2Activity home = Robolectric.buildActivity(Sample2Activity.class, launcher).setup().get();

        assertEquals(Sample2Activity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("10", ((TextView) home.findViewById(R.id.stock_size)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.logs_used)).getText().toString());
        assertEquals("-", ((TextView) home.findViewById(R.id.last_sync)).getText().toString());
    }
}
