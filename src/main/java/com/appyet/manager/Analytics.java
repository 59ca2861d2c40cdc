// Stand-in for an analytics service (not a real one): it only writes the screen to the log.
package com.appyet.manager;

import android.util.Log;

import app.core.common.enums.ScreenName;

public class Analytics {
    public void trackScreen(ScreenName screen) {
        // Writes each shown screen to the info log under the tag Analytics, as "screen" followed
        // by its name.
        Log.i("Analytics", "screen " + screen);
    }
}
