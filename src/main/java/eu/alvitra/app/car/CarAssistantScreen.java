package eu.alvitra.app.car;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.media.CarAudioRecord;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import eu.alvitra.app.MediaSessions;
import eu.alvitra.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;

/**
 * Voice assistant screen — the driving app's main screen.
 *
 * <p>One press-to-talk button, everything else is live state: the state enum
 * decides what the screen shows.
 *
 * <p>Threading: {@link #onGetTemplate()} runs on the car's main thread;
 * network + recording run on raw background threads; UI mutations hop back
 * via the main-thread Handler and are followed by {@code invalidate()}, which
 * makes the car host call {@code onGetTemplate} again.
 */
public final class CarAssistantScreen extends Screen {

    private static final String TAG = "AlvitraCar";

    // App state — drives the whole UI.
    private enum TurnState { IDLE, RECORDING, THINKING, SPEAKING }

    private final CarAssistantClient client;
    private final CarPrefs prefs;
    private final CarTts tts;
    private final CarEarcons earcons;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // UI + turn state; background threads hand their updates to the main
    // thread through mainHandler.
    private TurnState state = TurnState.IDLE;
    private volatile String statusDetail;         // "Searching places", "Navigating", ...
    private volatile String userQuery;            // transcript of what the user asked, shown under the status
    private String lastReply = "Tap Talk and ask a question";
    // The three most recent replies, newest first — the driver gets a quick
    // history without reading the phone mid-drive (stacked text rows).
    private static final int MAX_PRIOR_REPLY_LINES = 2;
    /**
     * This holds at most two entries, so the row shows three lines in total: lastReply plus two
     * priors.
     */
    private final ArrayDeque<String> priorReplies = new ArrayDeque<>();
    private boolean spokenAny;           // first spoken line seen this turn

    // Shared with the background turn thread.
    private volatile boolean recording;
    private volatile CarAudioRecord activeRecord;
    private volatile boolean promptSignIn; // set by the chat thread, read on main
    private volatile boolean turnCancelled; // user canceled the in-flight turn
    private int templatesServed;         // how many times the host asked — diagnostic

    private static final long MAX_RECORD_MS = 30_000;

    // On-device VAD endpointing: detect speech after ambient calibration and
    // auto-stop on trailing silence, so a turn ends a moment after the driver
    // finishes talking instead of at the hard 30 s cap.
    private static final double VAD_SPEECH_FACTOR = 3.0;   // speech must clear ambient × 3
    private static final double VAD_MIN_RMS = 400;         // floor for very quiet cars
    private static final long VAD_CALIBRATE_MS = 300;      // ambient window after the cue
    private static final long VAD_SILENCE_MS = 1200;       // trailing silence ends the turn
    private static final long VAD_NO_SPEECH_MS = 6000;     // nothing said → give up early

    public CarAssistantScreen(CarContext carContext) {
        super(carContext);
        CarLog.init(carContext);
        CarLog.d(TAG, "build 20260810-150659 v111");
        this.client = new CarAssistantClient(carContext);
        this.prefs = new CarPrefs(carContext);
        this.tts = new CarTts(carContext, prefs, client);
        this.earcons = new CarEarcons(carContext, prefs);
        if (useTestAudio()) setReply("Test mode: tap Talk (plays ea_test.pcm)");

        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                // Warm the access JWT on resume so the first turn doesn't
                // pay a refresh round-trip.
                client.auth().prewarmAsync();
                ensureLocationPermission();
            }
            @Override
            public void onDestroy(LifecycleOwner owner) {
                earcons.release();
            }
        });
        maybeRestoreLatest();
    }

    /**
     * Rehydrate the latest saved assistant iteration when the screen opens with
     * a live session but no in-memory conversation. Async + once-per-screen;
     * never paints over an in-progress turn. Silent no-op when there is nothing
     * saved.
     */
    private void maybeRestoreLatest() {
        if (restoreAttempted || useTestAudio()) return;
        restoreAttempted = true;
        // The flag is cleared again so that the attempt without credentials does not count as the
        // one allowed restore.
        if (!client.hasCredentials()) { restoreAttempted = false; return; }
        // An existing conversation in memory takes precedence over the saved one.
        if (CarConversation.INSTANCE.conversationId() != null) return; // live chat in memory
        new Thread(() -> {
            String jwt = client.accessTokenOrNull();
            if (jwt == null) return;
            CarAssistantClient.CarChatResult restored = client.restoreLatestConversation(jwt);
            if (restored == null) return; // nothing saved — keep the prompt
            mainHandler.post(() -> {
                // The restore is dropped if a turn began while it was loading.
                if (state != TurnState.IDLE) return; // user already started a turn
                String shown = restoredReplyText(restored);
                if (shown != null) setReply(shown);
                // This save happens whether or not the restored result has a card. Results then
                // calls pushCardScreen, which is a no-op when there is no card.
                CarLastResult.save(restored); // so the Results action can re-push it
                refresh("restored");
            });
        }).start();
    }

    /** Reply text for a rehydrated iteration: the model's words, else a card's label. */
    private String restoredReplyText(CarAssistantClient.CarChatResult r) {
        if (r.reply != null && !r.reply.isEmpty()) return r.reply;
        if (r.hasPlaces()) return placesPhrase(r.places.size());
        if (r.detailPlace != null) return r.detailPlace.name;
        if (r.route != null) return routePhrase(r.route);
        if (r.nav != null) return navPhrase(r.nav);
        return null;
    }
    /**
     * This field has no initializer and is false by default when the constructor calls
     * maybeRestoreLatest.
     */
    private boolean restoreAttempted;

    private boolean isAutomotive() {
        return getCarContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }

    /**
     * Test audio also skips the mic permission request and the restore of the saved conversation.
     */
    private boolean useTestAudio() {
        // Outside an automotive build there is no usable mic — feed a test pcm instead.
        return !isAutomotive();
    }

    // ─── Location permission, upfront ──────────────────────────────────────

    private boolean locationPermAsked;

    // Ask for location once, on the first onResume, before it's ever needed.
    private void ensureLocationPermission() {
        if (locationPermAsked) return;
        // The flag is set before the permission check, so the request is made at most once per
        // screen instance, even if it is denied or throws.
        locationPermAsked = true;
        CarContext ctx = getCarContext();
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) return;
        try {
            ctx.requestPermissions(
                    Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION),
                    (granted, rejected) -> CarLog.d(TAG, "location perm granted="
                            + granted + " rejected=" + rejected));
        } catch (Exception e) {
            CarLog.w(TAG, "requestPermissions(location) failed: " + e.getMessage());
        }
    }

    // ─── Template ──────────────────────────────────────────────────────────

    @Override
    public Template onGetTemplate() {
        templatesServed++;
        CarLog.d(TAG, "onGetTemplate state=" + state + " served=" + templatesServed);
        boolean authed = client.hasCredentials();

        Pane.Builder pane = new Pane.Builder();
        // A missing credential overrides every turn state, so the pane shows only Sign in even
        // mid-turn.
        if (!authed) {
            pane.addAction(signInAction());
        } else if (state == TurnState.RECORDING) {
            pane.addAction(micAction(true));
            pane.addAction(cancelAction());
        } else if (state == TurnState.THINKING) {
            pane.addAction(cancelAction());
        } else if (state == TurnState.SPEAKING) {
            pane.addAction(cancelSpeakingAction());
        } else {
            pane.addAction(micAction(false));
            // Results is offered only in IDLE, and only after some turn or restore has saved a
            // result.
            if (CarLastResult.has()) pane.addAction(resultsAction());
        }
        pane.addRow(authed ? statusRow() : signInPromptRow());

        // Branded logo on the pane.
        pane.setImage(new CarIcon.Builder(IconCompat
                .createWithResource(getCarContext(), R.drawable.alvitra_logo)).build());

        // Clear + settings are always present in the action strip; Talk/Stop,
        // Cancel and Results rotate in the pane as the state changes.
        Action settings = new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                        R.drawable.ic_settings)).setTint(CarBrand.ACCENT).build())
                .setOnClickListener(() -> getScreenManager().push(new SettingsScreen(getCarContext())))
                .build();
        Action clearAction = new Action.Builder()
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                        R.drawable.ic_clear)).setTint(CarBrand.ACCENT).build())
                .setOnClickListener(this::clearChat)
                .build();
        return new PaneTemplate.Builder(pane.build())
                .setTitle("Alvitra")
                .setActionStrip(new ActionStrip.Builder().addAction(clearAction).addAction(settings).build())
                .build();
    }

    private Action micAction(boolean recording) {
        return new Action.Builder()
                .setTitle(recording ? "Stop" : "Talk")
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                        recording ? R.drawable.ic_stop : R.drawable.ic_mic)).build())
                .setFlags(Action.FLAG_PRIMARY)
                .setBackgroundColor(recording ? CarColor.RED : CarColor.PRIMARY)
                .setOnClickListener(guard(this::onMicClicked))
                .build();
    }

    private Action signInAction() {
        // Sign in is a plain push to CarSignInScreen, which owns the sign-in flow.
        return new Action.Builder()
                .setTitle("Sign in")
                .setFlags(Action.FLAG_PRIMARY)
                .setBackgroundColor(CarColor.PRIMARY)
                .setOnClickListener(() ->
                        getScreenManager().push(new CarSignInScreen(getCarContext())))
                .build();
    }

    /**
     * This action is not wrapped in guard, because onCancelClicked already dispatches on the
     * current state.
     */
    private Action cancelAction() {
        // Drawn during RECORDING and THINKING. Routes to onCancelClicked, which
        // branches by the CURRENT state, so a tap that raced a transition still
        // does the right thing.
        return new Action.Builder()
                .setTitle("Cancel")
                .setOnClickListener(this::onCancelClicked)
                .build();
    }

    private Action cancelSpeakingAction() {
        // Drawn during SPEAKING: stop the assistant mid-reply and return to Talk.
        // Also dispatched by the current state in onCancelClicked.
        return new Action.Builder()
                .setTitle("Cancel")
                .setOnClickListener(this::onCancelClicked)
                .build();
    }

    private void onCancelClicked() {
        // Dispatch on the state NOW, not on what the pressed template drew.
        switch (state) {
            case RECORDING:
            case THINKING:
                cancelTurn();
                break;
            case SPEAKING:
                cancelSpeaking();
                break;
            // Nothing is running in IDLE, so the tap only forces a redraw to replace the stale
            // Cancel button.
            case IDLE:
                refresh("cancel with nothing to cancel");
                break;
        }
    }

    private void clearChat() {
        // Fresh conversation: drop the conversation, the last result's cards,
        // and the on-screen reply.
        client.newConversation();
        CarLastResult.clear();
        setReply("Chat cleared");
        statusDetail = null;
        userQuery = null;
        refresh("chat cleared");
    }

    /**
     * Cancel the in-flight turn from RECORDING/THINKING: stop what's running,
     * play the cancel cue, go back to ready.
     */
    private void cancelTurn() {
        // The flag is raised first, so straggler callbacks already bail before any of the teardown
        // below runs.
        turnCancelled = true;  // straggler callbacks bail until the next turn
        recording = false;     // let recordUntilStopped's loop exit now
        stopRecording();       // no-op unless a recording is active
        client.abortActiveTurn(); // kill the in-flight request
        try {
            tts.stop();
        } catch (Exception ignored) {}
        earcons.playCancel();
        earcons.setPulse(null);
        state = TurnState.IDLE;
        statusDetail = null;
        userQuery = null;
        setReply("Canceled");
        CarLog.d(TAG, "turn canceled by user");
        refresh("turn cancelled");
    }

    // Cancel while the reply is being spoken — stop the speech and return to Talk.
    // turnCancelled makes late onLineSpoken callbacks bail so they can't re-arm
    // the screen after we go IDLE.
    private void cancelSpeaking() {
        // statusDetail and userQuery are already null during SPEAKING, and the reply text stays on
        // screen, so neither is reset here.
        turnCancelled = true;
        client.abortActiveTurn();
        earcons.playCancel();
        try {
            tts.stop();
        } catch (Exception ignored) {}
        earcons.setPulse(null);
        state = TurnState.IDLE;
        CarLog.d(TAG, "reply speech canceled by user");
        refresh("speech cancelled");
    }

    private void onListeningEnded() {
        // Recording ended (Stop, VAD endpoint or max-duration): play the cue,
        // flip to THINKING, invalidate.
        if (turnCancelled || state != TurnState.RECORDING) return;
        CarLog.d(TAG, "listening ended → THINKING");
        state = TurnState.THINKING;
        statusDetail = "Thinking";
        earcons.playListenEnd();
        earcons.setPulse(CarEarcons.Pulse.THINKING);
        refresh("listening ended");
    }

    private void onLineSpoken(String line) {
        if (turnCancelled) return; // straggler line after cancel — don't re-arm
        CarLog.d(TAG, "speak line: " + preview(line));
        // The first spoken line replaces the whole history through setReply. Later lines shift the
        // history through pushReplyLine.
        if (!spokenAny) {
            spokenAny = true;
            earcons.setPulse(null);
            state = TurnState.SPEAKING;
            statusDetail = null;
            userQuery = null;
            setReply(line);
        } else {
            pushReplyLine(line);
        }
        refresh("spoken line");
    }

    private void onSpeakingDone() {
        // Speech completion can arrive after a cancel has already set IDLE. The check keeps that
        // late callback from triggering another redraw.
        if (state != TurnState.SPEAKING) return;
        state = TurnState.IDLE;
        refresh("speaking done");
    }

    /**
     * The stale-action guard: wrap a click handler so it captures the state the
     * tapped action was drawn in and no-ops-with-resync if the state moved on.
     * invalidate() is a request, not a synchronous redraw — the host can deliver
     * one more tap between the state change and the resulting onGetTemplate.
     */
    private OnClickListener guard(Runnable action) {
        // The state is captured when the action is built inside onGetTemplate, so it reflects the
        // template the driver actually tapped.
        final TurnState renderedIn = state;
        return () -> {
            if (renderedIn != state) {
                CarLog.d(TAG, "stale tap ignored: drawn in " + renderedIn + ", now " + state);
                refresh("stale tap");
                return;
            }
            action.run();
        };
    }

    /**
     * Logged invalidate. State changes funnel through here so every redraw
     * request is traced with its reason.
     */
    private void refresh(String why) {
        // The top-of-stack check is used only for the log line.
        boolean top = getScreenManager().getTop() == this;
        CarLog.d(TAG, "invalidate: " + why + " [top=" + top + " served=" + templatesServed + "]");
        invalidate();
    }

    private static String preview(String s) {
        if (s == null) return "null";
        // Example: a 50-character line logs as its first 40 characters followed by an ellipsis.
        return s.length() <= 40 ? s : s.substring(0, 40) + "\u2026";
    }

    private void setReply(String line) {
        // A fresh reply replaces current + history.
        priorReplies.clear();
        lastReply = line;
    }

    private void pushReplyLine(String line) {
        // A new streamed line becomes current; the old current lands on top of
        // the history (newest first), capped to MAX_PRIOR_REPLY_LINES.
        if (lastReply != null && !lastReply.isEmpty()) {
            // Example: with current A and priors [B, C], pushing D gives current D and priors [A,
            // B], and C is dropped.
            priorReplies.addFirst(lastReply);
            while (priorReplies.size() > MAX_PRIOR_REPLY_LINES) priorReplies.removeLast();
        }
        lastReply = line;
    }

    private Row signInPromptRow() {
        return new Row.Builder()
                .setTitle("Sign in to Alvitra")
                .addText("Tap Sign in and confirm it on your phone")
                .build();
    }

    private Row statusRow() {
        switch (state) {
            case RECORDING:
                return new Row.Builder().setTitle("Listening").build();
            case THINKING: {
                String title = (statusDetail != null && !statusDetail.isEmpty())
                        ? statusDetail : "Thinking";
                Row.Builder b = new Row.Builder().setTitle(title);
                if (userQuery != null && !userQuery.isEmpty()) b.addText("“" + userQuery + "”");
                return b.build();
            }
            default: {  // IDLE and SPEAKING — show the live reply
                // Newest reply leads; the most recent priors stack beneath it so
                // the driver's recent conversation stays readable at a glance.
                Row.Builder b = new Row.Builder().setTitle(
                        (lastReply != null && !lastReply.isEmpty())
                                ? lastReply : "Alvitra");
                for (String prior : priorReplies) b.addText(prior);
                return b.build();
            }
        }
    }

    // ─── The turn ──────────────────────────────────────────────────────────

    private void onMicClicked() {
        // With test audio, Stop is ignored during RECORDING, because the clip is loaded whole and
        // there is no live recording to stop.
        if (useTestAudio()) {
            if (state == TurnState.IDLE) runAssistantTurn();
            return;
        }
        switch (state) {
            case IDLE:
                ensureMicPermissionThen(this::runAssistantTurn);
                break;
            case RECORDING:
                stopRecording();
                break;
            default:
                break; // THINKING/SPEAKING: Talk isn't drawn, nothing to stop
        }
    }

    private void runAssistantTurn() {
        // 1) Enter RECORDING + draw Stop, then capture on a worker thread.
        state = TurnState.RECORDING;
        statusDetail = null;
        userQuery = null;
        promptSignIn = false;
        turnCancelled = false;
        // Raised before the worker starts, so a Stop or Cancel tapped during the start cue or
        // before the mic opens clears it for good and the record loop never runs.
        recording = true;
        refresh("turn started");

        new Thread(() -> {
            // 2) Capture audio on a background thread (recordUntilStopped
            //    posts the THINKING transition back via the main handler).
            byte[] audio;
            if (useTestAudio()) {
                audio = loadTestAudio();
                // With no live mic there is no record loop to post this, so the THINKING
                // transition is posted here instead.
                mainHandler.post(this::onListeningEnded);
            } else {
                audio = recordUntilStopped();
            }
            // Returning without a post is deliberate, because cancelTurn has already put the
            // screen into IDLE.
            if (turnCancelled) return; // canceled during capture/earcon

            // Arm the streaming reply queue BEFORE the backend call so sentences
            // speak line-by-line as chat() reports them. Re-armed per turn.
            mainHandler.post(() -> { spokenAny = false; tts.beginReply(this::onSpeakingDone, this::onLineSpoken); });

            String reply;
            CarAssistantClient.CarChatResult chat = null;
            final boolean[] streamed = {false}; // did the reply arrive as streamed sentences?
            try {
                String jwt = client.accessTokenOrNull();
                if (jwt == null) {
                    reply = "Sign in to Alvitra";
                    promptSignIn = true;
                } else {
                    // 3) Transcribe.
                    String userText = client.transcribe(audio, jwt);
                    // Show what the user asked while the backend thinks.
                    mainHandler.post(() -> { userQuery = userText; refresh("heard user"); });
                    if (userText.isEmpty()) reply = "(didn’t catch that)";
                    else {
                        // 4) Chat. Status updates stream in via the status
                        //    callback (marshalled to main for the UI). Each spoken
                        //    sentence lands via the sentence callback and is
                        //    enqueued as it arrives; the final reply / places /
                        //    actions come back in the result.
                        chat = client.chat(userText, jwt,
                                status -> mainHandler.post(() -> {
                                    // Only a status change is a visual change.
                                    if (!status.equals(statusDetail)) {
                                        statusDetail = status;
                                        refresh("status change");
                                    }
                                    // The pulse follows the status: thinking while
                                    // the model works, tool otherwise.
                                    earcons.setPulse("Thinking".equals(status)
                                            ? CarEarcons.Pulse.THINKING
                                            : CarEarcons.Pulse.TOOL);
                                }),
                                sentence -> mainHandler.post(() -> {
                                    // Sentences dropped here leave streamed false. With TTS off,
                                    // the turn therefore takes the buffered path, and willSpeak is
                                    // false there, so the turn settles to IDLE.
                                    if (turnCancelled || !prefs.ttsEnabled()) return;
                                    streamed[0] = true;
                                    CarLog.d(TAG, "sse line: " + preview(sentence));
                                    tts.enqueue(sentence);
                                }));
                        reply = chat.reply;
                    }
                }
            } catch (CarAssistantClient.TurnAbortedException aborted) {
                // User canceled mid-flight: cancelTurn already set the calm state.
                CarLog.d(TAG, "turn thread: aborted by user");
                return;
            } catch (CarAssistantClient.NotAuthenticatedException e) {
                reply = "Session expired — sign in again";
                promptSignIn = true;
            } catch (CarAssistantClient.BackendException e) {
                reply = e.getMessage();
            }
            final String finalReply = reply;
            final CarAssistantClient.CarChatResult finalChat = chat;

            // Finalize on the main thread, re-checking the cancel flag there.
            mainHandler.post(() -> {
                // The worker thread's check can pass just before a cancel, so the flag is checked
                // again where state is actually changed.
                if (turnCancelled) return;  // canceled already — keep the calm state
                earcons.setPulse(null);
                // Server switched models — say so via a car toast.
                if (finalChat != null && finalChat.modelSwitchNote != null) {
                    CarToast.makeText(getCarContext(), finalChat.modelSwitchNote,
                            CarToast.LENGTH_LONG).show();
                }
                statusDetail = null;
                userQuery = null;
                // The sentence callbacks post to the same main Handler before chat() returns, so
                // those posts run before this finalize post. By the time it runs, streamed[0]
                // reflects every sentence that was delivered.
                if (streamed[0]) {
                    // Sentences were enqueued as they arrived; let the queue
                    // drain and fire onSpeakingDone when it actually finishes.
                    state = TurnState.SPEAKING;
                    tts.finishAfterQueue();
                } else {
                    // Buffered path: the on-screen label is the result's reply,
                    // else a phrase describing the result.
                    boolean hasPlaces = finalChat != null && finalChat.hasPlaces();
                    // The fallback order is places, then detail place, route, nav, and dial. This
                    // matches restoredReplyText, except that dial exists only here.
                    String shown = finalReply;
                    if (shown == null || shown.isEmpty()) {
                        if (hasPlaces) shown = placesPhrase(finalChat.places.size());
                        else if (finalChat != null && finalChat.detailPlace != null)
                            shown = finalChat.detailPlace.name;
                        else if (finalChat != null && finalChat.route != null)
                            shown = routePhrase(finalChat.route);
                        else if (finalChat != null && finalChat.nav != null)
                            shown = navPhrase(finalChat.nav);
                        else if (finalChat != null && finalChat.dialUri != null)
                            shown = dialPhrase(finalChat);
                    }
                    // The row title is never left empty. The dash appears when neither the reply
                    // nor any card produced text.
                    setReply(shown != null && !shown.isEmpty() ? shown : "—");

                    // Speak the full reply once, when TTS is enabled and there's
                    // real text; otherwise settle to IDLE.
                    boolean willSpeak = !promptSignIn && finalReply != null
                            && !finalReply.isEmpty() && prefs.ttsEnabled();
                    if (willSpeak) {
                        state = TurnState.SPEAKING;
                        tts.speak(finalReply, this::onSpeakingDone);
                    } else {
                        state = TurnState.IDLE;
                    }
                }
                refresh("turn finished");
                // Sign-in takes precedence: no card screen is pushed and nothing is saved. The
                // dial and media blocks below are skipped for the same reason.
                if (promptSignIn) {
                    getScreenManager().push(new CarSignInScreen(getCarContext()));
                } else if (pushCardScreen(finalChat)) {
                    // The turn produced a card screen — keep the result so the
                    // Results action can re-open it later.
                    CarLastResult.save(finalChat);
                }
                // Dialing also runs when a card screen was just pushed for the same result.
                if (!promptSignIn && finalChat != null && finalChat.dialUri != null) {
                    startDial(finalChat.dialUri);
                }
                // Media playback control on the active phone session; no card.
                if (!promptSignIn && finalChat != null && finalChat.mediaAction != null) {
                    runMediaControl(finalChat.mediaAction);
                }
            });
        }).start();
    }

    /** Open the dialer with {@code tel:<number>}. */
    private void startDial(String telUri) {
        if (telUri == null || telUri.isEmpty()) return;
        try {
            getCarContext().startCarApp(new Intent(Intent.ACTION_DIAL, Uri.parse(telUri)));
        } catch (Exception e) {
            CarLog.w(TAG, "dial failed: " + e.getMessage());
            CarToast.makeText(getCarContext(), "Couldn't open the dialer",
                    CarToast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drive playback on the active media session. Headless — no screen, no
     * card. A toast if nothing is playing.
     */
    private void runMediaControl(String action) {
        if (action == null || action.isEmpty()) return;
        try {
            boolean ok = MediaSessions.control(getCarContext(), action);
            if (!ok) {
                CarToast.makeText(getCarContext(), "Nothing is playing",
                        CarToast.LENGTH_SHORT).show();
            }
        } catch (SecurityException se) {
            // No notification-listener grant → the session list is denied.
            CarToast.makeText(getCarContext(),
                    "Enable notification access for alviTra on your phone to control music",
                    CarToast.LENGTH_LONG).show();
        } catch (Exception e) {
            CarLog.w(TAG, "media control failed: " + e.getMessage());
        }
    }

    // On-screen phrasing for results that have no server reply.
    private static String placesPhrase(int n) {
        // Examples: 1 gives "Found 1 place" and 3 gives "Found 3 places".
        return "Found " + n + (n == 1 ? " place" : " places");
    }

    private static String routePhrase(CarAssistantClient.CarRoute r) {
        String dest = (r.destinationLabel == null || r.destinationLabel.isEmpty())
                ? "destination" : r.destinationLabel;
        // Example: the label "Home" with the duration "12 min" gives "Route to Home · 12 min".
        return (r.durationHuman == null || r.durationHuman.isEmpty())
                ? "Route to " + dest
                : "Route to " + dest + " · " + r.durationHuman;
    }

    /** On-screen label for a dial turn. */
    private static String dialPhrase(CarAssistantClient.CarChatResult c) {
        return (c.dialLabel == null || c.dialLabel.isEmpty()) ? "Calling…"
                : "Calling " + c.dialLabel;
    }

    private static String navPhrase(CarAssistantClient.CarNav n) {
        // A non-empty title is used as is. Otherwise the label is built from the destination.
        if (n.title != null && !n.title.isEmpty()) return n.title;
        String dest = (n.destination == null || n.destination.isEmpty())
                ? "destination" : n.destination;
        return "Navigate to " + dest;
    }

    /**
     * Push the screen a voice turn's result should show, if any. Returns true
     * when something was pushed, false when the turn produced no card.
     *   - last_card == "place_details" with a detail place → place detail
     *   - last_card == "route_summary" with a route        → route screen
     *   - last_card == "nav_preview" with a nav            → nav screen
     *   - has places                                        → results list
     *   - else nothing — the spoken + on-screen reply suffices.
     */
    private boolean pushCardScreen(CarAssistantClient.CarChatResult chat) {
        if (chat == null) return false;
        String card = chat.lastCard;
        // A card named by lastCard wins only when its data is present. Otherwise places are the
        // fallback.
        if ("place_details".equals(card) && chat.detailPlace != null) {
            getScreenManager().push(new CarPlaceDetailScreen(getCarContext(), chat.detailPlace));
        } else if ("route_summary".equals(card) && chat.route != null) {
            getScreenManager().push(new CarRouteScreen(getCarContext(), chat.route));
        } else if ("nav_preview".equals(card) && chat.nav != null) {
            getScreenManager().push(new CarNavScreen(getCarContext(), chat.nav));
        } else if (chat.hasPlaces()) {
            getScreenManager().push(new CarPlacesScreen(getCarContext(),
                    chat.placesTitle, chat.places));
        } else {
            return false;
        }
        return true;
    }

    /** Re-push the last turn's result card screen. No-op if none is saved. */
    private void reopenLastResult() {
        pushCardScreen(CarLastResult.get());
    }

    private Action resultsAction() {
        return new Action.Builder()
                .setTitle("Results")
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                        R.drawable.ic_results)).setTint(CarBrand.ACCENT).build())
                .setOnClickListener(guard(this::reopenLastResult))
                .build();
    }

    private byte[] loadTestAudio() {
        File file = new File(getCarContext().getFilesDir(), "ea_test.pcm");
        // A missing or unreadable file yields an empty buffer, and the turn still goes ahead with
        // it.
        if (!file.exists()) return new byte[0];
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * A single Runnable instance is needed so removeCallbacks can find the exact object posted by
     * postDelayed. A fresh method reference per post would never match.
     */
    private final Runnable maxDurationStop = this::stopRecording;

    private void stopRecording() {
        recording = false;
        CarAudioRecord rec = activeRecord;
        if (rec != null) {
            try { rec.stopRecording(); } catch (Exception ignored) {}
        }
    }

    /**
     * Record until the button is re-tapped (recording flips false), the
     * trailing-silence VAD fires, or {@link #MAX_RECORD_MS} elapses — whichever
     * first. Returns raw PCM bytes. Blocks the calling thread; assume worker.
     *
     * <p>The earcon plays first (and the mic opens only after it), so the cue
     * can't bleed into the recording. The VAD calibrates ambient noise for
     * {@link #VAD_CALIBRATE_MS}, treats loud-over-ambient as speech, and stops
     * after {@link #VAD_SILENCE_MS} of trailing silence. If nothing is spoken
     * within {@link #VAD_NO_SPEECH_MS}, it gives up early.
     */
    private byte[] recordUntilStopped() {
        CarContext ctx = getCarContext();
        // The 420 ms wait applies only when the start cue actually played.
        if (earcons.playListenStart()) {
            // Let the tone clear the speaker before the mic opens; bail if the
            // user already canceled during the cue.
            SystemClock.sleep(420);
            // This is the only cancel check before the mic opens, and it runs only when the start
            // cue actually played.
            if (turnCancelled) return new byte[0];
        }
        CarAudioRecord rec = CarAudioRecord.create(ctx);
        AudioManager am = ctx.getSystemService(AudioManager.class);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .build();
        AudioFocusRequest focus = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build();
        // Transient focus is held only for the duration of the capture and is abandoned in the
        // finally block.
        if (am.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            CarLog.w(TAG, "audio focus denied — aborting record");
            // Leave RECORDING so the user isn't stuck there.
            mainHandler.post(this::onListeningEnded);
            return new byte[0];
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rec.startRecording();
        activeRecord = rec;

        // A timer left over from an earlier turn is removed first, so it cannot stop this
        // recording before its own 30 s.
        mainHandler.removeCallbacks(maxDurationStop);
        mainHandler.postDelayed(maxDurationStop, MAX_RECORD_MS);
        CarLog.d(TAG, "record loop start");
        try {
            // Each read is at most 512 bytes, which is 256 samples of 16-bit PCM. This is the
            // granularity at which the VAD checks the clock.
            byte[] buf = new byte[512];
            long t0 = System.currentTimeMillis();
            // VAD state: ambient estimate accumulated during calibration,
            // speech latch, and the timestamp of the last loud frame.
            double ambientSum = 0;
            int ambientFrames = 0;
            double threshold = -1;   // < 0 ⇒ still calibrating ambient
            boolean speechSeen = false;
            // This value is only compared once speechSeen is true, and setting speechSeen always
            // sets lastVoiceMs too.
            long lastVoiceMs = t0;
            while (recording) {
                int n = rec.read(buf, 0, buf.length);
                // A negative count ends the loop, and the finally block still releases the
                // recorder and focus. A zero count just reads again.
                if (n < 0) break;
                if (n <= 0) continue;
                // Every frame is kept, including the calibration frames and the trailing silence
                // before the endpoint, so the uploaded audio covers the whole mic-open span.
                out.write(buf, 0, n);

                long now = System.currentTimeMillis();
                double rms = rms16(buf, n);
                if (threshold < 0) {
                    // Calibration window: average the room's noise floor,
                    // never touching the endpointer (nothing can be voice yet).
                    ambientSum += rms;
                    ambientFrames++;
                    if (now - t0 >= VAD_CALIBRATE_MS) {
                        // At least one frame has been counted by this point, so the max(1, ...)
                        // only guards against division by zero.
                        double ambient = ambientSum / Math.max(1, ambientFrames);
                        // Worked example: an ambient level of 200 gives a threshold of 600, while
                        // an ambient level of 100 would give 300 and is raised to the 400 floor.
                        // Once armed, the threshold is at least 400, so it never falls back below
                        // 0 and calibration never restarts.
                        threshold = Math.max(ambient * VAD_SPEECH_FACTOR, VAD_MIN_RMS);
                        CarLog.d(TAG, "vad armed: ambient=" + (long) ambient
                                + " threshold=" + (long) threshold);
                    }
                    continue;
                }
                if (rms >= threshold) {
                    speechSeen = true;
                    lastVoiceMs = now;
                }
                // Silence is wall-clock time since the last frame at or above the threshold. Any
                // single loud frame restarts the 1200 ms window.
                if (speechSeen && now - lastVoiceMs >= VAD_SILENCE_MS) {
                    CarLog.d(TAG, "vad endpoint: trailing silence after speech");
                    break;
                }
                // This is measured from t0, so the 300 ms calibration counts toward the 6000 ms.
                // Frames read during calibration never set speechSeen.
                if (!speechSeen && now - t0 >= VAD_NO_SPEECH_MS) {
                    CarLog.d(TAG, "vad endpoint: no speech detected");
                    break;
                }
            }
        } catch (Exception e) {
            CarLog.w(TAG, "record stopped: " + e.getMessage());
        } finally {
            recording = false;
            activeRecord = null;
            // The max-duration timer is cancelled on every exit path, so it cannot fire into the
            // next turn.
            mainHandler.removeCallbacks(maxDurationStop);
            // The recorder may already have been stopped by stopRecording from the Stop button or
            // the timer. A second stop's exception is swallowed.
            try { rec.stopRecording(); } catch (Exception ignored) {}
            am.abandonAudioFocusRequest(focus);
            // Flip to THINKING at the end of the utterance, before the long
            // transcribe + reply round-trip.
            mainHandler.post(this::onListeningEnded);
        }
        CarLog.d(TAG, "recorded " + out.size() + " bytes");
        return out.toByteArray();
    }

    /** RMS amplitude of a little-endian 16-bit PCM buffer. */
    private static double rms16(byte[] b, int bytes) {
        // Clearing bit 0 drops a trailing odd byte so a half sample is never read. For example, a
        // 511-byte read gives n = 510, which is 255 samples.
        int n = bytes & ~1;
        // Less than one whole sample counts as silence (0), so it can never reach the speech
        // threshold.
        if (n < 2) return 0;
        long sumSq = 0;
        for (int i = 0; i < n; i += 2) {
            // The low byte is masked to 0..255, and the high byte keeps its sign when shifted, so
            // the short cast yields a signed sample. For example, bytes 0x00, 0x80 give -32768 and
            // bytes 0xFF, 0x7F give 32767.
            int s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            sumSq += (long) s * s;
        }
        // The divisor is the sample count, not the byte count. A full 512-byte buffer holds 256
        // samples, and a constant signal of ±1000 gives an RMS of 1000.
        return Math.sqrt((double) sumSq / (n / 2));
    }

    // ─── Permission ────────────────────────────────────────────────────────

    private void ensureMicPermissionThen(Runnable action) {
        CarContext ctx = getCarContext();
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            action.run();
            return;
        }
        // The Car App Library's own permission request flow.
        ctx.requestPermissions(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                (granted, rejected) -> {
                    // A rejection leaves the screen in IDLE with no message.
                    if (granted.contains(Manifest.permission.RECORD_AUDIO)) action.run();
                });
    }
}
