/*
 * Tests buying logs: the home screen's stock view or the out-of-stock dialog opens PurchaseDialog,
 * which starts BillingService, and purchaseDialog creates that service as the system would, after
 * which the dialog shows. The store answers through BillingStore's static signer: with none set
 * the purchase ends CANCELED, while the paid test sets an RSA signer and the Security shadow makes
 * the app verify with the matching public key. Static billing state outlives a test, so @Before
 * clears BillingManager's purchase and service and PurchaseDialog's dialog, and @After removes the
 * signer.
 */
package welnetra.testas.du.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.BillingStore;
import welnetra.testas.du.AppTestCase;
import welnetra.testas.du.R;
import welnetra.testas.du.Sample2Activity;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.Prefs;

/**
 * Buying logs through PurchaseDialog against the store stand-in. For the paid case the stand-in
 * signs with a key pair made here, and Security checks the signature against its public half.
 */
@Config(shadows = PurchaseDialogTest.TestKeySecurity.class)
public class PurchaseDialogTest extends AppTestCase {
    /**
     * Credentials registered by loggedInHome.
     */
    static final String EMAIL = "diver@example.com", PASSWORD = "secret1";
    /**
     * Static because the static shadow method reads it; only the paid test sets it.
     */
    static KeyPair storeKeys;

    /**
     * Replaces Security.generatePublicKey in every test of this class: the encoded key argument is
     * ignored and storeKeys' public key returned, so only signatures made with its private key
     * verify.
     */
    @Implements(Security.class)
    public static class TestKeySecurity {
        @Implementation
        protected static PublicKey generatePublicKey(String encodedPublicKey) {
            return storeKeys.getPublic();
        }
    }

    @Before
    public void resetBilling() {
        // Without clearing these, a purchase, service or dialog left by an earlier test would be
        // seen by the next.
        BillingManager.currentPurchase = null;
        BillingManager.service = null;
        PurchaseDialog.dialog = null;
    }

    @After
    public void unpaidStore() throws Exception {
        // Back to no signer, so later tests start with purchases that end cancelled.
        setStoreSigner(null);
    }

    static void setStoreSigner(BillingStore.Signer signer) throws Exception {
        // signer is a private static field, so it is set by reflection with a null target.
        Field field = BillingStore.class.getDeclaredField("signer");
        field.setAccessible(true);
        field.set(null, signer);
    }

    Sample2Activity loggedInHome() {
        // Registering fails if EMAIL already has an account; the saved credentials then make the
        // app treat the user as logged in.
        assertTrue(CommunicationManager.registerUser(EMAIL, PASSWORD));
        DialogHelper.saveCredentials(RuntimeEnvironment.getApplication(), EMAIL, PASSWORD);
        return startHome();
    }

    /** Starts the service PurchaseDialog asked for, as the system would, and returns the dialog. */
    static Dialog purchaseDialog() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails unless the service PurchaseDialog started is BillingService.
        assertEquals(BillingService.class.getName(), started.getComponent().getClassName());
        // Creating the service is what brings up the dialog, read next as the latest one shown.
        Robolectric.buildService(BillingService.class, started).create();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void idle() {
        // Runs what is posted to the main looper, such as results handed back from background
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean loginChooserShown(Sample2Activity home) {
        // Fragment transactions commit through the main looper, so it is idled before the lookup.
        idle();
        return home.getSupportFragmentManager().findFragmentByTag("login_chooser_dialog") != null;
    }

    @Test
    public void buyingWithoutLoginShowsLoginChooser() {
        Sample2Activity home = startHome();
        home.findViewById(R.id.stock_holder).performClick();
        assertTrue(loginChooserShown(home));
        // Without a login no billing service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void unpaidStoreEndsPurchaseCancelledAndCancelDropsRequest() {
        Sample2Activity home = loggedInHome();
        home.findViewById(R.id.stock_holder).performClick();
        Dialog dialog = purchaseDialog();
        assertEquals("30 logs", ((TextView) dialog.findViewById(R.id.buy_30)).getText().toString());
        assertEquals("70 logs", ((TextView) dialog.findViewById(R.id.buy_70)).getText().toString());
        assertEquals("100 logs", ((TextView) dialog.findViewById(R.id.buy_100)).getText().toString());
        View buy = dialog.findViewById(R.id.purchase_button);

        buy.performClick();
        // With no amount chosen, the button only shows a toast.
        assertEquals("Choose how many logs to buy.", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.buy_30).performClick();
        buy.performClick();
        // Disabled while the request runs; once the looper is idled the store's answer arrives,
        // and without a signer the purchase is CANCELED, the button enabled again and the progress
        // dialog hidden.
        assertFalse(buy.isEnabled());
        idle();
        assertEquals(PurchaseState.CANCELED, BillingManager.currentPurchase.purchaseState);
        assertTrue(buy.isEnabled());
        assertFalse(PurchaseDialog.progressDialog.isShowing());

        // Cleared so that the check after cancelling shows cancel leaves no purchase, rather than
        // finding the earlier cancelled one.
        BillingManager.currentPurchase = null;
        // buy_30 is still chosen, so this starts a new request, which cancel then drops.
        buy.performClick();
        dialog.findViewById(R.id.cancel_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(BillingManager.currentPurchase);
        // Nothing was bought, so the stock stays at 10.
        assertEquals("10", ((TextView) home.findViewById(R.id.stock_size)).getText().toString());
    }

    @Test
    public void paidPurchaseIsLoggedAndAddsToStock() throws Exception {
        // A fresh RSA key pair per run, shared by the signer below and the shadowed Security.
        storeKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        setStoreSigner(new BillingStore.Signer() {
            public String sign(String data) {
                try {
                    // SHA1withRSA over the data's bytes, then Base64-encoded.
                    Signature signature = Signature.getInstance("SHA1withRSA");
                    signature.initSign(storeKeys.getPrivate());
                    signature.update(data.getBytes());
                    return Base64.getEncoder().encodeToString(signature.sign());
                } catch (Exception e) {
                    // sign cannot throw checked exceptions, so failures are rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        });
        Sample2Activity home = loggedInHome();
        home.findViewById(R.id.stock_holder).performClick();
        Dialog dialog = purchaseDialog();
        dialog.findViewById(R.id.buy_70).performClick();
        dialog.findViewById(R.id.purchase_button).performClick();

        Dialog finish = dialog;
        // The finish dialog appears after background work, so this polls up to 100 times, 50 ms
        // apart (about 5 s), idling the looper and taking the latest dialog until one has
        // amount_purchased.
        for (int i = 0; i < 100 && finish.findViewById(R.id.amount_purchased) == null; i++) {
            Thread.sleep(50);
            idle();
            finish = ShadowDialog.getLatestDialog();
        }
        assertFalse(dialog.isShowing());
        assertEquals("70", ((TextView) finish.findViewById(R.id.amount_purchased)).getText().toString());
        // 80 = the 10 logs the account started with + the 70 bought.
        assertEquals("80", ((TextView) finish.findViewById(R.id.curr_stock)).getText().toString());
        assertEquals("80", ((TextView) home.findViewById(R.id.stock_size)).getText().toString());
        // The server's stock agrees: 80 ids joined with "|" split into a count of 80, which is not
        // above a stock of 80, so the check passes; 81 would exceed it.
        assertTrue(CommunicationManager.checkStock(EMAIL, PASSWORD, String.join("|", Collections.nCopies(80, "x"))));
    }

    @Test
    public void exceededStockWithoutLoginOffersLogin() {
        // Zero logs left, so creating a log shows the out-of-stock dialog instead of starting an
        // activity.
        Prefs.putInt("amount_of_logs", 0);
        Sample2Activity home = startHome();
        home.showCreateNewLog(new View(home));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Without a login the purchase button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.purchase_button).getVisibility());

        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());

        home.showCreateNewLog(new View(home));
        dialog = ShadowDialog.getLatestDialog();
        // The login button closes the dialog and opens the login chooser.
        dialog.findViewById(R.id.login_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(loginChooserShown(home));
    }

    @Test
    public void exceededStockWithLoginOffersPurchase() {
        Prefs.putInt("amount_of_logs", 0);
        Sample2Activity home = loggedInHome();
        home.showCreateNewLog(new View(home));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With a login the login button is hidden instead.
        assertEquals(View.GONE, dialog.findViewById(R.id.login_button).getVisibility());

        // Purchase closes this dialog and starts BillingService, whose dialog offers the amounts.
        dialog.findViewById(R.id.purchase_button).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(purchaseDialog().findViewById(R.id.buy_30));
    }
}
