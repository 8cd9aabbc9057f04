/*
 * Keeps each turn's text in pending, keyed by a fresh utterance id, and hands the ids to the
 * engine through say. The engine's start and done callbacks then drive onLine and, through
 * maybeFinish, the single onDone. speak and beginReply both start with reset, so whatever the
 * previous turn still had queued is forgotten before the new turn is armed.
 */
package eu.alvitra.app.car;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.car.app.CarContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Spoken replies through Android's {@link TextToSpeech}, in the language of
 * {@link CarPrefs#ttsLang()}.
 *
 * <p>One turn at a time: {@link #speak} says a whole reply; {@link #beginReply} arms a queue
 * that {@link #enqueue} fills sentence by sentence as the reply streams in, each shown through
 * onLine as it starts, and {@link #finishAfterQueue} fires onDone once the queue has been
 * spoken. A new turn or {@link #stop} drops the previous turn's utterances, so their late
 * engine callbacks find nothing and fire nothing.
 *
 * <p>Threading: callers are on the main thread; the engine's callbacks (any thread) are posted
 * there too, so all state is main-thread only. Text queued before the engine's onInit is held
 * and spoken on init; when the engine is unavailable each line is still shown and the turn
 * still completes, silently.
 */
final class CarTts {

    private static final String TAG = "AlvitraCar";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CarPrefs prefs;
    private final TextToSpeech tts;

    private boolean ready;   // onInit reported SUCCESS
    private boolean failed;  // onInit reported an error
    /**
     * The last language tag tried, so the same tag is not set again each turn even when it was
     * unavailable.
     */
    private String appliedLang;
    /**
     * Only grows and is never reset between turns.
     */
    private int nextId;
    /** The current turn's utterances not yet done: id -> text, in speaking order. */
    private final Map<String, String> pending = new LinkedHashMap<>();
    /** Ids queued before init, spoken in order once the engine is ready. */
    private final List<String> held = new ArrayList<>();
    private Runnable onDone;
    private Consumer<String> onLine;
    private boolean finishing; // the turn's text is all queued; onDone once pending drains

    /** The client is part of the caller's signature only: speech is synthesised on-device. */
    CarTts(CarContext ctx, CarPrefs prefs, CarAssistantClient client) {
        this.prefs = prefs;
        // onInit may arrive on another thread; posting it keeps ready, failed and held main-thread
        // only.
        tts = new TextToSpeech(ctx, status -> main.post(() -> onInit(status)));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { main.post(() -> started(id)); }
            @Override public void onDone(String id) { main.post(() -> finished(id)); }
            // A failed utterance counts as finished, so an engine error cannot leave the turn
            // waiting for onDone.
            @Override public void onError(String id) { main.post(() -> finished(id)); }
        });
    }

    /** Speak a whole reply now (flushing anything playing); onDone when it has been spoken. */
    void speak(String text, Runnable onDone) {
        reset();
        this.onDone = onDone;
        // The whole reply is one utterance, so the turn is complete as soon as that utterance is
        // done.
        finishing = true;
        applyLang();
        // With empty text there is nothing to say, so onDone runs at once.
        if (text == null || text.isEmpty()) maybeFinish();
        else say(add(text), TextToSpeech.QUEUE_FLUSH);
    }

    /** Arm a streamed reply: onLine(sentence) as each starts, onDone after finishAfterQueue. */
    void beginReply(Runnable onDone, Consumer<String> onLine) {
        // finishing stays false until finishAfterQueue, so pending emptying between sentences does
        // not fire onDone early.
        reset();
        this.onDone = onDone;
        this.onLine = onLine;
        applyLang();
    }

    /** Speak one sentence after those queued before it. */
    void enqueue(String sentence) {
        // Empty sentences are never added, so they cannot show a blank line.
        if (sentence == null || sentence.isEmpty()) return;
        say(add(sentence), TextToSpeech.QUEUE_ADD);
    }

    /** No more sentences this turn: onDone once the queue is spoken (at once if it is). */
    void finishAfterQueue() {
        finishing = true;
        maybeFinish();
    }

    /** Silence the engine and drop the turn; its onDone never fires. */
    void stop() {
        reset();
        // State is dropped first, so any callbacks still arriving for the stopped utterances find
        // no pending ids and fire nothing.
        tts.stop();
    }

    private void reset() {
        pending.clear();
        held.clear();
        onDone = null;
        onLine = null;
        finishing = false;
    }

    private String add(String text) {
        // Ids run u1, u2 and so on across turns and are never reused, so a late callback from a
        // dropped turn cannot match an id of the current one.
        String id = "u" + (++nextId);
        pending.put(id, text);
        return id;
    }

    /** Hand one utterance to the engine, or hold it until init. */
    private void say(String id, int queueMode) {
        // Neither ready nor failed means onInit has not come yet.
        if (!ready && !failed) {
            held.add(id);
            return;
        }
        // The text is spoken only when the engine is ready and accepts it; otherwise control falls
        // through to the silent path.
        if (ready && tts.speak(pending.get(id), queueMode, null, id) == TextToSpeech.SUCCESS) return;
        // No engine: still show the line and complete the turn.
        CarLog.w(TAG, "tts unavailable, line not spoken");
        // Posted rather than called, so onLine and onDone run after the current call returns.
        main.post(() -> { started(id); finished(id); });
    }

    private void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        failed = !ready;
        CarLog.d(TAG, "tts init status=" + status);
        applyLang();
        // Copied and cleared before replaying. With ready or failed now set, say no longer holds
        // ids, and every held id is replayed with QUEUE_ADD in its original order.
        List<String> ids = new ArrayList<>(held);
        held.clear();
        for (String id : ids) say(id, TextToSpeech.QUEUE_ADD);
    }

    /** Set on init, and again per turn so a Settings change applies to the next reply. */
    private void applyLang() {
        String lang = prefs.ttsLang();
        // Before init the language waits; appliedLang stays unchanged, so the call from onInit
        // sets it.
        if (!ready || lang == null || lang.equals(appliedLang)) return;
        appliedLang = lang;
        int r = tts.setLanguage(Locale.forLanguageTag(lang));
        // setLanguage reports missing data or an unsupported language with a negative code.
        if (r < 0) CarLog.w(TAG, "tts language " + lang + " unavailable (" + r + ")");
    }

    private void started(String id) {
        String text = pending.get(id);
        // A dropped turn's ids are gone from pending, so its lines are never shown.
        if (text != null && onLine != null) onLine.accept(text);
    }

    private void finished(String id) {
        // remove returns null for an id dropped with an earlier turn, which then cannot end the
        // current turn.
        if (pending.remove(id) != null) maybeFinish();
    }

    private void maybeFinish() {
        // All three must hold: the turn's text is all queued, nothing is left unspoken, and onDone
        // has not fired yet.
        if (!finishing || !pending.isEmpty() || onDone == null) return;
        Runnable done = onDone;
        onDone = null; // once per turn
        done.run();
    }
}
