/*
 * Wraps each backend request in a static call that returns a success flag or the parsed reply
 * data. Most calls post a form to one endpoint through RestClient, with an action parameter naming
 * the operation, and read the JSON reply with parseJsonStatus. Login, device registration and the
 * updated-dive download go through the ApiClient from ApiSession and are read with parseStatus.
 * Both parsers store the reply's status and data in the static lastStatus and lastData, which
 * methods here and callers such as the sync task read right after a request, so those fields
 * describe only the most recent parsed reply.
 */
package welnetra.testas.du.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import welnetra.testas.du.R;
import welnetra.testas.du.billing.PurchaseInfo;
import welnetra.testas.du.net.ApiClient;
import welnetra.testas.du.net.dao.ApiRequest;
import welnetra.testas.du.net.dao.ApiResponse;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationManager {
    /**
     * Codes written to lastStatus by the two parsers; STATUS_NONE stands for no reply, no status
     * field or an unrecognised status string.
     */
    public static int STATUS_ERROR = 3;
    public static int STATUS_MAINTENANCE = 4;
    public static int STATUS_NONE = 1;
    public static int STATUS_OFFLINE = 6;
    public static int STATUS_OK = 2;
    public static int STATUS_STOCK_EXCEEDED = 5;
    /**
     * Data field of the last parsed reply, or an empty string when there was none; it must be read
     * before the next parsed request replaces it.
     */
    public static String lastData;
    public static int lastStatus;

    /**
     * True only when an active network exists and reports itself connected; the toast appears only
     * on failure and only when showToast is set.
     */
    public static boolean isNetworkAvailable(Context applicationContext, boolean showToast) {
        NetworkInfo networkInfo = ((ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (!isConnected && showToast) {
            FormUtils.showToast(applicationContext, applicationContext.getString(R.string.no_connection), Toast.LENGTH_LONG);
        }
        return isConnected;
    }

    /**
     * Checks only the type of the active network, not whether it is connected.
     */
    public static boolean isOnWifi(Context ctx) {
        NetworkInfo networkInfo = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Maps the ApiClient reply's status text to a code. A null reply or an empty status gives
     * STATUS_NONE with empty data; an unknown status keeps STATUS_NONE but still copies the data.
     */
    protected static int parseStatus(ApiResponse response) {
        String data = "";
        int status = STATUS_NONE;
        if (response != null && response.status.length() > 0) {
            if (response.status.equals("ok")) {
                status = STATUS_OK;
            } else if (response.status.equals("ko")) {
                status = STATUS_ERROR;
            } else if (response.status.equals("maintenance")) {
                status = STATUS_MAINTENANCE;
            } else if (response.status.equals("stock_exceeded")) {
                status = STATUS_STOCK_EXCEEDED;
            }
            data = response.data;
        }
        lastStatus = status;
        lastData = data;
        return status;
    }

    /**
     * Same mapping for a JSON reply. If the status is read but the data key is absent, getString
     * throws, the exception is swallowed and the status found so far is kept, so {"status":"ok"}
     * gives STATUS_OK with lastData "". A null reply or one without a status gives STATUS_NONE.
     */
    protected static int parseJsonStatus(JSONObject json) {
        String data = "";
        int status = STATUS_NONE;
        if (json != null && json.has("status")) {
            try {
                if (json.getString("status").equals("ok")) {
                    status = STATUS_OK;
                } else if (json.getString("status").equals("ko")) {
                    status = STATUS_ERROR;
                } else if (json.getString("status").equals("maintenance")) {
                    status = STATUS_MAINTENANCE;
                } else if (json.getString("status").equals("stock_exceeded")) {
                    status = STATUS_STOCK_EXCEEDED;
                }
                data = json.getString("data");
            } catch (JSONException e) {
            }
        }
        lastStatus = status;
        lastData = data;
        return status;
    }

    public static boolean checkUserExists(String email) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "checkUserExists");
        params.put("email", email);
        // Success means only that the server answered "ok"; if postJson yields null, the parse
        // gives STATUS_NONE and the result is false.
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK;
    }

    public static boolean checkUserLogin(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "checkUserLogin");
        params.put("email", email);
        params.put("password", password);
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK;
    }

    public static String fetchAccountToken(ApiClient client, String email) {
        // Returns null without a request when the client or email is missing; any encryption,
        // request or decryption failure also gives null.
        if (client == null || email == null || email.length() <= 0) {
            return null;
        }
        String token = null;
        try {
            JSONObject json = new JSONObject();
            // The payload is AES-encrypted and hex-encoded, and the reply data is hex ciphertext
            // decrypted back to text.
            json.put("email", email);
            json.put("language", Locale.getDefault().getLanguage());
            ApiRequest request = new ApiRequest();
            request.data = AesCrypto.bytesToHex(new AesCrypto().encrypt(json.toString()));
            // lastData is read straight after parseStatus, before any other request can overwrite
            // it.
            if (parseStatus(client.login(request)) == STATUS_OK && lastData != null) {
                token = new AesCrypto().decrypt(AesCrypto.hexToBytes(lastData));
            }
        } catch (Exception e) {
            Logger.logWarning("Exception occurred while encrypting email: " + e.getMessage());
        }
        return token;
    }

    /**
     * Sends the registration ID with device details as plain JSON, unlike the encrypted payload of
     * fetchAccountToken; returns false without a request when there is no client or no ID.
     */
    public static boolean registerDevice(String registrationId, String email) {
        ApiClient client = ApiSession.getApi();
        boolean result = false;
        if (!(client == null || registrationId == null || registrationId.length() <= 0)) {
            try {
                JSONObject json = new JSONObject();
                json.put("gcm_id", registrationId);
                // An empty email becomes null, and org.json's put removes the key for a null
                // value, so no email field is sent.
                json.put("email", (email == null || email.length() <= 0) ? null : email);
                json.put("language", Locale.getDefault().getLanguage());
                json.put("manufacturer", Build.MANUFACTURER);
                json.put("model", Build.MODEL);
                json.put("os", Build.VERSION.RELEASE);
                ApiRequest request = new ApiRequest();
                request.data = json.toString();
                if (parseStatus(client.registerDevice(request)) == STATUS_OK) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logWarning("Exception occurred while registering device GCM ID: " + e.getMessage());
            }
        }
        return result;
    }

    public static boolean logPurchase(String email, String password, PurchaseInfo purchaseInfo) {
        boolean result = false;
        if (!(email == null || password == null || purchaseInfo == null)) {
            String encodedLogData;
            try {
                // Joins the purchase fields with pipes, writing "-" for each optional field that
                // is null: productId "p", orderId "o", three null optionals and purchaseTime 5
                // give "p|o|-|-|-|5" before encryption.
                String logData = purchaseInfo.productId + "|";
                String logData2 = logData + purchaseInfo.orderId + "|" + (purchaseInfo.notificationId == null ? "-" : purchaseInfo.notificationId) + "|";
                String logData3 = logData2 + (purchaseInfo.purchaseState == null ? "-" : purchaseInfo.purchaseState) + "|";
                String logData4 = logData3 + (purchaseInfo.developerPayload == null ? "-" : purchaseInfo.developerPayload) + "|";
                encodedLogData = AesCrypto.bytesToHex(new AesCrypto().encrypt(logData4 + purchaseInfo.purchaseTime));
            } catch (Exception e) {
                Log.e("CommunicationManager", "Exception occured: " + e.getMessage());
                return result;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("action", "logPurchase");
            params.put("email", email);
            params.put("password", password);
            params.put("data", encodedLogData);
            if (parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK) {
                result = true;
            }
        }
        return result;
    }

    public static boolean checkStock(String email, String password, String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "checkStock");
        params.put("email", email);
        params.put("password", password);
        // The type argument is sent as the ids parameter; checkStockAll sends the same action with
        // an empty one.
        params.put("ids", type);
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK;
    }

    public static boolean uploadImage(String email, String password, String albumId, File file, String relationId) {
        Logger.logMessageWithTag("Uploading image:", file.getPath());
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "uploadImage");
        params.put("email", email);
        params.put("password", password);
        params.put("album", albumId);
        params.put("filename", file.getName());
        params.put("relation_id", relationId);
        // postImage sends the file along with the form fields; the reply is parsed like any other
        // JSON reply.
        return parseJsonStatus(RestClient.postImage("https://backend.example/ajax.php", params, file)) == STATUS_OK;
    }

    public static JSONArray getMissingImages(String email, String password, String type, String relations, String filenames) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "getMissingImages");
        params.put("email", email);
        params.put("password", password);
        params.put("type", type);
        params.put("relations", relations);
        params.put("filenames", filenames);
        // The reply data must be JSON array text; empty or malformed data makes the constructor
        // throw, which is logged and gives null.
        if (parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK && lastData != null) {
            try {
                return new JSONArray(lastData);
            } catch (Exception e) {
                Log.e("CommunicationManager", "Error downloading missing images: " + e.getMessage());
            }
        }
        return null;
    }

    public static boolean deleteImages(String email, String password, String albumId, HashMap<String, String> map) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "deleteImages");
        params.put("email", email);
        params.put("password", password);
        params.put("album", albumId);
        String filenames = "";
        String relations = "";
        // Builds two pipe-joined lists in the map's iteration order, so the n-th filename pairs
        // with the n-th relation: a.jpg to 1 and b.jpg to 2 give "a.jpg|b.jpg" and "1|2", or both
        // reversed. An empty map sends two empty strings.
        for (String filename : map.keySet()) {
            filenames = filenames + (filenames.length() > 0 ? "|" + filename : filename);
            relations = relations + (relations.length() > 0 ? "|" + map.get(filename) : map.get(filename));
        }
        params.put("filenames", filenames);
        params.put("relations", relations);
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK;
    }

    public static boolean savePreferences(String email, String password, HashMap<String, String> keyValues) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "savePreferences");
        params.put("email", email);
        params.put("password", password);
        // Copied after the fixed fields, so a key named action, email or password in keyValues
        // replaces them.
        for (String key : keyValues.keySet()) {
            params.put(key, keyValues.get(key));
        }
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK;
    }

    public static boolean saveDives(String email, String password, HashMap<String, String> divesMap, String deviceId) {
        // Nothing to send counts as success. Otherwise the caller's map is changed in place,
        // gaining the action, credential and device fields.
        if (divesMap == null || divesMap.isEmpty()) {
            return true;
        }
        divesMap.put("action", "saveDives");
        divesMap.put("email", email);
        divesMap.put("password", password);
        divesMap.put("device_id", deviceId);
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", divesMap)) == STATUS_OK;
    }

    public static JSONArray getMissingDives(String email, String password, String diveIdsCSV) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "getMissingDives");
        params.put("email", email);
        params.put("password", password);
        params.put("ids", diveIdsCSV);
        if (parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK && lastData != null) {
            try {
                return new JSONArray(lastData);
            } catch (Exception e) {
                Log.e("CommunicationManager", "Error downloading missing dives: " + e.getMessage());
            }
        }
        return null;
    }

    public static boolean saveCertificates(String email, String password, String deletedIdsCSV, JSONArray jsonCerts) {
        // Succeeds without a request only when there are neither deleted IDs nor certificates.
        // Otherwise a missing list is sent as [] and missing deletions as an empty string, so
        // deletedIdsCSV "3,4" with null certificates sends deleted "3,4" and certs "[]".
        if ((deletedIdsCSV == null || deletedIdsCSV.length() <= 0) && (jsonCerts == null || jsonCerts.length() <= 0)) {
            return true;
        }
        if (jsonCerts == null || jsonCerts.length() == 0) {
            jsonCerts = new JSONArray();
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "saveCertificates");
        map.put("email", email);
        map.put("password", password);
        map.put("deleted", (deletedIdsCSV == null || deletedIdsCSV.length() == 0) ? "" : deletedIdsCSV);
        map.put("certs", jsonCerts.toString());
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", map)) == STATUS_OK;
    }

    public static JSONObject downloadCertificates(String email, String password, String allIds, long lastSync) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "getUserCertificates");
        map.put("email", email);
        map.put("password", password);
        map.put("all_ids", allIds);
        map.put("last_sync", Long.toString(lastSync));
        // The reply data must be JSON object text; a parse failure is logged and gives null.
        if (parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", map)) == STATUS_OK && lastData != null) {
            try {
                return new JSONObject(lastData);
            } catch (Exception e) {
                Logger.logWarning("Error downloading certificates: " + e.getMessage());
            }
        }
        return null;
    }

    public static JSONArray downloadUpdatedDives(String email, String password, Integer[] diveIds) {
        JSONArray result = null;
        ApiClient client = ApiSession.getApi();
        // Returns null without a request when the client, either credential or the ID list is
        // missing or empty.
        if (!(client == null || email == null || password == null || diveIds == null || diveIds.length <= 0)) {
            try {
                JSONArray jsonIds = new JSONArray();
                if (diveIds != null && diveIds.length > 0) {
                    // The IDs go as a JSON array of numbers, so {3, 7} becomes [3,7]; a null
                    // element throws when unboxed, and the catch below logs it and returns null.
                    for (Integer diveId : diveIds) {
                        jsonIds.put(diveId.intValue());
                    }
                }
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("password", password);
                json.put("ids", jsonIds);
                ApiRequest request = new ApiRequest();
                request.data = json.toString();
                if (parseStatus(client.downloadUpdatedDives(request)) == STATUS_OK && lastData != null) {
                    result = new JSONArray(lastData);
                }
            } catch (Exception e) {
                Logger.logWarning("Exception occurred while downloading updated dives: " + e.getMessage());
            }
        }
        return result;
    }

    public static boolean downloadImage(String email, String password, String albumId, String filename, String path) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "downloadImage");
        params.put("email", email);
        params.put("password", password);
        params.put("album", albumId);
        params.put("filename", filename);
        // This reply is not parsed, so lastStatus and lastData keep the values from the previous
        // request; the result is whatever downloadFile reports for writing to path.
        return RestClient.downloadFile("https://backend.example/ajax.php", params, path);
    }

    public static boolean sendPasswordReminder(String email) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "sendPasswordReminder");
        map.put("email", email);
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", map)) == STATUS_OK;
    }

    public static boolean savePersonalInfo(String email, String password, HashMap<String, String> personalInfoMap) {
        boolean result = false;
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "savePersonalInfo");
        map.put("email", email);
        map.put("password", password);
        try {
            // The map is turned into a JSON object, then encrypted and hex-encoded into the data
            // field; if that fails, false is returned without a request.
            map.put("data", AesCrypto.bytesToHex(new AesCrypto().encrypt(new JSONObject(personalInfoMap).toString())));
        } catch (Exception e) {
            Logger.logWarning("Exception occured while encrypting personal info: " + e.getMessage());
            return result;
        }
        if (parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", map)) == STATUS_OK) {
            result = true;
        }
        return result;
    }

    public static JSONArray getPersonalInfo(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "getPersonalInfo");
        params.put("email", email);
        params.put("password", password);
        if (parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK && lastData != null) {
            try {
                // The reply data is hex ciphertext whose plaintext must be a JSON array; any
                // decode, decrypt or parse failure is logged and gives null.
                return new JSONArray(new AesCrypto().decrypt(AesCrypto.hexToBytes(lastData)));
            } catch (Exception e) {
                Logger.logWarning("Error downloading personal info: " + e.getMessage());
            }
        }
        return null;
    }

    public static boolean registerUser(String email, String password) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", "registerUser");
        map.put("email", email);
        map.put("password", password);
        // The device's language code goes with the registration, as it does in fetchAccountToken
        // and registerDevice.
        map.put("language", Locale.getDefault().getLanguage());
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", map)) == STATUS_OK;
    }

    public static boolean checkStockAll(String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "checkStock");
        params.put("email", email);
        params.put("password", password);
        params.put("ids", "");
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", params)) == STATUS_OK;
    }

    public static boolean shareDive(String email, String password, HashMap<String, String> map) {
        // Like saveDives: an empty map succeeds without a request, and otherwise the caller's map
        // gains the action and credential fields.
        if (map == null || map.isEmpty()) {
            return true;
        }
        map.put("action", "shareDive");
        map.put("email", email);
        map.put("password", password);
        return parseJsonStatus(RestClient.postJson("https://backend.example/ajax.php", map)) == STATUS_OK;
    }
}
