/*
 * A process-wide single slot for the last chat result. save replaces it, and the volatile field
 * makes a save from one thread visible to another.
 */
package eu.alvitra.app.car;

/**
 * The last turn result that opened a card screen (or was restored), kept in memory so the
 * Results action can re-open it. Process-wide; cleared with the chat.
 */
final class CarLastResult {

    private static volatile CarAssistantClient.CarChatResult last;

    private CarLastResult() {}

    static void save(CarAssistantClient.CarChatResult r) {
        last = r;
    }

    static boolean has() {
        return last != null;
    }

    static CarAssistantClient.CarChatResult get() {
        return last;
    }

    static void clear() {
        last = null;
    }
}
