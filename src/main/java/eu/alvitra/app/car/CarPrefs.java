/*
 * Stores car-only settings in one private SharedPreferences file: the model slug, the TTS and
 * earcon switches, and the TTS language. Each getter returns its default when the key has never
 * been written.
 */
package eu.alvitra.app.car;

import android.content.Context;
import android.content.SharedPreferences;

/** Car-local preferences: model slug, TTS and earcon toggles, TTS language. */
final class CarPrefs {

    private static final String FILE = "alvitra_car";
    private static final String KEY_MODEL = "model_slug";
    private static final String KEY_TTS_ENABLED = "tts_enabled";
    private static final String KEY_TTS_LANG = "tts_lang";
    private static final String KEY_EARCONS_ENABLED = "earcons_enabled";

    static final String DEFAULT_MODEL = "anthropic/claude-haiku-4.5";

    static final String DEFAULT_LANG = "ru";

    private final SharedPreferences prefs;

    CarPrefs(Context ctx) {
        // The application context is used, so the preferences do not depend on the lifetime of the
        // context that was passed in.
        prefs = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    String modelSlug() {
        return prefs.getString(KEY_MODEL, DEFAULT_MODEL);
    }

    void setModelSlug(String slug) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        prefs.edit().putString(KEY_MODEL, slug).apply();
    }

    boolean ttsEnabled() {
        return prefs.getBoolean(KEY_TTS_ENABLED, true);
    }

    void setTtsEnabled(boolean on) {
        prefs.edit().putBoolean(KEY_TTS_ENABLED, on).apply();
    }

    /** Earcons toggle. Default on; stored separately from {@link #ttsEnabled()}. */
    boolean earconsEnabled() {
        return prefs.getBoolean(KEY_EARCONS_ENABLED, true);
    }

    void setEarconsEnabled(boolean on) {
        prefs.edit().putBoolean(KEY_EARCONS_ENABLED, on).apply();
    }

    String ttsLang() {
        return prefs.getString(KEY_TTS_LANG, DEFAULT_LANG);
    }

    void setTtsLang(String lang) {
        prefs.edit().putString(KEY_TTS_LANG, lang).apply();
    }
}
