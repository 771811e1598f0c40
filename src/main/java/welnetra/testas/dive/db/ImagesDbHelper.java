package welnetra.testas.dive.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database helper class that contains all queries related to images table.
 * 
 */
public class ImagesDbHelper extends DbHelper {
	protected final String logTag = "ImagesDbHelper";
	
	/**
	 * All Images table fields.
	 */
	public static final String[] allColumns = { "_id", "related_id", "type", "filename", "local", "remote", "deleted" };
	
	public static final String[] textColumns = { "_id", "related_id", "type", "filename" };
	
	/**
	 * Numeric table fields.
	 */
	public static final String[] numericColumns = { "local", "remote", "deleted" };
	
	/**
	 * Constructs object.
	 */
	public ImagesDbHelper() {
		super.configure(logTag, "images", textColumns, numericColumns, allColumns);
	}
	
	/**
	 * Insert row into database.
	 * 
	 * @param connection Connection to database.
	 * @param row Row to be inserted.
	 * @return Result of the insertion.
	 */
	public long insert(SQLiteDatabase connection, HashMap<String, String> row) {
		// The table is created before each insert so that the first write on a fresh database
		// works.
		createTable(connection);
		return saveRow(connection, row, false, null);
	}
	
	/***
	 * Returns filenames that were saved with given parameters
	 * 
	 * @param connection Connection to database.
	 * @param type Image type.
	 * @param relatedId related node id
	 * @param status Status filter: any, local, remote, none, just_remote or both.
	 * @param forRemoval If true then return images that are marked deleted.
	 * @return Array of filenames that match given parameters.
	 */
	public ArrayList<String> getFilenames(SQLiteDatabase connection, String type, String relatedId, String status, boolean forRemoval) {
		// 0 selects live rows and 1 selects rows marked deleted.
		String deleted = "0";
		if (forRemoval) {
			deleted = "1";
		}
		String query = "SELECT filename FROM images WHERE type = ?";
		query += " AND related_id = ?";
		query += " AND deleted = " + deleted;
		// Any value not listed below adds no local/remote filter.
		if (!"any".equals(status)) {
			if ("local".equals(status)) {
				query += " AND local = 1";
			} else if ("remote".equals(status)) {
				query += " AND remote = 1";
			} else if ("none".equals(status)) {
				query += " AND local = 0 AND remote = 0";
			} else if ("just_remote".equals(status)) {
				query += " AND local = 0 AND remote = 1";
			} else if ("both".equals(status)) {
				query += " AND local = 1 AND remote = 1";
			}
		}
		Cursor cursor = connection.rawQuery(query, new String[] { String.valueOf(type), String.valueOf(relatedId) });
		ArrayList<String> filenames = new ArrayList<String>();
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String filename = cursor.getString(0);
				// Null filenames are skipped.
				if (filename != null)
				    filenames.add(filename);
				cursor.moveToNext();
			}
			cursor.close();
		}
		if (cursor != null)
			cursor.close();
		// Closes the connection it was given.
		connection.close();
		return filenames;
	}
	
	/**
	 * Gets related id and filename of all images, keyed by row position.
	 * 
	 * @param connection Connection to database.
	 * @param relatedId Related node id.
	 * @return HashMap with row positions as keys and [related id, filename] pairs as values.
	 */
	public HashMap<Integer, String[]> getAllRelatedFiles(SQLiteDatabase connection, String relatedId) {
		HashMap<Integer, String[]> result = new HashMap<Integer, String[]>();
		Cursor cursor = connection.query("images", new String[] { "related_id", "filename" }, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String[] relatedFile = { cursor.getString(0), cursor.getString(1) };
				// Keys are 0-based cursor positions, not image ids.
				result.put(cursor.getPosition(), relatedFile);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Creates HashMap with filenames as keys and related ids as values.
	 * 
	 * @param connection Connection to database.
	 * @param type Image type.
	 * @param status Status filter: any, local, remote, none, both or just_local.
	 * @param isRemoval If true then return images that are marked deleted.
	 * @return HashMap with filenames as keys and related ids as values.
	 */
	public HashMap<String, String> getFilenameToRelatedId(SQLiteDatabase connection, String type, String status, boolean isRemoval) {
		HashMap<String, String> result = new HashMap<String, String>();
		String[] columns = { "related_id", "filename" };
		String removal = "0";
		if (isRemoval) { removal = "1"; }
		String selection = "type = ? ";
		selection += " AND deleted = " + removal;
		if (!"any".equals(status)) {
			if ("local".equals(status)) {
				selection += " AND local = 1";
			} else if ("remote".equals(status)) {
				selection += " AND remote = 1";
			} else if ("none".equals(status)) {
				selection += " AND local = 0 AND remote = 0";
			} else if ("both".equals(status)) {
				selection += " AND local = 1 AND remote = 1";
			} else if ("just_local".equals(status)) {
				selection += " AND local = 1 AND remote = 0";
			}
		}
		// When a filename appears under several related ids, the last row read wins, because put
		// overwrites the earlier entry.
		Cursor cursor = connection.query("images", columns, selection, new String[] { String.valueOf(type) }, null, null, "filename");
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				result.put(cursor.getString(1), cursor.getString(0));
				cursor.moveToNext();
			}
		}
		if (cursor != null)
			cursor.close();
		// Closes the connection it was given.
		connection.close();
		return result;
	}
	
	/**
	 * Create table.
	 * 
	 * @param connection Connection to database.
	 */
	public void createTable(SQLiteDatabase connection) {
		Log.i(logTag, "Creating Images table.");
		// The index covers the (type, related_id, deleted) filters used by getFilenames and
		// deleteImages.
		connection.execSQL(
    		"CREATE TABLE IF NOT EXISTS images ( " +
    			"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    			"related_id INTEGER, " + // related general info or location id
    			"type TEXT, " +
    			"filename TEXT, " +
    			"local INTEGER DEFAULT 0, " +
    			"remote INTEGER DEFAULT 0, " +
    			"deleted INTEGER DEFAULT 0 " +
			" );"
		);
		connection.execSQL("CREATE INDEX IF NOT EXISTS type_related ON images ( type, related_id, deleted );");
	}
	
	/**
	 * Handles record updating for different versions.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase connection, int oldVersion, int newVersion) {
		// The images table first exists at version 3, so older databases get it here.
		if (oldVersion < 3) {
			createTable(connection);
		}
	}

	/**
	 * Deletes images of one entry that exist only locally and marks all of its images deleted.
	 * 
	 * @param connection Connection to database.
	 * @param type Image type.
	 * @param relatedId Related node id.
	 */
	public void deleteImages(SQLiteDatabase connection, String type, String relatedId) {
		Log.i("Deleting images of:", relatedId);
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		String query = "type = ?";
		query += " AND related_id = ?";
		String[] args = { String.valueOf(type), String.valueOf(relatedId) };
		String localQuery = query + " AND local = 1 ";
		// Rows that exist only locally have no remote copy, so they are removed outright.
		Integer deleted = connection.delete("images", localQuery + " AND remote = 0", args);
		Log.i("Deleted images:", deleted + " images.");
		// The rows left, those with a remote copy, are kept with deleted = 1. getFilenames and
		// getFilenameToRelatedId return them when asked for removal.
		Integer updated = connection.update("images", values, query, args);
		Log.i("Marked deleted images:", updated + " images.");
	}
	
	/**
	 * Mark image as remote.
	 * 
	 * @param connection Connection to database.
	 * @param type Image type.
	 * @param imageFile Image file name to mark as remote.
	 * @param id Node id to which this image belongs to.
	 */
	public void markRemote(SQLiteDatabase connection, String type, String imageFile, String id) {
		String query = "type = ?";
		query += " AND filename = ?";
		query += " AND related_id = ?";
		ContentValues values = new ContentValues();
		values.put("remote", 1);
		// Matching type, filename and related id together leaves the same filename under another
		// node untouched.
		connection.update("images", values, query, new String[] { String.valueOf(type), String.valueOf(imageFile), String.valueOf(id) });
	}

	/**
	 * Permanently delete images.
	 * 
	 * @param connection Connection to database.
	 * @param type Image type.
	 * @param images HashMap which has image file names as keys and related ids as values.
	 */
	public void permanentlyDelete(SQLiteDatabase connection, String type, HashMap<String, String> images) {
		String query = "type = ?";
		if (images.size() > 0) {
			for (String imageFile : images.keySet()) {
				String subquery = query + " AND related_id = ?";
				// Each entry maps a filename key to its related id value, and each one gives a
				// single delete.
				if (connection.delete("images", subquery + " AND filename = ?", new String[] { String.valueOf(type), String.valueOf(images.get(imageFile)), String.valueOf(imageFile) }) > 0) {
					Log.i("Permanently deleted image:", imageFile);
				}
			}
		}
	}

	/**
	 * @param connection Connection to database.
	 * @return Number of images that are not marked deleted.
	 */
	public int countNotDeleted(SQLiteDatabase connection) {
		Cursor cursor = connection.rawQuery("SELECT COUNT(*) FROM images WHERE deleted = 0", null);
		int count = 0;
		if (cursor != null && cursor.moveToFirst()) {
			// COUNT(*) always returns one row, so the 0 default stays only if the cursor is
			// missing.
			count = Integer.parseInt(cursor.getString(0));
		}
		cursor.close();
		return count;
	}

	/**
	 * If image exists only locally then delete it. Otherwise mark it deleted.
	 * 
	 * @param connection Connection to database.
	 * @param type Image type.
	 * @param imageFile Image file name to delete.
	 */
	public void removeImage(SQLiteDatabase connection, String type, String imageFile) {
		String query = "type = ?";
		query += " AND filename = ?";
		String[] args = { String.valueOf(type), String.valueOf(imageFile) };
		String localQuery = query + " AND local = 1 ";
		// A local-only copy is removed outright. Otherwise every row with this type and filename
		// is marked deleted, whatever its related id.
		Integer deleted = connection.delete("images", localQuery + " AND remote = 0", args);
		if (deleted == 0) {
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			Integer updated = connection.update("images", values, query, args);
			Log.i("Marked deleted image:", updated + " images.");
		}
	}

	/**
	 * Mark image as local.
	 * 
	 * @param connection Connection to database.
	 * @param type Image type.
	 * @param id Node id to which this image belongs to.
	 * @param imageFile Image file name to mark as local.
	 */
	public void markLocal(SQLiteDatabase connection, String type, String id, String imageFile) {
		String query = "type = ?";
		query += " AND filename = ?";
		query += " AND related_id = ?";
		ContentValues values = new ContentValues();
		values.put("local", 1);
		connection.update("images", values, query, new String[] { String.valueOf(type), String.valueOf(imageFile), String.valueOf(id) });
	}
}
