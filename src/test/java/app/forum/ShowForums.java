/*
 * Starts MainActivity once under Robolectric and writes the outcome to standard output. A
 * forum.url system property, when given, is stored under Preferences.FORUM_URL before the activity
 * is built. The run then waits until the forum list is shown or a toast exists, prints the action
 * bar title, and prints either the latest toast or every row's title text.
 */
package app.forum;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.manager.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's way to try the app. Starts MainActivity under Robolectric against the
 * forum server of the forum URL setting (or -Dforum.url=...) and prints what the screen shows.
 * Run: mvn -q test -Dtest=ShowForums
 */
@RunWith(RobolectricTestRunner.class)
public class ShowForums {
    @Test
    public void show() {
        String forumUrl = System.getProperty("forum.url");
        if (forumUrl != null) {
            // commit() writes synchronously, so the setting is stored before buildActivity runs.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(Preferences.FORUM_URL, forumUrl).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForumTestBase.waitUntil(() -> ForumTestBase.shown(ForumTestBase.list(activity))
                || ShadowToast.getTextOfLatestToast() != null);
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        ListView list = ForumTestBase.list(activity);
        // An invisible list is taken as the no-forums outcome, and the toast text printed may be
        // null.
        if (list.getVisibility() != View.VISIBLE) {
            System.out.println("(no forums) " + ShadowToast.getTextOfLatestToast());
            return;
        }
        for (String title : ForumTestBase.texts(list, com.best.daily.devotional.R.id.title)) {
            System.out.println("  " + title);
        }
    }
}
