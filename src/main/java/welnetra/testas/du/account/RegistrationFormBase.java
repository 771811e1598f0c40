/*
 * Shared base for registration dialogs. It collects the e-mail, password and repeated password
 * from the form, validates them, shows a progress dialog and registers the user through
 * CommunicationManager, then reports a numeric outcome to onRegistrationResult. Both registerUser
 * and onRegistrationResult are protected, so subclasses can move them to other threads. Here
 * registerUser runs on the calling thread and calls onRegistrationResult directly.
 * onRegistrationResult dismisses the progress dialog that submitForm creates, so results are
 * expected only after a submission.
 */
package welnetra.testas.du.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import welnetra.testas.du.R;
import welnetra.testas.du.Sample2Activity;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.GcmManager;

import java.util.HashMap;

public class RegistrationFormBase
    extends DialogFragment {

    /**
     * Each row pairs a view id, written as a string, with the key its text is stored under. The
     * map is returned only when it is non-empty and none of the three fields counts as empty;
     * otherwise the result is null, which submitForm treats as nothing to submit.
     */
    protected static HashMap<String, String> readFormFields( View view ) {

        HashMap<String, String> result = FormUtils.collectFormFields(view, new String[][] {
                {Integer.toString(R.id.nu_email), "email"},
                {Integer.toString(R.id.nu_password), "password"},
                {Integer.toString(R.id.nu_repeat_password), "password_repeat"}
        });

        return result.isEmpty()
            || FormUtils.isFieldEmpty(result, "email")
            || FormUtils.isFieldEmpty(result, "password")
            || FormUtils.isFieldEmpty(result, "password_repeat")
            ? null
            : result;
    }

    ProgressDialog progressDialog;

    /**
     * When true, a successful registration also starts the Sample2Activity sync; set through
     * setLaunchSampleOnSuccess.
     */
    boolean launchSampleOnSuccess = false;

    // result 2: registered, result 1: e-mail already in use, result 0: error
    protected void onRegistrationResult(int result, String email, String password) {
        // Dismissed first for every code, including values other than 0, 1 and 2, which do nothing
        // else.
        progressDialog.dismiss();
        // On success, credentials are stored before the dialog closes, then GCM registration and,
        // if requested, the sample sync follow.
        if (result == 2) {
            Analytics.logEvent("Registration - Successful.");
            DialogHelper.saveCredentials(getActivity(), email, password);
            dismiss();
            GcmManager.create(getActivity()).registerWithGcm(getActivity());
            if(launchSampleOnSuccess) {
                Sample2Activity.startSync(getActivity());
            }
        } else if (result == 1) {
            String msg;
            // Code 1 is reported as maintenance instead of a duplicate address when
            // CommunicationManager's last status was maintenance.
            if (CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE) {
                msg = getActivity().getString(R.string.msg_maintenance);
            } else {
                msg = getActivity().getString(R.string.msg_email_already_registered);
            }
            FormUtils.showToast(getActivity(), msg, Toast.LENGTH_LONG);
        } else if (result == 0) {
            Analytics.logEvent("Registration - Error.");
            FormUtils.showToast(getActivity(), getActivity().getString(R.string.msg_error_registering_user), Toast.LENGTH_LONG);
        }
    }

    protected void registerUser(String email, String password) {
        // Starts at 2 (registered). It drops to 1 when the address already exists, without trying
        // to register, or to 0 when registration fails. Example: a new address whose registerUser
        // call returns false yields 0.
        int registrationStatus = 2;

        if (!CommunicationManager.checkUserExists(email)) {
            if (!CommunicationManager.registerUser(email, password)) {
                registrationStatus = 0;
            }
        } else {
            registrationStatus = 1;
        }
        onRegistrationResult(registrationStatus, email, password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style 1: dialog without title
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    public void setLaunchSampleOnSuccess(boolean launchSampleOnSuccess) {
        this.launchSampleOnSuccess = launchSampleOnSuccess;
    }

    protected void submitForm() {

        View view = getView();

        HashMap<String, String> params = readFormFields(view);

        if (params == null) {
            return;
        }

        String password_repeat = params.get("password_repeat");
        // Checks run in order, and each failure stops the submission: all fields present,
        // passwords equal, e-mail valid, network available. Only then is the progress dialog
        // shown.
        if (!params.get("password").equals(password_repeat)) {
            FormUtils.showToast(getActivity(), getActivity().getString(R.string.msg_passwords_not_match), Toast.LENGTH_SHORT);
            return;
        }
        String email = params.get("email");
        if (!FormUtils.isValidEmail(email)) {
            FormUtils.showToast(getActivity(), getActivity().getString(R.string.msg_incorrect_email), Toast.LENGTH_SHORT);
            return;
        }
        String password = params.get("password");

        if (!CommunicationManager.isNetworkAvailable(getActivity(), true)) {
            return;
        }

        // Must be assigned before registerUser, because onRegistrationResult dismisses this field.
        progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.msg_creating_user), true);

        registerUser(email, password);
    }

}
