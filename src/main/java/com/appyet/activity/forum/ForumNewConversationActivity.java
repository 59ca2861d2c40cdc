/*
 * A form that sends the recipient, subject and message to forumManager.newConversation for the
 * module. On success it sets RESULT_FIRST_USER for the screen that started it.
 */
package com.appyet.activity.forum;

import com.best.daily.devotional.R;

import java.util.concurrent.Callable;

import app.core.api.ApiResponse.ApiResult;

/**
 * Starts a conversation with another user; the result RESULT_FIRST_USER tells the conversation list to reload.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.forum_new_conversation;
    }

    @Override
    protected Callable<ApiResult<?>> prepareSend() {
        // Read on the main thread at the tap, so the background call sends the text as it was
        // then, even if the fields change afterwards.
        final String recipient = text(R.id.recipient);
        final String subject = text(R.id.subject);
        final String message = text(R.id.message);
        return new Callable<ApiResult<?>>() {
            @Override
            public ApiResult<?> call() throws Exception {
                return appContext.forumManager.newConversation(moduleId, recipient, subject, message);
            }
        };
    }

    @Override
    protected void onSent() {
        setResult(RESULT_FIRST_USER);
    }
}
