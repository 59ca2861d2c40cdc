/*
 * Keeps one module's forum state, created once per module by ForumManager.getSelection and written
 * by its load, initialize and markLoaded steps. The fields are volatile, so a write on one thread
 * is seen on others.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.List;

/**
 * One forum module's state: its forum tree, what the forum's configuration says, and the user
 * signed in to it (null for a guest).
 */
public class ConversationSelection {
    public static class UserSession {
        public final String userId;
        public final String userName;

        /**
         * The id and name are fixed once set; a new sign-in builds a new session.
         */
        public UserSession(String userId, String userName) {
            this.userId = userId;
            this.userName = userName;
        }
    }

    public final long moduleId;
    /** The forum tree; null until it is loaded. */
    public volatile List<ForumTopic> topics;
    /** When the forum tree was last downloaded; null makes the next load download it. */
    public volatile Date syncInfo;
    public volatile UserSession userSession;
    public volatile boolean guestSearch;
    public volatile boolean newPostTracking;
    /** The forum's web address, under which its topic and conversation pages live. */
    public volatile String webUrl;

    public ConversationSelection(long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * True only after markLoaded has copied a session from ForumManager.
     */
    public boolean isSignedIn() {
        return userSession != null;
    }

    public boolean tracksNewPosts() {
        return newPostTracking;
    }

    public boolean isGuestSearchEnabled() {
        return guestSearch;
    }
}
