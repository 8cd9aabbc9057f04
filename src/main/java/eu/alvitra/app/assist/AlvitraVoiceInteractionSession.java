/*
 * Shows the phone assistant UI and runs one voice turn per show. onShow bumps the turn number,
 * checks credentials, then starts a PhoneVoiceRecorder and a worker thread running runTurn. The
 * worker records, transcribes and chats through CarAssistantClient, and sends every update through
 * post to show on the main thread. The volatile turn counter is the shared guard: endTurn (from
 * onShow or onHide) increments it, stops the recorder and aborts the client's request, and show
 * drops any update whose id is stale. The views exist only after onCreateContentView, so show
 * checks text before touching them.
 */
package eu.alvitra.app.assist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.alvitra.app.car.CarAssistantClient;

/**
 * One phone assistant session: the grid backdrop, the waveform and a line of text. Each show
 * records one utterance (until the detector or a tap ends it), then transcribes it and runs one
 * chat turn through the car app's client, showing what was heard, each status and the reply.
 * The phone has no sign-in of its own: it uses the car app's stored credentials.
 */
public final class AlvitraVoiceInteractionSession extends VoiceInteractionSession {

    private static final int LISTENING = 0xFF39FF88; // the brand accent, as in the two views
    private static final int THINKING = 0xFFFFB340; // amber while the backend works
    private static final String SIGN_IN = "Sign in to Alvitra in the car app first";
    private static final int MATCH = FrameLayout.LayoutParams.MATCH_PARENT;

    /**
     * One client per session, shared by every turn. Its abortActiveTurn is what cuts a running
     * request.
     */
    private final CarAssistantClient client;
    /**
     * Worker threads reach the views only through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WaveformView waveform;
    private TextView text;
    /** The running turn's recorder, for a tap or onHide to stop. */
    private volatile PhoneVoiceRecorder recorder;
    /**
     * Bumped whenever a turn ends early (hide, or a new show). A worker whose number is no longer
     * current drops what it has, so the session never shows a stale turn.
     */
    private volatile int turn;

    public AlvitraVoiceInteractionSession(Context ctx) {
        super(ctx);
        client = new CarAssistantClient(ctx);
    }

    @Override
    public View onCreateContentView() {
        Context ctx = getContext();
        // Density turns dp into pixels. At 2.0 the waveform is 240 px tall and the padding 48 px,
        // with 144 px below the text.
        float dp = ctx.getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(ctx);
        root.addView(new GridBackgroundView(ctx), new FrameLayout.LayoutParams(MATCH, MATCH));
        waveform = new WaveformView(ctx);
        root.addView(waveform, new FrameLayout.LayoutParams(MATCH, (int) (120 * dp), Gravity.CENTER));
        text = new TextView(ctx);
        text.setTextColor(0xFFF0F0F5);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (24 * dp);
        text.setPadding(pad, pad, pad, pad * 3);
        root.addView(text, new FrameLayout.LayoutParams(MATCH,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // A tap ends the recording early; the turn goes on with what was heard so far.
        root.setOnClickListener(v -> {
            // The volatile field is read once, so it cannot change between the null check and
            // stop.
            PhoneVoiceRecorder r = recorder;
            if (r != null) r.stop();
        });
        return root;
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);
        endTurn(); // shown again while a turn runs: that one ends, a new one starts
        // The id is captured after endTurn's bump, and every later update of this turn carries it.
        int id = turn;
        // Without stored credentials no turn can succeed, so the mic stays closed (as the car
        // screen offers only Sign in then).
        if (!client.hasCredentials()) {
            // The waveform stays still and no worker starts, so this line stays until the next
            // show.
            show(id, LISTENING, false, null, SIGN_IN);
            return;
        }
        PhoneVoiceRecorder rec = new PhoneVoiceRecorder();
        // Published before the worker starts, so a tap or endTurn can stop this recorder at once.
        recorder = rec;
        show(id, LISTENING, true, null, "Listening…");
        // The blocking recording and HTTP calls run on this worker, so the main thread never waits
        // on them.
        new Thread(() -> runTurn(id, rec), "AlvitraAssistTurn").start();
    }

    @Override
    public void onHide() {
        super.onHide();
        endTurn();
        if (waveform != null) waveform.setRunning(false);
    }

    /** Stops the running turn's recording and request; its worker then drops what it has. */
    private void endTurn() {
        // Only onShow and onHide call endTurn, and both run on the main thread, so the non-atomic
        // increment loses no update.
        turn++;
        PhoneVoiceRecorder r = recorder;
        if (r != null) r.stop();
        // This also aborts a request of an earlier turn. transcribe clears the flag when the next
        // turn starts.
        client.abortActiveTurn();
    }

    /** The turn on a worker thread: record, then transcribe and chat. */
    private void runTurn(int id, PhoneVoiceRecorder rec) {
        // Blocks until the detector ends the utterance or stop is called by a tap or endTurn.
        byte[] pcm = rec.record();
        // A hide or a new show during recording made this turn stale, so its audio is dropped.
        if (id != turn) return;
        // The recorder returns nothing when the mic could not be opened, or a tap stopped it first.
        if (pcm.length == 0) {
            post(id, LISTENING, false, null, "No audio: allow Alvitra to use the microphone");
            return;
        }
        post(id, THINKING, true, null, "Thinking…");
        String heard = null;
        String line;
        try {
            // A null token ends the turn with the sign-in line without calling the backend.
            String jwt = client.accessTokenOrNull();
            if (jwt == null) {
                line = SIGN_IN;
            } else {
                heard = client.transcribe(pcm, jwt);
                // Checked again because transcription can take long and the session may have moved
                // on meanwhile.
                if (id != turn) return;
                if (heard.isEmpty()) {
                    heard = null;
                    line = "(didn’t catch that)";
                } else {
                    // An effectively final copy, so the callbacks below can capture it.
                    String said = heard;
                    post(id, THINKING, true, said, "Thinking…");
                    // Streamed sentences accumulate, and each post shows the whole reply so far,
                    // e.g. "Hi." then "Hi. It's sunny."
                    StringBuilder reply = new StringBuilder();
                    // chat runs both callbacks on this worker thread, so they hand their text to
                    // post.
                    CarAssistantClient.CarChatResult chat = client.chat(said, jwt,
                            status -> post(id, THINKING, true, said, status),
                            sentence -> {
                                if (reply.length() > 0) reply.append(' ');
                                post(id, THINKING, true, said, reply.append(sentence).toString());
                            });
                    // The final line replaces the streamed text with the result's reply or,
                    // without one, words for its card.
                    line = replyText(chat);
                }
            }
        } catch (CarAssistantClient.TurnAbortedException e) {
            return; // hidden mid-turn: onHide has already settled the view
        } catch (CarAssistantClient.NotAuthenticatedException e) {
            line = SIGN_IN;
        } catch (CarAssistantClient.BackendException e) {
            // BackendException messages are already short text meant for the driver.
            line = e.getMessage();
        }
        // Final state: the waveform stops, the accent returns to LISTENING, and what was heard
        // stays above the line.
        post(id, LISTENING, false, heard, line);
    }

    /** The result's reply, else words for its card, phrased as the car screen does. */
    private static String replyText(CarAssistantClient.CarChatResult r) {
        // Checks in order: reply, places, detail place, route, nav, and a dash if none apply. With
        // an empty reply and three places it returns "Found 3 places"; with one place, "Found 1
        // place".
        if (!TextUtils.isEmpty(r.reply)) return r.reply;
        if (r.hasPlaces()) return "Found " + r.places.size() + (r.places.size() == 1 ? " place" : " places");
        if (r.detailPlace != null) return r.detailPlace.name;
        if (r.route != null) return "Route to " + (TextUtils.isEmpty(r.route.destinationLabel)
                ? "destination" : r.route.destinationLabel);
        if (r.nav != null) return !TextUtils.isEmpty(r.nav.title) ? r.nav.title
                : "Navigate to " + (TextUtils.isEmpty(r.nav.destination) ? "destination" : r.nav.destination);
        return "—";
    }

    private void post(int id, int accent, boolean running, String heard, String line) {
        mainHandler.post(() -> show(id, accent, running, heard, line));
    }

    /** Main thread: the waveform's colour and motion, and what was heard above the line. */
    private void show(int id, int accent, boolean running, String heard, String line) {
        // Drops updates from a stale turn, and any that arrive before the views exist.
        if (id != turn || text == null) return;
        waveform.setAccent(accent);
        waveform.setRunning(running);
        // What was heard sits quoted on its own line above the status, e.g. “play music” then
        // Thinking… on the next line.
        text.setText(heard == null ? line : "“" + heard + "”\n" + line);
    }
}
