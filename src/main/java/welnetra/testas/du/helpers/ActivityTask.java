/*
 * Checks the saved login and syncs data off the UI thread, then reports the outcome on the UI
 * thread. doInBackground reads the stored email and password through Prefs, checks the network,
 * checks the login with CommunicationManager, syncs the log amount and finally calls runSync. Each
 * stop point becomes one of six result codes. onPostExecute dismisses the caller's progress dialog
 * and turns the code into an analytics event plus either a toast or a login or stock dialog.
 * Subclasses can override runSync to change only the final sync step.
 */
package welnetra.testas.du.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import welnetra.testas.du.R;
import welnetra.testas.du.Sample2Activity;

public class ActivityTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * Result codes passed from doInBackground to onPostExecute, each handled by its own switch
	 * case.
	 */
	protected final int RESULT_SUCCESS = 1;
	protected final int RESULT_ERROR = 2;
	protected final int RESULT_MAINTENANCE = 3;
	protected final int RESULT_INCORRECT_LOGIN = 4;
	protected final int RESULT_STOCK_EXCEEDED = 5;
	protected final int RESULT_NO_CONNECTION = 6;
	
	protected FragmentActivity activity;
	protected ProgressDialog progressDialog;
	
	public ActivityTask(FragmentActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		// Prefs is initialised with the activity before any isSet or getString call.
		Prefs.init(activity);
		// Missing credentials give the same code as a rejected login, so the user reaches the
		// login chooser without any network call.
		if (!Prefs.isSet("email", 1) || !Prefs.isSet("password", 1)) {
			return RESULT_INCORRECT_LOGIN;
		}
		if (!CommunicationManager.isNetworkAvailable(activity, false)) {
			return RESULT_NO_CONNECTION;
		}
		
		String email = Prefs.getString("email", null);
		String password = Prefs.getString("password", null);
		boolean loginSuccess = CommunicationManager.checkUserLogin(email, password);
		if (loginSuccess) {
			// The log amount sync runs first, and a false result stops with RESULT_STOCK_EXCEEDED
			// before runSync is called.
			boolean stockSuccess = SyncHelper.syncLogAmount(activity, email, password);
			if (!stockSuccess) {
				return RESULT_STOCK_EXCEEDED;
			} else {
				boolean success = runSync(activity, email, password);
				if (!success) {
					return RESULT_ERROR;
				}
				return RESULT_SUCCESS;
			}
		} else {
			// A failed login counts as maintenance when lastStatus is STATUS_MAINTENANCE or
			// STATUS_NONE; any other status is treated as wrong credentials.
			if (CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE || CommunicationManager.lastStatus == CommunicationManager.STATUS_NONE) {
				return RESULT_MAINTENANCE;
			}
			return RESULT_INCORRECT_LOGIN;
		}
	}
	@Override
	protected void onPostExecute(Integer result) {
		// The progress dialog is dismissed first, whatever the result.
		progressDialog.dismiss();
		String toastMessage = null;
		switch (result) {
		case RESULT_SUCCESS:
			toastMessage = activity.getString(R.string.msg_sync_complete);
			Analytics.logEvent("Synchronization - Successful.");
			// After a successful sync, the last sync date and stock info are refreshed before
			// image sync starts.
			Sample2Activity.refreshLastSyncDate();
			Sample2Activity.refreshStockInfo();
			Sample2Activity.startImageSync();
			break;
		case RESULT_ERROR:
			toastMessage = activity.getString(R.string.msg_sync_error);
			Analytics.logEvent("Synchronization - Error.");
			break;
		case RESULT_MAINTENANCE:
			toastMessage = activity.getString(R.string.msg_maintenance);
			Analytics.logEvent("Synchronization - Maintenance.");
			break;
		// Login and stock failures return early, showing a dialog with startLogs true instead of a
		// toast.
		case RESULT_INCORRECT_LOGIN:
			Analytics.logEvent("Synchronization - Incorrect login.");
			DialogHelper.showLoginChooserDialog(activity, true);
			return;
		case RESULT_STOCK_EXCEEDED:
			Analytics.logEvent("Synchronization - Stock exceeded.");
			DialogHelper.showExceededStockDialog(activity, true);
			return;
		case RESULT_NO_CONNECTION:
			toastMessage = activity.getString(R.string.no_connection);
			Analytics.logEvent("Synchronization - No connection.");
			break;
		}
		if (toastMessage != null) {
			FormUtils.showToast(activity, toastMessage, Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Override point for the full sync; by default it delegates to SyncHelper.performSync.
	 */
	protected boolean runSync(Context context, String email, String password) {
		return SyncHelper.performSync(context, email, password);
	}
}
