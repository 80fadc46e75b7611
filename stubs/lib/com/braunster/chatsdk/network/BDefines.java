// Stand-in for the chat SDK, which no registry serves: its settings; the app sets its version here.
package com.braunster.chatsdk.network;

public class BDefines {

    public static String BAppVersion = "";
}
