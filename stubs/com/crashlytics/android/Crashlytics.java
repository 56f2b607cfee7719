// Stand-in for Crashlytics (com.crashlytics.android), the crash-reporting kit given to Fabric.
package com.crashlytics.android;

public class Crashlytics {
}
