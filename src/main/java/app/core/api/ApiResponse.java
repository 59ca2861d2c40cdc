/*
 * Holds the result types that ForumManager returns for calls whose refusal is handed back rather
 * than thrown. It also builds web page addresses from a module's ConversationSelection.webUrl by
 * plain string joining.
 */
package app.core.api;

import app.core.data.forum.ConversationSelection;

/**
 * What the forum server answers, and the addresses of its web pages.
 */
public class ApiResponse {
    /**
     * An answer that can be a refusal: success false, with the server's message.
     */
    public static class ApiResult<T> {
        /**
         * False when the server's result flag was missing or not true; message then carries the
         * server's result_text.
         */
        public boolean success;
        public String message;
        public T data;

        public ApiResult(boolean success, String message, T data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }
    }

    public static class SubscribeResult extends ApiResult<Void> {
        public SubscribeResult(boolean success, String message) {
            super(success, message, null);
        }
    }

    /**
     * The web page of a topic, under the forum's web address.
     */
    public static String buildTopicUrl(ConversationSelection selection, String topicId, String title,
                                       String forumId, boolean isAnnouncement) {
        // Joins the parts with no encoding: webUrl W, topic 42 and forum 7 give W/topic/42?f=7.
        return selection.webUrl + "/topic/" + topicId + "?f=" + forumId;
    }

    /**
     * The web page of a conversation, under the forum's web address.
     */
    public static String buildConversationUrl(ConversationSelection selection, String conversationId) {
        return selection.webUrl + "/conversation/" + conversationId;
    }
}
