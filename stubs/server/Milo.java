// Part of the stand-in server for the app's outside services (see StubServer): the Milo server's sign-in (device code
// and authorization code with PKCE), app tokens, employee, push registration, revoke announcements and TOTP secret.
package stubserver;

import com.google.gson.JsonObject;
import stubserver.StubServer.AppToken;
import stubserver.StubServer.AuthCode;
import stubserver.StubServer.Device;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.randomToken;

final class Milo {
    static final String REVOKE_PATH = "/oauth2/revoke_local";
    static final int DEVICE_CODE_SECONDS = 600, APP_TOKEN_SECONDS = 3600, AUTH_CODE_SECONDS = 300;
    private static final String USER_CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";

    private final StubServer s;

    Milo(StubServer s) {
        this.s = s;
    }

    boolean handle(Call c) throws IOException {
        switch (c.method + " " + c.path) {
            case "POST /oauth2/device/code" -> deviceCode(c);
            case "POST /oauth2/token" -> deviceToken(c);
            case "GET /oauth2/authorize", "POST /oauth2/authorize" -> authorize(c);
            case "POST /oauth2/token2" -> tokenFromCode(c);
            case "POST /oauth2/app_token" -> appToken(c);
            case "POST " + REVOKE_PATH -> revokeAnnouncement(c);
            case "GET /api/employees/me" -> {
                Device d = device(c);
                if (d == null) return true;
                JsonObject employee = s.employees.get(d.employeeId);
                if (employee == null) c.error(404, "not_found", "No employee " + d.employeeId);
                else c.json(200, employee);
            }
            case "POST /api/push/registration" -> {
                Device d = device(c);
                if (d == null) return true;
                String token = c.param("fcm_token");
                if (token == null || token.isEmpty()) {
                    c.error(400, "invalid_request", "fcm_token is missing");
                    return true;
                }
                d.fcmToken = token;
                c.json(200, Map.of());
            }
            case "DELETE /api/push/registration" -> {
                Device d = device(c);
                if (d == null) return true;
                d.fcmToken = null;
                c.json(200, Map.of());
            }
            case "POST /api/totp/secret" -> totpSecret(c);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The device behind the request's app token; answers the 401 itself and returns null when there is none. */
    Device device(Call c) throws IOException {
        String token = c.bearer();
        AppToken appToken = token == null ? null : s.appTokens.get(token);
        if (token == null) c.unauthorized("no_valid_auth_header", null, "No Authorization header");
        else if (appToken == null) c.unauthorized("no_valid_app_token", null, "Unknown app token");
        else if (appToken.device().revoked) c.unauthorized("revoked_device", "revoke", "This device was revoked");
        else if (appToken.expiresAt() < System.currentTimeMillis()) c.unauthorized("expired_app_token", null, "App token expired");
        else return appToken.device();
        return null;
    }

    private boolean clientOk(String clientId, String clientSecret) {
        return clientId != null && clientSecret != null && clientSecret.equals(s.clients.get(clientId));
    }

    private void deviceCode(Call c) throws IOException {
        String clientId = c.param("client_id");
        if (!s.clients.containsKey(clientId)) {
            c.error(400, "unauthorized_client", "Unknown client_id");
            return;
        }
        StringBuilder userCode = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) userCode.append('-');
            userCode.append(USER_CODE_LETTERS.charAt(StubServer.RANDOM.nextInt(USER_CODE_LETTERS.length())));
        }
        Device d = new Device(randomToken(), userCode.toString(), clientId, c.param("device_description"),
                System.currentTimeMillis() + DEVICE_CODE_SECONDS * 1000L);
        s.devices.add(d);
        c.json(200, obj("device_code", d.deviceCode, "user_code", d.userCode, "interval", s.pollInterval,
                "expires_in", DEVICE_CODE_SECONDS));
    }

    private void deviceToken(Call c) throws IOException {
        if (!clientOk(c.param("client_id"), c.param("client_secret"))) {
            c.error(400, "unauthorized_client", "Unknown client or wrong secret");
            return;
        }
        String code = c.param("code");
        Device d = s.devices.stream().filter(x -> x.deviceCode.equals(code)).findFirst().orElse(null);
        if (d == null || d.deviceToken != null || d.revoked) c.error(400, "invalid_grant", "Unknown or used device code");
        else if (!d.approved && d.expiresAt < System.currentTimeMillis()) c.error(400, "expired_token", "The device code expired");
        else if (!d.approved) c.error(400, "authorization_pending", "The user code has not been entered yet");
        else {
            d.deviceToken = randomToken();
            c.json(200, obj("token_type", "Bearer", "access_token", d.deviceToken, "employee_id", d.employeeId));
        }
    }

    /** The web sign-in page: a form for the user name, then a redirect with a code bound to the S256 challenge. */
    private void authorize(Call c) throws IOException {
        String redirectUri = c.param("redirect_uri"), clientId = c.param("client_id"), username = c.param("username");
        if (redirectUri == null || redirectUri.isEmpty()) {
            c.error(400, "invalid_request", "redirect_uri is missing");
            return;
        }
        if (!s.clients.containsKey(clientId)) {
            redirectError(c, redirectUri, "unauthorized_client", "Unknown client_id");
            return;
        }
        if (!"code".equals(c.param("response_type")) || !"S256".equals(c.param("code_challenge_method"))
                || c.param("code_challenge") == null || c.param("code_challenge").isEmpty()) {
            redirectError(c, redirectUri, "invalid_request", "response_type code with an S256 code_challenge is required");
            return;
        }
        if (username == null) {
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>Milo sign-in (stub)</h1><form method=\"post\">");
            for (String name : new String[]{"response_type", "device_code", "client_id", "redirect_uri",
                    "code_challenge_method", "code_challenge", "customer", "state"}) {
                if (c.param(name) != null) {
                    page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                            .append(Call.esc(c.param(name))).append("\">");
                }
            }
            page.append("<label>User name <input name=\"username\" id=\"username\"></label><button type=\"submit\">Sign in</button></form></body></html>");
            c.send(200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject employee = s.employees.values().stream().filter(e -> username.equalsIgnoreCase(
                e.has("username") ? e.get("username").getAsString() : "") || username.equals(e.get("external_id").getAsString()))
                .findFirst().orElse(null);
        if (employee == null) {
            redirectError(c, redirectUri, "access_denied", "Unknown user name");
            return;
        }
        String deviceCode = c.param("device_code");
        Device device = s.devices.stream().filter(d -> d.deviceCode.equals(deviceCode) && d.deviceToken == null && !d.revoked)
                .findFirst().orElse(null);
        if (device == null) {
            device = new Device(randomToken(), null, clientId, "web login", System.currentTimeMillis() + DEVICE_CODE_SECONDS * 1000L);
            s.devices.add(device);
        }
        String code = randomToken();
        s.authCodes.put(code, new AuthCode(device, clientId, redirectUri, c.param("code_challenge"),
                employee.get("external_id").getAsLong(), System.currentTimeMillis() + AUTH_CODE_SECONDS * 1000L));
        String state = c.param("state");
        c.redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + enc(code) + (state == null ? "" : "&state=" + enc(state)));
    }

    private void redirectError(Call c, String redirectUri, String error, String description) throws IOException {
        c.redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "error=" + enc(error) + "&error_description=" + enc(description));
    }

    /** Authorization code with PKCE: the client in a Basic Authorization header, the verifier checked against S256. */
    private void tokenFromCode(Call c) throws IOException {
        String clientId = null, clientSecret = null, header = c.header("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                clientId = pair.substring(0, colon);
                clientSecret = pair.substring(colon + 1);
            }
        }
        if (!clientOk(clientId, clientSecret)) {
            c.error(401, "unauthorized_client", "Unknown client or wrong secret");
            return;
        }
        if (!"authorization_code".equals(c.param("grant_type"))) {
            c.error(400, "unsupported_grant_type", "grant_type must be authorization_code");
            return;
        }
        String code = c.param("code"), verifier = c.param("code_verifier");
        AuthCode authCode = code == null ? null : s.authCodes.remove(code);
        if (authCode == null || authCode.expiresAt() < System.currentTimeMillis() || !authCode.clientId().equals(clientId)
                || !authCode.redirectUri().equals(c.param("redirect_uri"))) {
            c.error(400, "invalid_grant", "Unknown, used or expired code, or another redirect_uri");
        } else if (verifier == null || !authCode.challenge().equals(s256(verifier))) {
            c.error(400, "invalid_grant", "code_verifier does not match the code_challenge");
        } else {
            Device d = authCode.device();
            d.employeeId = authCode.employeeId();
            d.approved = true;
            d.deviceToken = randomToken();
            c.json(200, obj("token_type", "Bearer", "access_token", d.deviceToken));
        }
    }

    private void appToken(Call c) throws IOException {
        String deviceToken = c.bearer();
        Device d = deviceToken == null ? null : s.getDeviceByToken(deviceToken);
        if (deviceToken == null) c.unauthorized("no_valid_auth_header", null, "No Authorization header");
        else if (!s.clients.containsKey(c.param("client_id"))) c.unauthorized("no_valid_app", "revoke", "Unknown client_id");
        else if (d == null) c.unauthorized("no_valid_device_token", "revoke", "Unknown device token");
        else if (d.revoked) c.unauthorized("revoked_device", "revoke", "This device was revoked");
        else {
            AppToken token = new AppToken(randomToken(), d, System.currentTimeMillis() + APP_TOKEN_SECONDS * 1000L);
            s.appTokens.put(token.token(), token);
            c.json(200, obj("expires_in", APP_TOKEN_SECONDS, "token_type", "Bearer", "access_token", token.token(),
                    "employee_id", d.employeeId));
        }
    }

    /** The app announces a local sign-out: recorded, and the device with that code is revoked. */
    private void revokeAnnouncement(Call c) throws IOException {
        String clientId = c.param("client_id"), code = c.param("code");
        boolean accepted = clientOk(clientId, c.param("client_secret"));
        Map<String, String> announcement = new LinkedHashMap<>();
        announcement.put("client_id", clientId);
        announcement.put("code", code);
        announcement.put("reason", c.param("reason"));
        announcement.put("accepted", String.valueOf(accepted));
        s.revokeAnnouncements.add(announcement);
        if (!accepted) {
            c.error(400, "unauthorized_client", "Unknown client or wrong secret");
            return;
        }
        if (code != null) s.revoke(null, code, null);
        c.json(200, Map.of());
    }

    /** A random base32 secret, once per device; a second retrieval answers code_already_retrieved. */
    private void totpSecret(Call c) throws IOException {
        Device d = device(c);
        if (d == null) return;
        d.totpRequests++;
        if (d.totpSecret != null) {
            c.error(409, "code_already_retrieved", "The secret of this device was already retrieved");
            return;
        }
        byte[] bytes = new byte[20];
        StubServer.RANDOM.nextBytes(bytes);
        d.totpSecret = base32(bytes);
        c.json(200, obj("secret_set", true, "shared_secret", d.totpSecret));
    }

    static String base32(byte[] bytes) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
