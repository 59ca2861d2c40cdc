/*
 * Checks signing in to forum module 1 end to end. signInScreen fills in and submits
 * ForumSignInActivity, and each test then inspects the selection from app.forumManager, the
 * account in app.keyStore, or the rows that MainActivity shows in a numbered section. The expected
 * user names, passwords, titles and messages match ForumServer's seed and its login failures, so a
 * change to that seed must be mirrored here.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.best.daily.devotional.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.data.forum.ConversationSelection;

public class SignInTest extends ForumTestBase {
    private ForumSignInActivity signInScreen(String userName, String password) {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra(ForumTopicFragment.ARG_MODULE_ID, 1L);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled in. The screen is returned straight after the click, so callers must
        // wait for it to finish or for a toast.
        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(userName);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.submit).performClick();
        return screen;
    }

    private static boolean subscribedListShows(MainActivity activity, String title) {
        return section(activity, 1).contains(title);
    }

    @Test
    public void theRightPasswordSignsInStoresTheCredentialsAndLoadsTheUsersLists() {
        ForumSignInActivity screen = signInScreen("alice", "secret");
        // Success shows as the sign-in screen finishing itself, and only then are the selection
        // and the stored account checked.
        waitUntil(screen::isFinishing);
        ConversationSelection selection = app.forumManager.getSelection(1);
        assertTrue(selection.isSignedIn());
        assertEquals("alice", app.keyStore.getAccountUserName(selection));
        assertEquals("secret", app.keyStore.getAccountPassword(selection));
        // In ForumServer's seed, only alice has subscribed to this topic, so it shows when the
        // subscribed list is fetched as her.
        assertTrue(subscribedListShows(startMain(), "Amazing grace for today"));
    }

    @Test
    public void aTopicListSignsInWithTheStoredCredentials() {
        app.keyStore.saveAccount(app.forumManager.getSelection(1), "bob", "hunter2");
        // The account goes into the key store directly, without the sign-in screen. In the seed,
        // only bob subscribes to this topic.
        assertTrue(subscribedListShows(startMain(), "Read this first"));
        assertEquals("bob", app.forumManager.getSelection(1).userSession.userName);
    }

    @Test
    public void startedByMeListsTheStoredUsersTopicsBeforeAnyListHasSignedIn() {
        app.keyStore.saveAccount(app.forumManager.getSelection(1), "carol", "grace");
        // In the seed, carol's live topics by last reply are: Morning devotion 23 (posted 3 days
        // ago with 3 replies, so last reply 70 hours ago), Amazing grace for today (78 hours ago,
        // so 76), and Grace in Ephesians (105 hours ago, so 103). Morning devotion 20 follows at
        // 142.
        assertEquals(Arrays.asList("Morning devotion 23", "Amazing grace for today", "Grace in Ephesians"),
                section(startMain(), 5).subList(0, 3));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefusedWithTheServersMessage() {
        ForumSignInActivity screen = signInScreen("alice", "wrong");
        waitUntil(() -> "Invalid user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertFalse(app.forumManager.getSelection(1).isSignedIn());

        signInScreen("alice", "");
        // Matching the exact text keeps this wait from passing on the first screen's toast, which
        // is still the latest. ForumServer.login checks for an empty field before it checks the
        // password.
        waitUntil(() -> "User name and password are required.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.forumManager.getSelection(1).isSignedIn());
    }
}
