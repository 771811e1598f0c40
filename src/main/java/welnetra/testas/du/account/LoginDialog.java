/*
 * Base email login dialog: reads the email and password fields, runs
 * CommunicationManager.checkUserLogin and acts on the result. onLoginConfirm shows progressDialog
 * and then calls attemptLogin, which syncs on success and calls onLoginResult. That method
 * dismisses the progress dialog and then either saves credentials, closes the dialog and starts
 * GcmManager, or shows an error toast. Subclasses can override attemptLogin and onLoginResult to
 * change the threads these steps run on, as EmailLoginDialog does.
 */
package welnetra.testas.du.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.androidquery.AQuery;

import welnetra.testas.du.R;
import welnetra.testas.du.Sample2Activity;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.GcmManager;
import welnetra.testas.du.helpers.RatePrompt;
import welnetra.testas.du.helpers.SyncHelper;

public class LoginDialog extends android.support.v4.app.DialogFragment {

    boolean openSampleOnLogin = false;
    ProgressDialog progressDialog;

    protected void onLoginResult(final boolean result, String email, String password) {
        // progressDialog is created in onLoginConfirm before attemptLogin, so this call depends on
        // that order.
        progressDialog.dismiss();
        if (result) {
            Analytics.logEvent("Login - Success.");
            DialogHelper.saveCredentials(getActivity(), email, password);
            dismiss();
            GcmManager gcm = GcmManager.create(getActivity());
            gcm.start(getActivity());
            if (openSampleOnLogin) Sample2Activity.startSync(getActivity());
        } else {
            if (CommunicationManager.lastStatus == CommunicationManager.STATUS_ERROR){
                Analytics.logEvent("Login - Incorrect.");
            }

            // Maintenance status gets its own message; any other failure is reported as incorrect
            // credentials.
            String errorMsg = CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE
                    ? getActivity().getString(R.string.msg_maintenance)
                    : getActivity().getString(R.string.msg_incorrect_credentials);
            FormUtils.showToast(getActivity(), errorMsg, Toast.LENGTH_LONG);
        }
    }

    protected void attemptLogin(final String email, final String password) {
        boolean result = CommunicationManager.checkUserLogin(email, password);
        if (result) {
            SyncHelper.syncLogAmount(getActivity(), email, password);
        }
        onLoginResult(result, email, password);
    }

    public void setOpenSampleOnLogin(boolean openSample){
        openSampleOnLogin = openSample;
    }

    protected void onCreateAccount() {
        dismiss();
        DialogHelper.showRegistrationDialog(getActivity(), openSampleOnLogin);
    }

    protected void onLoginConfirm() {
        String[] creds = getCredentials();
        // When either field is empty or the network check fails, the method returns without a
        // progress dialog or a login attempt.
        if ((creds != null) && (CommunicationManager.isNetworkAvailable(getActivity(), true))) {
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.msg_checking_dialog), true);
            attemptLogin(creds[0], creds[1]);
        }
    }

    protected void onForgotPassword() {
        dismiss();
        RatePrompt.showPasswordReset(getActivity());
    }

    protected String[] getCredentials() {
        // Get input
        String email = "";
        String password = "";
        try {
            // If the view or either field is missing, the NullPointerException leaves the values
            // empty, and the method returns null.
            AQuery view = new AQuery(getView());
            email = view.id(R.id.nu_email).getEditText().getText().toString();
            password = view.id(R.id.nu_password).getEditText().getText().toString();
        } catch (NullPointerException ex) {
            // ignore...
        }
        // Validation
        if (email.length() <= 0 || password.length() <= 0) {
            return null;
        } else {
            return new String[]{email, password};
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

}
