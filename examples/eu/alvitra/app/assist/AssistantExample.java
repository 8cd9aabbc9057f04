/*
 * Drives one phone assistant turn end to end under Robolectric. It starts an AlvitraBackend on
 * port 8787, signs in, grants the microphone, queues the PCM into the recorder through
 * TestBackend.feedMic, then creates and shows a session from
 * AlvitraVoiceInteractionSessionService. It finds the turn's worker thread by name and steps
 * main-thread tasks one by one, printing each change of the session's text, until that worker has
 * finished and the queue is drained. The finally block stops the backend and clears the audio
 * source even when the turn fails.
 */
package eu.alvitra.app.assist;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.widget.TextView;

import eu.alvitra.app.TestBackend;
import eu.alvitra.backend.AlvitraBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the phone assistant as the system would when the user invokes it: with the backend
 * stand-in on 127.0.0.1:8787 and the car app signed in, a session from
 * AlvitraVoiceInteractionSessionService is shown, a PCM file (16 kHz mono PCM16) plays into the
 * microphone at real-time pace (then silence, so the speech detector can end the recording),
 * and every text the session shows is printed until the turn is done. Run from the project root:
 * <pre>
 * mvn -q test -Dtest=AssistantExample -Dsurefire.failIfNoSpecifiedTests=false -Dpcm=/path/to/speech.pcm
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantExample {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("pcm");
        // There is no default file, so without -Dpcm the run stops before anything starts.
        if (file == null) throw new IllegalArgumentException("pass -Dpcm=/path/to/speech.pcm (16 kHz mono PCM16)");
        byte[] pcm = Files.readAllBytes(Path.of(file));
        Application app = RuntimeEnvironment.getApplication();
        AlvitraBackend backend = AlvitraBackend.start(8787, null);
        try {
            TestBackend.signIn(backend); // as the car app does, approved on the stand-in

            // Granted before the session is shown, because the worker begins recording as soon as
            // onShow starts it.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            TestBackend.feedMic(pcm); // at real-time pace, then silence

            VoiceInteractionSession session = Robolectric.setupService(
                    AlvitraVoiceInteractionSessionService.class).onNewSession(null);
            shadowOf(session).create();
            session.show(new Bundle(), 0);
            TextView text = AlvitraVoiceInteractionSessionTest.text(session);
            Thread turn = null;
            // onShow names its worker "AlvitraAssistTurn". turn stays null when no worker was
            // started (no stored credentials), and the loop below then makes a single pass.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("AlvitraAssistTurn")) turn = t;
            }
            // One main-thread task at a time (the running waveform keeps posting frames, so an
            // idle() would only return once the turn is over), printing each new text.
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            String shown = null;
            boolean done;
            do {
                // done is sampled before draining, so after the worker ends one more full drain
                // runs and the last text it posted is still printed.
                done = turn == null || !turn.isAlive();
                while (!main.isIdle()) {
                    main.runOneTask();
                    String now = text.getText().toString();
                    if (!now.equals(shown)) System.out.println("session shows: " + (shown = now).replace("\n", " / "));
                }
                // The short sleep lets the worker post more tasks instead of spinning on an empty
                // queue.
                Thread.sleep(10);
            } while (!done);
            session.hide();
        } finally {
            backend.stop();
            ShadowAudioRecord.clearSource();
        }
    }
}
