/*
 * Shows one forum module's conversations as a paged list, fetching each page on a background task
 * and appending it to a single adapter. onAttach takes the host activity as the selection
 * listener, onCreate caches the application context, and onActivityCreated wires a header spacer,
 * a loading footer and the scroll and tap handlers before it starts the first load. The fields
 * page, hasMore, loadTask and adapter are shared by the load task, the scroll listener and the two
 * refresh paths, which reset them to reload from the first page. Taps store the chosen
 * conversation in the forum session and pass its id to the host.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ConversationSelection;
import app.core.api.ApiResponse.ApiResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.best.daily.devotional.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
    /**
     * Set in onCreate; every later step, including the adapter, the load task and the menu, reads
     * managers from it, so it must not be used before onCreate runs.
     */
    public ApplicationContext appContext;
    /**
     * Read from the "ARG_MODULE_ID" argument in onActivityCreated and sent with each page request
     * and each opened screen.
     */
    public long moduleId;
    public ListView listView;
    public View footerView;
    public TextView emptyView;
    /**
     * Created once by the first successful load and then kept: reloads clear it and later pages
     * are appended, so it stays the same object for the fragment's life.
     */
    public ConversationAdapter adapter;
    /**
     * Held so that the scroll listener, refresh and onActivityCreated can check whether a load is
     * still running before they start another.
     */
    public ConversationLoadTask loadTask;
    public OnConversationSelectedListener listener;
    public ConversationSelection forumModule;

    /**
     * Index of the last page loaded, -1 when none has been; the next request asks for page + 1, so
     * a fresh list starts at page 0.
     */
    public int page = -1;
    /**
     * A page shorter than this marks the end of the list.
     */
    public int pageSize = 20;
    /**
     * Cleared once a short page arrives; while false, no scroll-triggered load starts and the
     * footer is removed.
     */
    public boolean hasMore = true;
    /**
     * Checked before a scroll-triggered load and cleared after a successful one.
     */
    public boolean loading = false;

    public ConversationBoxFragment() {
    }

    /**
     * Resolves the theme's action bar size attribute to pixels, or -1 when it can't be resolved;
     * the array is recycled before returning, so it must not be read after that.
     */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[] { androidx.appcompat.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Counterpart of showProgress: the bar is hidden only when the fade animation ends, through
     * FadeOutListener, so it stays visible while fading.
     */
    public final void fadeOutProgress() {
        try {
            // The load task can finish after the view is gone, so with no view there is nothing to
            // fade.
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);

                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the lookups.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView contentView;
        public TextView timeView;
    }

    /**
     * getView reads rows from items, the list handed to the constructor, which is the first page's
     * conversation list.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public List<Conversation> items;
        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int itemLayoutId;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> items, int itemLayoutId) {
            super(context, textViewResourceId, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.itemLayoutId = itemLayoutId;
            // Inflater comes from the application context rather than an activity, so it does not
            // depend on the host activity staying alive.
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Binds one conversation into a row, reusing convertView and its ViewHolder when the list
         * recycles one; any exception is logged and the row is returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            try {
                ViewHolder holder;
                if (rowView == null) {
                    // Inflated without a parent; ListView attaches the row itself.
                    rowView = inflater.inflate(itemLayoutId, null, false);

                    // init view holder
                    holder = new ViewHolder();
                    holder.authorView = rowView.findViewById(R.id.conversationauthor);
                    holder.timeView = rowView.findViewById(R.id.conversationtime);
                    holder.titleView = rowView.findViewById(R.id.conversationtitle);
                    holder.contentView = rowView.findViewById(R.id.shortcontent);
                    holder.avatarView = rowView.findViewById(R.id.usericon);
                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) rowView.getTag();
                }

                Conversation item = items.get(position);

                // Set user name and avatar
                String authorName = null;
                String avatarUrl = null;
                if (item.participants != null) {
                    // participants maps user ids to attribute maps; the author's entry supplies
                    // the avatar URL and the username, which arrives as bytes and is decoded with
                    // the platform's default charset.
                    if (item.participants.containsKey(item.authorId)) {
                        HashMap<String, Object> user = (HashMap<String, Object>) item.participants.get(item.authorId);
                        if (user.containsKey("icon_url"))
                            avatarUrl = (String) user.get("icon_url");
                        if (user.containsKey("username"))
                            authorName = new String((byte[]) user.get("username"));
                    }

                    if (avatarUrl != null && avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(avatarUrl);

                        // Passing the old controller lets a recycled row's image view reuse it,
                        // and animated avatars start playing on their own.
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                        builder.setAutoPlayAnimations(true);
                        builder.setOldController(holder.avatarView.getController());
                        AbstractDraweeController controller = builder.build();

                        holder.avatarView.setController(controller);
                    } else {
                        // With no avatar URL a bundled default image that matches the theme is
                        // shown instead.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                }

                // When no username was found the raw author id is shown, so the author line is
                // never left blank.
                if (authorName == null) {
                    authorName = item.authorId;
                }

                holder.authorView.setText(authorName);

                // Set time
                Date date = item.time;
                // A conversation from today shows only its time; any older one shows its date,
                // both in the device's time zone.
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    if (DateUtils.isSameDay(date, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // With no time the field stays visible but empty, which also clears text left
                    // in a recycled row.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Colors are set on every bind rather than only at inflation, so all rows follow
                // the current theme.
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // Set title
                if (item.title != null && item.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(item.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return rowView;
        }
    }

    /**
     * Fetches the next page off the main thread and, on the main thread, appends it to the list
     * and updates paging state and the progress bar.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ApiResult<ConversationPage>> {
        @Override
        public void onPreExecute() {
            // The empty message is hidden while loading and shown again only if the result leaves
            // the list empty.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public ApiResult<ConversationPage> doInBackground(Void... arg) {
            try {
                // Example: with page at -1 the request is for page 0; after two successful loads
                // page is 1 and the next request is for page 2.
                int nextPage = page + 1;
                return appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // A null result is handled by onPostExecute as a failure, with the generic error
                // message.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ApiResult<ConversationPage> result) {
            // Once the fragment is detached its views and resources can't be used, so the result
            // is dropped.
            if (!isAdded())
                return;

            // On failure the page is not advanced, conversations already shown stay in view, and
            // the server's message is shown if there is one.
            if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
                // The empty message replaces the list only when nothing has been loaded yet; a
                // failed later page leaves earlier rows in view.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String message;
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                // page is advanced only here, so a failed request is retried with the same page
                // number.
                ++page;
                // The first page's list becomes the adapter's backing list; later pages are added
                // to it through addAll.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // After a reload in a recreated view the adapter may exist while the list has
                    // none, so it is attached here.
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }

                // if it loads less than pagesize, then it is end
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                // if no paging, hide loading footer
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // Show list if more than 0 item
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page the list is moved to the first conversation, just below the
                // header spacer.
                if (page == 0)
                    listView.setSelectionAfterHeaderView();

                loading = false;
                fadeOutProgress();
            }
            fadeOutProgress();
        }
    }

    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Must run after onCreate, because it reads appContext; the view is the one built by
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // get args
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            // The module selection is kept for the sign-in check made before opening the
            // new-conversation screen.
            forumModule = appContext.forumManager.getSelection(moduleId);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            // Spacer row as tall as the action bar plus 2 dp; as a header it takes list position
            // 0, which handleItemClick allows for.
            View v = new View(getActivity());
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2f)));
            v.setMinimumHeight(getActionBarHeight());
            v.setClickable(true);
            listView.addHeaderView(v);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    handleItemClick(position);
                }
            });

            // Detect when scrolled to bottom.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            // True when the last row, the footer included, is on screen, which is
                            // the cue to fetch the next page.
                            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                                // Load more if not loading
                                if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                    loadTask = new ConversationLoadTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // add loading footer view
            if (hasMore) {
                // The footer is added while more pages may exist, and before any adapter is set,
                // because older ListView versions require that order. It is no conversation, so it
                // takes no tap.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A task already exists: reuse its results once it has finished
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
                // No task yet, start loading
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * position counts the header spacer, so one is subtracted. Example: a tap on the first
     * conversation arrives as position 1 and reads item 0.
     */
    public final void handleItemClick(int position) {
        Conversation item = adapter.getItem(position - 1); // header
        appContext.forumSession.selectedConversation = item;
        listener.onConversationSelected(moduleId, item.id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 matches the one used to open the new-conversation screen. When the result
        // is RESULT_FIRST_USER, the list is reloaded from the first page.
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            // The adapter is cleared rather than replaced, so the next load takes its addAll
            // branch and refills the same object.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Reset paging, with the loading footer back where the last page removed it
            page = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView, null, false);
            }

            // Load new data
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Fails fast with a ClassCastException naming the activity if the host can't receive
     * selections, since handleItemClick calls the listener without a check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuItemNewConversation = menu.findItem(R.id.menu_new_conversation);

            // Icons are tinted white when white contrasts with the configured action bar color and
            // grey otherwise, so they stay readable on either background.
            int actionTextColor = ColorUtils.getContrastColorFromHex(appContext.themeManager.getSettings().ActionBarBgColor);
            if (actionTextColor == Color.WHITE) {
                menuItemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuItemRefresh, R.color.white);

                menuItemNewConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuItemNewConversation, R.color.white);
            } else {
                menuItemRefresh.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, menuItemRefresh, R.color.grey600);

                menuItemNewConversation.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, menuItemNewConversation, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the list, the empty text and the progress bar looked up elsewhere.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is enabled each time the menu is prepared; the refresh handler itself
        // ignores taps made while a load is running.
        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        menuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                // Signed-in users go to the new-conversation screen with request code 8, which
                // onActivityResult checks; others are sent to sign in first.
                if (forumModule.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                } else {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                }
                break;

            case R.id.menu_refresh:
                // A refresh while a load is running is ignored, so the reset can't race the task
                // that is updating page and the adapter.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // Reset paging, with the loading footer back where the last page removed it
                    page = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView, null, false);
                    }

                    // Load new data
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure the menu items are shown whenever the fragment is resumed.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Any failure, such as a missing view, is logged rather than thrown, so starting a load never
     * fails here.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the progress bar when its fade ends; the animation only changes how it is drawn, so
     * without this the bar would show again once the fade finished.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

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
}
