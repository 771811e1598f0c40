/*
 * Base activity that starts an analytics session and records a page view on every start, and ends
 * the session on every stop.
 */
package welnetra.testas.du.helpers;

import android.support.v4.app.FragmentActivity;

public class MyActivity extends FragmentActivity {
    @Override
    public void onStart() {
        super.onStart();
        Analytics.startSession(this);
        Analytics.trackPageView();
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }
}
