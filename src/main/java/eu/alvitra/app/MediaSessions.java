/*
 * Picks one of the phone's active media sessions through MediaSessionManager and sends it a
 * transport command. MediaNotificationListener's component is passed because the system only lists
 * sessions to an enabled notification listener. This is a stateless static helper.
 */
package eu.alvitra.app;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import java.util.List;

/** Playback control of the phone's active media session (the assistant's media actions). */
public final class MediaSessions {

    /**
     * No instances: the class has only static methods.
     */
    private MediaSessions() {}

    /**
     * Send "play", "pause", "next" or "previous" to the session that is playing (for "play",
     * else the first active one). False when there is no such session or the action is
     * unknown. Throws SecurityException while notification access is not granted.
     */
    public static boolean control(Context ctx, String action) {
        MediaSessionManager msm = ctx.getSystemService(MediaSessionManager.class);
        List<MediaController> sessions = msm.getActiveSessions(
                new ComponentName(ctx, MediaNotificationListener.class));
        MediaController target = null;
        for (MediaController c : sessions) {
            PlaybackState s = c.getPlaybackState();
            // The first session reporting STATE_PLAYING wins, whatever the action.
            if (s != null && s.getState() == PlaybackState.STATE_PLAYING) {
                target = c;
                break;
            }
        }
        // Only play falls back to the first listed session when nothing is playing. For example,
        // with one paused session, play resumes it but pause returns false.
        if (target == null && "play".equals(action) && !sessions.isEmpty()) target = sessions.get(0);
        // A null action is turned away here, before the switch, which would throw
        // NullPointerException on null.
        if (target == null || action == null) return false;
        MediaController.TransportControls t = target.getTransportControls();
        switch (action) {
            case "play": t.play(); return true;
            case "pause": t.pause(); return true;
            case "next": t.skipToNext(); return true;
            case "previous": t.skipToPrevious(); return true;
            default: return false;
        }
    }
}
