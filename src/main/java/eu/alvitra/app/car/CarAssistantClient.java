/*
 * Talks to the assistant backend at the base URL from R.string.alvitra_api_base, using bearer
 * tokens from CarAuth. A turn is transcribe followed by chat. Both go through turnRequest, which
 * publishes the connection in active, and both end in endTurnRequest. abortActiveTurn may run
 * meanwhile on another thread, setting aborted and disconnecting active, so the blocked call fails
 * and reports TurnAbortedException. chat reads a server-sent event stream, passing statuses and
 * sentence-split text to callbacks until a result event. That event is parsed into CarChatResult,
 * and its conversation id is kept in CarConversation for the next turn.
 */
package eu.alvitra.app.car;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import eu.alvitra.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * HTTP client for the Alvitra assistant backend: transcribe, streamed chat, the saved
 * conversation and place photos. Calls block; run them off the main thread.
 */
public final class CarAssistantClient {

    private static final String TAG = "AlvitraCar";
    /**
     * Connections get 15 seconds to connect and 60 seconds per read. A chat stream silent for
     * longer fails with an IOException, shown as unreachable unless the turn was aborted.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final String UNREACHABLE = "Couldn't reach Alvitra";

    private final Context ctx;
    private final String base;
    private final CarAuth auth;
    private final CarPrefs prefs;

    /** The turn request in flight (transcribe or chat), so a cancel can cut it. */
    private volatile HttpURLConnection active;
    /** Set by a cancel; cleared when the next turn starts (transcribe). */
    private volatile boolean aborted;

    public CarAssistantClient(Context ctx) {
        // Only the application context is kept, and it serves the permission checks and the
        // location service.
        this.ctx = ctx.getApplicationContext();
        this.base = ctx.getString(R.string.alvitra_api_base);
        this.auth = new CarAuth(ctx);
        this.prefs = new CarPrefs(ctx);
    }

    public String accessTokenOrNull() {
        return auth.accessTokenOrNull();
    }

    public boolean hasCredentials() {
        return auth.hasCredentials();
    }

    public CarAuth auth() {
        return auth;
    }

    /** Speech to text for one turn's PCM16 mono 16 kHz audio; "" when nothing was heard. */
    public String transcribe(byte[] pcm, String jwt)
            throws TurnAbortedException, NotAuthenticatedException, BackendException {
        // A turn begins here, so a cancel of an earlier turn must not poison this one. A cancel
        // after this point (even before chat has connected) still aborts, as chat keeps the flag.
        aborted = false;
        try {
            HttpURLConnection c = turnRequest("/v1/transcribe", jwt, "application/octet-stream", pcm);
            // A reply without "text" gives "", which callers treat as nothing heard.
            String heard = new JSONObject(readText(c.getInputStream())).optString("text", "");
            if (aborted) throw new TurnAbortedException(); // canceled while the answer came in
            return heard;
        } catch (IOException | JSONException e) {
            throw failure(e);
        } finally {
            endTurnRequest();
        }
    }

    /**
     * One chat turn over the event stream: statuses go to {@code onStatus}, the reply to
     * {@code onSentence} sentence by sentence as it streams, and the final result is returned.
     * Callbacks run on the calling thread.
     */
    public CarChatResult chat(String text, String jwt, Consumer<String> onStatus,
            Consumer<String> onSentence)
            throws TurnAbortedException, NotAuthenticatedException, BackendException {
        try {
            // Model and language are read on every turn, so a preference change applies to the
            // next chat.
            String model = prefs.modelSlug(), lang = prefs.ttsLang();
            JSONObject body = new JSONObject()
                    .put("conversation_id", orNull(CarConversation.INSTANCE.conversationId()))
                    .put("message", text)
                    .put("model", model)
                    .put("system", CarSystemPrompt.build(model, lang))
                    .put("lang", lang);
            JSONObject location = lastLocation();
            if (location != null) body.put("location", location);
            HttpURLConnection c = turnRequest("/v1/chat", jwt, "application/json",
                    body.toString().getBytes(StandardCharsets.UTF_8));
            // The buffer splits streamed text into sentences and holds back an unfinished tail.
            CarSentenceBuffer sentences = new CarSentenceBuffer();
            CarChatResult result = null;
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                // Name and data lines gather until a blank line closes the event, which is then
                // handled as one unit.
                String event = null;
                StringBuilder data = new StringBuilder();
                String line;
                // A null line (end of stream) also ends the pending event.
                do {
                    line = in.readLine();
                    // Checked after every line, so a cancel stops the turn even when readLine
                    // still returned buffered data.
                    if (aborted) throw new TurnAbortedException();
                    if (line == null || line.isEmpty()) {
                        if (event != null) {
                            result = onEvent(event, data.toString(), sentences, onStatus, onSentence);
                        }
                        event = null;
                        data.setLength(0);
                    } else if (line.startsWith("event:")) {
                        // For example, "event: status" gives "status".
                        event = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        // Several data lines join with newlines, e.g. "data: a" and "data: b" give
                        // "a\nb".
                        if (data.length() > 0) data.append('\n');
                        data.append(line.substring(5).trim());
                    } // ":" comments and unknown fields are ignored, as SSE says
                } while (line != null && result == null);
            }
            // The last sentence may lack a terminator: speak it anyway.
            String rest = sentences.flush();
            if (rest != null) onSentence.accept(rest);
            // The stream ended without a result event, so no usable answer arrived.
            if (result == null) throw new BackendException("Alvitra's reply was cut off");
            // Storing the id makes the next chat continue this conversation.
            CarConversation.INSTANCE.set(result.conversationId);
            return result;
        } catch (IOException | JSONException e) {
            throw failure(e);
        } finally {
            endTurnRequest();
        }
    }

    /** Handles one stream event; returns the result for {@code result}, else null. */
    private static CarChatResult onEvent(String event, String data, CarSentenceBuffer sentences,
            Consumer<String> onStatus, Consumer<String> onSentence)
            throws JSONException, BackendException {
        // An event without data becomes an empty object, so every str lookup on it gives null.
        JSONObject o = data.isEmpty() ? new JSONObject() : new JSONObject(data);
        switch (event) {
            case "status":
                String status = str(o, "text");
                if (status != null) onStatus.accept(status);
                return null;
            case "delta":
                // Each complete sentence is passed on at once, while a partial tail waits for more
                // text or the final flush.
                for (String s : sentences.feed(str(o, "text"))) onSentence.accept(s);
                return null;
            case "result":
                return CarChatResult.fromJson(o);
            case "error":
                String msg = str(o, "message");
                throw new BackendException(msg != null ? msg : "Alvitra had a problem");
            default:
                // Unknown event names are ignored, so the stream can carry events this client does
                // not use.
                return null;
        }
    }

    /** Cuts the turn in flight; its transcribe/chat call throws TurnAbortedException. */
    public void abortActiveTurn() {
        // Flag first, then read the connection: a request that sets active and then checks the
        // flag cannot slip between the two.
        aborted = true;
        HttpURLConnection c = active;
        if (c != null) c.disconnect();
    }

    public void newConversation() {
        CarConversation.INSTANCE.clear();
    }

    /** The last saved turn, which also becomes the live conversation; null if none or failed. */
    public CarChatResult restoreLatestConversation(String jwt) {
        HttpURLConnection c = null;
        try {
            c = open("GET", "/v1/conversations/latest", jwt);
            // Any status but 200 returns null, 204 included.
            if (c.getResponseCode() != 200) return null; // 204: nothing saved
            CarChatResult r = CarChatResult.fromJson(new JSONObject(readText(c.getInputStream())));
            CarConversation.INSTANCE.set(r.conversationId);
            return r;
        } catch (IOException | JSONException e) {
            CarLog.w(TAG, "restore latest failed: " + e.getMessage());
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Image bytes of a place's photo {@code index}, at most {@code maxWidth} wide; null on failure. */
    public byte[] placePhoto(String placeId, String jwt, int index, int maxWidth) {
        HttpURLConnection c = null;
        try {
            // URLEncoder writes spaces as +, which a path would keep literally, so they become
            // %20. For example "a b/c" becomes "a%20b%2Fc", while a real + was already %2B.
            String id = URLEncoder.encode(placeId, "UTF-8").replace("+", "%20");
            c = open("GET", "/v1/places/" + id + "/photos/" + index + "?max_width=" + maxWidth, jwt);
            // Any 2xx status is accepted; for example, 404 / 100 is 4, so it returns null.
            if (c.getResponseCode() / 100 != 2) return null;
            return readBytes(c.getInputStream());
        } catch (IOException e) {
            CarLog.w(TAG, "place photo failed: " + e.getMessage());
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ─── HTTP ──────────────────────────────────────────────────────────────

    private HttpURLConnection open(String method, String path, String jwt) throws IOException {
        // No connection is made yet; it happens on the first request or response call.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setRequestMethod(method);
        // Without a token the request goes out with no Authorization header.
        if (jwt != null) c.setRequestProperty("Authorization", "Bearer " + jwt);
        return c;
    }

    /** POSTs a turn request as the abortable one and checks its status; returns it for reading. */
    private HttpURLConnection turnRequest(String path, String jwt, String contentType, byte[] body)
            throws IOException, TurnAbortedException, NotAuthenticatedException, BackendException {
        HttpURLConnection c = open("POST", path, jwt);
        // Publish before checking the flag: see abortActiveTurn.
        active = c;
        if (aborted) throw new TurnAbortedException();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // A fixed length sends Content-Length up front and streams the body without buffering it
        // again.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // Blocks until the response headers arrive. An abort disconnect during this wait throws
        // IOException, which the callers' failure reports as an abort.
        int code = c.getResponseCode();
        // The response arrived, but a cancel came in meanwhile, so it is discarded.
        if (aborted) throw new TurnAbortedException();
        // Only 401 means signed out. Any other non-2xx, e.g. 503, becomes "Alvitra had a problem
        // (HTTP 503)".
        if (code == 401) throw new NotAuthenticatedException();
        if (code / 100 != 2) {
            CarLog.w(TAG, path + " -> HTTP " + code);
            throw new BackendException("Alvitra had a problem (HTTP " + code + ")");
        }
        // The caller reads the body, and the connection stays in active until endTurnRequest.
        return c;
    }

    private void endTurnRequest() {
        HttpURLConnection c = active;
        // active is cleared before the disconnect, so a later abort finds nothing to cut. Both
        // turn calls reach this from finally, so the connection is released on every outcome.
        active = null;
        if (c != null) c.disconnect();
    }

    /** Maps an I/O or parse failure to what the driver sees, or to the abort it really was. */
    private BackendException failure(Exception e) throws TurnAbortedException {
        // A cancel disconnects the socket, which surfaces here as an IOException.
        if (aborted) throw new TurnAbortedException();
        CarLog.w(TAG, "backend call failed: " + e);
        // Parse errors and transport errors get different driver-facing messages.
        return new BackendException(e instanceof JSONException
                ? "Alvitra sent a reply I couldn't read" : UNREACHABLE);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read blocks until at least one byte arrives or returns -1 at the end, so the loop
            // ends only at end of stream.
            for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toByteArray();
        }
    }

    private static String readText(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /** {lat, lng} of the last known fix when location is granted; null otherwise. */
    private JSONObject lastLocation() {
        // Either fine or coarse location is enough; both must be missing to skip.
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return null;
        try {
            LocationManager lm = ctx.getSystemService(LocationManager.class);
            // Providers are tried in this order, and the first non-null fix wins, however old it
            // is.
            for (String p : new String[] {LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null) {
                    return new JSONObject().put("lat", l.getLatitude()).put("lng", l.getLongitude());
                }
            }
        } catch (Exception e) {
            // A missing provider or a revoked permission just means the chat goes without one.
            CarLog.w(TAG, "no location: " + e.getMessage());
        }
        return null;
    }

    // ─── JSON ──────────────────────────────────────────────────────────────

    private static Object orNull(Object o) {
        return o != null ? o : JSONObject.NULL;
    }

    /** optString gives "" for a missing key and "null" for JSON null; this gives null for both. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static Double dbl(JSONObject o, String key) {
        if (o.isNull(key)) return null;
        // optDouble gives NaN for a missing or non-numeric value, which is mapped to null.
        double d = o.optDouble(key);
        return Double.isNaN(d) ? null : d;
    }

    private static Integer integer(JSONObject o, String key) {
        Double d = dbl(o, key);
        // The value is rounded to the nearest int, e.g. 12.6 becomes 13.
        return d != null ? (int) Math.round(d) : null;
    }

    private static Boolean bool(JSONObject o, String key) {
        // optBoolean gives false for values it cannot read as a boolean.
        return o.isNull(key) ? null : o.optBoolean(key);
    }

    // ─── Types ─────────────────────────────────────────────────────────────

    public static final class TurnAbortedException extends Exception {
        TurnAbortedException() {
            super("turn aborted");
        }
    }

    public static final class NotAuthenticatedException extends Exception {
        NotAuthenticatedException() {
            super("not signed in");
        }
    }

    /** A failed turn; the message is short and shown to the driver. */
    public static final class BackendException extends Exception {
        BackendException(String message) {
            super(message);
        }
    }

    public static final class CarPlace {
        public final String placeId, name, address;
        public final Double rating;
        public final Integer ratingCount;
        public final Double distanceM;
        public final Boolean openNow;
        public final int photoCount;

        private CarPlace(JSONObject o) {
            placeId = str(o, "place_id");
            name = str(o, "name");
            address = str(o, "address");
            rating = dbl(o, "rating");
            ratingCount = integer(o, "rating_count");
            distanceM = dbl(o, "distance_m");
            openNow = bool(o, "open_now");
            // A missing photo_count means no photos.
            photoCount = o.optInt("photo_count", 0);
        }

        static CarPlace fromJson(JSONObject o) {
            // The null-tolerant factory lets an absent object stay null in the result.
            return o != null ? new CarPlace(o) : null;
        }
    }

    public static final class CarRoute {
        public final String destinationLabel, durationHuman, summary, navUri;
        public final int durationS;
        public final Integer durationNoTrafficS;
        public final int distanceM;
        public final boolean trafficAware;

        private CarRoute(JSONObject o) {
            destinationLabel = str(o, "destination_label");
            durationHuman = str(o, "duration_human");
            summary = str(o, "summary");
            navUri = str(o, "nav_uri");
            // Duration and distance default to 0, while duration_no_traffic_s stays null when
            // absent, so callers can tell it was not sent.
            durationS = o.optInt("duration_s", 0);
            durationNoTrafficS = integer(o, "duration_no_traffic_s");
            distanceM = o.optInt("distance_m", 0);
            trafficAware = o.optBoolean("traffic_aware", false);
        }

        static CarRoute fromJson(JSONObject o) {
            return o != null ? new CarRoute(o) : null;
        }
    }

    public static final class CarNav {
        public final String title, destination, navUri;

        private CarNav(JSONObject o) {
            title = str(o, "title");
            destination = str(o, "destination");
            navUri = str(o, "nav_uri");
        }

        static CarNav fromJson(JSONObject o) {
            return o != null ? new CarNav(o) : null;
        }
    }

    public static final class CarChatResult {
        public final String conversationId, reply, modelSwitchNote, lastCard, placesTitle,
                dialUri, dialLabel, mediaAction;
        /** Never null; empty when the turn found no places. */
        public final List<CarPlace> places;
        public final CarPlace detailPlace;
        public final CarRoute route;
        public final CarNav nav;

        private CarChatResult(JSONObject o) {
            conversationId = str(o, "conversation_id");
            reply = str(o, "reply");
            modelSwitchNote = str(o, "model_switch_note");
            lastCard = str(o, "last_card");
            placesTitle = str(o, "places_title");
            JSONObject dial = o.optJSONObject("dial");
            // Both dial fields are null when there is no dial object.
            dialUri = dial != null ? str(dial, "uri") : null;
            dialLabel = dial != null ? str(dial, "label") : null;
            mediaAction = str(o, "media_action");
            List<CarPlace> list = new ArrayList<>();
            JSONArray arr = o.optJSONArray("places");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i);
                    // Entries of "places" that are not objects are skipped.
                    if (p != null) list.add(new CarPlace(p));
                }
            }
            places = list;
            detailPlace = CarPlace.fromJson(o.optJSONObject("detail_place"));
            route = CarRoute.fromJson(o.optJSONObject("route"));
            nav = CarNav.fromJson(o.optJSONObject("nav"));
        }

        static CarChatResult fromJson(JSONObject o) {
            return o != null ? new CarChatResult(o) : null;
        }

        public boolean hasPlaces() {
            return !places.isEmpty();
        }
    }
}
