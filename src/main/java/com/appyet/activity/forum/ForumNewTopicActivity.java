/*
 * A form that posts the subject and message as a new topic through forumManager.newTopic, with the
 * forum id taken from the starting intent.
 */
package com.appyet.activity.forum;

import com.best.daily.devotional.R;

import java.util.concurrent.Callable;

import app.core.api.ApiResponse.ApiResult;
import app.forum.ForumTopicFragment;

/**
 * Posts a new topic in the forum ARG_FORUM_ID; the result RESULT_FIRST_USER tells the topic list
 * to reload.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.forum_new_topic;
    }

    @Override
    protected Callable<ApiResult<?>> prepareSend() {
        // A missing ARG_FORUM_ID extra gives null, and that null is passed to newTopic unchanged.
        final String forumId = getIntent().getStringExtra(ForumTopicFragment.ARG_FORUM_ID);
        final String subject = text(R.id.subject);
        final String message = text(R.id.message);
        return new Callable<ApiResult<?>>() {
            @Override
            public ApiResult<?> call() throws Exception {
                return appContext.forumManager.newTopic(moduleId, forumId, subject, message);
            }
        };
    }

    @Override
    protected void onSent() {
        setResult(RESULT_FIRST_USER);
    }
}
