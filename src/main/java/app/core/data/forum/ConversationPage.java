/*
 * Filled by getConversations; total counts all conversations, not just this page.
 */
package app.core.data.forum;

import java.util.List;

/**
 * One page of the signed-in user's conversations, and how many there are in all.
 */
public class ConversationPage {
    public List<Conversation> conversations;
    public int total;
}
