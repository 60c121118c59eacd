// Stand-in for the outside services of the app, for runs and tests on this machine: the Milo server (sign-in,
// tokens, employees, push registration, revoke announcements), the TOTP and audits APIs, the Kamino gateway, the
// server side of Firebase (Realtime Database, Storage, Remote Config) and an SNTP time server. A plain stand-in, not
// the real services: it issues random codes and tokens, keeps its state in memory and checks what it is sent.
//
// Start: java -cp <app class path> -Dstub.port=8089 stubserver.StubServer (prints its URL). Tests: new StubServer(0)
// .start() (0 = a free port), getPort(), stop(). HTTP on 127.0.0.1:PORT (also on 127.0.0.2:PORT where the system
// allows it, for the development base URL), SNTP on UDP 127.0.0.1:PORT. Data: stubs/server/data (property stub.data):
// employees.json, database.json, remoteconfig.json, storage/.
//
// Milo (base http://127.0.0.1:PORT): POST /oauth2/device/code, POST /oauth2/token, GET|POST /oauth2/authorize (sign-in
// page), POST /oauth2/token2, POST /oauth2/app_token, POST /oauth2/revoke_local, GET /api/employees/me,
// POST|DELETE /api/push/registration, POST /api/totp/secret, POST /api/audit_key, POST /api/audits.
// Gateway (base http://127.0.0.1:PORT/gateway/): GET berichten/authorized/employees/{id}/matrix_id; any other POST or
// PUT under /gateway/ is taken as a widget request (feedback) and recorded.
// Firebase: GET|PUT /firebase/database/<path>.json, GET /firebase/storage/<path>, GET /firebase/remoteconfig.
//
// Control requests (standing in for what a person does elsewhere):
//   POST /stub/approve?user_code=X[&employee_id=N]  the employee enters the user code in the portal (default employee:
//                                                   the first in employees.json)
//   POST /stub/revoke[?device_token=|device_code=|employee_id=]  the portal revokes devices (all, without a parameter)
//   POST /stub/remoteconfig  body: JSON object key -> string value (null removes a key); DELETE /stub/remoteconfig clears
//   POST /stub/employee      body: an employee as in employees.json; added or replaced by external_id
//   GET  /stub/state         what the stub holds, as JSON
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();

    /** A device as the Milo server knows it: from its device code to its device token. */
    public static final class Device {
        public final String deviceCode, userCode, clientId, description;
        public final long expiresAt;
        public volatile Long employeeId;
        public volatile boolean approved, revoked;
        public volatile String deviceToken, fcmToken, totpSecret;
        public volatile int totpRequests;

        Device(String deviceCode, String userCode, String clientId, String description, long expiresAt) {
            this.deviceCode = deviceCode;
            this.userCode = userCode;
            this.clientId = clientId;
            this.description = description;
            this.expiresAt = expiresAt;
        }
    }

    record AppToken(String token, Device device, long expiresAt) {}

    record AuthCode(Device device, String clientId, String redirectUri, String challenge, long employeeId, long expiresAt) {}

    /** A widget request taken on the gateway (the feedback the widget posts), with the cookie it carried. */
    public record Feedback(String method, String path, String query, String body, Long employeeId, String cookie) {}

    private final int requestedPort;
    final Path dataDir;
    final Map<String, String> clients = new LinkedHashMap<>(Map.of("toegangscode_android", "toegangscode_android_secret"));
    final List<Device> devices = new ArrayList<>();
    final Map<String, AppToken> appTokens = new LinkedHashMap<>();
    final Map<String, AuthCode> authCodes = new LinkedHashMap<>();
    final Map<Long, JsonObject> employees = new LinkedHashMap<>();
    final List<Map<String, String>> revokeAnnouncements = new ArrayList<>();
    final Map<String, KeyPair> auditKeys = new LinkedHashMap<>();
    final List<JsonObject> audits = new ArrayList<>();
    final List<Feedback> feedback = new ArrayList<>();
    final Map<String, String> remoteConfig = new LinkedHashMap<>();
    final List<String> requests = new ArrayList<>();
    JsonObject database;
    int pollInterval = Integer.getInteger("stub.interval", 5);
    private int sntpRequests;

    private final Milo milo = new Milo(this);
    private final Services services = new Services(this);
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;
    private DatagramSocket udp;

    public StubServer(int port) {
        this(port, defaultDataDir());
    }

    public StubServer(int port, Path dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        database = readJson("database.json", new JsonObject()).getAsJsonObject();
        for (JsonElement e : readJson("employees.json", new JsonArray()).getAsJsonArray()) {
            employees.put(e.getAsJsonObject().get("external_id").getAsLong(), e.getAsJsonObject());
        }
        readJson("remoteconfig.json", new JsonObject()).getAsJsonObject()
                .entrySet().forEach(e -> remoteConfig.put(e.getKey(), e.getValue().getAsString()));
    }

    static Path defaultDataDir() {
        String property = System.getProperty("stub.data");
        if (property != null) return Path.of(property);
        for (String candidate : new String[]{"stubs/server/data", "../stubs/server/data", "../../stubs/server/data"}) {
            if (Files.isDirectory(Path.of(candidate))) return Path.of(candidate);
        }
        return Path.of("stubs/server/data");
    }

    private JsonElement readJson(String name, JsonElement fallback) {
        try {
            return JsonParser.parseString(Files.readString(dataDir.resolve(name)));
        } catch (IOException e) {
            System.err.println("stub: no " + dataDir.resolve(name) + ", starting without it");
            return fallback;
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.getInteger("stub.port", 8089)).start();
        System.out.println("Stub server at " + server.getUrl() + " (SNTP on UDP port " + server.getPort() + ", data "
                + server.dataDir.toAbsolutePath().normalize() + ")");
    }

    // ---- lifecycle

    public synchronized StubServer start() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        for (int attempt = 0; ; attempt++) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
            try {
                udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort()));
                servers.add(http);
                break;
            } catch (IOException e) {
                http.stop(0);
                if (requestedPort != 0 || attempt > 20) throw e;
            }
        }
        try {
            servers.add(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), getPort()), 50));
        } catch (IOException e) {
            System.err.println("stub: 127.0.0.2 not bound (" + e.getMessage() + ")");
        }
        for (HttpServer http : servers) {
            http.createContext("/", this::handle);
            http.setExecutor(executor);
            http.start();
        }
        Thread sntp = new Thread(this::sntpLoop, "stub-sntp");
        sntp.setDaemon(true);
        sntp.start();
        return this;
    }

    public synchronized void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
        if (udp != null) udp.close();
        if (executor != null) executor.shutdownNow();
    }

    public int getPort() {
        return servers.get(0).getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Call c = new Call(exchange);
        try {
            synchronized (this) {
                requests.add(c.method + " " + c.header("Host") + " " + exchange.getRequestURI());
                if (!milo.handle(c) && !services.handle(c) && !control(c)) {
                    c.error(404, "not_found", "No such endpoint: " + c.method + " " + c.path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            c.error(500, "server_error", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private boolean control(Call c) throws IOException {
        switch (c.method + " " + c.path) {
            case "POST /stub/approve" -> {
                String employee = c.param("employee_id");
                Device d = approve(c.param("user_code"), employee == null ? null : Long.valueOf(employee));
                if (d == null) c.error(404, "not_found", "No pending device with that user code");
                else c.json(200, obj("device_code", d.deviceCode, "employee_id", d.employeeId));
            }
            case "POST /stub/revoke" -> {
                String employee = c.param("employee_id");
                c.json(200, obj("revoked", revoke(c.param("device_token"), c.param("device_code"),
                        employee == null ? null : Long.valueOf(employee))));
            }
            case "POST /stub/remoteconfig" -> {
                Map<String, String> values = new LinkedHashMap<>();
                c.json().getAsJsonObject().entrySet().forEach(e ->
                        values.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
                setRemoteConfig(values);
                c.json(200, remoteConfig);
            }
            case "DELETE /stub/remoteconfig" -> {
                clearRemoteConfig();
                c.json(200, remoteConfig);
            }
            case "POST /stub/employee" -> {
                JsonObject employee = c.json().getAsJsonObject();
                putEmployee(employee);
                c.json(200, employee);
            }
            case "GET /stub/state" -> {
                JsonObject state = new JsonObject();
                state.add("devices", GSON.toJsonTree(devices));
                state.add("revoke_announcements", GSON.toJsonTree(revokeAnnouncements));
                state.add("audit_key_ids", GSON.toJsonTree(auditKeys.keySet()));
                state.add("audits", GSON.toJsonTree(audits));
                state.add("feedback", GSON.toJsonTree(feedback));
                state.add("remote_config", GSON.toJsonTree(remoteConfig));
                state.addProperty("sntp_requests", sntpRequests);
                c.json(200, state);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // ---- SNTP: a 48-byte NTP server reply (mode 4, stratum 1) carrying the current time

    private void sntpLoop() {
        byte[] in = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(in, in.length);
                udp.receive(packet);
                long received = System.currentTimeMillis();
                if (packet.getLength() < 48) continue;
                int version = (in[0] >> 3) & 7;
                byte[] out = new byte[48];
                out[0] = (byte) ((version == 0 ? 4 : version) << 3 | 4);
                out[1] = 1;
                out[2] = in[2];
                out[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(), 0, out, 12, 4);
                ntpTime(out, 16, received);
                System.arraycopy(in, 40, out, 24, 8);
                ntpTime(out, 32, received);
                ntpTime(out, 40, System.currentTimeMillis());
                udp.send(new DatagramPacket(out, 48, packet.getSocketAddress()));
                synchronized (this) {
                    sntpRequests++;
                }
            } catch (IOException e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private static void ntpTime(byte[] b, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (seconds >> (24 - 8 * i));
            b[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    // ---- state changes, also used by the control requests

    /** The employee enters the user code in the portal; null when no pending device has that code. */
    public synchronized Device approve(String userCode, Long employeeId) {
        String wanted = userCode == null ? "" : userCode.replace("-", "").toUpperCase();
        for (Device d : devices) {
            if (!d.approved && d.userCode != null && d.userCode.replace("-", "").equals(wanted)
                    && d.expiresAt > System.currentTimeMillis()) {
                d.employeeId = employeeId != null ? employeeId : employees.keySet().stream().findFirst().orElse(null);
                d.approved = true;
                return d;
            }
        }
        return null;
    }

    /** Revokes the devices that match every given value (all devices when all are null); returns how many. */
    public synchronized int revoke(String deviceToken, String deviceCode, Long employeeId) {
        int count = 0;
        for (Device d : devices) {
            if ((deviceToken == null || deviceToken.equals(d.deviceToken)) && (deviceCode == null || deviceCode.equals(d.deviceCode))
                    && (employeeId == null || employeeId.equals(d.employeeId)) && !d.revoked) {
                d.revoked = true;
                d.fcmToken = null;
                count++;
            }
        }
        return count;
    }

    /** Merges values into the remote config; a null value removes its key. */
    public synchronized void setRemoteConfig(Map<String, String> values) {
        values.forEach((k, v) -> {
            if (v == null) remoteConfig.remove(k);
            else remoteConfig.put(k, v);
        });
    }

    public synchronized void clearRemoteConfig() {
        remoteConfig.clear();
    }

    public synchronized void putEmployee(JsonObject employee) {
        employees.put(employee.get("external_id").getAsLong(), employee.deepCopy());
    }

    /** Sets a Realtime Database value at a slash-separated path ("" is the root). */
    public synchronized void setDatabaseValue(String path, JsonElement value) {
        services.putDatabase(path, value);
    }

    public synchronized void setPollInterval(int seconds) {
        pollInterval = seconds;
    }

    public synchronized void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    // ---- getters for tests

    public synchronized List<Device> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized Device getDeviceByToken(String deviceToken) {
        return devices.stream().filter(d -> deviceToken != null && deviceToken.equals(d.deviceToken)).findFirst().orElse(null);
    }

    public synchronized List<String> getAppTokens() {
        return new ArrayList<>(appTokens.keySet());
    }

    public synchronized JsonObject getEmployee(long externalId) {
        JsonObject employee = employees.get(externalId);
        return employee == null ? null : employee.deepCopy();
    }

    /** Each announcement: client_id, code, reason (as sent, null when left out) and accepted ("true"/"false"). */
    public synchronized List<Map<String, String>> getRevokeAnnouncements() {
        return new ArrayList<>(revokeAnnouncements);
    }

    public synchronized List<String> getAuditKeyIds() {
        return new ArrayList<>(auditKeys.keySet());
    }

    /** Loses the audit keys (POST /api/audits then answers 400 for their ids) and returns them for {@link #restoreAuditKeys}. */
    public synchronized Map<String, KeyPair> forgetAuditKeys() {
        Map<String, KeyPair> forgotten = new LinkedHashMap<>(auditKeys);
        auditKeys.clear();
        return forgotten;
    }

    public synchronized void restoreAuditKeys(Map<String, KeyPair> keys) {
        auditKeys.putAll(keys);
    }

    /** The audits received, decrypted (JSON as the app wrote it, plus audit_key_id). */
    public synchronized List<JsonObject> getAudits() {
        return new ArrayList<>(audits);
    }

    public synchronized List<Feedback> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized Map<String, String> getRemoteConfig() {
        return new LinkedHashMap<>(remoteConfig);
    }

    /** Every HTTP request taken, as "METHOD host uri". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized int getSntpRequests() {
        return sntpRequests;
    }

    // ---- helpers

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A map that leaves out null values (Gson skips them), built from key, value pairs. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
