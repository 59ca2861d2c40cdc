/*
 * The application object builds the shared managers once at start and exposes them as public
 * fields that the screens read. Web pages open through ACTION_VIEW intents started from this
 * context, which adds the new-task flag to every start.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appyet.manager.Analytics;
import com.appyet.manager.BottomBarController;
import com.appyet.manager.KeyStore;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.ThemeManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.api.ApiResponse;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumManager;
import app.core.data.forum.ForumSession;
import app.core.net.ForumService;

/**
 * The application: holds the managers that the screens share.
 */
public class ApplicationContext extends Application {
    public Preferences preferences;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public ForumService forumService;
    public ForumManager forumManager;
    public ForumSession forumSession;
    public BottomBarController bottomBarController;
    public Analytics analytics;
    public KeyStore keyStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is initialized first, so image views inflated later find it ready.
        Fresco.initialize(this);
        // Order matters: Preferences feeds ThemeManager and ModuleManager, ModuleManager feeds
        // ForumService, and both of those feed ForumManager.
        preferences = new Preferences(this);
        themeManager = new ThemeManager(preferences);
        moduleManager = new ModuleManager(this, preferences);
        forumService = new ForumService(moduleManager);
        forumManager = new ForumManager(moduleManager, forumService);
        forumSession = new ForumSession();
        bottomBarController = new BottomBarController();
        analytics = new Analytics();
        keyStore = new KeyStore(this);
    }

    /**
     * The screens start activities from this context; outside an activity Android needs a new
     * task for that.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    /** Opens a web address in the browser. */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the web page of the topic that was tapped last (forumSession.selectedTopic). */
    public void openSelectedTopic(long moduleId, String forumId, String topicId) {
        // The tapped topic must already be stored in forumSession; its title and announcement flag
        // go into the address along with the passed ids.
        ForumItem topic = forumSession.selectedTopic;
        openUrl(ApiResponse.buildTopicUrl(forumManager.getSelection(moduleId), topicId, topic.title, forumId,
                topic.isAnnouncement));
    }
}
