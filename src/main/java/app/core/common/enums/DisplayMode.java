/*
 * Lists the kinds of topic list, from forum browsing to search results.
 */
package app.core.common.enums;

/**
 * Which topics a topic list shows.
 */
public enum DisplayMode {
    Browse, Subscribed, Unread, Timeline, Participated, StartedBy, RepliedBy, Search
}
