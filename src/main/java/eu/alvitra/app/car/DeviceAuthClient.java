/*
 * Talks to the auth server over HTTP for the device sign-in and for token refresh, and keeps no
 * tokens itself. start() posts an empty JSON body to /auth/device and parses the answer into a
 * DeviceCode. poll() and refresh() each build a JSON grant body and share token(), which posts to
 * /auth/token and turns the reply into a TokenResult. Every request goes through post(), which
 * opens the connection and writes the body, and through json(), which reads and parses a response
 * stream. The caller of post() must disconnect the connection it returns.
 */
package eu.alvitra.app.car;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP side of the OAuth device authorization grant (RFC 8628) and of the token refresh:
 * {@code POST /auth/device} and {@code POST /auth/token}. Keeps no state; CarAuth stores tokens.
 */
public final class DeviceAuthClient {

    /**
     * OAuth grant type sent by poll(), so the token endpoint treats the body as a device-code poll
     * rather than a refresh.
     */
    static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    /** A started device authorization: what the driver sees, and what the car polls with. */
    public static final class DeviceCode {
        public final String deviceCode, userCode, verificationUri, verificationUriComplete;
        public final int intervalS;
        public final long expiresAtMs;

        DeviceCode(JSONObject o) {
            deviceCode = o.optString("device_code");
            userCode = o.optString("user_code");
            verificationUri = o.optString("verification_uri");
            // The complete URI (code included) goes into the QR; without it the plain one will do.
            verificationUriComplete = o.optString("verification_uri_complete", verificationUri);
            // A missing interval becomes 5 s, and a zero or negative one becomes 1 s, so polling
            // never spins: "interval": 0 gives 1.
            intervalS = Math.max(1, o.optInt("interval", 5));
            // Turned into an absolute deadline when parsed. With no expires_in the code is taken
            // to last 600 s, so a DeviceCode built at t ms expires at t + 600000.
            expiresAtMs = System.currentTimeMillis() + o.optLong("expires_in", 600) * 1000L;
        }
    }

    /** Token endpoint answer: tokens, or the OAuth error code (then the token fields are null). */
    static final class TokenResult {
        final String accessToken, refreshToken, error;
        final long expiresInS;

        /**
         * Private, so results are only made inside token(): either tokens with a null error, or an
         * error with null tokens and an expiry of 0.
         */
        private TokenResult(String accessToken, String refreshToken, long expiresInS, String error) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresInS = expiresInS;
            this.error = error;
        }
    }

    private final String base;

    DeviceAuthClient(String baseUrl) {
        this.base = baseUrl;
    }

    /**
     * Starts a device authorization. Any non-2xx status, or a body that is not JSON, surfaces as
     * IOException. An empty body yields a DeviceCode of empty strings with the default interval
     * and expiry.
     */
    public DeviceCode start() throws IOException {
        HttpURLConnection c = post("/auth/device", new JSONObject());
        try {
            int code = c.getResponseCode();
            // Integer division: statuses 200 to 299 give 2, so only success statuses pass.
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            return new DeviceCode(json(c.getInputStream()));
        } finally {
            // Runs on both the success and the failure path, releasing the connection that post()
            // left open.
            c.disconnect();
        }
    }

    /** One poll of the token endpoint for a device code. */
    TokenResult poll(String deviceCode) throws IOException {
        // Body is {"grant_type": DEVICE_CODE_GRANT, "device_code": deviceCode}; put returns the
        // same object, so the calls chain.
        return token(put(put(new JSONObject(), "grant_type", DEVICE_CODE_GRANT),
                "device_code", deviceCode));
    }

    /** Exchanges a refresh token; an {@code error} result means the grant was refused. */
    TokenResult refresh(String refreshToken) throws IOException {
        return token(put(put(new JSONObject(), "grant_type", "refresh_token"),
                "refresh_token", refreshToken));
    }

    private TokenResult token(JSONObject body) throws IOException {
        HttpURLConnection c = post("/auth/token", body);
        try {
            int code = c.getResponseCode();
            // 400/401 carry an OAuth error (pending, denied, invalid_grant…); anything else that
            // is not 2xx is a server or network fault, reported as IOException.
            if (code == 400 || code == 401) {
                // The error body may be absent or empty. json() then gives an empty object, and
                // the fallback names the status instead, e.g. "http_401".
                String err = json(c.getErrorStream()).optString("error", "");
                return new TokenResult(null, null, 0, err.isEmpty() ? "http_" + code : err);
            }
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            JSONObject o = json(c.getInputStream());
            String access = o.optString("access_token", "");
            // A 2xx answer without an access token is an IOException rather than a TokenResult, so
            // a non-null error field is the only way callers see a refusal.
            if (access.isEmpty()) throw new IOException("no access_token");
            // A refresh_token that is absent or JSON null becomes null, so callers can tell "no
            // new refresh token" from a string. The expiry defaults to 3600 s.
            return new TokenResult(access, o.isNull("refresh_token") ? null : o.optString("refresh_token"),
                    o.optLong("expires_in", 3600), null);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Sends the body as UTF-8 JSON and returns the connection unread. The caller reads the status
     * and must disconnect. Timeouts are 15 s to connect and 30 s per read.
     */
    private HttpURLConnection post(String path, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Closing the stream completes the request body before the caller asks for the response
        // code.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /**
     * Reads the whole stream into memory and parses it. A null stream (getErrorStream may give
     * one) or blank text gives an empty object. Malformed JSON becomes IOException. The stream is
     * closed in every case.
     */
    private static JSONObject json(InputStream in) throws IOException {
        if (in == null) return new JSONObject();
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
            String text = buf.toString("UTF-8").trim();
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("bad JSON from auth server", e);
        }
    }

    private static JSONObject put(JSONObject o, String key, String value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e); // only for a null key, which never happens
        }
    }
}
