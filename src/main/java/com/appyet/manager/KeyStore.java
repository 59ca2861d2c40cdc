/*
 * Stores each module's account in a private SharedPreferences file, keyed by the module id of the
 * given selection.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ConversationSelection;

/**
 * The user name and password stored for each module after a successful sign-in.
 */
public class KeyStore {
    private final SharedPreferences store;

    public KeyStore(Context context) {
        store = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getAccountUserName(ConversationSelection selection) {
        // For module 12 the keys are user_name_12 and password_12; null is returned when nothing
        // was saved.
        return store.getString("user_name_" + selection.moduleId, null);
    }

    public String getAccountPassword(ConversationSelection selection) {
        return store.getString("password_" + selection.moduleId, null);
    }

    public void saveAccount(ConversationSelection selection, String userName, String password) {
        // Both values go in one edit, so they are committed together; apply writes them to disk in
        // the background.
        store.edit().putString("user_name_" + selection.moduleId, userName)
                .putString("password_" + selection.moduleId, password).apply();
    }
}
