/*
 * Keeps the local dive log, certificates, profile, settings and images in step with the server
 * through CommunicationManager, one blocking step per method. Each step returns a boolean, and the
 * larger flows chain steps with && so the first failure skips the rest and leaves the stored sync
 * times unchanged. The Prefs values last_sync_date and last_certificate_sync_date, kept in
 * seconds, decide whether a first full download is needed and which local records count as
 * changed; a value below 1 means no sync has been done yet. Incoming dive and certificate JSON is
 * turned into column maps by parseDiveMap and parseCertificate before being written through
 * DiveLogDbManager.
 */
package welnetra.testas.du.helpers;

import android.content.Context;
import android.os.AsyncTask;

import welnetra.testas.dive.db.CommentsDbHelper;
import welnetra.testas.dive.db.ConditionsDbHelper;
import welnetra.testas.dive.db.DiveLogDbManager;
import welnetra.testas.dive.db.GearInfoDbHelper;
import welnetra.testas.dive.db.GeneralInfoDbHelper;
import welnetra.testas.du.Sample2Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncHelper {
	public static String ID_DIVE_KEY = "id_dive";
	public static String ID_CERTIFICATE_KEY = "id_certificate";
	
	/**
	 * Holds one entry per sync type, the task last started for it. An entry whose task is FINISHED
	 * is replaced by the next start.
	 */
	protected static HashMap<AutoSyncTask.SyncType, AutoSyncTask> runningSyncTasks = new HashMap<AutoSyncTask.SyncType, AutoSyncTask>();
	
	/**
	 * Turns one server dive into a map of local columns, with the server's id_dive stored as
	 * "_id". Returns an empty map when id_dive is absent or null. Returns null when any expected
	 * column is missing, because copyColumns then throws. Callers skip both results.
	 */
	protected static HashMap<String, String> parseDiveMap(JSONObject diveJson) {
		HashMap<String, String> diveMap = new HashMap<String, String>();
		if (diveJson == null || !diveJson.has(ID_DIVE_KEY) || diveJson.isNull(ID_DIVE_KEY)) {
			return diveMap;
		}
		
		try {
			diveMap.put("_id", diveJson.getString(ID_DIVE_KEY));
			
			copyColumns(diveJson, diveMap, GeneralInfoDbHelper.textColumns, GeneralInfoDbHelper.numericColumns);
			copyColumns(diveJson, diveMap, GearInfoDbHelper.TEXT_COLUMNS, GearInfoDbHelper.INTEGER_COLUMNS);
			copyColumns(diveJson, diveMap, ConditionsDbHelper.TEXT_COLUMNS, ConditionsDbHelper.INTEGER_COLUMNS);
			copyColumns(diveJson, diveMap, CommentsDbHelper.TEXT_COLUMNS, CommentsDbHelper.INTEGER_COLUMNS);
			
			// Some values haven't the same format naturally...
			if (diveMap.containsKey("date")) {
				// Every hyphen becomes a dot, so a value "a-b-c" is stored as "a.b.c".
				diveMap.put("date", diveMap.get("date").replace("-", "."));
			}
			// When both times are zero, both are cleared. Otherwise each time longer than four
			// characters is cut to five, so "09:30:00" becomes "09:30", and a lone "00:00:00"
			// becomes "00:00".
			if (diveMap.containsKey("time_in") && diveMap.get("time_in").equals("00:00:00")
					&& diveMap.containsKey("time_out") && diveMap.get("time_out").equals("00:00:00")) {
				diveMap.put("time_in", "");
				diveMap.put("time_out", "");
			} else {
				if (diveMap.containsKey("time_in") && diveMap.get("time_in").length() > 4) {
					diveMap.put("time_in", diveMap.get("time_in").substring(0, 5));
				}
				if (diveMap.containsKey("time_out") && diveMap.get("time_out").length() > 4) {
					diveMap.put("time_out", diveMap.get("time_out").substring(0, 5));
				}
			}
		} catch (Exception e) {
			return null;
		}
		
		return diveMap;
	}
	/**
	 * Each map becomes one JSON object of string values, kept in list order.
	 */
	protected static JSONArray toJsonArray(ArrayList<HashMap<String, String>> maps) {
		JSONArray result = new JSONArray();
		for (HashMap<String, String> map : maps) {
			JSONObject json = new JSONObject(map);
			result.put(json);
		}
		return result;
	}
	
	public static void startAutoSync(AutoSyncTask.SyncType syncType) {
		startAutoSyncForIds(syncType, null);
	}
	
	/**
	 * Does nothing without a live Sample2Activity instance, which the task takes as its context,
	 * or without a sync type. A null diveIds, as startAutoSync passes, is handed to the task as
	 * is.
	 */
	public static void startAutoSyncForIds(AutoSyncTask.SyncType syncType, Integer[] diveIds) {
		Sample2Activity context = Sample2Activity.getInstance();
		if (context == null || syncType == null) {
			return;
		}
		// Don't start a second sync of the same type while one is still running.
		if (runningSyncTasks.containsKey(syncType) && runningSyncTasks.get(syncType) != null
				&& runningSyncTasks.get(syncType).getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		Logger.logMessage("Starting auto-sync of '" + AutoSyncTask.getTypeLabel(syncType) + "'.");
		AutoSyncTask syncTask = new AutoSyncTask(context, syncType, diveIds);
		runningSyncTasks.put(syncType, syncTask);
		syncTask.execute();
	}
	/**
	 * Throws when a listed key is absent from json, and parseDiveMap turns that into a null
	 * result. Values that are JSON null or the texts "0", "0.0" or "0.00" are left out of the map,
	 * so a zero reading is stored as no value, while "0.000" or "00" would still be copied.
	 */
	protected static void copyColumns(JSONObject json, HashMap<String, String> map,
			String[] stringColumns, String[] numColumns) throws Exception
	{
		for (String key : stringColumns) {
			if (key == "_id") {
				continue;
			}
			if (!json.has(key)) {
				throw new Exception("Missing column `" + key + "`.");
			}
			if (!json.isNull(key) && !json.getString(key).equals("0") && !json.getString(key).equals("0.0")
					&& !json.getString(key).equals("0.00"))
			{
				map.put(key, json.getString(key));
			}
		}
		for (String key : numColumns) {
			if (key == "last_modification") {
				continue;	
			}
			if (!json.has(key)) {
				throw new Exception("Missing column `" + key + "`.");
			}
			if (!json.isNull(key) && !json.getString(key).equals("0") && !json.getString(key).equals("0.0")
					&& !json.getString(key).equals("0.00"))
			{
				map.put(key, json.getString(key));
			}
		}
	}
	/**
	 * Returns true once the local dive count reaches amount_of_logs, which syncLogAmount sets from
	 * the server and which defaults to 10. With 9 dives and no stored limit this returns false.
	 */
	public static boolean hasEnoughLogs(Context context) {
		Prefs.init(context);
		int minLogs = Prefs.getInt("amount_of_logs", 10);
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		int totalLogs = dbManager.getDiveCount();
		return totalLogs >= minLogs;
	}
	/**
	 * Runs the full two-way sync. Only when every step succeeds does it store the current time in
	 * seconds as both sync dates and clear the list of deleted dives. The changed dive ids are
	 * read before any download runs, using the old sync time.
	 */
	public static boolean performSync(Context context, String email, String password) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		long lastSync = Prefs.getLong("last_sync_date", 0L);
		long lastCertSync = Prefs.getLong("last_certificate_sync_date", 0L);
		String[] newDiveIds = dbManager.getDiveIdsModifiedSince(lastSync);
		
		boolean success = true;
		// Without a previous sync everything is downloaded first.
		if (lastSync < 1) {
			success = syncAllPhases(context, email, password, 0);
		}
		if (success) {
			success = success && syncDives(context, email, password, newDiveIds);
			success = success && uploadSettings(context, email, password);
			success = success && uploadProfile(context, email, password);
			success = success && syncCertificates(context, email, password, lastCertSync);
			// After an earlier sync, the download phases run here at the end instead, with the
			// previous certificate sync time as the since value. On a first run they have already
			// run above with 0.
			if (lastSync > 1) {
				success = success && syncAllPhases(context, email, password, lastCertSync);
			}
		}
		if (success) {
			// Both dates are set to the same second. Dividing milliseconds by 1000 drops the
			// fraction, so 5,999 ms is stored as 5.
			Prefs.putLong("last_sync_date", System.currentTimeMillis() / 1000L);
			Prefs.putLong("last_certificate_sync_date", System.currentTimeMillis() / 1000L);
			Prefs.remove("deleted_dives");
		}
		return success;
	}
	/**
	 * Fetches dives missing locally, then missing images, then the profile, then certificates. The
	 * first step that returns false stops the chain.
	 */
	protected static boolean syncAllPhases(Context context, String email, String password, long lastCertSync) {
		return verifyDives(context, email, password)
			&& syncAllImages(context, email, password)
			&& downloadProfile(context, email, password)
			&& downloadCertificates(context, email, password, lastCertSync);
	}
	
	/**
	 * Sends the certificates changed since lastSync together with the stored deleted_certificates
	 * text, and clears that text once the server accepts. Nothing is sent when both are empty,
	 * which counts as success.
	 */
	public static boolean syncCertificates(Context context, String email, String password, Long lastSync) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		ArrayList<HashMap<String, String>> newCertificates = dbManager.getCertificatesModifiedSince(lastSync);
		
		Prefs.init(context);
		String deletedIds = Prefs.getString("deleted_certificates", "");
		
		if (deletedIds.length() > 0 || newCertificates.size() > 0) {
			try {
				boolean success = CommunicationManager.saveCertificates(email, password, deletedIds, newCertificates.size() > 0 ? toJsonArray(newCertificates) : new JSONArray());
				if (success) {
					Prefs.remove("deleted_certificates");
				} else {
					return false;
				}
			} catch (Exception e) {
				Logger.logWarning("Error while saving certificates: " + e.getMessage());
				return false;
			}
		}
		return true;
	}
	/**
	 * Asks the server for images of itemId that the local list lacks, and adds a link for each
	 * one. Entries that fail to parse or lack related_id are skipped. A failed insert returns
	 * false at once, and links added before it stay in place.
	 */
	protected static boolean downloadMissingImages(Context context, String email, String password, String itemId, String relationName) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		
		Logger.logMessage("Downloading missing '" + relationName + "' images.");
		HashMap<String, String> idsAndFilenames = dbManager.getRelationsAndFilenames(itemId);
		JSONArray missingList = CommunicationManager.getMissingImages(email, password, itemId, idsAndFilenames.get("relations"), idsAndFilenames.get("filenames"));
		if (missingList != null && missingList.length() > 0) {
			// JSONArray.isNull is also true past the end, so the loop ends at the array's length
			// or at the first null entry, whichever comes first.
			for (int a = 0; !missingList.isNull(a); a++) {
				HashMap<String, String> relatedImage = null;
				try {
					relatedImage = parseRelatedImage(missingList.getJSONObject(a));
				} catch(Exception e) {}
				if (relatedImage != null && !relatedImage.isEmpty()) {
					if (!dbManager.addImageLink(relationName, relatedImage.get("related_id"), relatedImage.get("filename"), false, true)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * Before any full sync there is nothing to push, so this reports success without a request.
	 */
	public static boolean syncWithOptionalAvatar(Context context, String email, String password, boolean syncImage) {
		long lastSync = Prefs.getLong("last_sync_date", 0L);
		if (lastSync < 1) {
			return true;
		}
		if (syncImage) {
			return uploadProfile(context, email, password) && uploadImages(context, email, password, "avatar", "avatar");
		}
		return uploadProfile(context, email, password);
	}
	/**
	 * Only after a first sync: updates the given dives that exist locally, then fetches the dives
	 * missing locally.
	 */
	public static boolean downloadDivesIfSynced(Context context, String email, String password, Integer[] diveIds) {
		long lastSync = Prefs.getLong("last_sync_date", 0L);
		if (lastSync < 1) {
			return true;
		}
		return downloadUpdatedDives(context, email, password, diveIds) && verifyDives(context, email, password);
	}
	/**
	 * Sends the changed dives in one request. Each dive's general, gear, conditions and comment
	 * columns are merged into one map, and each key gets the dive's 1-based position, so the
	 * second dive's "date" is sent as "date_2". The joined ids of all local dives and the
	 * deleted_dives text are sent with them.
	 */
	protected static boolean syncDives(Context context, String email, String password, String[] newDiveIds) {
		Prefs.init(context);
		
		HashMap<String, String> requestMap = new HashMap<String, String>();
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		int index = 1;
		
		String allDiveIds = dbManager.getJoinedDiveIds();
		String deletedIds = Prefs.getString("deleted_dives", "");
		String gcmDeviceId = Prefs.getString("gcm_device_id", "");
		if (newDiveIds != null && newDiveIds.length > 0) {
			for (String diveId : newDiveIds) {
				HashMap<String, String> info = dbManager.getGeneralInfo(diveId);
				// Later maps overwrite earlier ones on equal keys, so a column name shared by two
				// tables keeps the value from the last map merged.
				info.putAll(dbManager.getGearInfo(diveId));
				info.putAll(dbManager.getConditionsInfo(diveId));
				info.putAll(dbManager.getComments(diveId));
				
				// Every value of a dive gets the dive's position as key suffix.
				for (String key : info.keySet()) {
					requestMap.put(key + "_" + index, info.get(key));
				}
				info.clear();
				
				++index;
			}
		}
		
		requestMap.put("all", allDiveIds);
		requestMap.put("deleted", deletedIds);
		
		// Send request to server.
		boolean success = true;
		if (!requestMap.isEmpty()) {
			 success = CommunicationManager.saveDives(email, password, requestMap, gcmDeviceId);
		}
		return success;
	}
	
	/**
	 * Adds each parsed certificate when updating is false, or updates it when updating is true. An
	 * insert returning 0 or less, or a failed update, stops the loop and returns false. Entries
	 * that cannot be parsed are skipped.
	 */
	protected static boolean storeCertificates(Context context, JSONArray certificates, boolean updating) {
		if (certificates == null || certificates.length() == 0) {
			return true;
		}
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		for (int a = 0; certificates != null && !certificates.isNull(a); a++) {
			HashMap<String, String> certMap = null;
			try {
				certMap = parseCertificate(certificates.getJSONObject(a));
			} catch(Exception e) {}
			if (certMap != null && !certMap.isEmpty()) {
				if (!updating) {
					if (dbManager.addCertificate(certMap) <= 0) {
						return false;
					}
				} else {
					if (!dbManager.updateCertificate(certMap)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * Returns an empty map when related_id is absent or null, and null when filename is missing.
	 */
	protected static HashMap<String, String> parseRelatedImage(JSONObject imageJson) {
		HashMap<String, String> imageMap = new HashMap<String, String>();
		if (imageJson == null || !imageJson.has("related_id") || imageJson.isNull("related_id")) {
			return imageMap;
		}
		
		try {
			imageMap.put("related_id", imageJson.getString("related_id"));
			imageMap.put("filename", imageJson.getString("filename"));
		} catch (Exception e) {
			return null;
		}
		
		return imageMap;
	}
	/**
	 * Pushes only dives, and only for an account that has synced before. The log limit is
	 * refreshed first, then the changed dives are sent. The dive sync date moves forward only when
	 * both steps succeed. Without a previous sync it does nothing and returns true.
	 */
	public static boolean syncDiveLog(Context context, String email, String password) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		long lastSync = Prefs.getLong("last_sync_date", 0L);
		boolean success = true;
		if (lastSync >= 1) {
			String[] newDiveIds = dbManager.getDiveIdsModifiedSince(lastSync);
			success = syncLogAmount(context, email, password);
			if (!success) {
				return false;
			}
			success = syncDives(context, email, password, newDiveIds);
			if (!success) {
				return false;
			}
			Prefs.putLong("last_sync_date", System.currentTimeMillis() / 1000L);
			Prefs.remove("deleted_dives");
		}
		return success;
	}
	/**
	 * Requests the given ids after filterExistingIds narrows them, and writes each returned dive
	 * over the local copy. Entries that fail to parse are skipped, and the first failed update
	 * returns false.
	 */
	protected static boolean downloadUpdatedDives(Context context, String email, String password, Integer[] diveIds) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		JSONArray dives = CommunicationManager.downloadUpdatedDives(email, password, dbManager.filterExistingIds(diveIds));
		if (dives != null && dives.length() > 0) {
			for (int a = 0; !dives.isNull(a); a++) {
				HashMap<String, String> diveMap = null;
				try {
					diveMap = parseDiveMap(dives.getJSONObject(a));
				} catch(Exception e) {}
				if (diveMap != null && !diveMap.isEmpty()) {
					if (!dbManager.updateDive(diveMap)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * relationName selects the local link rows, and itemId names the server item and the local
	 * image folder. downloadMissingImages takes the same pair in the opposite argument order, so
	 * uploadAll's ("logbook", "logbook_gallery") matches syncAllImages' ("logbook_gallery",
	 * "logbook").
	 */
	protected static boolean uploadImages(Context context, String email, String password, String relationName, String itemId) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		
		// Images to delete on the server and images still to upload.
		HashMap<String, String> toDelete = dbManager.getRelationInfo(relationName, "both", true);
		HashMap<String, String> toUpload = dbManager.getRelationInfo(relationName, "just_local", false);
		Logger.logMessageWithTag("Syncing:", "'" + relationName + "' images.");
		Logger.logMessageWithTag("Deleting:", toDelete.size() + " images.");
		Logger.logMessageWithTag("Will upload:", toUpload.size() + " images.");
		if (toDelete != null && toDelete.size() > 0) {
			// Local rows are removed only after the server confirms the deletion. A failed
			// deletion is not treated as an error, and the uploads still run.
			if (CommunicationManager.deleteImages(email, password, itemId, toDelete)) {
				dbManager.permanentlyDeleteRelations(relationName, toDelete);
			}
		}
		if (toUpload != null && toUpload.size() > 0) {
			try {
				ImageHelper imageHelper = new ImageHelper(context);
				for (String filename : toUpload.keySet()) {
					File file = new File(imageHelper.getFilePath(itemId, filename));
					// Files missing on disk are skipped. The first upload that fails returns
					// false, and files uploaded before it stay marked remote.
					if (file.exists()) {
						boolean status = CommunicationManager.uploadImage(email, password, itemId, file, toUpload.get(filename));
						if (status) {
							dbManager.markRelationRemote(relationName, filename, toUpload.get(filename));
						} else {
							return false;
						}
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Expects an object with optional "new" and "updated" arrays. isNull is also true for a
	 * missing key, so either array may be left out.
	 */
	protected static boolean downloadCertificates(Context context, String email, String password, long lastSync) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		String certificateIds = dbManager.getJoinedCertificateIds();
		JSONObject certificates = CommunicationManager.downloadCertificates(email, password, certificateIds, lastSync);
		if (certificates != null && certificates.length() > 0) {
			try {
				if (!certificates.isNull("new") && !storeCertificates(context, certificates.getJSONArray("new"), false)) {
					return false;
				}
				if (!certificates.isNull("updated") && !storeCertificates(context, certificates.getJSONArray("updated"), true)) {
					return false;
				}
			} catch (Exception e) {
				Logger.logWarning("Error downloading new and updates certificates.");
				return false;
			}
		}
		return true;
	}
	/**
	 * Only after a first sync: refreshes the profile, then fetches the avatar images missing
	 * locally.
	 */
	public static boolean downloadPersonalDataIfSynced(Context context, String email, String password) {
		long lastSync = Prefs.getLong("last_sync_date", 0L);
		if (lastSync < 1) {
			return true;
		}
		return downloadProfile(context, email, password) && downloadMissingImages(context, email, password, "avatar", "avatar");
	}
	/**
	 * Maps server field names to local columns, for example number to "nr" and instructor_name to
	 * "instructor". Returns an empty map without id_certificate, and null when any other field is
	 * missing.
	 */
	protected static HashMap<String, String> parseCertificate(JSONObject certJson) {
		HashMap<String, String> certMap = new HashMap<String, String>();
		if (certJson == null || !certJson.has(ID_CERTIFICATE_KEY) || certJson.isNull(ID_CERTIFICATE_KEY)) {
			return certMap;
		}
		
		try {
			certMap.put("_id", certJson.getString(ID_CERTIFICATE_KEY));
			certMap.put("name", certJson.getString("name"));
			certMap.put("nr", certJson.getString("number"));
			certMap.put("date", certJson.getString("date"));
			certMap.put("instructor", certJson.getString("instructor_name"));
			certMap.put("instructor_nr", certJson.getString("instructor_nr"));
			certMap.put("company", certJson.getString("company_name"));
			certMap.put("company_address", certJson.getString("company_address"));
		} catch (Exception e) {
			return null;
		}
		
		return certMap;
	}
	/**
	 * Incremental push after a first certificate sync: it sends the changed certificate rows, then
	 * their images. Only after both succeed is the certificate sync date moved forward.
	 */
	public static boolean syncCertificatesIncremental(Context context, String email, String password) {
		long lastSync = Prefs.getLong("last_certificate_sync_date", 0L);
		boolean success = true;
		if (lastSync >= 1) {
			success = syncCertificates(context, email, password, lastSync) && uploadImages(context, email, password, "certificate", "certificates");
			if (!success) {
				return false;
			}
			Prefs.putLong("last_certificate_sync_date", System.currentTimeMillis() / 1000L);
		}
		return success;
	}
	public static boolean downloadCertificatesIfSynced(Context context, String email, String password) {
		long lastSync = Prefs.getLong("last_certificate_sync_date", 0L);
		if (lastSync < 1) {
			return true;
		}
		return downloadCertificates(context, email, password, lastSync) && downloadMissingImages(context, email, password, "certificates", "certificate");
	}
	public static boolean uploadSettingsIfSynced(Context context, String email, String password) {
		// This gate reads last_certificate_sync_date, not last_sync_date.
		long lastSync = Prefs.getLong("last_certificate_sync_date", 0L);
		if (lastSync < 1) {
			return true;
		}
		return uploadSettings(context, email, password);
	}
	/**
	 * Returns false when there are no settings as well as when the server refuses them.
	 * performSync treats either case as a failed sync. uploadProfile below behaves the same way
	 * for personal info.
	 */
	public static boolean uploadSettings(Context context, String email, String password) {
		Prefs.init(context);
		HashMap<String,String> prefs = Prefs.getAllSettings();
		if (prefs != null && prefs.size() > 0) {
			return CommunicationManager.savePreferences(email, password, prefs);
		}
		return false;
	}
	public static boolean uploadProfile(Context context, String email, String password) {
		PersonalInfoStore.init(context);
		HashMap<String,String> info = PersonalInfoStore.getAllInfo();
		if (info != null && info.size() > 0) {
			return CommunicationManager.savePersonalInfo(email, password, info);
		}
		return false;
	}
	/**
	 * Sends the joined local dive ids, and when the reply data is a number it stores that number
	 * as amount_of_logs. For example, "25" sets the limit to 25, while data that is not a number
	 * leaves the limit unchanged. With no local dives it asks through syncLogAmountDefault instead
	 * and then returns true, whatever that call reports.
	 */
	public static boolean syncLogAmount(Context context, String email, String password) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		String diveIds = dbManager.getJoinedDiveIds();
		boolean success = true;
		if (diveIds != null && diveIds.length() > 0) {
			success = CommunicationManager.checkStock(email, password, diveIds);
			// lastData is static state on CommunicationManager, read right after the call that
			// fills it.
			if (CommunicationManager.lastData != null && CommunicationManager.lastData.length() > 0) {
				try {
					int amount = Integer.parseInt(CommunicationManager.lastData);
					Prefs.init(context);
					Prefs.putInt("amount_of_logs", amount);
				} catch (Exception e) {}
			}
		} else {
			syncLogAmountDefault(context, email, password);
		}
		return success;
	}
	public static boolean syncLogAmountDefault(Context context, String email, String password) {
		boolean success = CommunicationManager.checkStockAll(email, password);
		if (CommunicationManager.lastData != null && CommunicationManager.lastData.length() > 0) {
			try {
				int amount = Integer.parseInt(CommunicationManager.lastData);
				Prefs.init(context);
				Prefs.putInt("amount_of_logs", amount);
			} catch (Exception e) {}
		}
		return success;
	}
	/**
	 * Sends all local dive ids and saves each dive the server returns as missing locally. Entries
	 * that fail to parse are skipped.
	 */
	protected static boolean verifyDives(Context context, String email, String password) {
		DiveLogDbManager dbManager = new DiveLogDbManager(context);
		String diveIds = dbManager.getJoinedDiveIds();
		JSONArray missingDives = CommunicationManager.getMissingDives(email, password, diveIds);
		if (missingDives != null && missingDives.length() > 0) {
			for (int a = 0; !missingDives.isNull(a); a++) {
				HashMap<String, String> diveMap = null;
				try {
					diveMap = SyncHelper.parseDiveMap(missingDives.getJSONObject(a));
				} catch(Exception e) {}
				if (diveMap != null && !diveMap.isEmpty()) {
					if (!dbManager.saveDive(diveMap)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * Works in the order avatar, certificates, logbook gallery, and a failure stops before the
	 * later groups.
	 */
	protected static boolean syncAllImages(Context context, String email, String password) {
		if (!downloadMissingImages(context, email, password, "avatar", "avatar")) {
			return false;
		}
		if (!downloadMissingImages(context, email, password, "certificates", "certificate")) {
			return false;
		}
		if (!downloadMissingImages(context, email, password, "logbook_gallery", "logbook")) {
			return false;
		}
		return true;
	}
	/**
	 * Only the first element of the reply is used, and only when it has a "name" key. Each known
	 * personal key present in it is copied as text. The birth date is stored only for a nonzero
	 * year, and a missing month or day is stored as 0.
	 */
	protected static boolean downloadProfile(Context context, String email, String password) {
		JSONArray personalInfo = CommunicationManager.getPersonalInfo(email, password);
		if (personalInfo != null && personalInfo.length() > 0) {
			try {
				JSONObject newInfo = personalInfo.getJSONObject(0);
				if (newInfo != null && newInfo.has("name")) {
					PersonalInfoStore.init(context);
					for (String key : PersonalInfoStore.personalInfoKeys) {
						if (newInfo.has(key)) {
							PersonalInfoStore.putString(key, newInfo.optString(key));
						}
					}
					if (newInfo.has("birthdate_year") && newInfo.optInt("birthdate_year") != 0) {
						PersonalInfoStore.putInt("birthdate_year", newInfo.optInt("birthdate_year"));
						PersonalInfoStore.putInt("birthdate_month", newInfo.optInt("birthdate_month"));
						PersonalInfoStore.putInt("birthdate_day", newInfo.optInt("birthdate_day"));
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Uploads avatar, certificate and logbook images in that order, stopping at the first group
	 * that fails.
	 */
	public static boolean uploadAll(Context context, String email, String password) {
		return uploadImages(context, email, password, "avatar", "avatar")
			&& uploadImages(context, email, password, "certificate", "certificates")
			&& uploadImages(context, email, password, "logbook", "logbook_gallery");
	}
}
