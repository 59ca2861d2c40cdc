/*
 * A screen with its own toolbar, titled with the search query, that hosts one ForumTopicFragment
 * in Search mode. Taps on its topics open the topic's web page through ApplicationContext.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.best.daily.devotional.R;

import app.core.common.enums.DisplayMode;
import app.forum.ForumTopicFragment;

/**
 * The topics that match ARG_SEARCH_QUERY in the module ARG_MODULE_ID.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        String query = getIntent().getStringExtra(ForumTopicFragment.ARG_SEARCH_QUERY);
        getSupportActionBar().setTitle(query);

        // Only on a fresh start; after a recreation the fragment manager restores the list
        // together with its arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The module id and the query are copied from the intent into the fragment's
            // arguments; a missing module id gives 0.
            args.putLong(ForumTopicFragment.ARG_MODULE_ID, getIntent().getLongExtra(ForumTopicFragment.ARG_MODULE_ID, 0));
            args.putString(ForumTopicFragment.ARG_SEARCH_QUERY, query);
            args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * openSelectedTopic reads the title from forumSession.selectedTopic, so the list must have set
     * it before this call.
     */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ((ApplicationContext) getApplicationContext()).openSelectedTopic(moduleId, forumId, topicId);
    }
}
