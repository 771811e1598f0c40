/*
 * The superclass constructor runs before initApi, so it sees the previous shared client; the new
 * RestApiClient is configured only by a later getApi call.
 */
package welnetra.testas.du.helpers;

import android.content.Context;

import welnetra.testas.du.net.RestApiClient;

public final class ContextApiSession extends ApiSession {
	private Context context;
	
	private ContextApiSession(Context context) {
		this.context = context;
		
		initApi();
	}
	
	public static ContextApiSession create(Context context) {
		return new ContextApiSession(context);
	}
	
	private void initApi() {		
		api = new RestApiClient();		
	}
}
