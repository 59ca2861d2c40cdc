/*
 * Reads the user's settings from the default SharedPreferences, looked up again on each call, with
 * a default whenever a key is missing.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.best.daily.devotional.R;

/**
 * The user's settings, in the default shared preferences.
 */
public class Preferences {
    /**
     * These key names must match whatever writes the settings; renaming one loses the value
     * already stored under it.
     */
    public static final String SEARCH_BAR_MODE = "search_bar_mode";
    public static final String DARK_THEME = "dark_theme";
    public static final String FORUM_URL = "forum_url";

    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** 1 puts search in the menu, 2 shows the toolbar's search text. */
    public int getSearchBarMode() {
        // An unset value means mode 1.
        return settings().getInt(SEARCH_BAR_MODE, 1);
    }

    public boolean isDarkTheme() {
        return settings().getBoolean(DARK_THEME, false);
    }

    /** The forum server's URL; by default the module setting's, which points at this machine. */
    public String getForumUrl() {
        // A saved forum_url takes precedence over the resource value.
        return settings().getString(FORUM_URL, context.getString(R.string.forum_url));
    }
}
