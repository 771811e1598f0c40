/*
 * Sends a password reminder request in the background and shows the outcome as a toast.
 * doInBackground maps the network state and the server reply to a result code. onPostExecute runs
 * on the main thread and closes both dialogs before choosing the message.
 */
package welnetra.testas.du.helpers;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import welnetra.testas.du.R;
import welnetra.testas.du.account.PasswordReminderDialog;

/**
 * Asks the server to send a password reminder to the email, then closes the progress dialog and
 * the reminder dialog and shows the result.
 */
public class PasswordReminderTask extends AsyncTask<Void, Void, Integer> {
	protected final int RESULT_SUCCESS = 1;
	protected final int RESULT_ERROR = 2;
	protected final int RESULT_MAINTENANCE = 3;
	protected final int RESULT_NO_CONNECTION = 6;

	protected FragmentActivity activity;
	protected ProgressDialog progressDialog;
	protected PasswordReminderDialog dialog;
	protected String email;

	public PasswordReminderTask(FragmentActivity activity, ProgressDialog progressDialog, PasswordReminderDialog dialog, String email) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.dialog = dialog;
		this.email = email;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (!CommunicationManager.isNetworkAvailable(activity, false)) {
			return RESULT_NO_CONNECTION;
		}
		if (CommunicationManager.sendPasswordReminder(email)) {
			return RESULT_SUCCESS;
		}
		// Only a maintenance status gets its own result. Any other failure, including no status at
		// all, becomes RESULT_ERROR.
		if (CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE) {
			return RESULT_MAINTENANCE;
		}
		return RESULT_ERROR;
	}

	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.dismiss();
		// Both dialogs close whatever the result, so retrying means reopening the reminder dialog.
		dialog.dismiss();
		String toastMessage;
		// The result constants are final fields set to literals, so they are compile-time
		// constants and may label the cases.
		switch (result) {
		case RESULT_SUCCESS:
			toastMessage = activity.getString(R.string.msg_reminder_sent);
			break;
		case RESULT_MAINTENANCE:
			toastMessage = activity.getString(R.string.msg_maintenance);
			break;
		case RESULT_NO_CONNECTION:
			toastMessage = activity.getString(R.string.no_connection);
			break;
		// This covers RESULT_ERROR and any other code.
		default:
			toastMessage = activity.getString(R.string.msg_reminder_failed);
			break;
		}
		FormUtils.showToast(activity, toastMessage, Toast.LENGTH_LONG);
	}
}
