/*
 * Filled by ForumManager.topics from one server struct; fields with no key in the answer, such as
 * isTop, shareUrl or tagCount, keep null, false or 0.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A topic as the server lists it.
 */
public class TopicItem {
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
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
    /**
     * Always the same value as lastPostDate.
     */
    public Date lastReplyDate;
    public String lastReplierName;
    /**
     * The inverse of the server's new_post flag.
     */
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
