/*
 * Builds a share Intent from the -Dfiles and -Dtext system properties and launches MainActivity
 * with it under Robolectric. It then waits for the ShareTarget plugin's shareReceived event, calls
 * consumePending and prints the resolved JSON. The listener is added after buildActivity but
 * before setup, because setup runs the cold start that fires the event.
 */
package eu.alvitra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shares files and/or text with the app as another app would, and prints what the JS side gets
 * from consumePending. Run from the project root:
 * <pre>
 * mvn -q test -Dtest=ShareTargetExample -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dfiles=/path/a.txt,/path/b.png -Dtext="hello"
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetExample {

    @Test
    public void run() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        // An unset property splits to one empty string, which the isEmpty check skips, so no files
        // gives an empty list. Relative paths become absolute file URIs.
        for (String p : System.getProperty("files", "").split(",")) {
            if (!p.isEmpty()) uris.add(Uri.fromFile(new File(p).getAbsoluteFile()));
        }
        // Two or more URIs need SEND_MULTIPLE with a list extra, and one URI goes as a single
        // stream extra. With none, only the text (if any) is shared.
        Intent share = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("*/*");
        if (uris.size() > 1) share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        if (uris.size() == 1) share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        if (System.getProperty("text") != null) share.putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));

        // The share launches the app (cold start); the JS side listens before it loads.
        CountDownLatch received = new CountDownLatch(1);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, share);
        app.get().addListener("ShareTarget", "shareReceived", data -> received.countDown());
        app.setup();
        // Fails after 30 seconds without the event instead of hanging.
        if (!received.await(30, TimeUnit.SECONDS)) throw new AssertionError("no shareReceived");
        // Drains the main looper's pending tasks so the plugin has settled before consumePending
        // reads its state.
        shadowOf(Looper.getMainLooper()).idle();

        PluginCall call = new PluginCall();
        app.get().callPluginMethod("ShareTarget", "consumePending", call);
        // toString(2) pretty-prints the resolved object with a two-space indent.
        System.out.println("consumePending -> " + call.getResolved().toString(2));
    }
}
