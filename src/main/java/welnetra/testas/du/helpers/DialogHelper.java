/*
 * Stores login credentials and shows the account, Facebook and stock dialogs. Four methods share
 * one fragment pattern: begin a transaction, remove any fragment already under the dialog's tag,
 * add the transaction to the back stack, and show a new DialogFragment under that tag. A repeated
 * call therefore replaces the earlier dialog rather than stacking a second one.
 * showExceededStockDialog builds a plain Dialog from a layout and shows either a purchase or a
 * login button, depending on whether credentials are stored. Its login button leads back into
 * showLoginChooserDialog, passing the caller's startLogs flag along.
 */
package welnetra.testas.du.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import welnetra.testas.du.R;
import welnetra.testas.du.account.CreateUserDialog;
import welnetra.testas.du.account.EmailLoginDialog;
import welnetra.testas.du.account.FbConnectDialog;
import welnetra.testas.du.account.LoginChooserDialog;
import welnetra.testas.du.billing.PurchaseDialog;

public class DialogHelper {
	public static void saveCredentials(Context context, String email, String password) {
		// Credentials go into the private "MyDivingLog" preferences; commit writes them
		// synchronously and its boolean result is not checked.
		SharedPreferences settings = context.getSharedPreferences("MyDivingLog", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("email", email);
		editor.putString("password", password);
		editor.commit();
	}
	
	public static void showRegistrationDialog(FragmentActivity activity, boolean startLogs) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The remove, the back-stack entry and the new dialog share this transaction, which
		// show(ft, tag) commits, so they apply together.
		Fragment prev = fm.findFragmentByTag("registration_dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    
	    CreateUserDialog newFragment = new CreateUserDialog();
	    // startLogs tells the registration dialog whether to launch the sample screen when
	    // registration succeeds.
	    newFragment.setLaunchSampleOnSuccess(startLogs);
	    newFragment.show(ft, "registration_dialog");
	}
	public static void showLoginChooserDialog(FragmentActivity activity, boolean startLogs) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("login_chooser_dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
	    
		LoginChooserDialog newFragment = new LoginChooserDialog();
		newFragment.setOpenSampleOnLogin(startLogs);
		newFragment.show(ft, "login_chooser_dialog");
	}
	
	public static void showFacebookConnectDialog(FragmentActivity activity, boolean force) {
		Prefs.init(activity);
		// Nothing is shown when fb_connected is stored as true, unless force is set: fb_connected
		// true with force false returns at once.
		if (Prefs.getBoolean("fb_connected", false) && !force) {
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("fb_connect_dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		FbConnectDialog fbConnectDialog = new FbConnectDialog();
		fbConnectDialog.show(ft, "fb_connect_dialog");
	}
	/**
	 * Same replace-and-show pattern as the other fragment dialogs, here for the email login dialog
	 * under the tag "login_dialog".
	 */
	public static void showLoginDialog(FragmentActivity activity, boolean startLogs) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("login_dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    
	    EmailLoginDialog newFragment = new EmailLoginDialog();
	    newFragment.setOpenSampleOnLogin(startLogs);
	    newFragment.show(ft, "login_dialog");
	}
	/**
	 * Builds a titleless Dialog from the exceeded_stock layout, and its cancel button only logs an
	 * event and dismisses it.
	 */
	public static void showExceededStockDialog(final FragmentActivity activity, final boolean startLogs) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.exceeded_stock);
		
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent("Exceed stock dialog - Cancel.");
				dialog.dismiss();
			}
		});
		
		// Both stored values must be non-null for the purchase path; if either one is null, the
		// login path is shown.
		Prefs.init(activity);
		String email = Prefs.getString("email", null);
		String password = Prefs.getString("password", null);
		// Logged-in users may purchase more logs, others are asked to log in first.
		if (email != null && password != null) {
			((Button) dialog.findViewById(R.id.login_button)).setVisibility(View.GONE);
			((Button) dialog.findViewById(R.id.purchase_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stock dialog is dismissed before the event is logged and the purchase
					// dialog is opened.
					dialog.dismiss();
					Analytics.logEvent("Exceed stock dialog - Purchase.");
					PurchaseDialog.showPurchaseDialog(activity);
				}
			});
		} else {
			((Button) dialog.findViewById(R.id.purchase_button)).setVisibility(View.GONE);
			((Button) dialog.findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The startLogs value from the original caller is passed on to the login
					// chooser.
					DialogHelper.showLoginChooserDialog(activity, startLogs);
				}
			});
		}
		// The dialog is shown only after both buttons are wired.
		dialog.show();
	}
}
