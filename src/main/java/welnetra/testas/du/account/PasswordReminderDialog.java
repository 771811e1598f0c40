/*
 * Password reminder dialog that shows the dialog_password_reminder layout without a title and
 * reads the entered e-mail when the send button is tapped. It then either warns that the address
 * is too short, or shows a blocking progress dialog and starts a PasswordReminderTask with the
 * activity, that progress dialog, this dialog and the address.
 */
package welnetra.testas.du.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;

import welnetra.testas.du.R;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.PasswordReminderTask;

public class PasswordReminderDialog extends DialogFragment {

    /**
     * Holds this fragment so the anonymous click listener, where this means the listener, can pass
     * the dialog to the task.
     */
    PasswordReminderDialog dialog = this;

    FragmentActivity activity;
    AQuery androidQuery;

    public PasswordReminderDialog( FragmentActivity activity ) {
        // Replaced in onCreate by getActivity(), so both constructors end with the same activity
        // once the dialog is created.
        this.activity = activity;
    }

    /** Used when the dialog is restored, as after a rotation. */
    public PasswordReminderDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // style 1: dialog without title
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.dialog_password_reminder, container, false);
        androidQuery = new AQuery(root);
        // sendClickListener is already set, because field initializers run at construction, before
        // the view is created.
        androidQuery.id(R.id.send_password).clicked(sendClickListener);
        return root;
    }

    protected View.OnClickListener sendClickListener = new View.OnClickListener(){
        public void onClick(View v) {
            String email = androidQuery.id(R.id.remind_email).getEditText().getText().toString();
            // Addresses under six characters, including an empty field, are rejected with a toast
            // and no task is started.
            if (email.length() < 6) {
                FormUtils.showToast(activity, activity.getString(R.string.enter_your_email_reminder), Toast.LENGTH_SHORT);
            } else {
                ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.reminder_sending), true);
                new PasswordReminderTask(activity, progressDialog, dialog, email).execute();
            }
        }
    };
}
