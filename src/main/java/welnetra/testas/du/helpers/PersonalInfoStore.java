package welnetra.testas.du.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * SharedPreferences wrapper for the user's personal and medical data, kept apart from the settings
 * in its own "PersonalInfo" file.
 */
public class PersonalInfoStore {

	protected static SharedPreferences prefs;

	/**
	 * String keys of the personal info form fields.
	 */
	public static final String[] personalInfoKeys = {
			"name", "surname", "address", "phone",
			"ec_name", "ec_address", "ec_phone", "ec_relationship",
			"blood_type", "allergies", "medication",
			"di_company", "di_policy_nr", "di_phone",
			"mi_company", "mi_policy_nr", "mi_phone"
	};

	/**
	 * Integer keys of the birthdate parts; the month is zero-based, as the date picker gives it.
	 */
	protected static final String[] birthdateKeys = {
			"birthdate_year", "birthdate_month", "birthdate_day"
	};

	public static void init(Context context) {
		prefs = context.getSharedPreferences("PersonalInfo", Context.MODE_PRIVATE);
	}

	/**
	 * Returns string value from personal info with given key.
	 */
	public static String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	/**
	 * Puts given value to personal info with given key.
	 */
	public static void putString(String key, String value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, value);
		ed.commit();
	}

	/**
	 * Returns integer value from personal info with given key.
	 */
	public static int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	/**
	 * Puts given value to personal info with given key.
	 */
	public static void putInt(String key, int value) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(key, value);
		ed.commit();
	}

	/**
	 * Returns map with all personal info fields and the birthdate parts as strings. Unset fields
	 * are empty and unset birthdate parts are 0 (month -1), as the screen reads them.
	 */
	public static HashMap<String, String> getAllInfo() {
		HashMap<String, String> list = new HashMap<String, String>();

		for (String key : personalInfoKeys)
			list.put(key, prefs.getString(key, ""));

		for (String key : birthdateKeys)
			list.put(key, Integer.toString(prefs.getInt(key, key.equals("birthdate_month") ? -1 : 0)));

		return list;
	}
}
