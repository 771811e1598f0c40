package welnetra.testas.dive.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

/**
 * Database helper class that contains all queries related to general information table.
 * 
 */
public class GeneralInfoDbHelper extends DbHelper {
	protected final String logTag = "GeneralInfoDbHelper";
	
	/**
	 * All table fields.
	 */
	public static final String[] allColumns = {
		"_id", "date", "country", "site", "latitude", "longtitude",
		"depth", "time_in", "time_out", "bottom_time", "air_start",
		"air_end", "air_consumed", "pressure_unit", "buddy", "last_modification", "gas_mix", "depth_unit"
	};
	
	public static final String[] textColumns = {
		"_id", "date", "country", "site", "depth", "time_in", "time_out", "pressure_unit", "buddy", "gas_mix", "depth_unit"
	};
	
	/**
	 * Numeric table fields.
	 */
	public static final String[] numericColumns = { "latitude", "longtitude", "bottom_time", "air_start", "air_end", "air_consumed", "last_modification" };
	
	/**
	 * Constructs object.
	 */
	public GeneralInfoDbHelper() {
		super.configure(logTag, "dive_general_info", textColumns, numericColumns, allColumns);
	}
	
	/**
	 * Insert row into database.
	 * 
	 * @param connection connection to database.
	 * @param row Row to be inserted.
	 * @return -1 if row has no _id and result of the insertion otherwise.
	 */
	public long insert(SQLiteDatabase connection, HashMap<String, String> row) {
		long result = -1;
		// Rows without _id are not written and -1 is returned. _id is a NOT NULL primary key with
		// no autoincrement, so the caller must supply it.
		if (row.containsKey("_id")) {
			// Stored in whole seconds since the epoch, the unit getIdsModifiedSince compares
			// against; for example 12345678 ms becomes 12345.
			row.put("last_modification", Long.toString(System.currentTimeMillis() / 1000L));
			// The table is created first so that the first insert on a fresh database succeeds. IF
			// NOT EXISTS makes later calls do nothing.
			createTable(connection);
			result = saveRow(connection, row, false, null);
		}
		return result;
	}
	
	/**
	 * Counts distinct countries in countries list.
	 * 
	 * @param connection Connection to database.
	 * @param countries Array of countries.
	 * @return Distinct count of the keywords given in parameters.
	 */
	public String countDistinctCountries(SQLiteDatabase connection, String[] countries) {
		// Needs at least one country. Emits one "?" per element, e.g. three countries give "?, ?,
		// ?", so the placeholders match the bound arguments.
		String placeholders = "?";
		for (int i = 1; i < countries.length; i++) {
			placeholders += ", ?";
		}
		Cursor cursor = connection.rawQuery("SELECT COUNT( DISTINCT country ) AS cnt FROM dive_general_info WHERE country IN( " + placeholders + ")", countries);
		// Stays "0" only if the query returns no row.
		String result = "0";
		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Finds one entry from database.
	 * 
	 * @param connection Connection to database.
	 * @param generalInfoId Dive id in general information table.
	 * @return HashMap containing general information data field names as keys and data field values as values.
	 */
	public HashMap<String, String> findById(SQLiteDatabase connection, String generalInfoId) {
		HashMap<String, String> result = null;
		Cursor cursor = connection.rawQuery("SELECT * FROM dive_general_info WHERE _id = ?", new String[] { String.valueOf(generalInfoId) });
		
		if (cursor != null && cursor.moveToFirst()) {
			result = processRow(cursor);
		}
		cursor.close();
		// Closes the connection it was given, so the caller cannot reuse it afterwards.
		connection.close();
		
		return result;
	}
	
	/**
	 * Create table.
	 * 
	 * @param connection Connection to database.
	 */
	public void createTable(SQLiteDatabase connection) {
		Log.i(logTag, "Creating General info table.");
		connection.execSQL(
			"CREATE TABLE IF NOT EXISTS dive_general_info ( " +
				"_id INTEGER NOT NULL, " +
				"date TEXT NOT NULL, " +
				"country TEXT NOT NULL, " +
				"site TEXT NOT NULL, " +
				"latitude INTEGER, " +
				"longtitude INTEGER, " +
				"depth REAL, " +
				"time_in TEXT, " +
				"time_out TEXT, " +
				"bottom_time INTEGER, " +
				"air_start INTEGER, " +
				"air_end INTEGER, " +
				"air_consumed INTEGER, " +
				"pressure_unit TEXT, " +
				"buddy TEXT, " +
				"last_modification INTEGER, " +
            	"gas_mix TEXT DEFAULT 'air', " +
            	"depth_unit TEXT DEFAULT 'm', " +
				"PRIMARY KEY ( _id )" +
			" );");
	}
	
	/**
	 * Handles record updating for different versions.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase connection, int oldVersion, int newVersion) {
		Log.i(logTag, "Upgrading General info table.");
		// The steps add up: each block runs for every older version, so a version 1 database gets
		// all of them in this order.
		if (oldVersion < 2) {
			// Pad single digit month values with zero
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.1.', '.01.' )");
			// Dates are TEXT and are sorted and compared as strings, so months are padded:
			// unpadded '.10.' sorts before '.9.', while '.09.' sorts before '.10.'.
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.2.', '.02.' )");
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.3.', '.03.' )");
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.4.', '.04.' )");
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.5.', '.05.' )");
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.6.', '.06.' )");
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.7.', '.07.' )");
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.8.', '.08.' )");
			connection.execSQL("UPDATE dive_general_info SET date = REPLACE( date, '.9.', '.09.' )");
		}
		if (oldVersion < 3) {
		    // The default matches createTable, so existing rows get 'air'.
		    connection.execSQL("ALTER TABLE dive_general_info ADD COLUMN gas_mix TEXT DEFAULT 'air'");
		}
		if (oldVersion < 5) {
		    // Existing rows get 'm', the same default as createTable.
		    connection.execSQL("ALTER TABLE dive_general_info ADD COLUMN depth_unit TEXT DEFAULT 'm'");
		}
	}
	
	/**
	 * Checks if one entry with id exists in the database.
	 * 
	 * @param connection Connection to database.
	 * @param id ID of the entry.
	 * @return True if entry exists and false otherwise.
	 */
	public boolean exists(SQLiteDatabase connection, Integer id) {
		Cursor cursor = connection.rawQuery("SELECT _id FROM dive_general_info WHERE _id = " + id, null);
		boolean found = cursor.getCount() != 0;
		cursor.close();
		return found;
	}
	
	/**
	 * Gets ids of entries that have last_modification bigger than given parameter.
	 * 
	 * @param connection Connection to database.
	 * @param lastSync Return ids of entries modified after this time.
	 * @return String array of ids, that were modified after lastSync.
	 */
	public String[] getIdsModifiedSince(SQLiteDatabase connection, Long lastSync) {
		String[] result = null;
		// lastSync must be in seconds to match the last_modification values written by insert and
		// update. Returns null, not an empty array, when no row matches.
		Cursor cursor = connection.rawQuery("SELECT _id FROM dive_general_info WHERE last_modification > " + Long.toString(lastSync), null);
		if (cursor != null && cursor.moveToFirst()) {
			int count = cursor.getCount();
			result = new String[count];
			int i = 0;
			while (i < count) {
				result[i] = cursor.getString(0);
				i++;
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Updates row if it exists.
	 * 
	 * @param connection Connection to database.
	 * @param row Row that has to be updated.
	 * @return -1 if row has no _id and result of the update otherwise.
	 */
	public long update(SQLiteDatabase connection, HashMap<String, String> row) {
		long result = -1;
		if (row.containsKey("_id")) {
			row.put("last_modification", Long.toString(System.currentTimeMillis() / 1000L));
			// Unlike insert, this does not create the table. The WHERE clause matches on the row's
			// own _id.
			result = saveRow(connection, row, true, "_id = " + row.get("_id"));
		}
		return result;
	}

	/**
	 * Returns list of all sites and their coordinates.
	 * 
	 * @param connection Connection to database.
	 * @return Cursor of all sites.
	 */
	public Cursor getSites(SQLiteDatabase connection) {
		// GROUP BY site gives one row per site. _id and the coordinates come from one row of that
		// group, and SQLite does not say which one.
		return connection.rawQuery("SELECT DISTINCT site, _id, latitude, longtitude FROM dive_general_info GROUP BY site", null);
	}
	
	/**
	 * @param connection Connection to database.
	 * @param diveId Node id.
	 * @return Serial number of the dive.
	 */
	public String getDivePosition(SQLiteDatabase connection, String diveId) {
		String result = "0";
		// The position is a 1-based rank by date, then time_in. "0" is returned when the id is not
		// found.
		Cursor cursor = connection.rawQuery("SELECT _id FROM dive_general_info ORDER BY date, time_in", null);
		if (cursor != null && cursor.moveToFirst()) {
			int count = cursor.getCount();
			int i = 1;
			// Stops at the first matching id.
			while (i <= count && result == "0") {
				if (cursor.getString(0).equals(diveId)) {
					result = "" + i;
				} else {
					result = "0";
				}
				cursor.moveToNext();
				i++;
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns count of entries in table.
	 * 
	 * @param connection Connection to database.
	 * @return String value of count.
	 */
	public String count(SQLiteDatabase connection) {
		Cursor cursor = connection.rawQuery("SELECT COUNT(*) AS cnt FROM dive_general_info", null);
		String result = "0";
		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns array of dive ids in given order.
	 * 
	 * @param connection Connection to database.
	 * @param order ORDER BY clause.
	 * @return Array of dive ids in the given order.
	 */
	public String[] getIdsOrdered(SQLiteDatabase connection, String order) {
		String[] result = null;
		// order is used as the ORDER BY clause; null leaves the order unspecified. Returns null
		// when the table is empty.
		Cursor cursor = connection.query("dive_general_info", new String[] { "_id" }, null, null, null, null, order);
		if (cursor != null && cursor.moveToFirst()) {
			result = new String[cursor.getCount()];
			while (!cursor.isAfterLast()) {
				// The 0-based cursor position is the array index, so ids keep the query order.
				result[cursor.getPosition()] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Gets max and average depth values.
	 * 
	 * @param connection Connection to database.
	 * @return String array containing two values, that are max and average depth.
	 */
	public String[] getDepthStats(SQLiteDatabase connection) {
		String[] stats = { null, null };
		// Null and zero depths are left out so that unrecorded dives do not pull the average down.
		// The average is rounded to a whole number, e.g. 10 and 15 give 12.5, which becomes 13.0.
		Cursor cursor = connection.rawQuery("SELECT MAX( depth ) AS max_depth, ROUND( AVG( depth ), 0 ) AS avg_depth FROM dive_general_info WHERE depth IS NOT NULL AND depth != 0", null);
		if (cursor != null && cursor.moveToFirst()) {
			stats[0] = cursor.getString(0);
			stats[1] = cursor.getString(1);
		}
		cursor.close();
		return stats;
	}
	
	/**
	 * Deletes one entry from database.
	 * 
	 * @param connection Connection to database.
	 * @param id Entry id in database.
	 */
	public void deleteEntry(SQLiteDatabase connection, String id) {
		connection.delete("dive_general_info", "_id = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Gets total bottom time, max and average bottom time values.
	 * 
	 * @param connection Connection to database.
	 * @return String array containing three values, that are total, max and average bottom time.
	 */
	public String[] getBottomTimeStats(SQLiteDatabase connection) {
		String[] stats = { null, null, null };
		// Null and zero bottom times are left out of all three values, the sum included.
		Cursor cursor = connection.rawQuery("SELECT SUM( bottom_time ) AS total_time, MAX( bottom_time ) AS max_time, ROUND( AVG( bottom_time ), 0 ) AS avg_time FROM dive_general_info WHERE bottom_time IS NOT NULL AND bottom_time != 0", null);
		if (cursor != null && cursor.moveToFirst()) {
			stats[0] = cursor.getString(0);
			stats[1] = cursor.getString(1);
			stats[2] = cursor.getString(2);
		}
		cursor.close();
		return stats;
	}
	
	/**
	 * Gets max, min and average consumed air values.
	 * 
	 * @param connection Connection to database.
	 * @return String array containing four values, that are max, min and average consumed air and most common pressure unit for these measurements.
	 */
	public String[] getAirConsumedStats(SQLiteDatabase connection) {
		// "bar" is the unit reported unless a row is read. The numeric values stay null when no
		// dive matches.
		String[] stats = { null, null, null, "bar" };
		String unit = getMostCommonPressureUnit(connection);
		// Only dives in the most common unit are counted, so values in different pressure units
		// are never mixed.
		Cursor cursor = connection.rawQuery("SELECT MAX( air_consumed ) AS max_cons, MIN( air_consumed ) AS min_cons, ROUND( AVG( air_consumed ), 0 ) AS avg_cons FROM dive_general_info WHERE air_consumed IS NOT NULL AND air_consumed != 0 AND pressure_unit = ?", new String[] { unit });
		if (cursor != null && cursor.moveToFirst()) {
			stats[0] = cursor.getString(0);
			stats[1] = cursor.getString(1);
			stats[2] = cursor.getString(2);
			stats[3] = unit;
		}
		cursor.close();
		return stats;
	}
	
	/**
	 * @param connection Connection to database.
	 * @return Pressure unit that is most commonly used.
	 */
	public String getMostCommonPressureUnit(SQLiteDatabase connection) {
		// A tie between units returns either one. "bar" is returned when no unit is recorded.
		Cursor cursor = connection.rawQuery("SELECT pressure_unit, COUNT(*) AS cnt " +
								 " FROM dive_general_info " +
								 " WHERE pressure_unit IS NOT NULL AND pressure_unit != 0" +
								 " GROUP BY pressure_unit " +
								 " ORDER BY cnt DESC " +
								 " LIMIT 1", null);
		String result = "bar";
		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Gets date range covered by all recorded dives.
	 * 
	 * @param connection Connection to database.
	 * @return Two element array: [first dive, last dive]
	 */
	public String[] getDateRange(SQLiteDatabase connection) {
		String[] stats = { null, null };
		// MIN and MAX compare the date strings as text, so the result depends on the zero-padded
		// format.
		Cursor cursor = connection.rawQuery("SELECT MIN( date ) AS first_dive, MAX( date ) AS last_dive FROM dive_general_info", null);
		if (cursor != null && cursor.moveToFirst()) {
			stats[0] = cursor.getString(0);
			stats[1] = cursor.getString(1);
		}
		cursor.close();
		return stats;
	}

	/**
	 * Gets all ids.
	 * 
	 * @param connection Connection to database.
	 * @return Array of all ids.
	 */
	public String[] getAllIds(SQLiteDatabase connection) {
		String[] result = null;
		Cursor cursor = connection.rawQuery("SELECT _id FROM dive_general_info", null);
		if (cursor != null && cursor.moveToFirst()) {
			result = new String[cursor.getCount()];
			while (!cursor.isAfterLast()) {
				result[cursor.getPosition()] = cursor.getString(0);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Gets HashMap of ids and coordinates. _id => [lat, long]
	 * Entries with a zero coordinate are skipped.
	 * 
	 * @param connection Connection to database.
	 */
	public HashMap<Integer, int[]> getCoordinatesById(SQLiteDatabase connection) {
		HashMap<Integer, int[]> result = new HashMap<Integer, int[]>();
		Cursor cursor = connection.query("dive_general_info", new String[] { "_id", "latitude", "longtitude" }, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int[] coords;
			while (!cursor.isAfterLast()) {
				coords = new int[] { cursor.getInt(1), cursor.getInt(2) };
				if (coords[0] != 0 && coords[1] != 0) {
					result.put(cursor.getInt(0), coords);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null)
			cursor.close();
		connection.close();
		return result;
	}
}
