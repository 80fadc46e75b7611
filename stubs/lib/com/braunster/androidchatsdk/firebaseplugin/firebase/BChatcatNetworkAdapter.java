// Stand-in for the chat SDK's Firebase adapter, which no registry serves. There is no chat server
// here: the adapter only keeps who is signed in, in the app's preferences, so that a login screen
// can sign a user in and out and tell whether one is.
package com.braunster.androidchatsdk.firebaseplugin.firebase;

import android.content.Context;
import android.content.SharedPreferences;

public class BChatcatNetworkAdapter {

    private static final String PREFS = "chatsdk";
    private static final String KEY_USER = "user";

    private final SharedPreferences prefs;

    public BChatcatNetworkAdapter(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void login(String userName) {
        prefs.edit().putString(KEY_USER, userName).apply();
    }

    public void logout() {
        prefs.edit().remove(KEY_USER).apply();
    }

    public boolean isAuthenticated() {
        return getCurrentUserName() != null;
    }

    public String getCurrentUserName() {
        return prefs.getString(KEY_USER, null);
    }
}
