/*
 * Checks under Robolectric how MainActivity's ShareTarget plugin receives share intents. Each
 * batch of files or text fires one shareReceived event, and consumePending hands the batch over
 * once and is empty on the next call. launch() registers the event listener before setup so the
 * cold-start event is caught. awaitEvent() takes the listener's permit and then drains the main
 * looper, and consume() calls the plugin method directly and returns what it resolved with.
 * assertStaged() requires each file to be copied into the cache's shared directory with its name,
 * MIME type and size.
 */
package eu.alvitra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetPluginTest {

    /**
     * Starts with no permits and gains one per shareReceived event, so the permits left after a
     * wait reveal extra events.
     */
    private final Semaphore events = new Semaphore(0);

    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        // Registered on the activity before setup(), so the event fired while the launch intent is
        // handled reaches the test.
        c.get().addListener("ShareTarget", "shareReceived", data -> events.release());
        return c.setup();
    }

    private void awaitEvent() throws InterruptedException {
        assertTrue("shareReceived", events.tryAcquire(10, TimeUnit.SECONDS));
        // Runs the main-thread work queued along with the event before the test reads the plugin's
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSObject consume(MainActivity a) {
        PluginCall call = new PluginCall();
        a.callPluginMethod("ShareTarget", "consumePending", call);
        return call.getResolved();
    }

    /** A file of another app's: outside this app's storage unless {@code dir} is given. */
    private static Uri file(String name, byte[] bytes) throws Exception {
        // A fresh temp directory per call, outside the app's files and cache directories.
        return file(Files.createTempDirectory("other-app").toFile(), name, bytes);
    }

    private static Uri file(File dir, String name, byte[] bytes) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    private static void assertStaged(JSONObject f, String name, String mime, byte[] bytes) throws Exception {
        File copy = new File(f.getString("path"));
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared"), copy.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(name, f.getString("name"));
        assertEquals(mime, f.getString("mime"));
        assertEquals(bytes.length, f.getLong("size"));
    }

    /**
     * Cold start with a batch (one stream unreadable, one a file in this app's own storage), then
     * a share through onNewIntent.
     */
    @Test
    public void filesAreStagedAndHandedOverOnce() throws Exception {
        byte[] a = "hello".getBytes(), b = {1, 2, 3, 4};
        // A file inside the app's own files directory; the test expects it to be left out of the
        // result.
        Uri own = file(RuntimeEnvironment.getApplication().getFilesDir(), "private.txt", a);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        file("a.txt", a), Uri.fromFile(new File("/nonexistent/gone.bin")), own, file("b.png", b))));
        ActivityController<MainActivity> c = launch(send);
        awaitEvent();
        JSONArray files = consume(c.get()).getJSONArray("files");
        assertEquals(2, files.length());
        assertStaged(files.getJSONObject(0), "a.txt", "text/plain", a);
        assertStaged(files.getJSONObject(1), "b.png", "image/png", b);
        // A second consume right after returns an empty files array, so the batch was handed over
        // once.
        assertEquals(0, consume(c.get()).getJSONArray("files").length());

        byte[] d = "%PDF".getBytes();
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, file("Report.PDF", d)));
        awaitEvent();
        // No permit is left after the second wait, so the new intent produced exactly one event.
        assertEquals("one event per batch", 0, events.availablePermits());
        files = consume(c.get()).getJSONArray("files");
        assertEquals(1, files.length());
        // The staged name keeps its upper-case extension exactly as given.
        assertStaged(files.getJSONObject(0), "Report.PDF", "application/pdf", d);
    }

    @Test
    public void textShareIsReportedAndDrainedOnce() throws Exception {
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see this").putExtra(Intent.EXTRA_SUBJECT, "Hi"));
        awaitEvent();
        JSObject r = consume(c.get());
        assertEquals("see this", r.getString("text"));
        assertEquals("Hi", r.getString("title"));
        assertEquals(0, r.getJSONArray("files").length());
        // After draining, the next result carries no text key.
        assertFalse(consume(c.get()).has("text"));
    }
}
