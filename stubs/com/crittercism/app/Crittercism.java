// Stand-in for the Crittercism crash reporting SDK, a remote crash service: it only logs that it
// was started.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {

    private Crittercism() {
    }

    public static void initialize(Context context, String appId) {
        Log.i("Crittercism", "Initialized for " + appId);
    }
}
