package welnetra.testas.du.helpers;

import android.content.Context;

import java.util.HashMap;

import welnetra.testas.dive.db.DiveLogDbManager;

/**
 * Provides quick way to share dive info.
 */
public class ShareDiveHelper {
	
	public static String lastMessage;
	public static int lastErrorCode;
	
	/**
	 * Generates and submits dive info to API.
	 * 
	 * @param context App context
	 * @param id Dive ID
	 * @return Success status
	 */
	protected static boolean submitDive(Context context, String email, String password, String id) {
		DiveLogDbManager db = new DiveLogDbManager(context);
		
		// generate info string data
		HashMap<String, String> data = db.getGeneralInfo(id);
		data.putAll(db.getGearInfo(id));
		data.putAll(db.getConditionsInfo(id));
		data.putAll(db.getComments(id));
		
		// generate and submit dive info
		if (!data.isEmpty() && !CommunicationManager.shareDive(email, password, data))
		{
			try
			{
				// try to parse error code
				lastErrorCode = Integer.parseInt(CommunicationManager.lastData);
			}
			catch (Exception e)
			{
				lastErrorCode = CommunicationManager.STATUS_NONE;
			}
			
			return false;
		}
		else
		{
			lastMessage = CommunicationManager.lastData;
			
			// success!
			return true;
		}	
	}
}
