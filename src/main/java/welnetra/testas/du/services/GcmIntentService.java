/*
 * Handles incoming Google Cloud Messaging intents on an IntentService worker thread.
 * onHandleIntent logs send errors and server-deleted notices and passes ordinary messages to
 * dispatchMessage. The "type" extra then routes either to showing a notification or to starting a
 * background sync through SyncHelper, with "autosync_type" choosing dives, certificates or
 * personal data. Dive syncs carry a JSON array of ids that parseDiveIds turns into an Integer
 * array. After handling, the intent is passed to GcmBroadcastReceiver.completeWakefulIntent.
 */
package welnetra.testas.du.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import welnetra.testas.du.R;
import welnetra.testas.du.Sample2Activity;
import welnetra.testas.du.helpers.AutoSyncTask.SyncType;
import welnetra.testas.du.helpers.Logger;
import welnetra.testas.du.helpers.SyncHelper;
import welnetra.testas.du.receivers.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Every notification uses NOTIFY_ID, so a new one replaces any earlier one still showing. The
     * LED blinks on for 500 ms and off for 10000 ms in the configured colour.
     */
    private void showNotification(String title, String content, boolean openApp) {
        NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
            .setContentText(content)
            .setAutoCancel(true)
            .setLights(getResources().getColor(R.color.notification_led), 500, 10000);

        // Only with openApp does tapping launch Sample2Activity; request code and flags are both
        // 0.
        if (openApp) {
            builder.setContentIntent(
                PendingIntent.getActivity(this, 0, new Intent(this, Sample2Activity.class), 0));
        }

        mNM.notify(NOTIFY_ID, builder.build());
    }

    /**
     * A message without a "type" key is dropped silently. A null value, or one not stored as a
     * String, only logs a warning. Unknown type values are ignored.
     */
    protected void dispatchMessage(Bundle data) {
        if (data == null || !data.containsKey(BUNDLE_TYPE))
            return;
        
        String type = data.getString(BUNDLE_TYPE);
        if (type != null) {
            if (TYPE_NOTIFICATION.equals(type)) {
                handleNotification(data);
            } else if (TYPE_AUTOSYNC.equals(type)) {
                handleAutoSync(data);
            }            
        } else {
            Logger.logWarning("GCM message type is not set.");
        }
        
    }
    
    /**
     * Title and content are both required; if either is missing, nothing is shown and nothing is
     * logged.
     */
    protected void handleNotification(Bundle data) {
        if (!data.containsKey(BUNDLE_TITLE) || !data.containsKey(BUNDLE_CONTENT))
            return;

        // open_app is optional and defaults to false. Message extras carry it as the text "true".
        boolean openApp = false;
        // String.valueOf also accepts a Boolean object. Any text other than "true" in any letter
        // case, such as "1" or "yes", leaves openApp false.
        if (data.containsKey(BUNDLE_OPEN_APP))
            openApp = Boolean.parseBoolean(String.valueOf(data.get(BUNDLE_OPEN_APP)));
        
        showNotification(data.getString(BUNDLE_TITLE), data.getString(BUNDLE_CONTENT), openApp);
        
    }
    
    /**
     * A missing, non-string or unrecognised autosync_type starts no sync.
     */
    protected void handleAutoSync(Bundle data) {
        if (!data.containsKey(BUNDLE_AUTOSYNC_TYPE))
            return;
        
        String type = data.getString(BUNDLE_AUTOSYNC_TYPE);
        if (type == null)
            return;

        if (SYNC_TYPE_DIVES.equals(type)) {
            // The id array may be empty when "ids" is absent or malformed, and the dive sync is
            // still started with it.
            Integer[] diveIds = parseDiveIds(data);
            SyncHelper.startAutoSyncForIds(SyncType.DOWNLOAD_DIVES, diveIds);
        } else if (SYNC_TYPE_CERTIFICATES.equals(type)) {
            SyncHelper.startAutoSync(SyncType.DOWNLOAD_CERTIFICATES);
        } else if (SYNC_TYPE_PERSONAL_DATA.equals(type)) {
            SyncHelper.startAutoSync(SyncType.DOWNLOAD_PERSONAL_DATA);
        }
        
    }

    /**
     * For example, "[12, 7]" gives {12, 7}. Any exception while parsing is swallowed and ids read
     * before it are kept, so "[12, \"x\", 7]" gives only {12}.
     */
    protected Integer[] parseDiveIds(Bundle data) {
        String json = null;

        if (data.containsKey(BUNDLE_AUTOSYNC_IDS))
            json = data.getString(BUNDLE_AUTOSYNC_IDS);

        List<Integer> diveIds = new ArrayList<Integer>();
        try {
            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {
                int val = arr.getInt(i);
                diveIds.add(val);
            }

        } catch (Exception ex) {
        }

        return diveIds.toArray(new Integer[diveIds.size()]);

    }

    /**
     * Empty or missing extras skip all handling, but the wakeful completion below still runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.logMessage("GCM Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Logger.logMessage("GCM deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Logger.logMessage("GCM message received: " + extras.toString());
                dispatchMessage(extras);
            }
        }
        
        // This is reached for every message type and every outcome of dispatch that returns
        // normally, so the wakeful hold tied to this intent is released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }
    
    /**
     * Values compared against the "type" extra in dispatchMessage.
     */
    private static final String TYPE_NOTIFICATION = "notification";
    private static final String TYPE_AUTOSYNC = "autosync";

    private static final String SYNC_TYPE_DIVES = "dives";
    private static final String SYNC_TYPE_CERTIFICATES = "certificates";
    private static final String SYNC_TYPE_PERSONAL_DATA = "personal_data";

    private static final String BUNDLE_TYPE = "type";
    
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_CONTENT = "content";
    private static final String BUNDLE_OPEN_APP = "open_app";
    
    private static final String BUNDLE_AUTOSYNC_TYPE = "autosync_type";
    private static final String BUNDLE_AUTOSYNC_IDS = "ids";
    /**
     * A single fixed id, which is why notifications replace one another instead of stacking.
     */
    private static final int NOTIFY_ID = 1;

}
