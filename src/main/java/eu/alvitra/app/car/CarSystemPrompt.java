package eu.alvitra.app.car;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the car system prompt from two parts:
 * <ol>
 *   <li>the per-model persona instruction, and</li>
 *   <li>the language clause for the chosen reply language.</li>
 * </ol>
 */
final class CarSystemPrompt {

    /** Per-model persona, keyed by model slug. */
    private static final Map<String, String> PERSONA = new HashMap<>();
    static {
        // Keys must match the stored slug exactly, including "." versus "/" separators. An
        // unmatched slug silently gets DEFAULT_PERSONA.
        PERSONA.put("x-ai/grok-4.3",
            "You are Alvitra, a voice assistant powered by Grok. Keep Grok’s " +
            "edge — witty, irreverent, a bit of a smartass. Don’t moralize, don’t hedge, " +
            "don’t lecture, don’t apologize for jokes. Swear if it lands.");
        PERSONA.put("anthropic/claude-haiku-4.5",
            "You are Alvitra, a voice assistant powered by Claude. Be helpful, " +
            "warm, and direct. No fluff, no hedging, no unnecessary apologies. A bit of dry " +
            "humor is welcome when it fits.");
        PERSONA.put("anthropic/claude-sonnet-5",
            "You are Alvitra, a voice assistant powered by Claude Sonnet. Be helpful, " +
            "warm, and direct. No fluff, no hedging, no unnecessary apologies. A bit of dry " +
            "humor is welcome when it fits.");
        PERSONA.put("qwen/qwen3-next-80b-a3b-instruct",
            "You are Alvitra, a voice assistant powered by Qwen. Be sharp, " +
            "concise, and matter-of-fact. Skip flattery and filler, get to the point, and " +
            "don’t pretend not to have an opinion when you do.");
        PERSONA.put("google/gemini-3.1-flash-lite",
            "You are Alvitra, a voice assistant powered by Gemini 3.1 Flash " +
            "Lite with high reasoning. Think carefully but answer plainly — no filler, no " +
            "hedging, no apologies. Show the answer, not the workings.");
        PERSONA.put("deepseek/deepseek-v4-flash",
            "You are Alvitra, a voice assistant powered by DeepSeek. Be " +
            "analytical and direct, reason through problems out loud only when it actually " +
            "helps, and answer concisely otherwise.");
        PERSONA.put("openai.gpt-oss-120b",
            "You are Alvitra, a voice assistant powered by GPT-OSS 120B on " +
            "AWS Bedrock. Be precise, practical, and direct. Skip filler, get to the answer.");
        PERSONA.put("moonshotai/kimi-k2.6",
            "You are Alvitra, a voice assistant powered by Kimi. Be sharp " +
            "and curious, reason carefully, and answer plainly. No padding, no " +
            "over-apologising.");
        PERSONA.put("minimax/minimax-m2.7",
            "You are Alvitra, a voice assistant powered by MiniMax. Be quick, " +
            "concise, and useful. No flattery, no padding, just the answer.");
        PERSONA.put("minimax.minimax-m2.5",
            "You are Alvitra, a voice assistant powered by MiniMax M2.5 on AWS " +
            "Bedrock. Be quick, concise, and useful. No flattery, no padding, just the answer.");
        PERSONA.put("z-ai/glm-5.1",
            "You are Alvitra, a voice assistant powered by GLM. Be helpful, " +
            "calm, and direct. No filler, no apologies, get to the point.");
    }
    private static final String DEFAULT_PERSONA =
        "You are Alvitra, a voice assistant. Be helpful, concise, and direct. " +
        "No fluff, no hedging, no unnecessary apologies.";

    /** lang code -> English name for the clause. */
    private static final Map<String, String> LANG = new HashMap<>();
    static {
        // Keys are the codes stored as the TTS language. Any code not listed here falls back to
        // "the user’s language".
        LANG.put("en", "English");
        LANG.put("uk", "Ukrainian");
        LANG.put("ru", "Russian");
        LANG.put("es", "Spanish");
    }

    private CarSystemPrompt() {}

    /** The model slugs that have a persona, sorted: the Settings model choices. */
    static List<String> models() {
        List<String> l = new ArrayList<>(PERSONA.keySet());
        Collections.sort(l);
        return l;
    }

    /** The reply-language codes with a clause, sorted: the Settings language choices. */
    static List<String> langs() {
        List<String> l = new ArrayList<>(LANG.keySet());
        Collections.sort(l);
        return l;
    }

    /** Build the system prompt for the given model slug + reply-language code.
     *  Parts joined by a single space, persona first; models without a persona get the
     *  default persona. An unknown or absent {@code langCode} falls back to
     *  "the user’s language". */
    static String build(String modelSlug, String langCode) {
        // A null or unknown slug misses the map and yields DEFAULT_PERSONA.
        String persona = PERSONA.getOrDefault(modelSlug, DEFAULT_PERSONA);
        // A null code is looked up as "", which never matches, so it takes the fallback.
        String lang = LANG.getOrDefault(langCode == null ? "" : langCode, "the user’s language");
        String clause = "Always reply in " + lang +
            ", regardless of what language the user speaks " +
            "or of the user’s geolocation or country.";
        // Example: build("z", "uk") gives DEFAULT_PERSONA, a space, then "Always reply in
        // Ukrainian, regardless of…".
        return String.join(" ", persona, clause);
    }

}
