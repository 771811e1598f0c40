package welnetra.testas.dive.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

/**
 * Base class for helpers that read and write a single table.
 */
public abstract class DbHelper {

  protected String tag;
  protected String tableName;
  /**
   * Empty defaults make saveRow write nothing before configure runs.
   */
  protected String[] colsInOrder = new String[0];
  protected String[] textCols = new String[0];
  protected String[] intCols = new String[0];

  /**
   * Inserts a new row or updates the rows matching the where clause.
   * @return inserted row ID, number of updated rows or -1 on error.
   */
  protected long saveRow(SQLiteDatabase db, HashMap<String, String> row, boolean update, String where) {
    ContentValues values = new ContentValues();
    // Every text column is written. Missing keys become NULL, so an update clears any column
    // absent from the map.
    for (String col : textCols) {
      if (row.containsKey(col))
        values.put(col, row.get(col));
      else
        values.put(col, (String) null);
    }
    for (String col : intCols) {
      // If parsing fails, the column is left out of the values. An update then keeps the stored
      // value and an insert gets the column default.
      if (row.containsKey(col) && row.get(col) != null) {
        try {
          values.put(col, Integer.parseInt(row.get(col)));
        } catch (Exception e) {
          Log.e(tag, "Could not parse '" + col + "': " + e.getMessage());
        }
      }
      else
        values.put(col, (String) null);
    }
    try {
      long result;
      // No where arguments are passed, so callers build the full clause themselves.
      if (update)
        result = db.update(tableName, values, where, null);
      else
        result = db.insert(tableName, null, values);
      if (update && result == 1L)
        Log.i(tag, "Succesfully updated.");
      else if (!update)
        Log.i(tag, "Inserted ID: " + result);
      // On insert this is the new row ID, or -1 on failure. On update it is the number of changed
      // rows.
      return result;
    } catch (Exception e) {
      Log.e(tag, "Exception while inserting new row: " + e.getMessage());
      return -1L;
    }
  }

  /**
   * Queries all rows of the table.
   * @return cursor or null on error.
   */
  public Cursor queryTable(SQLiteDatabase db, Integer limit, String orderBy, Boolean descending) {
    Cursor cursor = null;
    // descending must be non-null. Example: orderBy "date" with true gives "date DESC", and null
    // with false gives "_id".
    String order = (orderBy == null ? "_id" : orderBy) + (descending ? " DESC" : "");
    String limitValue = limit != null ? Integer.toString(limit) : null;
    try {
      cursor = db.query(tableName, null, null, null, null, null, order, limitValue);
    } catch (Exception e) {
      Log.w(tag, "Exception received: " + e.getMessage());
    }
    return cursor;
  }

  /**
   * Reads the current cursor row into a map keyed by column name.
   */
  protected HashMap<String, String> processRow(Cursor cursor) {
    HashMap<String, String> row = null;
    if (cursor != null) {
      if (colsInOrder != null && colsInOrder.length != 0) {
        row = new HashMap<>();
        // Values are read by position, so colsInOrder must match the table's column order for
        // SELECT *.
        for (int i = 0; i < colsInOrder.length; i++)
          row.put(colsInOrder[i], cursor.getString(i));
      }
      else
        Log.i(tag, "To use DbHelper::processRow() you need to specify `cols_in_order`.");
    }
    // Null when the cursor is null or no column list is configured.
    return row;
  }

  /**
   * Upgrades the table; does nothing by default.
   */
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  /**
   * Sets log tag, table name and columns.
   */
  protected void configure(String tag, String tableName, String[] textCols, String[] intCols, String[] colsInOrder) {
    this.tag = tag;
    this.tableName = tableName;
    this.textCols = textCols;
    this.intCols = intCols;
    this.colsInOrder = colsInOrder;
  }

}
