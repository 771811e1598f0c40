/*
 * Verifies signed purchase data and turns its orders into PurchaseInfo objects. When a signature
 * is given, parsePurchases checks it as SHA1withRSA against the embedded public key. It then
 * parses the JSON and accepts it only if its nonce is in the static set filled by generateNonce. A
 * successful parse removes that nonce, so the same response is not accepted twice. Callers must
 * get the nonce from generateNonce before the data carrying it is parsed.
 */
package welnetra.testas.du.billing;

import android.text.TextUtils;
import android.util.Log;

import welnetra.testas.du.billing.util.Base64Decoder;
import welnetra.testas.du.billing.util.Base64DecoderException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Security {
    private static final SecureRandom random = new SecureRandom();
    // Public key used to verify the signature of signed purchase data.
    public static final String PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArC7qxvcXfDFxHngbhFU5qqD8B0Upq0oo2xjtcUefH9qqDa7ha1hy6CSE7PmLNLD5dpHeA9XC58/BHzI1SF7DXPdYbzepbtWgqnZmTkA/X9Q0SFa7b8qL6tQ0nDp4kBgEL37pQdJGfs/dd3IcRXVAg54MxOne808VP+80i0HKw4TGzp2XIlU5KpZisqDM7yO4I93CSEmw14edOK26blZuDNdksWGU98+pGdv1yisJINgIdXiE7xEZnvSmysWdkw+iGw8Ke14pnytHnDgnwPbF/ff9H3WHs4JksOjYZqJwNPx1CE0Sk8dkOKTIfMNuP9+vUOv9LF5cko7GKD6BO1e85wIDAQAB";
    /**
     * Issued nonces not yet consumed, shared by every caller in the process.
     */
    private static HashSet<Long> nonces = new HashSet<Long>();
    /**
     * Records a fresh random long; a repeated value stays in the set only once.
     */
    public static long generateNonce() {
        long nonce = random.nextLong();
        nonces.add(nonce);
        return nonce;
    }
    public static void removeNonce(long nonce) {
        nonces.remove(nonce);
    }
    public static boolean isNonceKnown(long nonce) {
    	return nonces.contains(nonce);
    }
    /**
     * Returns null if the data is null, a given signature does not match, the JSON is invalid, the
     * nonce is unknown or any order is malformed. Otherwise it returns the list of orders, which
     * may be empty. An empty or null signature skips the check and leaves verified false, so only
     * non-PURCHASED orders come through.
     */
    public static ArrayList<PurchaseInfo> parsePurchases(String signedData, String signature) {
        if (signedData == null) {
            Log.e("BillingService", "data is null");
            return null;
        }
        Log.i("BillingService", "signedData: " + signedData);
        boolean verified = false;
        if (!TextUtils.isEmpty(signature)) {
            PublicKey key = Security.generatePublicKey(PUBLIC_KEY);
            verified = Security.verifySignature(key, signedData, signature);
            if (!verified) {
                Log.w("BillingService", "signature does not match data.");
                return null;
            }
        }
        long nonce;
        JSONArray orders;
        int numOrders;
        try {
            JSONObject json = new JSONObject(signedData);
            // optLong reads a missing nonce as 0, which passes the check below only if 0 was
            // issued.
            nonce = json.optLong("nonce");
            orders = json.optJSONArray("orders");
            // A missing orders array counts as zero orders, which gives an empty list.
            numOrders = orders != null ? orders.length() : 0;
        } catch (JSONException e) {
            return null;
        }
        if (!Security.isNonceKnown(nonce)) {
            Log.w("BillingService", "Nonce not found: " + nonce);
            return null;
        }
        ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
        for (int i = 0; i < numOrders; i++) {
            try {
                JSONObject jElement = orders.getJSONObject(i);
                PurchaseState purchaseState = PurchaseState.fromIndex(jElement.getInt("purchaseState"));
                String productId = jElement.getString("productId");
                // packageName is not stored, but a missing key throws here and makes the whole
                // parse return null.
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                // A missing orderId becomes an empty string, while a missing notificationId or
                // developerPayload stays null.
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);
                // If the purchase state is PURCHASED, then we require a
                // verified signature.
                if (purchaseState == PurchaseState.PURCHASED && !verified) {
                    continue;
                }
                purchases.add(new PurchaseInfo(purchaseState, notifyId, productId, orderId, purchaseTime, developerPayload));
            } catch (JSONException e) {
                Log.e("BillingService", "JSON exception: ", e);
                // One bad order discards the whole batch, and the nonce stays in the set.
                return null;
            }
        }
        removeNonce(nonce);
        return purchases;
    }
    /**
     * Decodes a base64 X.509 key into an RSA PublicKey. A missing RSA provider throws
     * RuntimeException, a bad key spec throws IllegalArgumentException, and undecodable base64
     * returns null.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64Decoder.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("BillingService", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            Log.e("BillingService", "Base64DecoderException.", e);
            return null;
        }
    }
    /**
     * Each of the four caught exceptions is logged and reported as false, so callers see only true
     * or false.
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        Log.i("BillingService", "signature: " + signature);
        try {
            java.security.Signature signatureAlgorithm = java.security.Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes() uses the platform default charset, so the verified bytes depend on it.
            signatureAlgorithm.update(signedData.getBytes());
            byte[] signatureBytes = Base64Decoder.decode(signature);
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e("BillingService", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("BillingService", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("BillingService", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("BillingService", "Signature exception.");
        } catch (Base64DecoderException e) {
            Log.e("BillingService", "Base64DecoderException.", e);
        }
        return false;
    }
}
