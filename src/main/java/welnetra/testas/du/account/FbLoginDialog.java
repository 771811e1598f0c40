/*
 * Signs the user in with Facebook. Once a session opens, it loads the user's Graph profile and
 * exchanges the profile email for an account token through CommunicationManager. On success it
 * stores the credentials, syncs, saves profile fields and starts GcmManager. UiLifecycleHelper
 * receives the lifecycle calls and the login activity result, and reports session changes through
 * sessionCallback to onSessionStateChanged, which onResume also calls. A request sets the
 * connecting flag and shows progressDialog, and each outcome clears the flag and dismisses the
 * dialog. The skip and create-account paths replace this dialog with the email login or
 * registration dialog, passing openSampleOnLogin along.
 */
package welnetra.testas.du.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import welnetra.testas.du.R;
import welnetra.testas.du.Sample2Activity;
import welnetra.testas.du.helpers.Analytics;
import welnetra.testas.du.helpers.CommunicationManager;
import welnetra.testas.du.helpers.DialogHelper;
import welnetra.testas.du.helpers.FormUtils;
import welnetra.testas.du.helpers.GcmManager;
import welnetra.testas.du.helpers.Logger;
import welnetra.testas.du.helpers.PersonalInfoStore;
import welnetra.testas.du.helpers.Prefs;
import welnetra.testas.du.helpers.SyncHelper;
import welnetra.testas.du.net.ApiClient;

import java.util.Arrays;

public class FbLoginDialog extends android.support.v4.app.DialogFragment {
    private UiLifecycleHelper fbLifecycleHelper;
    /**
     * When true, a successful login also calls Sample2Activity.startSync; the value is passed on
     * to the login and registration dialogs opened from here.
     */
    boolean openSampleOnLogin = false;
    /**
     * Passed to fetchAccountToken; nothing in this class assigns it, so it has to be set before a
     * user loads.
     */
    ApiClient authService;
    protected boolean connecting = false;
    protected ProgressDialog progressDialog;

    private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChanged(session, state, exception);
        }
    };

    final void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        // The connecting check stops a second opened-state notification, from the callback or from
        // onResume, from starting a duplicate request.
        if (state.isOpened() && !connecting) {
            connecting = true;
            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.msg_checking_dialog), true);
            requestUser(session);
        }
    }

    protected void requestUser(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Results for a session that has been replaced as the active one are ignored.
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        onUserLoaded(user);
                    } else {
                        connecting = false;
                        progressDialog.dismiss();
                        FormUtils.showToast(getActivity(), getActivity().getString(R.string.msg_error_connecting_user), Toast.LENGTH_LONG);
                    }
                }
                if (response.getError() != null) {
                    connecting = false;
                    progressDialog.dismiss();
                    FormUtils.showToast(getActivity(), getActivity().getString(R.string.msg_error_connecting_user), Toast.LENGTH_LONG);
                }
            }
        });
        request.executeAsync();
    }

    protected void onUserLoaded(GraphUser user) {
        boolean success = true;
        String email = null;
        String hash = null;
        try {
            email = user.getProperty("email").toString();
            // A null or empty token counts as a failed login; if the email property is null,
            // toString throws and the catch also ends in failure.
            hash = CommunicationManager.fetchAccountToken(authService, email);
            if ((hash == null) || (hash.length() <= 0)) {
                success = false;
            }
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        }
        if (success) {
            try {
                // The token, not a password, is stored with the email and passed to the log sync.
                // An exception in any of these steps is printed and skips the steps after it, but
                // the result stays successful.
                DialogHelper.saveCredentials(getActivity(), email, hash);
                SyncHelper.syncLogAmount(getActivity(), email, hash);
                saveUserInfo(user);
                Prefs.init(getActivity());
                Prefs.putBoolean("fb_connected", true);
                GcmManager gcm = GcmManager.create(getActivity());
                gcm.start(getActivity());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        onLoginResult(success);

    }

    protected void saveUserInfo(GraphUser user) {
        try {
            PersonalInfoStore.init(getActivity());
            // Name and surname are filled only when empty, and the birth date only while the
            // stored year is 0, so existing values are kept.
            if ((PersonalInfoStore.getString("name","").length() == 0) && (user.getFirstName() != null)) {
                PersonalInfoStore.putString("name", user.getFirstName());
            }
            if ((PersonalInfoStore.getString("surname","").length() == 0) && (user.getLastName() != null)) {
                String newSurname = user.getLastName();
                String middleName = user.getMiddleName();
                if ((middleName != null) && (middleName.length() > 0)) {
                    newSurname = middleName + " " + newSurname;
                }
                PersonalInfoStore.putString("surname", newSurname);
            }
            if ((PersonalInfoStore.getInt("birthdate_year", 0) == 0) &&
                    (user.getBirthday() != null) &&
                    (user.getBirthday().length() > 0)) {
                String[] bits = user.getBirthday().split("/");
                if (bits.length == 3){
                    // From "07/15/1990": month 6 (zero-based), day 15, year 1990; a birthday with
                    // another number of parts writes nothing.
                    PersonalInfoStore.putInt("birthdate_month", Integer.parseInt(bits[0])-1);
                    PersonalInfoStore.putInt("birthdate_day", Integer.parseInt(bits[1]));
                    PersonalInfoStore.putInt("birthdate_year", Integer.parseInt(bits[2]));
                }
            }
        } catch (Exception generalException) {
            Logger.logWarning("Error saving user info: " + generalException.getMessage());
        }
    }

    public void setOpenSampleOnLogin(boolean openSample){
        openSampleOnLogin = openSample;
    }

    public void setupFacebookButton() {
        View root = getView();
        try {
            LoginButton fbButton = (LoginButton) root.findViewById(R.id.authButton);
            // setFragment makes the Facebook login activity result arrive at onActivityResult
            // here, which forwards it to fbLifecycleHelper; exceptions such as from a null view
            // are logged.
            fbButton.setFragment(this);
            // Facebook specific permissions
            fbButton.setReadPermissions(Arrays.asList("user_birthday", "email", "user_events", "user_likes"));
        } catch (Exception fex) {
            Logger.logWarning("Error setting up FB login: "+fex.getMessage());
        }
    }

    protected void onLoginResult(boolean result) {
        progressDialog.dismiss();
        if (result) {
            connecting = false;
            Analytics.logEvent("Login - Success FB.");
            dismiss();
            if (openSampleOnLogin) Sample2Activity.startSync(getActivity());
        } else {
            connecting = false;
            // lastStatus is a static field shared through CommunicationManager; of the failure
            // statuses, only STATUS_ERROR is logged to analytics.
            if (CommunicationManager.lastStatus == CommunicationManager.STATUS_ERROR){
                Analytics.logEvent("Login - Incorrect FB.");
            }
            // Maintenance gets its own message; any other failure, including a missing email or an
            // empty token, shows the generic connection error.
            String errorMsg = CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE
                    ? getActivity().getString(R.string.msg_maintenance)
                    : getActivity().getString(R.string.msg_error_connecting_user);
            FormUtils.showToast(getActivity(), errorMsg, Toast.LENGTH_LONG);
        }
    }

    protected void onSkipLogin() {
        dismiss();
        // The new dialog receives the same openSampleOnLogin value, so the sample still opens
        // after an email login.
        DialogHelper.showLoginDialog(getActivity(), openSampleOnLogin);
    }

    protected void onCreateAccount() {
        dismiss();
        DialogHelper.showRegistrationDialog(getActivity(), openSampleOnLogin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fbLifecycleHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so each later lifecycle override can forward to it.
        fbLifecycleHelper = new UiLifecycleHelper(getActivity(), sessionCallback);
        fbLifecycleHelper.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fbLifecycleHelper.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        fbLifecycleHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        // Reports a session that changed while paused; only an opened state starts a request.
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChanged(session, session.getState(), null);
        }

        fbLifecycleHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fbLifecycleHelper.onSaveInstanceState(outState);
    }
}
