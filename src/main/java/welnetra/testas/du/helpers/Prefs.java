package welnetra.testas.du.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Colection of SharedPreferences related functions.
 */
public class Prefs {
	
	protected static SharedPreferences prefs;

	/**
	 * Boolean settings preference keys.
	 */
	protected static final String[] boolKeys = {					
			"show_gear_tab",
			"show_conditions",
			"show_comment",
			"show_time_and_depth",
			"show_air_consumption",
			"show_buddy",
			"sync_pictures_in_wifi"
	};
	
	/**
	 * String settings preference keys with default values.
	 */
	protected static final String[][] stringDefaults = {
			{"time_input_type", "logbook"}
	};
	
	/**
	 * Returns long value from shared preferences with given key.
	 */
	public static Long getLong(String key, Long def) {
		return prefs.getLong(key, def);
	}
	
	/**
	 * Returns string value from shared preferences with given key.
	 */
	public static String getString(String key, String def) {		
		return prefs.getString(key, def);
	}
	
	/**
	 * Returns map with all needed settings.
	 */
	public static HashMap<String, String> getAllSettings() {
		HashMap<String, String> list = new HashMap<String, String>();
		
		for (String key: boolKeys)
			list.put(key, prefs.getBoolean(key, true) ? "1" : "0");			
		
		for (String[] keyAndDefault: stringDefaults)
			list.put(keyAndDefault[0], prefs.getString(keyAndDefault[0], keyAndDefault[1]));
		
		return list;
	}

	public static void init(Context context) {
		prefs = context.getSharedPreferences("MyDivingLog", Context.MODE_PRIVATE);
	}
	
	/**
	 * Attempts to remove value associated with given key.
	 */
	public static void remove(String key) {		
		SharedPreferences.Editor ed = prefs.edit();
		ed.remove(key);
		ed.commit();
	}
	
	/**
	 * Puts given value to shared preferences with given key.
	 */
	public static void putLong(String key, long value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(key, value);
		ed.commit();
	}
	
	/**
	 * Puts given value to shared preferences with given key.
	 */
	public static void putBoolean(String key, boolean value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}
	
	/**
	 * Checks if settings with specified key exists.
	 * Type: 1 - string, 2 - boolean, 3 - any value.
	 */
	public static boolean isSet(String key, int type) {
		if (!prefs.contains(key))
			return false;
		
		switch(type) {
			case 1:
				return prefs.getString(key, null) != null;
			case 2:
				return prefs.getBoolean(key, false);
			case 3:
				return true;
		}
		
		return false;	
	}

	/**
	 * Returns integer value from shared preferences with given key.
	 */
	public static int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	/**
	 * Puts given value to shared preferences with given key.
	 */
	public static void putString(String key, String value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.commit();
	}
	
	/**
	 * Returns boolean value from shared preferences with given key.
	 */
	public static boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	/**
	 * Puts given value to shared preferences with given key.
	 */
	public static void putInt(String key, int value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(key, value);
		ed.commit();
	}

	/**
	 * Treat string value in preferences as array.
	 * Inserts given value at end of array.
	 * If value did not exist before, created it with given value.
	 */
	public static void appendString(String key, String value) {
		String current = prefs.getString(key, "");
		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, current + (current.length() == 0 ? "" : "|") + value);
		ed.commit();
	}
}
