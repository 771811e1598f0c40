/*
 * Shows the email and password login form and moves the login check off the calling thread. A tap
 * on the confirm button reaches the inherited onLoginConfirm, which calls attemptLogin; this class
 * runs the inherited check on a BackgroundExecutor thread. When that check calls onLoginResult,
 * the override posts the inherited result handling to handler. The view returned by onCreateView
 * is kept in login, and findViewById searches only that view, so the click wiring in onViewCreated
 * works only after the view exists.
 */
package welnetra.testas.du.account;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import welnetra.testas.du.R;

/**
 * Email login screen. attemptLogin hands the check to BackgroundExecutor, and the result is posted back
 * through handler so the dialog and toast are handled on that handler's thread.
 */
public final class EmailLoginDialog extends LoginDialog
{
    /**
     * Root view from onCreateView; it is null until then, which makes findViewById return null.
     */
    private View login;

    @SuppressWarnings({"UnusedParameters"})
    private void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Each button is looked up in login and wired only when the layout has that ID, so a missing
     * button leaves its action unbound instead of throwing.
     */
    private void bindClickListeners() {
        View forgotPasswordButton = findViewById(R.id.forgot_password);
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onForgotPassword();
                }
            });
        }
        View loginConfirmButton = findViewById(R.id.login_confirm);
        if (loginConfirmButton != null) {
            loginConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoginConfirm();
                }
            });
        }
        View createAccountButton = findViewById(R.id.create_account);
        if (createAccountButton != null) {
            createAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCreateAccount();
                }
            });
        }

    }

    // Runs the login check in the background.
    @Override
    public void attemptLogin(final String email, final String password) {
        // The inherited check runs here off the caller's thread; it ends by calling onLoginResult,
        // which comes back to the override below.
        org.androidannotations.api.BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    attemptLoginImpl(email, password);
                } catch (RuntimeException e) {
                    Log.e("EmailLoginDialog_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
    private void attemptLoginImpl(final String email, final String password) {
        super.attemptLogin(email, password);
    }

    // Hands the result back to the thread that created the handler.
    @Override
    public void onLoginResult(final boolean result, final String email, final String password) {
        // Posting moves the inherited progress dismiss, dialog dismiss and toast onto handler's
        // thread; a RuntimeException there is logged and not rethrown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onLoginResultImpl(result, email, password);
                } catch (RuntimeException ex) {
                    Log.e("EmailLoginDialog_", "A runtime exception was thrown while executing code in a runnable", ex);
                }
            }
        });
    }
    private void onLoginResultImpl(final boolean result, String email, String password) {
        super.onLoginResult(result, email, password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use the superclass view if it provides one.
        login = super.onCreateView(inflater, container, savedInstanceState);
        if (login == null) {
            // Otherwise inflate the login layout.
            login = inflater.inflate(R.layout.login, container, false);
        }
        return login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set login, so the lookups in bindClickListeners can find the
        // buttons.
        bindClickListeners();
    }

    public View findViewById(int id) {
        return login == null ? null : login.findViewById(id);
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates this dialog, and login
     * results are delivered on that thread.
     */
    private Handler handler = new Handler();

}
