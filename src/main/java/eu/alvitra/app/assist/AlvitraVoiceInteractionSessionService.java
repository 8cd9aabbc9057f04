/*
 * Supplies a new AlvitraVoiceInteractionSession, with this service as its context, for each
 * session the system requests; the args Bundle goes unused.
 */
package eu.alvitra.app.assist;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

/** Creates the per-session {@link VoiceInteractionSession}. */
public class AlvitraVoiceInteractionSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new AlvitraVoiceInteractionSession(this);
    }
}
