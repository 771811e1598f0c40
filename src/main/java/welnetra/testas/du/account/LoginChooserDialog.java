/*
 * Login chooser dialog that inflates the login_chooser layout and routes its buttons to inherited
 * handlers: the email button to onSkipLogin, the create-account button to onCreateAccount, plus
 * whatever setupFacebookButton wires. Before the inherited onCreate runs, it installs a
 * RestApiClient as authService. Loaded Facebook users are handed to the inherited onUserLoaded on
 * a background executor. Login results are posted through a Handler to the thread that constructed
 * the dialog. Listeners are bound in onViewCreated because findView returns null until
 * onCreateView has stored rootView.
 */
package welnetra.testas.du.account;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import com.facebook.model.GraphUser;

import welnetra.testas.du.R;
import welnetra.testas.du.net.RestApiClient;

public final class LoginChooserDialog
        extends FbLoginDialog {

    private Handler handler;

    private View rootView;

    public LoginChooserDialog() {
        super();
        handler = new Handler();
    }

    /**
     * Assigns the inherited authService field. The saved state is ignored, so a new client is made
     * on every create, including after a restore.
     */
    private void initNetwork(Bundle savedInstanceState) {
        authService = new RestApiClient();
    }

    private void bindClickListeners() {
        View loginEmail = findView(R.id.login_email);
        if (loginEmail != null) {
            loginEmail.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    onSkipLogin();
                }
            });
        }

        View createAccount = findView(R.id.create_account);
        if (createAccount != null) {
            createAccount.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    onCreateAccount();
                }
            });
        }

        // Called after both listeners are set, once the root view exists.
        setupFacebookButton();
    }

    public View findView(int id) {
        return null == rootView ? null : rootView.findViewById(id);
    }

    @Override
    public void onUserLoaded(final GraphUser user) {
        // Processing of the loaded user is moved off the calling thread; a RuntimeException from
        // it is logged and swallowed.
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    LoginChooserDialog.super.onUserLoaded(user);
                } catch (RuntimeException e) {
                    Log.e(LoginChooserDialog.class.getSimpleName() + "_", "A runtime exception was thrown while executing code in a runnable", e);
                }

            }
        });
    }

    @Override
    public void onLoginResult(final boolean success) {
        // Hands the login outcome to the handler's thread, which is the thread that ran the
        // constructor.
        handler.post(new Runnable() {
            public void run() {
                try {
                    LoginChooserDialog.super.onLoginResult(success);
                } catch (RuntimeException e) {
                    Log.e(LoginChooserDialog.class.getSimpleName() + "_", "A runtime exception was thrown while executing code in a runnable", e);
                }

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so authService is already set while the inherited onCreate
        // executes.
        initNetwork(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.login_chooser, container, false);
        }
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindClickListeners();
    }
}
