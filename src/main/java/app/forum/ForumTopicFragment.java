/*
 * Shows a paged list of forum topics for one forum module, with subscribed forums above the topics
 * in subscribed mode, and routes taps to the host activity or to other forum fragments.
 * onActivityCreated reads the arguments, adds a spacer header and a loading footer, wires the
 * listeners and starts the first LoadTopicsTask. Scrolling to the end, pull-to-refresh, the
 * refresh menu item and a new-topic result start further loads, which share the page, hasMore,
 * loading and loadTask fields as paging state. LoadTopicsTask fetches by display mode, merges
 * pinned topics into the first page, turns results into ForumItem rows and appends them to
 * TopicAdapter, which draws topic rows and forum rows with separate layouts. Context-menu actions
 * share a topic or toggle its subscription through ToggleSubscribeTask, which flips the flag
 * before the request and flips it back on failure.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.best.daily.devotional.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.api.ApiResponse;
import app.core.common.enums.DisplayMode;
import app.core.common.enums.ScreenName;
import app.core.data.forum.ConversationSelection;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.TopicItem;
import app.core.common.BackgroundTask;
import app.core.support.ColorAdjust;
import app.core.common.IconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnTopicSelectedListener, because onAttach throws otherwise.
 * Setup is split across lifecycle callbacks: onCreate resolves the application context,
 * onViewCreated configures the swipe layout, and onActivityCreated reads the arguments and starts
 * loading.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Keys for the fragment arguments. ARG_MODULE_ID, ARG_FORUM_ID and ARG_SEARCH_QUERY are also
     * used as intent extra names for the search, sign-in and new-topic activities.
     */
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    public static final String ARG_USER_NAME = "ARG_USER_NAME";
    public static final String ARG_USER_ID = "ARG_USER_ID";
    public static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
    public static final String ARG_FORUM_ID = "ARG_FORUM_ID";
    public static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";

    /**
     * Set only when the host is a MainActivity. While it is null, onUpOrCancelMotionEvent leaves
     * the toolbar and bottom bar alone.
     */
    private MainActivity mainActivity;
    private ApplicationContext appContext;

    private long moduleId;
    private DisplayMode displayMode;
    /**
     * The forum selection for moduleId, fetched in onActivityCreated. It drives the sign-in
     * checks, read-state colouring, share URLs, and the lazy forum and session loading in
     * LoadTopicsTask.
     */
    private ConversationSelection account;
    private String forumId;
    private String userName;
    private String userId;
    private String searchQuery;
    private TextView emptyView;
    private ObservableListView listView;
    private TopicAdapter adapter;
    private FloatingActionButton newTopicButton;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private View headerView;
    /**
     * Number of header rows in listView, either 0 or 1. ListView positions count the header, so
     * every adapter index is a list position minus headerCount, and toggleSubscribe adds it back.
     */
    private int headerCount;
    /**
     * Created when the fragment is constructed. onRefresh uses it only to stop the swipe indicator
     * after a delay.
     */
    private final Handler handler = new Handler();
    private SearchView searchView;
    private MenuItem searchMenuItem = null;

    /**
     * Paging state. While hasMore is false, onScroll starts no more loads and the footer is
     * removed. loading is set in onPreExecute and cleared only by the branch of onPostExecute that
     * builds rows.
     */
    private boolean hasMore = true;
    private boolean loading = false;
    /**
     * Index of the last page that loaded, or -1 before any page. Each load requests page + 1 and
     * increments page only on success, so -1 means the next load fetches page 0.
     */
    private int page = -1;
    /**
     * Requested page size. A page that returns fewer topics than this ends paging.
     */
    private int pageSize = 20;
    /**
     * Inflated once in onActivityCreated. onPostExecute removes it when paging ends, and the
     * refresh paths add it back.
     */
    private View footerView;

    /**
     * The most recent load. Its status gates new work: refresh skips while it is unfinished, and
     * onScroll starts a new one only once it has finished. A non-null value when the view is
     * rebuilt means this instance already holds data.
     */
    private LoadTopicsTask loadTask;
    private OnTopicSelectedListener listener;

    /**
     * True only in Browse mode, set in onCreateOptionsMenu. It is read by onActivityCreated and by
     * the scroll callback that hides or shows the floating button.
     */
    private boolean showFab = false;

    public ForumTopicFragment() {
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, returning -1 when the theme does not
     * define it. Both the header spacer and the swipe progress offset use it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { androidx.appcompat.R.attr.actionBarSize };
        // tv.data is 0 on a new TypedValue, so no extra style resource is applied and the value
        // comes from the activity theme.
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        // Returns the TypedArray to the shared pool. It must not be read after this line.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Maps a ListView position, headers included, to the row view currently on screen. ListView
     * keeps children only for visible rows, so the child index is the position minus the first
     * visible position. Example: first visible 10 and index 12 give child 2. Returns null when the
     * row is off screen or a call throws.
     */
    private View getChildViewAt(int index) {
        try {
            if (index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition()) {
                return null;
            } else {
                return listView.getChildAt(index - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    /**
     * Fades the centre spinner out, and FadeOutListener sets it to GONE when the animation ends.
     * Nothing happens once the fragment's view is gone.
     */
    private void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Holds the progress bar so that it can be hidden after the fade. A view animation does not
     * change visibility by itself, so without this the bar would be drawn again once the fade
     * ended.
     */
    private class FadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Opens a forum from a forum row. Unknown forums are ignored. Both branches replace a frame in
     * the parent fragment's child fragment manager and add the transaction to the back stack, so
     * Back returns to this list. showForumAt passes "-1" as topicId.
     */
    public void navigateToForum(Long moduleId, String forumId, String topicId) {
        try {
            // Local lookup by the moduleId parameter. It shadows the account field.
            ConversationSelection account = appContext.forumManager.getSelection(moduleId);

            ForumTopic forum = appContext.forumManager.getTopic(moduleId, forumId);
            if (forum == null) {
                return;
            }

            boolean hasChild = false;
            // A non-category forum is flagged when another forum of the account names it as its
            // parent, that is when it has sub forums. Categories and such forums open a browse
            // fragment; the rest open a topic list.
            if (!forum.subOnly) {
                for (ForumTopic f : account.topics) {
                    if (f.parentId.equals(forumId)) {
                        hasChild = true;
                    }
                }
            }

            if ((!forum.subOnly && !hasChild) || topicId == forumId) {
                // A new list fragment in Browse mode for the chosen forum. It loads that forum's
                // topics and offers the new-topic button.
                Fragment topicFragment = new ForumTopicFragment();
                Bundle tArgs = new Bundle();
                tArgs.putString(ForumTopicFragment.ARG_FORUM_ID, forumId);
                tArgs.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
                tArgs.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, DisplayMode.Browse);
                topicFragment.setArguments(tArgs);

                FragmentManager manager = this.getParentFragment().getChildFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
                trans.addToBackStack("ForumTopicFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commit();
            } else {
                // The browse fragment reads the plain keys "ForumId" and "ModuleId", not the ARG_
                // constants of this class.
                Fragment browse = new ForumBrowseFragment();
                Bundle bArgs = new Bundle();
                bArgs.putString("ForumId", forumId);
                bArgs.putLong("ModuleId", moduleId);
                browse.setArguments(bArgs);

                FragmentManager manager = this.getParentFragment().getChildFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.replace(R.id.forum_browse_root_frame, browse, "ForumBrowseFragment");
                trans.addToBackStack("ForumBrowseFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commit();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * index is an adapter index, with headers already subtracted by the caller.
     */
    private void showForumAt(int index) {
        try {
            ForumItem topic = adapter.getItem(index);
            navigateToForum(moduleId, topic.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Forwards a topic tap to the host activity. Null items and forum rows are ignored, so only
     * ItemType.Topic rows reach the listener.
     */
    private void openTopicAt(int index) {
        try {
            ForumItem topic = adapter.getItem(index);
            if (topic == null) {
                return;
            }

            if (topic.sourceType != ForumItem.ItemType.Topic) {
                return;
            }

            // The selected topic is stored before the listener fires, so the receiver can read it
            // from forumSession.
            appContext.forumSession.selectedTopic = topic;
            listener.onTopicSelected(moduleId, topic.forumId, topic.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Configures the action-bar SearchView. The searchable configuration is looked up by the host
     * activity's component. Setting this fragment as the listener routes submissions to
     * onQueryTextSubmit and closing to onClose.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager =
                    (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo =
                        searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Shares a topic row as plain text, with the title as subject and title, a blank line and the
     * topic URL as body. The chooser is always shown. Forum rows and null items are ignored.
     * Errors as well as exceptions are caught and logged.
     */
    private void shareTopic(int index) {
        try {
            ForumItem topic = adapter.getItem(index);
            if (topic == null) {
                return;
            }

            if (topic.sourceType != ForumItem.ItemType.Topic) {
                return;
            }

            // The URL is built from the account and the topic's ids, title and announcement flag.
            String topicUrl = ApiResponse.buildTopicUrl(account, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, topic.title + "\n\n" + topicUrl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Only makes the spinner visible. fadeOutProgressBar hides it again. If the view is gone, the
     * null dereference is caught and logged.
     */
    private void showProgressSpinner() {
        try {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Updates the visible row's subscribe icon to the state the toggle will produce, before the
     * request is sent. A subscribed item has its icon hidden, an unsubscribed one has it shown.
     * ToggleSubscribeTask flips the model flag and restores the row through notifyDataSetChanged
     * if the request fails.
     */
    private void toggleSubscribe(int index) {
        try {
            ForumItem item = adapter.getItem(index);
            if (item.isSubscribed) {
                // getChildViewAt needs a ListView position, so headerCount is added back to the
                // adapter index.
                getChildViewAt(index + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getChildViewAt(index + headerCount).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }

            new ToggleSubscribeTask(index).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Opens ForumSearchActivity with the module id and the query, then collapses the search action
     * view. Returning true tells SearchView the submission has been handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra(ARG_MODULE_ID, moduleId);
        searchIntent.putExtra(ARG_SEARCH_QUERY, s);
        appContext.startActivity(searchIntent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves text changes to SearchView's default handling. No live filtering is
     * done here.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Returning false lets SearchView run its default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Pull-to-refresh. The indicator is scheduled to stop after one second whether or not a load
     * starts, which is why the delay is posted before the early return for a running task.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
            return;
        }

        // In subscribed mode the manager's cached subscriptions are cleared, so page 0 fetches
        // them again.
        if (displayMode == DisplayMode.Subscribed) {
            appContext.forumManager.clearSubscriptions(moduleId);
        }
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        // Resetting to -1 makes the next fetch page 0, which merges pinned topics again. Paging
        // starts over, with the loading footer back where the last page removed it.
        page = -1;
        hasMore = true;
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView, null, false);
        }

        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    /**
     * Finishes setup once the activity exists: reads the arguments, builds the header, footer and
     * listeners, and then either reattaches an existing adapter or starts the first load. When
     * loadTask exists but has not finished, nothing is attached here, because that task's
     * onPostExecute sets the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong(ARG_MODULE_ID);
            userName = args.getString(ARG_USER_NAME);
            userId = args.getString(ARG_USER_ID);
            searchQuery = args.getString(ARG_SEARCH_QUERY);
            // Marks the module as opened in the module manager before any loading starts.
            appContext.moduleManager.markOpened(moduleId);
            account = appContext.forumManager.getSelection(moduleId);

            // When this argument is absent, displayMode is null. No fetch branch in doInBackground
            // then matches, and the load ends with the empty view.
            displayMode = (DisplayMode)args.getSerializable(ARG_DISPLAY_MODE);
            if (args.containsKey(ARG_FORUM_ID))
                forumId = args.getString(ARG_FORUM_ID);

            View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            // The spacer header is added only under ForumSearchActivity or MainActivity. Its
            // height is the action bar height plus dpToPx(4), or plus dpToPx(54) under
            // MainActivity, so the first row starts below the bars drawn over the list.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;

                int offset = 0;
                if (getActivity() instanceof MainActivity)
                    offset = 50;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, offset + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable view consumes its own touches, so a tap on the spacer is not
                // reported to onItemClick, where getItemAtPosition would return no ForumItem for
                // it.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Routes up and down motion events from the observable list to
            // onUpOrCancelMotionEvent.
            listView.setScrollViewCallbacks(this);

            newTopicButton = view.findViewById(R.id.float_action_button);
            try {
                // Color.parseColor throws on a malformed theme colour. That failure is caught
                // here, leaving the button's default colours. The pressed colour is the same
                // colour with its alpha adjusted by 0.2.
                newTopicButton.setColorNormal(Color.parseColor(appContext.themeManager.getSettings().FloatActionButtonBgColor));
                newTopicButton.setColorPressed(ColorAdjust.adjustAlpha(Color.parseColor(appContext.themeManager.getSettings().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // showFab is set by onCreateOptionsMenu, so the button starts GONE and hidden unless
            // the menu has already marked this list as Browse mode.
            if (showFab) {
                newTopicButton.setVisibility(View.VISIBLE);
                newTopicButton.show(false);
            } else {
                newTopicButton.setVisibility(View.GONE);
                newTopicButton.hide(false);
            }
            // Signed-out accounts are sent to the sign-in activity instead. Otherwise the
            // new-topic activity opens for result with request code 4, which onActivityResult
            // matches.
            newTopicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //ensure need signed in
                    if (!account.isSignedIn()) {
                        Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                        signInIntent.putExtra(ARG_MODULE_ID, moduleId);
                        appContext.startActivity(signInIntent);
                        return;
                    }

                    Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
                    newTopicIntent.putExtra(ARG_MODULE_ID, moduleId);
                    newTopicIntent.putExtra(ARG_FORUM_ID, forumId);
                    startActivityForResult(newTopicIntent, 4);
                }
            });

            // Both views stay hidden until a load decides whether rows or the empty message should
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on list rows now reach onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // pos counts the header, so headerCount is subtracted before indexing the adapter.
            // Forum rows go to showForumAt, and every other row goes to openTopicAt.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    ForumItem topic = (ForumItem) parent.getItemAtPosition(pos);
                    if (topic.sourceType == ForumItem.ItemType.Forum) {
                        showForumAt(pos - headerCount);
                    } else {
                        openTopicAt(pos - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // Starts the next page when the last list row is on screen. That row is the footer
                // while hasMore holds. Example: one header, 20 topics and the footer give
                // totalItemCount 22, and firstVisibleItem 16 with 6 visible sums to 22, which
                // triggers a load. The previous task must have finished and loading must be false.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !loading) {
                                if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                    loadTask = new LoadTopicsTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // Header and footer are added before any setAdapter call below, because ListView on
            // older platforms rejects addHeaderView and addFooterView after an adapter is set. The
            // footer holds no ForumItem, so it takes no tap.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // An existing task means this instance kept its adapter while its view was rebuilt,
            // for example on return from the back stack. A finished task is reattached without
            // refetching, showing the list or the empty view depending on the row count.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation of the view, so the first page is fetched.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Handles the new-topic screen launched with request code 4 from the floating button or the
     * menu. Unlike the refresh paths, it neither checks for a running task nor clears
     * subscriptions.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_FIRST_USER from the new-topic screen triggers a full reload from page 0, paging
        // again as onRefresh does.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Resolves the host as the selection listener. A host that does not implement it fails here
     * with a message naming the activity, instead of failing later on the first topic tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only handle the selection when this fragment is the one visible to the user.
        if (getUserVisibleHint()) {
            // info.position is a ListView position, so headerCount is subtracted before the
            // subscribe and share actions index the adapter.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                } else {
                    return super.onContextItemSelected(item);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    /**
     * setHasOptionsMenu makes the fragment receive onCreateOptionsMenu. appContext comes from the
     * hosting activity's application, so that activity must already be attached here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity)getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Builds the long-press menu for one row, titled with the row's title when it has one. The
     * subscribe entry is hidden for signed-out accounts.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The context menu position counts the header, so headerCount is subtracted to reach
            // the adapter index.
            ForumItem item = adapter.getItem(info.position - headerCount);
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!account.isSignedIn()) {
                toggleSubscribeItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Inflates the list's menu and decides which items show, whether the floating button shows,
     * and how the icons are tinted for the action bar colour.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // Associate searchable configuration with the SearchView
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.preferences.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // This branch sets the search item's final visibility. It stays hidden for signed-out
            // accounts without guest search, and otherwise is shown only under MainActivity.
            if (!account.isSignedIn() && !account.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    // Only under MainActivity is searchView assigned and configured. Elsewhere it
                    // stays null.
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);

            // The new-topic menu item and the floating button appear only in Browse mode. Other
            // modes have no forumId to post into.
            newTopicItem.setVisible(displayMode == DisplayMode.Browse);
            showFab = displayMode == DisplayMode.Browse;

            if (showFab) {
                newTopicButton.show(false);
            } else {
                newTopicButton.hide(false);
            }

            // Icons are tinted white when the action bar's contrast colour is white, and grey600
            // otherwise.
            if (ColorUtils.getContrastColorFromHex(appContext.themeManager.getSettings().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.white);

                newTopicItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newTopicItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.grey600);

                newTopicItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newTopicItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribing is offered per row from the context menu, so the options-menu entry is
            // always hidden.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole list UI comes from forum_topic_card, which holds the list, empty view,
        // progress bar, floating button and swipe container found elsewhere by id.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles new-topic and refresh. New-topic repeats the floating button's sign-in check and
     * request code 4. Refresh repeats onRefresh's reset, without the swipe indicator, and is
     * skipped while a load runs. Every path returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                //ensure need signed in
                if (!account.isSignedIn()) {
                    Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                    signInIntent.putExtra(ARG_MODULE_ID, moduleId);
                    appContext.startActivity(signInIntent);
                    return super.onOptionsItemSelected(item);
                }

                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra(ARG_MODULE_ID, moduleId);
                intent.putExtra(ARG_FORUM_ID, forumId);
                startActivityForResult(intent, 4);
                break;
            case R.id.menu_refresh:
                if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                    break;
                }
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscriptions(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView, null, false);
                }

                loadTask = new LoadTopicsTask();
                loadTask.execute();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-enables refresh each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the screen view, and wires the activity's app-bar search text to expand the search
     * action view. That text is shown only when the search bar mode preference is 2.
     * setMenuVisibility(true) lets this fragment's menu items show.
     */
    @Override
    public void onResume() {
        super.onResume();

        appContext.analytics.trackScreen(ScreenName.FeedArticleView);

        TextView searchText = getActivity().findViewById(R.id.app_bar_search);
        if (searchText != null) {
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.preferences.getSearchBarMode() == 2) {
                searchText.setVisibility(View.VISIBLE);
            } else {
                searchText.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Hides the floating button on an UP motion and shows it on DOWN, but only in Browse mode.
     * Each call checks the current state first, so repeated events do not replay the animation.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (showFab && !newTopicButton.isHidden()) {
                newTopicButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && newTopicButton.isHidden()) {
                newTopicButton.show(true);
            }
        }

        // Under MainActivity the toolbar and the bottom bar move together with the button, hidden
        // on UP and shown on DOWN.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBarController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBarController.show();
                }
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Configures pull-to-refresh once the view exists: this fragment as listener, the four
     * indicator colours, the indicator offset, the children that may start a swipe, and the themed
     * background.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        final int swipeStartMarginTop = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeEndMarginTop = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The base offset is the action bar height plus dpToPx(50), the same extra offset the
        // MainActivity header spacer uses, so the indicator appears below the bars rather than
        // under them.
        int baseMarginTop = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);

        // Set the top progress bar pulling down offset
        swipeRefreshLayout.setProgressViewOffset(false,
                swipeStartMarginTop + baseMarginTop,
                swipeEndMarginTop + baseMarginTop);

        // Make the empty list view swipeable too
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById. Topic rows fill
     * the topic fields, and forum rows fill only browseIcon and browseTitle.
     */
    class TopicViewHolder {
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breaker1;
        public TextView likeCount;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView postTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView browseTitle;
        public ImageView browseIcon;
    }

    /**
     * Renders ForumItem rows in two view types, topics and forums. Each getView branch sets every
     * field it shows on both sides of each condition, because recycled views keep the state of the
     * row they last showed.
     */
    private class TopicAdapter extends ArrayAdapter<ForumItem> {
        private ApplicationContext appContext;
        private LayoutInflater inflater;
        private int layoutResId;

        /**
         * Through the ArrayAdapter constructor, the list becomes the adapter's backing store. The
         * resource argument goes only to ArrayAdapter, whose default getView is overridden, so the
         * inflated layout is layoutResId.
         */
        public TopicAdapter(Context context, int resource, List<ForumItem> array, int layoutResId) {
            super(context, resource, array);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The view type is the item type's ordinal, so ListView hands getView only recycled views
         * of the same kind and the holder in their tag matches the branch taken.
         */
        @Override
        public int getItemViewType(int position) {
            ForumItem item = adapter.getItem(position);
            return item.sourceType.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Anything that is not a forum row is drawn with the topic layout.
            if (getItemViewType(position) != ForumItem.ItemType.Forum.ordinal()) {
                try {
                    TopicViewHolder holder;
                    if (v == null) {
                        v = inflater.inflate(layoutResId, null, false);

                        holder = new TopicViewHolder();
                        holder.topicTitle = v.findViewById(R.id.topictitle);
                        holder.replyCount = v.findViewById(R.id.reply_num);
                        holder.replyIcon = v.findViewById(R.id.reply_icon);
                        holder.breaker1 = v.findViewById(R.id.breaker);
                        holder.likeCount = v.findViewById(R.id.like_num);
                        holder.likeIcon = v.findViewById(R.id.like_icon);
                        holder.breaker3 = v.findViewById(R.id.breaker3);
                        holder.viewCount = v.findViewById(R.id.view_num);
                        holder.viewIcon = v.findViewById(R.id.view_icon);
                        holder.breaker2 = v.findViewById(R.id.breaker2);
                        holder.subscribeIcon = v.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = v.findViewById(R.id.topicauthor);
                        holder.shortContent = v.findViewById(R.id.shortcontent);
                        holder.postTime = v.findViewById(R.id.topictime);
                        holder.userIcon = v.findViewById(R.id.usericon);
                        holder.stickyIcon = v.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = v.findViewById(R.id.topic_ann);
                        holder.closeIcon = v.findViewById(R.id.close);
                        holder.forumTitleLayout = v.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = v.findViewById(R.id.forumtitle);
                        v.setTag(holder);
                    } else {
                        holder = (TopicViewHolder) v.getTag();
                    }

                    // Reads through the outer adapter field, which is this same instance once
                    // onPostExecute has assigned it.
                    ForumItem topic = adapter.getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        // Titles of read topics get the footer colour, but only when the account
                        // tracks new posts and is signed in.
                        if (account.tracksNewPosts() && account.isSignedIn() && topic.isRead) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (account.tracksNewPosts() && account.isSignedIn() && topic.isRead) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is both added and removed so that a recycled row
                    // does not keep the state of a deleted topic.
                    if (topic.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.topicTitle.setText(topic.title);

                    // Secondary text always uses the theme's footer colour. Only the title colour
                    // depends on read state.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.postTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.postTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to authorNameAlt and then to
                    // authorNameAlt2. When all three are null the text is cleared so a recycled
                    // row shows no stale name.
                    String authorName = topic.authorName;
                    if (authorName == null) {
                        authorName = topic.authorNameAlt;
                    }
                    if (authorName == null) {
                        authorName = topic.authorNameAlt2;
                    }
                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }
                    // A zero or negative count hides both the number and its icon. Counts above
                    // zero are shown as plain integers.
                    if (topic.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(topic.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }
                    if (topic.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(topic.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }
                    // The like count also controls breaker3, the separator that goes with it.
                    if (topic.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(topic.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }
                    // createdDate is preferred and lastPostDate is the fallback. Dates from today
                    // show the time and older ones the date, in the device time zone.
                    Date postTime = topic.createdDate;
                    if (postTime == null) {
                        postTime = topic.lastPostDate;
                    }
                    if (postTime != null) {
                        holder.postTime.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(postTime, new Date())) {
                            holder.postTime.setText(DateUtils.formatTime(appContext, postTime, TimeZone.getDefault()));
                        } else {
                            holder.postTime.setText(DateUtils.formatDate(appContext, postTime, TimeZone.getDefault()));
                        }
                    } else {
                        // The time view stays VISIBLE even with no date, so it always counts
                        // toward shownCount below.
                        holder.postTime.setVisibility(View.VISIBLE);
                        holder.postTime.setText("");
                    }
                    if (topic.shortContent != null && topic.shortContent.length() > 0) {
                        holder.shortContent.setText(topic.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded by the drawee view. Otherwise the theme's
                    // default avatar is set, which also replaces any image left from recycling.
                    if (topic.avatarUrl != null && topic.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(topic.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // Closed, sticky and announcement markers follow the item's flags. isTop and
                    // isAnnouncement are set on pinned topics when they are merged into page 0.
                    if (topic.isClosed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);

                    if (topic.isTop)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);

                    if (topic.isAnnouncement)
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    else
                        holder.announcementIcon.setVisibility(View.GONE);

                    // Both breakers are reset first. The branches below only turn them on.
                    holder.breaker1.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    // Breakers separate the visible items among reply count, view count and time.
                    // Example: replies 5, views 0, with a time gives shownCount 2 but not the
                    // reply+view case, so only breaker2 shows. With shownCount 1 both stay hidden
                    // from the reset above.
                    int shownCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE)
                        shownCount++;
                    if (holder.viewCount.getVisibility() == View.VISIBLE)
                        shownCount++;
                    if (holder.postTime.getVisibility() == View.VISIBLE)
                        shownCount++;

                    // With all three visible both separators show. The two-item case places the
                    // single separator after the reply count when time is absent, and before the
                    // time otherwise.
                    if (shownCount == 3) {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (shownCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.postTime.getVisibility() == View.GONE) {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Read from the model flag, which ToggleSubscribeTask flips before its request
                    // and flips back on failure.
                    if (topic.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    TopicViewHolder holder;
                    // Forum rows fill only browseIcon and browseTitle of the shared holder. Their
                    // read-state colouring follows the same rule as topic titles.
                    if (v == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new TopicViewHolder();
                        holder.browseIcon = v.findViewById(R.id.icon);
                        holder.browseTitle = v.findViewById(R.id.title);
                        v.setTag(holder);
                    } else {
                        holder = (TopicViewHolder) v.getTag();
                    }

                    ForumItem f = adapter.getItem(position);
                    holder.browseTitle.setText(f.browseTitle);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Both the title and the icon tint use the footer colour for read forums.
                        // The read flag is the inverse of the forum's hasNewPosts value.
                        if (account.tracksNewPosts() && account.isSignedIn() && f.isRead) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (account.tracksNewPosts() && account.isSignedIn() && f.isRead) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }
            return v;
        }
    }

    /**
     * Fetches one page for the current display mode in doInBackground and applies it to the list
     * in onPostExecute. Results are passed between the two through the task's fields. A new
     * instance is made for every load.
     */
    private class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        private List<TopicItem> topTopics;
        private List<TopicItem> annTopics;
        private List<TopicItem> topics;
        private List<ForumTopic> forums;
        private String errorMessage;
        /**
         * Set false only by the StartedBy and RepliedBy branches, from the result's own success
         * flag. onPostExecute checks it before the Boolean result.
         */
        private boolean success = true;

        /**
         * The centre spinner shows only when no rows are displayed yet. Later pages rely on the
         * list footer instead.
         */
        @Override
        public void onPreExecute() {
            loading = true;
            if (adapter == null || adapter.getCount() == 0)
                showProgressSpinner();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Example: page is -1 on the first load, so page 0 is requested.
                int page1 = page + 1;

                // The forum list is loaded lazily on the first fetch. navigateToForum also
                // iterates account.topics.
                if (account.topics == null) {
                    appContext.forumManager.loadForums(moduleId);
                }
                // Without a user session, stored credentials are used to log in only when the
                // manager has no session. The module is marked loaded in either case.
                if (account.userSession == null) {
                    if (!appContext.forumManager.hasSession()) {
                        String uname = appContext.keyStore.getAccountUserName(account);
                        String password = appContext.keyStore.getAccountPassword(account);
                        appContext.forumManager.login(uname, password);
                    }
                    appContext.forumManager.markLoaded(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // The first page also fetches the sticky ("TOP") and announcement ("ANN")
                    // lists, which onPostExecute merges above the regular topics.
                    if (page1 == 0) {
                        topTopics = appContext.forumManager.getTopics(moduleId, forumId, page1, pageSize, "TOP");
                        annTopics = appContext.forumManager.getTopics(moduleId, forumId, page1, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, page1, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, page1, pageSize);
                    // The first page also refreshes subscriptions and fetches subscribed forums,
                    // which are shown as forum rows above the topics.
                    if (page1 == 0) {
                        appContext.forumManager.refreshSubscriptions(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, page1, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, page1, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, page1, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy are fetched in one unpaged call. Setting hasMore
                    // false stops scroll loading and removes the footer. A null result leaves
                    // topics null, which leads to the empty view.
                    ApiResponse.ApiResult<List<TopicItem>> result = appContext.forumManager.getStartedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ApiResponse.ApiResult<List<TopicItem>> result = appContext.forumManager.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                }else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, page1, pageSize, searchQuery);
                }

            } catch (Exception e) {
                // Any exception becomes a false result, which shows the generic error toast, and
                // the empty view when no rows are shown.
                ErrorLogger.logException(e);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // The fragment may have been detached while the fetch ran. Its views and resources
                // are not touched then.
                if (!isAdded())
                    return;

                // A StartedBy or RepliedBy failure shows the server message when there is one and
                // keeps any rows already shown. page is not advanced.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgressBar();
                    return;
                }

                if (result != null && result) {
                    // Nothing was fetched, so the empty view shows. page stays where it was, and
                    // the same page is requested next time.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();
                    } else {
                        page++;
                        // Pinned topics are merged only into the first page. Each one is inserted
                        // at index 0, so their order is reversed and announcements end up above
                        // sticky topics. For example, top [A, B] and ann [C] give [C, B, A,
                        // regular...]. Entries with isDeleted set are skipped.
                        if (page == 0) {
                            if (topTopics != null && topTopics.size() > 0) {
                                for (TopicItem t : topTopics) {
                                    if (!t.isDeleted) {
                                        t.isTop = true;
                                        topics.add(0, t);
                                    }
                                }
                            }
                            if (annTopics != null && annTopics.size() > 0) {
                                for (TopicItem t : annTopics) {
                                    if (!t.isDeleted) {
                                        t.isAnnouncement = true;
                                        topics.add(0, t);
                                    }
                                }
                            }
                        }

                        // Forum rows come first and topic rows after them, so in subscribed mode
                        // forums appear at the top of the first page.
                        List<ForumItem> items = new ArrayList<>();
                        if (forums != null && forums.size() > 0) {
                            for (ForumTopic f : forums) {
                                ForumItem forumRow = new ForumItem();
                                forumRow.sourceType = ForumItem.ItemType.Forum;
                                forumRow.forumId = f.id;
                                forumRow.browseTitle = f.name;

                                forumRow.isRead = !f.hasNewPosts;

                                items.add(forumRow);
                            }
                        }

                        // Each TopicItem is copied field by field into a new ForumItem marked as a
                        // topic. Row drawing, sharing and subscribing read from this copy.
                        for (TopicItem t : topics) {
                            ForumItem item = new ForumItem();
                            item.sourceType = ForumItem.ItemType.Topic;
                            item.forumId = t.forumId;
                            item.topicId = t.topicId;
                            item.title = t.title;
                            item.isTop = t.isTop;
                            item.isAnnouncement = t.isAnnouncement;
                            item.isClosed = t.isClosed;
                            item.isDeleted = t.isDeleted;
                            item.replyCount = t.replyCount;
                            item.isRead = t.isRead;
                            item.viewCount = t.viewCount;
                            item.authorName = t.authorName;
                            item.authorNameAlt = t.authorNameAlt;
                            item.authorNameAlt2 = t.authorNameAlt2;
                            item.likeCount = t.likeCount;
                            item.createdDate = t.createdDate;
                            item.lastPostDate = t.lastPostDate;
                            item.shortContent = t.shortContent;
                            item.avatarUrl = t.avatarUrl;
                            item.isSubscribed = t.isSubscribed;
                            item.lastReplierName = t.lastReplierName;
                            item.forumName = t.forumName;
                            item.lastReplyDate = t.lastReplyDate;
                            item.userId = t.userId;
                            item.shareUrl = t.shareUrl;
                            item.tagCount = t.tagCount;
                            item.extraData = t.extraData;
                            items.add(item);
                        }
                        // The first successful load creates the adapter with the theme's topic
                        // layout and attaches it. Later loads append to it, and the adapter is
                        // reattached if the list has none, for example after the view was rebuilt.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(items);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }

                        // The count includes the pinned topics merged into page 0. Example: 15
                        // regular plus 3 pinned gives 18, which is below 20, so paging ends after
                        // the first page.
                        if (topics.size() < pageSize) {
                            hasMore = false;
                        }
                        if (!hasMore) {
                            listView.removeFooterView(footerView);
                        }

                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        // On the first page, whether from the initial load or a refresh, the list
                        // scrolls to the first row after the header.
                        if (page == 0) {
                            listView.setSelectionAfterHeaderView();
                        }
                        loading = false;
                        fadeOutProgressBar();
                    }
                } else {
                    // Topics already shown stay in view.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    fadeOutProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
            //Nothing to do
        }
    }

    /**
     * Subscribes to or unsubscribes from one topic row. The flag changes before the request is
     * sent, and onPostExecute puts it back if the request fails.
     */
    private class ToggleSubscribeTask extends BackgroundTask<Void, Void, ApiResponse.SubscribeResult> {
        private ForumItem topic;
        private int position;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The spinner shows for the duration of the request and is faded out in onPostExecute.
            showProgressSpinner();

            try {
                topic = adapter.getItem(position);
                // Null items and forum rows are not subscribable, so the task calls cancel(false).
                if (topic == null || topic.sourceType != ForumItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        /**
         * Flips the model flag, then calls the manager to unsubscribe or subscribe, chosen by the
         * flag's value before the flip. An exception is logged and returns null, which
         * onPostExecute treats as a failure.
         */
        @Override
        public ApiResponse.SubscribeResult doInBackground(Void... params) {
            try {
                if (topic.isSubscribed) {
                    topic.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ApiResponse.SubscribeResult result) {
            fadeOutProgressBar();

            // A failed or null result puts the flag and the icon back, and shows the server message
            // when there is one, otherwise the generic error. The fragment may have left its
            // activity by then, so the toast uses the application.
            if (result == null || !result.success) {
                topic.isSubscribed = !topic.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Implemented by the host activity, which receives the module, forum and topic ids of a tapped
     * topic row.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }
}
