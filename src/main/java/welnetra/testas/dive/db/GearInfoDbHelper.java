/*
 * Manages the dive_gear_info table, one row per dive keyed by the dive's _id. The inherited
 * DbHelper is configured with the column lists; rows are written through saveRow and read back
 * through processRow. The statistics methods run aggregate SQL and return positional String
 * arrays, which DiveLogDbManager.getGearStatistics unpacks by index.
 */
package welnetra.testas.dive.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

public class GearInfoDbHelper extends DbHelper {
	/**
	 * Each of the 13 names here appears in exactly one of TEXT_COLUMNS or INTEGER_COLUMNS below.
	 */
	public static final String[] COLUMNS = {"_id", "pants", "short_wetsuit", "wetsuit", "drysuit", "hood", "shoes", "gloves",
			"mits", "suit_thickness", "weight", "weight_unit", "cylinder_size"};
	public static final String[] TEXT_COLUMNS = {"_id", "suit_thickness", "weight_unit", "cylinder_size"};
	public static final String[] INTEGER_COLUMNS = {"pants", "short_wetsuit", "wetsuit", "drysuit", "hood", "shoes", "gloves", "mits",
			"weight"};
	protected final String logTag = "GearInfoDbHelper";

	public GearInfoDbHelper() {
		// COLUMNS must list the same columns as the CREATE TABLE in createTable.
		super.configure(logTag, "dive_gear_info", TEXT_COLUMNS, INTEGER_COLUMNS, COLUMNS);
	}
	
	public long insert(SQLiteDatabase db, HashMap<String,String> data) {
		createTable(db);
		return saveRow(db, data, false, null);
	}
	
	/**
	 * The id is bound as a query argument. Returns null when no row has that _id.
	 */
	public HashMap<String,String> getById(SQLiteDatabase db, String diveId) {
		HashMap<String,String> gearInfo = null;

		Cursor cursor = db.rawQuery("SELECT * FROM dive_gear_info WHERE _id = ?", new String[] { String.valueOf(diveId) });
		if(cursor != null && cursor.moveToFirst()) {
			gearInfo = processRow(cursor);
			db.close();
		}
		if (cursor != null)
			cursor.close();
		
		return gearInfo;
	}
	
	/**
	 * IF NOT EXISTS makes repeated calls, from insert as well as onCreate, leave an existing table
	 * and its rows untouched.
	 */
	public void createTable(SQLiteDatabase database) {
		Log.i(logTag, "Creating Gear info table.");
		String sql = "CREATE TABLE IF NOT EXISTS dive_gear_info ( "
			+ "_id INTEGER NOT NULL, " 
			+ "pants INTEGER, " 
			+ "short_wetsuit INTEGER, " 
			+ "wetsuit INTEGER, " 
			+ "drysuit INTEGER, " 
			+ "hood INTEGER, " 
			+ "shoes INTEGER, "
			+ "gloves INTEGER, "
			+ "mits INTEGER, "
			+ "suit_thickness REAL, "
			+ "weight INTEGER, "
			+ "weight_unit TEXT, "
			+ "cylinder_size REAL"
			+ ", PRIMARY KEY ( _id ) );" ;
		database.execSQL(sql);
	}
	
	public long update(SQLiteDatabase db, HashMap<String,String> data) {
		// The WHERE clause is built from data's "_id", so data must carry the dive id for the
		// intended row to be matched.
		return saveRow(db, data, true, "_id = " + data.get("_id"));
	}
	
	/**
	 * Null and zero thicknesses are excluded, so dives without a suit do not pull the minimum down
	 * to 0. Both values are null when no row qualifies.
	 */
	public String[] getThicknessRange(SQLiteDatabase db) {
		String thickest = null;
		String thinnest = null;

		String sql = "SELECT MAX( suit_thickness ) AS thickest, MIN( suit_thickness ) AS thinnest FROM dive_gear_info" 
				+ " WHERE suit_thickness IS NOT NULL AND suit_thickness != 0";
		Cursor cursor = db.rawQuery(sql, null);

		if(cursor != null && cursor.moveToFirst()) {
			thickest = cursor.getString(0);
			thinnest = cursor.getString(1);
		}
		cursor.close();

		String[] thickness = {thickest, thinnest};
		return thickness;
	}
	
	// Weight statistics only take the most used weight unit into account.
	public String[] getWeightStats(SQLiteDatabase db) {
		// Only rows in the majority unit count. With five "kg" rows and two "lb" rows, the max,
		// min and most common weight come from the five kg rows.
		String mostCommonWeightUnit = getMostCommonWeightUnit(db);

		String maxWeight = null;
		String minWeight = null;
		String mostCommonWeight = null;

		String sql = "SELECT MAX( weight ) AS max_weight, MIN( weight ) AS min_weight FROM dive_gear_info" 
				+ " WHERE weight IS NOT NULL AND weight != 0 AND weight_unit = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(mostCommonWeightUnit) });

		if(cursor != null && cursor.moveToFirst()) {
			maxWeight = cursor.getString(0);
			minWeight = cursor.getString(1);
		}
		cursor.close();

		// Groups by weight and keeps the largest group. Which weight wins among equal counts is
		// not fixed by the query.
		sql = "SELECT COUNT(*) AS cnt, weight " +
		"FROM dive_gear_info " +
		"WHERE weight IS NOT NULL AND weight != 0 AND weight_unit = ? " +
		"GROUP BY weight " +
		"ORDER BY cnt DESC " +
		"LIMIT 1";
		cursor = db.rawQuery(sql, new String[] { String.valueOf(mostCommonWeightUnit) });

		if(cursor != null && cursor.moveToFirst()) {
			mostCommonWeight = cursor.getString(1);
		}
		cursor.close();

		String[] returnVal = {maxWeight, minWeight, mostCommonWeight, mostCommonWeightUnit};
		return returnVal;
	}
	
	public String getMostCommonWeightUnit(SQLiteDatabase db) {
		// "kg" is returned when no row has a nonzero weight.
		String mostCommonWeightUnit = "kg";

		String sql = "SELECT weight_unit, COUNT(*) AS cnt  " +
			"FROM dive_gear_info " +
			"WHERE weight IS NOT NULL AND weight != 0 " +
			"GROUP BY weight_unit " +
			"ORDER BY cnt DESC " +
			"LIMIT 1";
		
		Cursor cursor = db.rawQuery(sql, null);

		if(cursor != null && cursor.moveToFirst()) {
			mostCommonWeightUnit = cursor.getString(0);
		}
		cursor.close();

		return mostCommonWeightUnit;
	}
	
	public void deleteEntry(SQLiteDatabase database, String id) {
		database.delete("dive_gear_info", "_id = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * Same pattern as getWeightStats without a unit filter. The array holds max, min and most
	 * common cylinder size, each null when no nonzero size exists.
	 */
	public String[] getCylinderSizeStats(SQLiteDatabase db) {
		String maxSize = null;
		String minSize = null;
		String mostCommonSize = null;

		String sql = "SELECT MAX( cylinder_size ) AS max_size, MIN( cylinder_size ) AS min_size FROM dive_gear_info" 
				+ " WHERE cylinder_size IS NOT NULL AND cylinder_size != 0";
		Cursor cursor = db.rawQuery(sql, null);

		if(cursor != null && cursor.moveToFirst()) {
			maxSize = cursor.getString(0);
			minSize = cursor.getString(1);
		}
		cursor.close();

		sql = "SELECT COUNT(*) AS cnt, cylinder_size " +
				"FROM dive_gear_info " +
				"WHERE cylinder_size IS NOT NULL AND cylinder_size != 0 " + 
				"GROUP BY cylinder_size " +
				"ORDER BY cnt DESC " +
				"LIMIT 1";
		cursor = db.rawQuery(sql, null);

		if(cursor != null && cursor.moveToFirst()) {
			mostCommonSize = cursor.getString(1);
		}
		cursor.close();

		String[] returnVal = {maxSize, minSize, mostCommonSize};
		return returnVal;
	}
}
