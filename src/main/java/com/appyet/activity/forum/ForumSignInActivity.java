/*
 * A form that reads a user name and password. In the background it prepares the module and logs
 * in. When the server accepts, it saves the account in KeyStore and marks the module loaded before
 * the result goes back.
 */
package com.appyet.activity.forum;

import com.best.daily.devotional.R;

import java.util.concurrent.Callable;

import app.core.api.ApiResponse.ApiResult;
import app.core.data.forum.ForumManager;

/**
 * Signs the module in with a user name and password; the credentials are then stored, so later
 * starts sign in with them.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.forum_sign_in;
    }

    @Override
    protected Callable<ApiResult<?>> prepareSend() {
        final String userName = text(R.id.username);
        final String password = text(R.id.password);
        return new Callable<ApiResult<?>>() {
            @Override
            public ApiResult<?> call() throws Exception {
                ForumManager forumManager = appContext.forumManager;
                // The module is prepared before login is called. The account is saved only after a
                // successful login, so a refused password is never stored.
                forumManager.prepareModule(moduleId);
                ApiResult<?> result = forumManager.login(userName, password);
                if (result.success) {
                    appContext.keyStore.saveAccount(forumManager.getSelection(moduleId), userName, password);
                    forumManager.markLoaded(moduleId);
                }
                return result;
            }
        };
    }

    @Override
    protected void onSent() {
        // RESULT_OK tells the screen that started this one that sign-in succeeded.
        setResult(RESULT_OK);
    }
}
