/*
 * Registration dialog that inflates the create_user layout, wires its confirm button to the
 * inherited form submission, and splits the inherited registration flow across threads. A tap runs
 * submitForm. Its registerUser call is redirected here to a background executor. The inherited
 * registerUser then calls onRegistrationResult, which this class posts back through a Handler, so
 * result handling runs on the handler's thread. findView returns nothing until onCreateView has
 * stored rootView, so the button is bound in onViewCreated.
 */
package welnetra.testas.du.account;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;

import welnetra.testas.du.R;

public final class CreateUserDialog
        extends RegistrationFormBase {

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the dialog.
     */
    private Handler handler;

    private View rootView;

    public CreateUserDialog() {
        super();
        handler = new Handler();
    }

    private void onRestoreState(Bundle savedInstanceState) {
    }

    private void bindConfirmButton() {
        View createConfirm = findView(R.id.create_confirm);
        if (createConfirm != null) {
            createConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    submitForm();
                }
            });
        }
    }

    /**
     * Returns null until onCreateView has stored the root view, and also when the id is absent
     * from the layout.
     */
    public View findView(int id) {
        return null == rootView ? null : rootView.findViewById(id);
    }

    @Override
    public void onRegistrationResult(final int result, final String email, final String password) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    CreateUserDialog.super.onRegistrationResult(result, email, password);
                } catch (RuntimeException e) {
                    Log.e("RegistrationDialog_", "A runtime exception was thrown while executing code in a runnable", e);
                }

            }
        });
    }

    @Override
    public void registerUser(final String email, final String password) {
        // Runs the inherited check-and-register network calls off the calling thread. A
        // RuntimeException is logged and swallowed, so onRegistrationResult is not reached if the
        // throw happens before it.
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    CreateUserDialog.super.registerUser(email, password);
                } catch (RuntimeException e) {
                    Log.e("RegistrationDialog_", "A runtime exception was thrown while executing code in a runnable", e);
                }

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        onRestoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited onCreateView is asked first; the create_user layout is inflated only when
        // it returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.create_user, container, false);
        }
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindConfirmButton();
    }
}
