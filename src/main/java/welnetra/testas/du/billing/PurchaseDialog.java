/*
 * Runs the in-app purchase screen. The user picks a pack of 30, 70 or 100 logs, BillingManager
 * starts the purchase, and a Handler reacts when BillingManager reports the result. A completed
 * purchase is checked through CommunicationManager on a background task, its pack size is added to
 * the "amount_of_logs" preference, and a summary dialog is shown. The static dialog,
 * progressDialog and context fields are shared by every method and by the handler.
 * showPurchaseDialog sets dialog and context, so it must run before showPurchaseError or the
 * handler, which use them without null checks.
 */
package welnetra.testas.du.billing;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import welnetra.testas.du.R;
import welnetra.testas.du.Sample2Activity;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.Prefs;

public class PurchaseDialog {
	static Dialog dialog = null;
	static ProgressDialog progressDialog;
	static Context context = null;
	
	/**
	 * Maps the product id to the number of logs it adds. For example, "divelogs_70" gives 70,
	 * while a null purchase, a null id or any unlisted id gives 0, so an unknown product leaves
	 * the stock unchanged.
	 */
	protected static int amountForProduct(PurchaseInfo purchase) {
		if (purchase != null && purchase.productId != null) {
			if (purchase.productId.equals("divelogs_30")) {
				return 30;
			} else if (purchase.productId.equals("divelogs_70")) {
				return 70;
			} else  if (purchase.productId.equals("divelog_100")) {
				return 100;
			}
		}
		return 0;
	}

	/**
	 * Sleeps the calling thread for two seconds, then re-enables the purchase button and closes
	 * any spinner. If no purchase dialog has been shown, it does nothing.
	 */
	public static void resetPurchaseButton() {
		if (dialog != null) {
			
			SystemClock.sleep(2000);
			Button button = (Button) dialog.findViewById(R.id.purchase_button);
			button.setEnabled(true);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}	
	
	/**
	 * Checks the 30, 70 and 100 buttons in that order and returns the product id of the first one
	 * checked. It returns null when none is checked or no dialog exists, and the purchase click
	 * treats null as a prompt to choose.
	 */
	protected static String selectedProductId() {

		if (dialog != null) {
			RadioButton buy30Button = (RadioButton) dialog.findViewById(R.id.buy_30);
			RadioButton buy70Button = (RadioButton) dialog.findViewById(R.id.buy_70);
			RadioButton buy100Button = (RadioButton) dialog.findViewById(R.id.buy_100);
			if (buy30Button.isChecked()) {
				return "divelogs_30";
			}
			if (buy70Button.isChecked()) {
				return "divelogs_70";
			}
			if (buy100Button.isChecked()) {
				return "divelog_100";
			}
		}
		return null;
	}
	
	public static void dismissPurchaseDialog() {
		if (dialog != null) {
			BillingManager.cancelPurchaseProcess();
			dialog.dismiss();
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Error code 1 selects the service-unavailable message and any other code selects the
	 * cannot-purchase message. The purchase button is then disabled.
	 */
	public static void showPurchaseError(int error) {

		String errorString = (error == 1) ? context.getString(R.string.purchase_service_unavailable) : context.getString(R.string.cant_purchase_on_device); 
		FormUtils.showToast(context, errorString, Toast.LENGTH_LONG);
		Button purchaseButton = (Button) dialog.findViewById(R.id.purchase_button);
		purchaseButton.setEnabled(false);
	}
	/**
	 * Builds a separate summary dialog with the logs bought and the new total. Its local dialog
	 * shadows the static field, so the purchase dialog reference is not replaced.
	 */
	public static void showPurchaseFinished(
			Context context, 
			int amountPurchased, 
			int currentStock) {

		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.purchase_finish);	

		Button closeButton = (Button) dialog.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		TextView amountPurchasedText = (TextView) dialog.findViewById(R.id.amount_purchased);
		// Concatenating with "" passes text, because TextView.setText(int) would treat the number
		// as a string resource id.
		amountPurchasedText.setText("" + amountPurchased);
		TextView currStockText = (TextView) dialog.findViewById(R.id.curr_stock);
		currStockText.setText("" + currentStock);

        dialog.setCancelable(true);

		dialog.show();	
	}
	/**
	 * Saves the context for the static helpers and later callbacks and starts BillingService. It
	 * then wires the cancel button, the purchase button and the billing result handler before
	 * showing the dialog.
	 */
	public static void showPurchaseDialog(final Context context) {

		PurchaseDialog.context = context;
		// Start the service
		context.startService(new Intent(context, BillingService.class));

		final Dialog purchaseDialog = new Dialog(context);
		dialog = purchaseDialog;
		purchaseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		purchaseDialog.setContentView(R.layout.purchase_start);		

		Button cancelButton = (Button) purchaseDialog.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        		Analytics.logEvent("Purchase dialog - Cancel.");
                BillingManager.cancelPurchaseProcess();
				purchaseDialog.dismiss();
			}

		});

		final Button button = (Button) purchaseDialog.findViewById(R.id.purchase_button);

		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        		
				String productId = selectedProductId();
        		if (productId == null) {
        			FormUtils.showToast(context, context.getString(R.string.chose_purchase_option), Toast.LENGTH_SHORT);
        		} else {
					// Disabling the button first stops a second request while one is pending. It
					// is re-enabled by a failed requestPurchase, a canceled result or a failed
					// check, but not when billing is unsupported.
					button.setEnabled(false);
	        		progressDialog = ProgressDialog.show(context, "", context.getString(R.string.connecting_progress), true);
		        	if (BillingManager.isBillingSupported()) {
		        		Analytics.logEvent("Purchase dialog - Proceed.");
			            // A false result is handled here as a failed start by restoring the UI.
			            // Otherwise the outcome arrives later through the handler set below.
			            if (!BillingManager.requestPurchase(context, productId)) {
			            	button.setEnabled(true);
			            	progressDialog.dismiss();
			            	FormUtils.showToast(context, context.getString(R.string.purchase_process_error), Toast.LENGTH_LONG);	
			            }
		        	} else {
		        		Analytics.logEvent("Purchase dialog - Purchase not suported.");
		        		progressDialog.dismiss();
		        		FormUtils.showToast(context, context.getString(R.string.cant_purchase_on_device), Toast.LENGTH_LONG);
		        	}
        		}
			}
		});

		// Ignores the message contents and reads BillingManager.currentPurchase instead. A
		// purchased state triggers verification, a canceled state restores the button, and any
		// other state, such as REFUNDED, changes nothing.
		BillingManager.setPurchaseHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (BillingManager.currentPurchase.isPurchased()) {
					
					RadioButton buy30Button = (RadioButton) dialog.findViewById(R.id.buy_30);
					buy30Button.setChecked(false);
					RadioButton buy70Button = (RadioButton) dialog.findViewById(R.id.buy_70);
					buy70Button.setChecked(false);
					RadioButton buy100Button = (RadioButton) dialog.findViewById(R.id.buy_100);
					buy100Button.setChecked(false);
					
					Prefs.init(PurchaseDialog.context);

					// Verify the purchase in the background, then update the stock of logs.
					new AsyncTask<Void, Void, Boolean>() {
						// Runs off the UI thread. It sends the stored email and password, which
						// are null if never saved, with the current purchase to
						// CommunicationManager.logPurchase and returns its verdict.
						protected Boolean verifyPurchase(Void... nothing) {
							String email = Prefs.getString("email", null);
							String password  = Prefs.getString("password", null);
							Boolean purchaseVerified = CommunicationManager.logPurchase(email, password, BillingManager.currentPurchase);
							
							return purchaseVerified;
						}

						// Runs on the UI thread after the check. On success the new stock is the
						// stored count plus the pack size; for example, the default 10 plus 70
						// gives 80, which is saved, refreshed on the main screen and shown in the
						// summary. On failure the button is re-enabled so the user can retry.
						protected void onPurchaseVerified(Boolean purchaseVerified) {
							progressDialog.dismiss();

							if (purchaseVerified) {
								int amountPurchased = amountForProduct(BillingManager.currentPurchase);
								Prefs.init(context);
								int currentStock = Prefs.getInt("amount_of_logs", 10);
								Prefs.putInt("amount_of_logs", currentStock + amountPurchased);
								Sample2Activity.refreshStockInfo();

								Analytics.logEvent("Purchase process - Complete.");
								dialog.dismiss();
								showPurchaseFinished(PurchaseDialog.context,
										amountPurchased, 
										currentStock + amountPurchased);	
							} else {
								FormUtils.showToast(context, context.getString(R.string.purchase_process_error), Toast.LENGTH_LONG);
								button.setEnabled(true);
							}
						}

						// doInBackground and onPostExecute delegate to the two methods above,
						// keeping the network call off the UI thread and the dialog updates on it.
						@Override
						protected Boolean doInBackground(Void... params) {
							return verifyPurchase(params);
						}    

					    @Override
					    protected void onPostExecute(Boolean purchaseVerified) {
							onPurchaseVerified(purchaseVerified);
					    };

					}.execute();

				} else if (BillingManager.currentPurchase.purchaseState == PurchaseState.CANCELED) {
					Analytics.logEvent("Purchase process - Canceled.");
					button.setEnabled(true);
					progressDialog.dismiss();
				}
			}
		});

		// Made non-cancelable so Back cannot close it. The cancel button, which also cancels the
		// billing process, is the way out.
		purchaseDialog.setCancelable(false);

		purchaseDialog.show();	
	}


}
