// Stand-in for the Fabric SDK, which no registry serves: its start call. Nothing is recorded or
// sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    /**
     * Ignores the context and kits; the SDK starts them.
     */
    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
