package eu.alvitra.app.car;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Re-chunks the streamed `delta` text into complete, speakable sentences.
 *
 * <p>This buffer holds the token deltas, emits each complete sentence as soon as a
 * boundary appears, and carries any trailing fragment over to the next delta.
 *
 * <p>Boundary rule: a run of `.` `!` `?` `…` (plus the CJK `。！？`), optionally
 * followed by closing quotes or brackets, then whitespace or the end of the buffer.
 */
final class CarSentenceBuffer {

    /**
     * A terminator at the very end of the buffer counts as a boundary, so a delta ending in "." is
     * emitted at once.
     */
    private static final Pattern BOUNDARY =
            Pattern.compile("([.!?。！？…]+[\"')\\]]*)(?:\\s+|$)");

    private final StringBuilder buf = new StringBuilder();

    /** Append a delta and return any complete sentences now available (possibly empty). */
    List<String> feed(String chunk) {
        List<String> out = new ArrayList<>();
        if (chunk == null || chunk.isEmpty()) return out;
        buf.append(chunk);
        // Example: "Hi. How" yields ["Hi."] and keeps "How" for the next delta.
        Matcher m = BOUNDARY.matcher(buf);
        int lastCut = 0;
        while (m.find()) {
            String sentence = buf.substring(lastCut, m.end()).trim();
            if (!sentence.isEmpty()) out.add(sentence);
            lastCut = m.end();
        }
        // The cut is made once, after matching, because editing buf while the matcher walks it
        // would shift positions.
        buf.delete(0, lastCut);
        return out;
    }

    /** At end of stream: the leftover fragment with no terminator, or null if clean. */
    String flush() {
        String rest = buf.toString().trim();
        buf.setLength(0);
        return rest.isEmpty() ? null : rest;
    }
}
