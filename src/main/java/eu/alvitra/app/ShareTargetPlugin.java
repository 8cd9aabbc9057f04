/*
 * Receives Android share intents with one or several items into a Capacitor plugin named
 * ShareTarget. Shared streams are copied as files under the app cache, and any subject and text
 * are held for JavaScript. load handles the launching intent and handleOnNewIntent handles later
 * ones; both go through consume. consume records the text at once and hands stream copying to a
 * single background thread, which fires shareReceived when done. JS then calls consumePending to
 * drain and reset the buffered files, title, text and url. One lock guards these pending fields,
 * which both the caller thread and the copy thread touch.
 */
package eu.alvitra.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {

    private static final String TAG = "ShareTarget";

    /** Subdirectory under cache/ where shared files are staged. */
    private static final String SHARE_DIR = "shared";

    /** Marker extra so a re-delivered intent is not processed twice. */
    private static final String EXTRA_HANDLED = "eu.alvitra.app.SHARE_HANDLED";

    /** Anything older than this is considered abandoned and swept. */
    private static final long STALE_AFTER_MS = 24L * 60 * 60 * 1000;

    /**
     * A single thread runs copy jobs one at a time in submission order, so batches from successive
     * intents are staged one after another and a sweep never overlaps a copy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();

    /** Files staged and not yet handed to JS. Drained by consumePending. */
    private final List<JSObject> pendingFiles = new ArrayList<>();
    private String pendingTitle;
    private String pendingText;
    private String pendingUrl;

    @Override
    public void load() {
        // The app may have been launched *by* a share intent (cold start).
        if (getActivity() != null) consume(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // The superclass call runs first; consume then marks this intent and makes it the activity
        // intent.
        super.handleOnNewIntent(intent);
        consume(intent);
    }

    /**
     * Resolves with title, text, url and files; anything not pending comes back null, or as an
     * empty list for files. Copying out and clearing happen in one locked block, so a file added
     * by the copy thread lands in either this result or the next one.
     */
    @PluginMethod
    public void consumePending(PluginCall call) {
        JSObject ret = new JSObject();
        JSArray files = new JSArray();
        synchronized (lock) {
            for (JSObject f : pendingFiles) files.put(f);
            pendingFiles.clear();
            ret.put("title", pendingTitle);
            ret.put("text", pendingText);
            ret.put("url", pendingUrl);
            pendingTitle = null;
            pendingText = null;
            pendingUrl = null;
        }
        ret.put("files", files);
        call.resolve(ret);
    }

    private void consume(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Other actions, such as a plain launcher start, return here before any marking.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;

        // Guard against the same intent being processed twice: tag it with a
        // handled marker and store it as the activity intent, so later
        // getIntent() reads see the marker.
        if (intent.getBooleanExtra(EXTRA_HANDLED, false)) return;
        intent.putExtra(EXTRA_HANDLED, true);
        if (getActivity() != null) getActivity().setIntent(intent);

        // ACTION_SEND carries at most one stream; for ACTION_SEND_MULTIPLE the list's null entries
        // are dropped.
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri one = getParcelableExtra(intent, Intent.EXTRA_STREAM);
            if (one != null) uris.add(one);
        } else {
            List<Uri> many = getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM);
            if (many != null) {
                for (Uri u : many) if (u != null) uris.add(u);
            }
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

        // Empty or missing text and subject leave any earlier pending value in place rather than
        // clearing it.
        synchronized (lock) {
            if (!TextUtils.isEmpty(text)) pendingText = text;
            if (!TextUtils.isEmpty(subject)) pendingTitle = subject;
        }

        // A text-only share fires the event at once on the calling thread, since there is nothing
        // to copy.
        if (uris.isEmpty()) {
            notifyListeners("shareReceived", new JSObject());
            return;
        }

        // Stale files are swept before each new batch, so the share directory is pruned only when
        // streams arrive.
        io.execute(() -> {
            sweepStale();
            for (Uri uri : uris) {
                JSObject copied = copyIn(uri);
                if (copied != null) {
                    synchronized (lock) { pendingFiles.add(copied); }
                }
            }
            // One event after all files are staged so a listener drains a
            // complete batch, not a partial one mid-copy.
            notifyListeners("shareReceived", new JSObject());
        });
    }

    /** Copy a shared stream into the cache dir and describe it for JS. */
    private JSObject copyIn(Uri uri) {
        // Returns null when the entry should be skipped. The rest of the batch still goes ahead.
        // A file URI into this app's own storage is skipped, so no private file reaches JS.
        if (isPrivateFile(uri)) return null;
        ContentResolver resolver = getContext().getContentResolver();
        String displayName = displayName(resolver, uri);
        String mime = mimeOf(resolver, uri, displayName);

        File dir = new File(getContext().getCacheDir(), SHARE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "could not create " + dir);
            return null;
        }
        // The millisecond prefix keeps copies of the same name apart: a display name "My
        // Photo.jpg" becomes something like 1234-My_Photo.jpg.
        File out = new File(dir, System.currentTimeMillis() + "-" + sanitize(displayName));

        long size = 0;
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            // A provider that gives no stream makes this entry come back null, so it is skipped.
            if (in == null) return null;
            byte[] buf = new byte[64 * 1024];
            int n;
            // read returns -1 at end of stream and the loop also stops on 0; size counts only the
            // bytes actually written.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                size += n;
            }
        } catch (Exception e) {
            // Deleting the partial copy keeps a truncated file out of the results.
            Log.w(TAG, "copy failed for " + uri, e);
            //noinspection ResultOfMethodCallIgnored
            out.delete();
            return null;
        }

        // path is the staged copy, name the unsanitized display name, size the byte count written.
        JSObject f = new JSObject();
        f.put("path", out.getAbsolutePath());
        f.put("name", displayName);
        f.put("mime", mime);
        f.put("size", size);
        return f;
    }

    /**
     * Tries the provider's DISPLAY_NAME for content URIs, then the last path segment, then
     * shared-file plus an extension from the resolver's MIME type, for example shared-file.pdf for
     * application/pdf. A failing query only logs and falls through.
     */
    private String displayName(ContentResolver resolver, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        String n = c.getString(idx);
                        if (!TextUtils.isEmpty(n)) return n;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "display name lookup failed for " + uri, e);
            }
        }
        String last = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(last)) return last;
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        return "shared-file" + (ext != null ? "." + ext : "");
    }

    /**
     * A specific resolver type wins. A missing or generic octet-stream type falls back to the
     * display name's extension: Report.PDF gives pdf and then application/pdf. A name with no dot
     * or with a trailing dot stays application/octet-stream.
     */
    private String mimeOf(ContentResolver resolver, Uri uri, String displayName) {
        String t = resolver.getType(uri);
        if (!TextUtils.isEmpty(t) && !"application/octet-stream".equals(t)) return t;
        int dot = displayName.lastIndexOf('.');
        if (dot >= 0 && dot < displayName.length() - 1) {
            String ext = displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
            String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (!TextUtils.isEmpty(guessed)) return guessed;
        }
        return "application/octet-stream";
    }

    /** True for a file URI whose real path lies in this app's data directory. */
    private boolean isPrivateFile(Uri uri) {
        // Only file URIs are checked, so content URIs always return false here.
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) return false;
        try {
            // Canonical paths resolve symlinks and .. segments before the prefix test. The
            // appended separator stops a sibling directory that shares the prefix from matching.
            // If either path can't be resolved, the URI counts as private and is skipped.
            String data = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
            return new File(uri.getPath()).getCanonicalPath().startsWith(data + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Deletes top-level entries of the share directory last modified more than STALE_AFTER_MS ago;
     * a missing directory lists as null and nothing happens.
     */
    private void sweepStale() {
        File dir = new File(getContext().getCacheDir(), SHARE_DIR);
        File[] kids = dir.listFiles();
        if (kids == null) return;
        long cutoff = System.currentTimeMillis() - STALE_AFTER_MS;
        for (File f : kids) {
            if (f.lastModified() < cutoff) f.delete();
        }
    }

    private static String sanitize(String name) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so the name can't add a path separator: "a/b c.txt" becomes "a_b_c.txt".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // Typed Intent.getParcelableExtra is API 33+; older devices use the untyped form.
    @SuppressWarnings("deprecation")
    private static Uri getParcelableExtra(Intent intent, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(key, Uri.class);
        }
        return intent.getParcelableExtra(key);
    }

    @SuppressWarnings("deprecation")
    private static List<Uri> getParcelableArrayListExtra(Intent intent, String key) {
        // Same API split as getParcelableExtra, for the list form that ACTION_SEND_MULTIPLE uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayListExtra(key, Uri.class);
        }
        return intent.getParcelableArrayListExtra(key);
    }
}
