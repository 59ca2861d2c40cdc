/*
 * Lets a root fragment consume Back by popping its own child back stack one entry at a time, so
 * the activity sees Back only once that stack is empty.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Back handling for a root fragment of MainActivity: Back goes one level up the root's own child
 * back stack before it leaves the screen.
 */
public class ForumBrowseCallback {
    private final Fragment rootFragment;

    public ForumBrowseCallback(MainActivity mainActivity, Fragment rootFragment) {
        this.rootFragment = rootFragment;
    }

    /** Pops one level; false when the root has none left, so the activity handles Back. */
    public boolean onBackPressed() {
        FragmentManager manager = rootFragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        // Pops asynchronously, so the entry count falls only when the fragment manager carries out
        // the pop.
        manager.popBackStack();
        return true;
    }
}
