/*
 * Shared Robolectric base for the forum tests: a fresh ForumServer per test, with the forum URL
 * preference pointed at it, plus helpers that drive and read the UI. Background tasks run on a
 * real worker thread, while main-thread work runs only when the test idles the main looper;
 * waitUntil therefore alternates idling and sleeping until a condition holds. list and
 * shownFragment find the deepest shown fragment that holds a list, and tap, section and loaded
 * wait on it. titles, texts and row read rows by binding them through the adapter rather than
 * reading the views on screen.
 */
package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.manager.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.core.common.BackgroundTask;
import forumstub.ForumServer;

/**
 * Starts the stand-in forum server for each test and points the app's forum URL setting at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /**
     * Created in startServer and stopped after every test; tests may stop it earlier to make
     * requests fail.
     */
    protected ForumServer server;
    /**
     * The running application, whose forumManager and forumSession the tests seed and read.
     */
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        // The address is taken from url() rather than built by hand, since the server is created
        // with port 0.
        server = new ForumServer(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Written before any activity starts, so the first load already goes to this server.
        setting(Preferences.FORUM_URL, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes one default preference, choosing the put method by the value's runtime type. Any
     * other type is cast to String, so a non-String value throws ClassCastException. commit writes
     * synchronously, so the next read sees the value.
     */
    protected void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    /** Runs the main looper, while the background tasks work, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 20 seconds, since the worker thread runs in real time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Idling runs queued main-thread work such as task results; the sleep gives the worker
            // thread time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        // One more idle, so work posted by whatever made the condition true, such as adapter
        // updates, is done before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the tasks' worker thread until the latch is counted down; tasks started meanwhile wait. */
    protected static CountDownLatch holdBackgroundTasks() {
        // Queues a task that blocks on the latch. Per the javadoc, tasks queued meanwhile wait
        // behind it. An interrupt restores the thread's flag and lets the blocker end.
        CountDownLatch held = new CountDownLatch(1);
        new BackgroundTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    held.await();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return held;
    }

    /** Scrolls to the list's last row, which brings the loading row below it into view. */
    public static void scrollToLastRow(ListView list) {
        // Selects the last position before the footer rows. Example: 1 header, 23 topics and 1
        // footer give a count of 25, so position 23, the last topic, is selected.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
    }

    /** Taps the row at a list position on screen with a finger, through the list's touch handling. */
    public static void fingerTap(ListView list, int position) {
        // ListView holds children only for visible rows, so the child index is the position minus
        // the first visible one; an off-screen position gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f;
        // The touch lands at the horizontal centre and vertical middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 10 ms apart make the list see a tap, not a move.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock by a second lets the click the list posts after the up event run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Module 1 is prepared before the login and marked loaded after it; the session then sits in
     * selection 1, which tests read back.
     */
    protected void signIn(String userName, String password) throws Exception {
        app.forumManager.prepareModule(1);
        app.forumManager.login(userName, password);
        app.forumManager.markLoaded(1);
    }

    protected MainActivity startMain() {
        // setup takes the activity through creation to visible before waiting for the first list
        // to show.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> shown(list(activity)));
        return activity;
    }

    /** Opens a section of the bottom bar and returns the titles of its list once it loaded. */
    protected static List<String> section(MainActivity activity, int section) {
        // The previous list is kept, so the wait cannot pass while the old section's list is still
        // on screen.
        ListView before = list(activity);
        activity.openSection(section);
        waitUntil(() -> list(activity) != before && loaded(activity));
        return titles(list(activity));
    }

    /** The list of the fragment on screen whose view holds the id R.id.list, deepest first. */
    public static ListView list(FragmentActivity activity) {
        Fragment fragment = shownFragment(activity.getSupportFragmentManager().getFragments());
        // Null when no shown fragment holds a list, which makes shown(list) and loaded false.
        return fragment == null ? null : fragment.getView().findViewById(com.best.daily.devotional.R.id.list);
    }

    private static Fragment shownFragment(List<Fragment> fragments) {
        // Walks the fragments from last to first and recurses into child fragments before checking
        // the parent. A nested list fragment thus wins over its container, and later fragments
        // over earlier ones. Fragments not added or without a view are skipped.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (!fragment.isAdded() || fragment.getView() == null) {
                continue;
            }
            Fragment child = shownFragment(fragment.getChildFragmentManager().getFragments());
            if (child != null) {
                return child;
            }
            if (fragment.getView().findViewById(com.best.daily.devotional.R.id.list) != null) {
                return fragment;
            }
        }
        return null;
    }

    /** Taps the row whose text view shows the text, then waits for the screen it opens. */
    public static ListView tap(FragmentActivity activity, String title) {
        ListView list = list(activity);
        // indexOf counts from the first row below the headers, so the header count is added. A
        // missing title gives -1 plus headers, which taps a wrong row.
        int position = titles(list).indexOf(title) + list.getHeaderViewsCount();
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        // Waits for a different list that has rows or its empty view, i.e. the screen the tap
        // opened.
        waitUntil(() -> list(activity) != list && loaded(activity));
        return list(activity);
    }

    /** The list on screen shows rows, or its empty view shows. */
    public static boolean loaded(FragmentActivity activity) {
        ListView list = list(activity);
        // && binds tighter than ||, so a null list yields false. The empty view is looked up in
        // the list's parent view.
        return shown(list) || list != null && ((View) list.getParent()).findViewById(com.best.daily.devotional.R.id.empty)
                .getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // The unchecked cast does not check the type, so a wrong class shows up only when the
        // result is used.
        return (T) shownFragment(activity.getSupportFragmentManager().getFragments());
    }

    public static boolean shown(ListView list) {
        // A list counts as shown only when visible and given an adapter, i.e. after its first
        // load.
        return list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null;
    }

    /** The row at a list position, bound by the list's adapter as the list draws it. */
    public static View row(ListView list, int position) {
        // A new view is bound on each call, with no view to reuse. It is not the one on screen, so
        // changing it does not change the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** The title each row below the header shows: a topic's, or a forum row's. */
    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Header and footer rows, such as the loading row, are skipped.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = row(list, i);
            TextView title = row.findViewById(com.best.daily.devotional.R.id.topictitle);
            // Topic rows carry topictitle and forum rows carry title; whichever the row has is
            // read.
            titles.add((title != null ? title : (TextView) row.findViewById(com.best.daily.devotional.R.id.title)).getText().toString());
        }
        return titles;
    }

    /** The text of a view in each row below the header, as the rows show it. */
    public static List<String> texts(ListView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }
}
