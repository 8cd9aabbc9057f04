package eu.alvitra.app.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;

import eu.alvitra.app.TestBackend;
import eu.alvitra.backend.AlvitraBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowTransportControls;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The car app's voice turn on its main screen, hosted from the Session, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarAssistantScreenTest {

    private static final String PLACES = "\"places_title\":\"Coffee\",\"places\":"
            + "[{\"place_id\":\"p1\",\"name\":\"Bean There\",\"photo_count\":0}]";

    private final Application app = RuntimeEnvironment.getApplication();
    private AlvitraBackend backend;
    private TestCarContext car;
    private TestScreenManager screens;
    private Screen main;

    @Before
    @After
    public void clearProcessState() {
        CarLastResult.clear(); // process-wide, like the conversation: other tests' turns linger
        CarConversation.INSTANCE.clear();
    }

    @After
    public void stop() {
        if (backend != null) backend.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Starts the stand-in with these turns, signs in, writes test audio, hosts the car app. */
    private void hostSignedIn(String... turns) throws Exception {
        backend = TestBackend.start(turns);
        TestBackend.signIn(backend);
        Files.write(new File(app.getFilesDir(), "ea_test.pcm").toPath(), new byte[640]);
        host();
    }

    private void host() {
        car = TestBackend.hostCarApp();
        screens = car.getCarService(TestScreenManager.class);
        main = screens.getTop();
    }

    /** The main pane: row title, its texts, then the actions, e.g. "Canceled [Talk]". */
    private String shown() {
        Pane pane = ((PaneTemplate) main.onGetTemplate()).getPane();
        StringBuilder sb = new StringBuilder();
        for (Row row : pane.getRows()) {
            sb.append(row.getTitle());
            for (CarText t : row.getTexts()) sb.append(" / ").append(t);
        }
        for (Action a : pane.getActions()) sb.append(" [").append(a.getTitle()).append("]");
        return sb.toString();
    }

    /** Runs main-thread tasks one at a time until the screen shows {@code want}, so passing
     *  states are seen too. */
    private void stepUntil(String want) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15_000;
        while (!shown().equals(want)) {
            if (System.currentTimeMillis() > end) fail("never shown: " + want + ", last: " + shown());
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
    }

    /** The screen's speech engine, initialised (Robolectric's never reports onInit itself). */
    private static ShadowTextToSpeech ttsReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    @Test
    public void turnShowsHeardAndStatusThenSpeaksSentenceBySentenceAndSettles() throws Exception {
        hostSignedIn("find coffee | Searching places | Two cafés are near. Bean There is closest. "
                + "The Grind is further. | \"model_switch_note\":\"Switched to a faster model\"");
        ShadowTextToSpeech tts = ttsReady();
        assertEquals("Test mode: tap Talk (plays ea_test.pcm) [Talk]", shown());

        TestBackend.click(main, "Talk");
        stepUntil("Searching places / “find coffee” [Cancel]");
        stepUntil("Two cafés are near. [Cancel]"); // SPEAKING: each line shows as it is spoken
        stepUntil("Bean There is closest. / Two cafés are near. [Cancel]");
        TestBackend.idleUntil(() -> shown().endsWith("[Talk]"));

        assertEquals("The Grind is further. / Bean There is closest. / Two cafés are near. [Talk]",
                shown());
        assertEquals(Arrays.asList("Two cafés are near.", "Bean There is closest.",
                "The Grind is further."), tts.getSpokenTextList());
        assertTrue(car.getCarService(TestAppManager.class).getToastsShown()
                .contains("Switched to a faster model"));
        assertSame(main, screens.getTop()); // no card
    }

    @Test
    public void placesTurnPushesTheListResultsReopensItAndClearDropsIt() throws Exception {
        new CarPrefs(app).setTtsEnabled(false); // the buffered path: the reply is shown, not spoken
        hostSignedIn("find coffee | | Two cafés are near. | " + PLACES);
        TestBackend.click(main, "Talk");
        TestBackend.idleUntil(() -> screens.getTop() instanceof CarPlacesScreen);
        screens.pop();
        assertEquals("Two cafés are near. [Talk] [Results]", shown());

        TestBackend.click(main, "Results");
        assertTrue(screens.getTop() instanceof CarPlacesScreen);
        screens.pop();
        assertNotNull(CarConversation.INSTANCE.conversationId());

        // The stale-tap guard: Results drawn while IDLE, tapped once a turn has begun, is ignored.
        Action results = ((PaneTemplate) main.onGetTemplate()).getPane().getActions().get(1);
        TestBackend.click(main, "Talk");
        TestBackend.click(results.getOnClickDelegate());
        assertSame(main, screens.getTop());
        TestBackend.idleUntil(() -> screens.getTop() instanceof CarPlacesScreen); // the turn's own
        screens.pop();

        TestBackend.click(((PaneTemplate) main.onGetTemplate()).getActionStrip().getActions().get(0)
                .getOnClickDelegate()); // the strip's first action clears the chat
        assertEquals("Chat cleared [Talk]", shown());
        assertNull(CarConversation.INSTANCE.conversationId());
    }

    @Test
    public void dialTurnStartsTheDialerAndAnErrorEventIsTheReply() throws Exception {
        new CarPrefs(app).setTtsEnabled(false);
        hostSignedIn("call Bean There | | | \"dial\":{\"uri\":\"tel:+4930123\",\"label\":\"Bean There\"}",
                "play music | Thinking | !error The assistant is busy |");
        TestBackend.click(main, "Talk");
        TestBackend.idleUntil(() -> shown().equals("Calling Bean There [Talk]"));
        List<Intent> started = car.getStartCarAppIntents();
        assertEquals(1, started.size());
        assertEquals(Intent.ACTION_DIAL, started.get(0).getAction());
        assertEquals("tel:+4930123", started.get(0).getDataString());

        TestBackend.click(main, "Talk");
        TestBackend.idleUntil(() -> shown().equals("The assistant is busy [Talk]"));
    }

    @Test
    public void mediaTurnControlsThePlayingSessionElseSaysNothingIsPlaying() throws Exception {
        new CarPrefs(app).setTtsEnabled(false);
        hostSignedIn("pause the music | | | \"media_action\":\"pause\"");
        TestBackend.click(main, "Talk");
        TestBackend.idleUntil(() -> car.getCarService(TestAppManager.class).getToastsShown()
                .contains("Nothing is playing"));

        MediaController controller = new MediaSession(app, "player").getController();
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        TestBackend.click(main, "Talk");
        ShadowTransportControls controls = Shadow.extract(controller.getTransportControls());
        TestBackend.idleUntil(() -> controls.getLastPerformedAction() == PlaybackState.ACTION_PAUSE);
    }

    @Test
    public void aRefusedTokenSaysTheSessionExpiredAndPushesSignIn() throws Exception {
        hostSignedIn("hello | | Hi. |");
        app.getSharedPreferences("alvitra_auth", Context.MODE_PRIVATE).edit()
                .putString("access_token", "revoked").commit();
        TestBackend.click(main, "Talk");
        TestBackend.idleUntil(() -> screens.getTop() instanceof CarSignInScreen);
        assertEquals("Session expired — sign in again [Talk]", shown());
    }

    @Test
    public void cancelWhileThinkingSaysCanceledAndTheTurnNeverComesBack() throws Exception {
        hostSignedIn("tell me a story | Writing | " + "Once upon a time there was a car. ".repeat(30) + "|",
                "hello | | Hi. |");
        TestBackend.click(main, "Talk");
        stepUntil("Writing / “tell me a story” [Cancel]"); // the story streams for about 3 s
        TestBackend.click(main, "Cancel");
        assertEquals("Canceled [Talk]", shown());

        // The cut stream's late sentences and result, if any, must not re-arm the screen.
        Thread.sleep(500);
        ShadowTextToSpeech tts = ttsReady();
        assertEquals("Canceled [Talk]", shown());

        TestBackend.click(main, "Talk"); // the next turn runs normally
        TestBackend.idleUntil(() -> shown().equals("Hi. [Talk]"));
        assertEquals(Arrays.asList("Hi."), tts.getSpokenTextList());
    }

    @Test
    public void automotiveTurnRecordsTheMicUntilTheSilenceDetectorEndsIt() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        new CarPrefs(app).setTtsEnabled(false);
        TestBackend.feedMic(TestBackend.speech(16000));
        hostSignedIn("what time is it | | It is noon. |");
        assertEquals("Tap Talk and ask a question [Talk]", shown());

        TestBackend.click(main, "Talk");
        stepUntil("Listening [Stop] [Cancel]");
        // Only the detector ends this recording: nothing taps Stop, and the mic never runs dry.
        TestBackend.idleUntil(() -> shown().equals("It is noon. [Talk]"));
        // 0.5 s ambient + 1 s speech + 1.2 s of trailing silence, at 32 bytes a millisecond.
        String sent = backend.requests.stream().filter(r -> r.startsWith("POST /v1/transcribe"))
                .findFirst().orElseThrow();
        int bytes = Integer.parseInt(sent.replaceAll(".* (\\d+) bytes.*", "$1"));
        assertTrue(sent, bytes > 32 * 2500 && bytes < 32 * 4000);
    }

    @Test
    public void automotiveOpenRestoresTheLatestSavedTurn() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true);
        backend = TestBackend.start("hello | | Hi. |");
        TestBackend.signIn(backend);
        backend.setLatest("{\"conversation_id\":\"c-7\",\"reply\":null," + PLACES + "}");
        host();
        TestBackend.idleUntil(() -> shown().equals("Found 1 place [Talk] [Results]"));
        assertEquals("c-7", CarConversation.INSTANCE.conversationId());
        TestBackend.click(main, "Results");
        assertTrue(screens.getTop() instanceof CarPlacesScreen);
    }

    @Test
    public void signedOutOffersSignInInsteadOfTalkAndLocationIsAskedOnResume() {
        host();
        assertEquals("Sign in to Alvitra / Tap Sign in and confirm it on your phone [Sign in]", shown());
        assertTrue(car.getLastPermissionRequestInfo().getPermissionsRequested()
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
