// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): the crash-reporting kit handed
// to Fabric.with; there is nothing to report to.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
