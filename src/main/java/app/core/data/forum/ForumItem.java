/*
 * Carries every TopicItem field plus sourceType and browseTitle, so one list type holds both topic
 * rows and forum rows. Fields left unset stay null, false or 0.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * One row of a topic list: a topic, or a forum (the subscribed forums above the subscribed
 * topics).
 */
public class ForumItem {
    /** The ordinal is the row's view type, so there are exactly two. */
    public enum ItemType {
        Topic, Forum
    }

    /**
     * Topic gives view type 0 and Forum gives 1, so an adapter has two view types.
     */
    public ItemType sourceType;
    public String forumId;
    public String topicId;
    public String title;
    public String browseTitle;
    public String forumName;
    public String userId;
    public String authorName;
    public String authorNameAlt;
    public String authorNameAlt2;
    public String avatarUrl;
    public String shortContent;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date createdDate;
    public Date lastPostDate;
    public Date lastReplyDate;
    public String lastReplierName;
    public boolean isRead;
    public boolean isSubscribed;
    public boolean isTop;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public String shareUrl;
    public int tagCount;
    public String extraData;
}
