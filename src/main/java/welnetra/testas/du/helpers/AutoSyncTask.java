/*
 * Runs one server synchronization of a chosen kind in the background and reports its outcome to
 * analytics. doInBackground checks the caller, the stored credentials and connectivity, then calls
 * runSync, which picks one SyncHelper call from syncType. When that call fails, the static
 * CommunicationManager.lastStatus left by the last server reply decides between the maintenance
 * and error codes. onPostExecute turns the code into an analytics event. After a successful dive
 * or full sync it then refreshes the sync date, the stock info and the image sync in
 * Sample2Activity, in that order.
 */
package welnetra.testas.du.helpers;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import welnetra.testas.du.Sample2Activity;

import java.util.HashMap;
import java.util.Map;

public class AutoSyncTask extends ActivityTask {
    protected final int mode = 0;
    /**
     * Selects both the runSync branch and the analytics label; a null type runs no request and
     * still reports success.
     */
    protected SyncType syncType;
    /**
     * Used only by the DOWNLOAD_DIVES branch, which passes it on to
     * SyncHelper.downloadDivesIfSynced.
     */
    protected Integer[] diveIds;

    public AutoSyncTask(FragmentActivity activity, SyncType type, Integer[] diveIds) {
        super(activity, null);
        this.syncType = type;
        this.diveIds = diveIds;
    }

    // Result codes: 0 no caller, 1 success, 2 error, 3 maintenance or no status, 4 missing login, 6 no connection
    @Override
    protected Integer doInBackground(Void... params) {

        if (this.activity == null) {
            Logger.logMessage("Auto-synchronization aborted: caller is `null`.");
            return 0;
        }
        // Prefs must be initialised with a context before isSet and getString are read below.
        Prefs.init(this.activity);
        // Missing credentials are checked before connectivity, so a user without a login gets code
        // 4 even when offline.
        if (!Prefs.isSet("email", 1) || !Prefs.isSet("password", 1)) {
            return RESULT_INCORRECT_LOGIN;
        }
        if (!CommunicationManager.isNetworkAvailable(this.activity, false)) {
            return RESULT_NO_CONNECTION;
        }
        String email = Prefs.getString("email", null);
        String password = Prefs.getString("password", null);
        if (runSync(this.activity, email, password)) {
            return RESULT_SUCCESS;
        }
        // runSync returns only a flag, so the reason comes from the shared lastStatus written by
        // the most recent parse in CommunicationManager. A missing or unrecognised reply leaves
        // STATUS_NONE and is reported as maintenance, while a "ko" reply gives RESULT_ERROR.
        if (CommunicationManager.lastStatus == CommunicationManager.STATUS_MAINTENANCE || CommunicationManager.lastStatus == CommunicationManager.STATUS_NONE) {
            return RESULT_MAINTENANCE;
        }
        return RESULT_ERROR;
    }

    /**
     * Maps a sync type to the text put in the analytics Type parameter; null and DOWNLOAD_SETTINGS
     * match no branch and give an empty string.
     */
    public static String getTypeLabel(SyncType syncType) {
        String label = "";
        if (syncType != null) {
            if (SyncType.DIVES == syncType) {
                label = "Dives";
            } else if (SyncType.ALL == syncType) {
                label = "All";
            } else if (SyncType.PERSONAL_DATA == syncType) {
                label = "Personal data";
            } else if (SyncType.SETTINGS == syncType) {
                label = "Settings";
            } else if (SyncType.PERSONAL_DATA_AVATAR == syncType) {
                label = "Personal data and Avatar";
            } else if (SyncType.CERTIFICATES == syncType) {
                label = "Certificates";
            } else if (SyncType.DOWNLOAD_DIVES == syncType) {
                label = "Downloading dives";
            } else if (SyncType.DOWNLOAD_CERTIFICATES == syncType) {
                label = "Downloading certificates";
            } else if (SyncType.DOWNLOAD_PERSONAL_DATA == syncType) {
                label = "Downloading personal data.";
            }
        }
        return label;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Stays empty for code 0 and for any code without a case, so neither branch at the end
        // logs anything for them.
        String reason = "";
        Map<String, String> params = new HashMap<>();
        params.put("Type", getTypeLabel(this.syncType));
        switch (result) {
            case RESULT_SUCCESS:
                Analytics.logEventWithParams("Auto-synchronization - Successful.", params);
                // Only dive and full syncs refresh the dive screen, and only while the task still
                // holds its activity; other successful types just log the event.
                if ((SyncType.DIVES == this.syncType || SyncType.ALL == this.syncType) && this.activity != null) {
                    Sample2Activity.refreshLastSyncDate();
                    Sample2Activity.refreshStockInfo();
                    Sample2Activity.startImageSync();
                    return;
                }
                return;
            case RESULT_ERROR:
                reason = "Error";
                break;
            case RESULT_MAINTENANCE:
                reason = "Maintenance";
                break;
            case RESULT_INCORRECT_LOGIN:
                reason = "Incorrect login";
                break;
            case RESULT_STOCK_EXCEEDED:
                reason = "Stock exceeded";
                break;
            case RESULT_NO_CONNECTION:
                reason = "No connection";
                break;
        }
        if (RESULT_STOCK_EXCEEDED == result) {
            params.put("Reason:", reason);
            Analytics.logEvent("Synchronization - Stock exceeded.");
        } else if (reason.length() > 0) {
            params.put("Reason", reason);
            Analytics.logEventWithParams("Auto-synchronization - Unsuccessful.", params);
        }
    }

    @Override
    protected boolean runSync(Context context, String email, String password) {
        // Starts as true, so a null type and the type with no branch (DOWNLOAD_SETTINGS) count as
        // success without any request.
        boolean result = true;
        if (this.syncType != null) {
            if (SyncType.ALL == this.syncType) {
                result = SyncHelper.performSync(context, email, password);
            } else if (SyncType.DIVES == this.syncType) {
                result = SyncHelper.syncDiveLog(context, email, password);
            } else if (SyncType.PERSONAL_DATA == this.syncType) {
                // Personal data with and without avatar use the same helper, differing only in the
                // avatar flag.
                result = SyncHelper.syncWithOptionalAvatar(context, email, password, false);
            } else if (SyncType.PERSONAL_DATA_AVATAR == this.syncType) {
                result = SyncHelper.syncWithOptionalAvatar(context, email, password, true);
            } else if (SyncType.CERTIFICATES == this.syncType) {
                result = SyncHelper.syncCertificatesIncremental(context, email, password);
            } else if (SyncType.SETTINGS == this.syncType) {
                result = SyncHelper.uploadSettingsIfSynced(context, email, password);
            } else if (SyncType.DOWNLOAD_DIVES == this.syncType) {
                result = SyncHelper.downloadDivesIfSynced(context, email, password, this.diveIds);
            } else if (SyncType.DOWNLOAD_PERSONAL_DATA == this.syncType) {
                result = SyncHelper.downloadPersonalDataIfSynced(context, email, password);
            } else if (SyncType.DOWNLOAD_CERTIFICATES == this.syncType) {
                result = SyncHelper.downloadCertificatesIfSynced(context, email, password);
            }
        }
        return result;
    }

    /**
     * Each constant except DOWNLOAD_SETTINGS has its own branch in runSync and its own label in
     * getTypeLabel.
     */
    public enum SyncType {
        ALL,
        DIVES,
        SETTINGS,
        PERSONAL_DATA,
        CERTIFICATES,
        PERSONAL_DATA_AVATAR,
        DOWNLOAD_DIVES,
        DOWNLOAD_SETTINGS,
        DOWNLOAD_PERSONAL_DATA,
        DOWNLOAD_CERTIFICATES
    }
}
