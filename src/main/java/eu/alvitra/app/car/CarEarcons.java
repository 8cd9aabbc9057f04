/*
 * Plays the turn's audio cues through two tone generators made once per instance: a louder one for
 * one-shot cues and a quieter one for the repeating pulse. The pulse is a self-reposting Runnable
 * on the main looper, driven by setPulse. Every sound goes through play, which checks the earcon
 * preference each time, so a Settings change applies to the next cue. release stops the pulse and
 * frees both generators, after which every call is silent.
 */
package eu.alvitra.app.car;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarContext;

/**
 * Short audio cues for the turn: listening starts / ends, cancel, and a soft pulse repeating
 * while the assistant thinks or runs a tool. Played only while
 * {@link CarPrefs#earconsEnabled()}; silent if no {@link ToneGenerator} can be made.
 */
final class CarEarcons {

    /** What the repeating pulse signals; each has its own tone. */
    enum Pulse { THINKING, TOOL }

    private static final String TAG = "AlvitraCar";
    /**
     * The gap between pulse tones, and also the delay before the first one.
     */
    private static final long PULSE_EVERY_MS = 1500;

    private final CarPrefs prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Cues at a clear volume; the pulse quieter so it stays in the background.
    private volatile ToneGenerator cue = make(80);
    private volatile ToneGenerator soft = make(35);
    /**
     * Read and written only on the main thread, by setPulse and pulseTick.
     */
    private Pulse pulse;

    private final Runnable pulseTick = new Runnable() {
        @Override public void run() {
            // Ends a tick that runs after the pulse was cleared.
            if (pulse == null) return;
            play(soft, pulse == Pulse.THINKING ? ToneGenerator.TONE_PROP_BEEP
                    : ToneGenerator.TONE_PROP_PROMPT, 80);
            // The tick reposts itself, so one tone sounds every 1.5 s until setPulse removes it.
            main.postDelayed(this, PULSE_EVERY_MS);
        }
    };

    CarEarcons(CarContext ctx, CarPrefs prefs) {
        this.prefs = prefs;
    }

    /** The cue before the mic opens; true only when it actually played. */
    boolean playListenStart() {
        return play(cue, ToneGenerator.TONE_PROP_BEEP2, 150);
    }

    void playListenEnd() {
        play(cue, ToneGenerator.TONE_PROP_ACK, 120);
    }

    void playCancel() {
        play(cue, ToneGenerator.TONE_PROP_NACK, 200);
    }

    /**
     * Start (or switch) the repeating pulse; null stops it. The same pulse again keeps its
     * rhythm. Main thread. The first tick comes one period later, clear of the cue before it.
     */
    void setPulse(Pulse p) {
        if (p == pulse) return;
        // Removing the pending tick before switching keeps at most one tick chain posted.
        main.removeCallbacks(pulseTick);
        pulse = p;
        if (p != null) main.postDelayed(pulseTick, PULSE_EVERY_MS);
    }

    void release() {
        setPulse(null);
        // The fields are nulled before the generators are released, so play, which reads them,
        // finds null and stays silent afterwards.
        ToneGenerator c = cue, s = soft;
        cue = null;
        soft = null;
        if (c != null) c.release();
        if (s != null) s.release();
    }

    private boolean play(ToneGenerator g, int tone, int ms) {
        // Returns false both when there is no generator and when earcons are off; playListenStart
        // passes this result to its caller.
        if (g == null || !prefs.earconsEnabled()) return false;
        try {
            return g.startTone(tone, ms);
        } catch (Exception e) {
            return false;
        }
    }

    private static ToneGenerator make(int volume) {
        try {
            return new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
        } catch (Exception e) {
            CarLog.w(TAG, "no tone generator: " + e.getMessage());
            return null;
        }
    }
}
