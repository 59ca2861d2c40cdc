/*
 * Robolectric tests of the forum browsing screen in MainActivity, run against the ForumServer that
 * ForumTestBase starts for each test. Each test starts the main activity and waits for the forum
 * list. It then drives the list with taps, back presses, refresh calls, search and scroll
 * callbacks, and reads back the rows, toolbar title, toasts and started intents. Some tests hold
 * the background worker with holdBackgroundTasks to control when a load finishes relative to the
 * UI. Stopping the server makes every later request fail, which drives the error paths.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.manager.Preferences;
import com.best.daily.devotional.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.core.common.BackgroundTask;
import app.core.data.forum.ForumTopic;

public class ForumBrowseTest extends ForumTestBase {
    /**
     * The text view each forum row shows its name in; texts and titleColour read it.
     */
    private static final int TITLE = R.id.title;

    @Test
    public void startListsTheRootForums() {
        // startMain returns only once the list is visible with an adapter, so its rows can be read
        // at once.
        MainActivity activity = startMain();
        assertEquals("Daily Devotional Forum", activity.getSupportActionBar().getTitle().toString());
        // texts skips header and footer rows, so these are just the four root forums in the order
        // the rows show them.
        assertEquals(Arrays.asList("General", "Bible Study", "Testimonies", "Church Website"),
                texts(list(activity), TITLE));
    }

    /**
     * The row is bound fresh through the adapter on each call, so its colour reflects the theme
     * preference and session at the moment of the call, not those of an earlier layout.
     */
    private int titleColour(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(TITLE)).getCurrentTextColor();
    }

    @Test
    public void forumsWithoutNewPostsAreDimmedForTheSignedInUserInEitherTheme() throws Exception {
        // Signing in first gives selection 1 a session, which the new-post dimming needs.
        signIn("alice", "secret");
        setting(Preferences.DARK_THEME, true);
        ListView list = list(startMain());
        // Positions count the header, so 1 and 4 are forum rows; 1 keeps the title colour and 4
        // takes the footer colour, the dimmed look for no new posts.
        assertEquals(app.getResources().getColor(R.color.theme_dark_title), titleColour(list, 1));
        assertEquals(app.getResources().getColor(R.color.theme_dark_footer), titleColour(list, 4));
        // The list is not rebuilt; only the preference changes, yet the next binding uses the
        // light colours.
        setting(Preferences.DARK_THEME, false);
        int lightTitle = app.getResources().getColor(R.color.theme_light_title);
        assertEquals(lightTitle, titleColour(list, 1));
        assertEquals(app.getResources().getColor(R.color.theme_light_footer), titleColour(list, 4));

        // Without a user session the dimming stops, and row 4 goes back to the plain title colour.
        app.forumManager.getSelection(1).userSession = null;
        assertEquals(lightTitle, titleColour(list, 4));
    }

    @Test
    public void aForumWithSubForumsOpensTheNextLevelAndBackReturnsOneLevel() {
        MainActivity activity = startMain();
        // tap waits for a different list to load, so general is the next level's list, not the
        // root one.
        ListView general = tap(activity, "General");
        assertEquals("General", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Daily Devotions", "Prayer Requests"), texts(general, TITLE));

        activity.onBackPressed();
        // Comparing against general stops the wait from passing on the sub-level list before back
        // has swapped it out.
        waitUntil(() -> shown(list(activity)) && list(activity) != general);
        assertEquals("Daily Devotional Forum", activity.getSupportActionBar().getTitle().toString());
        assertEquals(4, texts(list(activity), TITLE).size());
        // Back inside the forum tree pops one level instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aLeafForumOrTheSelectedForumsOwnRowOpensItsTopics() {
        MainActivity activity = startMain();
        tap(activity, "Testimonies");
        // shown casts without checking the type, so instanceof is what confirms that a topic
        // fragment is really on screen.
        assertTrue(shown(activity, ForumTopicFragment.class) instanceof ForumTopicFragment);
        assertEquals(Arrays.asList("How I came to faith", "Healed and grateful"), texts(list(activity), R.id.topictitle));

        activity.onBackPressed();
        waitUntil(() -> shown(activity, ForumBrowseFragment.class) instanceof ForumBrowseFragment);
        ListView bibleStudy = tap(activity, "Bible Study");
        // A forum with sub-forums lists itself first, so its own topics stay reachable from its
        // row.
        assertEquals(Arrays.asList("Bible Study", "Old Testament", "New Testament"), texts(bibleStudy, TITLE));
        tap(activity, "Bible Study");
        // The forum id argument shows that the tapped own row opened Bible Study's topics, not a
        // sub-forum's.
        assertEquals("4", shown(activity, ForumTopicFragment.class).getArguments().getString(ForumTopicFragment.ARG_FORUM_ID));
    }

    @Test
    public void aLinkForumOpensItsAddress() {
        MainActivity activity = startMain();
        ListView list = list(activity);
        // Position 4 counts the header row; id 4 is passed as the click id.
        list.performItemClick(row(list, 4), 4, 4);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link's address is the server URL with its /forum path swapped for /site.
        assertEquals(server.url().replace("/forum", "/site"), intent.getDataString());
    }

    @Test
    public void refreshLoadsTheForumsFromTheServerAgain() {
        MainActivity activity = startMain();
        ForumBrowseFragment fragment = shown(activity, ForumBrowseFragment.class);
        // onRefresh is the pull-to-refresh entry point; the wait ends once the load task reports
        // FINISHED and the main looper has run its result.
        fragment.onRefresh();
        waitUntil(() -> fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(4, texts(list(activity), TITLE).size());

        // With the server down, the menu refresh fails: the list is hidden, the empty view shown
        // and the standard error toasted.
        server.stop();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil(() -> fragment.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    /** Waits, without running the main thread, until a load has the forums and its result waits. */
    private void awaitForumsInBackground() throws InterruptedException {
        for (int i = 0; i < 4000 && app.forumManager.getSelection(1).topics == null; i++) {
            Thread.sleep(5);
        }
    }

    @Test
    public void aPullOrMenuRefreshWhileTheForumsLoadShowsThemReloaded() throws Exception {
        // The worker is held first, so the activity's initial load waits behind the blocker and
        // cannot finish before the fragment is fetched.
        CountDownLatch held = holdBackgroundTasks();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ForumBrowseFragment fragment = shown(activity, ForumBrowseFragment.class);
        // After release, the load stores the forums in the background while its result is still
        // queued for the main thread; the refresh then overlaps it.
        held.countDown();
        awaitForumsInBackground();
        fragment.onRefresh();
        waitUntil(() -> fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // Still exactly four rows after the overlap, neither doubled nor lost.
        assertEquals(4, texts(list(activity), TITLE).size());

        held = holdBackgroundTasks();
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        held.countDown();
        awaitForumsInBackground();
        // The second menu refresh overlaps the first one's pending result in the same way.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil(() -> fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(4, texts(list(activity), TITLE).size());
        // No toast means neither of the overlapping loads reported an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadThatFailsAfterTheScreenIsLeftIsDropped() {
        // The server is stopped before the activity starts, so the held load is bound to fail.
        server.stop();
        CountDownLatch held = holdBackgroundTasks();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ForumBrowseFragment fragment = shown(controller.get(), ForumBrowseFragment.class);
        // The activity is destroyed before the worker runs the load.
        controller.pause().stop().destroy();
        held.countDown();
        waitUntil(() -> fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The failure reported after destruction shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerShowsTheStandardErrorAndTheEmptyView() {
        server.stop();
        // startMain cannot be used here, because the list never becomes shown when the load fails.
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, shown(activity, ForumBrowseFragment.class).emptyView.getVisibility());
    }

    @Test
    public void aSubmittedSearchOpensTheSearchScreenWithTheMatchingTopics() {
        MainActivity activity = startMain();
        ForumBrowseFragment fragment = shown(activity, ForumBrowseFragment.class);
        // Passing true submits the query, which fires the submit listener that starts the search
        // screen.
        fragment.searchView.setQuery("grace", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        // Building the search activity from the captured intent checks that the query travelled in
        // it.
        ForumSearchActivity search = org.robolectric.Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        waitUntil(() -> shown(list(search)));
        assertEquals(Arrays.asList("Amazing grace for today", "Grace in Ephesians"), texts(list(search), R.id.topictitle));
    }

    @Test
    public void theToolbarSearchTextOpensSearchInSearchBarMode2() {
        // Search bar mode 2 shows a search text view in the toolbar.
        setting(Preferences.SEARCH_BAR_MODE, 2);
        MainActivity activity = startMain();
        TextView searchText = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, searchText.getVisibility());
        searchText.performClick();
        // Clicking the text expands the fragment's search menu item instead of starting a screen.
        assertTrue(shown(activity, ForumBrowseFragment.class).searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void searchIsHiddenForAGuestWhenTheForumHasNoGuestSearch() throws Exception {
        // With guest search off, a guest gets no search item; after sign-in, a fresh activity
        // shows it.
        server.guestSearch = false;
        assertFalse(shown(startMain(), ForumBrowseFragment.class).searchMenuItem.isVisible());
        signIn("alice", "secret");
        assertTrue(shown(startMain(), ForumBrowseFragment.class).searchMenuItem.isVisible());
    }

    @Test
    public void scrollingUpHidesTheToolbarAndBottomBarAndScrollingDownShowsThem() {
        MainActivity activity = startMain();
        ForumBrowseFragment fragment = shown(activity, ForumBrowseFragment.class);
        // The scroll callback is called directly, with no real touch; UP hides the bars and DOWN
        // shows them.
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void withoutForumsUnderParentMinus1TheFirstMissingParentIsTheRoot() {
        // The forums are built in memory: 10 and 12 have parent 0, and 11 has parent 10.
        List<ForumTopic> forums = new ArrayList<>();
        for (String[] f : new String[][]{{"10", "0", "Top A"}, {"11", "10", "Child"}, {"12", "0", "Top B"}}) {
            ForumTopic forum = new ForumTopic();
            forum.id = f[0];
            forum.parentId = f[1];
            forum.name = f[2];
            forums.add(forum);
        }
        // Seeding selection 1 before the activity starts makes the list show these forums. No
        // forum has id 0, the parent of the first forum, so 0 is taken as the root: Top A and Top
        // B show, and Child, whose parent 10 exists, does not.
        app.forumManager.getSelection(1).topics = forums;
        assertEquals(Arrays.asList("Top A", "Top B"), texts(list(startMain()), TITLE));
    }
}
