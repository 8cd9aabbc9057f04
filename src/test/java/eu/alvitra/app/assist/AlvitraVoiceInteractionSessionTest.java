/*
 * Runs the assistant's voice interaction session end to end against the AlvitraBackend with one
 * scripted turn. The shadow microphone supplies speech, and the session records it, sends the turn
 * and shows the transcript and reply in its text view. show() creates and shows a fresh session.
 * finish() waits for the "AlvitraAssistTurn" thread and then drains the main looper, and text()
 * finds the first TextView in the session window. A separate test drives AlvitraRecognitionService
 * directly and records the errors its callback reports.
 */
package eu.alvitra.app.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.alvitra.app.TestBackend;
import eu.alvitra.backend.AlvitraBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlvitraVoiceInteractionSessionTest {

    private AlvitraBackend backend;

    @Before
    public void startBackend() throws Exception {
        // One turn: the words heard, a status, and the reply. The expected display is the quoted
        // words, a newline, then the reply.
        backend = TestBackend.start("what time is it | Checking the clock | It is noon. |");
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Removes the mic source so the next test starts without this test's feed.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speechThenSilenceEndsTheRecordingAndShowsTheTurn() throws Exception {
        TestBackend.signIn(backend);
        // 16000 samples are 1 s at 16 kHz, after the 0.5 s of noise; silence follows for ever.
        TestBackend.feedMic(TestBackend.speech(16000)); // 1 s of speech
        // Only the detector can end this recording: nothing taps or hides the session.
        assertEquals("“what time is it”\nIt is noon.", finish(show()));
    }

    @Test
    public void aTapEndsTheRecording() throws Exception {
        TestBackend.signIn(backend);
        TestBackend.feedMic(TestBackend.speech(16000 * 40)); // speech past the recorder's own 30 s limit
        VoiceInteractionSession session = show();
        // Gives the recording time to start, so the tap lands mid-recording.
        Thread.sleep(1000);
        ((View) text(session).getParent()).performClick();
        assertEquals("“what time is it”\nIt is noon.", finish(session));
    }

    @Test
    public void notSignedInSaysToSignInInTheCarApp() throws Exception {
        // Without signIn, the session's text is expected to be only this message.
        assertEquals("Sign in to Alvitra in the car app first", finish(show()));
    }

    @Test
    public void recognitionServiceAnswersErrorClient() throws Exception {
        // Through the binder, RecognitionService's permission preflight needs a system service
        // Robolectric lacks, so the callback is built as the service would (its constructor and
        // the listener interface are hidden: reflection and a proxy).
        AlvitraRecognitionService service = Robolectric.setupService(AlvitraRecognitionService.class);
        List<Integer> errors = new ArrayList<>();
        IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IRecognitionListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onError")) errors.add((Integer) args[0]);
                    return null;
                });
        RecognitionService.Callback callback = ReflectionHelpers.callConstructor(
                RecognitionService.Callback.class,
                ClassParameter.from(RecognitionService.class, service),
                ClassParameter.from(IRecognitionListener.class, listener),
                ClassParameter.from(AttributionSource.class, service.getAttributionSource()));
        // A plain recognize intent. The test expects exactly one ERROR_CLIENT and no other error.
        service.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback);
        assertEquals(List.of(SpeechRecognizer.ERROR_CLIENT), errors);
    }



    private static VoiceInteractionSession show() {
        VoiceInteractionSession session = Robolectric.setupService(
                AlvitraVoiceInteractionSessionService.class).onNewSession(null);
        // Runs the session's creation, which must happen before show().
        shadowOf(session).create();
        session.show(new Bundle(), 0);
        return session;
    }

    /** What the session shows once its turn has ended (well before the recorder's 30 s cap). */
    private static String finish(VoiceInteractionSession session) throws InterruptedException {
        // Finds the turn thread by name. If none is running, the loop does nothing and the text is
        // read after one idle.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals("AlvitraAssistTurn")) continue;
            // Waits at most 10 s for the turn to end.
            t.join(10_000);
            // Checked before idling: the running waveform keeps the main looper busy until then.
            assertFalse("turn still running", t.isAlive());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return text(session).getText().toString();
    }

    /** The session's line of text (also read by AssistantExample). */
    static TextView text(VoiceInteractionSession session) {
        // The session's window is a Dialog; the decor view of its Window holds the session's
        // views.
        return find(session.getWindow().getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order, returning the first TextView found, or null when the tree
     * has none.
     */
    private static TextView find(View v) {
        if (v instanceof TextView) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }
}
