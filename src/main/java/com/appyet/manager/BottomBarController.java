/*
 * Keeps a reference to one bar view and switches it between GONE and VISIBLE.
 */
package com.appyet.manager;

import android.view.View;

/**
 * Hides and shows the main screen's bottom bar, which MainActivity attaches.
 */
public class BottomBarController {
    private View bottomBar;

    public void attach(View bottomBar) {
        this.bottomBar = bottomBar;
    }

    public void hide() {
        // Before attach is called there is no bar, so hide and show do nothing.
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }
}
