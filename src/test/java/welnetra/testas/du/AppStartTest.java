/*
 * Starts the home screen from the launcher intent on a fresh install and checks its counters: a
 * stock of 10 logs, none used, and a dash for the last sync.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherStartsHomeScreenWithStockAndNoSync() {
        Sample2Activity home = startHome();

        assertEquals("10", ((TextView) home.findViewById(R.id.stock_size)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.logs_used)).getText().toString());
        assertEquals("-", ((TextView) home.findViewById(R.id.last_sync)).getText().toString());
    }
}
