/*
 * The main screen builds a themed toolbar and a row of section buttons from
 * R.array.forum_sections. Each button calls openSection with its index, which swaps the matching
 * fragment into R.id.content_frame and takes the toolbar title from the same array. The root
 * fragment on screen hands back a ForumBrowseCallback, and onBackPressed asks it first. The
 * activity also forwards the new-conversation result to the conversation list. It opens tapped
 * topics and conversations as web pages through ApplicationContext, and lets fragments slide the
 * toolbar away and back.
 */
package com.appyet.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.best.daily.devotional.R;

import app.core.api.ApiResponse;
import app.core.callback.ForumBrowseCallback;
import app.core.common.enums.DisplayMode;
import app.core.data.forum.ConversationSelection;
import app.core.util.ColorUtils;
import app.forum.ConversationBoxFragment;
import app.forum.ForumBrowseFragment;
import app.forum.ForumBrowseRootFragment;
import app.forum.ForumTopicFragment;
import app.forum.ForumTopicRootFragment;

/**
 * The start: a toolbar over the content and a bottom bar with the forum module's sections,
 * opening on the forum list.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.OnHeadlineSelectedListener,
        ForumTopicFragment.OnTopicSelectedListener, ConversationBoxFragment.OnConversationSelectedListener {

    /** The topic lists of the bottom bar, after Forums and before Conversations. */
    public static final DisplayMode[] TOPIC_SECTIONS = {DisplayMode.Subscribed, DisplayMode.Unread,
            DisplayMode.Timeline, DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy};

    private ApplicationContext appContext;
    /**
     * Null after every section switch until the new root fragment resumes and sets it; while it is
     * null, Back goes straight to the default handling.
     */
    private ForumBrowseCallback fragmentCallback;
    private Toolbar toolbar;
    /**
     * Records the requested state and is set when a slide starts, not when it ends.
     */
    private boolean toolbarVisible = true;
    /**
     * The one module that every section opens, read once from the module settings.
     */
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = appContext.moduleManager.getDefaultModuleId();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getSettings().ActionBarBgColor));
        // The title text gets a colour that contrasts with the configured toolbar background.
        toolbar.setTitleTextColor(ColorUtils.getContrastColorFromHex(appContext.themeManager.getSettings().ActionBarBgColor));
        setSupportActionBar(toolbar);

        // The bar is handed to the shared controller so that other screens can hide or show it.
        appContext.bottomBarController.attach(findViewById(R.id.bottom_bar));
        LinearLayout sectionBar = findViewById(R.id.bottom_bar_sections);
        String[] sections = getResources().getStringArray(R.array.forum_sections);
        // One button per entry of forum_sections. The index becomes the section number, so the
        // array's order must match openSection: Forums, then the six topic lists, then
        // Conversations.
        for (int i = 0; i < sections.length; i++) {
            // Copied to a final local so that each listener captures its own iteration's value.
            final int section = i;
            Button button = new Button(this);
            button.setText(sections[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSection(section);
                }
            });
            sectionBar.addView(button);
        }

        // On recreation the fragment manager restores the section that was shown, so only a fresh
        // start opens the forum list.
        if (savedInstanceState == null) {
            openSection(0);
        }
    }

    /**
     * Shows a section of the bottom bar: 0 browses the forums, 1 to 6 are the topic lists of
     * TOPIC_SECTIONS (the user ones for the signed-in user), 7 the conversations.
     */
    public void openSection(int section) {
        Fragment fragment;
        Bundle args = new Bundle();
        // With six topic sections, 0 is the forum browser, 1 maps to TOPIC_SECTIONS[0]
        // (Subscribed), 6 to RepliedBy, and 7 or above to the conversations.
        if (section == 0) {
            fragment = new ForumBrowseRootFragment();
            // The forum browser takes the literal key ModuleId; the other sections use
            // ForumTopicFragment.ARG_MODULE_ID.
            args.putLong("ModuleId", moduleId);
        } else if (section > TOPIC_SECTIONS.length) {
            fragment = new ConversationBoxFragment();
            args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
        } else {
            fragment = new ForumTopicRootFragment();
            args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
            args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, TOPIC_SECTIONS[section - 1]);
            ConversationSelection selection = appContext.forumManager.getSelection(moduleId);
            ConversationSelection.UserSession user = selection.userSession;
            // A user session on the module's selection supplies both the name and the id.
            if (user != null) {
                args.putString(ForumTopicFragment.ARG_USER_NAME, user.userName);
                args.putString(ForumTopicFragment.ARG_USER_ID, user.userId);
            } else {
                // Before a list has signed in, the stored user name stands for the user; the
                // server finds the user by name.
                args.putString(ForumTopicFragment.ARG_USER_NAME, appContext.keyStore.getAccountUserName(selection));
            }
        }
        fragment.setArguments(args);
        // Cleared so that Back never reaches the replaced fragment's callback; the new root sets
        // its own when it resumes.
        fragmentCallback = null;
        getSupportActionBar().setTitle(getResources().getStringArray(R.array.forum_sections)[section]);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName()).commit();
    }

    /** The root fragment on screen registers its Back handling here. */
    public void setFragmentCallback(ForumBrowseCallback callback) {
        fragmentCallback = callback;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    /** Slides the toolbar up out of sight; endAction, when given, runs after the slide. */
    public void hideToolbar(Runnable endAction) {
        toolbarVisible = false;
        // Moving up by the toolbar's bottom edge puts it entirely above its parent's top, and
        // showToolbar's 0 brings it back.
        slideToolbar(-toolbar.getBottom(), endAction);
    }

    public void showToolbar(Runnable endAction) {
        toolbarVisible = true;
        slideToolbar(0, endAction);
    }

    private void slideToolbar(float translationY, Runnable endAction) {
        ViewPropertyAnimator animator = toolbar.animate().translationY(translationY);
        // Without an end action the slide still runs; only the callback is skipped.
        if (endAction != null) {
            animator.withEndAction(endAction);
        }
    }

    @Override
    public void onBackPressed() {
        // A callback that returns true has handled Back itself, and the activity stays open.
        if (fragmentCallback != null && fragmentCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The conversation list starts the new-conversation screen through this activity (request
     * 8), so its result is handed on to the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes get only the default handling.
        if (requestCode == 8) {
            Fragment conversations = getSupportFragmentManager().findFragmentByTag("ConversationBoxFragment");
            // Null when another section has replaced the list; the result is then dropped.
            if (conversations != null) {
                conversations.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Only the ids are passed on; the title and announcement flag come from
        // forumSession.selectedTopic inside ApplicationContext.
        appContext.openSelectedTopic(moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The conversation's web address is built from the module's selection and the conversation
        // id, then opened in the browser.
        appContext.openUrl(ApiResponse.buildConversationUrl(appContext.forumManager.getSelection(moduleId),
                conversationId));
    }
}
