package store;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service. It answers unpaid: billing is supported,
 * but the checkout of every purchase request ends cancelled, reported like the store reports an
 * order, as order data in state CANCELED, unsigned since the stand-in holds no signing key.
 *
 * Only test code can make it answer paid, by setting the package-private field signer (through
 * reflection) to a Signer it implements; nothing in the app or in stubs/ sets it. With a signer the
 * order is in state PURCHASED and its data is signed by it.
 */
public class BillingStore {
    public static final int RESULT_OK = 0;

    private static final int STATE_PURCHASED = 0;
    private static final int STATE_CANCELED = 1;

    /** Receives the store's answer to a purchase request, on the main thread. */
    public interface Listener {
        void onPurchaseStateChanged(String signedData, String signature);
    }

    /** Plays the store's signing key: returns the Base64 signature of the data. */
    public interface Signer {
        String sign(String signedData);
    }

    static Signer signer = null;

    public static int checkBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /**
     * Accepts the request and answers it later on the main thread, as the checkout ends.
     */
    public static int requestPurchase(final String packageName, final String productId, final long nonce,
            final Listener listener) {
        final Signer paidBy = signer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String signedData;
                try {
                    JSONObject order = new JSONObject();
                    order.put("purchaseState", paidBy != null ? STATE_PURCHASED : STATE_CANCELED);
                    order.put("productId", productId);
                    order.put("packageName", packageName);
                    order.put("purchaseTime", System.currentTimeMillis());
                    order.put("orderId", nonce + "." + System.nanoTime());
                    JSONObject data = new JSONObject();
                    data.put("nonce", nonce);
                    data.put("orders", new JSONArray().put(order));
                    signedData = data.toString();
                } catch (JSONException e) {
                    Log.e("BillingStore", "Could not build the order.", e);
                    return;
                }
                listener.onPurchaseStateChanged(signedData, paidBy != null ? paidBy.sign(signedData) : "");
            }
        });
        return RESULT_OK;
    }
}
