/*
 * Shows one level of a module's forum tree as a list and opens whichever entry the user taps.
 * onViewCreated sets up pull-to-refresh, then onActivityCreated reads the "ModuleId" and optional
 * "ForumId" arguments, resolves the module's shared ConversationSelection and the selected forum,
 * builds the list, and starts a LoadTopicsTask unless one is already held. The task fills the
 * selection's topics cache through forumManager off the UI thread. On the UI thread it then copies
 * the current forum's children into the `topics` field and binds a ForumTopicAdapter. Taps go
 * through openTopicAt and openForumOrTopic, which either open a URL or push a topic-list or nested
 * browse fragment onto the parent fragment's child back stack. Swipe refresh and the refresh menu
 * item clear the cache and rerun the task.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.best.daily.devotional.R;

import app.core.data.forum.ConversationSelection;
import app.core.data.forum.ForumTopic;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.helper.TitleFormatter;
import app.core.common.enums.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the search view, the swipe gesture and list scrolling, so one instance is the
 * callback for all three.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Marker interface with no methods; onAttach only checks that the host activity implements it.
     */
    public interface OnHeadlineSelectedListener {
    }

    /**
     * Renders each topic as an icon and a title. It reads the enclosing fragment's forumTopicList,
     * so that field must be set before the list draws.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumTopic> {
        public ApplicationContext appContext;
        public List<ForumTopic> topics;
        public int layoutResId;
        public LayoutInflater inflater;

        public ForumTopicAdapter(Context context, int resource, List<ForumTopic> topics,
                                 int layoutResId) {
            super(context, resource, topics);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = topics;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses a recycled row through the ViewHolder stored in its tag. Any exception is logged,
         * and the view is returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    // With a null root, the layout_* attributes on the item layout's root are not
                    // applied when it is inflated.
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.icon = convertView.findViewById(R.id.icon);
                    holder.title = convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // ListView hands a wrapped adapter positions that already exclude the header row,
                // so this index maps straight onto `topics`.
                ForumTopic topic = topics.get(position);
                holder.title.setText(topic.name);

                // Four colour cases: the dark or light theme, each with either the dimmed footer
                // colour or the normal title colour. A row is dimmed only when the selection
                // tracks new posts, the user is signed in and the topic has no new posts; for
                // example, a tracked, signed-in forum with hasNewPosts false gets the footer
                // colour.
                if (appContext.themeManager.isDarkTheme()) {
                    if (forumTopicList.tracksNewPosts() && forumTopicList.isSignedIn() && !topic.hasNewPosts) {
                        holder.title.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(
                                R.color.theme_dark_footer));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(
                                R.color.theme_dark_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(
                                R.color.theme_dark_title));
                    }
                } else {
                    if (forumTopicList.tracksNewPosts() && forumTopicList.isSignedIn() && !topic.hasNewPosts) {
                        holder.title.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(
                                R.color.theme_light_footer));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(
                                R.color.theme_light_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(
                                R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return convertView;
        }
    }

    /**
     * Loads the module's topics off the UI thread, then rebuilds the visible list; onPreExecute
     * hides the empty view and shows the progress bar first.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        /**
         * Does nothing when the cache already holds topics, and still returns true, so
         * onPostExecute just rebuilds from the cache. Otherwise the order is: prepare the module,
         * initialise the manager and download when needed, then load. It returns false only when
         * an exception is thrown.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Only load when no topics are cached yet
                if (forumTopicList.topics == null || forumTopicList.topics.size() == 0) {
                    appContext.forumManager.prepareModule(moduleId);

                    // Initialisation and download happen only when the selection has no syncInfo;
                    // loadTopics runs in either case.
                    if (forumTopicList.syncInfo == null) {
                        // The manager is initialised once, from the service's XML and output
                        // message, and the isInitialized guard skips that on later loads.
                        if (appContext.forumManager.isInitialized() == false) {
                            String xml = appContext.forumService
                                    .getXml(forumTopicList);
                            String outputMessage = appContext.forumService
                                    .getOutputMessage(forumTopicList);

                            appContext.forumManager.initialize(xml, outputMessage);
                        }
                        appContext.forumManager.downloadTopics(moduleId);
                    }

                    appContext.forumManager.loadTopics(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The result can arrive after the fragment has left its activity, when getString and
            // the toast can no longer be used, so it is dropped.
            if (getActivity() == null) {
                return;
            }
            // The null check comes first because unboxing a null Boolean in the comparison would
            // throw.
            if (result != null && result == true) {
                try {
                    // Clearing keeps a reload from appending the same rows twice.
                    if (topics == null) {
                        topics = new ArrayList<ForumTopic>();
                    } else {
                        topics.clear();
                    }

                    // Add the selected forum itself as the first entry
                    if (selectedTopic != null && selectedTopic.subOnly == false) {
                        topics.add(selectedTopic);
                    }

                    // Add the child forums of the current forum
                    for (ForumTopic forumTopic : forumTopicList.topics) {
                        // Each topic's parentId must be non-null here; a null one throws, and the
                        // catch below shows the error state.
                        if (forumTopic.parentId.equals(forumId)) {
                            topics.add(forumTopic);
                        }
                    }

                    // Nothing added at the root: find the top level parent id
                    if (forumId.equals("-1") && forumTopicList.topics.size() > 0 && topics.size() == 0) {
                        for (ForumTopic forumTopic : forumTopicList.topics) {
                            // Check if the parent of this forum is in the list
                            boolean parentFound = false;
                            for (ForumTopic other : forumTopicList.topics) {
                                if (forumTopic.parentId.equals(other.id)) {
                                    parentFound = true;
                                    break;
                                }
                            }

                            if (!parentFound) {
                                // Use the missing parent as the root
                                forumId = forumTopic.parentId;

                                for (ForumTopic child : forumTopicList.topics) {
                                    if (child.parentId.equals(forumId)) {
                                        topics.add(child);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Set adapter
                    adapter = new ForumTopicAdapter(appContext, R.layout.forum_browse,
                            topics, R.layout.forum_browse_item);

                    listView.setAdapter(adapter);

                    // Check and show empty view
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    // Unhandled error
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Unhandled error
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(),
                        getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG).show();
            }

            // Reached on success and on failure alike, so the progress bar never stays up once the
            // fragment is still attached.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
            // No progress reporting
        }
    }

    /**
     * A view animation does not change the view's real visibility, so without setting GONE at the
     * end the bar would be drawn again once the fade finishes.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Cached per row view through setTag, so findViewById runs only when a row is first inflated.
     */
    public class ViewHolder {
        public TextView title;

        public ImageView icon;
    }

    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public long moduleId;
    public Module module;
    public ObservableListView listView;
    public TextView emptyView;
    public ForumTopicAdapter adapter;
    public View headerView;
    /**
     * Adapter index of the last tap, which is the list position minus the one header row.
     */
    public int selectedPosition;
    /**
     * The module's shared selection from forumManager; its `topics` list is the cache that refresh
     * sets to null and LoadTopicsTask refills.
     */
    public ConversationSelection forumTopicList;
    /**
     * Rows currently shown, rebuilt from the cache by each finished load.
     */
    public List<ForumTopic> topics;
    /**
     * Kept so onActivityCreated and refresh can tell whether a load is finished, still running, or
     * never started.
     */
    public LoadTopicsTask loadTask;
    public MultiSwipeRefreshLayout swipeRefresh;
    public final Handler handler = new Handler();
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs; the app-bar search click in onResume relies on
     * it.
     */
    public MenuItem searchMenuItem = null;
    /**
     * "-1" means the module's root level, unless the fallback in onPostExecute replaces it.
     */
    public String forumId = "-1";
    /**
     * Null at the root; otherwise the forum named in the "ForumId" argument, used for the title
     * and the first row.
     */
    public ForumTopic selectedTopic = null;

    /**
     * Resolves actionBarSize from the activity theme in pixels, returning -1 when no dimension is
     * found. It needs an attached activity.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{androidx.appcompat.R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(
                tv.data, attrs);
        int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return actionBarHeight;
    }

    /**
     * Returns quietly when the view is gone; otherwise ProgressHideListener hides the bar when the
     * fade ends.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() == null) {
                return;
            }

            ProgressBar progressBar = getView().findViewById(
                    R.id.progress);

            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fade_out_fast);
            animation.setAnimationListener(new ProgressHideListener(
                    progressBar));

            progressBar.startAnimation(animation);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the topic list when the forum is not subOnly and has no child forums, or when topicId
     * equals the current forumId (the forum's own first row). Otherwise it pushes a nested browse
     * fragment. For example, forum "5" with child "6" browses deeper from its parent, and inside
     * that level its own row opens topics. The local forumTopicList and the forumId parameter
     * shadow the fields.
     */
    public void openForumOrTopic(Long moduleId, String topicId, String forumId) {
        ConversationSelection forumTopicList = appContext.forumManager
                .getSelection(moduleId);

        ForumTopic topic = appContext.forumManager.getTopic(moduleId, topicId);
        // An id unknown to the manager opens nothing.
        if (topic == null) return;

        boolean hasChild = false;

        // subOnly forums skip the child scan, so they always browse deeper unless they are the
        // current forum.
        if (topic.subOnly == false) {
            // Check if there is at least one sub forum
            for (ForumTopic t : forumTopicList.topics) {
                if (t.parentId.equals(topicId)) {
                    hasChild = true;
                    break;
                }
            }
        }

        if ((topic.subOnly == false && hasChild == false) || TextUtils.equals(forumId, topicId)) {
            // Open the topics of this forum
            final Fragment newFragment = new ForumTopicFragment();
            final Bundle bundle = new Bundle();
            // The topic fragment takes "ARG_" keys, while the browse branch below uses the
            // "ForumId" and "ModuleId" keys that onActivityCreated reads.
            bundle.putString("ARG_FORUM_ID", topicId);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            newFragment.setArguments(bundle);

            // Goes through the parent fragment's child manager, so this fragment must be hosted
            // inside a parent fragment. The back-stack entry lets Back return to this level.
            FragmentTransaction transaction = getParentFragment()
                    .getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            // Open sub forum
            final Fragment newFragment = new ForumBrowseFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("ForumId", topicId);
            bundle.putLong("ModuleId", moduleId);
            newFragment.setArguments(bundle);

            FragmentTransaction transaction = getParentFragment()
                    .getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * The position is an adapter index with the header already removed. A topic whose url passes
     * URLUtil.isValidUrl opens externally; every other topic is navigated inside the forum.
     */
    public final void openTopicAt(int position) {
        ForumTopic forumTopic = this.adapter
                .getItem(position);

        try {
            if (forumTopic.url != null && forumTopic.url.length() > 0
                    && URLUtil.isValidUrl(forumTopic.url)) {
                appContext.openUrl(
                        forumTopic.url);
            } else {
                // Open topic
                openForumOrTopic(this.moduleId, forumTopic.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The root shows the module name and a nested level shows the selected forum's name, coloured
     * with the contrast of the theme's action bar background.
     */
    public void updateTitle() {
        try {
            SpannableString s;
            if (selectedTopic == null) {
                s = new SpannableString(TitleFormatter.format(appContext, module.getName()));
            } else {
                s = new SpannableString(TitleFormatter.format(appContext, selectedTopic.name));
            }
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getSettings().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Exceptions without a message, such as some null dereferences, are dropped without
            // logging.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Needs searchView to be set, so it is only called after the action view is fetched. The
     * searchable configuration comes from the host activity's component.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                final SearchableInfo searchableInfo = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(
                    R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returning false leaves text changes to SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String text) {
        return false;
    }

    /**
     * Returning true marks the submission as handled, so SearchView does not launch its own search
     * intent. The module id and query go to ForumSearchActivity instead.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Open search activity
        final Intent intent = new Intent(appContext,
                ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapse search menu item
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
        return true;
    }

    /**
     * The swipe spinner is stopped after a fixed 1000 ms whatever the load is doing; the
     * fragment's own progress bar shows the actual load.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // Deleting stored selections and topics and nulling the held cache makes the next
            // doInBackground take its load path instead of returning early.
            appContext.forumManager.deleteSelections(moduleId);
            appContext.forumManager.deleteTopics(moduleId);
            forumTopicList.topics = null;

            // Reload all topics. A load still running is cancelled, as its result would read the
            // topics cleared above.
            if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                loadTask.cancel(true);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Order matters: the arguments give moduleId, which selects the module and selection, which
     * the list, the empty view and the task all read.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle bundle = getArguments();
            moduleId = bundle.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);

            forumTopicList = appContext.forumManager
                    .getSelection(moduleId);

            // Get forumId
            if (bundle.containsKey("ForumId")) {
                forumId = bundle.getString("ForumId");
                selectedTopic = appContext.forumManager.getTopic(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedTopic = null;
            }

            View view = getView();

            // Setup list header
            listView = view.findViewById(R.id.list);
            // A blank header of the action bar height plus 54 dp keeps the first rows from
            // starting under the overlaying bars. Being clickable, it handles its own taps rather
            // than passing them to the item click listener.
            headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            // The list stays hidden until a load decides between it and the empty view.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            // Setup empty view
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                // Dark Theme
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                // Light Theme
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }

            // Setup list view
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Subtracting one removes the header offset: the first topic, at list position
                    // 1, becomes adapter index 0.
                    selectedPosition = position - 1;
                    openTopicAt(selectedPosition);
                }
            });

            // A held task means this instance outlived its previous view. A finished task's
            // adapter is rebound to the new list view, while a running one binds it itself in
            // onPostExecute through the listView field.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // Update list view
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
                // Start loading topics
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Attaching fails with a ClassCastException whenever the host activity does not implement
     * OnHeadlineSelectedListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the
        // callback interface. If not, it throws an exception
        try {
            OnHeadlineSelectedListener listener = (OnHeadlineSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Enables the options menu and casts the host to MainActivity, which the scroll callbacks
     * later rely on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.preferences.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search is only shown when the forum allows it
            if (!forumTopicList.isGuestSearchEnabled() && !forumTopicList.isSignedIn()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            }

            // Setup icon color
            if (ColorUtils.getContrastColorFromHex(appContext.themeManager.getSettings().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout is not attached here; the fragment manager adds
        // the returned view.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    /**
     * The refresh item repeats onRefresh's reload without the swipe spinner, and the super result
     * is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            appContext.forumManager.deleteSelections(moduleId);
            appContext.forumManager.deleteTopics(moduleId);
            forumTopicList.topics = null;

            // Reload all topics, cancelling a load still running as onRefresh does
            if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                loadTask.cancel(true);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The title and search bar are set on every resume because all browse levels share the
     * activity's action bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set menu visibility
            setMenuVisibility(true);

            // Set title
            updateTitle();

            // Show search
            final TextView searchView = getActivity().findViewById(
                    R.id.app_bar_search);
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            // The app-bar search field is shown only in search bar mode 2.
            if (appContext.preferences.getSearchBarMode() == 2) {
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // nothing
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Scrolling up hides the toolbar and bottom bar, and scrolling down shows them. The visibility
     * checks skip repeat calls, and any other state does nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState state) {
        if (state == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.bottomBarController.hide();
            }
        } else if (state == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.bottomBarController.show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // Listing both the list and the empty view lets the pull gesture work whichever one is
        // showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        int startDistanceToTrigger = this.getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        int endDistanceToTrigger = this.getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);

        // The spinner's start and end offsets are pushed down by the action bar height plus 50 dp
        // so it appears below the overlaying bars.
        int actionBarHeight = getActionBarHeight();
        actionBarHeight += DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, startDistanceToTrigger + actionBarHeight, endDistanceToTrigger + actionBarHeight);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_light));
        }
    }
}
