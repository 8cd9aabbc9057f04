/*
 * Each session the host opens gets a fresh CarAssistantScreen built on that session's own
 * CarContext. Nothing here is shared between sessions.
 */
package eu.alvitra.app.car;

import android.content.Intent;

import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** The car app's entry point: each session opens on the voice assistant screen. */
public final class AlvitraCarAppService extends CarAppService {

    /**
     * Any host may bind. Note: a store build would restrict this to the known Android Auto
     * hosts (a {@code HostValidator.Builder} with an allowlist) outside debuggable builds.
     */
    @Override
    public HostValidator createHostValidator() {
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @Override
    public Session onCreateSession() {
        // The start Intent is never read, so every session begins on the same screen.
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                return new CarAssistantScreen(getCarContext());
            }
        };
    }
}
