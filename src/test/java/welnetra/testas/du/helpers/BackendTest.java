/*
 * Checks CommunicationManager's register and login calls against a BackendServer started fresh for
 * each test. @Before puts it on a free port and points backend.url at it; @After stops it, which
 * clears its accounts, and removes the property.
 */
package welnetra.testas.du.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Before
    public void startBackend() throws Exception {
        int port = BackendServer.start(0);
        System.setProperty("backend.url", "http://127.0.0.1:" + port + "/ajax.php");
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
        System.clearProperty("backend.url");
    }

    @Test
    public void registeredUserLogsInOnlyWithHisPassword() {
        assertTrue(CommunicationManager.registerUser("diver@example.com", "secret1"));
        assertTrue(CommunicationManager.checkUserLogin("diver@example.com", "secret1"));
        // A wrong password fails, as sign-in accepts only the account's password or token.
        assertFalse(CommunicationManager.checkUserLogin("diver@example.com", "wrong1"));
    }
}
