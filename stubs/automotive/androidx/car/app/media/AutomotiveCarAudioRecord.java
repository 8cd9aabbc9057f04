// Stand-in for androidx.car.app:app-automotive's AutomotiveCarAudioRecord, which is not served
// here. CarAudioRecord.create(CarContext) loads this class by name, through its public
// (CarContext) constructor, when the app runs on an automotive (AAOS) build: there the car's
// own microphone is read directly through android.media.AudioRecord.
package androidx.car.app.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.car.app.CarContext;

/** Reads the car microphone as 16 kHz mono 16-bit PCM. */
public class AutomotiveCarAudioRecord extends CarAudioRecord {

    private volatile AudioRecord record;

    public AutomotiveCarAudioRecord(CarContext carContext) {
        super(carContext);
    }

    @SuppressLint("MissingPermission") // the caller asks for RECORD_AUDIO first
    @Override
    protected void startRecordingInternal(OpenMicrophoneResponse response) {
        AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                AUDIO_CONTENT_SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, AUDIO_CONTENT_BUFFER_SIZE);
        r.startRecording();
        record = r;
    }

    @Override
    protected void stopRecordingInternal() {
        // Called again after an earlier stop: nothing left to release.
        AudioRecord r = record;
        record = null;
        if (r == null) return;
        r.stop();
        r.release();
    }

    @Override
    protected int readInternal(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        AudioRecord r = record;
        return r == null ? -1 : r.read(audioData, offsetInBytes, sizeInBytes);
    }
}
