/*
 * Robolectric tests of the conversation section against ForumTestBase's server. They cover paging
 * by 20 up to 23 conversations, refresh, a failed later page, and a guest's message and sign-in
 * screen. They also cover opening a tapped conversation and sending a new one that reloads the
 * list. Each test opens section 7 through MainActivity and waits until the new list has loaded.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.best.daily.devotional.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ConversationBoxTest extends ForumTestBase {
    /**
     * The forum list is captured first, so the wait cannot be met by the list that was on screen
     * before the switch.
     */
    private MainActivity openConversations() {
        MainActivity activity = startMain();
        ListView forums = list(activity);
        activity.openSection(7);
        waitUntil(() -> list(activity) != forums && loaded(activity));
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aSignedInUserSeesTheirConversationsPageByPage() throws Exception {
        // Alice's account sees 23 conversations: 20 on the first page and 3 more after paging.
        signIn("alice", "secret");
        MainActivity activity = openConversations();
        ListView list = list(activity);
        List<String> titles = texts(list, R.id.conversationtitle);
        assertEquals(20, titles.size());
        assertEquals("Prayer partners #23", titles.get(0));
        View today = row(list, 1);
        assertEquals("bob", text(today, R.id.conversationauthor));
        // A conversation from today shows only its time, which contains no comma.
        assertFalse("today shows the time only", text(today, R.id.conversationtime).contains(","));
        View older = row(list, 2);
        assertEquals("alice", text(older, R.id.conversationauthor));
        // The older row's title uses the light theme's title colour, since the dark theme setting
        // is off by default.
        assertEquals(app.getResources().getColor(R.color.theme_light_title),
                ((TextView) older.findViewById(R.id.conversationtitle)).getCurrentTextColor());

        // Scrolling to the last row loads the next page, and once all 23 are shown the paging
        // footer is gone.
        scrollToLastRow(list);
        waitUntil(() -> texts(list, R.id.conversationtitle).size() == 23);
        assertEquals(0, list.getFooterViewsCount());

        // Refreshed from the top, so the reloaded first page doesn't reach the end and page on
        list.setSelection(0);
        shown(activity, ConversationBoxFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitUntil(() -> shown(list) && texts(list, R.id.conversationtitle).size() == 20);
        // After the refresh the footer is back, so the fresh first page can page again up to 23.
        assertEquals("the reloaded list pages again", 1, list.getFooterViewsCount());
        scrollToLastRow(list);
        waitUntil(() -> texts(list, R.id.conversationtitle).size() == 23);
    }

    @Test
    public void aFailedLaterPageKeepsTheConversationsAndTheLoadingRowTakesNoTap() throws Exception {
        signIn("alice", "secret");
        ListView list = list(openConversations());
        // With the server stopped, the next page request fails while the first 20 rows stay.
        server.stop();
        scrollToLastRow(list);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(20, texts(list, R.id.conversationtitle).size());
        // The last position is the loading row, and tapping it must start no activity.
        fingerTap(list, list.getCount() - 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aGuestSeesTheServersMessageAndTheEmptyView() {
        MainActivity activity = openConversations();
        // The server's refusal text is shown unchanged, and the empty view takes the list's place.
        assertEquals("Please sign in to read your conversations.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void aTappedConversationIsSelectedAndItsPageOpens() throws Exception {
        signIn("alice", "secret");
        ListView list = list(openConversations());
        // performItemClick passes the row, its position 1 and its id 1.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("1", app.forumSession.selectedConversation.id);
        // The conversation page lives under the server's /web path instead of /forum.
        assertEquals(server.url().replace("/forum", "/web") + "/conversation/1",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aGuestAskingForANewConversationGetsTheSignInScreen() {
        MainActivity activity = openConversations();
        // Without a signed-in user, the new-conversation menu leads to the sign-in screen instead
        // of the form.
        shown(activity, ConversationBoxFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewConversationIsSentAndTheListReloadsWithIt() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = openConversations();
        ListView list = list(activity);
        // The list is paged to its end before sending; after the reload it starts again from a
        // first page of 20.
        scrollToLastRow(list);
        waitUntil(() -> texts(list, R.id.conversationtitle).size() == 23);
        shown(activity, ConversationBoxFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // The form is started for a result through the activity. Its intent builds the compose
        // screen here and later delivers the result back.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, request)
                .setup().get();
        ((EditText) compose.findViewById(R.id.recipient)).setText("nobody");
        ((EditText) compose.findViewById(R.id.subject)).setText("Hymn ideas");
        compose.findViewById(R.id.submit).performClick();
        // An unknown recipient is refused with the server's message, and the form stays open.
        waitUntil(() -> "User not found: nobody".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) compose.findViewById(R.id.recipient)).setText("carol");
        // Same subject with a new recipient; the fields are read again at this tap.
        compose.findViewById(R.id.submit).performClick();
        waitUntil(compose::isFinishing);
        // RESULT_FIRST_USER is the signal for the list to reload.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(compose).getResultCode());

        // The result goes to MainActivity, whose onActivityResult hands it to the list it finds by
        // tag.
        shadowOf(activity).receiveResult(request, Activity.RESULT_FIRST_USER, null);
        // The new conversation heads the reloaded list, and paging now reaches 24.
        waitUntil(() -> shown(list) && "Hymn ideas".equals(texts(list, R.id.conversationtitle).get(0)));
        scrollToLastRow(list);
        waitUntil(() -> texts(list, R.id.conversationtitle).size() == 24);
    }
}
