/*
 * Each message goes to logcat at once. Once init has set the file, it is also appended there as a
 * timestamped line.
 */
package eu.alvitra.app.car;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Car logging: logcat plus a plain file in the app's files dir (files/alvitra_car.log), so a
 * drive's trace can be read back without a debugger attached to the head unit. Before
 * {@link #init} only logcat is written; file errors are swallowed.
 */
final class CarLog {

    private static volatile File file;

    private CarLog() {}

    static void init(Context ctx) {
        // Only the first call sets the file; later calls keep it.
        if (file == null) file = new File(ctx.getFilesDir(), "alvitra_car.log");
    }

    static void d(String tag, String msg) {
        Log.d(tag, msg);
        append("D", tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
        append("W", tag, msg);
    }

    /**
     * Synchronized so that lines from concurrent threads are written one at a time. The file is
     * opened in append mode and closed again for every line.
     */
    private static synchronized void append(String level, String tag, String msg) {
        File f = file;
        if (f == null) return;
        try (FileWriter out = new FileWriter(f, true)) {
            // Each line reads as time, the level letter D or W, then tag: message.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            out.write(time + " " + level + " " + tag + ": " + msg + "\n");
        } catch (Exception ignored) {
        }
    }
}
