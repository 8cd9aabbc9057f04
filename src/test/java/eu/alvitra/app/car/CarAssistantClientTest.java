/*
 * Tests CarAssistantClient against an AlvitraBackend started per test with scripted turns. It
 * covers transcription, the streamed chat turn with statuses, sentences and parsed places, error
 * events, aborting a running turn, and token handling in the "alvitra_auth" preferences.
 * signedIn() starts the backend and signs in before the client is built. reset() clears the shared
 * CarConversation so each test starts without a conversation id. The token tests edit the stored
 * expiry or refresh token directly to force a refresh, or a refused one.
 */
package eu.alvitra.app.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import eu.alvitra.app.TestBackend;
import eu.alvitra.backend.AlvitraBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The client against the backend stand-in on the app's base URL, started per test with its turns. */
@RunWith(RobolectricTestRunner.class)
public class CarAssistantClientTest {

    /**
     * A scripted turn: the words heard, two statuses split on ';', a reply whose last sentence has
     * no full stop, and extra JSON fields that the client parses into places and a dial URI.
     */
    private static final String COFFEE = "find coffee | Searching places;Thinking | Two cafés are near. Bean There is closest |"
            + " \"places_title\":\"Coffee\",\"places\":[{\"place_id\":\"p1\",\"name\":\"Bean There\","
            + "\"rating\":4.6,\"open_now\":true,\"photo_count\":2}],\"dial\":{\"uri\":\"tel:123\",\"label\":\"Bean\"}";

    private AlvitraBackend backend;

    @After
    public void stopBackend() {
        // Null when a test never started a backend.
        if (backend != null) backend.stop();
    }

    @Before
    public void reset() {
        // CarConversation.INSTANCE outlives each test, so its conversation id is cleared before
        // every test.
        CarConversation.INSTANCE.clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in with these turns, and the app signed in on it. */
    private CarAssistantClient signedIn(String... turns) throws Exception {
        backend = TestBackend.start(turns);
        TestBackend.signIn(backend);
        return new CarAssistantClient(app());
    }

    @Test
    public void signInThenChatTurnStreamsAndParses() throws Exception {
        // Set before the client is built. The chat body must then carry this slug and the system
        // prompt built for it.
        new CarPrefs(app()).setModelSlug("x-ai/grok-4.3");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        // Coarse location permission plus a last known network fix, which the chat body is
        // expected to carry as lat 52.5 and lng 13.4.
        shadowOf(app().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        CarAssistantClient client = signedIn(COFFEE);
        String jwt = client.accessTokenOrNull();
        // 640 zero bytes of audio; the expected transcript is the scripted turn's words.
        assertEquals("find coffee", client.transcribe(new byte[640], jwt));

        List<String> statuses = new ArrayList<>(), sentences = new ArrayList<>();
        CarAssistantClient.CarChatResult r = client.chat("find coffee", jwt, statuses::add, sentences::add);

        assertEquals(Arrays.asList("Searching places", "Thinking"), statuses);
        // The last sentence has no terminator: it arrives when the stream ends.
        assertEquals(Arrays.asList("Two cafés are near.", "Bean There is closest"), sentences);
        assertTrue(r.hasPlaces());
        assertEquals("Coffee", r.placesTitle);
        CarAssistantClient.CarPlace p = r.places.get(0);
        assertEquals("Bean There", p.name);
        assertEquals(4.6, p.rating, 1e-9);
        // openNow is a Boolean object. ratingCount and address are absent from the JSON and stay
        // null.
        assertEquals(Boolean.TRUE, p.openNow);
        assertNull(p.ratingCount);
        assertNull(p.address);
        assertEquals("tel:123", r.dialUri);
        assertNull(r.route);
        assertNotNull(r.conversationId);
        // The new conversation id is also stored on the shared CarConversation for the next turn.
        assertEquals(r.conversationId, CarConversation.INSTANCE.conversationId());

        JSONObject sent = new JSONObject(backend.lastChatBody);
        // First turn, with no conversation id yet, so the body sends JSON null.
        assertTrue(sent.isNull("conversation_id"));
        assertEquals("x-ai/grok-4.3", sent.getString("model"));
        assertEquals(CarSystemPrompt.build("x-ai/grok-4.3", "ru"), sent.getString("system"));
        // No language was set in this test, so "ru" is what the prefs give by default here.
        assertEquals("ru", sent.getString("lang"));
        assertEquals(52.5, sent.getJSONObject("location").getDouble("lat"), 1e-9);
        assertEquals(13.4, sent.getJSONObject("location").getDouble("lng"), 1e-9);
    }

    @Test
    public void errorEventBecomesBackendException() throws Exception {
        CarAssistantClient client = signedIn("play | Thinking | !error The assistant is busy |");
        try {
            client.chat("play", client.accessTokenOrNull(), s -> {}, s -> {});
            fail();
        } catch (CarAssistantClient.BackendException e) {
            assertEquals("The assistant is busy", e.getMessage());
        }
    }

    @Test
    public void abortWhileStreamingThrowsTurnAbortedAndNextTurnRuns() throws Exception {
        CarAssistantClient client = signedIn(
                "story | | " + "Once upon a time there was a car. ".repeat(40) + " |", COFFEE);
        String jwt = client.accessTokenOrNull();
        CountDownLatch firstSentence = new CountDownLatch(1);
        AtomicReference<Exception> thrown = new AtomicReference<>();
        Thread turn = new Thread(() -> {
            try {
                // Statuses are ignored. Every sentence counts down the latch, but only the first
                // one matters.
                client.chat("story", jwt, s -> {}, s -> firstSentence.countDown());
            } catch (Exception e) {
                thrown.set(e);
            }
        });
        turn.start();
        // Waits for one sentence, so the abort hits a stream that is already delivering text.
        assertTrue(firstSentence.await(5, TimeUnit.SECONDS));
        // Called from the test thread while the turn thread is still inside chat().
        client.abortActiveTurn();
        turn.join(1000); // the whole stream takes about 4 s
        assertFalse(turn.isAlive());
        assertTrue(String.valueOf(thrown.get()),
                thrown.get() instanceof CarAssistantClient.TurnAbortedException);
        // The cancel does not poison the next turn.
        assertEquals("find coffee", client.transcribe(new byte[640], jwt));
    }

    @Test
    public void unknownTokenIsNotAuthenticated() throws Exception {
        backend = TestBackend.start(COFFEE);
        // No sign-in. The backend does not know this token, and the client is expected to report
        // that as NotAuthenticatedException.
        assertThrows(CarAssistantClient.NotAuthenticatedException.class,
                () -> new CarAssistantClient(app()).transcribe(new byte[640], "bogus.jwt"));
    }

    @Test
    public void expiredAccessTokenIsRefreshed() throws Exception {
        CarAssistantClient client = signedIn(COFFEE);
        String old = client.accessTokenOrNull();
        app().getSharedPreferences("alvitra_auth", Context.MODE_PRIVATE).edit()
                .putLong("access_expires_at", System.currentTimeMillis() - 1).commit();
        String fresh = client.accessTokenOrNull();
        assertNotNull(fresh);
        assertNotEquals(old, fresh);
        assertEquals(fresh, client.accessTokenOrNull()); // stored, not refreshed again
    }

    @Test
    public void refusedRefreshClearsCredentials() throws Exception {
        backend = TestBackend.start(COFFEE);
        // Only a refresh token is stored, and the backend does not know it, so the refresh is
        // refused.
        app().getSharedPreferences("alvitra_auth", Context.MODE_PRIVATE).edit()
                .putString("refresh_token", "revoked").commit();
        CarAssistantClient client = new CarAssistantClient(app());
        // Credentials count as present while a refresh token is stored, even before it has been
        // tried.
        assertTrue(client.hasCredentials());
        assertNull(client.accessTokenOrNull());
        // After the refusal, the client has removed the stored credentials.
        assertFalse(client.hasCredentials());
    }
}
