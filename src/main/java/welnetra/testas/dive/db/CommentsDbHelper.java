package welnetra.testas.dive.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

/**
 * Handles the dive comments table.
 */
public class CommentsDbHelper extends DbHelper {

  /**
   * The order must match the table definition because processRow reads by index.
   */
  public static final String[] COLUMNS = {"_id", "comments"};
  public static final String[] TEXT_COLUMNS = {"_id", "comments"};
  public static final String[] INTEGER_COLUMNS = new String[0];
  protected final String logTag;

  public CommentsDbHelper() {
    logTag = "CommentsInfoDbHelper";
    super.configure("CommentsInfoDbHelper", "dive_comments", TEXT_COLUMNS, INTEGER_COLUMNS, COLUMNS);
  }

  /**
   * Inserts comments, creating the table if needed.
   */
  public long insert(SQLiteDatabase db, HashMap<String, String> row) {
    // _id is a NOT NULL key without autoincrement, so the row must carry it. Otherwise the insert
    // fails and returns -1.
    createTable(db);
    return saveRow(db, row, false, null);
  }

  /**
   * Returns the comments of a dive and closes the database, or null if not found.
   */
  public HashMap<String, String> get(SQLiteDatabase db, String id) {
    HashMap<String, String> row = null;
    Cursor cursor = db.rawQuery("SELECT * FROM dive_comments WHERE _id = ?", new String[]{String.valueOf(id)});
    if (cursor != null && cursor.moveToFirst()) {
      row = processRow(cursor);
      // The database is closed only when a row is found. After a hit, the passed handle cannot be
      // reused.
      db.close();
    }
    if (cursor != null)
      cursor.close();
    return row;
  }

  /**
   * Creates the comments table if it doesn't exist.
   */
  public void createTable(SQLiteDatabase db) {
    Log.i("CommentsInfoDbHelper", "Creating Comments table.");
    db.execSQL("CREATE TABLE IF NOT EXISTS dive_comments ( _id INTEGER NOT NULL, comments TEXT, PRIMARY KEY ( _id ) );");
  }

  /**
   * Updates comments by their "_id" value.
   */
  public long update(SQLiteDatabase db, HashMap<String, String> row) {
    // If "_id" is missing, the clause becomes "_id = null", which matches no rows.
    return saveRow(db, row, true, "_id = " + row.get("_id"));
  }

  /**
   * Counts dives with non-empty comments.
   */
  public String countWithComments(SQLiteDatabase db) {
    // Both NULL and empty comments are excluded. The count is returned as a string.
    Cursor cursor = db.rawQuery("SELECT COUNT(*) AS cnt FROM dive_comments WHERE comments IS NOT NULL AND comments != ''",
        null);
    String count = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    cursor.close();
    return count;
  }

  public void deleteEntry(SQLiteDatabase db, String id) {
    db.delete("dive_comments", "_id = ?", new String[]{String.valueOf(id)});
  }

}
