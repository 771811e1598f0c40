/*
 * A thin static wrapper over FlurryAgent that starts and ends sessions, records page views and
 * named events with optional string parameters, and tags each session with the saved email.
 */
package welnetra.testas.du.helpers;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Analytics {
	public static void trackPageView() {
		FlurryAgent.onPageView();
	}
	
	public static void startSession(Context context) {
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
		
		Prefs.init(context);
		String email = Prefs.getString("email", null);
		
		// Without a saved email, the session stays untagged.
		if (email != null)
			FlurryAgent.setUserId(email);
	}
	
	public static void logEvent(String name) {
		FlurryAgent.logEvent(name);
	}
	
	public static void logEventWithParams(String name, Map<String, String> params) {
		FlurryAgent.logEvent(name, params);
	}
	
	public static void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}
}
