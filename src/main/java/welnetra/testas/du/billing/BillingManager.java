package welnetra.testas.du.billing;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * PurchaseDialog's way into billing: requests go out through the running BillingService; the
 * store's answer goes through Security.parsePurchases, lands in currentPurchase and is announced
 * to the purchase handler.
 */
public class BillingManager {
	public static PurchaseInfo currentPurchase = null;
	static BillingService service = null;
	private static Handler purchaseHandler = null;
	private static long pendingNonce;

	public static void setPurchaseHandler(Handler handler) {
		purchaseHandler = handler;
	}

	public static boolean isBillingSupported() {
		return service != null && service.isBillingSupported();
	}

	public static boolean requestPurchase(Context context, String productId) {
		if (service == null) {
			return false;
		}
		pendingNonce = Security.generateNonce();
		return service.requestPurchase(productId, pendingNonce);
	}

	/**
	 * Drops the pending request: its nonce is forgotten, so a late answer no longer parses, and
	 * nobody is told of it; the service stops.
	 */
	public static void cancelPurchaseProcess() {
		Security.removeNonce(pendingNonce);
		purchaseHandler = null;
		if (service != null) {
			service.stopSelf();
		}
	}

	static void purchaseStateChanged(String signedData, String signature) {
		ArrayList<PurchaseInfo> purchases = Security.parsePurchases(signedData, signature);
		if (purchases == null || purchases.isEmpty()) {
			return;
		}
		currentPurchase = purchases.get(0);
		if (purchaseHandler != null) {
			purchaseHandler.sendEmptyMessage(0);
		}
	}
}
