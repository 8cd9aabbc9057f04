package eu.alvitra.app.assist;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Energy-based voice-activity detection over a real AudioRecord. Ends either
 * on {@link #stop} from the caller, or automatically: once speech has been
 * heard, a stretch of {@link #VAD_SILENCE_MS} of continuous silence ends the
 * utterance; if no speech is ever heard, {@link #VAD_NO_SPEECH_MS} gives up
 * instead of recording forever. {@link #MAX_RECORD_MS} stays as a hard
 * backstop regardless of what the detector does.
 */
public final class PhoneVoiceRecorder {

    private static final String TAG = "AlvitraAssist";
    private static final int SAMPLE_RATE = 16000;
    private static final long MAX_RECORD_MS = 30_000;
    // How long after speech was first detected, a continuous stretch of silence ends the utterance.
    private static final long VAD_SILENCE_MS = 1_200;
    // How long after starting to record, if no speech is ever detected, give up instead of recording forever.
    private static final long VAD_NO_SPEECH_MS = 6_000;
    // RMS (16-bit samples) must reach both this floor and VAD_SPEECH_FACTOR x the ambient level measured at the start of recording before it counts as speech
    private static final double VAD_MIN_RMS = 400.0;
    private static final double VAD_SPEECH_FACTOR = 3.0;
    // Initial stretch treated as the ambient-noise calibration window (speech-onset detection doesn't count this toward energy).
    private static final long VAD_CALIBRATE_MS = 300;

    /**
     * Volatile so that stop() called from another thread is seen by the record loop. Raised from
     * the start, so a stop() that comes before {@link #record} opens the mic is kept.
     */
    private volatile boolean recording = true;

    /** Stops an in-progress {@link #record}. */
    public void stop() {
        recording = false;
    }

    /**
     * Captures mono PCM16 at {@link #SAMPLE_RATE} and returns the raw PCM
     * bytes, or an empty array if the mic couldn't be initialized (permission
     * missing, or another app holds it). Blocks the calling thread until
     * {@link #stop} is called, the voice-activity detector ends the recording,
     * or {@link #MAX_RECORD_MS} elapses — run it off the UI thread.
     */
    public byte[] record() {
        int minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the format is unsupported, which the
        // floor also covers. 16000 bytes of mono PCM16 is 8000 samples, which is half a second.
        int bufSize = Math.max(minBuf, SAMPLE_RATE); // at least 0.5s of PCM16

        AudioRecord rec;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        } catch (Exception e) {
            Log.w(TAG, "AudioRecord init failed: " + e.getMessage());
            return new byte[0];
        }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            try { rec.release(); } catch (Exception ignored) {}
            Log.w(TAG, "AudioRecord not initialized (mic permission?)");
            return new byte[0];
        }

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // 2048 bytes is 1024 samples, which is 64 ms per read at 16 kHz.
        byte[] buf = new byte[2048];
        try {
            rec.startRecording();
            long start = System.currentTimeMillis();
            double calibrationRmsSum = 0;
            int calibrationFrames = 0;
            double speechThreshold = -1; // set once the calibration window is done
            boolean speechStarted = false;
            long lastVoiceAt = start;
            while (recording) {
                long now = System.currentTimeMillis();
                // The limit is checked before each blocking read, so the recording can overshoot
                // by up to one read.
                if (now - start >= MAX_RECORD_MS) break;
                int n = rec.read(buf, 0, buf.length);
                // Failed or empty reads are skipped; only stop() or the time checks end the loop
                // then.
                if (n <= 0) continue;
                // All audio is kept, including the calibration window.
                pcm.write(buf, 0, n);
                double rms = rms16(buf, n);
                if (speechThreshold < 0) {
                    // Still calibrating ambient level for the first VAD_CALIBRATE_MS — don't start judging speech-vs-silence yet.
                    calibrationRmsSum += rms;
                    calibrationFrames++;
                    if (now - start >= VAD_CALIBRATE_MS) {
                        // For example, an ambient level of 100 gives max(300, 400) = 400, while an
                        // ambient level of 200 gives 600.
                        double ambient = calibrationRmsSum / Math.max(1, calibrationFrames);
                        speechThreshold = Math.max(ambient * VAD_SPEECH_FACTOR, VAD_MIN_RMS);
                    }
                    continue;
                }
                if (rms >= speechThreshold) {
                    speechStarted = true;
                    lastVoiceAt = now;
                }
                boolean endedAfterSpeech = speechStarted && (now - lastVoiceAt) >= VAD_SILENCE_MS;
                // The no-speech timeout counts from start, so it includes the calibration window.
                boolean noSpeechTimeout = !speechStarted && (now - start) >= VAD_NO_SPEECH_MS;
                if (endedAfterSpeech || noSpeechTimeout) break;
            }
        } catch (Exception e) {
            Log.w(TAG, "record loop: " + e.getMessage());
        } finally {
            // Releases the mic on every exit path, including exceptions.
            recording = false;
            try { rec.stop(); } catch (Exception ignored) {}
            try { rec.release(); } catch (Exception ignored) {}
        }

        // After an exception this is whatever was captured before it; the result can be empty.
        return pcm.toByteArray();
    }

    /** RMS amplitude of a little-endian PCM16 buffer (first {@code length} bytes). */
    private static double rms16(byte[] buffer, int length) {
        // A trailing odd byte is ignored.
        int sampleBytes = length & ~1; // even only (16-bit samples)
        if (sampleBytes < 2) return 0;
        long sumSquares = 0;
        for (int i = 0; i < sampleBytes; i += 2) {
            // The low byte is masked to unsigned and the short cast restores the sign, e.g. bytes
            // 0x00, 0x80 give -32768.
            int sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
            // A long is needed because 1024 samples of 32768² sum to about 1.1e12, far past the
            // int range.
            sumSquares += (long) sample * sample;
        }
        int sampleCount = sampleBytes / 2;
        return Math.sqrt((double) sumSquares / sampleCount);
    }
}
