/*
 * Registers the device for cloud messaging and reports the registration ID to the backend. start
 * checks for Play Services and reuses the stored ID when it was saved under the current app
 * version code; otherwise it registers anew. On either path the ID is sent to the server with the
 * stored email through CommunicationManager.registerDevice. A new ID is saved in Prefs, together
 * with the version code, only after that report.
 */
package welnetra.testas.du.helpers;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmManager {

    /**
     * The context is not used; every call returns a new instance.
     */
    public static GcmManager create(Context context) {
        return new GcmManager();
    }

    private static void storeRegistration(Context context, String regId) {
        Prefs.init(context);
        int appVersion = getAppVersionCode(context);
        Prefs.putString("gcm_device_id", regId);
        Prefs.putInt("gcm_app_version", appVersion);
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.logMessage("Package name not found!");
            return 0;
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // 0 is the SUCCESS result of the Play Services check.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
    }

    public static String getStoredRegistrationId(Context context) {
        Prefs.init(context);
        String registrationId = Prefs.getString("gcm_device_id", "");
        if (registrationId.length() == 0) {
            return "";
        }
        // The Integer.MIN_VALUE default makes an ID saved without a version look stale. An ID
        // stored under version 12 is also dropped after an update to 13, which forces a new
        // registration.
        if (Prefs.getInt("gcm_app_version", Integer.MIN_VALUE) == getAppVersionCode(context)) {
            return registrationId;
        }
        Logger.logMessage("App version changed.");
        return "";
    }

    public void start(Context context) {
        if (!isPlayServicesAvailable(context)) {
            Logger.logMessage("Can not register to GCM: No Google Play Services.");
            return;
        }
        String registrationId = getStoredRegistrationId(context);
        if (registrationId == null || registrationId.length() == 0) {
            registerWithGcm(context);
            return;
        }
        Logger.logMessage("Device already registered to GCM: " + registrationId);
        sendRegistrationToServer(registrationId, context);
    }

    public void registerWithGcm(Context context) {
        try {
            GoogleCloudMessaging instance = GoogleCloudMessaging.getInstance(context);
            if (instance != null) {
                // Any failure here is logged, and then nothing is reported or stored.
                String registrationId = instance.register("YOUR_GCM_SENDER_ID");
                Logger.logMessage("Device registered, registration ID = " + registrationId);
                sendRegistrationToServer(registrationId, context);
                // registerDevice catches its own exceptions, so the ID is stored even when the
                // server report fails.
                storeRegistration(context, registrationId);
            }
        } catch (Exception ex) {
            Logger.logWarning("Error :" + ex.getMessage());
        }
    }

    protected void sendRegistrationToServer(String regid, Context context) {
        if (context != null) {
            Prefs.init(context);
            // With no stored email, an empty string is passed, and registerDevice then sends no
            // email field.
            Logger.logMessage("Registering in server...'" + Prefs.getString("email", "") + "'");
            CommunicationManager.registerDevice(regid, Prefs.getString("email", ""));
        }
    }
}
