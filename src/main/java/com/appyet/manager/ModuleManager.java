/*
 * Only one module exists. Its id is the integer resource module_id, and each request builds a
 * Module from the name resource and the forum URL setting.
 */
package com.appyet.manager;

import android.content.Context;

import com.appyet.data.Module;
import com.best.daily.devotional.R;

/**
 * The app's forum module, from the module settings (res/values/module.xml) and the forum URL
 * setting.
 */
public class ModuleManager {
    private final Context context;
    private final Preferences preferences;
    private volatile long openedModuleId = -1;

    public ModuleManager(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public long getDefaultModuleId() {
        return context.getResources().getInteger(R.integer.module_id);
    }

    /** The module with this id, or null when the app has none. */
    public Module getModule(long moduleId) {
        // Any other id gets null.
        if (moduleId != getDefaultModuleId()) {
            return null;
        }
        // A new Module is built on each call, so a changed forum URL setting shows up at the next
        // call.
        return new Module(context.getString(R.string.module_name), preferences.getForumUrl());
    }

    /** Remembers the module whose topics were opened last. */
    public void markOpened(long moduleId) {
        openedModuleId = moduleId;
    }
}
