package eu.alvitra.app.assist;

import android.service.voice.VoiceInteractionService;

/**
 * Voice interaction service with no behaviour of its own; per-session work
 * happens in the sessions created by AlvitraVoiceInteractionSessionService.
 */
public class AlvitraVoiceInteractionService extends VoiceInteractionService {
}
