/*
 * Helpers shared by the app's Robolectric tests. They start the AlvitraBackend on the port of the
 * app's configured API base, sign the app in through CarAuth, host the car app session, click
 * template items as a host would, and feed the shadow microphone. The usual order is start(), then
 * signIn() with the same backend, then the code under test. idleUntil() and click() drain the main
 * looper because work posted there does not run on its own under Robolectric. speech() builds 16
 * kHz PCM16 audio, and feedMic() serves it at real-time pace.
 */
package eu.alvitra.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.lifecycle.Lifecycle;

import eu.alvitra.app.car.AlvitraCarAppService;
import eu.alvitra.app.car.CarAuth;
import eu.alvitra.app.car.DeviceAuthClient;
import eu.alvitra.backend.AlvitraBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Test support: the backend stand-in on the port the app names, sign-in, main-looper waits. */
public final class TestBackend {

    /**
     * Static helpers only; never instantiated.
     */
    private TestBackend() {}

    /** Starts the stand-in on the app's base URL with these turns (the turns-file format). */
    public static AlvitraBackend start(String... turns) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Takes the port from the app's own base-URL resource, so the app reaches the backend
        // without extra configuration; the host part is not used.
        int port = Uri.parse(app.getString(R.string.alvitra_api_base)).getPort();
        Path file = Files.createTempDirectory("turns").resolve("turns.txt");
        // One turn per line, in the order given.
        Files.write(file, Arrays.asList(turns));
        return AlvitraBackend.start(port, file);
    }

    /** Signs the app in through CarAuth's device flow, approved on the stand-in. */
    public static void signIn(AlvitraBackend backend) throws Exception {
        CarAuth auth = new CarAuth(RuntimeEnvironment.getApplication());
        // The user code is approved on the backend directly, so awaitAuthorization's polling is
        // expected to end in SUCCESS. It gets a new AtomicBoolean that the test never sets.
        DeviceAuthClient.DeviceCode dc = auth.startDeviceAuth();
        backend.approve(dc.userCode);
        assertEquals(CarAuth.AuthOutcome.SUCCESS, auth.awaitAuthorization(dc, new AtomicBoolean()));
    }

    /** Runs the main looper until {@code done} holds; fails after 15 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline. Each pass idles the looper before checking, so a condition made
        // true by queued work is seen before the timeout test.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Gives background threads time to post more work before the next idle.
            Thread.sleep(20);
        }
    }

    /** Hosts the car app's session, resumed, in a test car context; its screens are on the
     *  context's TestScreenManager. */
    public static TestCarContext hostCarApp() {
        TestCarContext car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        // SessionController drives only the session's public lifecycle; the screen manager follows
        // the context's, which a host would resume too. Without it screens never leave
        // INITIALIZED and a pop of a screen with a lifecycle observer throws.
        car.getLifecycleOwner().getRegistry().setCurrentState(Lifecycle.State.RESUMED);
        // The session comes from the app's own car service, as a host would get it.
        Session session = Robolectric.setupService(AlvitraCarAppService.class).onCreateSession();
        new SessionController(session, car, new Intent()).moveToState(Lifecycle.State.RESUMED);
        return car;
    }

    /** Clicks as the host does, through the delegate; the click runs on the main looper. */
    public static void click(OnClickDelegate delegate) {
        // An empty OnDoneCallback: tests check results through screen state, not through the
        // callback.
        delegate.sendClick(new OnDoneCallback() {});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the pane action, list row or grid item titled {@code title} in the screen's
     *  template; fails when there is none. */
    public static void click(Screen screen, String title) {
        // Builds a fresh template from the screen, so the click hits its current state.
        Template t = screen.onGetTemplate();
        List<Object> items = new ArrayList<>();
        if (t instanceof PaneTemplate) {
            items.addAll(((PaneTemplate) t).getPane().getActions());
            items.addAll(((PaneTemplate) t).getPane().getRows());
        }
        // Only the single-list form of list and grid templates is searched.
        if (t instanceof ListTemplate) items.addAll(((ListTemplate) t).getSingleList().getItems());
        if (t instanceof GridTemplate) items.addAll(((GridTemplate) t).getSingleList().getItems());
        for (Object o : items) {
            // Titles are compared as strings through String.valueOf. Items of any other type get
            // null text and never match.
            String text = o instanceof Action ? String.valueOf(((Action) o).getTitle())
                    : o instanceof Row ? String.valueOf(((Row) o).getTitle())
                    : o instanceof GridItem ? String.valueOf(((GridItem) o).getTitle()) : null;
            OnClickDelegate d = o instanceof Action ? ((Action) o).getOnClickDelegate()
                    : o instanceof Row ? ((Row) o).getOnClickDelegate()
                    : o instanceof GridItem ? ((GridItem) o).getOnClickDelegate() : null;
            // The first match wins, in the order pane actions, pane rows, then list or grid items.
            // An item with a matching title but no click delegate is passed over.
            if (title.equals(text) && d != null) {
                click(d);
                return;
            }
        }
        throw new AssertionError("nothing clickable titled " + title + " in " + t);
    }

    /** Feeds the microphone (ShadowAudioRecord) this PCM, then silence for ever, at a real
     *  microphone's pace (16 kHz PCM16 is 32 bytes a ms): the recorders' detectors use the clock. */
    public static void feedMic(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // served counts the bytes handed out so far. startMs is set on the first read, so
            // pacing starts when recording starts, not when feedMic() is called.
            long served, startMs;

            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                if (startMs == 0) startMs = System.currentTimeMillis();
                for (int i = 0; i < len; i++) {
                    // Past the end of pcm the buffer is filled with zeros: silence for as long as
                    // the recorder reads.
                    buf[off + i] = served + i < pcm.length ? pcm[(int) served + i] : 0;
                }
                served += len;
                // Deadline for the bytes served at 32 bytes per ms. After 64000 bytes (2 s of
                // audio), the read returns no earlier than 2000 ms after the first read.
                long wait = startMs + served / 32 - System.currentTimeMillis();
                if (wait > 0) {
                    // An interrupted recorder thread gets 0 bytes back instead of an exception.
                    try { Thread.sleep(wait); } catch (InterruptedException e) { return 0; }
                }
                return len;
            }
        });
    }

    /** 0.5 s of faint noise (the detectors' ambient window), then a loud tone of that many samples. */
    public static byte[] speech(int toneSamples) {
        // Two bytes per sample: 8000 samples of noise (0.5 s at 16 kHz) plus the tone.
        byte[] pcm = new byte[2 * (8000 + toneSamples)];
        Random noise = new Random(1);
        for (int i = 0; i < 8000 + toneSamples; i++) {
            // Noise lies in -100..99 from a fixed seed, so every run gets the same bytes. The tone
            // is a 440 Hz sine with amplitude 8000.
            int s = i < 8000 ? noise.nextInt(200) - 100 : (int) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            pcm[2 * i] = (byte) s;
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }
}
