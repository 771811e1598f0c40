// Stand-in for the Facebook SDK 3 UiLifecycleHelper: while its screen exists, its callback hears
// the sessions opened from its activity.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (callback != null) {
            Session.watchers.put(callback, activity);
        }
    }

    /** Sign-in does not leave the screen here, so there is no result or state to take back. */
    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session.watchers.remove(callback);
    }
}
