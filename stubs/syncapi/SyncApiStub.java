// Stand-in for the organisation's enterprise web backend, the "Sync API" that the Patrola guard app
// pairs with (provisioning), takes its mobile configuration from and uploads patrol activity to.
// The real server can't be had here. This one is written only from the app's own requests and the
// response fields it reads (data/repository/PatrolRepository*.kt): it keeps what phones send and
// answers from that state and from the organisation data in organisation.json beside it.
// Start: java stubs/syncapi/SyncApiStub.java [port, 0 = free] [organisation.json]   (JDK 17 only)
package syncapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SyncApiStub {
    /** Phones send this header on every call but provisioning. */
    public static final String TOKEN_HEADER = "X-Patrola-Device-Token";

    // company, locations, provisioningCodes, settings, reports, holidayCalendar, patrolUsers,
    // checkpoints, schedules: what the organisation's web admin keeps.
    private final Map<String, Object> org;
    private final Map<String, Map<String, Object>> phones = new LinkedHashMap<>();
    private final Map<String, String> phoneIdByToken = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> activity = new LinkedHashMap<>();
    private final List<Map<String, Object>> checkpointSnapshots = new ArrayList<>();
    private final List<Map<String, Object>> configAcks = new ArrayList<>();
    private final List<Map<String, Object>> pairingScans = new ArrayList<>();
    private final Map<String, Map<String, Object>> loginMethodChanges = new HashMap<>();
    private int configRevision = 1;
    private HttpServer server;

    public SyncApiStub(Path organisationFile) throws IOException {
        org = map(Json.parse(Files.readString(organisationFile, StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws IOException {
        SyncApiStub stub = new SyncApiStub(Path.of(args.length > 1 ? args[1] : "stubs/syncapi/organisation.json"));
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Sync API stand-in listening on " + stub.baseUrl());
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public SyncApiStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what the web admin does, and what was received (for the tests and the console) ----

    /** The phone's token stops working: the device is no longer enrolled. */
    public synchronized void revokePhone(String phoneId) {
        phoneIdByToken.values().remove(phoneId);
    }

    /** A login-method change requested on the web for this phone; the users must scan their tags. */
    public synchronized String requestLoginMethodChange(String phoneId, String method, List<String> userIds) {
        List<Object> users = new ArrayList<>();
        for (Object user : list(org.get("patrolUsers"))) {
            if (userIds.contains(map(user).get("id"))) {
                users.add(obj("id", map(user).get("id"), "name", map(user).get("name")));
            }
        }
        String id = UUID.randomUUID().toString();
        loginMethodChanges.put(phoneId, obj("id", id, "method", method, "status", "pending", "users", users,
            "captures", new LinkedHashMap<String, Object>(), "createdAt", Instant.now().toString()));
        return id;
    }

    public synchronized Map<String, Map<String, Object>> phones() { return copy(phones); }
    public synchronized List<Map<String, Object>> configAcks() { return copy(configAcks); }
    public synchronized List<Map<String, Object>> checkpointSnapshots() { return copy(checkpointSnapshots); }
    public synchronized List<Map<String, Object>> pairingScans() { return copy(pairingScans); }
    public synchronized Map<String, Object> loginMethodChange(String phoneId) { return copy(loginMethodChanges.get(phoneId)); }

    /** patrolRuns, issueReports, attendanceEvents or reportSubmissions received, the latest copy of each record. */
    public synchronized List<Map<String, Object>> activity(String kind) {
        return copy(new ArrayList<>(activity.getOrDefault(kind, Map.of()).values()));
    }

    // ---- the HTTP side ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String method = exchange.getRequestMethod();
            String route = method + " " + exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> body = method.equals("POST") ? map(Json.parse(text)) : Map.of();
            String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
            synchronized (this) {
                reply = switch (route) {
                    case "POST /api/phones/provision" -> provision(body);
                    case "GET /api/phones/provisioning-status" ->
                        provisioningStatus(query(exchange.getRequestURI().getRawQuery(), "provisioningCode"));
                    default -> device(route, token == null ? null : phoneIdByToken.get(token.trim()), body);
                };
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = obj("error", refusal.getMessage());
        } catch (RuntimeException badRequest) {
            status = 400;
            reply = obj("error", String.valueOf(badRequest.getMessage()));
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object device(String route, String phoneId, Map<String, Object> body) {
        if (!route.matches("(GET|POST) /api/mobile/.*")) throw new Refusal(404, "not_found");
        if (phoneId == null) throw new Refusal(401, "device_not_enrolled");
        Map<String, Object> phone = phones.get(phoneId);
        return switch (route) {
            case "GET /api/mobile/config" -> config(phone);
            case "POST /api/mobile/config-ack" -> acknowledgeConfig(phone, body);
            case "POST /api/mobile/nfc-checkpoints" -> receiveCheckpoints(phone, body);
            case "POST /api/mobile/patrol-activity" -> receiveActivity(phone, body);
            case "POST /api/mobile/nfc-pairing-scans" -> receivePairingScan(phone, body);
            case "GET /api/mobile/login-method-change" -> obj("request", currentLoginMethodChange(phoneId));
            case "POST /api/mobile/login-method-change" -> verifyLoginMethodChange(phoneId, body);
            default -> throw new Refusal(404, "not_found");
        };
    }

    // POST /api/phones/provision {provisioningCode, deviceId, displayName}: enrols the phone at the
    // code's site and issues a new device token; a phone enrolled again loses its old token.
    private Object provision(Map<String, Object> body) {
        Map<String, Object> code = provisioningCode((String) body.get("provisioningCode"));
        String locationId = (String) code.get("locationId");
        Map<String, Object> phone = phones.values().stream()
            .filter(candidate -> candidate.get("deviceId").equals(body.get("deviceId")))
            .findFirst().orElse(null);
        if (phone == null) {
            phone = obj("id", "phone-" + (phones.size() + 1), "deviceId", body.get("deviceId"));
            phones.put((String) phone.get("id"), phone);
        }
        String phoneId = (String) phone.get("id");
        phoneIdByToken.values().remove(phoneId);
        boolean primary = phones.values().stream().noneMatch(other -> !phoneId.equals(other.get("id")) &&
            locationId.equals(other.get("locationId")) && phoneIdByToken.containsValue(other.get("id")));
        String token = UUID.randomUUID().toString();
        phoneIdByToken.put(token, phoneId);
        phone.putAll(obj("displayName", body.get("displayName"), "provisioningCode", code.get("code"),
            "locationId", locationId, "patrolPersonnelId", code.get("patrolPersonnelId"),
            "isNfcSyncAble", Boolean.TRUE.equals(code.get("isNfcSyncAble")), "isPrimaryForLocation", primary,
            "provisionedAt", Instant.now().toString()));
        configRevision++;
        return obj("phoneId", phoneId, "companyId", map(org.get("company")).get("id"), "locationId", locationId,
            "patrolPersonnelId", code.get("patrolPersonnelId"), "syncToken", token,
            "isNfcSyncAble", phone.get("isNfcSyncAble"), "isPrimaryForLocation", primary);
    }

    // GET /api/phones/provisioning-status?provisioningCode=: which company and site a code enrols to.
    private Object provisioningStatus(String code) {
        Map<String, Object> location = location((String) provisioningCode(code).get("locationId"));
        Map<String, Object> company = map(org.get("company"));
        return obj("company", obj("id", company.get("id"), "name", company.get("name")),
            "location", obj("id", location.get("id"), "name", location.get("name")));
    }

    // GET /api/mobile/config: the organisation's current data for the phone's site.
    private Object config(Map<String, Object> phone) {
        String locationId = (String) phone.get("locationId");
        List<Object> devices = new ArrayList<>();
        for (Map<String, Object> other : phones.values()) {
            if (locationId.equals(other.get("locationId"))) {
                devices.add(obj("id", other.get("id"), "serverPhoneId", other.get("id"), "name", other.get("displayName")));
            }
        }
        Map<String, Object> settings = map(org.get("settings"));
        Object personnel = phone.get("patrolPersonnelId") == null ? null : obj("id", phone.get("patrolPersonnelId"));
        return obj(
            "phone", obj("id", phone.get("id"), "isNfcSyncAble", phone.get("isNfcSyncAble"),
                "isPrimaryForLocation", phone.get("isPrimaryForLocation")),
            "patrolPersonnel", personnel,
            "mobileConfigPackage", obj(
                "configRevision", "rev-" + configRevision,
                "company", org.get("company"),
                "location", location(locationId),
                "settings", settings,
                "reports", org.get("reports"),
                "localization", obj("holidayCalendar", org.get("holidayCalendar")),
                "devices", devices,
                "patrolUsers", atLocation("patrolUsers", locationId),
                "checkpoints", atLocation("checkpoints", locationId),
                "schedules", atLocation("schedules", locationId)));
    }

    // POST /api/mobile/config-ack {configRevision}: the phone applied that revision.
    private Object acknowledgeConfig(Map<String, Object> phone, Map<String, Object> body) {
        phone.put("appliedConfigRevision", body.get("configRevision"));
        configAcks.add(obj("phoneId", phone.get("id"), "configRevision", body.get("configRevision"),
            "receivedAt", Instant.now().toString()));
        return obj("status", "accepted", "configRevision", body.get("configRevision"));
    }

    // POST /api/mobile/nfc-checkpoints {revision, checkpoints[]}: the phone's checkpoint snapshot,
    // kept once per revision for the web admin's review.
    private Object receiveCheckpoints(Map<String, Object> phone, Map<String, Object> body) {
        List<Object> checkpoints = list(body.get("checkpoints"));
        checkpointSnapshots.removeIf(old -> old.get("phoneId").equals(phone.get("id")) &&
            old.get("revision").equals(body.get("revision")));
        checkpointSnapshots.add(obj("phoneId", phone.get("id"), "revision", body.get("revision"),
            "checkpoints", checkpoints, "receivedAt", Instant.now().toString()));
        return obj("status", "accepted", "revision", body.get("revision"), "checkpointCount", checkpoints.size());
    }

    // POST /api/mobile/patrol-activity: each record is kept by the phone and its source id, so a
    // record sent again replaces its earlier copy; the counts echo what this request carried.
    private Object receiveActivity(Map<String, Object> phone, Map<String, Object> body) {
        Map<String, Object> counts = new LinkedHashMap<>();
        int scans = 0;
        for (String[] kind : new String[][] {{"patrolRuns", "sourceSessionId"}, {"issueReports", "sourceReportId"},
                {"attendanceEvents", "sourceLoginLogId"}, {"reportSubmissions", "sourceReportSubmissionId"}}) {
            List<Object> records = list(body.getOrDefault(kind[0], List.of()));
            for (Object record : records) {
                map(record).put("phoneId", phone.get("id"));
                activity.computeIfAbsent(kind[0], k -> new LinkedHashMap<>())
                    .put(phone.get("id") + "/" + map(record).get(kind[1]), map(record));
                if (kind[0].equals("patrolRuns")) scans += list(map(record).getOrDefault("checkpointScans", List.of())).size();
            }
            counts.put(kind[0], records.size());
        }
        counts.put("checkpointScans", scans);
        return obj("status", "accepted", "counts", counts);
    }

    // POST /api/mobile/nfc-pairing-scans {tagUid, scanName, scanLocation, scannedAt, gps...}: a tag
    // scanned for pairing, waiting for the web admin's review.
    private Object receivePairingScan(Map<String, Object> phone, Map<String, Object> body) {
        Map<String, Object> scan = new LinkedHashMap<>(body);
        scan.putAll(obj("scanId", "scan-" + (pairingScans.size() + 1), "phoneId", phone.get("id"),
            "status", "pending_review", "receivedAt", Instant.now().toString()));
        pairingScans.add(scan);
        return obj("scanId", scan.get("scanId"), "status", scan.get("status"), "receivedAt", scan.get("receivedAt"));
    }

    // The phone's open login-method change; a request not verified within an hour has expired.
    private Map<String, Object> currentLoginMethodChange(String phoneId) {
        Map<String, Object> change = loginMethodChanges.get(phoneId);
        if (change != null && "pending".equals(change.get("status")) &&
                Instant.parse((String) change.get("createdAt")).plusSeconds(3600).isBefore(Instant.now())) {
            change.put("status", "expired");
        }
        return change;
    }

    // POST /api/mobile/login-method-change {requestId, userId, tagUid, adminPassword}: a tag scanned
    // on the phone for the change; verified once every listed user (or the shared tag) is captured.
    private Object verifyLoginMethodChange(String phoneId, Map<String, Object> body) {
        Map<String, Object> change = currentLoginMethodChange(phoneId);
        if (change == null || !change.get("id").equals(body.get("requestId"))) throw new Refusal(404, "no_such_request");
        if (!"pending".equals(change.get("status"))) throw new Refusal(409, "request_" + change.get("status"));
        if (!map(org.get("settings")).get("adminPassword").equals(body.get("adminPassword"))) {
            throw new Refusal(400, "admin_password_incorrect");
        }
        String userId = String.valueOf(body.getOrDefault("userId", ""));
        boolean personal = "PERSONAL_NFC".equals(change.get("method"));
        if (personal && list(change.get("users")).stream().noneMatch(user -> userId.equals(map(user).get("id")))) {
            throw new Refusal(400, "user_not_in_request");
        }
        Map<String, Object> captures = map(change.get("captures"));
        captures.put(personal ? userId : "", body.get("tagUid"));
        if (!personal || captures.size() == list(change.get("users")).size()) change.put("status", "verified");
        return obj("request", change);
    }

    // ---- the organisation data ----

    private Map<String, Object> provisioningCode(String code) {
        for (Object entry : list(org.get("provisioningCodes"))) {
            if (map(entry).get("code").equals(code == null ? null : code.trim())) return map(entry);
        }
        throw new Refusal(404, "unknown_provisioning_code");
    }

    private Map<String, Object> location(String locationId) {
        for (Object entry : list(org.get("locations"))) {
            if (map(entry).get("id").equals(locationId)) return map(entry);
        }
        throw new Refusal(404, "unknown_location");
    }

    private List<Object> atLocation(String kind, String locationId) {
        List<Object> result = new ArrayList<>();
        for (Object entry : list(org.getOrDefault(kind, List.of()))) {
            if (locationId.equals(map(entry).get("locationId"))) result.add(entry);
        }
        return result;
    }

    private static String query(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        if (!(value instanceof List)) throw new IllegalArgumentException("JSON array expected");
        return (List<Object>) value;
    }

    /** A deep copy, so a reader never sees the state change under it. */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        return value == null ? null : (T) Json.parse(Json.write(value));
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** JSON to and from Map/List/String/Long/Double/Boolean/null; null members are left out, as the app expects. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("Trailing text in JSON");
            return value;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map<?, ?> map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (entry.getValue() == null) continue;
                    out.append(separator);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof List<?> list) {
                out.append('[');
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) out.append(',');
                    write(list.get(i), out);
                }
                out.append(']');
            } else if (value instanceof String string) {
                out.append('"');
                for (char c : string.toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next('}')) return map;
                do {
                    space();
                    String key = string();
                    if (!next(':')) throw new IllegalArgumentException("':' expected at " + at);
                    map.put(key, value());
                } while (next(','));
                if (!next('}')) throw new IllegalArgumentException("'}' expected at " + at);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (next(']')) return list;
                do list.add(value()); while (next(','));
                if (!next(']')) throw new IllegalArgumentException("']' expected at " + at);
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("JSON value expected at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            if (text.charAt(at) != '"') throw new IllegalArgumentException("String expected at " + at);
            StringBuilder out = new StringBuilder();
            for (at++; text.charAt(at) != '"'; at++) {
                char c = text.charAt(at);
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                c = text.charAt(++at);
                switch (c) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16));
                        at += 4;
                    }
                    default -> out.append(c);
                }
            }
            at++;
            return out.toString();
        }

        private boolean next(char c) {
            space();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
