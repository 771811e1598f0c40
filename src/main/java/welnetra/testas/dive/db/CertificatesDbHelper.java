package welnetra.testas.dive.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import welnetra.testas.du.helpers.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the certificates table.
 */
public class CertificatesDbHelper extends DbHelper {

  /**
   * The order must match the CREATE TABLE order because processRow reads by index.
   */
  public static final String[] COLUMNS = {"_id", "name", "nr", "date", "instructor", "instructor_nr", "company",
      "company_address", "last_modification"};
  /**
   * _id is sent as NULL when absent, so the AUTOINCREMENT key assigns a new ID on insert.
   */
  public static final String[] TEXT_COLUMNS = {"_id", "name", "nr", "date", "instructor", "instructor_nr", "company",
      "company_address"};
  public static final String[] INTEGER_COLUMNS = {"last_modification"};
  protected final String logTag;

  public CertificatesDbHelper() {
    logTag = "CertificatesDbHelper";
    super.configure("CertificatesDbHelper", "certificates", TEXT_COLUMNS, INTEGER_COLUMNS, COLUMNS);
  }

  /**
   * Inserts a certificate, creating the table if needed.
   * @return inserted ID or -1 when the name is missing or on error.
   */
  public long insert(SQLiteDatabase db, HashMap<String, String> row) {
    long result;
    // Only the presence of the key is checked, so a null name is still inserted.
    if (row.containsKey("name")) {
      // Stored in seconds, for example 12345678 ms becomes 12345.
      row.put("last_modification", Long.toString(System.currentTimeMillis() / 1000L));
      // Runs before every insert. IF NOT EXISTS makes repeated calls harmless.
      createTable(db);
      result = saveRow(db, row, false, null);
    }
    else
      result = -1L;
    return result;
  }

  /**
   * Returns certificates modified after the given time in seconds.
   */
  public ArrayList<HashMap<String, String>> getModifiedSince(SQLiteDatabase db, Long since) {
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    try {
      // since must be non-null. The comparison is strict, so rows stamped exactly at since are
      // excluded.
      Cursor cursor = db.query("certificates", null, "last_modification > " + Long.toString(since),
          null, null, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          rows.add(processRow(cursor));
          cursor.moveToNext();
        }
      }
      if (cursor != null)
        cursor.close();
    } catch (Exception e) {
      Logger.logWarning("Error retrieving modified certificates.");
    }
    return rows;
  }

  /**
   * Creates the certificates table if it doesn't exist.
   */
  public void createTable(SQLiteDatabase db) {
    Logger.logMessageWithTag("CertificatesDbHelper", "Creating Certificates table.");
    db.execSQL("CREATE TABLE IF NOT EXISTS certificates ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, nr TEXT, date TEXT, instructor TEXT, instructor_nr TEXT, company TEXT, company_address TEXT, last_modification INTEGER );");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Databases from before version 4 get the table here.
    if (oldVersion < 4)
      createTable(db);
  }

  /**
   * Deletes a certificate.
   * @return true if deleted or no ID was given.
   */
  public boolean delete(SQLiteDatabase db, String id) {
    // A null or empty ID counts as success without touching the database.
    return id == null || id.length() <= 0 || db.delete("certificates", "_id = ?", new String[]{id}) > 0;
  }

  /**
   * Updates a certificate by its "_id" value.
   * @return number of updated rows or -1 when the ID is missing or on error.
   */
  public long update(SQLiteDatabase db, HashMap<String, String> row) {
    long result;
    if (row.containsKey("_id")) {
      // Refreshing the stamp makes getModifiedSince return this row. Fields absent from the map
      // are set to NULL by saveRow.
      row.put("last_modification", Long.toString(System.currentTimeMillis() / 1000L));
      result = saveRow(db, row, true, "_id = " + row.get("_id"));
    }
    else
      result = -1L;
    return result;
  }

  /**
   * Returns up to 1000 certificates, newest date first.
   */
  public ArrayList<HashMap<String, String>> getAll(SQLiteDatabase db) {
    ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    try {
      // Returns at most 1000 rows. date is TEXT, so ordering is by string comparison.
      Cursor cursor = queryTable(db, 1000, "date", true);
      if (cursor != null && cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          rows.add(processRow(cursor));
          cursor.moveToNext();
        }
      }
      if (cursor != null)
        cursor.close();
    } catch (Exception e) {
      Logger.logWarning("Error retrieving certificates.");
    }
    return rows;
  }

  /**
   * Returns a certificate, or an empty map if not found.
   */
  public HashMap<String, String> get(SQLiteDatabase db, String id) {
    HashMap<String, String> row = new HashMap<>();
    try {
      Cursor cursor = db.rawQuery("SELECT * FROM certificates WHERE _id = ?", new String[]{id});
      if (cursor != null && cursor.moveToFirst())
        row = processRow(cursor);
      cursor.close();
    } catch (Exception e) {
      Logger.logWarning("Error retrieving certificate.");
    }
    return row;
  }

  /**
   * Returns all certificate IDs, or null if there are none.
   */
  public String[] getIds(SQLiteDatabase db) {
    String[] ids = null;
    Cursor cursor = db.query("certificates", new String[]{"_id"}, null, null, null, null, null);
    if (cursor != null && cursor.moveToFirst()) {
      // Filled by cursor position. Returns null rather than an empty array when there are no rows.
      ids = new String[cursor.getCount()];
      while (!cursor.isAfterLast()) {
        ids[cursor.getPosition()] = cursor.getString(0);
        cursor.moveToNext();
      }
    }
    cursor.close();
    return ids;
  }

}
