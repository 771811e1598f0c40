/*
 * Fronts the dive logbook's SQLite database. Each public method opens the shared connection
 * through openReadableDb or openWritableDb, creates a fresh helper for one table (general info,
 * gear, conditions, comments, images or certificates) and hands it that connection. Many methods
 * close the connection before returning and turn exceptions into a logged default such as false,
 * 0, null, an empty string or an empty map. The cursor and map getters leave the connection open,
 * and closeDatabase releases it. saveDive, updateDive and saveLinks run their writes in one
 * transaction, while onCreate and onUpgrade pass schema work to the same helpers.
 */
package welnetra.testas.dive.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import welnetra.testas.du.helpers.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DiveLogDbManager extends SQLiteOpenHelper {
	
	/**
	 * Tag for every tagged Log and Logger call in this class.
	 */
	private final String tag = "GeneralDbManager";
	/**
	 * Shared connection reused across calls. It is null until the first open, and it is reopened
	 * lazily by the open helpers after any method closes it.
	 */
	private SQLiteDatabase database;
	
	public DiveLogDbManager(Context context) {
		// Database name and schema version 5. When the stored version is lower, SQLiteOpenHelper
		// calls onUpgrade with the old and new numbers on the next open.
		super(context, "my_diving_log", null, 5);
		this.database = null;
    }

	/**
	 * Returns a live cursor over the general info table, so the connection is left open for the
	 * cursor to read from.
	 */
	public Cursor getDiveCursor(Integer limit, String sortBy, Boolean descendingOrder) {
		openReadableDb();
		return new GeneralInfoDbHelper().queryTable(this.database, limit, sortBy, descendingOrder);
	}

	public ArrayList<String> getRelatedFilenames(String relationType, String relatedId, String status, boolean forRemoval) {
		openReadableDb();
		return new ImagesDbHelper().getFilenames(this.database, relationType, relatedId, status, forRemoval);
	}

	public HashMap<String, String> getGeneralInfo(String diveId) {
		openReadableDb();
		return new GeneralInfoDbHelper().findById(this.database, diveId);
	}

	/**
	 * Reads the whole general info row through getGeneralInfo and picks one column from it. The
	 * result is null both when no row matches and when the row has no such key.
	 */
	public String findValue(String field, String diveId) {
		HashMap<String, String> info = getGeneralInfo(diveId);
		return info == null ? null : info.get(field);
	}

	public HashMap<String, String> getRelationInfo(String relationType, String status, boolean forRemoval) {
		openReadableDb();
		return new ImagesDbHelper().getFilenameToRelatedId(this.database, relationType, status, forRemoval);
	}

	/**
	 * Every statistics array is fetched before any put, so a failure in those queries or in count
	 * leaves the map empty. A failure only in countDistinctCountries returns every key except
	 * country_count.
	 */
	public HashMap<String, String> getStatistics(String[] countries) {
		openReadableDb();
		HashMap<String, String> statsData = new HashMap<String, String>();
		GeneralInfoDbHelper dbManager = new GeneralInfoDbHelper();

		try {
			String[] depths = dbManager.getDepthStats(this.database);
			String[] dates = dbManager.getDateRange(this.database);
			String[] times = dbManager.getBottomTimeStats(this.database);
			String[] airUse = dbManager.getAirConsumedStats(this.database);

			statsData.put("dive_count", dbManager.count(this.database));
			statsData.put("first_dive", dates[0]);
			statsData.put("last_dive", dates[1]);
			statsData.put("max_depth", depths[0]);
			statsData.put("avg_depth", depths[1]);
			statsData.put("total_time", times[0]);
			statsData.put("max_time", times[1]);
			statsData.put("avg_time", times[2]);
			statsData.put("max_consumption", airUse[0]);
			statsData.put("min_consumption", airUse[1]);
			statsData.put("avg_consumption", airUse[2]);
			statsData.put("pressure_unit", airUse[3]);
			statsData.put("country_count", dbManager.countDistinctCountries(this.database, countries));
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		// Closed on both paths, so the next call reopens through openReadableDb.
		this.database.close();
		return statsData;
	}

	/**
	 * Releases a connection left open by the cursor and map getters. It does nothing if the
	 * connection was never opened or is already closed.
	 */
	public void closeDatabase() {
		if(this.database != null && this.database.isOpen()) {
			this.database.close();
		}
	}

	/**
	 * Returns true only when deleteImages returns without throwing. Otherwise the exception is
	 * logged and false is returned.
	 */
	public boolean deleteRelation(String relationType, String relatedId) {
		this.openWritableDb();
		ImagesDbHelper imageDbManager = new ImagesDbHelper();
		boolean returnVal = false;
		try {
			imageDbManager.deleteImages(this.database, relationType, relatedId);
			this.database.close();
			returnVal = true;
		}
		catch(Exception ex) {
			Logger.logWarningWithTag(this.tag, ex.toString());
		}
		return returnVal;
	}

	public boolean markRelationRemote(String relationType, String filename, String relatedId) {
		this.openWritableDb();
		ImagesDbHelper imageDbManager = new ImagesDbHelper();
		boolean returnVal = false;
		try {
			imageDbManager.markRemote(this.database, relationType, filename, relatedId);
			this.database.close();
			returnVal = true;
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}
		return returnVal;
	}

	/**
	 * Builds one link row with a null _id, the two flags stored as "1" or "0", and deleted set to
	 * "0". Success requires a row id above zero, and any exception quietly yields false.
	 */
	public boolean addImageLink(String relationType, String relatedId, String filename, boolean localLink, boolean remoteLink) {
		boolean success = false;
		
		ImagesDbHelper imageDbManager = new ImagesDbHelper();
		this.openWritableDb();
		
		try {
			HashMap<String,String> data = new HashMap<String,String>();
			
			data.put("_id", null);
            data.put("related_id", relatedId);
            data.put("type", relationType);
            data.put("filename", filename);
            data.put("local", localLink ? "1" : "0");
            data.put("remote", remoteLink ? "1" : "0");
            data.put("deleted", "0");
            
			long newRowId = imageDbManager.insert(this.database, data);
			this.database.close();
			if(newRowId > 0) {
				success = true;
			}
		}
		catch (Exception e) {}
		return success;
	}

	/**
	 * Inserts one link per new filename and removes each listed old filename for the type, both
	 * inside a single transaction. A null or empty list skips its half.
	 */
	public boolean saveLinks(String newId, String relationType, ArrayList<String> newImages, ArrayList<String> removedImages) {
		boolean success = false;

		ImagesDbHelper imageDbManager = new ImagesDbHelper();
		this.openWritableDb();
		this.database.beginTransaction();
		
		try {
			if(newImages != null && newImages.size() > 0) {
				// One map is reused for every insert and only filename changes per pass, so all
				// new rows share related_id, type and flags.
				HashMap<String,String> data = new HashMap<String,String>();
            	data.put("_id", null);
            	data.put("related_id", newId);
            	data.put("type", relationType);
            	data.put("local", "1");
            	data.put("remote", "0");
            	data.put("deleted", "0");

            	for(String fileName : newImages) {
            		data.put("filename", fileName);
            		long rowId = imageDbManager.insert(this.database, data);
            		// A negative row id aborts the loop by throwing. The catch then ends the
            		// transaction without marking it successful, so the inserts and removals
            		// before it are rolled back.
            		if(rowId < 0) { throw new Exception("Could not insert Image link."); }
				}
			}

			if(removedImages != null && removedImages.size() > 0) {
				for(String fileName : removedImages) {
					imageDbManager.removeImage(this.database, relationType, fileName);
				}
			}

			// setTransactionSuccessful must come before endTransaction for the writes to commit.
			// The connection is closed only after the transaction has ended.
			this.database.setTransactionSuccessful();
    		this.database.endTransaction();
            this.database.close();
            success = true;
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.getMessage());
			this.database.endTransaction();
            this.database.close();
		}
		return success;
	}

	public boolean permanentlyDeleteRelations(String relationType, HashMap<String, String> relationValues) {
		this.openWritableDb();
		ImagesDbHelper imageDbManager = new ImagesDbHelper();
		boolean returnVal = false;
		try {
			imageDbManager.permanentlyDelete(this.database, relationType, relationValues);
			this.database.close();
			returnVal = true;
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}
		return returnVal;
	}

	/**
	 * Writes the same data map to the general, gear, conditions and comments tables in that order.
	 * A negative result from any insert throws, so the transaction ends unmarked and rows written
	 * to earlier tables are rolled back. Returns true only after the commit.
	 */
	public boolean saveDive(HashMap<String,String> data) {
		GeneralInfoDbHelper generalDb = new GeneralInfoDbHelper();
		GearInfoDbHelper gearDb = new GearInfoDbHelper();
		ConditionsDbHelper conditionsDb = new ConditionsDbHelper();
		CommentsDbHelper commentsDb = new CommentsDbHelper();

		this.openWritableDb();
		boolean success = false;
		this.database.beginTransaction();
		
		try {
			if(generalDb.insert(this.database, data) < 0) { throw new Exception("Could not insert General info."); }
			// GearInfoDbHelper.insert also creates its table if missing.
			if(gearDb.insert(this.database, data) < 0) { throw new Exception("Could not insert Gear info."); }
			if(conditionsDb.insert(this.database, data) < 0) { throw new Exception("Could not insert Conditions info."); }
			if(commentsDb.insert(this.database, data) < 0) { throw new Exception("Could not insert Comments info."); }

			this.database.setTransactionSuccessful();
    		this.database.endTransaction();
            this.database.close();
            success = true;
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.getMessage());
			this.database.endTransaction();
            this.database.close();
		}
		return success;
	}

	/**
	 * Keeps the ids that exist in the general info table and preserves their input order. For
	 * example, [3, 7, 9] with only 3 and 9 stored gives [3, 9]. Null or empty input returns an
	 * empty array without opening the database, and an exception mid-loop returns the ids matched
	 * so far.
	 */
	public Integer[] filterExistingIds(Integer[] possibleIds) {
		ArrayList<Integer> idList = new ArrayList<Integer>();
		if(possibleIds != null && possibleIds.length > 0) {
			this.openReadableDb();
			GeneralInfoDbHelper dbManager = new GeneralInfoDbHelper();
			try {
				for(Integer id : possibleIds) {
					if(dbManager.exists(this.database, id)) {
						idList.add(id);
					}
				}
			}
			catch(Exception ex) {
				Log.e(this.tag, ex.toString());
			}
			this.database.close();
		}
		return idList.toArray(new Integer[idList.size()]);
	}

	/**
	 * Copies one column of every row into an array, using column 0 when columnIndex is null. Rows
	 * "a" and "b" give {"a", "b"}. The cursor is rewound to the first row and left after the last
	 * one, and an empty cursor gives an empty array.
	 */
	public String[] cursorColumnToArray(Cursor cursor, Integer columnIndex) {
		String[] array = {};
		Integer fieldIndex = (columnIndex == null) ? 0 : columnIndex;
		
		if(cursor.moveToFirst() && cursor.getCount() > 0) {
			array = new String[cursor.getCount()];
			Integer index = 0;
			while (cursor.isAfterLast() == false) {
				array[index] = cursor.getString(fieldIndex);
				cursor.moveToNext();
				index += 1;
			}
		}
		
		return array;
	}

	/**
	 * Returns null when the helper throws.
	 */
	public String[] getDiveIdsModifiedSince(Long modifiedAfter) {
		this.openReadableDb();
		GeneralInfoDbHelper dbManager = new GeneralInfoDbHelper();
		String[] ids = null;
		try {
			ids = dbManager.getIdsModifiedSince(this.database, modifiedAfter);
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}
		this.database.close();
		return ids;
	}

	/**
	 * Returns the helper's insert result, or 0 when it throws.
	 */
	public long addCertificate(HashMap<String, String> data) {
		CertificatesDbHelper certificateDb = new CertificatesDbHelper();
		this.openWritableDb();
		long id = 0;

		try {
			id = certificateDb.insert(this.database, data);
			this.database.close();
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.getMessage());
			this.database.close();
			id = 0;
		}
		return id;
	}

	/**
	 * The empty list made above is returned when the helper throws.
	 */
	public ArrayList<HashMap<String, String>> getCertificatesModifiedSince(Long modifiedSince) {
		this.openReadableDb();
		CertificatesDbHelper certificateDb = new CertificatesDbHelper();
		ArrayList<HashMap<String, String>> certificates = new ArrayList<HashMap<String, String>>();

		try {
			certificates = certificateDb.getModifiedSince(this.database, modifiedSince);
		}
		catch(Exception ex) {
			Logger.logWarningWithTag(this.tag, ex.toString());
		}

		this.database.close();
		return certificates;
	}

	public HashMap<String, String> getGearInfo(String diveId) {
		this.openReadableDb();
		return new GearInfoDbHelper().getById(this.database, diveId);
	}

	/**
	 * Reopens when there is no connection, it is closed, or it is read-only. This way a connection
	 * left over from getReadableDatabase is swapped for a writable one before any write.
	 */
	protected void openWritableDb() {
		if(this.database == null || this.database.isOpen() == false || this.database.isReadOnly() == true) {
			this.database = this.getWritableDatabase();
		}
	}

	public boolean markRelationLocal(String relationType, String relatedId, String filename) {
		this.openWritableDb();

		ImagesDbHelper imageDbManager = new ImagesDbHelper();
		boolean returnVal = false;
		try {
			imageDbManager.markLocal(this.database, relationType, relatedId, filename);
			this.database.close();
			returnVal = true;
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		return returnVal;
	}

	public HashMap<String, String> getConditionsInfo(String diveId) {
		this.openReadableDb();
		return new ConditionsDbHelper().get(this.database, diveId);
	}

	/**
	 * Any open connection is reused as is, including a writable one.
	 */
	protected void openReadableDb() {
		if(this.database == null || this.database.isOpen() == false) {
			this.database = this.getReadableDatabase();
		}
	}

	/**
	 * A negative result from update is turned into an exception, so the method logs a warning and
	 * returns false. The connection is closed on both paths.
	 */
	public boolean updateCertificate(HashMap<String, String> data) {
		CertificatesDbHelper certificateDb = new CertificatesDbHelper();
		this.openWritableDb();
		boolean success = false;

		try {
			long id = certificateDb.update(this.database, data);
			if(id < 0) {
				throw new Exception("Chould not save certificate.");
			}
			this.database.close();
			success = true;
		}
		catch(Exception ex) {
			Logger.logWarningWithTag(this.tag, ex.getMessage());
			this.database.close();
		}
		return success;
	}

	public HashMap<Integer,int[]> getSiteCoordinates() {
		this.openReadableDb();
		return new GeneralInfoDbHelper().getCoordinatesById(this.database);
	}

	public HashMap<String, String> getComments(String diveId) {
		this.openReadableDb();
		return new CommentsDbHelper().get(this.database, diveId);
	}

	public boolean updateDive(HashMap<String,String> data) {
		GeneralInfoDbHelper generalDb = new GeneralInfoDbHelper();
		GearInfoDbHelper gearDb = new GearInfoDbHelper();
		ConditionsDbHelper conditionsDb = new ConditionsDbHelper();
		CommentsDbHelper commentsDb = new CommentsDbHelper();

		this.openWritableDb();
		boolean success = false;
		this.database.beginTransaction();
		
		try {
			// Same all-or-nothing transaction as saveDive; GearInfoDbHelper.update targets the row
			// whose _id is in data.
			if(generalDb.update(this.database, data) < 0) { throw new Exception("Could not update General info."); }
			if(gearDb.update(this.database, data) < 0) { throw new Exception("Could not update Gear info."); }
			if(conditionsDb.update(this.database, data) < 0) { throw new Exception("Could not update Conditions info."); }
			if(commentsDb.update(this.database, data) < 0) { throw new Exception("Could not update Comments info."); }

			this.database.setTransactionSuccessful();
    		this.database.endTransaction();
            this.database.close();
            success = true;
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.getMessage());
			this.database.endTransaction();
            this.database.close();
		}
		return success;
	}

	/**
	 * Removes the dive's rows from the four dive tables, then its image links of type "logbook".
	 * Returns true once all five calls return without throwing.
	 */
	public boolean deleteEntry(String id) {
		this.openWritableDb();
		boolean success = false;

		GeneralInfoDbHelper generalDb = new GeneralInfoDbHelper();
		GearInfoDbHelper gearDb = new GearInfoDbHelper();
		ConditionsDbHelper conditionsDb = new ConditionsDbHelper();
		CommentsDbHelper commentsDb = new CommentsDbHelper();
		ImagesDbHelper imagesDb = new ImagesDbHelper();

		try {
			generalDb.deleteEntry(this.database, id);
			gearDb.deleteEntry(this.database, id);
			conditionsDb.deleteEntry(this.database, id);
			commentsDb.deleteEntry(this.database, id);
			imagesDb.deleteImages(this.database, "logbook", id);
			
			this.database.close();
            success = true;
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		return success;
	}

	public Cursor getSitesCursor() {
		this.openReadableDb();
		return new GeneralInfoDbHelper().getSites(this.database);
	}

	/**
	 * Deletes the certificate row and then its image links of type "certificate", logging the id
	 * on success.
	 */
	public boolean deleteCertificate(String id) {
		this.openWritableDb();
		CertificatesDbHelper certificateDb = new CertificatesDbHelper();
		ImagesDbHelper imagesDb = new ImagesDbHelper();
		boolean success = false;
		
		try {
			certificateDb.delete(this.database, id);				
			imagesDb.deleteImages(this.database, "certificate", id);
			this.database.close();
			Logger.logMessage("Deleted certificate: " + id);
			success = true;
		}
		catch(Exception ex) {
			Logger.logWarningWithTag(this.tag, ex.toString());
		}
		return success;
	}

	/**
	 * Starts at "0", which is returned when the helper throws.
	 */
	public String getDivePosition(String diveId) {
		this.openReadableDb();
		GeneralInfoDbHelper generalDb = new GeneralInfoDbHelper();
		String result = "0";

		try {
			result = generalDb.getDivePosition(this.database, diveId);
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}
		this.database.close();
		return result;
	}

	/**
	 * All three arrays are fetched before any put, so a helper failure returns an empty map.
	 */
	public HashMap<String, String> getGearStatistics() {
		this.openReadableDb();
		HashMap<String, String> statsData = new HashMap<String, String>();
		GearInfoDbHelper dbManager = new GearInfoDbHelper();

		try {			
			String[] thickness = dbManager.getThicknessRange(this.database);
			String[] weight = dbManager.getWeightStats(this.database);
			String[] cylinder = dbManager.getCylinderSizeStats(this.database);

			// Index order follows the arrays built by GearInfoDbHelper: thickest first, then
			// thinnest; weight max, min, most common, unit; cylinder max, min, most common.
			statsData.put("thickest_wetsuit", thickness[0]);
			statsData.put("thinnest_wetsuit", thickness[1]);
			statsData.put("max_weight", weight[0]);
			statsData.put("min_weight", weight[1]);
			statsData.put("common_weight", weight[2]);
			statsData.put("weight_unit", weight[3]);
			statsData.put("max_cylinder", cylinder[0]);
			statsData.put("min_cylinder", cylinder[1]);
			statsData.put("common_cylinder", cylinder[2]);
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		return statsData;
	}

	/**
	 * Arrays are read by position: water type is salty then fresh, entry type is boat then shore,
	 * and temperatures are max air, min air, max water, min water. As in getGearStatistics, a
	 * query failure returns an empty map.
	 */
	public HashMap<String, String> getConditionsStatistics() {
		this.openReadableDb();
		HashMap<String, String> statsData = new HashMap<String, String>();
		ConditionsDbHelper dbManager = new ConditionsDbHelper();

		try {
			String[] waterType = dbManager.countByWaterType(this.database);
			String[] entryType = dbManager.countByEntryType(this.database);
			String[] temperatures = dbManager.getTemperatureRange(this.database);

			statsData.put("salty_water", waterType[0]);
			statsData.put("fresh_water", waterType[1]);
			statsData.put("entry_boat", entryType[0]);
			statsData.put("entry_shore", entryType[1]);
			statsData.put("max_air_temp", temperatures[0]);
			statsData.put("min_air_temp", temperatures[1]);
			statsData.put("max_water_temp", temperatures[2]);
			statsData.put("min_water_temp", temperatures[3]);
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		return statsData;
	}

	/**
	 * Returns a map with exactly two keys, "relations" and "filenames". Both are empty strings
	 * when the id has no links or a query fails.
	 */
	public HashMap<String, String> getRelationsAndFilenames(String relatedId) {
		this.openReadableDb();
		ImagesDbHelper imageDb = new ImagesDbHelper();
		HashMap<String, String> imageArray = new HashMap<String, String>();
		String relations = "";
		String filenames = "";

		try {
			HashMap<Integer, String[]> allRelations = imageDb.getAllRelatedFiles(this.database, relatedId);
			if(allRelations != null && allRelations.size() > 0) {
				// Both strings are built in one loop, so the nth related id pairs with the nth
				// filename, e.g. "a|b" and "x.jpg|y.jpg" for two links. With no links both stay
				// empty.
				for(Integer relationId : allRelations.keySet()) {
					String[] images = allRelations.get(relationId); // Array with 'related id' and 'filename'

					relations += (relations != "") ? "|" + images[0] : images[0];
					filenames += (filenames != "") ? "|" + images[1] : images[1];
				}
			}
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		imageArray.put("relations", relations);
		imageArray.put("filenames", filenames);
		return imageArray;
	}

	/**
	 * Returns a map with the single key "comments_count", or an empty map if counting fails.
	 */
	public HashMap<String, String> getCommentsCount() {
		this.openWritableDb();
		HashMap<String, String> summaryData = new HashMap<String, String>();
		CommentsDbHelper commentsDb = new CommentsDbHelper();

		try {
			String commentCount = commentsDb.countWithComments(this.database);
			summaryData.put("comments_count", commentCount);
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		return summaryData;
	}

	public String[] getDiveIdsOrdered(String orderBy) {
		this.openReadableDb();
		GeneralInfoDbHelper generalDb = new GeneralInfoDbHelper();
		String[] values = {};

		try {
			values = generalDb.getIdsOrdered(this.database, orderBy);
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		return values;
	}

	public int getImageCount() {
		this.openReadableDb();
		ImagesDbHelper imageDb = new ImagesDbHelper();
		int count = 0;

		try {
			count = imageDb.countNotDeleted(this.database);
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		return count;
	}

	public HashMap<String, String> getCertificate(String id) {
		this.openReadableDb();
		CertificatesDbHelper certificateDb = new CertificatesDbHelper();
		HashMap<String, String> certificate = new HashMap<String, String>();

		try {
			certificate = certificateDb.get(this.database, id);
		}
		catch(Exception ex) {
			Logger.logWarningWithTag(this.tag, ex.toString());
		}
		this.database.close();
		return certificate;
	}

	/**
	 * Joins all dive ids with "|", so ids 4, 9 and 12 give "4|9|12". The result is an empty string
	 * when there are no ids or the query fails.
	 */
	public String getJoinedDiveIds() {
		this.openReadableDb();
		GeneralInfoDbHelper dbManager = new GeneralInfoDbHelper();
		String ids = "";

		try {
			String[] allIds = dbManager.getAllIds(this.database);
			if(allIds != null && allIds.length > 0) {
				for(String id : allIds) {
					ids += (ids != "") ? "|" + id : id;
				}
			}
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		return ids;
	}

	/**
	 * Same "|" joining as getJoinedDiveIds, applied to certificate ids.
	 */
	public String getJoinedCertificateIds() {
		this.openReadableDb();
		CertificatesDbHelper certificateDb = new CertificatesDbHelper();
		String ids = "";

		try {
			String[] allIds = certificateDb.getIds(this.database);
			if(allIds != null && allIds.length > 0) {
				for(String id : allIds) {
					ids += (ids != "") ? "|" + id : id;
				}
			}
		}
		catch(Exception ex) {
			Logger.logWarningWithTag(this.tag, ex.toString());
		}

		this.database.close();
		return ids;
	}

	/**
	 * Parses the helper's string count. The result is 0 when the count is null or empty, and also
	 * when parsing or the query throws, since the catch covers NumberFormatException.
	 */
	public int getDiveCount() {
		this.openReadableDb();
		GeneralInfoDbHelper dbManager = new GeneralInfoDbHelper();
		int count = 0;

		try {
			String dbCount = dbManager.count(this.database);
			if(dbCount != null && dbCount.length() > 0) {
				count = Integer.parseInt(dbCount);
			}
		}
		catch(Exception ex) {
			Log.e(this.tag, ex.toString());
		}

		this.database.close();
		return count;
	}

	public ArrayList<HashMap<String, String>> getAllCertificates() {
		this.openReadableDb();
		CertificatesDbHelper certificateDb = new CertificatesDbHelper();
		ArrayList<HashMap<String, String>> certificates = new ArrayList<HashMap<String, String>>();

		try {
			certificates = certificateDb.getAll(this.database);
		}
		catch(Exception ex) {
			Logger.logWarningWithTag(this.tag, ex.toString());
		}
		this.database.close();
		return certificates;
	}

	/**
	 * SQLiteOpenHelper calls this once when the database file is first created. It creates all six
	 * tables on the db it is passed, not on the database field.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
        GeneralInfoDbHelper generalDb = new GeneralInfoDbHelper();
        GearInfoDbHelper gearDb = new GearInfoDbHelper();
        ConditionsDbHelper conditionsDb = new ConditionsDbHelper();
        CommentsDbHelper commentsDb = new CommentsDbHelper();
        ImagesDbHelper imagesDb = new ImagesDbHelper();
        CertificatesDbHelper certificatesDb = new CertificatesDbHelper();
        
        generalDb.createTable(db);
        gearDb.createTable(db);
        conditionsDb.createTable(db);
        commentsDb.createTable(db);
        imagesDb.createTable(db);
        certificatesDb.createTable(db);
	}

	/**
	 * Each table helper gets the same version pair in the order listed. An exception from one
	 * helper is swallowed, and the helpers after it in the list are not called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			GeneralInfoDbHelper generalDb = new GeneralInfoDbHelper();
	        GearInfoDbHelper gearDb = new GearInfoDbHelper();
	        ConditionsDbHelper conditionsDb = new ConditionsDbHelper();
	        CommentsDbHelper commentsDb = new CommentsDbHelper();
	        ImagesDbHelper imagesDb = new ImagesDbHelper();
	        CertificatesDbHelper certificatesDb = new CertificatesDbHelper();

			generalDb.onUpgrade(db, oldVersion, newVersion);
			gearDb.onUpgrade(db, oldVersion, newVersion);
			conditionsDb.onUpgrade(db, oldVersion, newVersion);
			commentsDb.onUpgrade(db, oldVersion, newVersion);
			imagesDb.onUpgrade(db, oldVersion, newVersion);
			certificatesDb.onUpgrade(db, oldVersion, newVersion);
		}
		catch(Exception ex) { }
	}
}
