// Stand-in for the chat SDK, which no registry serves: the shared manager that holds the
// network adapter through which the chat screens sign in.
package com.braunster.chatsdk.network;

import android.content.Context;

import com.braunster.androidchatsdk.firebaseplugin.firebase.BChatcatNetworkAdapter;

public class BNetworkManager {

    private static BNetworkManager instance;

    private BChatcatNetworkAdapter networkAdapter;

    private BNetworkManager() {
    }

    public static void init(Context context) {
        instance = new BNetworkManager();
    }

    public static BNetworkManager sharedManager() {
        return instance;
    }

    public void setNetworkAdapter(BChatcatNetworkAdapter networkAdapter) {
        this.networkAdapter = networkAdapter;
    }

    public BChatcatNetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }
}
