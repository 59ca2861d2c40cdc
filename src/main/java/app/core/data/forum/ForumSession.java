/*
 * Both fields are volatile, so a pick made on one thread is visible on the thread of the next
 * screen.
 */
package app.core.data.forum;

/**
 * What the user picked last, for the screen that opens it.
 */
public class ForumSession {
    public volatile ForumItem selectedTopic;
    public volatile Conversation selectedConversation;
}
