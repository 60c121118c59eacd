// Part of the stand-in server for the app's outside services (see StubServer): the audits API (RSA audit keys, JWE
// audits decrypted and kept), the Kamino gateway (matrix id, widget/feedback requests) and the server side of Firebase
// (Realtime Database over REST, Storage files, Remote Config values).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;
import stubserver.StubServer.Device;
import stubserver.StubServer.Feedback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.obj;

final class Services {
    private static final Pattern MATRIX_ID = Pattern.compile("/gateway/berichten/authorized/employees/(-?\\d+)/matrix_id");

    private final StubServer s;

    Services(StubServer s) {
        this.s = s;
    }

    boolean handle(Call c) throws Exception {
        String route = c.method + " " + c.path;
        // For the database routes, query parameters such as shallow, orderBy or limitToFirst are
        // ignored, unlike the Realtime Database REST API, which shapes its answer by them; PATCH,
        // POST and DELETE, which that API also takes, reach no branch here and end as 404.
        if (route.equals("POST /api/audit_key")) auditKey(c);
        else if (route.equals("POST /api/audits")) audits(c);
        else if (c.path.startsWith("/gateway/")) gateway(c);
        else if (route.startsWith("GET /firebase/database/") && c.path.endsWith(".json")) c.json(200, getDatabase(dbPath(c)));
        else if (route.startsWith("PUT /firebase/database/") && c.path.endsWith(".json")) {
            JsonElement value = c.json();
            putDatabase(dbPath(c), value);
            c.json(200, value);
        } else if (route.startsWith("GET /firebase/storage/")) storage(c);
        else if (route.equals("GET /firebase/remoteconfig")) c.json(200, s.remoteConfig);
        else return false;
        return true;
    }

    // ---- audits

    /** A new RSA-2048 key pair per request; the public key goes out as PEM (X.509), the private one decrypts audits. */
    private void auditKey(Call c) throws IOException, GeneralSecurityException {
        JsonElement body = c.json();
        if (!body.isJsonObject() || !String.valueOf(body.getAsJsonObject().get("supported_encryption_methods")).contains("JWE-RSA-2048-PKCS1")) {
            c.error(400, "unsupported_encryption", "supported_encryption_methods must list JWE-RSA-2048-PKCS1");
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String id = UUID.randomUUID().toString();
        s.auditKeys.put(id, pair);
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
        c.json(200, obj("audit_key_id", id, "audit_key", pem));
    }

    /** A list of {audit_key_id, audit (compact JWE)}: all are decrypted with their key and kept, or none is. */
    private void audits(Call c) throws IOException {
        List<JsonObject> received = new ArrayList<>();
        try {
            for (JsonElement element : c.json().getAsJsonArray()) {
                JsonObject post = element.getAsJsonObject();
                String keyId = post.get("audit_key_id").getAsString();
                KeyPair pair = s.auditKeys.get(keyId);
                if (pair == null) throw new IllegalArgumentException("unknown audit_key_id " + keyId);
                JWEObject jwe = JWEObject.parse(post.get("audit").getAsString());
                jwe.decrypt(new RSADecrypter(pair.getPrivate()));
                JsonObject audit = JsonParser.parseString(jwe.getPayload().toString()).getAsJsonObject();
                audit.addProperty("audit_key_id", keyId);
                received.add(audit);
            }
        } catch (Exception e) {
            c.error(400, "invalid_audits", String.valueOf(e));
            return;
        }
        s.audits.addAll(received);
        c.json(200, Map.of());
    }

    // ---- gateway

    private void gateway(Call c) throws IOException {
        Device d = new Milo(s).device(c);
        if (d == null) return;
        Matcher matrix = MATRIX_ID.matcher(c.path);
        if (c.method.equals("GET") && matrix.matches()) {
            JsonObject employee = s.employees.get(Long.valueOf(matrix.group(1)));
            if (employee != null && employee.has("matrix_id") && !employee.get("matrix_id").isJsonNull()) {
                c.json(200, obj("matrixId", employee.get("matrix_id").getAsString()));
            } else {
                c.json(403, obj("error", "forbidden", "message", "No access to the matrix id of this employee",
                        "params", obj("error", "unknown_employee", "message", "Employee " + matrix.group(1) + " is not known")));
            }
        } else if (c.method.equals("POST") || c.method.equals("PUT")) {
            s.feedback.add(new Feedback(c.method, c.path, c.exchange.getRequestURI().getRawQuery(), c.text(), d.employeeId, c.header("Cookie")));
            c.json(201, obj("id", UUID.randomUUID().toString(), "status", "received"));
        } else {
            c.error(404, "not_found", "No such gateway endpoint: " + c.method + " " + c.path);
        }
    }

    // ---- Firebase

    private static String dbPath(Call c) {
        return c.path.substring("/firebase/database/".length(), c.path.length() - ".json".length());
    }

    /** The value at a slash-separated database path, JSON null when absent. */
    JsonElement getDatabase(String path) {
        JsonElement node = s.database;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (node != null && node.isJsonArray() && part.matches("\\d+") && Integer.parseInt(part) < node.getAsJsonArray().size()) {
                node = node.getAsJsonArray().get(Integer.parseInt(part));
            } else node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(part) : null;
        }
        return node == null ? JsonNull.INSTANCE : node;
    }

    void putDatabase(String path, JsonElement value) {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (parts.length == 1 && parts[0].isEmpty()) {
            // A root PUT of a primitive or of null leaves an empty object here, so a later GET of
            // the root gives {}; the Realtime Database would store the primitive, or delete
            // everything and answer null.
            s.database = value.isJsonObject() ? value.getAsJsonObject().deepCopy() : new JsonObject();
            return;
        }
        JsonObject node = s.database;
        for (int i = 0; i < parts.length - 1; i++) {
            JsonElement next = node.get(parts[i]);
            if (next == null || !next.isJsonObject()) node.add(parts[i], next = new JsonObject());
            node = next.getAsJsonObject();
        }
        // An empty object is stored and read back as {}, whereas the Realtime Database keeps no
        // empty nodes and answers null at that path.
        if (value == null || value.isJsonNull()) node.remove(parts[parts.length - 1]);
        else node.add(parts[parts.length - 1], value.deepCopy());
    }

    private void storage(Call c) throws IOException {
        Path root = s.dataDir.resolve("storage").toAbsolutePath().normalize();
        Path file = root.resolve(c.path.substring("/firebase/storage/".length())).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            c.error(404, "not_found", "No object " + c.path.substring("/firebase/storage/".length()));
            return;
        }
        String type = Files.probeContentType(file);
        c.send(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }
}
