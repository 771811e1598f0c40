package welnetra.testas.du.helpers;

import android.app.Activity;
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
		if (context instanceof Activity)
		{
			Activity activity = (Activity)context;
		}
		
		api = new RestApiClient();		
	}
}
