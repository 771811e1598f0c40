/*
 * Drives the account screens of the home activity end to end against the local BackendServer:
 * creating an account, logging in by email, asking for a password reminder, and signing in or
 * connecting through Facebook. Each test taps real dialog views found by fragment tag, then polls
 * with waitFor while background requests run. It checks the outcome in three places: the latest
 * toast text, the values saved in Prefs, and the server's own records such as its devices and
 * reminders.
 */
package welnetra.testas.du;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.PersonalInfoStore;
import welnetra.testas.du.helpers.Prefs;

public class AccountJobsTest extends BackendJobTestCase {

    /**
     * Opens the registration form by the purchase route: with nobody signed in, showPurchaseDialog
     * shows the login chooser, and its create-account button replaces it with the registration
     * dialog. Sets the shared home field, which dialogView needs before it can look fragments up.
     */
    private View createAccountForm() throws Exception {
        home = startHome();
        home.showPurchaseDialog((View) null);
        dialogView("login_chooser_dialog").findViewById(R.id.create_account).performClick();
        return dialogView("registration_dialog");
    }

    /**
     * Fills all three fields before tapping confirm, so each call fully replaces what the previous
     * submit left in the same form.
     */
    private void submit(View form, String email, String password, String repeat) {
        fill(form, R.id.nu_email, email);
        fill(form, R.id.nu_password, password);
        fill(form, R.id.nu_repeat_password, repeat);
        form.findViewById(R.id.create_confirm).performClick();
    }

    @Test
    public void createAccountStoresCredentialsAndSendsPushIdWithEmail() throws Exception {
        String email = "ann@blue-reef.example.com";
        submit(createAccountForm(), email, PASSWORD, PASSWORD);

        // The email is saved only after the server replies, so it is polled for; the password is
        // read once the email is there.
        waitFor(() -> email.equals(Prefs.getString("email", null)));
        assertEquals(PASSWORD, Prefs.getString("password", null));
        assertTrue(CommunicationManager.checkUserLogin(email, PASSWORD));
        // The push id the app keeps under gcm_device_id keys the server's device record, and that
        // record must carry the new account's email.
        assertEquals(email, BackendServer.devices.get(Prefs.getString("gcm_device_id", "")).get("email").getAsString());
    }

    @Test
    public void createAccountFormRefusals() throws Exception {
        View form = createAccountForm();
        // All-empty fields are refused silently: no toast appears at all.
        submit(form, "", "", "");
        assertNull(ShadowToast.getTextOfLatestToast());
        // These checks run on the device, in order, on the same form: a repeat that differs gives
        // the mismatch toast, then an address without an at sign gives the bad-email toast, both
        // without waiting.
        submit(form, EMAIL, PASSWORD, "other1");
        assertTrue(toastIs(R.string.msg_passwords_not_match));
        submit(form, "diver.example.com", PASSWORD, PASSWORD);
        assertTrue(toastIs(R.string.msg_incorrect_email));

        // Registering EMAIL directly on the server first means the next submit reaches the server
        // and is refused there, hence the wait.
        CommunicationManager.registerUser(EMAIL, "taken1");
        submit(form, EMAIL, PASSWORD, PASSWORD);
        waitFor(() -> toastIs(R.string.msg_email_already_registered));

        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = network.getActiveNetworkInfo();
        // With no active network the app refuses before sending anything; the saved network info
        // is put back so the next step reaches the server again.
        shadowOf(network).setActiveNetworkInfo(null);
        submit(form, "new@example.com", PASSWORD, PASSWORD);
        assertTrue(toastIs(R.string.no_connection));
        shadowOf(network).setActiveNetworkInfo(active);

        // The server fails: no account is made, and none is stored.
        BackendServer.stop();
        submit(form, "new@example.com", PASSWORD, PASSWORD);
        waitFor(() -> toastIs(R.string.msg_error_registering_user));
        assertNull(Prefs.getString("email", null));
    }

    @Test
    public void emailLoginStoresCredentialsFetchesStockAndStartsFirstSync() throws Exception {
        CommunicationManager.registerUser(EMAIL, PASSWORD);
        // Stock is set to 3 on the device so that the 10 asserted at the end can only come from
        // the server after login.
        Prefs.putInt("amount_of_logs", 3);
        home = startHome();
        // Tapping the sync area while signed out leads to the login chooser.
        home.findViewById(R.id.sync_holder).performClick();
        dialogView("login_chooser_dialog").findViewById(R.id.login_email).performClick();
        View login = dialogView("login_dialog");
        fill(login, R.id.nu_email, EMAIL);
        fill(login, R.id.nu_password, "wrong1");
        login.findViewById(R.id.login_confirm).performClick();
        waitFor(() -> toastIs(R.string.msg_incorrect_credentials));
        // After a wrong password nothing is stored.
        assertNull(Prefs.getString("email", null));

        // The same open dialog is reused with the right password, and the sync-complete toast
        // shows that the first sync ran after login.
        fill(login, R.id.nu_password, PASSWORD);
        login.findViewById(R.id.login_confirm).performClick();
        waitFor(() -> toastIs(R.string.msg_sync_complete));
        assertEquals(PASSWORD, Prefs.getString("password", null));
        assertEquals("10", ((TextView) home.findViewById(R.id.stock_size)).getText().toString());
    }

    @Test
    public void passwordReminderAsksTheServerForALongEnoughEmail() throws Exception {
        CommunicationManager.registerUser(EMAIL, PASSWORD);
        // Built through a controller rather than startHome, so the same activity can be recreated
        // below.
        ActivityController<Sample2Activity> screen = Robolectric.buildActivity(Sample2Activity.class).setup();
        home = screen.get();
        home.showPurchaseDialog((View) null);
        dialogView("login_chooser_dialog").findViewById(R.id.login_email).performClick();
        dialogView("login_dialog").findViewById(R.id.forgot_password).performClick();
        // The dialog comes back when the screen is rebuilt, as after a rotation.
        home = screen.recreate().get();
        View reminder = dialogView("password_reminder_dialog");
        // A five-character address is turned down on the device, with no wait, before any request
        // is sent.
        fill(reminder, R.id.remind_email, "a@b.c");
        reminder.findViewById(R.id.send_password).performClick();
        assertTrue(toastIs(R.string.enter_your_email_reminder));

        fill(reminder, R.id.remind_email, EMAIL);
        reminder.findViewById(R.id.send_password).performClick();
        waitFor(() -> toastIs(R.string.msg_reminder_sent));
        // The server records each reminder request; its first entry holds the address asked for.
        assertEquals(EMAIL, BackendServer.reminders.get(0));
    }

    @Test
    public void facebookLoginStoresServerTokenAndFillsPersonalInfo() throws Exception {
        home = startHome();
        home.showPurchaseDialog((View) null);
        View chooser = dialogView("login_chooser_dialog");
        chooser.findViewById(R.id.authButton).performClick();
        // With no facebook.user properties set, the first tap signs nobody in; idling the looper
        // lets that tap finish before checking that nothing was stored.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(Prefs.getString("email", null));

        // These properties supply the Facebook profile the app reads on the next tap.
        System.setProperty("facebook.user.email", "fb@example.com");
        System.setProperty("facebook.user.first_name", "Ann");
        System.setProperty("facebook.user.middle_name", "Marie");
        System.setProperty("facebook.user.last_name", "Lee");
        System.setProperty("facebook.user.birthday", "07/14/1990");
        chooser.findViewById(R.id.authButton).performClick();
        // Success shows as the chooser dialog going away.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("login_chooser_dialog") == null);
        assertTrue(Prefs.getBoolean("fb_connected", false));
        assertEquals("fb@example.com", Prefs.getString("email", null));
        // The password stored for a Facebook sign-in is one the server accepts for that email.
        assertTrue(CommunicationManager.checkUserLogin("fb@example.com", Prefs.getString("password", null)));
        PersonalInfoStore.init(home);
        assertEquals("Ann", PersonalInfoStore.getString("name", ""));
        // Middle and last names are joined into the surname field.
        assertEquals("Marie Lee", PersonalInfoStore.getString("surname", ""));
        // The birthday month is stored zero-based: July, 07, becomes 6.
        assertEquals(6, PersonalInfoStore.getInt("birthdate_month", 0));
        assertEquals(1990, PersonalInfoStore.getInt("birthdate_year", 0));
    }

    @Test
    public void facebookConnectNeedsTheStoredEmail() throws Exception {
        // Credentials saved without the UI make the home screen offer the connect item.
        logIn();
        home = startHome();
        View item = home.findViewById(R.id.drawer_fb_connect);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        View connect = dialogView("fb_connect_dialog");
        // A Facebook email different from the stored one is refused, and fb_connected stays false.
        System.setProperty("facebook.user.email", "other@example.com");
        connect.findViewById(R.id.authButton).performClick();
        waitFor(() -> toastIs(R.string.msg_error_connecting_user));
        assertFalse(Prefs.getBoolean("fb_connected", false));

        // With matching emails, a second tap in the same dialog connects.
        System.setProperty("facebook.user.email", EMAIL);
        connect.findViewById(R.id.authButton).performClick();
        waitFor(() -> Prefs.getBoolean("fb_connected", false));
    }
}
