package welnetra.testas.du.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import store.BillingStore;

/**
 * Started by PurchaseDialog, holds the connection to the store's billing service: asks it once
 * whether billing is supported, sends purchase requests and hands its answers to BillingManager.
 */
public class BillingService extends Service implements BillingStore.Listener {
	private boolean billingSupported = false;

	@Override
	public void onCreate() {
		super.onCreate();
		billingSupported = ResponseCode.fromIndex(BillingStore.checkBillingSupported(getPackageName())) == ResponseCode.RESULT_OK;
		BillingManager.service = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (BillingManager.service == this) {
			BillingManager.service = null;
		}
		super.onDestroy();
	}

	boolean isBillingSupported() {
		return billingSupported;
	}

	boolean requestPurchase(String productId, long nonce) {
		return ResponseCode.fromIndex(BillingStore.requestPurchase(getPackageName(), productId, nonce, this)) == ResponseCode.RESULT_OK;
	}

	public void onPurchaseStateChanged(String signedData, String signature) {
		BillingManager.purchaseStateChanged(signedData, signature);
	}
}
