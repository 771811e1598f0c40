package welnetra.testas.du.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import welnetra.testas.du.R;
import welnetra.testas.du.account.PasswordReminderDialog;

/**
 * Prompts shown over a screen: the request to rate the app, and the password reminder.
 */
public class RatePrompt {

	/**
	 * Asks the user to rate the app; the positive button opens the app's page in the market.
	 */
	public static void show(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNegativeButton(R.string.rate_later, null)
				.show();
	}

	public static void showPasswordReset(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("password_reminder_dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		PasswordReminderDialog newFragment = new PasswordReminderDialog(activity);
		newFragment.show(ft, "password_reminder_dialog");
	}
}
