/*
 * Holds one conversation as ForumManager.getConversations builds it from a server struct; time is
 * the last message time.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. participants maps each user id to a struct with the user's "username"
 * (bytes) and "icon_url".
 */
public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date time;
    public HashMap<String, Object> participants;
}
