/*
 * Shares one dive off the UI thread. The background phase checks the dive id, the saved login, the
 * network and the server login, then submits the dive and reduces the outcome to one integer code.
 * The UI phase dismisses the progress dialog, logs the code as an analytics event, and shows a
 * toast, a login or stock dialog, or a send chooser carrying ShareDiveHelper's static lastMessage.
 */
package welnetra.testas.du.helpers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import welnetra.testas.du.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Generate info string for dive and remotely share it.
 * Show progress dialog during operation and handle resulting action.
 */
public class ShareDiveTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * Results of operation.
	 */
	protected final int resultSuccess = 1;	
	/**
	 * The codes are distinct so that handleResult can switch on them; 0 is returned for an invalid
	 * dive id and matches no case.
	 */
	protected final int resultShareError = 2;
	protected final int resultMaintenance = 3;
	protected final int resultIncorrectLogin = 4;
	protected final int resultStockExceeded = 5;
	protected final int resultNoConnection = 6;	
	
	protected FragmentActivity activity;
	protected ProgressDialog progressDialog;
	protected int diveId;
	protected boolean finishOnSuccess = false;
	
	public ShareDiveTask(FragmentActivity activity, ProgressDialog progressDialog, int diveId, boolean finishOnSuccess) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.diveId = diveId;
		this.finishOnSuccess = finishOnSuccess;
	}
	
	/**
	 * Runs on the background thread; each check returns early, so the first failing check decides
	 * the code.
	 */
	protected Integer computeResult(Void... params) {
		if (diveId <= 0)		
			return 0;		
		
		Prefs.init(activity);		
		
		// first check if we have login saved
		if (!Prefs.isSet("email", 1) ||
			!Prefs.isSet("password", 1))
		{
			// A missing email or password is reported the same way as a rejected login, which
			// leads to the login chooser.
			return resultIncorrectLogin;
		}
		else
		{
			String email = Prefs.getString("email", null);
			String password = Prefs.getString("password", null);
			
			// check if we have network connection
			if (!CommunicationManager.isNetworkAvailable(activity, false))
				return resultNoConnection;
			
			// check if login is valid
			if (!CommunicationManager.checkUserLogin(email, password))
			{
				// A maintenance status, or no status at all, is treated as the server being
				// unavailable rather than as a bad login.
				if (CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE ||
					CommunicationManager.lastStatus == CommunicationManager.STATUS_NONE)
				{
					return resultMaintenance;
				}
				else
					return resultIncorrectLogin;
			}
			else
			{
				// in case everything is all right we can share this bad boy!					
				boolean success = ShareDiveHelper.submitDive(activity, email, password, "" + diveId);
				
				if (!success)
				{
					// The stock code comes from the error code parsed from the failed share
					// response; any other failure is a generic share error.
					if (ShareDiveHelper.lastErrorCode == CommunicationManager.STATUS_STOCK_EXCEEDED)
						return resultStockExceeded;
					else
						return resultShareError;
				}
				else
					return resultSuccess;	
			}
		}
	}
	
	protected void handleResult(Integer result) {
		// Dismissed first, so every outcome, including the early returns, closes the dialog.
		progressDialog.dismiss();
		
		String toastMessage = null;
		Map<String, String> params = new HashMap<String, String>();
		
		// The login and stock cases log their own event and return early, opening a dialog instead
		// of a toast or chooser.
		switch (result) {
			case resultSuccess:
				params.put("Status", "Success");
				break;			
			case resultShareError:
				toastMessage = activity.getString(R.string.msg_share_error);
				params.put("Status", "Error");
				break;
			case resultIncorrectLogin:
				params.put("Status", "Incorrect login");
				Analytics.logEventWithParams("Share dive.", params);
				DialogHelper.showLoginChooserDialog(activity, true);
				return;			
			case resultMaintenance:
				toastMessage = activity.getString(R.string.msg_maintenance);
				params.put("Status", "Maintenance");
				break;
			case resultStockExceeded:
				params.put("Status", "Stock exceeded");
				Analytics.logEventWithParams("Share dive.", params);
				DialogHelper.showExceededStockDialog(activity, true);
				return;
			case resultNoConnection:
				toastMessage = activity.getString(R.string.no_connection);
				params.put("Status", "No connection");
				break;
		}
		
		// A code with no case, such as 0, leaves params empty and is logged as UNKNOWN.
		if (params.isEmpty())
			params.put("Status", "UNKNOWN");
		
		Analytics.logEventWithParams("Share dive.", params);
		
		// A null message here means no error toast applies, so the server's share message is
		// offered instead.
		if (toastMessage != null)
		{
			FormUtils.showToast(activity, toastMessage, Toast.LENGTH_LONG);
		}
		else
		{
			// view share dialog
			if (finishOnSuccess)
				activity.finish();
			
			Intent shareIntent = new Intent();
        	shareIntent.setAction(Intent.ACTION_SEND);
        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_dive_subject));
        	shareIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.share_dive_title));
        	shareIntent.putExtra(Intent.EXTRA_TEXT, ShareDiveHelper.lastMessage);
        	shareIntent.setType("text/plain");
        	activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_dive_using)));
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		return computeResult(params);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		handleResult(result);
	}
}
