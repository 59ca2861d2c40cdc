/*
 * Filled by ForumManager.forums from a server struct; parentId links each forum into a flat list,
 * and absent flags read as false.
 */
package app.core.data.forum;

/**
 * One forum of a module's forum tree. Top-level forums have the parent id "-1".
 */
public class ForumTopic {
    public String id;
    public String parentId;
    public String name;
    /** A category: it only holds sub forums, no topics. */
    public boolean subOnly;
    /** Set for a link forum: the address it opens instead of a topic list. */
    public String url;
    /** The forum holds posts the signed-in user has not read. */
    public boolean hasNewPosts;
}
