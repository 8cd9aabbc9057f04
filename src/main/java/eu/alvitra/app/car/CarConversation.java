/*
 * Process-wide holder for the conversation id; the volatile field lets the main thread see an id
 * set on a turn thread.
 */
package eu.alvitra.app.car;

/**
 * The live conversation id, shared by every client instance in the process so that a new screen
 * continues the chat. Null means the next chat starts a new conversation on the backend.
 */
enum CarConversation {
    INSTANCE;

    // Written by turn threads, read on the main thread.
    private volatile String conversationId;

    String conversationId() {
        return conversationId;
    }

    void set(String id) {
        conversationId = id;
    }

    void clear() {
        conversationId = null;
    }
}
