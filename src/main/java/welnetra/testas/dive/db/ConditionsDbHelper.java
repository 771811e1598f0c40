/*
 * Keeps one conditions row per dive in dive_conditions_info, keyed by the dive's _id, and reads
 * statistics from it. The constructor hands the column lists to DbHelper.configure: saveRow uses
 * them to build the written values, and processRow uses them to read columns by position. insert
 * creates the table first, while update and the queries assume it exists. Counts and ranges come
 * back as strings read straight from the cursor, with null where no row was read.
 */
package welnetra.testas.dive.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

/**
 * Handles the dive conditions table.
 */
public class ConditionsDbHelper extends DbHelper {

  /**
   * Order must match the CREATE statement, because processRow maps SELECT * columns by index:
   * index 4 is read as "waves".
   */
  public static final String[] COLUMNS = {"_id", "water_type", "entry", "visibility", "waves", "current", "surf", "surge",
      "air_temperature", "surface_temperature", "bottom_temperature"};
  public static final String[] TEXT_COLUMNS = {"_id", "water_type", "entry", "visibility", "air_temperature",
      "surface_temperature", "bottom_temperature"};
  /**
   * saveRow parses these with Integer.parseInt, so "3" is stored as 3. A missing or null key
   * stores null. A value like "high" is logged and left out, so update keeps the old value.
   */
  public static final String[] INTEGER_COLUMNS = {"waves", "current", "surf", "surge"};
  protected final String logTag;

  public ConditionsDbHelper() {
    logTag = "ConditionsInfoDbHelper";
    super.configure("ConditionsInfoDbHelper", "dive_conditions_info", TEXT_COLUMNS, INTEGER_COLUMNS, COLUMNS);
  }

  /**
   * Inserts conditions, creating the table if needed.
   */
  public long insert(SQLiteDatabase db, HashMap<String, String> row) {
    // CREATE TABLE IF NOT EXISTS lets every insert run this, including the first one on a fresh
    // database.
    createTable(db);
    return saveRow(db, row, false, null);
  }

  /**
   * Returns the conditions of a dive and closes the database, or null if not found.
   */
  public HashMap<String, String> get(SQLiteDatabase db, String id) {
    HashMap<String, String> row = null;
    Cursor cursor = db.rawQuery("SELECT * FROM dive_conditions_info WHERE _id = ?", new String[]{String.valueOf(id)});
    if (cursor != null && cursor.moveToFirst()) {
      row = processRow(cursor);
      // Only when a row is found, the passed db is also closed.
      db.close();
    }
    if (cursor != null)
      cursor.close();
    return row;
  }

  /**
   * Creates the conditions table if it doesn't exist.
   */
  public void createTable(SQLiteDatabase db) {
    Log.i("ConditionsInfoDbHelper", "Creating Conditions info table.");
    db.execSQL("CREATE TABLE IF NOT EXISTS dive_conditions_info ( _id INTEGER NOT NULL, water_type TEXT, entry TEXT, visibility TEXT, waves INTEGER, current INTEGER, surf INTEGER, surge INTEGER, air_temperature REAL, surface_temperature REAL, bottom_temperature INTEGER,PRIMARY KEY ( _id ) );");
  }

  /**
   * Updates conditions by their "_id" value.
   */
  public long update(SQLiteDatabase db, HashMap<String, String> row) {
    // saveRow writes every configured column, so any key missing from row is set to null on
    // update. A row without _id yields "_id = null", which matches nothing.
    return saveRow(db, row, true, "_id = " + row.get("_id"));
  }

  /**
   * Counts salty and fresh water dives.
   * @return salty count and fresh count.
   */
  public String[] countByWaterType(SQLiteDatabase db) {
    // Index 0 holds the salty count and index 1 the fresh count. Any other water_type value is
    // counted in neither. COUNT(*) always returns one row, so an empty table gives "0".
    String[] counts = {null, null};
    Cursor cursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM dive_conditions_info WHERE water_type = 'salty'",
        null);
    counts[0] = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    cursor.close();
    Cursor freshCursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM dive_conditions_info WHERE water_type = 'fresh'",
        null);
    counts[1] = freshCursor != null && freshCursor.moveToFirst() ? freshCursor.getString(0) : null;
    freshCursor.close();
    return counts;
  }

  /**
   * Counts boat and shore entries.
   * @return boat count and shore count.
   */
  public String[] countByEntryType(SQLiteDatabase db) {
    String[] counts = {null, null};
    // Same layout: index 0 is boat and index 1 is shore.
    Cursor cursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM dive_conditions_info WHERE entry = 'boat'", null);
    counts[0] = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    cursor.close();
    Cursor shoreCursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM dive_conditions_info WHERE entry = 'shore'",
        null);
    counts[1] = shoreCursor != null && shoreCursor.moveToFirst() ? shoreCursor.getString(0) : null;
    shoreCursor.close();
    return counts;
  }

  /**
   * Returns max and min air temperature, then max and min bottom temperature.
   */
  public String[] getTemperatureRange(SQLiteDatabase db) {
    String[] temps = {null, null, null, null};
    // MIN and MAX skip NULLs. On an empty table all four values come back null. Order: max air,
    // min air, max bottom, min bottom.
    Cursor cursor = db.rawQuery("SELECT MAX( air_temperature ) AS max_air_temp, MIN( air_temperature ) AS min_air_temp, MAX( bottom_temperature ) AS max_bottom_temp, MIN( bottom_temperature ) AS min_bottom_temp FROM dive_conditions_info",
        null);
    if (cursor != null && cursor.moveToFirst()) {
      temps[0] = cursor.getString(0);
      temps[1] = cursor.getString(1);
      temps[2] = cursor.getString(2);
      temps[3] = cursor.getString(3);
    }
    cursor.close();
    return temps;
  }

  public void deleteEntry(SQLiteDatabase db, String id) {
    db.delete("dive_conditions_info", "_id = ?", new String[]{String.valueOf(id)});
  }

}
