/*
 * Hands out one shared Settings object with fixed hex colours, and reads the dark theme choice
 * from Preferences on each call.
 */
package com.appyet.manager;

/**
 * The app's colours: light or dark rows, as the user chose, and the action bar and button
 * colours.
 */
public class ThemeManager {
    public static class Settings {
        /**
         * Hex strings that the caller parses; MainActivity parses ActionBarBgColor with
         * Color.parseColor.
         */
        public String ActionBarBgColor = "#1565C0";
        public String FloatActionButtonBgColor = "#FF7043";
    }

    private final Preferences preferences;
    private final Settings settings = new Settings();

    public ThemeManager(Preferences preferences) {
        this.preferences = preferences;
    }

    public boolean isDarkTheme() {
        return preferences.isDarkTheme();
    }

    /**
     * The same mutable object is returned every time, so a change to one of its fields is seen by
     * every reader.
     */
    public Settings getSettings() {
        return settings;
    }
}
