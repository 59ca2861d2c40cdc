/*
 * An immutable pair of a module's display name and its forum server URL, set once in the
 * constructor.
 */
package com.appyet.data;

/**
 * A forum module of the app: its name and the URL of its forum server.
 */
public class Module {
    private final String name;
    private final String forumUrl;

    public Module(String name, String forumUrl) {
        this.name = name;
        this.forumUrl = forumUrl;
    }

    public String getName() {
        return name;
    }

    public String getForumUrl() {
        return forumUrl;
    }
}
