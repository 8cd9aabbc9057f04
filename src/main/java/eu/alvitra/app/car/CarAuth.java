/*
 * Signs the car in with a device code and keeps it signed in. startDeviceAuth gets a code.
 * awaitAuthorization polls on the caller's thread until the driver acts, then stores the tokens
 * through store. accessTokenOrNull later reads those same preferences and refreshes under a
 * process-wide lock when the access token is near expiry. hasCredentials looks only at the refresh
 * token, so a sign-in whose response carried none counts as signed out.
 */
package eu.alvitra.app.car;

import android.content.Context;
import android.content.SharedPreferences;

import eu.alvitra.app.R;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The car's sign-in: runs the device authorization flow, keeps the tokens in the app's
 * SharedPreferences and hands out a fresh access token, refreshing it when it has expired.
 */
public final class CarAuth {

    private static final String TAG = "AlvitraCar";
    private static final String FILE = "alvitra_auth";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";
    /**
     * The three preference keys are always written together by store; the expiry is an absolute
     * wall-clock time in milliseconds, not a lifetime.
     */
    private static final String KEY_EXPIRES_AT = "access_expires_at";
    /** A token this close to expiry is refreshed now rather than failing mid-request. */
    private static final long EXPIRY_MARGIN_MS = 30_000;
    /** Cancel flag and expiry are checked this often while waiting between polls. */
    private static final long POLL_STEP_MS = 100;
    /**
     * Every screen builds its own CarAuth; one process-wide lock keeps two of them from spending
     * the same refresh token twice.
     */
    private static final Object REFRESH_LOCK = new Object();

    /**
     * What awaitAuthorization ended with: approval with tokens stored, the code running out, the
     * driver refusing, a network or unknown error, or the cancel flag or a thread interrupt.
     */
    public enum AuthOutcome { SUCCESS, EXPIRED, DENIED, ERROR, CANCELLED }

    private final SharedPreferences prefs;
    private final DeviceAuthClient client;

    /**
     * Only the application context is used, for the preferences file and the API base resource;
     * ctx itself is not kept.
     */
    public CarAuth(Context ctx) {
        Context app = ctx.getApplicationContext();
        prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        client = new DeviceAuthClient(app.getString(R.string.alvitra_api_base));
    }

    /**
     * First step of sign-in; the returned code's interval, expiry and device code feed
     * awaitAuthorization.
     */
    public DeviceAuthClient.DeviceCode startDeviceAuth() throws IOException {
        return client.start();
    }

    /** Polls the token endpoint until the driver approves or denies, the code expires, or
     *  {@code cancelled} is set. Blocks the calling thread. */
    public AuthOutcome awaitAuthorization(DeviceAuthClient.DeviceCode dc, AtomicBoolean cancelled) {
        // The server's interval in seconds, e.g. 5 s becomes 5000 ms; only slow_down changes it,
        // and only upward.
        long intervalMs = dc.intervalS * 1000L;
        while (true) {
            // Wait the interval before each poll, in small steps so a cancel lands quickly.
            long pollAt = System.currentTimeMillis() + intervalMs;
            // Code expiry is checked only between steps of this wait, so it stops the loop at most
            // one step late and before the next poll.
            while (System.currentTimeMillis() < pollAt) {
                if (cancelled.get()) return AuthOutcome.CANCELLED;
                if (System.currentTimeMillis() >= dc.expiresAtMs) return AuthOutcome.EXPIRED;
                try {
                    Thread.sleep(POLL_STEP_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and treats the interrupt like a
                    // cancel.
                    Thread.currentThread().interrupt();
                    return AuthOutcome.CANCELLED;
                }
            }
            // The wait can end without re-reading the flag after its last step, so it is checked
            // once more before spending a request.
            if (cancelled.get()) return AuthOutcome.CANCELLED;
            DeviceAuthClient.TokenResult r;
            try {
                r = client.poll(dc.deviceCode);
            } catch (IOException e) {
                CarLog.w(TAG, "device token poll failed: " + e.getMessage());
                return AuthOutcome.ERROR;
            }
            // No error means the token response was granted.
            if (r.error == null) {
                // No earlier refresh token exists, so a response without one leaves none stored
                // and hasCredentials returns false.
                store(r, null);
                CarLog.d(TAG, "device auth: signed in");
                return AuthOutcome.SUCCESS;
            }
            // authorization_pending just loops to wait again; slow_down lengthens every later
            // wait, e.g. 5000 ms becomes 10000 after one and 15000 after two.
            switch (r.error) {
                case "authorization_pending":
                    break;
                case "slow_down":
                    intervalMs += 5_000; // RFC 8628 §3.5: every slow_down adds 5 s for good
                    break;
                case "access_denied":
                    return AuthOutcome.DENIED;
                case "expired_token":
                    return AuthOutcome.EXPIRED;
                default:
                    CarLog.w(TAG, "device auth error: " + r.error);
                    return AuthOutcome.ERROR;
            }
        }
    }

    /** Warms the access token off the main thread so the first turn skips the refresh. */
    public void prewarmAsync() {
        // The returned token is dropped; the point of the call is the refresh it stores in the
        // preferences.
        new Thread(this::accessTokenOrNull, "alvitra-car-auth-prewarm").start();
    }

    /**
     * A valid access token, refreshed if needed; null when signed out or the refresh could not
     * run. A refused refresh clears the credentials (sign in again); a network failure keeps
     * them for the next try. Does network I/O: never call on the main thread.
     */
    public String accessTokenOrNull() {
        // The lock covers the check, the network refresh and the store, so a second caller waits
        // and then finds the new token instead of sending the old refresh token again.
        synchronized (REFRESH_LOCK) {
            String access = prefs.getString(KEY_ACCESS, null);
            // The token is reused only while more than the margin is left: with expires_in 3600 s
            // it serves until 3570 s after it was stored. A missing expiry reads as 0, which
            // forces a refresh.
            if (access != null
                    && System.currentTimeMillis() < prefs.getLong(KEY_EXPIRES_AT, 0) - EXPIRY_MARGIN_MS) {
                return access;
            }
            String refresh = prefs.getString(KEY_REFRESH, null);
            if (refresh == null) return null;
            try {
                DeviceAuthClient.TokenResult r = client.refresh(refresh);
                if (r.error != null) {
                    CarLog.w(TAG, "refresh refused (" + r.error + "): signing out");
                    // Clears every key in this preferences file, so hasCredentials turns false.
                    prefs.edit().clear().apply();
                    return null;
                }
                // Passing the current refresh token keeps it when the server does not send a new
                // one.
                store(r, refresh);
                return r.accessToken;
            } catch (IOException e) {
                CarLog.w(TAG, "refresh failed: " + e.getMessage());
                return null;
            }
        }
    }

    public boolean hasCredentials() {
        return prefs.getString(KEY_REFRESH, null) != null;
    }

    /** Saves new tokens; a response without a refresh token keeps {@code oldRefresh}. */
    private void store(DeviceAuthClient.TokenResult r, String oldRefresh) {
        // The expiry is now plus expires_in, e.g. 3600 s adds 3,600,000 ms. apply updates the
        // in-memory preferences at once and writes the file in the background.
        prefs.edit()
                .putString(KEY_ACCESS, r.accessToken)
                .putString(KEY_REFRESH, r.refreshToken != null ? r.refreshToken : oldRefresh)
                .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + r.expiresInS * 1000L)
                .apply();
    }
}
