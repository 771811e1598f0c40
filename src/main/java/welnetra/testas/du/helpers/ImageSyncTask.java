/*
 * Runs a sync with the server on a background thread and returns one of the result codes. It
 * checks the connection, the wifi-only setting, the saved credentials and the login, then syncs
 * the log amount and uploads pending data. The first check that fails returns at once, so the
 * later steps never run. onPostExecute passes the code to handleResult, which refreshes the last
 * sync display of Sample2Activity.
 */
package welnetra.testas.du.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import welnetra.testas.du.Sample2Activity;

/**
 * Synchronizes data with the server.
 */
public class ImageSyncTask extends AsyncTask<Void, Integer, Integer> {

	/**
	 * Results of operation.
	 */
	public final int resultSuccess = 1;	
	public final int resultSendFailed = 2;
	public final int resultMaintenance = 3;
	public final int resultWrongCredentials = 4;
	public final int resultStockExceeded = 5;
	public final int resultNoConnection = 6;
	public final int resultNoWifi = 7;
	
	protected Context context;
	
	public ImageSyncTask(Context context, TextView progressTextView) {
		this.context = context;
	}
	
	protected Integer computeResult(Void... params) {			
		Prefs.init(context);		
		
		// check if we have network connection
		if (!CommunicationManager.isNetworkAvailable(context, false))
		{
			return resultNoConnection;
		}				
		
		// check if user wants to sync in wi-fi only
		if (Prefs.getBoolean("sync_pictures_in_wifi", true) && !CommunicationManager.isOnWifi(context))
		{
			// The wifi-only setting defaults to true, so with no stored value any connection other
			// than wifi stops the sync.
			return resultNoWifi;
		}		
	
		////////////////////////////
		// first check if we have login saved
		if (!Prefs.isSet("email", 1) ||
			!Prefs.isSet("password", 1))
		{
			// Type 1 requires a stored string for each key, so a missing email or password counts
			// as wrong credentials.
			return resultWrongCredentials;
		}
		else
		{		
			String email = Prefs.getString("email", null);
			String password = Prefs.getString("password", null);		
			
			// check if login is valid
			if (!CommunicationManager.checkUserLogin(email, password))
			{
				// lastStatus is read right after checkUserLogin. A maintenance status or
				// STATUS_NONE is reported as maintenance, and any other failure as wrong
				// credentials.
				if (CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE ||
					CommunicationManager.lastStatus == CommunicationManager.STATUS_NONE)
				{
					return resultMaintenance;
				}
				else
					return resultWrongCredentials;
			}
			else
			{
				// sync base log amount
				if (!SyncHelper.syncLogAmount(context, email, password))
					return resultStockExceeded;
				
				// upload missing dives, gear and such
				if (!SyncHelper.uploadAll(context, email, password))
					return resultSendFailed;			
					
				return resultSuccess;
			}				
		}
	}
	
	protected void onProgress(Integer... progress) {}
	
	protected void handleResult(Integer result) {
		Sample2Activity.refreshLastSync(true);
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		// This runs off the main thread, so computeResult may block on network calls.
		return computeResult(params);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// This runs on the main thread after doInBackground, which makes handleResult the place
		// for UI updates.
		handleResult(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		onProgress(progress);
	}
}
