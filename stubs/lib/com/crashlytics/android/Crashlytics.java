// Stand-in for the Crashlytics crash reporter, which no registry serves: a Fabric kit that
// records nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
