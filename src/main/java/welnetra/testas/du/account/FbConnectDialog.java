/*
 * Facebook connect dialog that supplies the layout, the cancel button and the REST client for
 * FbConnectBaseDialog, and moves its work between threads. onUserLoaded runs the inherited email
 * check and profile saving on a BackgroundExecutor thread. When that code calls onConnectResult,
 * the override posts the inherited result handling to handler, so the progress dismiss, toast and
 * dialog dismiss happen on handler's thread.
 */
package welnetra.testas.du.account;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.model.GraphUser;

import welnetra.testas.du.R;
import welnetra.testas.du.net.RestApiClient;

/**
 * Facebook connect screen. onUserLoaded hands the work to BackgroundExecutor, and the connect result is
 * posted back through handler.
 */
public final class FbConnectDialog extends FbConnectBaseDialog {

    private View root;

    @SuppressWarnings({"UnusedParameters"})
    private void initClient(Bundle savedInstanceState) {
        // Runs before super.onCreate, so authService is set before any inherited lifecycle code
        // runs.
        authService = new RestApiClient();
    }

    private void bindClickListeners() {
        View cancelButton = findViewById(R.id.cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancel();
                }
            });
        }

        // Called from onViewCreated because setupFacebookButton reads getView, which is null
        // before the view is created.
        setupFacebookButton();

    }

    // Processes the loaded user in the background.
    @Override
    public void onUserLoaded(final GraphUser user) {
        org.androidannotations.api.BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onUserLoadedImpl(user);
                } catch (RuntimeException e) {
                    Log.e("FbConnectDialog_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }
    private void onUserLoadedImpl(final GraphUser user) {
        super.onUserLoaded(user);
    }

    // Hands the result back to the thread that created the handler.
    @Override
    public void onConnectResult(final boolean result) {
        // Posting moves the result handling off the background thread that onUserLoadedImpl ran
        // on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onConnectResultImpl(result);
                } catch (RuntimeException ex) {
                    Log.e("FbConnectDialog_", "A runtime exception was thrown while executing code in a runnable", ex);
                }
            }
        });
    }
    private void onConnectResultImpl(final boolean result) {
        super.onConnectResult(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initClient(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use the superclass view if it provides one.
        root = super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            // Otherwise inflate the Facebook connect layout.
            root = inflater.inflate(R.layout.fb_connect, container, false);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindClickListeners();
    }

    public View findViewById(int id) {
        // Searches only the view from onCreateView and returns null before it exists, so the
        // cancel lookup has to run after onCreateView.
        return root == null ? null : root.findViewById(id);
    }

    /**
     * Bound to the Looper of the thread that constructs the dialog; connect results run there.
     */
    private Handler handler = new Handler();

}
