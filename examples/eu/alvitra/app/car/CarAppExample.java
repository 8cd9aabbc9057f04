/*
 * Hosts the car app in a TestCarContext against an AlvitraBackend on the port taken from
 * R.string.alvitra_api_base, then scripts a sign-in and a number of Talk turns. Every wait goes
 * through runUntil, which steps the main looper one task at a time and prints the assistant's and
 * the top screen's templates via dump whenever their text changes. The printed map keeps the last
 * text per screen so unchanged templates stay quiet. screens and assistant must be set before the
 * first runUntil, since it reads both. At the end it prints the spoken texts and the toasts shown.
 */
package eu.alvitra.app.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;

import eu.alvitra.app.R;
import eu.alvitra.app.TestBackend;
import eu.alvitra.backend.AlvitraBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the car app as Android Auto would, against the backend stand-in (default turns,
 * stubs/backend/turns.txt): the CarAppService's session opens in a test car context, signs in
 * through the sign-in screen (the code is approved on the stand-in), taps Talk for a few turns
 * (the audio is a short files/ea_test.pcm; the stand-in hears its scripted words), and prints
 * every template the screens return as it changes. Run from the project root:
 * <pre>
 * mvn -q test -Dtest=CarAppExample -Dsurefire.failIfNoSpecifiedTests=false [-Dturns=2]
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class CarAppExample {

    /**
     * Last dumped text per screen. Map.put returns the previous value, which runUntil compares
     * with the new dump.
     */
    private final Map<Screen, String> printed = new HashMap<>();
    private TestScreenManager screens;
    private Screen assistant;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the port of the configured API base, so the app's client reaches this backend
        // unchanged.
        int port = Uri.parse(app.getString(R.string.alvitra_api_base)).getPort();
        AlvitraBackend backend = AlvitraBackend.start(port, null);
        try {
            // Writes 3200 zero bytes as files/ea_test.pcm, the short audio each Talk turn sends.
            Files.write(new File(app.getFilesDir(), "ea_test.pcm").toPath(), new byte[3200]);
            TestCarContext car = TestBackend.hostCarApp();
            screens = car.getCarService(TestScreenManager.class);
            assistant = screens.getTop();
            // An already-true condition still runs until the looper is idle, so this only settles
            // and prints the first templates.
            runUntil(() -> true);

            System.out.println("-- tap Sign in");
            TestBackend.click(assistant, "Sign in");
            Screen signIn = screens.getTop();
            // Waits until the sign-in pane's first row holds a code of two four-letter blocks,
            // e.g. ABCD-EFGH, meaning the code has arrived from the backend.
            runUntil(() -> firstRow(signIn).matches("[A-Z]{4}-[A-Z]{4}"));
            System.out.println("-- approve " + firstRow(signIn) + " on the stand-in");
            // Approving that code on the backend lets the sign-in complete; the wait then lasts
            // until the assistant is back on top.
            backend.approve(firstRow(signIn));
            runUntil(() -> screens.getTop() == assistant);

            // Robolectric's speech engine never reports ready by itself: the car's does.
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Integer.getInteger falls back to 2 turns when -Dturns is absent or not a number.
            for (int i = 0; i < Integer.getInteger("turns", 2); i++) {
                // If the previous turn left another screen on top, it is popped so Talk is clicked
                // on the assistant.
                if (screens.getTop() != assistant) {
                    System.out.println("-- back");
                    screens.pop();
                }
                System.out.println("-- tap Talk");
                TestBackend.click(assistant, "Talk");
                // A turn counts as finished once the assistant's pane offers Talk again.
                runUntil(() -> dump(assistant.onGetTemplate()).contains("[Talk]"));
            }
            System.out.println("spoken: " + tts.getSpokenTextList());
            System.out.println("toasts: " + car.getCarService(TestAppManager.class).getToastsShown());
        } finally {
            backend.stop();
        }
    }

    /** Runs main-thread tasks one at a time, printing the assistant's and the top screen's
     *  template whenever it changes, until {@code done}. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One 30-second deadline covers the whole wait, however many tasks run.
        long end = System.currentTimeMillis() + 30_000;
        do {
            // Sleeps briefly when idle so background threads, such as HTTP calls, can post their
            // results.
            if (!main.isIdle()) main.runOneTask(); else Thread.sleep(5);
            // When the assistant is on top it is dumped twice. The second put returns the same
            // text, so nothing prints twice.
            for (Screen s : new Screen[] {assistant, screens.getTop()}) {
                String now = dump(s.onGetTemplate());
                if (!now.equals(printed.put(s, now))) System.out.println(now);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        } while (!done.getAsBoolean() || !main.isIdle());
    }

    private static String firstRow(Screen s) {
        // Casts to PaneTemplate, so calling it while the screen shows another template type throws
        // ClassCastException.
        return String.valueOf(((PaneTemplate) s.onGetTemplate()).getPane().getRows().get(0).getTitle());
    }

    /** Template type and title, then a line per row (title | texts), then the actions. */
    private static String dump(Template t) {
        // Only pane and list templates get a title and rows. Any other type prints just its class
        // name followed by "".
        PaneTemplate pane = t instanceof PaneTemplate ? (PaneTemplate) t : null;
        ListTemplate list = t instanceof ListTemplate ? (ListTemplate) t : null;
        StringBuilder sb = new StringBuilder(t.getClass().getSimpleName() + " \""
                + (pane != null ? pane.getTitle() : list != null ? list.getTitle() : "") + "\"");
        List<?> rows = pane != null ? pane.getPane().getRows() : list != null ? list.getSingleList().getItems() : List.of();
        for (Object o : rows) {
            // Each list item is cast to Row; an item of another type would throw.
            sb.append("\n  row: ").append(((Row) o).getTitle());
            for (CarText x : ((Row) o).getTexts()) sb.append(" | ").append(x);
        }
        // The actions header appears only when the pane has actions, followed by each as [title].
        if (pane != null && !pane.getPane().getActions().isEmpty()) sb.append("\n  actions:");
        if (pane != null) for (Action a : pane.getPane().getActions()) sb.append(" [").append(a.getTitle()).append(']');
        return sb.toString();
    }
}
