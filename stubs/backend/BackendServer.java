// Stand-in for the app's own backend (backend.example/ajax.php for the form posts of
// CommunicationManager, service.example/ajax.php?action=... for the JSON posts of RestApiClient).
// A small in-memory server doing the work those callers expect; data lasts while it runs.
// Start: java -cp target/classes:<dependencies> backend.BackendServer <port>
// and point the app at it with -Dbackend.url=http://127.0.0.1:<port>/ajax.php
// -Dservice.url=http://127.0.0.1:<port>/ajax.php
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welnetra.testas.du.helpers.AesCrypto;

public class BackendServer {
    /** Logs allowed to a new account; purchases add to it. */
    static final int FREE_LOGS = 10;
    /** Data of a share that failed on the stock: CommunicationManager.STATUS_STOCK_EXCEEDED. */
    static final String STOCK_EXCEEDED_CODE = "5";
    static final Pattern DIVE_KEY = Pattern.compile("(.+)_(\\d+)");
    static final String[][] CERT_KEYS = {{"_id", "id_certificate"}, {"name", "name"}, {"nr", "number"},
            {"date", "date"}, {"instructor", "instructor_name"}, {"instructor_nr", "instructor_nr"},
            {"company", "company_name"}, {"company_address", "company_address"}};

    public static class Account {
        public String password, token, language, deviceId, personalInfo;
        int stock = FREE_LOGS;
        public final Map<String, Map<String, String>> dives = new LinkedHashMap<>();
        public final Map<String, Map<String, String>> certificates = new LinkedHashMap<>();
        final Map<String, Long> certificateTimes = new HashMap<>();
        public final Map<String, String> preferences = new HashMap<>();
        final Set<String> orders = new HashSet<>();
        /** Keyed by album + "/" + filename. */
        final Map<String, byte[]> images = new LinkedHashMap<>();
        final Map<String, String> imageRelations = new HashMap<>();

        boolean signsIn(String secret) {
            return secret != null && (secret.equals(password) || secret.equals(token));
        }
    }

    /** Accounts by email; tests read them. */
    public static final Map<String, Account> accounts = new HashMap<>();
    /** Emails a password reminder was asked for (no mail can be sent from here). */
    public static final List<String> reminders = new ArrayList<>();
    /** Push ids with their device details, by push id. */
    public static final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/ajax.php");
    }

    /** Starts on the port (0 picks a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the server and forgets its data. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        accounts.clear();
        reminders.clear();
        devices.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String type = "application/json";
        int code = HttpURLConnection.HTTP_OK;
        byte[] reply;
        synchronized (BackendServer.class) {
            try {
                Map<String, String> params = form(query != null ? query : body);
                if (query != null) {
                    reply = jsonAction(params.get("action"),
                            JsonParser.parseString(body).getAsJsonObject().get("data").getAsString());
                } else if ("downloadImage".equals(params.get("action"))) {
                    Account account = signedIn(params);
                    reply = account == null ? null : account.images.get(params.get("album") + "/" + params.get("filename"));
                    type = "application/octet-stream";
                    if (reply == null) {
                        code = HttpURLConnection.HTTP_NOT_FOUND;
                        reply = new byte[0];
                    }
                } else {
                    reply = formAction(params);
                }
            } catch (Exception e) {
                reply = answer("ko", String.valueOf(e.getMessage()));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** The form posts of CommunicationManager (through RestClient). */
    private static byte[] formAction(Map<String, String> p) throws Exception {
        String action = String.valueOf(p.get("action"));
        String email = p.get("email");
        Account account = email == null ? null : accounts.get(email);
        switch (action) {
            case "registerUser":
                if (account != null || email == null || email.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                    return answer("ko", "");
                }
                account = new Account();
                account.password = p.get("password");
                account.language = p.get("language");
                accounts.put(email, account);
                return answer("ok", "");
            case "checkUserExists":
                return answer(account != null ? "ok" : "ko", "");
            case "sendPasswordReminder":
                if (account == null) {
                    return answer("ko", "");
                }
                reminders.add(email);
                return answer("ok", "");
        }
        if (account == null || !account.signsIn(p.get("password"))) {
            return answer("ko", "");
        }
        switch (action) {
            case "checkUserLogin":
                return answer("ok", "");
            case "checkStock":
                int count = split(p.get("ids")).size();
                return answer(count > account.stock ? "stock_exceeded" : "ok", String.valueOf(account.stock));
            case "logPurchase": {
                // productId|orderId|notificationId|state|payload|time
                String[] fields = new AesCrypto().decrypt(AesCrypto.hexToBytes(p.get("data"))).split("\\|");
                int amount = fields.length == 6 ? amountForProduct(fields[0]) : 0;
                if (amount == 0 || !"PURCHASED".equals(fields[3]) || !account.orders.add(fields[1])) {
                    return answer("ko", "");
                }
                account.stock += amount;
                return answer("ok", String.valueOf(account.stock));
            }
            case "saveDives": {
                // Each value of the n-th dive comes as <column>_<n>; "all" (the app's ids) needs no action.
                Map<String, Map<String, String>> rows = new HashMap<>();
                for (Map.Entry<String, String> entry : p.entrySet()) {
                    Matcher m = DIVE_KEY.matcher(entry.getKey());
                    if (m.matches()) {
                        rows.computeIfAbsent(m.group(2), n -> new LinkedHashMap<>()).put(m.group(1), entry.getValue());
                    }
                }
                for (Map<String, String> row : rows.values()) {
                    if (row.get("_id") != null) {
                        account.dives.put(row.get("_id"), row);
                    }
                }
                account.dives.keySet().removeAll(split(p.get("deleted")));
                account.deviceId = p.get("device_id");
                return answer("ok", "");
            }
            case "getMissingDives": {
                List<String> have = split(p.get("ids"));
                JsonArray dives = new JsonArray();
                for (String id : account.dives.keySet()) {
                    if (!have.contains(id)) {
                        dives.add(diveJson(account.dives.get(id)));
                    }
                }
                return answer("ok", dives.toString());
            }
            case "savePreferences":
                account.preferences.putAll(p);
                account.preferences.keySet().removeAll(Arrays.asList("action", "email", "password"));
                return answer("ok", "");
            case "savePersonalInfo": {
                String info = new AesCrypto().decrypt(AesCrypto.hexToBytes(p.get("data")));
                account.personalInfo = JsonParser.parseString(info).getAsJsonObject().toString();
                return answer("ok", "");
            }
            case "getPersonalInfo": {
                JsonArray info = new JsonArray();
                if (account.personalInfo != null) {
                    info.add(JsonParser.parseString(account.personalInfo));
                }
                return answer("ok", AesCrypto.bytesToHex(new AesCrypto().encrypt(info.toString())));
            }
            case "saveCertificates":
                for (String id : split(p.get("deleted"))) {
                    account.certificates.remove(id);
                    account.certificateTimes.remove(id);
                }
                for (JsonElement element : JsonParser.parseString(p.get("certs")).getAsJsonArray()) {
                    Map<String, String> cert = new HashMap<>();
                    for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                        cert.put(field.getKey(), field.getValue().isJsonNull() ? null : field.getValue().getAsString());
                    }
                    account.certificates.put(cert.get("_id"), cert);
                    account.certificateTimes.put(cert.get("_id"), System.currentTimeMillis() / 1000L);
                }
                return answer("ok", "");
            case "getUserCertificates": {
                List<String> have = split(p.get("all_ids"));
                long lastSync = p.get("last_sync") == null ? 0 : Long.parseLong(p.get("last_sync"));
                JsonArray added = new JsonArray(), updated = new JsonArray();
                for (String id : account.certificates.keySet()) {
                    JsonObject cert = new JsonObject();
                    for (String[] keys : CERT_KEYS) {
                        String value = account.certificates.get(id).get(keys[0]);
                        cert.addProperty(keys[1], value == null ? "" : value);
                    }
                    if (!have.contains(id)) {
                        added.add(cert);
                    } else if (account.certificateTimes.get(id) > lastSync) {
                        updated.add(cert);
                    }
                }
                JsonObject result = new JsonObject();
                result.add("new", added);
                result.add("updated", updated);
                return answer("ok", result.toString());
            }
            case "uploadImage": {
                String key = p.get("album") + "/" + p.get("filename");
                account.images.put(key, Base64.getMimeDecoder().decode(p.get("image")));
                account.imageRelations.put(key, p.get("relation_id"));
                return answer("ok", "");
            }
            case "getMissingImages": {
                // relations and filenames are "|"-joined lists of the app's images, pair by pair.
                List<String> relations = split(p.get("relations")), filenames = split(p.get("filenames"));
                Set<String> have = new HashSet<>();
                for (int i = 0; i < Math.min(relations.size(), filenames.size()); i++) {
                    have.add(relations.get(i) + "/" + filenames.get(i));
                }
                JsonArray missing = new JsonArray();
                String prefix = p.get("type") + "/";
                for (String key : account.images.keySet()) {
                    String filename = key.substring(Math.min(prefix.length(), key.length()));
                    if (key.startsWith(prefix) && !have.contains(account.imageRelations.get(key) + "/" + filename)) {
                        JsonObject image = new JsonObject();
                        image.addProperty("related_id", account.imageRelations.get(key));
                        image.addProperty("filename", filename);
                        missing.add(image);
                    }
                }
                return answer("ok", missing.toString());
            }
            case "deleteImages":
                for (String filename : split(p.get("filenames"))) {
                    account.images.remove(p.get("album") + "/" + filename);
                    account.imageRelations.remove(p.get("album") + "/" + filename);
                }
                return answer("ok", "");
            case "shareDive":
                if (account.dives.size() > account.stock) {
                    return answer("stock_exceeded", STOCK_EXCEEDED_CODE);
                }
                return answer("ok", shareText(p));
            default:
                return answer("ko", "Unknown action.");
        }
    }

    /** The JSON posts of RestApiClient: body {"data": ...}, the action in the query. */
    private static byte[] jsonAction(String action, String data) throws Exception {
        switch (String.valueOf(action)) {
            case "loginEmail": {
                // A Facebook sign-in: the email gets an account if it has none, and its token.
                JsonObject in = JsonParser.parseString(new AesCrypto().decrypt(AesCrypto.hexToBytes(data))).getAsJsonObject();
                String email = in.has("email") ? in.get("email").getAsString() : "";
                if (email.isEmpty()) {
                    return answer("ko", "");
                }
                Account account = accounts.computeIfAbsent(email, e -> new Account());
                if (account.token == null) {
                    account.token = UUID.randomUUID().toString().replace("-", "");
                    account.language = in.has("language") ? in.get("language").getAsString() : account.language;
                }
                return answer("ok", AesCrypto.bytesToHex(new AesCrypto().encrypt(account.token)));
            }
            case "registerDevice": {
                JsonObject in = JsonParser.parseString(data).getAsJsonObject();
                if (!in.has("gcm_id")) {
                    return answer("ko", "");
                }
                devices.put(in.get("gcm_id").getAsString(), in);
                return answer("ok", "");
            }
            case "downloadUpdatedDives": {
                JsonObject in = JsonParser.parseString(data).getAsJsonObject();
                Map<String, String> credentials = new HashMap<>();
                credentials.put("email", in.get("email").getAsString());
                credentials.put("password", in.get("password").getAsString());
                Account account = signedIn(credentials);
                if (account == null) {
                    return answer("ko", "");
                }
                JsonArray dives = new JsonArray();
                for (JsonElement id : in.getAsJsonArray("ids")) {
                    Map<String, String> dive = account.dives.get(id.getAsString());
                    if (dive != null) {
                        dives.add(diveJson(dive));
                    }
                }
                return answer("ok", dives.toString());
            }
            default:
                return answer("ko", "Unknown action.");
        }
    }

    static Account signedIn(Map<String, String> p) {
        Account account = p.get("email") == null ? null : accounts.get(p.get("email"));
        return account != null && account.signsIn(p.get("password")) ? account : null;
    }

    /** As PurchaseDialog.amountForProduct. */
    static int amountForProduct(String productId) {
        switch (productId) {
            case "divelogs_30": return 30;
            case "divelogs_70": return 70;
            case "divelog_100": return 100;
            default: return 0;
        }
    }

    /** A stored dive as the app reads it: id_dive and every column it sent. */
    static JsonObject diveJson(Map<String, String> dive) {
        JsonObject json = new JsonObject();
        json.addProperty("id_dive", dive.get("_id"));
        for (Map.Entry<String, String> column : dive.entrySet()) {
            if (!column.getKey().equals("_id")) {
                json.addProperty(column.getKey(), column.getValue());
            }
        }
        return json;
    }

    static String shareText(Map<String, String> dive) {
        StringBuilder text = new StringBuilder("My dive");
        append(text, " at %s", dive.get("site"));
        append(text, ", %s", dive.get("country"));
        append(text, " on %s", dive.get("date"));
        append(text, ", %s " + (dive.get("depth_unit") == null ? "" : dive.get("depth_unit")) + " deep", dive.get("depth"));
        append(text, ", %s min", dive.get("bottom_time"));
        append(text, " with %s", dive.get("buddy"));
        text.append('.');
        append(text, " %s", dive.get("comments"));
        return text.toString();
    }

    static void append(StringBuilder text, String format, String value) {
        if (value != null && !value.isEmpty() && !value.equals("0")) {
            text.append(String.format(format, value));
        }
    }

    static List<String> split(String joined) {
        return joined == null || joined.isEmpty() ? new ArrayList<>() : Arrays.asList(joined.split("\\|"));
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static byte[] answer(String status, String data) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("data", data);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
