/*
 * Robolectric tests of the topic lists. They cover forum pages with paging, row details, the
 * bottom bar sections, the long-press menu, posting a new topic, refresh, a failed page and the
 * scroll-driven bars. Most tests start at General / Daily Devotions, whose first load gives 23
 * rows and whose second page brings 28. Expected titles and counts are what the server holds for a
 * guest or for the signed-in alice. Row positions count one header row, so topic n of titles sits
 * at list position n + 1.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.best.daily.devotional.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class ForumTopicTest extends ForumTestBase {

    /** Opens General / Daily Devotions, the forum with pinned topics and two pages. */
    private MainActivity openDailyDevotions() {
        MainActivity activity = startMain();
        tap(activity, "General");
        tap(activity, "Daily Devotions");
        return activity;
    }

    /**
     * Scrolling to the last row makes the list ask for the next page; the wait ends once the topic
     * row count reaches rowsAfter.
     */
    private static ListView scrollToEnd(MainActivity activity, int rowsAfter) {
        ListView list = list(activity);
        scrollToLastRow(list);
        waitUntil(() -> titles(list).size() == rowsAfter);
        return list;
    }

    private static View rowOf(ListView list, String title) {
        // The header count is added because titles starts below the headers.
        return row(list, titles(list).indexOf(title) + list.getHeaderViewsCount());
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void browseListsAnnouncementsThenStickyThenRegularTopicsAndPagesToAShortLastPage() {
        MainActivity activity = openDailyDevotions();
        ListView list = list(activity);
        List<String> titles = titles(list);
        // The first load holds 23 rows: announcements first, then stickies, then regular topics,
        // newest first.
        assertEquals(23, titles.size());
        assertEquals(Arrays.asList("Welcome to the forum", "Posting guidelines", "Read this first", "Morning devotion 25"),
                titles.subList(0, 4));
        // A sticky topic marked deleted is left out of the list.
        assertFalse("a deleted sticky topic is left out", titles.contains("Old posting rules"));
        assertEquals(View.VISIBLE, visibility(rowOf(list, "Welcome to the forum"), R.id.topic_ann));
        assertEquals(View.VISIBLE, visibility(rowOf(list, "Posting guidelines"), R.id.topic_sticky));
        // The one footer is the loading row, present while more pages can follow.
        assertEquals(1, list.getFooterViewsCount());

        // The second page adds 5 rows (28 - 23); fewer than 20 means it is the last page, so the
        // loading footer is removed.
        scrollToEnd(activity, 28);
        assertEquals("Morning devotion 1", titles(list).get(27));
        assertEquals("a page shorter than 20 ends paging", 0, list.getFooterViewsCount());
    }

    @Test
    public void topicRowsShowTheirDetailsAndBreakersOnlyBetweenShownCounts() throws Exception {
        // Signed in, so subscription icons and read-state colours apply.
        signIn("alice", "secret");
        ListView list = list(openDailyDevotions());
        View today = rowOf(list, "Morning devotion 25");
        assertEquals("bob", ((TextView) today.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals("6", ((TextView) today.findViewById(R.id.reply_num)).getText().toString());
        // A topic from today shows only a time, without the comma of a dated one.
        assertFalse("today's topic shows a time", ((TextView) today.findViewById(R.id.topictime)).getText().toString().contains(","));
        assertEquals(View.VISIBLE, visibility(today, R.id.subscribe_icon));
        // Author, replies and views all show here, so both breakers show between them.
        assertEquals(View.VISIBLE, visibility(today, R.id.breaker));
        assertEquals(View.VISIBLE, visibility(today, R.id.breaker2));
        assertEquals(app.getResources().getColor(R.color.theme_light_title),
                ((TextView) today.findViewById(R.id.topictitle)).getCurrentTextColor());

        // A read topic takes the dimmed footer colour and shows no subscription icon.
        View read = rowOf(list, "Morning devotion 10");
        assertEquals(app.getResources().getColor(R.color.theme_light_footer),
                ((TextView) read.findViewById(R.id.topictitle)).getCurrentTextColor());
        assertEquals(View.GONE, visibility(read, R.id.subscribe_icon));

        View viewsOnly = rowOf(list, "Morning devotion 14");
        // With no reply count, the breaker before it hides while breaker2 still separates the
        // counts that show.
        assertEquals(View.GONE, visibility(viewsOnly, R.id.reply_num));
        assertEquals(View.GONE, visibility(viewsOnly, R.id.breaker));
        assertEquals(View.VISIBLE, visibility(viewsOnly, R.id.breaker2));
        View timeOnly = rowOf(list, "Morning devotion 21");
        // A row that shows only a time shows neither breaker.
        assertEquals(View.GONE, visibility(timeOnly, R.id.breaker));
        assertEquals(View.GONE, visibility(timeOnly, R.id.breaker2));
        assertEquals(View.GONE, visibility(rowOf(list, "Morning devotion 24"), R.id.breaker3));

        // A closed topic shows its close icon; a deleted one has its title struck through.
        assertEquals(View.VISIBLE, visibility(rowOf(list, "Morning devotion 20"), R.id.close));
        TextView deleted = rowOf(list, "Morning devotion 17").findViewById(R.id.topictitle);
        assertTrue((deleted.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void eachBottomBarListShowsWhatTheServerHoldsForTheSignedInUser() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        // Sections are numbered 1 to 6 along the bottom bar; section 1 lists subscribed forums,
        // then subscribed topics.
        assertEquals(Arrays.asList("Prayer Requests", "Bible Study", "Morning devotion 25", "Amazing grace for today"),
                section(activity, 1));
        List<String> unread = section(activity, 2);
        // 11 unread topics; the read topic 10 is not among them.
        assertEquals(11, unread.size());
        assertFalse(unread.contains("Morning devotion 10"));
        assertEquals(20, section(activity, 3).size());
        assertEquals(Arrays.asList("Morning devotion 24", "Amazing grace for today"), section(activity, 4).subList(0, 2));
        assertEquals(13, section(activity, 5).size());
        assertEquals(Arrays.asList("Amazing grace for today", "Morning devotion 22", "Please pray for my mother",
                "Morning devotion 16", "Morning devotion 10", "Morning devotion 4"), section(activity, 6));
    }

    @Test
    public void aRefusedListShowsTheServersMessage() {
        MainActivity activity = startMain();
        // As a guest, section 5 is refused: the list is empty and the server's own message is
        // toasted.
        assertTrue(section(activity, 5).isEmpty());
        assertEquals("User not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubscribedForumRowOpensItsTopicsInTheTopicRoot() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = startMain();
        section(activity, 1);
        // A forum row from the subscribed section opens its 3 topics, nested in
        // ForumTopicRootFragment.
        tap(activity, "Prayer Requests");
        assertEquals(3, titles(list(activity)).size());
        assertTrue(shown(activity, ForumTopicFragment.class).getParentFragment() instanceof ForumTopicRootFragment);
    }

    @Test
    public void aTappedTopicIsSelectedAndItsPageOpens() {
        MainActivity activity = openDailyDevotions();
        ListView list = list(activity);
        // Plus one for the header row.
        int position = titles(list).indexOf("Morning devotion 25") + 1;
        list.performItemClick(row(list, position), position, position);
        // The topic is recorded as selected before its page is opened.
        assertEquals("25", app.forumSession.selectedTopic.topicId);
        Intent page = shadowOf(app).getNextStartedActivity();
        // The page address is the server URL with /web in place of /forum, then the topic id and
        // the forum id as f.
        assertEquals(server.url().replace("/forum", "/web") + "/topic/25?f=2", page.getDataString());
    }

    private static ContextMenu.ContextMenuInfo longPress(ListView list, int position) {
        // Builds the menu info a long press on that position would give, around a freshly bound
        // row.
        return new AdapterView.AdapterContextMenuInfo(row(list, position), position, position);
    }

    private static RoboMenuItem contextItem(int id, ContextMenu.ContextMenuInfo info) {
        // The subclass returns the given info, so onContextItemSelected can find which row it
        // concerns.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void longPressSubscribesTheTopicAndSharesItsTitleAndAddress() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = openDailyDevotions();
        ForumTopicFragment fragment = shown(activity, ForumTopicFragment.class);
        ListView list = list(activity);
        // Position 1 is the first topic under the header.
        ContextMenu.ContextMenuInfo first = longPress(list, 1);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        fragment.onCreateContextMenu(menu, list, first);
        assertEquals("Welcome to the forum", menu.getHeaderTitle().toString());
        assertTrue(menu.findItem(R.id.menu_toggle_subscribe).isVisible());

        fragment.onContextItemSelected(contextItem(R.id.menu_share, first));
        // Sharing goes through a chooser; the shared intent inside it carries the title, a blank
        // line and the topic address.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Welcome to the forum\n\n" + server.url().replace("/forum", "/web") + "/topic/29?f=2",
                share.getStringExtra(Intent.EXTRA_TEXT));

        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, first));
        // getChildAt reads the live row on screen, so the toggle must have updated the shown list.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.subscribe_icon).getVisibility());
        // After scrolling, position 4 (Morning devotion 25, subscribed before) is child 0;
        // toggling it unsubscribes.
        list.setSelection(4);
        waitUntil(() -> list.getFirstVisiblePosition() == 4);
        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, longPress(list, 4)));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.subscribe_icon).getVisibility());
        // The subscribed section confirms that both toggles reached the server.
        List<String> subscribed = section(activity, 1);
        assertTrue(subscribed.contains("Welcome to the forum"));
        assertFalse(subscribed.contains("Morning devotion 25"));
    }

    @Test
    public void subscribingIsNotOfferedToAGuest() {
        MainActivity activity = openDailyDevotions();
        ListView list = list(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // A guest's long-press menu hides the subscribe item.
        shown(activity, ForumTopicFragment.class).onCreateContextMenu(menu, list, longPress(list, 1));
        assertFalse(menu.findItem(R.id.menu_toggle_subscribe).isVisible());
    }

    @Test
    public void aGuestAskingForANewTopicGetsTheSignInScreen() {
        MainActivity activity = openDailyDevotions();
        // A guest's new-topic button starts the sign-in screen instead of the form.
        activity.findViewById(R.id.float_action_button).performClick();
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInUserPostsANewTopicAndTheListReloadsWithIt() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = openDailyDevotions();
        // Scrolling to the end first lets the reload after posting be seen to start again from
        // page one.
        scrollToEnd(activity, 28);
        activity.findViewById(R.id.float_action_button).performClick();
        // The form is started for a result, carrying the forum id "2".
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", request.getStringExtra(ForumTopicFragment.ARG_FORUM_ID));

        ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, request).setup().get();
        newTopic.findViewById(R.id.submit).performClick();
        // An empty subject is refused with a toast, and the form stays open.
        waitUntil(() -> "The subject is empty.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(newTopic.isFinishing());

        ((EditText) newTopic.findViewById(R.id.subject)).setText("Evening prayer");
        ((EditText) newTopic.findViewById(R.id.message)).setText("Let us close the day together.");
        newTopic.findViewById(R.id.submit).performClick();
        waitUntil(newTopic::isFinishing);
        // A posted topic finishes the form with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(newTopic).getResultCode());

        // Delivering that result to the main activity reloads the list. The new topic comes right
        // after the three announcements and stickies, at index 3.
        shadowOf(activity).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        waitUntil(() -> shown(list(activity)) && titles(list(activity)).indexOf("Evening prayer") == 3);
        // The second page now brings the total to 29 rows.
        scrollToEnd(activity, 29);
    }

    @Test
    public void refreshLoadsThePagesAgainFromTheFirst() {
        MainActivity activity = openDailyDevotions();
        scrollToEnd(activity, 28);
        // Both pull and menu refresh start again from the first page (23 rows), and paging still
        // works afterwards.
        shown(activity, ForumTopicFragment.class).onRefresh();
        waitUntil(() -> shown(list(activity)) && titles(list(activity)).size() == 23);
        scrollToEnd(activity, 28);
        shown(activity, ForumTopicFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil(() -> shown(list(activity)) && titles(list(activity)).size() == 23);
        scrollToEnd(activity, 28);
    }

    @Test
    public void aFailedLaterPageKeepsTheTopicsAndTheLoadingRowTakesNoTap() {
        MainActivity activity = openDailyDevotions();
        // The server stops after the first page, so loading the next page fails.
        server.stop();
        ListView list = list(activity);
        scrollToLastRow(list);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The failure keeps the list shown with its 23 topics.
        assertEquals(23, titles(list).size());
        // The finger that scrolled the list up lifts, which hides the bars, then taps the loading row.
        shown(activity, ForumTopicFragment.class).onUpOrCancelMotionEvent(ScrollState.UP);
        // Tapping the loading row, the last position, starts no screen.
        fingerTap(list, list.getCount() - 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSearchFromATopicListOpensTheSearchScreen() {
        MainActivity activity = openDailyDevotions();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("grace", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("grace", search.getStringExtra(ForumTopicFragment.ARG_SEARCH_QUERY));
    }

    @Test
    public void scrollingUpHidesTheToolbarBottomBarAndNewTopicButtonAndDownShowsThem() {
        MainActivity activity = openDailyDevotions();
        ForumTopicFragment fragment = shown(activity, ForumTopicFragment.class);
        // The new-topic button hides with the bars on UP and comes back on DOWN.
        FloatingActionButton button = activity.findViewById(R.id.float_action_button);
        assertFalse(button.isHidden());
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertTrue(button.isHidden());
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertFalse(button.isHidden());
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }
}
