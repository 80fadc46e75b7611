// Stand-in for the chat SDK, which no registry serves: the helper that its screens use, set up
// once with the defaults.
package com.braunster.chatsdk.Utils.helper;

public class ChatSDKUiHelper {

    public static ChatSDKUiHelper initDefault() {
        return new ChatSDKUiHelper();
    }
}
